/*
 * Checks that running out of the gateway's trial makes the distributor hook stop its MQTT broker.
 * A StandinGateway is built with a five-second trial and the hook is installed. A general record
 * on a free loopback port is stored before setup and startup, so the broker comes up on that port.
 * The test connects once, polls until a connect is refused, and then checks that the licence state
 * reports the trial as expired with no demo time left.
 */
package com.valsaria.mqtt.distributor.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.distributor.gateway.record.DistributorGeneralRecord;
import com.inductiveautomation.ignition.common.model.Version;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * The stand-in gateway's trial running out reaches the distributor's hook, whose licence handling
 * stops the broker.
 */
class DistributorTrialTest {

    private static final String MODULE_ID = "com.valsaria.mqtt.distributor.gateway";

    @TempDir
    File dataFolder;

    @Test
    void brokerStopsWhenTheTrialRunsOut() throws Exception {
        // The trial length is read from a system property while the gateway is built; it is
        // cleared in finally so later gateways don't get the five-second trial, even if
        // construction fails.
        System.setProperty(StandinGateway.TRIAL_SECONDS_PROPERTY, "5");
        StandinGateway gateway;
        try {
            gateway = new StandinGateway(dataFolder);
        } finally {
            System.clearProperty(StandinGateway.TRIAL_SECONDS_PROPERTY);
        }
        DistributorGwHook hook = new DistributorGwHook();
        gateway.installModule(MODULE_ID, DistributorGwHook.PROVIDER_NAME, Version.parse("1.0.0"), hook);
        int port;
        // Binding port 0 lets the system pick a free loopback port; the socket is closed again so
        // the broker can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // the general record the hook would make, on a port of the test's own and without websockets
        DistributorGeneralRecord general = gateway.getPersistenceInterface().createNew(DistributorGeneralRecord.META);
        // Id 0 is the general record's id; with websocket and TLS off, only the plain TCP port is
        // used, and the other ports are just filled in.
        general.setId(0L);
        general.setPort(port);
        general.setEnableWebsocket(false);
        general.setWebsocketPort(8090);
        general.setEnableTLS(false);
        general.setSecurePort(8883);
        general.setSecureWebsocketPort(9443);
        gateway.getPersistenceInterface().save(general);
        // Setup and startup come after the save, so the hook starts the broker from the stored
        // record.
        hook.setup(gateway);
        hook.startup(gateway.getLicenseState(MODULE_ID));
        try {
            // 0 means the broker accepted the connect before the trial ended.
            assertEquals(0, connect(port));
            // refused once the broker no longer listens (while it stops, a connect may be dropped)
            for (long end = System.currentTimeMillis() + 20_000;
                    connect(port) != MqttException.REASON_CODE_SERVER_CONNECT_ERROR; Thread.sleep(500)) {
                // The loop polls every 500 ms until a connect fails with the server-connect error
                // and fails the test after 20 seconds; any other result, such as a connect dropped
                // mid-stop, keeps it polling.
                assertTrue(System.currentTimeMillis() < end, "the broker stopped");
            }
            assertTrue(gateway.getLicenseState(MODULE_ID).isTrialExpired());
            assertEquals(0L, gateway.getLicenseManager().getDemoTimeRemaining());
        } finally {
            // Both are shut down even when an assertion fails, the hook before the gateway.
            hook.shutdown();
            gateway.shutdown();
        }
    }

    /** Connects as the default user and disconnects: 0 when accepted, else the reason code. */
    private static int connect(int port) throws MqttException {
        // The same client id is used on each poll, with in-memory persistence so nothing is
        // written to disk.
        MqttClient client = new MqttClient("tcp://localhost:" + port, "trial-test", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("admin");
        options.setPassword("changeme".toCharArray());
        // A two-second connect timeout keeps each poll short.
        options.setConnectionTimeout(2);
        try {
            client.connect(options);
            client.disconnect();
            return 0;
        } catch (MqttException e) {
            // Paho reports a failed connect as an MqttException, and its reason code becomes the
            // result, e.g. REASON_CODE_SERVER_CONNECT_ERROR once nothing listens.
            return e.getReasonCode();
        } finally {
            // close runs on every path, so each poll releases its client.
            client.close();
        }
    }
}
