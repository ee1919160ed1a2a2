/*
 * Tests the ingest module's RamHistoryStore as a bounded FIFO. When it is full, the oldest message
 * is dropped; drained messages come out flagged historical; and a message handed back goes in
 * front of newer ones. A message returned to a full store does not push out newer messages. A
 * disabled store keeps nothing.
 */
package com.valsaria.ingest.sparkplug.history;

import static org.junit.jupiter.api.Assertions.*;

import com.valsaria.ingest.sparkplug.IngestInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.Test;

/**
 * The old ingest buffer: a bounded FIFO of messages that drops the oldest when full.
 */
class IngestRamHistoryStoreTest {

	/**
	 * The store reports its size through this object, and the tests read the count back from it.
	 */
	private final IngestInfo info = new IngestInfo() {
	};

	private static Message message(int value) throws Exception {
		Date ts = new Date();
		SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder(0L).setTimestamp(ts)
				.addMetric(new Metric.MetricBuilder("A", MetricDataType.Int32, value).timestamp(ts).createMetric())
				.createPayload();
		return new Message.MessageBuilder().payload(payload).build();
	}

	/**
	 * Drains until drainNextMessage returns null and keeps the first metric's value of each
	 * message, so order can be compared as a list.
	 */
	private static List<Object> drainValues(RamHistoryStore store) {
		List<Object> values = new ArrayList<>();
		Message m;
		while ((m = store.drainNextMessage()) != null) {
			values.add(m.getPayload().getMetrics().get(0).getValue());
		}
		return values;
	}

	@Test
	void fullStoreDropsTheOldestAndReturnedMessagesGoFirst() throws Exception {
		// An enabled store that holds three messages, as the count of 3 after four stores shows.
		RamHistoryStore store = new RamHistoryStore(true, 3, 10, info);
		for (int i = 1; i <= 4; i++) {
			store.storeMessage(message(i));
		}
		assertEquals(3, info.getTotalMessagesInHistoryStore());

		Message next = store.drainNextMessage();
		// Message 1 was dropped when message 4 arrived, so 2 is the oldest one left.
		assertEquals(2, next.getPayload().getMetrics().get(0).getValue());
		assertTrue(next.getPayload().getMetrics().get(0).isHistorical());
		// The returned message goes back to the front, so the drain order is again 2, 3, 4.
		store.returnMessage(next);
		assertEquals(Arrays.asList(2, 3, 4), drainValues(store));

		store.storeMessage(message(5));
		Message a = store.drainNextMessage();
		store.storeMessage(message(6));
		// Message 5 was drained before 6 was stored; once returned, it goes ahead of 6.
		store.returnMessages(Arrays.asList(a));
		assertEquals(Arrays.asList(5, 6), drainValues(store));
		assertFalse(store.hasHistory());
	}

	@Test
	void messageReturnedToAFullStoreKeepsTheHistory() throws Exception {
		RamHistoryStore store = new RamHistoryStore(true, 3, 10, info);
		for (int i = 1; i <= 3; i++) {
			store.storeMessage(message(i));
		}
		Message first = store.drainNextMessage();
		store.storeMessage(message(4));

		// The store is full again with 2, 3 and 4, so message 1 is not kept when returned, and
		// none of the newer messages is evicted to make room.
		store.returnMessage(first);
		assertEquals(Arrays.asList(2, 3, 4), drainValues(store));
	}

	@Test
	void disabledStoreKeepsNothing() throws Exception {
		RamHistoryStore store = new RamHistoryStore(false, 3, 10, info);
		store.storeMessage(message(1));
		assertFalse(store.hasHistory());
		assertNull(store.drainNextMessage());
	}
}
