/*
 * Wraps a tag update as a map with keys "path", "quality", "value" and "timestamp" and hands it to
 * the GwEventManager given at construction. The manager then passes it to its listeners.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.gateway.GwEventManager;
import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends tag events from the Engine to the listeners of the gateway event manager
 */
public class EngineTagEventManager {
    private static Logger logger = LoggerFactory.getLogger(EngineTagEventManager.class.getName());

    private final GwEventManager manager;

    protected EngineTagEventManager(GwEventManager manager) {
        this.manager = manager;
    }

    /**
     * Builds a new map on each call and passes any exception from sendEvent back to the caller.
     */
    public void sendTagEvent(String fullTagPath, QualityCode quality, Object value, Date timestamp) throws Exception {
        Map<String, Object> tagEvent = new HashMap<>();
        tagEvent.put("path", fullTagPath);
        tagEvent.put("quality", quality);
        tagEvent.put("value", value);
        tagEvent.put("timestamp", timestamp);

        logger.debug("Sending event to listeners");

        manager.sendEvent(tagEvent);
    }
}
