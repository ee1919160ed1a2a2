/*
 * Tests the H2 disk-backed history store, opened through HistoryStore.addHistoryStore on a free
 * loopback port in a fresh temporary directory. Stored metrics are filtered by each metric's
 * store-and-forward setting and counted per edge node or device. Records are counted apart from
 * metrics. Reopening a store under the same name finds the same history. A flush publishes node
 * data, then node records, then device data, in timestamp order; a failed flush keeps everything.
 * The tests also cover pruning of old partitions, separation of edge node ids where one is a
 * prefix of another, and births and queued messages kept on disk.
 */
package com.valsaria.mqtt.edge.history;

import static com.valsaria.mqtt.edge.history.HistoryTestSupport.contexts;
import static com.valsaria.mqtt.edge.history.HistoryTestSupport.metric;
import static com.valsaria.mqtt.edge.history.HistoryTestSupport.payload;
import static org.junit.jupiter.api.Assertions.*;

import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.mqtt.edge.history.HistoryTestSupport.RecordingCallback;
import com.valsaria.mqtt.edge.history.HistoryTestSupport.RecordingClient;
import com.valsaria.mqtt.edge.history.model.HistoryStoreContext;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;
import com.valsaria.mqtt.edge.history.model.SchemaConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.Topic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk-backed store and forward on H2: history kept on disk survives a restart and is flushed
 * in order.
 */
class DiskBackedHistoryStoreTest {

	private static final EdgeNodeDescriptor NODE = new EdgeNodeDescriptor("G1", "E1");

	/**
	 * JUnit makes a new empty directory for each test, so no test sees another's database files.
	 */
	@TempDir
	File dataDir;
	private int port;
	private final RecordingCallback callback = new RecordingCallback();
	private IHistoryStore store;

	@BeforeAll
	static void localOnly() {
		System.setProperty("h2.bindAddress", "127.0.0.1");
	}

	@BeforeEach
	void freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
	}

	/**
	 * Disables whichever store the test opened last, even when an assertion failed part way
	 * through.
	 */
	@AfterEach
	void stop() {
		if (store != null) {
			store.disable();
		}
	}

	private IHistoryStore open(String name, PartitionPeriod period, int flushQuantity) throws Exception {
		// Between tests, only the data directory, port, store name, partition period and flush
		// quantity change. The other arguments stay fixed.
		store = HistoryStore.addHistoryStore(callback, new HistoryStoreContext("test.module", dataDir, true, "", true,
				HistoryStoreType.DISK_BACKED, port, name, period, 10, 4, 60, 10, flushQuantity, 5, false, 60, 3600, 10,
				new SchemaConfig(100_000, 100_000)), null);
		assertTrue(store.isEnabled(), "disk store enabled");
		return store;
	}

	private static List<Object> values(List<Metric> metrics) {
		return metrics.stream().map(Metric::getValue).collect(Collectors.toList());
	}

	private static Date ago(long millis) {
		return new Date(System.currentTimeMillis() - millis);
	}

	@Test
	void historySurvivesARestartAndIsFlushedInOrder() throws Exception {
		open("Disk Store", PartitionPeriod.HOUR, 2);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE, "C", StoreForwardEnabled.FALSE), false, null, null);
		store.setDeviceMetricContextMap(NODE, "D1", contexts("X", StoreForwardEnabled.TRUE), null, null);
		Date t0 = ago(3000);
		Date t1 = ago(2000);
		Date t2 = ago(1000);
		// "C" is set to FALSE, so only A's three values (1, 2, 3) are counted, not the 9.
		store.storeEdgeNodeHistory(NODE, payload(t0, metric("A", 1, t0), metric("C", 9, t0), metric("A", 2, t1)));
		store.storeEdgeNodeHistory(NODE, payload(t2, metric("A", 3, t2)));
		store.storeDeviceHistory(NODE, "D1", payload(t0, metric("X", "x", t0)));
		// The record is stored on its own path and counted by getRecordHistorySize, not in the
		// metric count.
		store.storeEdgeNodeRecordHistory(NODE, payload(t0, metric("R", 7, t0)));
		assertEquals(3, store.getMetricHistorySize(NODE));
		// Closing and reopening under the same name and directory is what shows that the history
		// lives on disk.
		store.disable();

		open("Disk Store", PartitionPeriod.HOUR, 2);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		assertEquals(3, store.getMetricHistorySize(NODE));
		assertEquals(1, store.getMetricHistorySize(NODE, "D1"));
		assertEquals(1, store.getRecordHistorySize(NODE));

		RecordingClient client = new RecordingClient(NODE);
		// One object serves as both publisher and flush callback, so one instance sees the topics
		// and the completion events.
		store.flush(client, client);
		assertTrue(client.awaitFinish());
		// Flush quantity is 2, so A's three values go out as two NDATA batches (1, 2 then 3). The
		// node record follows, then the device data.
		assertEquals(Arrays.asList(MessageType.NDATA, MessageType.NDATA, MessageType.NRECORD, MessageType.DDATA),
				client.topics.stream().map(Topic::getType).collect(Collectors.toList()));
		assertEquals(Arrays.asList(1, 2, 3, 7, "x"), client.publishedValues());
		assertTrue(client.batches.get(0).get(0).isHistorical());
		// Flushed metrics keep their original timestamp and are flagged historical.
		assertEquals(t0, client.batches.get(0).get(0).getTimestamp());
		assertFalse(store.hasMetricHistory(NODE));
		assertFalse(store.hasRecordHistory(NODE));
	}

	@Test
	void expiredTablesArePrunedAndAFailedBatchGoesBackToItsEdgeNode() throws Exception {
		// Partitions by the second, so the two-hour-old value and the recent ones end up in
		// different tables.
		open("Prune Store", PartitionPeriod.SECOND, 10);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		store.setDeviceMetricContextMap(NODE, "D1", contexts("X", StoreForwardEnabled.TRUE), null, null);
		Date old = ago(7_200_000);
		Date recent = ago(5_000);
		store.storeEdgeNodeHistory(NODE, payload(old, metric("A", 1, old)));
		store.storeEdgeNodeHistory(NODE, payload(recent, metric("A", 2, recent)));
		store.storeDeviceHistory(NODE, "D1", payload(recent, metric("X", 3, recent)));
		// Keeps one hour (3,600,000 ms). Only the value from two hours ago is in an expired table,
		// so one node value is left.
		store.prune(3_600_000);
		assertEquals(1, store.getMetricHistorySize(NODE));

		RecordingClient client = new RecordingClient(NODE);
		// While the client reports it is disconnected, the flush ends in a single "failed" event
		// and both counts stay as they were.
		client.connected = false;
		store.flush(client, client);
		assertTrue(client.awaitFinish());
		assertEquals(Arrays.asList("failed"), client.events);
		assertEquals(1, store.getMetricHistorySize(NODE));
		assertEquals(1, store.getMetricHistorySize(NODE, "D1"));

		Date now = ago(1000);
		store.storeEdgeNodeHistory(NODE, payload(now, metric("A", 4, now)));
		client.connected = true;
		store.flush(client, client);
		assertTrue(client.awaitFinish());
		// A's 2 and 4 are published before the device's 3, and the third topic is DDATA, so node
		// history goes first even when the device data is older.
		assertEquals(Arrays.asList(2, 4, 3), client.publishedValues());
		assertEquals(MessageType.DDATA, client.topics.get(2).getType());
	}

	@Test
	void deviceRecordIsStoredWithoutADeviceContextMap() throws Exception {
		open("Record Store", PartitionPeriod.HOUR, 10);
		Date t = ago(1000);
		store.storeDeviceRecordHistory(NODE, "D1", payload(t, metric("R", 7, t)));
		assertEquals(1, store.getRecordHistorySize(NODE, "D1"));
	}

	@Test
	void edgeNodeDoesNotSeeTheHistoryOfANodeWhoseIdItPrefixes() throws Exception {
		// "E12" begins with "E1". Its history must not be counted for NODE, so edge node ids are
		// matched exactly, not by prefix.
		EdgeNodeDescriptor node12 = new EdgeNodeDescriptor("G1", "E12");
		open("Prefix Store", PartitionPeriod.HOUR, 10);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		store.setNodeMetricContextMap(node12, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		Date t = ago(1000);
		store.storeEdgeNodeHistory(node12, payload(t, metric("A", 12, t)));
		assertEquals(0, store.getMetricHistorySize(NODE));
		assertEquals(1, store.getMetricHistorySize(node12));
	}

	@Test
	void birthsAndMessagesAreKeptOnDisk() throws Exception {
		open("Message Store", PartitionPeriod.HOUR, 10);
		Date t = ago(1000);
		// Birth bytes are kept as given, and the byte arrays must match exactly after reading
		// back.
		byte[] nbirth = CirrusSparkplugUtil.encodePayload(payload(t, metric("A", 1, t)));
		store.storeEdgeNodeBirth(NODE, nbirth);
		assertArrayEquals(nbirth, store.getEdgeNodeBirth(NODE));
		store.clearEdgeNodeBirth(NODE);
		assertNull(store.getEdgeNodeBirth(NODE));

		for (int i = 1; i <= 3; i++) {
			store.storeMessage(new Message.MessageBuilder(new Topic("spBv1.0", NODE, MessageType.NDATA),
					payload(t, metric("A", i, t))).build());
		}
		assertEquals(3, store.getMessageHistorySize());
		Message first = store.drainNextMessage();
		assertEquals(1, first.getPayload().getMetrics().get(0).getValue());
		assertEquals(NODE, first.getTopic().getEdgeNodeDescriptor());
		// Returning the drained message brings the count reported to the callback back to 3.
		store.returnMessage(first, t);
		assertEquals(3, callback.messages);
	}
}
