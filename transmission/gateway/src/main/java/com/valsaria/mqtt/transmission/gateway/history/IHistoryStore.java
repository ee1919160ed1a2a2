package com.valsaria.mqtt.transmission.gateway.history;

import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.model.Alias;
import com.valsaria.mqtt.common.model.MetricContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * Contract for a store-and-forward history buffer, keyed by Edge Node descriptor and optionally by
 * device name. Metric drains remove entries from the front of a queue. The replenish methods put
 * back metrics or records that could not be published, so they are sent again before newer data.
 * Births are kept as raw Sparkplug B payload bytes, separate from the metric and record history.
 * flush must call the callback once the last message of the flush is done. Implementations may
 * return null instead of empty collections, as NoOpHistoryStore does, so callers must check for
 * null. setFlushComplete has package visibility in effect because it has no public modifier,
 * though interface methods are public anyway.
 */
public interface IHistoryStore {

	/**
	 * Enables the history wrapper store
	 */
	public void enable();

	/**
	 * Disables the history wrapper store
	 */
	public void disable();


	/**
	 * Store whether enableStoreForwardByDefault is set by default
	 *
	 * @param enableStoreForwardByDefault the state of the enableStoreForwardByDefault
	 */
	public void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault);

	/**
	 * Store the map of metric names to metric context in the history wrapper store
	 * 
	 * @param edgeNodeDescriptor Sets the map of metric names to metric contexts for this edge node
	 * @param edgeNodeMetricContextMap map of metric names to metric contexts for this edge node
	 * @param edgeNodeUseAliases whether or not to use aliases for this edge node
	 * @param edgeNodeAliasToMetricMap map of aliases to metric names for this edge node
	 * @param edgeNodeMetricToAliasMap map of metric names to aliases for this edge node
	 * @throws CirrusException If there is a conflict setting the metric context for the history store
	 */
	public void setNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, Map<String, MetricContext> edgeNodeMetricContextMap,
			boolean edgeNodeUseAliases, Map<Long, String> edgeNodeAliasToMetricMap, Map<String, Alias<Long>> edgeNodeMetricToAliasMap) throws CirrusException;
	
	/**
	 * Store the map of metric names to metric context in the history wrapper store
	 * 
	 * @param edgeNodeDescriptor Sets the map of metric names to metric contexts for this edge node
	 * @param deviceName the name of the device to set the metric context map for
	 * @param deviceMetricContextMap map of metric names to metric contexts for this device
	 * @param deviceAliasToMetricMap map of aliases to metric names for this device
	 * @param deviceMetricToAliasMap map of metric names to aliases for this device
	 * @throws CirrusException If there is a conflict setting the metric context for the history store
	 */
	public void setDeviceMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, Map<String, MetricContext> deviceMetricContextMap, 
			Map<Long, String> deviceAliasToMetricMap, Map<String, Alias<Long>> deviceMetricToAliasMap) throws CirrusException;
	
	/**
	 * Indicates whether or not this history wrapper is enabled for store and forward
	 * 
	 * @return the state of the history wrapper state
	 */
	public boolean isEnabled();

	/**
	 * Indicates whether or not this history wrapper is enabled for store and forward in the configuration
	 * 
	 * @return the state of the history wrapper config
	 */
	public boolean isEnabledInConfig();

	/**
	 * Returns the history wrapper id
	 * 
	 * @return the history wrapper id
	 */
	public Long getId();

	/**
	 * Returns the name of this history wrapper
	 * 
	 * @return the name of the history wrapper
	 */
	public String getName();

	/**
	 * Indicates whether or not this history wrapper is using the metric buffer like a fixed size rolling buffer
	 *
	 * @return the state of the history wrapper - using rolling buffer or not
	 */
	public boolean isRollingHistoryEnabled();

	/**
	 * Sets the flush complete mode
	 *
	 * @param flushComplete new flush complete mode
	 */
	void setFlushComplete(boolean flushComplete);

	/**
	 * Returns the names of the Edge Nodes held in the history
	 * @return the set of Edge Node names held in the history wrapper
	 */
	public Set<String> getEdgeNodeNames();

	/**
	 * Sets the edge node name into the HistoryWrapper store
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node to set
	 */
	public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Removes the edge node from the HistoryWrapper store
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node to remove
	 */
	public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Returns the names of the devices held in the history for this Edge Node
	 * @param edgeNodeDescriptor the Edge Node descriptor
	 * @return the set of device names for this Edge Node held in the history wrapper
	 */
	public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Sets the device name into the HistoryWrapper store for this Edge Node
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node to set
	 * @param deviceName The device name
	 */
	public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Removes the device from the HistoryWrapper store for this Edge Node
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node
	 * @param deviceName The name of the device to remove from the history for this Edge Node
	 */
	public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Indicates if there is history for the requested Edge Node
	 *
	 * @param edgeNodeDescriptor The Edge Node descriptor to check for history
	 * @return true if there is edge node history recorded
	 */
	boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Indicates if there is history for the requested device
	 *
	 * @param edgeNodeDescriptor The Edge Node descriptor to check for history
	 * @param deviceName The device name to check for history
	 * @return true if there is device history for the given device name
	 */
	boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Indicates if there is record history for the requested Edge Node
	 *
	 * @param edgeNodeDescriptor The Edge Node descriptor to check for record history
	 * @return true if there is edge node record history
	 */
	boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Indicates if there is record history for the requested device
	 *
	 * @param edgeNodeDescriptor The Edge Node descriptor to check for record history
	 * @param deviceName The device name to check for record history
	 * @return true if there is device record history
	 */
	boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Returns the birth message for the requested Edge Node
	 * @param edgeNodeDescriptor The Edge Node descriptor to get the NBIRTH for
	 * @return the NBIRTH for the given Edge Node
	 */
	byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Returns the birth message for the requested device
	 * @param edgeNodeDescriptor The Edge Node descriptor of the device
	 * @param deviceName The device name to get the birth for
	 * @return the DBIRTH for the given device
	 */
	byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/* Metric Functions *******************************************************/

	/**
	 * Removes and returns ALL of the history for the given Edge Node
	 *
	 * @param edgeNodeDescriptor The Edge Node to drain
	 * @return All metrics for the given Edge Node
	 */
	List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Removes and returns ALL of the history for the given device
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param deviceName The device to drain
	 * @return All metrics for the given device
	 */
	List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Drains ALL of the record history for the given Edge Node
	 *
	 * @param edgeNodeDescriptor The Edge Node to drain
	 * @return All historyRecords for the given Edge Node
	 */
	List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Drains ALL of the record history for the given device
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param deviceName The device to drain
	 * @return All historyRecords for the given device
	 */
	List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Drains the next batch of history
	 * @param edgeNodeDescriptor The edge node
	 * @return the metrics
	 */
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Drains the next batch of history
	 * @param edgeNodeDescriptor The edge node
	 * @param deviceName The name of the device
	 * @return the metrics
	 */
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Removes and returns the first history for the given Edge Node
	 *
	 * @param edgeNodeDescriptor The Edge Node to drain
	 * @return The first historyRecord for the given Edge Node
	 */
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor);

	/**
	 * Removes and returns the first history for the given device
	 *
	 * @param edgeNodeDescriptor The Edge Node to drain
	 * @param deviceName The device to drain
	 * @return The first historyRecord for the given device
	 */
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName);

	/**
	 * Replant the metrics that were not able to be published
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param metrics The metrics to replant
	 */
	void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics);

	/**
	 * Replant the metrics that were not able to be published
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param deviceName The device name
	 * @param metrics The metrics to replant
	 */
	void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, List<Metric> metrics);

	/**
	 * Replant the record that was not able to be published
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param historyRecord The record to replant
	 */
	void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord);

	/**
	 * Replant the record that was not able to be published
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param deviceName The device name
	 * @param historyRecord The record to replant
	 */
	void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, HistoryRecord historyRecord);

	/**
	 * Stores the NBIRTH as the history for the given Edge Node
	 *
	 * @param edgeNodeDescriptor The Edge Node to store birth for
	 * @param payload The byte[] representation of a Sparkplug B payload for the NBIRTH
	 */
	void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload);

	/**
	 * Stores the DBIRTH as the history for the given device
	 *
	 * @param edgeNodeDescriptor The Edge Node
	 * @param deviceName The device
	 * @param payload The byte[] representation of a Sparkplug B payload for the DBIRTH from the Edge Node
	 */
	void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, byte[] payload);

	/**
	 * Stores the given NDATA payload
	 * 
	 * @param edgeNodeDescriptor The Edge Node to store this payload for
	 * @param payload The Sparkplug B payload
	 */
	void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload);

	/**
	 * Stores the given DDATA payload
	 * 
	 * @param edgeNodeDescriptor The edge node to store this payload for
	 * @param deviceName The device name
	 * @param payload The Sparkplug B payload
	 */
	void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, SparkplugBPayload payload);

	/**
	 * Stores the given NRECORD data for the given Edge Node
	 *
	 * @param edgeNodeDescriptor The edge node to store this payload for
	 * @param payload The Sparkplug B payload containing the record metrics and structure
	 */
	void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload);

	/**
	 * Stores the given DRECORD data for the given device
	 *
	 * @param edgeNodeDescriptor The edge node to store this payload for
	 * @param deviceName The device name
	 * @param payload The Sparkplug B payload containing the record metrics and structure
	 */
	void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, SparkplugBPayload payload);

	/**
	 * Flush all of the history using the given client
	 *
	 * @param historyClient The HistoryClient used for publishing
	 * @param callback the HistoryFlushCallback for when the last message in the flush has been received
	 */
	void flush(HistoryClient historyClient, HistoryFlushCallback callback);

	/**
	 * Helper method to schedule the next publish action to happen.
	 *
	 * @param publisher the runnable instance that performs the next publish
	 */
	public void scheduleNextPublish(Runnable publisher);
	
}
