/*
 * Runs a polling loop that, on each pass, refreshes status tags for every MQTT client under Engine
 * Info/MQTT Clients/<server name>/ and then has the EdgeNodeManager update edge node metrics. Per
 * client it writes online state, latency, connected node count and message rate, and publishes the
 * current time when a latency check is enabled. Connection counts are cleared on all clients only
 * after every client's tags are written. The loop runs until stopThread is called, which is
 * checked once per pass.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineWorker implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(EngineWorker.class.getName());
	private Map<MqttServerName, CirrusClient> cirrusClients;
	/**
	 * Seconds slept between passes, and also the divisor that turns the message delta into
	 * messages per second.
	 */
	private final int interval = 2;
	private final EdgeNodeManager edgeNodeManager;
	/**
	 * Read only at the top of each pass, so after stopThread the current pass, including its
	 * sleep, finishes before run returns.
	 */
	private boolean keepRunning;

	public EngineWorker(EdgeNodeManager edgeNodeManager, Map<MqttServerName, CirrusClient> cirrusClients) {
		this.edgeNodeManager = edgeNodeManager;
		this.cirrusClients = cirrusClients;
		this.keepRunning = true;
	}

	public void stopThread() {
		keepRunning = false;
	}

	@Override
	public void run() {

		while (keepRunning) {
			// Get the current time as the cloud time
			ByteBuffer currentMsBuffer = ByteBuffer.allocate(8);
			// Eight bytes holding the current epoch milliseconds in ByteBuffer's default
			// big-endian order. The same payload is reused for every client in this pass.
			currentMsBuffer.putLong(System.currentTimeMillis());

			// Get handles to the tag providers
			final ManagedTagProvider tagProvider = EngineSettings.getInstance().getManagedTagProvider();

			// Get status information for each client
			for (Map.Entry<MqttServerName, CirrusClient> entry : cirrusClients.entrySet()) {
				CirrusClient mqttClient = cirrusClients.get(entry.getKey());
				EngineCallback callback = (EngineCallback) mqttClient.getCallback();
				logger.trace("Doing Work for {}", mqttClient.getMqttServerName());

				// Update the folder info
				String tagPrefix = StringUtils.join("Engine Info/MQTT Clients/", mqttClient.getMqttServerName(), "/");

				// Update Online status
				updateTagValue(tagProvider, tagPrefix, EngineTag.ONLINE, DataType.Boolean, mqttClient.isConnected());

				// Don't bother checking latency on disconnected endpoints
				if (mqttClient.isConnected()) {
					if (mqttClient.getDoLatencyCheck()) {
						// Publish the millis to calculate the server latency
						try {
							mqttClient.publish("SM/" + mqttClient.getClientId() + "/UTCms", currentMsBuffer.array(), 0,
									false);
						} catch (TahuException e) {
							logger.error("Error Publishing Millisecond time metric", e);
						}
						// Integer division by 1,000,000 truncates, e.g. 2,700,000 becomes 2.
						long latency = callback.getMessageProcessingLatency() / 1000000;
						logger.trace("Message Processing Latency: {}", latency);
						updateTagValue(tagProvider, tagPrefix, EngineTag.PROCESSING_LATENCY, DataType.Int8, latency);
					} else {
						// Both latency tags get -1 whenever the client is disconnected or has
						// latency checks turned off.
						updateTagValue(tagProvider, tagPrefix, EngineTag.SERVER_LATENCY, DataType.Int8, -1);
						updateTagValue(tagProvider, tagPrefix, EngineTag.PROCESSING_LATENCY, DataType.Int8, -1);
					}
				} else {
					updateTagValue(tagProvider, tagPrefix, EngineTag.SERVER_LATENCY, DataType.Int8, -1);
					updateTagValue(tagProvider, tagPrefix, EngineTag.PROCESSING_LATENCY, DataType.Int8, -1);
				}

				// Update the Connections metric
				updateTagValue(tagProvider, tagPrefix, EngineTag.CONNECTED_NODES, DataType.Int4,
						mqttClient.getConnectionCount());

				// Update the Messages Received metric
				float messagesPerSecond = ((float) mqttClient.getMesgsArrivedDelta() / interval);
				// Example: a delta of 30 messages gives 30 / 2 = 15.0 per second.
				updateTagValue(tagProvider, tagPrefix, EngineTag.MESSAGES_PER_SECOND, DataType.Float4,
						messagesPerSecond);
			}

			// Clear the connection count
			for (Map.Entry<MqttServerName, CirrusClient> entry : cirrusClients.entrySet()) {
				if (entry.getValue() != null) {
					CirrusClient mqttClient = entry.getValue();
					// Cleared only after every client's CONNECTED_NODES tag has been written, so
					// the value reported in this pass is not reset early.
					mqttClient.clearConnectionCount();
				}
			}

			// Runs once per pass after the client tags, with the same provider and client map.
			edgeNodeManager.updateEdgeNodeMetrics(tagProvider, cirrusClients);

			try {
				Thread.sleep(interval * 1000);
			} catch (InterruptedException e) {
				// An interrupt only logs a warning. The loop keeps going until stopThread clears
				// keepRunning.
				logger.warn("Sleep interrupted");
			}
		}
	}

	private void updateTagValue(ManagedTagProvider tagProvider, String tagPrefix, String tagName, DataType dataType,
			Object value) {
		// Tags the settings mark as filtered are skipped entirely. Other tags are written at
		// tagPrefix followed by tagName.
		if (!EngineSettings.getInstance().isFilteredInfoTag(tagName)) {
			String tagPath = StringUtils.join(tagPrefix, tagName);
			ModuleTagUtils.updateModuleTagValue(EngineSettings.getInstance().getContext(),
					EngineSettings.getInstance().getManagedTagProvider(),
					EngineSettings.getInstance().getManagedTagProviderName(), tagPath, dataType, value);
		}
	}
}
