/*
 * Routes the engine gateway RPC to a local Gateway object: a handler registered with
 * ModuleRPCFactory invokes each proxied method on it by reflection. EngineClientHook then
 * registers its script functions in a StandinScriptManager, and the test calls them by full name.
 * Argument conversion is checked as well: publish's "hello" arrives as UTF-8 bytes and the text
 * "true" arrives as boolean true.
 */
package com.valsaria.mqtt.engine.client;

import com.inductiveautomation.ignition.client.gateway_interface.ModuleRPCFactory;
import com.valsaria.mqtt.engine.common.EngineRPC;
import org.junit.jupiter.api.Test;
import standin.StandinScriptManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The client hook's script functions reach the engine's gateway module over RPC: results come back,
 * errors are rethrown to the script.
 */
class EngineClientHookTest {

    /** A gateway side of the engine's RPC that records its calls. */
    private static class Gateway implements EngineRPC {
        /**
         * Arguments in call order, with the publish payload turned back into text so it compares
         * as a string.
         */
        final List<Object> calls = new ArrayList<>();
        /**
         * A single instance, so the test can check with assertSame that the script caller sees
         * this exact exception.
         */
        final Exception error = new IllegalArgumentException("no such record");

        @Override
        public void publish(String server, String topic, byte[] payload, int qos, boolean retained) {
            calls.addAll(List.of(server, topic, new String(payload, StandardCharsets.UTF_8), qos, retained));
        }

        @Override
        public void createConfig(String type, Map<String, Object> props) {
        }

        @Override
        public List<Map<String, Object>> readConfig(String type) {
            calls.add(type);
            return List.of(Map.of("Name", "Main Broker"));
        }

        @Override
        public void updateConfig(String type, Long id, String collisionPolicy, Map<String, Object> props) {
        }

        @Override
        public void deleteConfig(String type, Long id) throws Exception {
            throw error;
        }
    }

    @Test
    void scriptFunctionsReachTheEngineGateway() throws Exception {
        Gateway gateway = new Gateway();
        // Registered under the engine gateway module id, so the client hook's RPC proxy is served
        // by this handler.
        ModuleRPCFactory.registerHandler("com.valsaria.mqtt.engine.gateway", (proxy, method, args) -> {
            try {
                return method.invoke(gateway, args);
            } catch (InvocationTargetException e) {
                // Unwrapping the reflection wrapper rethrows the Gateway's own exception; without
                // it the script would see InvocationTargetException and the assertSame below would
                // fail.
                throw e.getCause();
            }
        });
        StandinScriptManager scripts = new StandinScriptManager();
        new EngineClientHook().initializeScriptManager(scripts);

        assertEquals(List.of(Map.of("Name", "Main Broker")),
                scripts.call("system.valsaria.engine.readConfig", List.of("Servers")));
        // The retained flag is passed as the text "true"; the assertion below expects boolean true
        // at the gateway.
        scripts.call("system.valsaria.engine.publish", List.of("Local", "a/b", "hello", 1, "true"));
        // Holds readConfig's "Servers" first, then publish's five arguments, in the order the
        // calls were made.
        assertEquals(List.of("Servers", "Local", "a/b", "hello", 1, true), gateway.calls);

        Exception thrown = assertThrows(Exception.class,
                () -> scripts.call("system.valsaria.engine.deleteConfig", List.of("Servers", 7L)));
        assertSame(gateway.error, thrown);
    }
}
