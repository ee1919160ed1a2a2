package com.valsaria.mqtt.engine.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sparkplug B messages of an edge node reach the payload handler in sequence order: messages ahead
 * of a gap are held until it fills or the timeout passes, and a birth starts a new sequence.
 */
class SequenceReorderManagerTest {

	/**
	 * Synchronized because labels are added on the executor's thread and read on the test thread.
	 */
	private final List<String> handled = Collections.synchronizedList(new ArrayList<>());
	private ThreadPoolExecutor executor;
	private EngineCallback callback;
	private SequenceReorderManager manager;

	@BeforeEach
	void setUp() {
		new TestGateway().install();
		// One thread and an unbounded queue: handling runs one message at a time in the order it
		// was submitted, so the list order is the order messages were handed on.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		callback = new EngineCallback(null, null, null, null, null, Set.of(), false, null);
	}

	@AfterEach
	void tearDown() {
		if (manager != null) {
			manager.stop();
		}
		callback.shutdown();
		executor.shutdownNow();
	}

	/**
	 * Hands one message to the manager. The payload handler it builds reads the conversions of
	 * the message's settings first; that is where the message's label is noted, and the handling
	 * stops there.
	 */
	private void send(String topic, Long seq, String label) {
		// Every other call answers null; the throw ends each handling right after its label is
		// noted.
		EngineSettingsAccessor accessor = TestGateway.proxy(EngineSettingsAccessor.class, (method, args) -> {
			if (method.getName().equals("getDefaultNamespaceConversions")) {
				handled.add(label);
				throw new IllegalStateException("noted " + label);
			}
			return null;
		});
		SparkplugBProto.Payload.Builder payload = SparkplugBProto.Payload.newBuilder().setTimestamp(1L);
		if (seq != null) {
			payload.setSeq(seq);
		}
		manager.handlePayload(callback, executor, accessor, null, topic, topic.split("/"),
				new MqttMessage(payload.build().toByteArray()), null, null, System.nanoTime());
	}

	private List<String> handled() throws Exception {
		// With a single thread this empty task runs only after everything queued before it, so the
		// copy below includes all that was handed on so far; waits at most 5 seconds.
		executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
		return new ArrayList<>(handled);
	}

	@Test
	void heldMessagesFollowOnceTheGapFills() throws Exception {
		// The 60 s timeout keeps held messages from being released by time, so only a gap fill or
		// a birth moves them.
		manager = new SequenceReorderManager(TestGateway.PROVIDER, 60_000, false);
		// Starting at 253 makes the sequence wrap: after 254 the next expected is 255, so 0 and
		// the device message 1 are held behind it.
		send("spBv1.0/G/NBIRTH/E", 253L, "birth");
		send("spBv1.0/G/NDATA/E", 254L, "254");
		send("spBv1.0/G/NDATA/E", 0L, "0");
		send("spBv1.0/G/DDATA/E/D", 1L, "1");
		// Another edge node has its own sequence, so its message is not held behind this node's
		// gap.
		send("spBv1.0/Other/NDATA/E", 9L, "other node");
		assertEquals(List.of("birth", "254", "other node"), handled());

		// Filling 255 releases the held 0 and then 1, in sequence order.
		send("spBv1.0/G/NDATA/E", 255L, "255");
		assertEquals(List.of("birth", "254", "other node", "255", "0", "1"), handled());
	}

	@Test
	void aBirthHandsOnHeldMessagesAndStartsANewSequence() throws Exception {
		manager = new SequenceReorderManager(TestGateway.PROVIDER, 60_000, false);
		send("spBv1.0/G/NBIRTH/E", 0L, "birth");
		// After a birth at 0 the next expected is 1, so 3 is held.
		send("spBv1.0/G/NDATA/E", 3L, "3");
		// Death and command carry no sequence number and go straight through, passing the held 3.
		send("spBv1.0/G/NDEATH/E", null, "death");
		send("spBv1.0/G/NCMD/E", null, "cmd");
		assertEquals(List.of("birth", "death", "cmd"), handled());

		// The rebirth first hands on the held 3, then starts over at 0, so 1 follows at once.
		send("spBv1.0/G/NBIRTH/E", 0L, "rebirth");
		send("spBv1.0/G/NDATA/E", 1L, "1");
		assertEquals(List.of("birth", "death", "cmd", "3", "rebirth", "1"), handled());
	}

	@Test
	void heldMessagesAreHandedOnInOrderWhenTheTimeoutPasses() throws Exception {
		manager = new SequenceReorderManager(TestGateway.PROVIDER, 100, false);
		// start() with a 100 ms timeout lets held messages go by time.
		manager.start();
		send("spBv1.0/G/NBIRTH/E", 0L, "birth");
		send("spBv1.0/G/NDATA/E", 5L, "5");
		// Both 5 and 3 wait behind the gap at 1; when the timeout passes they go in sequence
		// order, 3 before 5.
		send("spBv1.0/G/NDATA/E", 3L, "3");
		assertEquals(List.of("birth"), handled());

		long deadline = System.currentTimeMillis() + 5000;
		// Polls up to 5 seconds rather than one fixed sleep, since the release time depends on the
		// timer.
		while (handled().size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(List.of("birth", "3", "5"), handled());

		// The sequence goes on after the last message handed on
		send("spBv1.0/G/NDATA/E", 6L, "6");
		assertEquals(List.of("birth", "3", "5", "6"), handled());
	}
}
