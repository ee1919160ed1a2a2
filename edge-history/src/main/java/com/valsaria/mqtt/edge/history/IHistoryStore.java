package com.valsaria.mqtt.edge.history;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

/**
 * Store-and-forward history for edge nodes and their devices, holding metric, record, birth and
 * message history. Overloads that take a deviceId address device-level data; the others address
 * the edge node.
 */
public interface IHistoryStore {

	HistoryStoreCallback getHistoryStoreCallback();

	/**
	 * Enables the HistoryStore instance. This method is allowed if the store is already enabled and does nothing.
	 */
	void enable();

	/**
	 * Disables the HistoryStore instance. This method is allowed if the store is already disabled and does nothing.
	 */
	void disable();

	void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault);

	void setNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, Map<String, MetricContext> metricContextMap,
								 boolean useAliases, Map<Long, String> aliasToMetricMap,
								 Map<String, Alias<Long>> metricToAliasMap) throws CirrusException;

	void setDeviceMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
								   Map<String, MetricContext> metricContextMap, Map<Long, String> aliasToMetricMap,
								   Map<String, Alias<Long>> metricToAliasMap) throws CirrusException;

	void setUseCirrusEncoder(boolean useCirrusEncoder);

	boolean isUseCirrusEncoder();

	boolean isEnabled();

	boolean isEnabledInConfig();

	/**
	 * Returns a unique id associated with this HistoryStore instance.
	 *
	 * @return Long containing a unique id associated with this HistoryStore instance
	 */
	Long getId();

	/**
	 *
	 * @return String containing a unique id associated with this HistoryStore instance for
	 * edge node and devices.
	 */
	String getSubId();

	String getName();

	boolean isRollingHistoryEnabled();

	/**
	 * The parameter name differs from the implementation's; the name alone does not say what true
	 * means.
	 */
	void setOnline(boolean runInDisabledMode);

	Set<EdgeNodeDescriptor> getEdgeNodeDescriptors();

	void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor);

	void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor);

	Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor);

	void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor);

	int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor);

	boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor);

	int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor);

	boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor);

	byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	/**
	 * Drain methods remove what they return. Anything that fails to publish must be put back with
	 * a replenish method or it is lost.
	 */
	List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor);

	List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor);

	List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor);

	List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor);

	HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	/**
	 * oldestMetricDate places the returned metrics by age; HistoryPublisher passes the first
	 * metric's timestamp.
	 */
	void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date oldestMetricDate);

	void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics,
						  Date oldestMetricDate);

	void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord, Date date);

	void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord,
						 Date date);

	/**
	 * Stores the serialized NBIRTH payload
	 */
	void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload);

	void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload);

	void clearEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor);

	void clearDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	/**
	 * Stores an NDATA payload to the History DB
	 */
	void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload historyPayload);

	void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, Metric metric);

	/**
	 * Stores an DDATA payload to the History DB
	 */
	void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload historyPayload);

	void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Metric metric);

	/**
	 * Stores an edge node payload as record history
	 */
	void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload);

	/**
	 * Stores a device payload as record history
	 */
	void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload);

	/**
	 * Start a flush of all the history to the given History Client
	 *
	 * @param historyClient client that is used for the flush
	 */
	void flush(HistoryClient historyClient, HistoryFlushCallback callback);

	/**
	 * Takes the Runnable that sends the next batch, such as a HistoryPublisher.
	 */
	void scheduleNextPublish(Runnable publisher);

	void waitForFinalFlush(SparkplugDescriptor sparkplugDescriptor, boolean isRecord);

	long getFlushPeriod();

	boolean hasMessageHistory();

	int getMessageHistorySize();

	void storeMessage(Message message);

	Message drainNextMessage();

	void returnMessage(Message message, Date timestamp);

	void returnMessages(List<Message> messages, Date timestamp);

	/**
	 * historyMaxAge is a long age limit; its unit is not shown here.
	 */
	void prune(long historyMaxAge);
}
