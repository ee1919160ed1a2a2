/*
 * Keeps each agent record's runtime Agent in step with the stored records. Every add, update or
 * delete event first updates the shared InjectorAgentRecordMonitor and then builds, registers,
 * starts, shuts down or drops the Agent kept in the module settings under the record id.
 * Subclasses supply createAgent, the only place a record is turned into an Agent. A new agent is
 * started at once only while the manager reports that agents are running; otherwise it is
 * registered and left idle.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.record.AgentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InjectorAgentRecordListener<T extends AgentRecord> implements IRecordListener<T> {

	private static Logger logger = LoggerFactory.getLogger(InjectorAgentRecordListener.class.getName());

	/**
	 * Holds the registry of agents keyed by record id, and supplies the gateway context that is
	 * cached in the constructor.
	 */
	private InjectorModuleSettings<?> settings;
	private GatewayContext context;
	private InjectorManager manager;
	private InjectorAgentRecordMonitor monitor;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	public InjectorAgentRecordListener(InjectorModuleSettings<?> settings, InjectorManager manager,
			InjectorAgentRecordMonitor monitor) {
		this.settings = settings;
		this.context = settings.getContext();
		this.manager = manager;
		this.monitor = monitor;
	}

	// ------------------------------------------------------------------------
	// IRecordListener Interface
	// ------------------------------------------------------------------------

	@Override
	public void recordAdded(T record) {
		logger.debug("Record Added: {}", record.getId());
		// The monitor entry is added before the agent is built, so it stays in place even if
		// createAgent or its registration throws.
		monitor.registerRecord(record);
		addAgent(record);
	}

	@Override
	public void recordDeleted(KeyValue id) {
		// The deleted record is known only by its key, which is read as a long for both the
		// monitor and the agent registry.
		logger.debug("Record Deleted: {}", id.getAsLong());
		monitor.unregisterRecord(id.getAsLong());
		removeAgent(id.getAsLong());
	}

	@Override
	public void recordUpdated(T record) {
		logger.debug("Record Updated: {}", record.getId());
		// An update is a full replace: the old agent is shut down and dropped before a fresh one
		// is built from the new record. The monitor entry is replaced with the new record first.
		removeAgent(record.getId());
		monitor.unregisterRecord(record.getId());
		monitor.registerRecord(record);
		addAgent(record);
	}

	/**
	 * The agent is registered before startup, so a failed start still leaves it in the settings
	 * where a later remove can find it. Startup exceptions are logged and swallowed so the record
	 * event itself completes.
	 */
	private void addAgent(T record) {
		Agent agent = createAgent(record, settings);
		settings.addAgent(record.getId(), agent);

		if (manager.areAgentsRunning()) {
			try {
				agent.startup(context, 0, 0);
			} catch (Exception e) {
				logger.error(StringUtils.join("Error starting Tag Agent for record ", record.getId()), e);
			}
		}
	}

	/**
	 * Expects an agent to be registered under the id already. The agent is shut down before it is
	 * dropped from the registry, so it is not left running without an entry.
	 */
	private void removeAgent(Long id) {
		settings.getAgent(id).shutdown(context);
		settings.removeAgent(id);
	}

	// ------------------------------------------------------------------------
	// Template Method
	// ------------------------------------------------------------------------
	abstract public Agent createAgent(T record, InjectorModuleSettings<?> settings);

}
