/*
 * Keeps the MTTransmitterRecordMonitor singleton in step with Sparkplug B transmitter records and
 * notifies the agent tag manager when a transmitter is removed or updated. A record is registered
 * only while enabled; deletes and disables unregister it under TransmitterType.SPARKPLUG_B, keyed
 * by record ID.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.MTTransmitterRecordMonitor;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTTransmitterRecordListener implements IRecordListener<TransmitterRecord> {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(MTTransmitterRecordListener.class.getName());
	private TransmissionSettings settings;
	private ClientsManager clientsManager;
	
	MTTransmitterRecordMonitor transmitterRecordMonitor;

	public MTTransmitterRecordListener(TransmissionSettings settings) {
		this.settings = settings;
		this.clientsManager = settings.getClientsManager();
		this.transmitterRecordMonitor = MTTransmitterRecordMonitor.getInstance();
	}

	@Override
	public synchronized void recordAdded(TransmitterRecord record) {
		logger.debug("Record Added: {}", record.getId());
		// Disabled records are skipped, so a record added while disabled has no monitor entry
		// until an update enables it.
		if (record.isEnabled()) {
			transmitterRecordMonitor.registerRecord(record);
		}
	}

	@Override
	public void recordDeleted(KeyValue key) {
		final Long id = key.getAsLong();
		logger.debug("Record Deleted: {}", id);
		// The monitor returns the removed record, or null when the record was not registered
		// (for example, a disabled record).
		MTTransmitterRecordMonitor.MqttTransmissionRecord removedRecord = transmitterRecordMonitor.unregisterRecord(TransmitterType.SPARKPLUG_B, id);
		if (removedRecord != null) {
			// The name comes from the monitor's stored entry, because the deleted record itself is
			// not passed to this callback.
			settings.getAgentTagManager().onAgentRemoved(removedRecord.getTransmitterName());
		}
	}

	@Override
	public synchronized void recordUpdated(TransmitterRecord record) {
		logger.debug("Record Updated: {}", record.getId());
		// Tag cleanup runs for the record's current name on every update, whether or not the
		// record stays enabled; an enabled record is then registered anew under the same ID.
		settings.getAgentTagManager().onAgentRemoved(record.getName());
		if (record.isEnabled()) {
			transmitterRecordMonitor.registerRecord(record);
		} else {
			transmitterRecordMonitor.unregisterRecord(TransmitterType.SPARKPLUG_B, record.getId());
		}
	}
}
