/*
 * Handles UNS transmitter records the same way the Sparkplug B listener handles its records.
 * Enabled records are registered with the shared MTTransmitterRecordMonitor singleton, and
 * deletions or disables unregister them under TransmitterType.UNS. When a transmitter is removed
 * or updated, the agent tag manager is notified with the transmitter name.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.MTTransmitterRecordMonitor;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.UnsTransmitterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTUnsTransmitterRecordListener implements IRecordListener<UnsTransmitterRecord> {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(MTUnsTransmitterRecordListener.class.getName());
	private TransmissionSettings settings;
	private ClientsManager clientsManager;
	
	MTTransmitterRecordMonitor transmitterRecordMonitor;

	public MTUnsTransmitterRecordListener(TransmissionSettings settings) {
		this.settings = settings;
		this.clientsManager = settings.getClientsManager();
		this.transmitterRecordMonitor = MTTransmitterRecordMonitor.getInstance();
	}

	@Override
	public synchronized void recordAdded(UnsTransmitterRecord record) {
		logger.debug("Record Added: {}", record.getId());
		// A record added while disabled gets no monitor entry; only a later update that enables it
		// registers it.
		if (record.isEnabled()) {
			transmitterRecordMonitor.registerRecord(record);
		}
	}

	@Override
	public void recordDeleted(KeyValue key) {
		final Long id = key.getAsLong();
		logger.debug("Record Deleted: {}", id);
		// The monitor returns null when the record was never registered (e.g. added while
		// disabled).
		MTTransmitterRecordMonitor.MqttTransmissionRecord removedRecord = transmitterRecordMonitor.unregisterRecord(TransmitterType.UNS, id);
		if (removedRecord != null) {
			// The name is read from the monitor's entry, since only the key is passed on delete.
			settings.getAgentTagManager().onAgentRemoved(removedRecord.getTransmitterName());
		}
	}

	@Override
	public synchronized void recordUpdated(UnsTransmitterRecord record) {
		logger.debug("Record Updated: {}", record.getId());
		// onAgentRemoved is called with the record's current name on every update, before
		// registration, even when the record stays enabled.
		settings.getAgentTagManager().onAgentRemoved(record.getName());
		// Like the Sparkplug B listener, a disabled record is unregistered here.
		if (record.isEnabled()) {
			transmitterRecordMonitor.registerRecord(record);
		} else {
			transmitterRecordMonitor.unregisterRecord(TransmitterType.UNS, record.getId());
		}
	}
}
