/*
 * Bridges the MQTT Engine gateway module hook, an Observable, to HistoricalTagEventListener
 * callbacks: registerListener wraps each listener in an Observer that unpacks the event map into
 * typed arguments, keyed by a random UUID for unregistration.
 */
package com.valsaria.mqtt.engine.api.history;

import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoricalTagEventService {

    private static Logger logger = LoggerFactory.getLogger(HistoricalTagEventService.class.getName());
    private final Observable observable;
    private Map<UUID,Observer> observerMap;

    private HistoricalTagEventService(Observable observable) {
        this.observable = observable;
        this.observerMap = new HashMap<UUID,Observer>();
    }

    /**
     * Returns null when the module is not installed, so callers must check first.
     */
    public static HistoricalTagEventService getService(GatewayContext context) {
        GatewayModule module = context.getModuleManager().getModule("com.valsaria.mqtt.engine.gateway");
        if (module != null) {
            // The MQTT Engine module hook is itself the event source
            return new HistoricalTagEventService((Observable) (Object) module.getHook());
        }
        return null;
    }

    public UUID registerListener(final HistoricalTagEventListener listener) {
        // The id is the only handle for later removal; the map keeps id to Observer.
        UUID id = UUID.randomUUID();
        logger.info("Registering listener with ID {}",id);
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Missing keys give null arguments; a value of the wrong type throws
                // ClassCastException.
                Map<String,Object> eventMap = (Map<String,Object>) arg;
                String path = (String) eventMap.get(HistoricalTagEvent.KEY_PATH);
                QualityCode quality = (QualityCode) eventMap.get(HistoricalTagEvent.KEY_QUALITY);
                Object value = eventMap.get(HistoricalTagEvent.KEY_VALUE);
                Date timestamp = (Date) eventMap.get(HistoricalTagEvent.KEY_TIMESTAMP);
                listener.tagEvent(path,quality,value,timestamp);
            }
        };
        observable.addObserver(observer);
        observerMap.put(id,observer);
        return id;
    }

    public void unregisterListener(UUID id) {
        logger.info("Unregistering listener with ID {}",id);
        // An id unknown to this instance passes null, which removes nothing.
        observable.deleteObserver(observerMap.remove(id));
    }

    public void unregisterAll() {
        // Removes every observer on the hook, including ones not added through this instance.
        observable.deleteObservers();
        observerMap.clear();
    }

}
