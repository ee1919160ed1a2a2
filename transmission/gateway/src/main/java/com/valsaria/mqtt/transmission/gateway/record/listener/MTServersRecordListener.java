/*
 * Reacts to changes of MQTT server records by bracketing each change with a stop and a restart of
 * the client agents. Between the two, the target servers manager rebuilds its server list, and the
 * MTServersRecordMonitor singleton registers the record or, on delete, drops it by ID. The
 * ActionTrigger passed matches the event kind: created, updated or deleted.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.MTServersRecordMonitor;
import com.valsaria.mqtt.transmission.gateway.TargetServersManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTServersRecordListener implements IRecordListener<TransmissionServerRecord> {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(MTServersRecordListener.class.getName());
	private TargetServersManager serversManager;
	private ClientsManager clientsManager;
	private MTServersRecordMonitor serversRecordMonitor;

	/**
	 * The managers are read from the settings once, at construction, and kept in fields rather
	 * than looked up on each event.
	 */
	public MTServersRecordListener(TransmissionSettings transmissionSettings) {
		this.serversManager = transmissionSettings.getTargetServersManager();
		this.clientsManager = transmissionSettings.getClientsManager();
		this.serversRecordMonitor = MTServersRecordMonitor.getInstance();
	}

	@Override
	public synchronized void recordUpdated(TransmissionServerRecord transmissionServerRecord) {
		logger.info("TransmissionServerRecord updated: {} :: {}", transmissionServerRecord.getUrl(),
				transmissionServerRecord.getId());
		// Stopping first means no agent runs while the server list and the monitor registration
		// change; agents restart only after both are updated.
		clientsManager.stopAgents(ActionTrigger.RECORD_UPDATED);
		serversManager.updateTargetServers();
		serversRecordMonitor.registerRecord(transmissionServerRecord);
		clientsManager.startAgents(ActionTrigger.RECORD_UPDATED);
	}

	@Override
	public synchronized void recordAdded(TransmissionServerRecord transmissionServerRecord) {
		logger.info("TransmissionServerRecord added: {} :: {}", transmissionServerRecord.getUrl(),
				transmissionServerRecord.getId());
		clientsManager.stopAgents(ActionTrigger.RECORD_CREATED);
		serversManager.updateTargetServers();
		serversRecordMonitor.registerRecord(transmissionServerRecord);
		clientsManager.startAgents(ActionTrigger.RECORD_CREATED);
	}

	@Override
	public void recordDeleted(KeyValue key) {
		// Only the key is available on delete, so the monitor entry is removed by its numeric ID
		// rather than by record.
		final Long id = key.getAsLong();
		logger.info("TransmissionServerRecord deleted (Id={})", id);
		clientsManager.stopAgents(ActionTrigger.RECORD_DELETED);
		
		// update the list of target servers
		serversManager.updateTargetServers();
		
		serversRecordMonitor.unregisterRecord(id);
		clientsManager.startAgents(ActionTrigger.RECORD_DELETED);
	}
}
