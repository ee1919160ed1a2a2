/*
 * Holds one outgoing MQTT message: its topic, target server name, client id, payload bytes, QoS
 * and retained flag. The four-argument constructor defaults to QoS 0 and not retained. Only QoS
 * and retained can change after construction. The payload array is kept as passed in, and
 * getPayload returns that same array.
 */
package com.valsaria.mqtt.engine.gateway;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;

public class MqttCmd {
    private final String topic;
    private final MqttServerName mqttServerName;
    private final MqttClientId mqttClientId;
    private final byte[] payload;
    private int qos;
    private boolean retained;

    public MqttCmd(String topic, MqttServerName mqttServerName, MqttClientId mqttClientId, byte[] payload) {
        this.topic = topic;
        this.mqttServerName = mqttServerName;
        this.mqttClientId = mqttClientId;
        this.payload = payload;
        this.qos = 0;
        this.retained = false;
    }

    public MqttCmd(String topic, MqttServerName mqttServerName, MqttClientId mqttClientId, byte[] payload, int qos, boolean retained) {
        this.topic = topic;
        this.mqttServerName = mqttServerName;
        this.mqttClientId = mqttClientId;
        this.payload = payload;
        this.qos = qos;
        this.retained = retained;
    }

    public MqttServerName getMqttServerName() {
        return mqttServerName;
    }

    public MqttClientId getMqttClientId() {
        return mqttClientId;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getQos() { return qos; }

    public void setQos(int qos) { this.qos = qos; }

    public void setRetained(boolean retained) { this.retained = retained; }

    public boolean getRetained() { return retained; }
}
