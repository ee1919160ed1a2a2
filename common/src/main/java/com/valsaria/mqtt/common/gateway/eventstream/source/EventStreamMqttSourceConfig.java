/*
 * Stores an MQTT subscription topic and QoS and converts them to and from a JsonObject.
 */
package com.valsaria.mqtt.common.gateway.eventstream.source;

import com.inductiveautomation.ignition.common.gson.JsonObject;

/**
 * Holds MqttSourceConfig specific fields that config capsule and the UI will read and write to.
 */
public record EventStreamMqttSourceConfig(String topic, int qos) {
    private static final String SUBSCRIPTION_TOPIC = "topic";
    private static final String QOS = "qos";

    public static final String DEFAULT_SUBSCTIPTION_TOPIC = "EventStreams/#"; // subscribes to every topic under EventStreams/
    private static final int DEFAULT_QOS = 0;

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(SUBSCRIPTION_TOPIC, topic);
        json.addProperty(QOS, qos);
        return json;
    }

    public static EventStreamMqttSourceConfig fromJson(JsonObject jsonConfig) {
        // Null or empty input yields the "EventStreams/#" topic at QoS 0; a non-empty object must
        // hold both keys, because a missing one leaves a null element whose getAs call throws.
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            return defaultConfig();
        }
        return new EventStreamMqttSourceConfig(
                jsonConfig.get(SUBSCRIPTION_TOPIC).getAsString(),
                jsonConfig.get(QOS).getAsInt());
    }

    public static EventStreamMqttSourceConfig defaultConfig() {
        return new EventStreamMqttSourceConfig(DEFAULT_SUBSCTIPTION_TOPIC, DEFAULT_QOS);
    }

}
