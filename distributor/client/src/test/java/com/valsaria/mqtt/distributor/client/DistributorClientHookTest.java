/*
 * Runs the client hook's script functions end to end. A StandinGateway gets a module under the
 * distributor's gateway id whose RPC handler is a recording DistributorRPC. The client hook then
 * registers its functions on the gateway's client script manager, and calls by script name must
 * reach that handler. Each test gets a fresh gateway in a temporary data folder, built before it
 * and shut down after it. The handler records create, update and delete calls in calls, answers
 * reads with a one-row list and refuses the type Nope with one fixed exception.
 */
package com.valsaria.mqtt.distributor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;
import com.valsaria.mqtt.distributor.common.DistributorRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;
import standin.StandinScriptManager;

/**
 * The client hook's script functions, called by name in client scope, reach the DistributorRPC
 * that the gateway serves for the distributor's module id.
 */
class DistributorClientHookTest {

    /**
     * A fresh folder for each test, used as the gateway's data folder.
     */
    @TempDir
    File dataFolder;

    private StandinGateway gateway;
    private StandinScriptManager clientScripts;
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * A single shared instance, so the error test can check identity and not just type or message.
     */
    private final Exception refusal = new IllegalArgumentException("Unknown config type: Nope");

    /** Answers like a gateway side would: records every call, refuses the type "Nope". */
    private final DistributorRPC gatewayRpc = new DistributorRPC() {
        @Override
        public void createConfig(String type, Map<String, Object> props) throws Exception {
            calls.add(List.of("create", type, props));
        }

        @Override
        public List<Map<String, Object>> readConfig(String type) throws Exception {
            if ("Nope".equals(type)) {
                throw refusal;
            }
            // Echoes the requested type back, so the test can tell that the argument arrived.
            return List.of(Map.of("Name", "admin", "type", type));
        }

        @Override
        public void updateConfig(String type, Long id, String collisionPolicy, Map<String, Object> props) {
            // Arrays.asList because the collision policy may be null, which List.of refuses.
            calls.add(Arrays.asList("update", type, id, collisionPolicy, props));
        }

        @Override
        public void deleteConfig(String type, Long id) {
            calls.add(Arrays.asList("delete", type, id));
        }
    };

    @BeforeEach
    void start() {
        gateway = new StandinGateway(dataFolder);
        // The module id is the one the client hook's calls are served under; the lifecycle methods
        // do nothing because only getRPCHandler is used here.
        gateway.installModule("com.valsaria.mqtt.distributor.gateway", "MQTT Distributor", Version.parse("1.0.0"),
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
                    public Object getRPCHandler(ClientReqSession session, String projectId) {
                        return gatewayRpc;
                    }
                });
        clientScripts = gateway.getClientScriptManager();
        // Registers the functions on the same manager the tests call through.
        new DistributorClientHook().initializeScriptManager(clientScripts);
    }

    @AfterEach
    void stop() {
        gateway.shutdown();
    }

    @Test
    void clientScriptCallsReachGatewayAndReturnItsResult() throws Exception {
        assertEquals(List.of(Map.of("Name", "admin", "type", "Users")),
                clientScripts.call("system.valsaria.distributor.readConfig", List.of("Users")));

        Map<String, Object> props = Map.of("Password", "secret");
        clientScripts.call("system.valsaria.distributor.createConfig", List.of("Users", props));
        // The id goes in as Integer 7 and the recorded call expects 7L, so the script layer widens
        // it to Long on the way to the gateway.
        clientScripts.call("system.valsaria.distributor.updateConfig", Arrays.asList("Users", 7, null, props));
        clientScripts.call("system.valsaria.distributor.deleteConfig", List.of("Users", 7L));
        assertEquals(List.of(List.of("create", "Users", props),
                Arrays.asList("update", "Users", 7L, null, props),
                List.of("delete", "Users", 7L)), calls);
    }

    @Test
    void gatewayErrorReachesTheClientScriptUnchanged() {
        Exception thrown = assertThrows(Exception.class,
                () -> clientScripts.call("system.valsaria.distributor.readConfig", List.of("Nope")));
        // assertSame: the handler's exception object itself reaches the caller, not a wrapper or a
        // copy.
        assertSame(refusal, thrown);
    }
}
