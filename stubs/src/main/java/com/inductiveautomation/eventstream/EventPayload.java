// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream;

import java.util.Map;

/**
 * One event passing through an event stream: its data and the metadata that came with it.
 */
public class EventPayload {

    private final Object data;
    private final Map<String, Object> metadata;

    public EventPayload(Object data, Map<String, Object> metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    public Object getData() {
        return data;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
