package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugBPayloadHandler;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Sparkplug B messages of each edge node in sequence order. A message that arrives ahead
 * of the next expected sequence number is held until the missing message arrives or the reordering
 * timeout (in milliseconds) passes; the held messages are then handed to a Sparkplug B payload
 * handler in sequence order, on the edge node's executor. A birth starts a new sequence; deaths and
 * commands carry no sequence number and pass straight through.
 */
public class SequenceReorderManager {
	private static Logger logger = LoggerFactory.getLogger(SequenceReorderManager.class.getName());

	private final String provider;
	private final long timeout;
	private final boolean blockAutoRebirth;

	// The key is "group/edge node"
	private final Map<String, NodeSequence> nodeSequences = new ConcurrentHashMap<>();
	private final AtomicLong reorderCount = new AtomicLong();
	private ScheduledExecutorService timeoutExecutor;

	public SequenceReorderManager(String provider, long timeout, boolean blockAutoRebirth) {
		this.provider = provider;
		this.timeout = timeout;
		this.blockAutoRebirth = blockAutoRebirth;
	}

	/**
	 * Starts the check that hands on held messages whose timeout has passed.
	 */
	public void start() {
		// The check runs at a quarter of the timeout, with a minimum of 1 ms. For example, with a
		// 2000 ms timeout the check runs every 500 ms, so held messages go out between 2000 and
		// 2500 ms after the timer started.
		long period = Math.max(1, timeout / 4);
		timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
		timeoutExecutor.scheduleWithFixedDelay(this::flushTimedOut, period, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops the timeout check. Held messages are dropped, the same as queued messages when the
	 * executors shut down.
	 */
	public void stop() {
		if (timeoutExecutor != null) {
			// Clearing the field lets start be called again later with a new executor.
			timeoutExecutor.shutdownNow();
			timeoutExecutor = null;
		}
		nodeSequences.clear();
	}

	public void resetReorderCount() {
		reorderCount.set(0);
		updateReorderCountTag();
	}

	public void handlePayload(EngineCallback callback, ThreadPoolExecutor executor,
			EngineSettingsAccessor settingsAccessor,
			EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodeAccessor, String topic,
			String[] splitTopic, MqttMessage message, MqttServerName server, MqttClientId clientId,
			long arrivedTime) {
		PendingMessage pending = new PendingMessage(callback, executor, settingsAccessor, edgeNodeAccessor, topic,
				splitTopic, message, server, clientId, arrivedTime);
		// A Sparkplug B topic reads namespace/group/type/edge node, so index 2 is the message
		// type. A topic with fewer than four parts has no type and is passed straight through.
		String messageType = splitTopic.length > 3 ? splitTopic[2] : null;
		Long seq = getSequenceNumber(messageType, message);
		if (seq == null) {
			// Nothing to order by; the payload handler reports what is wrong with the message
			dispatch(pending);
			return;
		}

		// Index 1 is the group and index 3 is the edge node. Devices under one edge node share its
		// sequence.
		NodeSequence node = nodeSequences.computeIfAbsent(StringUtils.join(splitTopic[1], "/", splitTopic[3]),
				k -> new NodeSequence());
		// This lock is shared with flushTimedOut. Dispatching while holding it keeps the queueing
		// order equal to the sequence order across the arrival thread and the timeout thread.
		synchronized (node) {
			if ("NBIRTH".equals(messageType)) {
				// Messages held from the previous session go first, then the birth starts anew
				node.flush();
				dispatch(pending);
				// Whatever was expected before, the next message must follow the birth's sequence
				// number.
				node.expected = nextSeq(seq);
			} else if (node.expected == null || seq.longValue() == node.expected.longValue()) {
				// The first message seen for a node, when nothing is expected yet, is accepted
				// whatever its sequence number.
				dispatch(pending);
				node.expected = nextSeq(seq);
				node.dispatchInOrder();
			} else {
				// Any other number is held, whether it is ahead of or behind the expected one. A
				// held number that arrives again replaces the earlier message.
				logger.debug("Holding message on {} with seq {} while waiting for seq {}", topic, seq, node.expected);
				if (node.held.isEmpty()) {
					// The timer starts with the first held message, not with each one.
					node.heldSince = System.currentTimeMillis();
				}
				node.held.put(seq, pending);
				// This counts every message that was held, including ones that later arrive in
				// order once the gap fills.
				reorderCount.incrementAndGet();
				updateReorderCountTag();
			}
		}
	}

	/**
	 * Hands on, in sequence order, the held messages of every edge node that has waited longer than
	 * the timeout.
	 */
	private void flushTimedOut() {
		try {
			long now = System.currentTimeMillis();
			for (Map.Entry<String, NodeSequence> entry : nodeSequences.entrySet()) {
				NodeSequence node = entry.getValue();
				synchronized (node) {
					if (!node.held.isEmpty() && now - node.heldSince >= timeout) {
						logger.debug("Timed out waiting for seq {} from {} - handing on {} held messages",
								node.expected, entry.getKey(), node.held.size());
						node.flush();
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to hand on timed out messages", e);
		}
	}

	/**
	 * The sequence number of a data, birth or device death message, or null for other messages and
	 * payloads that cannot be read.
	 */
	private Long getSequenceNumber(String messageType, MqttMessage message) {
		if (messageType == null || "NDEATH".equals(messageType) || messageType.endsWith("CMD")) {
			return null;
		}
		try {
			SparkplugBProto.Payload payload = SparkplugBProto.Payload.parseFrom(message.getPayload());
			return payload.hasSeq() ? payload.getSeq() : null;
		} catch (Exception e) {
			logger.debug("Failed to read the sequence number", e);
			return null;
		}
	}

	private static long nextSeq(long seq) {
		// Sequence numbers wrap at 256, so 255 is followed by 0.
		return (seq + 1) % 256;
	}

	private void dispatch(PendingMessage pending) {
		try {
			pending.executor.execute(() -> {
				try {
					EngineSettings engineSettings = EngineSettings.getInstance();
					new SparkplugBPayloadHandler(
							engineSettings.getManagedTagProvider(),
							provider,
							pending.settingsAccessor,
							pending.edgeNodeAccessor,
							blockAutoRebirth,
							engineSettings.isBlockTagPropertyChanges(),
							engineSettings.isEnableLatching(),
							engineSettings.getLatchTimeout(),
							pending.settingsAccessor.getDefaultNamespaceConversions(EngineGwHook.NAMESPACE_SPARKPLUG_B_RECORD_ID))
						.handlePayload(pending.topic, pending.splitTopic, pending.message,
								pending.server, pending.clientId);
				} catch (Throwable t1) {
					logger.error("Failed to handle Sparkplug B message on topic {}", pending.topic, t1);
				} finally {
					// arrivedTime must come from System.nanoTime, or this latency is meaningless.
					pending.callback.updateMessageProcessingLatency(System.nanoTime() - pending.arrivedTime);
				}
			});
		} catch (Exception e) {
			// A rejected message is dropped, and no latency is recorded for it.
			logger.error("Failed to queue Sparkplug B message on topic {}", pending.topic, e);
		}
	}

	private void updateReorderCountTag() {
		EngineSettings engineSettings = EngineSettings.getInstance();
		ModuleTagUtils.updateModuleTagValue(engineSettings.getContext(), engineSettings.getManagedTagProvider(),
				provider, EngineGwHook.SYSTEM_INFO_REORDERED_MESG_COUNT, DataType.Int8, reorderCount.get());
	}

	/**
	 * The next expected sequence number of one edge node and the messages held ahead of it.
	 */
	private class NodeSequence {
		private Long expected;
		private long heldSince;
		private final Map<Long, PendingMessage> held = new HashMap<>();

		/**
		 * Hands on the held messages that follow the expected one without a gap.
		 */
		private void dispatchInOrder() {
			PendingMessage next;
			while ((next = held.remove(expected)) != null) {
				dispatch(next);
				expected = nextSeq(expected);
			}
			// The wait timer restarts after every call, even if messages are still held. The
			// timeout then counts from the latest progress, not from when the first message was
			// held.
			heldSince = System.currentTimeMillis();
		}

		/**
		 * Hands on every held message, ordered by its distance from the expected sequence number.
		 */
		private void flush() {
			List<Long> seqs = new ArrayList<>(held.keySet());
			// With nothing expected yet, distances are measured from 0.
			long base = expected != null ? expected : 0;
			// Messages are sorted by forward distance modulo 256. For example, with 254 expected,
			// held 3, 0 and 255 have distances 5, 2 and 1, so they go out as 255, 0, 3.
			seqs.sort((a, b) -> Long.compare((a - base + 256) % 256, (b - base + 256) % 256));
			for (Long seq : seqs) {
				dispatch(held.remove(seq));
				// After the flush, the next expected number follows the last one dispatched,
				// skipping any gaps. In the example above it becomes 4.
				expected = nextSeq(seq);
			}
		}
	}

	/**
	 * One arrived message with everything needed to hand it to a payload handler later.
	 */
	private static class PendingMessage {
		private final EngineCallback callback;
		private final ThreadPoolExecutor executor;
		private final EngineSettingsAccessor settingsAccessor;
		private final EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodeAccessor;
		private final String topic;
		private final String[] splitTopic;
		private final MqttMessage message;
		private final MqttServerName server;
		private final MqttClientId clientId;
		private final long arrivedTime;

		private PendingMessage(EngineCallback callback, ThreadPoolExecutor executor,
				EngineSettingsAccessor settingsAccessor,
				EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodeAccessor, String topic,
				String[] splitTopic, MqttMessage message, MqttServerName server, MqttClientId clientId,
				long arrivedTime) {
			this.callback = callback;
			this.executor = executor;
			this.settingsAccessor = settingsAccessor;
			this.edgeNodeAccessor = edgeNodeAccessor;
			this.topic = topic;
			this.splitTopic = splitTopic;
			this.message = message;
			this.server = server;
			this.clientId = clientId;
			this.arrivedTime = arrivedTime;
		}
	}
}
