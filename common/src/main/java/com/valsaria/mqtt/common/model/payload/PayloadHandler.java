/*
 * Contract for code that processes one incoming MQTT message, given its original topic, the topic
 * tokens, the server name and the client id.
 */
package com.valsaria.mqtt.common.model.payload;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;

public interface PayloadHandler {

	public void handlePayload(String orginalTopic, String[] tokens, MqttMessage message, MqttServerName mqttServerName, MqttClientId clientId) throws Exception;
}
