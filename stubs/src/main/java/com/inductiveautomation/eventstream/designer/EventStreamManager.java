// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.designer;

import com.inductiveautomation.eventstream.designer.api.handler.HandlerRegistry;

/**
 * Designer side of the Event Stream module: where modules register their handler editors.
 */
public class EventStreamManager {

    private final HandlerRegistry handlerRegistry = new HandlerRegistry();

    public HandlerRegistry getHandlerRegistry() {
        return handlerRegistry;
    }
}
