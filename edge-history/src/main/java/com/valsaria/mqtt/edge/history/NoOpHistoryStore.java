/*
 * Implements IHistoryStore as a store that keeps nothing. Store, replenish and return calls
 * discard their input, history queries report none, and most getters return null, false, 0 or -1.
 * The only state is the id passed to the constructor. flush completes at once by calling
 * callback.flushComplete, so a flush started against this store ends without publishing anything.
 * Callers must null-check its collection, birth and drain results, because it returns null where
 * other code might expect empty values.
 */
package com.valsaria.mqtt.edge.history;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpHistoryStore implements IHistoryStore {

	private static Logger logger = LoggerFactory.getLogger(NoOpHistoryStore.class.getName());

	/**
	 * Kept only so that getId can return it.
	 */
	private long id;

	public NoOpHistoryStore(long id) {
		this.id = id;
	}

	/**
	 * Does nothing, so isEnabled stays false even after this call.
	 */
	@Override
	public void enable() {

	}

	@Override
	public void disable() {

	}

	@Override
	public void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault) {

	}

	/**
	 * The maps are ignored and not retained, and this override declares no CirrusException.
	 */
	@Override
	public void setNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor,
										Map<String, MetricContext> metricContextMap, boolean useAliases,
										Map<Long, String> aliasToMetricMap, Map<String, Alias<Long>> metricToAliasMap) {

	}

	@Override
	public void setDeviceMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
										  Map<String, MetricContext> metricContextMap, Map<Long, String> aliasToMetricMap,
										  Map<String, Alias<Long>> metricToAliasMap) {

	}

	@Override
	public void setUseCirrusEncoder(boolean useCirrusEncoder) {

	}

	@Override
	public boolean isUseCirrusEncoder() {
		return false;
	}

	/**
	 * Always false, regardless of any enable, disable or setOnline calls.
	 */
	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isEnabledInConfig() {
		return false;
	}

	/**
	 * Autoboxes the constructor's long, so the result is never null.
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * This store has no sub id and no name; both getters return null.
	 */
	@Override
	public String getSubId() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setOnline(boolean online) {

	}

	@Override
	public boolean isRollingHistoryEnabled() {
		return false;
	}

	/**
	 * Returns null, not an empty set; iterating the result without a check throws
	 * NullPointerException.
	 */
	@Override
	public Set<EdgeNodeDescriptor> getEdgeNodeDescriptors() {
		// noop
		return null;
	}

	@Override
	public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
	}

	@Override
	public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return null;
	}

	@Override
	public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
	}

	/**
	 * Because this reports no history, a HistoryPublisher finishing a record batch against this
	 * store reports flushRecordsComplete.
	 */
	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return false;
	}

	/**
	 * Metric sizes report 0, while the record and message sizes further down report -1.
	 */
	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return 0;
	}

	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return false;
	}

	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return 0;
	}

	/**
	 * No birth is kept, so both birth getters return null even after storeEdgeNodeBirth or
	 * storeDeviceBirth has been called.
	 */
	@Override
	public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return null;
	}

	@Override
	public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return null;
	}

	/**
	 * Every drain method returns null rather than an empty list or record.
	 */
	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return null;
	}

	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return null;
	}

	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return null;
	}

	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return null;
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return null;
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return null;
	}

	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return null;
	}

	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return null;
	}

	/**
	 * Metrics handed back by HistoryPublisher.replenish after a failed publish are dropped here.
	 */
	@Override
	public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date date) {
		// noop
	}

	@Override
	public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics,
								 Date date) {
		// noop
	}

	@Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord, Date date) {
		// noop
	}

	@Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord,
								Date date) {
		// noop
	}

	@Override
	public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {
		// noop
	}

	@Override
	public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload) {
		// noop
	}

	@Override
	public void clearEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
	}

	@Override
	public void clearDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
	}

	/**
	 * History writes only log at debug level; the payload or metric is discarded.
	 */
	@Override
	public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload historyPayload) {
		logger.debug("Not storing history");
		// noop
	}

	@Override
	public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, Metric metric) {
		logger.debug("Not storing history");
	}

	@Override
	public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
								   SparkplugBPayload historyPayload) {
		logger.debug("Not storing history");
		// noop
	}

	@Override
	public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Metric metric) {
		logger.debug("Not storing history");
	}

	/**
	 * Calls flushComplete synchronously on the caller's thread with nothing sent; a null callback
	 * throws NullPointerException.
	 */
	@Override
	public void flush(HistoryClient historyClient, HistoryFlushCallback callback) {
		logger.debug("Not flushing history");
		// noop
		callback.flushComplete();
	}

	/**
	 * The runnable is neither stored nor run.
	 */
	@Override
	public void scheduleNextPublish(Runnable publisher) {
		// noop
	}

	// Records
	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return false;
	}

	/**
	 * Returns -1, unlike the 0 returned by getMetricHistorySize, so a test for size == 0 holds for
	 * metrics but not for records.
	 */
	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		// noop
		return -1;
	}

	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return false;
	}

	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// noop
		return -1;
	}

	/**
	 * Record payloads are dropped without a log line, unlike the storeEdgeNodeHistory calls.
	 */
	@Override
	public void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
		// noop
	}

	@Override
	public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
										 SparkplugBPayload payload) {
		// noop
	}

	@Override
	public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {

	}

	@Override
	public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {

	}

	/**
	 * No callback is attached, so callers get null.
	 */
	@Override
	public HistoryStoreCallback getHistoryStoreCallback() {
		return null;
	}

	/**
	 * Reports a flush period of 0.
	 */
	@Override
	public long getFlushPeriod() {
		return 0;
	}

	@Override
	public boolean hasMessageHistory() {
		return false;
	}

	/**
	 * Returns -1 while hasMessageHistory returns false.
	 */
	@Override
	public int getMessageHistorySize() {
		return -1;
	}

	@Override
	public void storeMessage(Message message) {

	}

	/**
	 * Always null, consistent with hasMessageHistory returning false.
	 */
	@Override
	public Message drainNextMessage() {
		return null;
	}

	/**
	 * Returned messages are discarded.
	 */
	@Override
	public void returnMessage(Message message, Date timestamp) {

	}

	@Override
	public void returnMessages(List<Message> messages, Date timestamp) {

	}

	/**
	 * Nothing is stored, so there is nothing to prune.
	 */
	@Override
	public void prune(long historyMaxAge) {

	}

	/**
	 * Returns at once without waiting.
	 */
	@Override
	public void waitForFinalFlush(SparkplugDescriptor sparkplugDescriptor, boolean isRecord) {

	}

}
