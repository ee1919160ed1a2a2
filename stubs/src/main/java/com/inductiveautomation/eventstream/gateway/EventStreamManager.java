// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway;

import com.inductiveautomation.eventstream.gateway.api.handler.HandlerRegistry;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;

/**
 * Gateway side of the Event Stream module, one per gateway: where modules register their handler
 * factories. The module's gateway hook is its manager.
 */
public interface EventStreamManager {

    String MODULE_ID = "com.inductiveautomation.eventstream";

    /** The manager of the Event Stream module installed on the gateway. */
    static EventStreamManager get(GatewayContext context) {
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || !(module.getHook() instanceof EventStreamManager)) {
            throw new IllegalStateException("The Event Stream module is not installed on the gateway");
        }
        return (EventStreamManager) module.getHook();
    }

    HandlerRegistry getHandlerRegistry();
}
