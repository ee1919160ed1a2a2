/*
 * Serves script calls that publish MQTT messages and that create, read, update or delete the
 * engine's stored configuration records. Each CRUD method dispatches on a fixed set of type
 * strings to the matching record META and an RpcUtils helper. The create and update methods call
 * the other methods. Create passes along the result of readConfigImpl for the same type. An
 * "Overwrite" update is a delete followed by a create. The persistence interface is taken once
 * from the settings' gateway context when the object is constructed.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.common.gateway.record.util.RpcUtils;
import com.valsaria.mqtt.engine.common.EngineAbstractScriptModule;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceFilesRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.TopicTokenFilterRecord;
import com.valsaria.mqtt.engine.gateway.util.EngineRecordUtils;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.List;
import java.util.Map;

import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineRPCImpl extends EngineAbstractScriptModule {

	private static Logger logger = LoggerFactory.getLogger(EngineRPCImpl.class.getName());

	private EngineServersSettings engineServersSettings;
	private final PersistenceInterface database;

	/**
	 * The gateway context must already be available at construction, because its persistence
	 * interface is read here and reused by every read and merge update.
	 */
	public EngineRPCImpl(EngineServersSettings engineServersSettings) {
		this.engineServersSettings = engineServersSettings;
		this.database = engineServersSettings.getGatewayContext().getPersistenceInterface();
	}

	@Override
	protected void publishImpl(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception {
		// The method scans all clients rather than looking one up by key, because the match is
		// made on the server name's string form. Every matching client publishes the message. If
		// no client matches, nothing is sent and nothing is logged.
		Map<MqttServerName, CirrusClient> clients = engineServersSettings.getMqttClients();
		for (CirrusClient client : clients.values()) {
			if (mqttServerName.equals(client.getMqttServerName().toString())) {
				logger.info("Publishing client message on {}", topic);
				client.publish(topic, payload, qos, retained);
			}
		}
	}

	/**
	 * Failures are logged and rethrown to the script caller. General, Def
	 * Namespace Files and Def Namespace are singletons and can only be updated.
	 */
	protected void createConfigImpl(String type, Map<String, Object> props) throws Exception {
		logger.debug("createConfigImpl called: {} :: {}", type, props);
		try {
			if ("General".equals(type)) {
				logger.error("Unable to create a EngineGeneralRecord. It can only be updated");
			} else if ("Cert Files".equals(type)) {
				// The helper receives the current records of the same type, read through
				// readConfigImpl, together with the new props.
				RpcUtils.createRecord(type, readConfigImpl(type),
						props, new EngineCertFileRecord());
			} else if ("Servers".equals(type)) {
				RpcUtils.createRecord(type, readConfigImpl(type),
						props, new EngineServerRecord());
			} else if ("Def Namespace Files".equals(type)) {
				logger.error("Unable to create a NamespaceFilesRecord. It can only be updated");
			} else if ("Def Namespace Filters".equals(type)) {
				RpcUtils.createRecord(type, readConfigImpl(type),
						props, new TopicTokenFilterRecord());
			} else if ("Def Namespace".equals(type)) {
				logger.error("Unable to create a NamespaceRecord. It can only be updated");
			} else if ("Cust Namespace".equals(type)) {
				RpcUtils.createRecord(type, readConfigImpl(type),
						props, new CustomNamespaceRecord());
			} else if ("Cust Namespace Convert".equals(type)) {
				RpcUtils.createRecord(type, readConfigImpl(type),
						props, new CustomNamespaceConvertRecord());
			} else {
				// An unknown type is only logged, and the script caller gets no exception.
				logger.error("Invalid config type on createConfig: {}", type);
			}
		} catch (Exception e) {
			// Only the prop keys are logged, not their values. The original exception is then
			// rethrown to the caller.
			logger.error("Failed to create via Python scripting for {} with props {}",
					type, (props != null) ? props.keySet() : null, e);
			throw e;
		}
	}

	protected List<Map<String, Object>> readConfigImpl(String type) throws Exception {
		try {
			logger.debug("readConfig called: {}", type);

			if ("General".equals(type)) {
				// General is read with readRecord, while every other type uses readRecords.
				return RpcUtils.readRecord(database, EngineGeneralRecord.META);
			} else if ("Cert Files".equals(type)) {
				return RpcUtils.readRecords(database, EngineCertFileRecord.META);
			} else if ("Servers".equals(type)) {
				return RpcUtils.readRecords(database, EngineServerRecord.META);
			} else if ("Def Namespace Files".equals(type)) {
				return RpcUtils.readRecords(database, NamespaceFilesRecord.META);
			} else if ("Def Namespace Filters".equals(type)) {
				return RpcUtils.readRecords(database, TopicTokenFilterRecord.META);
			} else if ("Def Namespace".equals(type)) {
				return RpcUtils.readRecords(database, NamespaceRecord.META);
			} else if ("Cust Namespace".equals(type)) {
				return RpcUtils.readRecords(database, CustomNamespaceRecord.META);
			} else if ("Cust Namespace Convert".equals(type)) {
				return RpcUtils.readRecords(database, CustomNamespaceConvertRecord.META);
			} else {
				// Both an unknown type and a read failure return null instead of throwing.
				// Callers, including createConfigImpl, must therefore cope with a null result.
				logger.error("Invalid config type on readConfig: {}", type);
				return null;
			}
		} catch (Exception e) {
			logger.error("Failed to read via Python scripting for {}",
					type, e);
			return null;
		}
	}

	protected void updateConfigImpl(String type, Long id, String collisionPolicy,
			Map<String, Object> props) throws Exception {
		try {
			// With Overwrite, a non-singleton record is replaced: the id is deleted and a new
			// record is created from props. The three singleton types skip this branch and reach
			// their own branches below, with the Overwrite policy passed on unchanged.
			if ("Overwrite".equals(collisionPolicy)
					&& !"General".equals(type)
					&& !"Def Namespace Files".equals(type)
					&& !"Def Namespace".equals(type)) {
				// deleteConfigImpl does not rethrow its failures, so the create step still runs
				// even if the delete failed.
				deleteConfigImpl(type, id);
				createConfigImpl(type, props);
			} else if ("General".equals(type) && id == 0) {
				RpcUtils.updateRecordSingleton(engineServersSettings.getGatewayContext(), EngineGeneralRecord.META,
						id, collisionPolicy, props);
			} else if ("Cert Files".equals(type)
					&& "MergeOverwrite".equals(collisionPolicy)) {
				RpcUtils.updateRecordMergeOverwrite(database, EngineCertFileRecord.META, id,
						props);
			} else if ("Servers".equals(type)
					&& "MergeOverwrite".equals(collisionPolicy)) {
				RpcUtils.updateRecordMergeOverwrite(database, EngineServerRecord.META, id,
						props);
			} else if ("Def Namespace Files".equals(type)) {
				// The given id is ignored, and the fixed hook id is always used for this
				// singleton.
				RpcUtils.updateRecordSingleton(engineServersSettings.getGatewayContext(), NamespaceFilesRecord.META,
						EngineGwHook.NAMESPACE_FILES_RECORD_ID, collisionPolicy, props);
			} else if ("Def Namespace Filters".equals(type)
					&& "MergeOverwrite".equals(collisionPolicy)) {
				RpcUtils.updateRecordMergeOverwrite(database, TopicTokenFilterRecord.META, id,
						props);
			} else if ("Def Namespace".equals(type)) {
				RpcUtils.updateRecordSingleton(engineServersSettings.getGatewayContext(), NamespaceRecord.META,
						id, collisionPolicy, props);
			} else if ("Cust Namespace".equals(type)
					&& "MergeOverwrite".equals(collisionPolicy)) {
				RpcUtils.updateRecordMergeOverwrite(database, CustomNamespaceRecord.META, id,
						props);
			} else if ("Cust Namespace Convert".equals(type)
					&& "MergeOverwrite".equals(collisionPolicy)) {
				RpcUtils.updateRecordMergeOverwrite(database, CustomNamespaceConvertRecord.META, id,
						props);
			} else {
				// An invalid combination of type, id and policy is logged without throwing.
				logger.error("Invalid call on updateConfig type={}, id={}, and collisionPolicy={}",
						type, id, collisionPolicy);
			}
		} catch (Exception e) {
			// As in create, a failure is rethrown after the prop keys are logged.
			logger.error("Failed to configure via Python scripting for {} with props {}",
					type, (props != null) ? props.keySet() : null, e);
			throw e;
		}
	}

	protected void deleteConfigImpl(String type, Long id) throws Exception {
		logger.debug("deleteConfig called: {}", type);
		try {
			// The three singleton types cannot be deleted, so requests for them are only logged.
			if ("General".equals(type)) {
				logger.error("Unable to delete a EngineGeneralRecord. It can only be updated");
			} else if ("Cert Files".equals(type)) {
				RpcUtils.deleteRecord(engineServersSettings.getGatewayContext(), EngineCertFileRecord.META,
						id);
			} else if ("Servers".equals(type)) {
				RpcUtils.deleteRecord(engineServersSettings.getGatewayContext(), EngineServerRecord.META, id);
			} else if ("Def Namespace Files".equals(type)) {
				logger.error("Unable to delete a NamespaceFilesRecord. It can only be updated");
			} else if ("Def Namespace Filters".equals(type)) {
				RpcUtils.deleteRecord(engineServersSettings.getGatewayContext(), TopicTokenFilterRecord.META, id);
			} else if ("Def Namespace".equals(type)) {
				logger.error("Unable to delete a NamespaceRecord. It can only be updated");
			} else if ("Cust Namespace".equals(type)) {
				RpcUtils.deleteRecord(engineServersSettings.getGatewayContext(), CustomNamespaceRecord.META, id);
				// Related records are removed in a separate session obtained from the
				// EngineSettings instance, not from the settings passed to the constructor. A
				// failure here is only logged, and the main record has already been deleted by
				// then.
				try (PersistenceSession persistenceSession = EngineSettings.getInstance().getContext().getPersistenceInterface().getSession()) {
					EngineRecordUtils.deleteCustomNamespaceRelatedRecords(persistenceSession, id);
				} catch (Exception e) {
					logger.error("Failed to delete related records of {}", id, e);
				}
			} else if ("Cust Namespace Convert".equals(type)) {
				RpcUtils.deleteRecord(engineServersSettings.getGatewayContext(), CustomNamespaceConvertRecord.META,
						id);
			} else {
				logger.error("Invalid config type on deleteConfig: {}", type);
			}
		} catch (Exception e) {
			// Unlike create and update, a failure here is logged but not rethrown. Script callers
			// and the Overwrite update path therefore see no error.
			logger.error("Failed to delete via Python scripting for {} with props {}",
					type, e);
		}
	}
}
