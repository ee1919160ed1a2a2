// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway;

import com.inductiveautomation.eventstream.gateway.api.handler.HandlerRegistry;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gateway side of the Event Stream module, one per gateway: where modules register their handler
 * factories.
 */
public class EventStreamManager {

    private static final Map<GatewayContext, EventStreamManager> MANAGERS = new ConcurrentHashMap<>();

    private final HandlerRegistry handlerRegistry = new HandlerRegistry();

    public static EventStreamManager get(GatewayContext context) {
        return MANAGERS.computeIfAbsent(context, c -> new EventStreamManager());
    }

    public HandlerRegistry getHandlerRegistry() {
        return handlerRegistry;
    }
}
