/*
 * Exercises the in-memory history store in two ways: through the registry entry point
 * HistoryStore.addHistoryStore, and by building RamHistoryStore directly. Each test stores
 * metrics, records, messages or births, then checks what comes back through flush, the drain
 * methods, pruning and size trimming. Every store a test makes goes into the stores list so the
 * AfterEach hook disables it. The shared RecordingCallback collects registered stores, module tag
 * values and a message count, which several tests read back. All timestamps are taken relative to
 * the current clock with ago, so a value two hours old and one five seconds old sit on opposite
 * sides of the one-hour windows used for pruning.
 */
package com.valsaria.mqtt.edge.history;

import static com.valsaria.mqtt.edge.history.HistoryTestSupport.contexts;
import static com.valsaria.mqtt.edge.history.HistoryTestSupport.metric;
import static com.valsaria.mqtt.edge.history.HistoryTestSupport.payload;
import static org.junit.jupiter.api.Assertions.*;

import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.edge.history.HistoryTestSupport.RecordingCallback;
import com.valsaria.mqtt.edge.history.HistoryTestSupport.RecordingClient;
import com.valsaria.mqtt.edge.history.model.HistoryStoreContext;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The in-memory store and forward: what is kept while offline, and how it is handed back when the
 * transmitter is online again.
 */
class RamHistoryStoreTest {

	/**
	 * Group G1, edge node E1, used by every test and handed to each RecordingClient so it can
	 * build topics for that node.
	 */
	private static final EdgeNodeDescriptor NODE = new EdgeNodeDescriptor("G1", "E1");
	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh callback
	 * and nothing recorded leaks between tests.
	 */
	private final RecordingCallback callback = new RecordingCallback();
	private final List<IHistoryStore> stores = new ArrayList<>();

	@AfterEach
	void disableStores() {
		// Runs after every test, including failed ones, so no store is left enabled beyond the
		// test that made it.
		stores.forEach(IHistoryStore::disable);
	}

	/**
	 * Only the enabled flag, name, partition period and flushQuantity vary between tests. The
	 * tests treat flushQuantity as the batch size of a flush or drainNextMetrics: 2 yields batches
	 * [1, 2] then [4]. The null last argument means there is no existing store to replace.
	 */
	private IHistoryStore add(boolean enabled, String name, PartitionPeriod period, int flushQuantity) throws CirrusException {
		// The store is registered under its name in callback.stores, which the tests check with
		// assertSame.
		IHistoryStore store = HistoryStore.addHistoryStore(callback, new HistoryStoreContext("test.module", null, false, "",
				enabled, HistoryStoreType.IN_MEMORY, 0, name, period, 10, 4, 60, 10, flushQuantity, 5, false, 60, 3600, 10,
				null), null);
		stores.add(store);
		return store;
	}

	/**
	 * Bypasses the registry, so the store is not entered in callback.stores. Its name "ram" forms
	 * the module tag path "Transmission Info/History Store/ram/Memory Used" that the trimming test
	 * reads, and maxBytes is the limit that test trims against.
	 */
	private RamHistoryStore ram(long maxBytes, PartitionPeriod period) {
		RamHistoryStore store = new RamHistoryStore(callback, 1, "", true, "ram", period, maxBytes, 1, 3_600_000, 100, 5,
				false, 60, 3600, 10);
		store.enable();
		stores.add(store);
		return store;
	}

	/**
	 * Reduces metrics to their values so batches can be compared with plain lists such as [1, 2].
	 */
	private static List<Object> values(List<Metric> metrics) {
		return metrics.stream().map(Metric::getValue).collect(Collectors.toList());
	}

	/**
	 * Builds a metric that has only an alias and no name, so whether it is kept depends on the
	 * alias map given to setNodeMetricContextMap.
	 */
	private static Metric aliased(long alias, int value, Date ts) throws Exception {
		return new Metric.MetricBuilder(alias, MetricDataType.Int32, value).timestamp(ts).createMetric();
	}

	private static Date ago(long millis) {
		return new Date(System.currentTimeMillis() - millis);
	}

	@Test
	void historyStoredOfflineIsFlushedInOrderWhenOnline() throws Exception {
		// A flushQuantity of 2 splits the node metrics into batches of two.
		IHistoryStore store = add(true, "Flush Store", PartitionPeriod.HOUR, 2);
		assertTrue(store.isEnabled());
		assertSame(store, callback.stores.get("Flush Store"));
		// With the default turned on, B (DEFAULT) is kept like A (TRUE); C (FALSE) is still
		// dropped.
		store.setEnableStoreForwardByDefault(true);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE, "B", StoreForwardEnabled.DEFAULT,
				"C", StoreForwardEnabled.FALSE), false, null, null);
		store.setDeviceMetricContextMap(NODE, "D1", contexts("X", StoreForwardEnabled.TRUE), null, null);

		Date t0 = ago(2000);
		Date t1 = ago(1000);
		// Three metrics go in but C is dropped, so two are kept: A=1 and B=2.
		store.storeEdgeNodeHistory(NODE, payload(t0, metric("A", 1, t0), metric("B", 2, t0), metric("C", 3, t0)));
		store.storeEdgeNodeHistory(NODE, metric("A", 4, t1));
		store.storeDeviceHistory(NODE, "D1", payload(t0, metric("X", 5, t0)));
		Record record = new Record.RecordBuilder("Meter", t0).field(Field.newField("volume", BasicType.Double, 12.5)).createRecord();
		// The record travels as a metric but is counted as record history, apart from the metric
		// history sizes.
		store.storeEdgeNodeRecordHistory(NODE, payload(t0, RecordUtils.recordToMetric(record)));
		// 3 counts A=1, B=2 and A=4; X=5 is device history and the record is counted separately.
		assertEquals(3, store.getMetricHistorySize(NODE));
		assertEquals(1, store.getMetricHistorySize(NODE, "D1"));
		assertEquals(1, store.getRecordHistorySize(NODE));

		RecordingClient client = new RecordingClient(NODE);
		// The same recording client fills both arguments of flush.
		store.flush(client, client);
		// Waits for the client to report that the flush ended before reading what it received.
		assertTrue(client.awaitFinish());

		// Expected order: node metrics in batches of two (NDATA [1, 2], NDATA [4]), then node
		// records (NRECORD), then device metrics (DDATA), so batch indexes 0, 1, 2 and 3 follow
		// that order.
		assertEquals(Arrays.asList(MessageType.NDATA, MessageType.NDATA, MessageType.NRECORD, MessageType.DDATA),
				client.topics.stream().map(Topic::getType).collect(Collectors.toList()));
		assertEquals("D1", client.topics.get(3).getDeviceId());
		assertEquals(Arrays.asList(1, 2), values(client.batches.get(0)));
		assertEquals(Arrays.asList(4), values(client.batches.get(1)));
		assertEquals(Arrays.asList(5), values(client.batches.get(3)));
		// Every flushed metric must carry the historical flag.
		assertTrue(client.batches.stream().flatMap(List::stream).allMatch(m -> Boolean.TRUE.equals(m.isHistorical())));
		// The metric keeps its original capture time t0, not the time it was flushed.
		assertEquals(t0, client.batches.get(0).get(0).getTimestamp());
		assertTrue(client.events.containsAll(Arrays.asList("metrics " + NODE, "records " + NODE,
				"metrics " + new DeviceDescriptor(NODE, "D1"), "complete")), client.events.toString());

		// The record comes back whole
		SparkplugBPayload recordPayload = payload(t0, client.batches.get(2).toArray(new Metric[0]));
		// Batch 2 holds the NRECORD metrics. Wrapping them in a payload again lets RecordUtils
		// rebuild the Record so its type and field value can be checked.
		Record flushed = RecordUtils.recordsFromPayload(recordPayload).get(0);
		assertEquals("Meter", flushed.getType());
		assertEquals(12.5, flushed.getFieldMap().get("volume").getValue().getValue());

		// After a successful flush, all three kinds of history are empty.
		assertFalse(store.hasMetricHistory(NODE));
		assertFalse(store.hasMetricHistory(NODE, "D1"));
		assertFalse(store.hasRecordHistory(NODE));
	}

	@Test
	void failedPublishPutsTheBatchBackInFront() throws Exception {
		IHistoryStore store = add(true, "Retry Store", PartitionPeriod.HOUR, 2);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		Date t = ago(1000);
		store.storeEdgeNodeHistory(NODE, payload(t, metric("A", 1, t), metric("A", 2, t), metric("A", 3, t)));

		RecordingClient client = new RecordingClient(NODE);
		// A disconnected client makes the first publish fail.
		client.connected = false;
		store.flush(client, client);
		assertTrue(client.awaitFinish());
		// The failure stops the flush at once: only "failed" is reported and nothing is published.
		assertEquals(Arrays.asList("failed"), client.events);
		assertTrue(client.topics.isEmpty());
		// One failed batch gives exactly one sequence-number decrement on the client.
		assertEquals(1, client.seqDecrements.get());
		// All three metrics are still held, so the failed batch of two was put back rather than
		// lost.
		assertEquals(3, store.getMetricHistorySize(NODE));

		client.connected = true;
		store.flush(client, client);
		assertTrue(client.awaitFinish());
		// The order is still 1, 2, 3, which shows the returned batch went back in front of the
		// unsent 3.
		assertEquals(Arrays.asList(1, 2, 3), client.publishedValues());
	}

	@Test
	void storeAndForwardSettingsAndAliasesDecideWhatIsKept() throws Exception {
		IHistoryStore store = add(true, "Rules Store", PartitionPeriod.HOUR, 10);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE, "B", StoreForwardEnabled.DEFAULT,
				"C", StoreForwardEnabled.FALSE), true, Map.of(1L, "A", 2L, "B", 3L, "C", 4L, "Z"), null);
		Date t = ago(1000);
		Metric byAlias = aliased(1L, 7, t);
		Metric defaultOff = aliased(2L, 8, t);
		Metric never = aliased(3L, 9, t);
		Metric unknown = aliased(4L, 10, t);
		store.storeEdgeNodeHistory(NODE, payload(t, byAlias, defaultOff, never, unknown));
		// The store-forward default is still off, so only A (TRUE, alias 1, value 7) is kept. B
		// under DEFAULT, C under FALSE and the unknown Z are dropped.
		assertEquals(Arrays.asList(7), values(store.drainAllMetrics(NODE)));

		store.setEnableStoreForwardByDefault(true);
		store.storeEdgeNodeHistory(NODE, payload(t, byAlias, defaultOff, never, unknown));
		// With the default on, B (value 8) joins A. C stays out because it is explicitly FALSE,
		// and Z stays out because it is unknown.
		assertEquals(Arrays.asList(7, 8), values(store.drainAllMetrics(NODE)));
	}

	@Test
	void disabledStoreKeepsNothingButStillReleasesFlushWaiters() throws Exception {
		// Even a disabled store is registered under its name.
		IHistoryStore store = add(false, "Off Store", PartitionPeriod.HOUR, 10);
		assertFalse(store.isEnabled());
		assertSame(store, callback.stores.get("Off Store"));
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		Date t = ago(1000);
		store.storeEdgeNodeHistory(NODE, payload(t, metric("A", 1, t)));
		// A disabled store accepts the call but keeps nothing.
		assertFalse(store.hasMetricHistory(NODE));

		RecordingClient client = new RecordingClient(NODE);
		store.flush(client, client);
		// These events are already present when flush returns, with no awaitFinish. An empty
		// disabled store still reports metrics, records and complete, not "failed".
		assertEquals(Arrays.asList("metrics " + NODE, "records " + NODE, "complete"), client.events);
	}

	@Test
	void addHistoryStoreReplacesTheExistingStore() throws Exception {
		IHistoryStore first = add(true, "Swap Store", PartitionPeriod.HOUR, 10);
		HistoryStoreContext untyped = new HistoryStoreContext("test.module", null, false, "", true, null, 0, "Swap Store",
				PartitionPeriod.HOUR, 10, 4, 60, 10, 10, 5, false, 60, 3600, 10, null);
		// A context with a null store type is rejected with CirrusException, and the existing
		// store stays enabled.
		assertThrows(CirrusException.class, () -> HistoryStore.addHistoryStore(callback, untyped, first));
		assertTrue(first.isEnabled());

		// Passing the first store as the one to replace disables it and puts the new store in the
		// registry under the same name.
		IHistoryStore second = HistoryStore.addHistoryStore(callback, new HistoryStoreContext("test.module", null, false,
				"", true, HistoryStoreType.IN_MEMORY, 0, "Swap Store", PartitionPeriod.HOUR, 10, 4, 60, 10, 10, 5, false,
				60, 3600, 10, null), first);
		stores.add(second);
		assertFalse(first.isEnabled());
		assertTrue(second.isEnabled());
		assertSame(second, callback.stores.get("Swap Store"));

		// Removal both disables the store and drops it from callback.stores.
		HistoryStore.removeHistoryStore(callback, "Swap Store");
		assertFalse(second.isEnabled());
		assertFalse(callback.stores.containsKey("Swap Store"));
	}

	@Test
	void partitionsDrainOldestFirstAndPruneDropsExpiredOnes() throws Exception {
		// SECOND partitions put the two-hour-old and the five-second-old values in different
		// partitions; flushQuantity 3 caps each drain.
		IHistoryStore store = add(true, "Partition Store", PartitionPeriod.SECOND, 3);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		Date recent = ago(5_000);
		Date old = ago(7_200_000);
		store.storeEdgeNodeHistory(NODE, payload(recent, metric("A", 3, recent), metric("A", 4, recent)));
		// The old values are stored after the recent ones, so the drain order below shows that
		// draining follows partition age, not insertion order.
		store.storeEdgeNodeHistory(NODE, payload(old, metric("A", 1, old), metric("A", 2, old)));

		// The first drain takes the old partition whole (1, 2) and fills up to 3 from the next
		// partition. The second drain gets what is left, 4.
		assertEquals(Arrays.asList(1, 2, 3), values(store.drainNextMetrics(NODE)));
		assertEquals(Arrays.asList(4), values(store.drainNextMetrics(NODE)));

		store.storeEdgeNodeHistory(NODE, payload(recent, metric("A", 3, recent)));
		store.storeEdgeNodeHistory(NODE, payload(old, metric("A", 1, old)));
		// With 3_600_000, the value from two hours ago is dropped and the one from five seconds
		// ago stays.
		store.prune(3_600_000);
		assertEquals(Arrays.asList(3), values(store.drainAllMetrics(NODE)));
	}

	@Test
	void rollingBufferDropsExpiredHistoryOnlyWhileOnline() throws Exception {
		RamHistoryStore store = ram(10_000_000, PartitionPeriod.SECOND);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		Date old = ago(7_200_000);
		Date recent = ago(5_000);
		store.storeEdgeNodeHistory(NODE, payload(old, metric("A", 1, old), metric("A", 2, old)));
		store.storeEdgeNodeHistory(NODE, payload(recent, metric("A", 3, recent), metric("A", 4, recent)));
		// Built as an inner instance of this store, so running it acts on this store's history.
		HistoryStore.RollingHistoryPruningTask task = store.new RollingHistoryPruningTask(3600, 2);

		task.run();
		// While offline the task removes nothing, so all four values remain.
		assertEquals(4, store.getMetricHistorySize(NODE));

		store.setOnline(true);
		task.run();
		// Once online, the same run drops the two values from two hours ago, leaving 3 and 4.
		assertEquals(Arrays.asList(3, 4), values(store.drainAllMetrics(NODE)));
	}

	@Test
	void storeTrimsOldestHistoryDownToItsSizeLimit() throws Exception {
		Date t = ago(1000);
		Metric[] metrics = new Metric[6];
		for (int i = 0; i < metrics.length; i++) {
			metrics[i] = metric("A", 10 + i, t);
		}
		// The size of the newest three, measured on a store without a limit
		RamHistoryStore measure = ram(Long.MAX_VALUE, PartitionPeriod.HOUR);
		measure.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		measure.storeEdgeNodeHistory(NODE, payload(t, metrics[3], metrics[4], metrics[5]));
		// Publishes the store's memory use as a module tag into callback.tags; the next line reads
		// that value as the limit.
		measure.monitorStorageSize();
		// The memory taken by exactly three metrics becomes the limit of the real store, so
		// trimming must leave three.
		long limit = (Long) callback.tags.get("Transmission Info/History Store/ram/Memory Used");
		measure.disable();

		RamHistoryStore store = ram(limit, PartitionPeriod.HOUR);
		store.setNodeMetricContextMap(NODE, contexts("A", StoreForwardEnabled.TRUE), false, null, null);
		// All six go in, which is more than the limit allows.
		store.storeEdgeNodeHistory(NODE, payload(t, metrics));
		store.monitorStorageSize();
		// The store's own trimmer (first run one second after enable) does the rest
		long deadline = System.currentTimeMillis() + 10_000;
		// Polls for up to ten seconds for the background trimmer to bring the count down to three.
		while (store.getMetricHistorySize(NODE) > 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// The extra pause means the assertion below also has to hold after further trimming runs.
		Thread.sleep(700);
		// The oldest three (10, 11, 12) were trimmed and the newest three kept.
		assertEquals(Arrays.asList(13, 14, 15), values(store.drainAllMetrics(NODE)));
	}

	@Test
	void messagesAreDrainedOldestFirstAndReturnedToTheFront() throws Exception {
		IHistoryStore store = add(true, "Message Store", PartitionPeriod.HOUR, 10);
		List<Message> messages = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// Message i is stamped 4000 - i*1000 ms ago, i.e. 3000, 2000 and 1000 ms, so message 1
			// is the oldest.
			Date t = ago(4000 - i * 1000);
			messages.add(new Message.MessageBuilder(new Topic("spBv1.0", NODE, MessageType.NDATA),
					payload(t, metric("A", i, t))).build());
			store.storeMessage(messages.get(i - 1));
		}
		assertEquals(3, store.getMessageHistorySize());
		// The callback's message count follows the number of held messages: 3 now, 0 once all are
		// drained.
		assertEquals(3, callback.messages);

		Message first = store.drainNextMessage();
		// Drain hands back the very instance stored, oldest first, with its metrics now flagged
		// historical.
		assertSame(messages.get(0), first);
		assertTrue(first.getPayload().getMetrics().get(0).isHistorical());
		// Returning the message puts it back at the front, so the full drain below again starts
		// with message 1.
		store.returnMessage(first, first.getPayload().getTimestamp());

		List<Message> drained = new ArrayList<>();
		while (store.hasMessageHistory()) {
			drained.add(store.drainNextMessage());
		}
		// The drained list equals the stored list, in the same order and with the same instances.
		assertEquals(messages, drained);
		assertEquals(0, callback.messages);
		// Draining an empty store gives null instead of throwing.
		assertNull(store.drainNextMessage());
	}

	@Test
	void birthsAreKeptForRepublishingUntilCleared() throws Exception {
		IHistoryStore store = add(true, "Birth Store", PartitionPeriod.HOUR, 10);
		Date t = ago(1000);
		// Births are kept as encoded payload bytes and decoded again here to check their contents.
		byte[] nbirth = CirrusSparkplugUtil.encodePayload(payload(t, metric("A", 1, t), metric("Name", "pump", t)));
		byte[] dbirth = CirrusSparkplugUtil.encodePayload(payload(t, metric("X", 5, t)));
		store.storeEdgeNodeBirth(NODE, nbirth);
		store.storeDeviceBirth(NODE, "D1", dbirth);

		SparkplugBPayload node = CirrusSparkplugUtil.decodePayload(store.getEdgeNodeBirth(NODE));
		assertEquals(Arrays.asList(1, "pump"), values(node.getMetrics()));
		assertEquals(Arrays.asList(5), values(CirrusSparkplugUtil.decodePayload(store.getDeviceBirth(NODE, "D1")).getMetrics()));
		// A device that has no stored birth gives null.
		assertNull(store.getDeviceBirth(NODE, "D2"));

		store.clearEdgeNodeBirth(NODE);
		store.clearDeviceBirth(NODE, "D1");
		// After clearing, both births read back as null.
		assertNull(store.getEdgeNodeBirth(NODE));
		assertNull(store.getDeviceBirth(NODE, "D1"));
	}
}
