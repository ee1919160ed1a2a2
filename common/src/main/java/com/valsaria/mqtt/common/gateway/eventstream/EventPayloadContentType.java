/*
 * Maps event payloads to serialized content-type labels and back. One lookup picks a constant from
 * the runtime class of a payload's data, and the other picks one from its label string. Anything
 * not recognized resolves to UNSUPPORTED rather than null.
 */
package com.valsaria.mqtt.common.gateway.eventstream;

import com.inductiveautomation.eventstream.EventPayload;
import com.inductiveautomation.ignition.common.gson.JsonObject;

public enum EventPayloadContentType {
    STRING("event-payload/string"),
    JSON_OBJECT("event-payload/json-object"),
    BYTE_ARRAY("event-payload/byte-array"),
    UNSUPPORTED("event-payload/unsupported");

    private final String value;

    EventPayloadContentType(String value) {
        this.value = value;
    }

    /**
     * The match against each constant's label is exact and case-sensitive, so a null or unknown
     * string such as "event-payload/text" falls through to UNSUPPORTED.
     */
    public static EventPayloadContentType getInstance(String contentTypeStr) {
        EventPayloadContentType eventPayloadContentType = UNSUPPORTED;

        // Find the EventPayloadContentType that matches the input serialized string
        for (EventPayloadContentType contentType : EventPayloadContentType.values()) {
            if (contentType.getValue().equals(contentTypeStr)) {
                eventPayloadContentType = contentType;
                break;
            }
        }

        return eventPayloadContentType;
    }

    // Determine EventPayloadContentType based on the payload data type
    public static EventPayloadContentType getInstance(EventPayload eventPayload) {
        EventPayloadContentType eventPayloadContentType = UNSUPPORTED;

        // Only String, JsonObject and byte[] data are recognized; null data fails every instanceof
        // test and yields UNSUPPORTED.
        if (eventPayload.getData() instanceof String) {
            eventPayloadContentType = STRING;
        } else if (eventPayload.getData() instanceof JsonObject) {
            eventPayloadContentType = JSON_OBJECT;
        } else if (eventPayload.getData() instanceof byte[]) {
            eventPayloadContentType = BYTE_ARRAY;
        }

        return eventPayloadContentType;
    }

    public String getValue() {
        return value;
    }
}
