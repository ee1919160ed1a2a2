/*
 * Serves scripted create, read, update and delete calls for distributor configuration. A type
 * string chooses between "General", a single settings record, and "Users", the user records, and
 * the work is passed to RpcUtils against the gateway's persistence interface. General can only be
 * read or updated; create and delete on it just log an error. Create and update log a failure and
 * rethrow it, while read and delete log and swallow it, and read then returns null. An unknown
 * type is logged and otherwise ignored.
 */
package com.valsaria.mqtt.distributor.gateway;

import com.valsaria.mqtt.common.gateway.record.util.RpcUtils;
import com.valsaria.mqtt.distributor.common.DistributorAbstractScriptModule;
import com.valsaria.mqtt.distributor.gateway.record.DistributorGeneralRecord;
import com.valsaria.mqtt.distributor.gateway.record.UserRecord;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributorRPCImpl extends DistributorAbstractScriptModule {
	
	private static Logger logger = LoggerFactory.getLogger(DistributorRPCImpl.class.getName());
	
	private final GatewayContext gatewayContext;
		
	public DistributorRPCImpl(GatewayContext gatewayContext) {
		super();
		this.gatewayContext = gatewayContext;
	}
	
	@Override
	public void createConfigImpl(String type, Map<String, Object> props) throws Exception {
		logger.debug("createConfigImpl called: {} :: {}", type, props);
		try {
			if("General".equals(type)) {
				logger.error("Unable to create a DistributorGeneralRecord. It can only be updated");
			} else if("Users".equals(type)) {
				UserRecord record = new UserRecord();
				
				// The current user list from readConfigImpl is passed in with the new props; since
				// readConfigImpl catches its own errors, that list is null if the read failed.
				RpcUtils.createRecord(type, readConfigImpl(type), props, record);
			} else {
				logger.error("Invalid config type on createConfig: {}", type);
			}
		} catch(Exception e) {
			// Only the keys of props are logged, so values such as a password are not written to
			// the log.
			logger.error("Failed to create via Python scripting for {} with props {}", type, (props != null) ? props.keySet() : null, e);
			throw e;
		}
	}

	@Override
	public List<Map<String, Object>> readConfigImpl(String type) throws Exception {
		try {
			logger.debug("readConfig called: {}", type);
			if("General".equals(type)) {
				return RpcUtils.readRecord(gatewayContext.getPersistenceInterface(), DistributorGeneralRecord.META);
			} else if("Users".equals(type)) {
				return RpcUtils.readRecords(gatewayContext.getPersistenceInterface(), UserRecord.META);
			} else {
				logger.error("Invalid config type on readConfig: {}", type);
				// Callers get null both for an unknown type and, below, when the read throws.
				return null;
			}			
		} catch(Exception e) {
			logger.error("Failed to read via Python scripting for {}", type, e);
		}
		return null;
	}
	
	@Override
	public void updateConfigImpl(String type, Long id, String collisionPolicy, Map<String, Object> props) throws Exception {
		try {
			// Overwrite on a non-General type is done as delete then create, so the recreated
			// record may not keep the same id. When the create fails, the deleted user is created
			// again from its old values (password included) and the failure is rethrown.
			if("Overwrite".equals(collisionPolicy) && !"General".equals(type)) {
				UserRecord old = gatewayContext.getPersistenceInterface().find(UserRecord.META, id);
				// deleteConfigImpl logs and swallows its own failures, so a failed delete does not
				// stop the create that follows.
				deleteConfigImpl(type, id);
				try {
					createConfigImpl(type, props);
				} catch(Exception e) {
					if(old != null) {
						Map<String, Object> oldProps = old.readConfig();
						oldProps.put("Password", old.getPassword());
						createConfigImpl(type, oldProps);
					}
					throw e;
				}
			} else if ("General".equals(type) && id==0) {
				RpcUtils.updateRecordSingleton(gatewayContext, DistributorGeneralRecord.META, id, collisionPolicy, props);
			} else if("Users".equals(type) && "MergeOverwrite".equals(collisionPolicy)) {
				RpcUtils.updateRecordMergeOverwrite(gatewayContext.getPersistenceInterface(), UserRecord.META, id, props);
			} else {
				logger.error("Invalid call on updateConfig type={}, id={}, and collisionPolicy={}", type, id, collisionPolicy);
			}
		} catch(Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", type, (props != null) ? props.keySet() : null, e);
			throw e;
		}
	}

	@Override
	public void deleteConfigImpl(String type, Long id) throws Exception {
		logger.debug("deleteConfig called: {}", type);
		try {
			if("General".equals(type)) {
				logger.error("Unable to delete a DistributorGeneralRecord. It can only be updated");
			} else if("Users".equals(type)) {
				RpcUtils.deleteRecord(gatewayContext, UserRecord.META, id);
			} else {
				logger.error("Invalid config type on deleteConfig: {}", type);
			}
		} catch(Exception e) {
			logger.error("Failed to delete via Python scripting for {} with props {}", type, e);
		}
	}
}
