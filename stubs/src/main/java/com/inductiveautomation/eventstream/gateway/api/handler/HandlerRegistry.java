// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway.api.handler;

import com.inductiveautomation.eventstream.gateway.api.EventStreamHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handler factories by descriptor id; a later factory with the same id replaces the earlier one.
 */
public class HandlerRegistry {

    private final Map<String, EventStreamHandler.Factory> factories = new ConcurrentHashMap<>();

    public void register(EventStreamHandler.Factory factory) {
        factories.put(factory.getDescriptor().getId(), factory);
    }

    public void unregister(String id) {
        factories.remove(id);
    }
}
