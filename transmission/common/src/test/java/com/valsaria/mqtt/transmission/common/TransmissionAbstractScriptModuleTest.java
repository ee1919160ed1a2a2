/*
 * Registers a recording subclass of TransmissionAbstractScriptModule with a StandinScriptManager,
 * calls each script function by its full name, and checks what reached the matching *Impl method
 * and what came back. RecordingModule adds one list per call to calls, starting with a short
 * label, and returns fixed objects so that their identity can be checked. JUnit builds a new test
 * instance for each test method, so each test starts with an empty module and a new manager.
 */
package com.valsaria.mqtt.transmission.common;

import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import org.junit.jupiter.api.Test;
import standin.StandinScriptManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transmission's script functions as a script caller reaches them, their optional arguments' defaults,
 * and their docs.
 */
class TransmissionAbstractScriptModuleTest {

    /** Keeps what reaches each *Impl method. */
    static class RecordingModule extends TransmissionAbstractScriptModule {
        /**
         * One entry per *Impl call, in call order: a label followed by the arguments as they were
         * received, compared with the expected lists in the tests.
         */
        final List<List<Object>> calls = new ArrayList<>();
        /**
         * Fixed objects returned by readConfigImpl and getConfigNamesImpl, so the tests can use
         * assertSame to show that the script function hands back the very object the impl
         * returned.
         */
        final Map<String, Object> config = Map.of("name", "Main Broker");
        final List<String> names = List.of("Main Broker");
        /**
         * Null by default; once set, deleteConfigImpl records its call and then throws this
         * exception.
         */
        Exception failure;

        @Override
        protected void publishImpl(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) {
            // The payload is decoded as UTF-8 so the entry compares by content, since byte arrays
            // compare by identity inside List.equals. Arrays.asList is used throughout the
            // recorder because, unlike List.of, it accepts null arguments such as a left-out
            // description.
            calls.add(Arrays.asList("publish", mqttServerName, topic, new String(payload, StandardCharsets.UTF_8), qos, retained));
        }

        @Override
        protected Map<String, Object> createConfigImpl(String type, String name, Map<String, Object> config,
                boolean enabled, String description) {
            calls.add(Arrays.asList("create", type, name, config, enabled, description));
            return config;
        }

        @Override
        protected Map<String, Object> readConfigImpl(String type, String name) {
            calls.add(Arrays.asList("read", type, name));
            return config;
        }

        @Override
        protected List<String> getConfigNamesImpl(String type, boolean enabledOnly) {
            calls.add(Arrays.asList("names", type, enabledOnly));
            return names;
        }

        @Override
        protected boolean isConfigEnabledImpl(String type, String name) {
            calls.add(Arrays.asList("enabled?", type, name));
            return true;
        }

        @Override
        protected boolean setConfigEnabledImpl(String type, String name, boolean enabled) {
            calls.add(Arrays.asList("enable", type, name, enabled));
            return true;
        }

        @Override
        protected Map<String, Object> updateConfigImpl(String type, String name, String collisionPolicy,
                Map<String, Object> config) {
            calls.add(Arrays.asList("update", type, name, collisionPolicy, config));
            return config;
        }

        @Override
        protected boolean deleteConfigImpl(String type, String name) throws Exception {
            calls.add(Arrays.asList("delete", type, name));
            if (failure != null) {
                throw failure;
            }
            return true;
        }
    }

    private static final String NS = "system.valsaria.transmission.";

    private final RecordingModule module = new RecordingModule();
    private final StandinScriptManager scripts = new StandinScriptManager();

    TransmissionAbstractScriptModuleTest() {
        // Registered without the trailing dot that NS adds, so NS plus a function name gives the
        // full script path.
        scripts.addScriptModule("system.valsaria.transmission", module, new PropertiesFileDocProvider());
    }

    @Test
    void scriptFunctionsHandTheirArgumentsToTheImplMethods() throws Exception {
        Map<String, Object> json = Map.of("host", "localhost", "port", 1883);

        // The payload is passed as the string "on" and is expected at publishImpl as bytes whose
        // UTF-8 text is "on" again.
        scripts.call(NS + "publish", List.of("Main Broker", "plant/line1", "on", 2, true));
        assertEquals(json, scripts.call(NS + "createConfig", List.of("server", "Main Broker", json, false, "backup")));
        // assertSame rather than assertEquals: the result must be the object the impl returned.
        assertSame(module.config, scripts.call(NS + "readConfig", List.of("server", "Main Broker")));
        assertSame(module.names, scripts.call(NS + "getConfigNames", List.of("server", false)));
        assertEquals(true, scripts.call(NS + "isConfigEnabled", List.of("server", "Main Broker")));
        assertEquals(true, scripts.call(NS + "setConfigEnabled", List.of("server", "Main Broker", false)));
        assertEquals(json, scripts.call(NS + "updateConfig", List.of("server", "Main Broker", "MergeOverwrite", json)));
        assertEquals(true, scripts.call(NS + "deleteConfig", List.of("server", "Main Broker")));

        // The calls above run in sequence, and each one must have produced exactly one entry, in
        // this order.
        assertEquals(List.of(
                List.of("publish", "Main Broker", "plant/line1", "on", 2, true),
                List.of("create", "server", "Main Broker", json, false, "backup"),
                List.of("read", "server", "Main Broker"),
                List.of("names", "server", false),
                List.of("enabled?", "server", "Main Broker"),
                List.of("enable", "server", "Main Broker", false),
                List.of("update", "server", "Main Broker", "MergeOverwrite", json),
                List.of("delete", "server", "Main Broker")), module.calls);

        // what an *Impl method throws reaches the script caller untouched
        module.failure = new IllegalStateException("in use");
        // assertSame checks that the caller gets the very exception instance, not a wrapper or a
        // copy; the delete is still recorded before the throw.
        assertSame(module.failure, assertThrows(IllegalStateException.class,
                () -> scripts.call(NS + "deleteConfig", List.of("server", "Main Broker"))));
    }

    @Test
    void optionalArgumentsLeftOutTakeTheirDefaults() throws Exception {
        Map<String, Object> json = Map.of("host", "localhost");

        // Only three of the five arguments are given, so the script function must fill in the last
        // two before createConfigImpl runs.
        scripts.call(NS + "createConfig", List.of("server", "Main Broker", json));
        // Only the type is given; the expected entry below shows what enabledOnly becomes.
        scripts.call(NS + "getConfigNames", List.of("server"));

        // a new config is enabled, with no description; names are of the enabled configs only
        assertEquals(List.of(
                Arrays.asList("create", "server", "Main Broker", json, true, null),
                List.of("names", "server", false)), module.calls);
    }
}
