// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.designer.api.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handler design delegates by handler type; a later delegate of the same type replaces the earlier one.
 */
public class HandlerRegistry {

    private final Map<String, EventStreamHandlerDesignDelegate> delegates = new ConcurrentHashMap<>();

    public void register(EventStreamHandlerDesignDelegate delegate) {
        delegates.put(delegate.getType(), delegate);
    }

    /** The delegate registered for this handler type, or null when none is. */
    public EventStreamHandlerDesignDelegate get(String type) {
        return delegates.get(type);
    }
}
