/*
 * Tests how the BED client packs Sparkplug metrics into a binary frame, and how a BED command
 * frame becomes a metric write. A frame is the payload seq as a 4-byte int, followed by blocks.
 * Each block is a 32-bit header with the start address from bit 12, the register type in bits 7 to
 * 11 and the value count in the low 7 bits, followed by the packed values. Metric names of the
 * form TYPE/address choose the register type and the address. The command test sends a raw frame
 * through BedMqttCallback and captures the metric list handed to the agent accessor.
 */
package com.valsaria.mqtt.transmission.gateway.bed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TestAgents;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BedTransmissionClientTest {

    private BedTransmissionClient client;

    @BeforeEach
    void createClient() {
        // The client needs an agent tag manager in the settings singleton, so one is installed
        // before each client is built and removed afterwards.
        TestAgents.install();
        // Edge node HCP1/Node with channel "Channel"; the accessor records into a queue this test
        // never reads and reports a last bdSeq of 0.
        client = new BedTransmissionClient("T", "Set", null, new BedEdgeNodeId("HCP1", "Node"), "Channel", false, false, null, null, true,
                HistoryFlushType.NONE, 5000L, false, TestAgents.accessor(new LinkedBlockingQueue<>(), 0L), "HCP1", 0, ActionTrigger.RECORD_CREATED);
    }

    @AfterEach
    void uninstallAgents() {
        TestAgents.uninstall();
    }

    private static Metric metric(String name, MetricDataType type, Object value) throws Exception {
        return new Metric.MetricBuilder(name, type, value).createMetric();
    }

    private byte[] encode(List<Metric> metrics) throws Exception {
        // The payload seq is 5, so every encoded frame starts with the int 5.
        return client.getBytesToPublish(new SparkplugBPayload(new Date(), metrics, 5L), false);
    }

    /** A block header: the start address, the register type and the count of values packed in one int. */
    private static int header(int address, int registerType, int count) {
        // Example: header(40, 5, 2) = 163840 | 640 | 2 = 164482. The count has only 7 bits, so a
        // block holds at most 127 values.
        return (address << 12) | (registerType << 7) | count;
    }

    @Test
    void registersAreEncodedInBlocksOfConsecutiveAddressesPerType() throws Exception {
        // bdSeq has no TYPE/address name and leaves no trace in the expected bytes; the UINT16
        // addresses are deliberately out of order.
        List<Metric> metrics = new ArrayList<>(List.of(metric("bdSeq", MetricDataType.Int64, 0L),
                metric("UINT16/43", MetricDataType.UInt16, 7), metric("UINT16/40", MetricDataType.UInt16, 1000),
                metric("UINT16/41", MetricDataType.UInt16, 65535), metric("REAL32/2", MetricDataType.Float, 1.5f)));
        // Ten booleans at addresses 1 to 10, so they form a single block.
        boolean[] bools = {true, false, true, true, false, false, false, false, true, true};
        for (int i = 0; i < bools.length; i++) {
            metrics.add(metric("BOOL/" + (i + 1), MetricDataType.Boolean, bools[i]));
        }

        // 32 bytes in all: seq, booleans, UINT16 at 40 and 41, UINT16 at 43 (split off because 42
        // is absent), then REAL32. Blocks run in ascending type code, then ascending address. The
        // first eight booleans set bits 0, 2 and 3 (0x0D), and the last two set bits 0 and 1
        // (0x03). The value 65535 is written as the short 0xFFFF.
        ByteBuffer expected = ByteBuffer.allocate(32)
                .putInt(5) // seq
                .putInt(header(1, 1, 10)).put((byte) 0x0D).put((byte) 0x03) // booleans, eight to a byte, first one lowest
                .putInt(header(40, 5, 2)).putShort((short) 1000).putShort((short) 0xFFFF)
                .putInt(header(43, 5, 1)).putShort((short) 7)
                .putInt(header(2, 10, 1)).putFloat(1.5f);
        assertArrayEquals(expected.array(), encode(metrics));

        // Without registers only the seq is sent
        assertArrayEquals(new byte[] {0, 0, 0, 5}, encode(List.of()));
    }

    @Test
    void longRunsWrapAt127ValuesAndBadRegistersAreRefused() throws Exception {
        List<Metric> metrics = new ArrayList<>();
        // 130 consecutive SINT16 registers (type 4) at addresses 100 to 229.
        for (int address = 100; address < 230; address++) {
            metrics.add(metric("SINT16/" + address, MetricDataType.Int16, (short) address));
        }
        ByteBuffer bytes = ByteBuffer.wrap(encode(metrics));
        // 4 seq + 4 header + 254 bytes for 127 values, then a second block of 4 header + 6 bytes
        // for 3 values, making 272 bytes.
        assertEquals(4 + 4 + 127 * 2 + 4 + 3 * 2, bytes.remaining());
        assertEquals(header(100, 4, 127), bytes.getInt(4));
        // The second block starts at 100 + 127 = 227, and its first value is register 227.
        assertEquals(header(227, 4, 3), bytes.getInt(4 + 4 + 127 * 2));
        assertEquals((short) 227, bytes.getShort(4 + 4 + 127 * 2 + 4));

        // 70000 is outside the UINT16 range, and a name without "/address" has no register
        // address; both make encoding throw.
        assertThrows(CirrusException.class, () -> encode(List.of(metric("UINT16/1", MetricDataType.UInt16, 70000))));
        assertThrows(CirrusException.class, () -> encode(List.of(metric("UINT16", MetricDataType.UInt16, 1))));
    }

    @Test
    void unsignedLongCommandAtOrAbove2To63IsWrittenPositive() throws Exception {
        // Receives the metric list passed as the fifth argument of each handleDeviceMetricWrites
        // call.
        BlockingQueue<List<?>> writes = new LinkedBlockingQueue<>();
        AgentAccessor agents = TestAgents.accessor(new LinkedBlockingQueue<>(), 0L);
        // Every other accessor call is forwarded to the recording accessor from TestAgents.
        AgentAccessor accessor = (AgentAccessor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AgentAccessor.class},
                (proxy, method, args) -> "handleDeviceMetricWrites".equals(method.getName()) ? writes.add((List<?>) args[4]) : method.invoke(agents, args));
        BedTransmissionClient commanded = new BedTransmissionClient("T", "Set", null, new BedEdgeNodeId("HCP1", "Node"), "Channel", false, false, null, null, true,
                HistoryFlushType.NONE, 5000L, false, accessor, "HCP1", 0, ActionTrigger.RECORD_CREATED);
        BedMqttCallback callback = new BedMqttCallback(null, commanded, false, null, 0);
        try {
            // Register 7 with type 0x11 and a single value. The long -1 is 64 one-bits, which read
            // unsigned is 2^64 − 1 = 18446744073709551615.
            byte[] payload = ByteBuffer.allocate(12).putInt(header(7, 0x11, 1)).putLong(-1L).array();
            // The topic carries the node "Node" and channel "Channel" of the commanded client.
            callback.messageArrived(new MqttServerName("Local"), new MqttServerUrl("tcp://localhost:1883"), new MqttClientId("c", false),
                    "cmd/Node/Channel/RTU", new MqttMessage(payload));
            // Waits up to five seconds for the write; if none arrives, poll returns null and the
            // get call fails the test.
            Metric written = (Metric) writes.poll(5, TimeUnit.SECONDS).get(0);
            assertEquals("UINT64/7", written.getName());
            // The value arrives as a positive BigInteger rather than as the negative long it
            // shares bits with.
            assertEquals(new BigInteger("18446744073709551615"), written.getValue());
        } finally {
            // Shut down in finally so the callback is stopped even when an assertion fails.
            callback.shutdown();
        }
    }
}
