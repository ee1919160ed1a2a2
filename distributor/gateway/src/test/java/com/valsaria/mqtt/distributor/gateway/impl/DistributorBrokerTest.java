/*
 * Starts a Moquette broker the way the gateway hook configures it and drives it with real Paho
 * clients. The user records first go to CirrusAuthenticator and CirrusAuthorizer through their
 * shared static state. Only then is the broker started, with properties naming both classes, so
 * the instances it creates see those users. The test checks failed logins for a wrong password and
 * for an unknown user, and a refused subscribe outside the user's read grants. It also checks that
 * a publish to a read-only topic is dropped while an allowed one reaches a subscribed admin.
 */
package com.valsaria.mqtt.distributor.gateway.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.mqtt.distributor.gateway.record.UserRecord;

import io.moquette.server.Server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The distributor's broker as the gateway hook starts it: users and ACLs from user records handed to the
 * authenticator and authorizer, the broker made from properties naming them, real MQTT clients connecting.
 */
class DistributorBrokerTest {

    /**
     * Every client made by connect, so stop can disconnect and close them all.
     */
    private final List<MqttClient> clients = new ArrayList<>();
    private Server server;
    private int port;

    /**
     * Clients are closed before the server stops; server is null when the test failed before
     * starting it.
     */
    @AfterEach
    void stop() throws Exception {
        for (MqttClient client : clients) {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        }
        if (server != null) {
            server.stopServer();
        }
    }

    @Test
    void brokerAuthenticatesUsersAndEnforcesTheirAcls() throws Exception {
        List<UserRecord> users = List.of(CirrusAuthenticatorTest.user("broker-sensor", "s3cret", "RW plant/line1/#, R plant/status"),
                CirrusAuthenticatorTest.user("broker-admin", "admin", "RW #"));
        // as the hook's updateAuthProperties and startup do
        new CirrusAuthenticator(users);
        CirrusAuthorizer.setUsers(users);
        CirrusAuthorizer.setAllowAnonymous(false);
        // Binding port 0 finds a free loopback port, which is released again for the broker.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("tcp_enabled", "true");
        props.setProperty("tls_enabled", "false");
        props.setProperty("ws_enabled", "false");
        props.setProperty("wss_enabled", "false");
        props.setProperty("port", Integer.toString(port));
        props.setProperty("host", "127.0.0.1");
        // The broker creates its authenticator and authorizer from these class names, which is why
        // the static user setup comes first.
        props.setProperty("authenticator_class", CirrusAuthenticator.class.getName());
        props.setProperty("authorizator_class", CirrusAuthorizer.class.getName());
        props.setProperty("allow_anonymous", "false");
        props.setProperty("max_connections", "253");
        server = new Server();
        server.startServer(props, null);

        // A wrong password and an unknown user both fail with the authentication reason code.
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION,
                assertThrows(MqttException.class, () -> connect("broker-sensor", "wrong")).getReasonCode());
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION,
                assertThrows(MqttException.class, () -> connect("nobody", "s3cret")).getReasonCode());

        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        MqttClient admin = connect("broker-admin", "admin");
        // The admin's RW # grant lets it subscribe to plant/#; the listener queues each message as
        // topic=payload.
        admin.subscribe("plant/#", 1, (topic, message) -> seen.add(topic + "=" + new String(message.getPayload())));

        MqttClient sensor = connect("broker-sensor", "s3cret");
        // plant/line2/# lies outside both of the sensor's grants, so the broker refuses the
        // subscription and Paho raises SUBSCRIBE_FAILED.
        assertEquals(MqttException.REASON_CODE_SUBSCRIBE_FAILED,
                assertThrows(MqttException.class, () -> sensor.subscribe("plant/line2/#", 0)).getReasonCode());
        sensor.subscribe("plant/status", 0);
        // read-only topic: the broker drops the publish; the allowed one behind it arrives
        sensor.publish("plant/status", "refused".getBytes(), 0, false);
        sensor.publish("plant/line1/temp", "21".getBytes(), 1, false);
        assertEquals("plant/line1/temp=21", seen.poll(5, TimeUnit.SECONDS));
        // A short extra wait finds nothing more, so the publish to plant/status was never
        // forwarded.
        assertNull(seen.poll(200, TimeUnit.MILLISECONDS));
    }

    private MqttClient connect(String username, String password) throws MqttException {
        // The client id takes the list size as a suffix, so two connects by the same user don't
        // share an id.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, username + "-" + clients.size(), new MemoryPersistence());
        clients.add(client);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        options.setConnectionTimeout(5);
        client.connect(options);
        return client;
    }
}
