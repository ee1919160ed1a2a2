/*
 * Carries the MQTT handler settings (server name, topic, QoS and retained flag) and converts them
 * to and from a JsonObject keyed by the four private property-name constants. toJson writes every
 * field, while fromJson tolerates missing keys, so a stored object with only some keys still
 * loads.
 */
package com.valsaria.mqtt.common.gateway.eventstream.handler;

import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;

/**
 * Holds EventStreamMqttHandler specific fields that config capsule and UI will read and write to
 *
 * For the retained field - whether or not the message will be retained by the MQTT broker for the specified topic
 */
public record EventStreamMqttHandlerConfig(String serverName, String topic, int qos, boolean retained) {
    private static final String SERVER_NAME = "serverName";
    private static final String PUBLISH_TOPIC = "topic";
    private static final String PUBLISH_QOS = "qos";
    private static final String RETAINED = "retained";

    /**
     * defaultConfig applies these values, but fromJson does not fall back to them when an
     * individual key is missing.
     */
    public static String DEFAULT_SERVER_NAME = "Chariot SCADA";
    public static String DEFAULT_PUBLISH_TOPIC = "EventStreams/mqttStream";
    private static int DEFAULT_QOS = 0;
    private static boolean DEFAULT_RETAINED = false;

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(SERVER_NAME, serverName);
        json.addProperty(PUBLISH_TOPIC, topic);
        json.addProperty(PUBLISH_QOS, qos);
        json.addProperty(RETAINED, retained);
        return json;
    }

    public static EventStreamMqttHandlerConfig fromJson(JsonObject jsonConfig) {
        // A null or empty object yields the full defaults, unlike a partial object, whose missing
        // keys become an empty string, 0 or false instead of the defaults.
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            return defaultConfig();
        }

        JsonElement jsonServerName = jsonConfig.get(SERVER_NAME);
        JsonElement jsonPublishTopic = jsonConfig.get(PUBLISH_TOPIC);
        JsonElement jsonPublishQos = jsonConfig.get(PUBLISH_QOS);
        JsonElement jsonRetained = jsonConfig.get(RETAINED);

        // For example, {"topic":"a/b"} gives serverName "", topic "a/b", qos 0 and retained false,
        // not the default server name "Chariot SCADA".
        String serverName = jsonServerName != null ? jsonServerName.getAsString() : "";
        String publishTopic = jsonPublishTopic != null? jsonPublishTopic.getAsString() : "";
        int publishQos = jsonPublishQos != null? jsonPublishQos.getAsInt() : 0;
        boolean retained = jsonRetained != null? jsonRetained.getAsBoolean() : false;

        return new EventStreamMqttHandlerConfig(serverName, publishTopic, publishQos, retained);
    }

    public static EventStreamMqttHandlerConfig defaultConfig() {
        return new EventStreamMqttHandlerConfig(DEFAULT_SERVER_NAME, DEFAULT_PUBLISH_TOPIC, DEFAULT_QOS, DEFAULT_RETAINED);
    }
}
