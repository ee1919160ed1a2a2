package com.valsaria.mqtt.common.gateway.eventstream.source;

import com.inductiveautomation.ignition.common.gson.JsonObject;

/**
 * Holds Sparkplug source specific fields that config capsule and the UI will read and write to.
 */
public record EventStreamSparkplugSourceConfig(String topicFilters) {
    /**
     * The value is a single comma-separated string of topic filters, checked by
     * EventStreamTopicFilterValidator.
     */
    private static final String TOPIC_FILTERS = "topicFilters";

    // Default filter will subscribe to all Sparkplug topics
    public static final String DEFAULT_TOPIC_FILTER = "spBv1.0/#";

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(TOPIC_FILTERS, topicFilters);
        return json;
    }

    /**
     * A non-empty object without the topicFilters key throws a NullPointerException.
     */
    public static EventStreamSparkplugSourceConfig fromJson(JsonObject jsonConfig) {
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            return defaultConfig();
        }
        return new EventStreamSparkplugSourceConfig(
                jsonConfig.get(TOPIC_FILTERS).getAsString());
    }

    public static EventStreamSparkplugSourceConfig defaultConfig() {
        return new EventStreamSparkplugSourceConfig(DEFAULT_TOPIC_FILTER);
    }

}
