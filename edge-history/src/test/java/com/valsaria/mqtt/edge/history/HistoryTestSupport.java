/*
 * Test doubles and builders shared by the history store tests. The metric, payload and contexts
 * helpers build the Sparkplug inputs. RecordingClient is both the publishing client and the flush
 * callback: it keeps every published topic and metric batch in synchronized lists, and it signals
 * the end of a flush through a latch. RecordingCallback is the store's host: it keeps registered
 * stores, the last value of each info tag, and the last message count.
 */
package com.valsaria.mqtt.edge.history;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;

/**
 * Test doubles for the history store tests: the publishing client with its flush callback, and the
 * store's host callback.
 */
final class HistoryTestSupport {

	private HistoryTestSupport() {
	}

	static Metric metric(String name, Object value, Date ts) throws Exception {
		// Any value that is not a String is tagged Int32, so callers pass only strings and ints.
		MetricDataType type = value instanceof String ? MetricDataType.String : MetricDataType.Int32;
		return new Metric.MetricBuilder(name, type, value).timestamp(ts).createMetric();
	}

	static SparkplugBPayload payload(Date ts, Metric... metrics) {
		// Seq is always 0; none of the history tests check it.
		SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder(0L).setTimestamp(ts).createPayload();
		for (Metric m : metrics) {
			payload.addMetric(m);
		}
		return payload;
	}

	/**
	 * Arguments alternate between name and StoreForwardEnabled. For example, ("A", TRUE, "C",
	 * FALSE) gives two contexts. An odd count fails when it reads the missing setting.
	 */
	static Map<String, MetricContext> contexts(Object... nameAndSetting) {
		Map<String, MetricContext> map = new HashMap<>();
		for (int i = 0; i < nameAndSetting.length; i += 2) {
			String name = (String) nameAndSetting[i];
			map.put(name, new MetricContext(name, MetricDataType.Int32, (StoreForwardEnabled) nameAndSetting[i + 1],
					"default", name, false, null, null));
		}
		return map;
	}

	/**
	 * Publishes into lists and records the flush callbacks; connected unless told otherwise.
	 */
	static class RecordingClient implements HistoryClient, HistoryFlushCallback {
		final EdgeNodeDescriptor node;
		/**
		 * Volatile, so a change made by the test is seen by whichever thread next checks
		 * isConnected.
		 */
		volatile boolean connected = true;
		final List<Topic> topics = Collections.synchronizedList(new ArrayList<>());
		final List<List<Metric>> batches = Collections.synchronizedList(new ArrayList<>());
		final List<String> events = Collections.synchronizedList(new ArrayList<>());
		final AtomicInteger seqDecrements = new AtomicInteger();
		/**
		 * Counted down by flushComplete or flushFailed. awaitFinish swaps in a new latch so the
		 * next flush can be awaited.
		 */
		volatile CountDownLatch finished = new CountDownLatch(1);
		private final Object clientLock = new Object();
		private final CirrusClient cirrusClient;

		RecordingClient(EdgeNodeDescriptor node) throws Exception {
			this.node = node;
			// Only isConnected is overridden, tying the client's connection state to the connected
			// flag.
			this.cirrusClient = new CirrusClient(new MqttClientId("history-test", false), new MqttServerName("test"),
					new MqttServerUrl("tcp://localhost:1883"), null, null, true, 30, null, null, null, null, null, null,
					false, null) {
				@Override
				public boolean isConnected() {
					return connected;
				}
			};
		}

		/**
		 * Waits up to 10 seconds and returns false on timeout. The latch is replaced before the
		 * lock is taken, so a later flush never finds it already at zero.
		 */
		boolean awaitFinish() throws InterruptedException {
			boolean done = finished.await(10, TimeUnit.SECONDS);
			finished = new CountDownLatch(1);
			// The publisher holds the client lock until it has finished its step
			synchronized (clientLock) {
				return done;
			}
		}

		List<Object> publishedValues() {
			List<Object> values = new ArrayList<>();
			batches.forEach(batch -> batch.forEach(m -> values.add(m.getValue())));
			return values;
		}

		@Override
		public String getGroupId() {
			return node.getGroupId();
		}

		@Override
		public EdgeNodeDescriptor getEdgeNodeDescriptorObject() {
			return node;
		}

		@Override
		public CirrusClient getCirrusClient() {
			return cirrusClient;
		}

		@Override
		public void performPublish(Topic topic, SparkplugBPayload payload, int qos, boolean retain) {
			topics.add(topic);
			// Copies the metric list, so later changes to the payload cannot alter what was
			// recorded.
			batches.add(new ArrayList<>(payload.getMetrics()));
		}

		@Override
		public long getNextSeqNum() {
			return 0;
		}

		@Override
		public void decSeqNum() {
			// Only counts the calls; the sequence number itself always stays 0.
			seqDecrements.incrementAndGet();
		}

		@Override
		public Object getClientLock() {
			return clientLock;
		}

		@Override
		public boolean isConnectedToPrimaryHost() {
			return true;
		}

		@Override
		public byte[] getBytesToPublish(SparkplugBPayload spBPayload, boolean useCompression) {
			return null;
		}

		@Override
		public void flushComplete() {
			events.add("complete");
			// Both flushComplete and flushFailed count down the latch, so awaitFinish returns
			// whether the flush succeeds or fails.
			finished.countDown();
		}

		@Override
		public void flushMetricsComplete(SparkplugDescriptor sparkplugDescriptor) {
			events.add("metrics " + sparkplugDescriptor);
		}

		@Override
		public void flushRecordsComplete(SparkplugDescriptor sparkplugDescriptor) {
			events.add("records " + sparkplugDescriptor);
		}

		@Override
		public void flushFailed(String reason, Throwable t) {
			events.add("failed");
			finished.countDown();
		}
	}

	/**
	 * The host side of a store: keeps registered stores and the last value of each info tag.
	 */
	static class RecordingCallback implements HistoryStoreCallback {
		/**
		 * Keyed by Object, so Long ids and String names share one map. A long id is boxed to Long,
		 * so hasHistoryStore(Long) finds stores added by addHistoryStore(long).
		 */
		final Map<Object, IHistoryStore> stores = new ConcurrentHashMap<>();
		final Map<String, Object> tags = new ConcurrentHashMap<>();
		/**
		 * Holds only the last count reported by onMessageUpdate.
		 */
		volatile int messages;

		@Override
		public boolean hasHistoryStore(Long id) {
			return stores.containsKey(id);
		}

		@Override
		public IHistoryStore getHistoryStore(Long id) {
			return stores.get(id);
		}

		@Override
		public void addHistoryStore(long id, IHistoryStore historyStore) {
			stores.put(id, historyStore);
		}

		@Override
		public void addHistoryStore(String name, IHistoryStore historyStore) {
			stores.put(name, historyStore);
		}

		@Override
		public IHistoryStore removeHistoryStore(long id) {
			return stores.remove(id);
		}

		@Override
		public Optional<IHistoryStore> removeHistoryStore(String name) {
			// Wraps a missing name as an empty Optional rather than returning null.
			return Optional.ofNullable(stores.remove(name));
		}

		@Override
		public void onMetricUpdate(String tagName, MetricDataType metricDataType, Object value) {
			tags.put(tagName, value);
		}

		@Override
		public void onMetricUpdate(String tagName, MetricDataType metricDataType, Object value, String edgeNodeName,
				String deviceName) {
			tags.put(tagName, value);
		}

		@Override
		public void onMessageUpdate(int numberOfMessages) {
			messages = numberOfMessages;
		}

		@Override
		public void removeMetric(String tagName) {
			tags.remove(tagName);
		}
	}
}
