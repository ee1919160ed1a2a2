/*
 * Declares one operation that sends an event described by a parameter map.
 */
package com.valsaria.mqtt.common.gateway;

import java.util.Map;

public interface GwEventManager {
    void sendEvent(Map<String, Object> eventParams) throws Exception;
}
