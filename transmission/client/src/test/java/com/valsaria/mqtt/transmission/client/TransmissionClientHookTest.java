/*
 * Tests that script functions the client hook installs in client scope reach the
 * TransmissionFunctions a gateway module serves over RPC. Each test gets a new StandinGateway in a
 * temporary folder, installs a module under transmission's module id whose hook offers
 * gatewayFunctions as its RPC implementation, and then lets TransmissionClientHook register its
 * functions on the gateway's client script manager. Scripts are called by their full names. The
 * gateway side records some of the calls it serves in a shared list, and the first test checks
 * both the results and that list, in order.
 */
package com.valsaria.mqtt.transmission.client;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;
import com.inductiveautomation.ignition.gateway.rpc.GatewayRpcImplementation;
import com.valsaria.mqtt.transmission.common.TransmissionConstants;
import com.valsaria.mqtt.transmission.common.TransmissionFunctions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinGateway;
import standin.StandinScriptManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The client hook's script functions, called by name in client scope, reach the TransmissionFunctions
 * the gateway serves over RPC for transmission's module id: results come back, errors are rethrown.
 */
class TransmissionClientHookTest {

    /**
     * JUnit supplies a new temporary folder for each test, and the gateway keeps its data there.
     */
    @TempDir
    File dataFolder;

    private StandinGateway gateway;
    private StandinScriptManager clientScripts;
    /**
     * The calls the gateway side served, in order. Only createConfig, getConfigNames and
     * setConfigEnabled add to it, so readConfig calls leave no entry.
     */
    private final List<List<Object>> calls = new ArrayList<>();

    /** A gateway side that records the calls it serves and knows no type "nope". */
    private final TransmissionFunctions gatewayFunctions = new TransmissionFunctions() {
        // publish, isConfigEnabled, updateConfig and deleteConfig exist only to complete the
        // interface; neither test calls them.
        @Override
        public void publish(String server, String topic, byte[] payload, int qos, boolean retained) {
        }

        @Override
        public Map<String, Object> createConfig(String type, String name, Map<String, Object> json,
                boolean overwrite, String projectName) {
            calls.add(Arrays.asList("create", type, name, json, overwrite, projectName));
            return json;
        }

        @Override
        public Map<String, Object> readConfig(String type, String name) {
            // The type "nope" throws, so the error test can check that the exception type and its
            // message survive the trip back to the client.
            if ("nope".equals(type)) {
                throw new IllegalArgumentException("Unknown resource type: nope");
            }
            // Echoes its arguments: readConfig("server", "Main Broker") returns {name=Main Broker,
            // type=server}, which the first test expects.
            return Map.of("name", name, "type", type);
        }

        @Override
        public List<String> getConfigNames(String type, boolean includeDisabled) {
            calls.add(List.of("names", type, includeDisabled));
            return List.of("Main Broker");
        }

        @Override
        public boolean isConfigEnabled(String type, String name) {
            return false;
        }

        @Override
        public boolean setConfigEnabled(String type, String name, boolean enable) {
            calls.add(List.of("enable", type, name, enable));
            return true;
        }

        @Override
        public Map<String, Object> updateConfig(String type, String name, String saveName, Map<String, Object> json) {
            return json;
        }

        @Override
        public boolean deleteConfig(String type, String name) {
            return false;
        }
    };

    @BeforeEach
    void start() {
        gateway = new StandinGateway(dataFolder);
        // The hook's lifecycle methods do nothing; its one job is to serve gatewayFunctions over
        // RPC, encoded with TransmissionFunctions.SERIALIZER.
        gateway.installModule(TransmissionConstants.MODULE_ID, "MQTT Transmission", Version.parse("1.0.0"),
                new GatewayModuleHook() {
                    @Override
                    public void setup(GatewayContext context) {
                    }

                    @Override
                    public void startup(LicenseState activationState) {
                    }

                    @Override
                    public void shutdown() {
                    }

                    @Override
                    public Optional<GatewayRpcImplementation> getRpcImplementation() {
                        return Optional.of(GatewayRpcImplementation.of(TransmissionFunctions.SERIALIZER, gatewayFunctions));
                    }
                });
        clientScripts = gateway.getClientScriptManager();
        new TransmissionClientHook().initializeScriptManager(clientScripts);
    }

    @AfterEach
    void stop() {
        // Shutting down after each test means the next test starts on a new gateway and a new
        // folder.
        gateway.shutdown();
    }

    @Test
    void clientScriptCallsReachTheGatewayAndReturnItsResult() throws Exception {
        assertEquals(Map.of("name", "Main Broker", "type", "server"),
                clientScripts.call("system.valsaria.transmission.readConfig", List.of("server", "Main Broker")));
        assertEquals(List.of("Main Broker"),
                clientScripts.call("system.valsaria.transmission.getConfigNames", List.of("server", false)));
        // The flag is passed as the string "false", yet the recorded call below holds boolean
        // false, so the test expects the value to be converted before it reaches the gateway.
        assertEquals(true,
                clientScripts.call("system.valsaria.transmission.setConfigEnabled", List.of("server", "Main Broker", "false")));
        Map<String, Object> json = Map.of("host", "localhost");
        assertEquals(json, clientScripts.call("system.valsaria.transmission.createConfig",
                Arrays.asList("server", "Main Broker", json, false, "Demo")));
        // The list holds names, enable and create, in call order; the earlier readConfig call is
        // absent because it records nothing.
        assertEquals(List.of(List.of("names", "server", false), List.of("enable", "server", "Main Broker", false),
                Arrays.asList("create", "server", "Main Broker", json, false, "Demo")), calls);
    }

    @Test
    void gatewayErrorIsRethrownToTheClientScript() {
        // Only the exception's type and message are checked, not how it was carried from the
        // gateway.
        Exception thrown = assertThrows(IllegalArgumentException.class,
                () -> clientScripts.call("system.valsaria.transmission.readConfig", List.of("nope", "Main Broker")));
        assertEquals("Unknown resource type: nope", thrown.getMessage());
    }
}
