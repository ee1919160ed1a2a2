package com.valsaria.mqtt.common.gateway.eventstream;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

/**
 * Helpers for the optional event stream module.
 */
public class EventStreamUtils {

    /**
     * Whether the event stream module is installed on the gateway.
     */
    public static boolean eventStreamLoaded(GatewayContext context) {
        // The check runs on every call, so it reflects the modules installed at that moment.
        return context.getModuleManager().getModule(EventStreamConstants.EVENT_STREAM_MODULE_ID) != null;
    }
}
