/*
 * Publishes one batch of historical metrics, either loose metrics or the metrics of one history
 * record, as a single Sparkplug B payload on a given topic, running as a Runnable while holding
 * the client's lock. The four constructors differ only in whether a device id is set and whether
 * the list came from a HistoryRecord; replenish uses both to pick how failed metrics return to the
 * store. When the client is connected to a primary host, run publishes through publish, which then
 * calls the store's flush; if this batch ends a flush, run reports records or metrics complete. A
 * missing connection or a failed publish puts the metrics back via replenish and reports
 * flushFailed. Whenever the publish did not succeed, the client's sequence number is decremented,
 * and every run ends by waking threads waiting on the client lock.
 */
package com.valsaria.mqtt.edge.history;

import com.valsaria.common.util.StringUtils;

import java.util.Date;
import java.util.List;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryPublisher implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(HistoryPublisher.class.getName());

	/**
	 * Prefix used in the failure log lines and in the flushFailed messages.
	 */
	private static final String FAILED_TO_PUBLISH = "Failed to publish";

	private IHistoryStore store;
	private HistoryClient client;
	private HistoryFlushCallback callback;
	/**
	 * Set by the caller when this batch is the last of a flush; only then does run query the store
	 * for remaining history and fire a completion callback.
	 */
	private boolean isFlushComplete;
	private Topic topic;
	private List<Metric> metrics;
	/**
	 * Only the device constructors set this; replenish treats null as the signal to use the
	 * edge-node overloads.
	 */
	private String deviceId;
	private boolean isRecord; // true when the metrics list holds the metrics of a history record

	// This constructor is for publishing a metric history payload
	public HistoryPublisher(IHistoryStore store, HistoryClient client, Topic topic, List<Metric> metrics,
							HistoryFlushCallback callback, boolean isFlushComplete) {
		this.store = store;
		this.client = client;
		this.topic = topic;
		this.metrics = metrics;
		this.callback = callback;
		this.isFlushComplete = isFlushComplete;
	}

	// This constructor is for publishing a device metric history payload
	public HistoryPublisher(IHistoryStore store, HistoryClient client, String deviceId, Topic topic,
							List<Metric> metrics, HistoryFlushCallback callback, boolean isFlushComplete) {
		this.store = store;
		this.client = client;
		this.deviceId = deviceId;
		this.topic = topic;
		this.metrics = metrics;
		this.callback = callback;
		this.isFlushComplete = isFlushComplete;
	}

	// This constructor is for publishing a record history payload
	public HistoryPublisher(IHistoryStore store, HistoryClient client, Topic topic, HistoryRecord historyRecord,
							HistoryFlushCallback callback, boolean isFlushComplete) {
		this.store = store;
		this.client = client;
		this.topic = topic;
		// Reads the list immediately, so a null historyRecord throws here in the constructor
		// rather than later in run.
		this.metrics = historyRecord.getMetrics();
		this.isRecord = true;
		this.callback = callback;
		this.isFlushComplete = isFlushComplete;
	}

	// This constructor is for publishing a device record history payload
	public HistoryPublisher(IHistoryStore store, HistoryClient client, String deviceId, Topic topic,
							HistoryRecord historyRecord, HistoryFlushCallback callback, boolean isFlushComplete) {
		this.store = store;
		this.client = client;
		this.deviceId = deviceId;
		this.topic = topic;
		this.metrics = historyRecord.getMetrics();
		this.isRecord = true;
		this.callback = callback;
		this.isFlushComplete = isFlushComplete;
	}

	@Override
	public void run() {

		// Built before the lock is taken and stamped with the current time, not with the metrics'
		// own timestamps.
		SparkplugBPayload payload =
			new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date()).createPayload();
		// Starts false so that every path that does not reach a successful performPublish,
		// including the disconnected branch, makes the finally block decrement the sequence
		// number.
		boolean payloadSucceeded = false;

		// Serializes publishers that share this client; the notifyAll in finally must run inside
		// this block, because Object.notifyAll requires owning the monitor.
		synchronized (client.getClientLock()) {
			try {

				// All three conditions must hold; the null check comes first, so the isConnected
				// calls cannot run on a null client.
				if (client.getCirrusClient() != null && client.getCirrusClient().isConnected() &&
					client.isConnectedToPrimaryHost()) {

					String topicDesc = client.getTopicDescription(topic);

					logger.debug("Flushing historical metrics on {}", topicDesc);

					payload.addMetrics(metrics);

					logger.info("Publishing {} historical metrics on {}", metrics.size(), topicDesc);

					if (logger.isTraceEnabled()) {
						for (Metric metric : metrics) {
							logger.trace("Sending Metric {} :: {} :: {} :: {}", metric.getTimestamp().getTime(),
								metric.getTimestamp(), metric.getName(), metric.getValue());
						}
					}

					payloadSucceeded = publish(payload);

					if (isFlushComplete) {

						boolean hasNewHistory = false; // at the end of each flush, check if new history in store
						// A null or empty device id on the topic selects the edge-node query; this
						// reads the topic, not the deviceId field.
						if (topic.getDeviceId() == null || topic.getDeviceId().isEmpty()) {
							hasNewHistory = store.hasMetricHistory(topic.getEdgeNodeDescriptor());
						} else {
							hasNewHistory = store.hasMetricHistory(topic.getEdgeNodeDescriptor(), topic.getDeviceId());
						}

						// if this is a record and no new metric history exists, then we have completed flushing records
						if (isRecord && !hasNewHistory) {
							// Example: a record batch with no metric history left reports records
							// complete; a non-record batch, or a record batch while metric history
							// remains, reports metrics complete.
							callback.flushRecordsComplete(topic.getSparkplugDescriptor());
						} else {
							callback.flushMetricsComplete(topic.getSparkplugDescriptor());
						}
					}

				} else {
					if (client.getCirrusClient() == null) {
						logger.warn("{} - client is null", FAILED_TO_PUBLISH);
					} else {
						logger.warn("{} - client is connected? {} - client is connected to primary host? {}",
							FAILED_TO_PUBLISH, client.getCirrusClient().isConnected(),
							client.isConnectedToPrimaryHost());
					}
					// The metrics go back to the store before flushFailed is reported.
					replenish();
					callback.flushFailed(
						StringUtils.join(new String[] { FAILED_TO_PUBLISH, " - client is not connected" }), null);
				}

			} catch (Exception e) {
				logger.error("{} message", FAILED_TO_PUBLISH, e);
				if (payload == null) {
					logger.error("Payload is null");
				}
				callback.flushFailed(FAILED_TO_PUBLISH, e);
			} finally {

				if (!payloadSucceeded) {
					logger.error("Node History Payload failed to publish - decrementing sequence number");
					client.decSeqNum();
				}

				payload = null;

				logger.debug("{}: Notifying waiting publish threads based on completion of HistoryPublisher",
					Thread.currentThread());
				// Wakes every thread waiting on the client lock, whether or not this run
				// succeeded.
				client.getClientLock().notifyAll();
			}

		}
	}

	/**
	 * Returns true once performPublish returns without throwing. An exception from performPublish
	 * or from the store.flush that follows is caught here; the catch replenishes the batch and
	 * reports flushFailed, so run never sees it.
	 */
	private boolean publish(SparkplugBPayload payload) {
		boolean payloadSucceeded = false;
		try {
			client.performPublish(topic, payload, 0, false);

			payloadSucceeded = true;

			// Hands control back to the store's flush with the same client and callback, while run
			// still holds the client lock.
			store.flush(client, callback);

		} catch (Exception e) {
			logger.error(FAILED_TO_PUBLISH, e);
			replenish();
			callback.flushFailed(FAILED_TO_PUBLISH, e);
		}

		return payloadSucceeded;
	}

	/**
	 * Returns the batch to the store, choosing the record or metric overload and the node or
	 * device overload from isRecord and deviceId. A null or empty list only logs.
	 */
	private void replenish() {
		Date oldestMetricDate = null;
		if (metrics != null && metrics.size() > 0) {
			// The date passed on is the timestamp of metrics.get(0), whatever the timestamps of
			// the later elements.
			oldestMetricDate = metrics.get(0).getTimestamp();

			if (isRecord) {
				if (deviceId == null) {
					// Wraps the list in a new HistoryRecord before handing it back.
					this.store.replenishRecord(client.getEdgeNodeDescriptorObject(), new HistoryRecord(metrics),
						oldestMetricDate);
				} else {
					this.store.replenishRecord(client.getEdgeNodeDescriptorObject(), deviceId,
						new HistoryRecord(metrics), oldestMetricDate);
				}


			} else {

				if (deviceId == null) {
					this.store.replenishMetrics(client.getEdgeNodeDescriptorObject(), metrics, oldestMetricDate);
				} else {
					this.store.replenishMetrics(client.getEdgeNodeDescriptorObject(), deviceId, metrics,
						oldestMetricDate);
				}
			}
		} else {
			logger.debug("No metrics to replenish");
		}
	}

}
