/*
 * Keeps the target server list in step with server set records. Adding, updating or deleting any
 * TransmissionServerSetRecord triggers the same full refresh through the server sets manager, with
 * the flag true. The record or key only feeds the debug log, and no per-record state is kept.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes target servers when a server set is added, updated or deleted.
 */
public class MTServerSetRecordListener implements IRecordListener<TransmissionServerSetRecord> {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(MTServerSetRecordListener.class.getName());
	private TransmissionSettings settings;

	public MTServerSetRecordListener(TransmissionSettings settings) {
		this.settings = settings;
	}

	@Override
	public void recordUpdated(TransmissionServerSetRecord txServerRecord) {
		logger.debug("TransmissionServerSetRecord updated {}", txServerRecord.getId());
		onRecordUpdate(txServerRecord);
	}

	@Override
	public void recordAdded(TransmissionServerSetRecord txServerRecord) {
		logger.debug("TransmissionServerSetRecord added {}", txServerRecord.getId());
		onRecordUpdate(txServerRecord);
	}

	@Override
	public void recordDeleted(KeyValue key) {
		// The key is read as a Long only for logging; the refresh below does not depend on which
		// set was removed.
		final Long id = key.getAsLong();

		logger.debug("TransmissionServerSetRecord deleted {}", id);
		settings.getServerSetsManager().updateTargetServers(true);
	}

	private void onRecordUpdate(TransmissionServerSetRecord txServerRecord) {
		settings.getServerSetsManager().updateTargetServers(true);
	}
}
