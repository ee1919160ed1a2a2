/*
 * Receives asset messages from MQTT, takes the asset id from the third topic level, and applies
 * the JSON payload to the matching AssetEdgeNode. An unknown asset is created only when the fifth
 * topic level is xr1.2, with the first level as its group id. It is registered only after its
 * first report has been applied.
 */
package com.valsaria.mqtt.engine.gateway.asset;

import com.valsaria.mqtt.common.model.Device;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationServicePayloadHandler implements PayloadHandler {
	private static Logger logger = LoggerFactory.getLogger(LocationServicePayloadHandler.class.getName());
	
	/**
	 * Registry of known assets, keyed by the asset id from the topic.
	 */
	private final EdgeNodeAccessor<AssetEdgeNode, Device<Object>, Object> edgeNodesAccessor;
	
	public LocationServicePayloadHandler(EngineSettingsAccessor accessor, EdgeNodeAccessor<AssetEdgeNode, Device<Object>, Object> edgeNodesAccessor) {
		this.edgeNodesAccessor = edgeNodesAccessor;
	}

	@Override
	public void handlePayload(String topic, String[] splitTopic, MqttMessage mqttMessage, MqttServerName mqttServerName,
			MqttClientId mqttClientId) throws Exception {
		logger.debug("Got an asset message");
		String assetId = null;
		// splitTopic needs at least three elements here, and five for an unknown asset. A shorter
		// array throws ArrayIndexOutOfBoundsException instead of reaching the warnings.
		if (splitTopic[2] != null) {
			assetId = splitTopic[2];
			AssetEdgeNode asset = edgeNodesAccessor.getEdgeNode(assetId);
			if(asset != null) {
				logger.info("Existing device: {}", assetId);
				// Payload bytes are decoded with the platform default charset, and the text must
				// be a JSON object or getAsJsonObject throws.
				String jsonString = new String(mqttMessage.getPayload());
				logger.info("Data: {}", jsonString);
				
				final JsonObject xirgoObject = new JsonParser().parse(jsonString).getAsJsonObject();
				asset.updateValues(xirgoObject);
			}else {
				// Existing assets are updated whatever their fifth level is; only creation checks
				// the message type.
				if(splitTopic[4] != null) {
					if("xr1.2".equals(splitTopic[4])) {
						logger.info("New device: {}", assetId);
						String accountId = splitTopic[0];
						asset = new AssetEdgeNode("Xirgo", assetId, accountId, mqttServerName, mqttClientId);
						String jsonString = new String(mqttMessage.getPayload());
						logger.info("Data: {}", jsonString);
						final JsonObject xirgoObject = new JsonParser().parse(jsonString).getAsJsonObject();
						asset.updateValues(xirgoObject);
						// Added only after updateValues returns, so a payload that fails to parse
						// leaves no new asset in the registry.
						edgeNodesAccessor.addEdgeNode(assetId, asset);
					}else {
						logger.warn("Invalid message type: {}", splitTopic[4]);
					}
				}else {
					logger.warn("Invalid topic: {}", topic);
				}
			}
		}else {
			logger.warn("Invalid topic: {}", topic);
		}

	}

}
