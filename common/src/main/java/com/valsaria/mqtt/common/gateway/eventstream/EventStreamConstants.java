/*
 * Shared string constants: the Event Stream module identifier and an event payload metric name.
 */
package com.valsaria.mqtt.common.gateway.eventstream;

public class EventStreamConstants {
    public static final String EVENT_STREAM_MODULE_ID = "com.inductiveautomation.eventstream";
    public static final String EVENT_PAYLOAD_METRIC_NAME = "EventPayload";
}
