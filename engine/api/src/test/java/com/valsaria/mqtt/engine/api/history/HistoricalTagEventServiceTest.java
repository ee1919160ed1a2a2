/*
 * Tests HistoricalTagEventService against a StandinGateway that has an EngineLikeHook installed
 * under the engine module id. The hook is itself an Observable and sends a map holding a path,
 * quality, value and timestamp. The service, once found through getService, relays each such event
 * to the HistoricalTagEventListener subclasses registered with it. The second test shows
 * getService returning null both when no module is installed and when the same hook type sits
 * under another module id, so the lookup depends on the id.
 */
package com.valsaria.mqtt.engine.api.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

class HistoricalTagEventServiceTest {

    /**
     * The module id the service's lookup is expected to match; the second test shows that another
     * id is not enough.
     */
    private static final String ENGINE_ID = "com.valsaria.mqtt.engine.gateway";

    @TempDir
    File dataFolder;

    /** A gateway hook that is its own event source, sending the map the engine's tag event manager packs. */
    static class EngineLikeHook extends Observable implements GatewayModuleHook {
        public void setup(GatewayContext context) {
        }

        public void startup(LicenseState activationState) {
        }

        public void shutdown() {
        }

        /**
         * The map keys path, quality, value and timestamp are what the service must read back into
         * the listener arguments.
         */
        void sendTagEvent(String path, QualityCode quality, Object value, Date timestamp) {
            Map<String, Object> tagEvent = new HashMap<>();
            tagEvent.put("path", path);
            tagEvent.put("quality", quality);
            tagEvent.put("value", value);
            tagEvent.put("timestamp", timestamp);
            // java.util.Observable only notifies observers while its changed flag is set, so
            // without this call no listener would see the event.
            setChanged();
            notifyObservers(tagEvent);
        }
    }

    /** Records each event as "path|quality|value|timestamp". */
    static class Recorder extends HistoricalTagEventListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void tagEvent(String path, QualityCode quality, Object value, Date timestamp) {
            // The timestamp is recorded as epoch millis, and a null timestamp as the text "null",
            // so expected strings end in digits such as 1000.
            events.add(path + "|" + quality + "|" + value + "|" + (timestamp == null ? null : timestamp.getTime()));
        }
    }

    @Test
    void listenersReceiveTheEngineHooksTagEventsUntilUnregistered() {
        StandinGateway gateway = new StandinGateway(dataFolder);
        // Shutting the gateway down in finally keeps a failed assertion from leaving it running.
        try {
            EngineLikeHook hook = new EngineLikeHook();
            gateway.installModule(ENGINE_ID, "MQTT Engine", Version.parse("1.0.0"), hook);
            HistoricalTagEventService service = HistoricalTagEventService.getService(gateway);
            assertNotNull(service);
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            // The returned id is what unregisterListener takes; the second listener's id is not
            // kept because it is only removed by unregisterAll.
            UUID firstId = service.registerListener(first);
            service.registerListener(second);

            hook.sendTagEvent("[MQTT Engine]Edge Nodes/G/E/T", QualityCode.Good, 42, new Date(1000L));
            // The events are checked right after sendTagEvent returns, so delivery is expected on
            // the sending thread.
            String expected = "[MQTT Engine]Edge Nodes/G/E/T|" + QualityCode.Good + "|42|1000";
            assertEquals(List.of(expected), first.events);
            assertEquals(List.of(expected), second.events);

            service.unregisterListener(firstId);
            // A null value passes through and is recorded as "null".
            hook.sendTagEvent("[MQTT Engine]Edge Nodes/G/E/T", QualityCode.Bad_Stale, null, new Date(2000L));
            // The first listener, now unregistered, still has only its single event.
            assertEquals(1, first.events.size());
            assertEquals("[MQTT Engine]Edge Nodes/G/E/T|" + QualityCode.Bad_Stale + "|null|2000", second.events.get(1));

            service.unregisterAll();
            hook.sendTagEvent("[MQTT Engine]Edge Nodes/G/E/T", QualityCode.Good, 1, new Date(3000L));
            // After unregisterAll the second listener gets nothing more and keeps its two events.
            assertEquals(2, second.events.size());
        } finally {
            gateway.shutdown();
        }
    }

    @Test
    void noServiceWithoutTheEngineModule() {
        StandinGateway gateway = new StandinGateway(dataFolder);
        try {
            assertNull(HistoricalTagEventService.getService(gateway));
            // The same hook under the MQTT Distributor id still yields no service.
            gateway.installModule("com.valsaria.mqtt.distributor.gateway", "MQTT Distributor", Version.parse("1.0.0"),
                    new EngineLikeHook());
            assertNull(HistoricalTagEventService.getService(gateway));
        } finally {
            gateway.shutdown();
        }
    }
}
