// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway.api.handler;

import com.inductiveautomation.eventstream.gateway.api.EventStreamHandler;

/**
 * Where modules register the factories of their event stream handlers, by descriptor id.
 */
public interface HandlerRegistry {

    void register(EventStreamHandler.Factory factory);

    void unregister(String id);
}
