/*
 * Passes Sparkplug records produced elsewhere on to MQTT publishing. Device records go straight to
 * the clients manager's publishRecord, and edge node records take the same path with a null device
 * ID.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.common.record.RecordListener;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionRecordListener implements RecordListener {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(TransmissionRecordListener.class.getName());
	private TransmissionSettings settings;

	public TransmissionRecordListener(TransmissionSettings settings) {
		this.settings = settings;
	}

	@Override
	public void handleDeviceRecord(String groupId, String edgeNodeId, String deviceId,
			com.valsaria.common.sparkplug.model.record.Record record) {
		logger.debug("Handling Record for Group {}, Edge Node {}, TransmissionDevice {}", groupId, edgeNodeId, deviceId);
		// The clients manager is fetched from settings on each call rather than stored, so
		// publishing uses whichever manager the settings hold at that moment.
		settings.getClientsManager().publishRecord(groupId, edgeNodeId, deviceId, record);
	}

	@Override
	public void handleEdgeNodeRecord(String groupId, String edgeNodeId,
			com.valsaria.common.sparkplug.model.record.Record record) {
		this.handleDeviceRecord(groupId, edgeNodeId, null, record);
	}
}
