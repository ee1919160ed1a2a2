/*
 * Tests how SparkplugMqttCallback dispatches incoming MQTT messages for edge node G/E: node and
 * device commands, NDEATH messages and primary host STATE messages. A RecordingClient stands in
 * for the outgoing side and turns births and disconnects into strings on one shared queue. The
 * test agents accessor writes metric-write calls to the same queue, so a single queue holds every
 * effect in order. Handling happens off the test thread, so each test sends a marker device
 * rebirth and reads the queue until that marker's birth appears. Each callback created is shut
 * down after the test, before the agents are uninstalled.
 */
package com.valsaria.mqtt.transmission.gateway.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.record.CompressionType;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TestAgents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SparkplugMqttCallbackTest {

    private static final MqttServerName SERVER = new MqttServerName("Local");

    /**
     * A blocking queue lets the test thread wait with a timeout while the callback's threads add
     * entries.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Kept so the after-each hook can shut down every callback a test made.
     */
    private final List<SparkplugMqttCallback> callbacks = new ArrayList<>();

    /**
     * A client of edge node G/E whose primary host is HostA, connected, with bdSeq 7. Births and
     * disconnects, which would go to the MQTT server, are recorded instead.
     */
    private class RecordingClient extends SparkplugTransmissionClient {
        RecordingClient(AgentAccessor accessor) {
            super("T", "Set", "HostA", new EdgeNodeDescriptor("G", "E"), false, false, null, false, null, CompressionType.NONE,
                    null, true, HistoryFlushType.NONE, 5000L, 5000L, true, true, false, accessor, ActionTrigger.RECORD_CREATED);
        }

        @Override
        public void sendBirth(ActionTrigger actionTrigger, boolean isRebirth) {
            // The trigger is recorded so tests can tell a commanded rebirth (REBIRTH) from a reply
            // to an NDEATH (NDEATH_CORRECTION).
            calls.add("birth " + actionTrigger);
        }

        @Override
        public void sendDeviceBirth(String deviceId, ActionTrigger actionTrigger) {
            // Only the device ID is recorded; handled() looks for exactly this form with device
            // "end" as its marker.
            calls.add("device birth " + deviceId);
        }

        @Override
        public void disconnectFromTargetServer(boolean resetForceTagScan) {
            calls.add("disconnect");
        }

        @Override
        public void disconnectCleanlyFromTargetServer(boolean resetForceTagScan) {
            calls.add("clean disconnect");
        }

        @Override
        public boolean isConnected() {
            // Fixed at true, so NDEATH handling always sees a live session.
            return true;
        }
    }

    @BeforeEach
    void installAgents() {
        TestAgents.install();
    }

    @AfterEach
    void shutdown() {
        // Callbacks are shut down first, while the agents they may still call are installed.
        callbacks.forEach(SparkplugMqttCallback::shutdown);
        TestAgents.uninstall();
    }

    private SparkplugMqttCallback callback(boolean blockCommands) {
        // The bdSeq of 7 given to the accessor is the current session that NDEATH messages are
        // compared against.
        RecordingClient client = new RecordingClient(TestAgents.accessor(calls, 7L));
        // blockCommands true makes the callback drop ordinary command metrics while still acting
        // on control metrics.
        SparkplugMqttCallback callback = new SparkplugMqttCallback(null, client, blockCommands, null, null, false);
        callbacks.add(callback);
        return callback;
    }

    private static void send(SparkplugMqttCallback callback, String topic, byte[] payload) throws Exception {
        callback.messageArrived(SERVER, new MqttServerUrl("tcp://localhost:1883"), new MqttClientId("c", false), topic, new MqttMessage(payload));
    }

    private static byte[] payload(Metric... metrics) throws Exception {
        return new SparkplugBPayloadEncoder().getBytes(new SparkplugBPayload(new Date(), List.of(metrics), 0L), false);
    }

    private static Metric metric(String name, MetricDataType type, Object value) throws Exception {
        return new Metric.MetricBuilder(name, type, value).createMetric();
    }

    /** The calls recorded once the messages sent so far are handled, marked by a final Device rebirth. */
    private List<String> handled(SparkplugMqttCallback callback) throws Exception {
        // A device rebirth for device "end" is sent after everything else; its birth entry shows
        // that the earlier messages have been handled, which relies on messages being handled in
        // arrival order.
        send(callback, "spBv1.0/G/DCMD/E/end", payload(metric("Device Control/Rebirth", MetricDataType.Boolean, true)));
        List<String> handled = new ArrayList<>();
        // Reads until the marker or a five-second wait with nothing new; the marker is left out,
        // and a timeout ends the list early instead of failing.
        for (String call = calls.poll(5, TimeUnit.SECONDS); call != null && !call.equals("device birth end"); call = calls.poll(5, TimeUnit.SECONDS)) {
            handled.add(call);
        }
        return handled;
    }

    @Test
    void controlMetricsActOnTheClientAndOtherMetricsAreWritten() throws Exception {
        SparkplugMqttCallback callback = callback(false);
        // Rebirth true gives "birth REBIRTH", Rebirth false does nothing, and Setpoint is passed
        // on as an edge node write.
        send(callback, "spBv1.0/G/NCMD/E", payload(metric("Node Control/Rebirth", MetricDataType.Boolean, true),
                metric("Node Control/Rebirth", MetricDataType.Boolean, false), metric("Setpoint", MetricDataType.Int32, 5)));
        // The device rebirth gives "device birth D1", and Valve becomes a write to device D1.
        send(callback, "spBv1.0/G/DCMD/E/D1", payload(metric("Device Control/Rebirth", MetricDataType.Boolean, true),
                metric("Valve", MetricDataType.Boolean, true)));
        // An NDEATH of the current session (bdSeq 7) while connected is answered with a birth; an old one is not
        send(callback, "spBv1.0/G/NDEATH/E", payload(metric("bdSeq", MetricDataType.Int64, 6L)));
        send(callback, "spBv1.0/G/NDEATH/E", payload(metric("bdSeq", MetricDataType.Int64, 7L)));
        // NDATA from the node itself adds nothing to the expected list, so it causes no write.
        send(callback, "spBv1.0/G/NDATA/E", payload(metric("Setpoint", MetricDataType.Int32, 6)));

        assertEquals(List.of("birth REBIRTH", "handleEdgeNodeMetricWrites G E [Setpoint]", "device birth D1",
                "handleDeviceMetricWrites G E D1 [Valve]", "birth NDEATH_CORRECTION"), handled(callback));

        // Node Control/Next Server drops the connection (on a thread of its own)
        send(callback, "spBv1.0/G/NCMD/E", payload(metric("Node Control/Next Server", MetricDataType.Boolean, true)));
        // Polled directly instead of through handled(), because the disconnect comes from another
        // thread and its place relative to a marker birth is not fixed.
        assertEquals("disconnect", calls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void blockedCommandsStillHonourControlMetrics() throws Exception {
        SparkplugMqttCallback callback = callback(true);
        // With blocking on, Setpoint and Valve cause no writes, but Rebirth still gives a birth
        // even though it comes after Setpoint in the payload.
        send(callback, "spBv1.0/G/NCMD/E", payload(metric("Setpoint", MetricDataType.Int32, 5), metric("Node Control/Rebirth", MetricDataType.Boolean, true)));
        send(callback, "spBv1.0/G/DCMD/E/D1", payload(metric("Valve", MetricDataType.Boolean, true)));
        assertEquals(List.of("birth REBIRTH"), handled(callback));
    }

    @Test
    void primaryHostStateDisconnectsWhenTheHostGoesOffline() throws Exception {
        SparkplugMqttCallback callback = callback(false);
        // Legacy STATE: another host is ignored, the primary host's OFFLINE disconnects
        send(callback, "STATE/HostB", "OFFLINE".getBytes());
        send(callback, "STATE/HostA", "OFFLINE".getBytes());
        // Sparkplug 3 STATE: ONLINE at 2000, then an older OFFLINE is stale, and legacy STATE is ignored from now on
        send(callback, "spBv1.0/STATE/HostA", "{\"online\":true,\"timestamp\":2000}".getBytes());
        send(callback, "spBv1.0/STATE/HostA", "{\"online\":false,\"timestamp\":1000}".getBytes());
        send(callback, "STATE/HostA", "OFFLINE".getBytes());
        send(callback, "spBv1.0/STATE/HostB", "{\"online\":false,\"timestamp\":3000}".getBytes());
        send(callback, "spBv1.0/STATE/HostA", "{\"online\":false,\"timestamp\":3000}".getBytes());
        // Two disconnects are expected: HostA's legacy OFFLINE before any Sparkplug 3 STATE, and
        // HostA's OFFLINE at 3000, newer than the ONLINE at 2000. HostB's messages, the stale
        // OFFLINE at 1000 and the late legacy OFFLINE add none.
        assertEquals(List.of("clean disconnect", "clean disconnect"), handled(callback));
    }
}
