/*
 * Stores the Sparkplug group, edge node and device identifiers and converts them to and from a
 * JsonObject.
 */
package com.valsaria.mqtt.common.gateway.eventstream.handler;

import com.inductiveautomation.ignition.common.gson.JsonObject;

/**
 * Holds Sparkplug handler specific fields that config capsule and UI will read and write to
 */

public record EventStreamSparkplugHandlerConfig(String groupId, String edgeNodeId, String deviceId) {
    private static final String GROUP_ID = "groupId";
    private static final String EDGE_NODE_ID = "edgeNodeId";
    private static final String DEVICE_ID = "deviceId";

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(GROUP_ID, groupId);
        json.addProperty(EDGE_NODE_ID, edgeNodeId);
        json.addProperty(DEVICE_ID, deviceId);
        return json;
    }

    public static EventStreamSparkplugHandlerConfig fromJson(JsonObject jsonConfig) {
        // A null or empty object gives three empty identifiers; otherwise all three keys must be
        // present, since get returns null for a missing key and the chained getAsString would then
        // throw.
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            return defaultConfig();
        }
        return new EventStreamSparkplugHandlerConfig(
                jsonConfig.get(GROUP_ID).getAsString(),
                jsonConfig.get(EDGE_NODE_ID).getAsString(),
                jsonConfig.get(DEVICE_ID).getAsString());
    }

    public static EventStreamSparkplugHandlerConfig defaultConfig() {
        return new EventStreamSparkplugHandlerConfig("", "", "");
    }

}
