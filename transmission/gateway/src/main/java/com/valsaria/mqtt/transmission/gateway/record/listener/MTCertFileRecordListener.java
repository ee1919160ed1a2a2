/*
 * Listens for add, update and delete events on TransmissionCertFileRecord entries; all three
 * callbacks have empty bodies, so changes to these records cause no action from this listener.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionCertFileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTCertFileRecordListener implements IRecordListener<TransmissionCertFileRecord> {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(MTCertFileRecordListener.class.getName());

	@Override
	public void recordUpdated(TransmissionCertFileRecord record) {
	}

	@Override
	public void recordAdded(TransmissionCertFileRecord record) {
	}
	
	/**
	 * Deletion receives only the record key, not the record, and is ignored in the same way.
	 */
	@Override
	public void recordDeleted(KeyValue key) {
	}
}
