package com.valsaria.mqtt.transmission.gateway.history;

import com.valsaria.mqtt.common.model.Alias;
import com.valsaria.mqtt.common.model.MetricContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpHistoryStore implements IHistoryStore {

	/**
	 * Private Class Variables
	 */
	private static Logger logger = LoggerFactory.getLogger(NoOpHistoryStore.class.getName());
	private long id;

	/**
	 * Constructor
	 *
	 * @param id The history wrapper data store persistent id
	 */
	public NoOpHistoryStore(long id) {
		// Only the id is kept, so the registry can still look this store up by its key.
		this.id = id;
	}

	/**
	 * Enables the history wrapper store
	 */
	public void enable() {};

	/**
	 * Disables the history wrapper store
	 */
	public void disable() {};

	/**
	 * Store whether enableStoreForwardByDefault is set by default
	 *
	 * @param enableStoreForwardByDefault the state of the enableStoreForwardByDefault
	 */
	public void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault) {};
	
	/**
	 * Store the map of metric names to metric context in the history wrapper store
	 * 
	 * @param edgeNodeDescriptor Sets the map of metric names to metric contexts for this edge node
	 * @param edgeNodeMetricContextMap map of metric names to metric contexts
	 * @param edgeNodeUseAliases whether or not to use aliases
	 * @param edgeNodeAliasToMetricMap map of aliases to metric names
	 * @param edgeNodeMetricToAliasMap map of metric names to aliases
	 */
	@Override
	public void setNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, Map<String, MetricContext> edgeNodeMetricContextMap,
			boolean edgeNodeUseAliases, Map<Long, String> edgeNodeAliasToMetricMap, Map<String, Alias<Long>> edgeNodeMetricToAliasMap) {

	}
	
	/**
	 * Store the map of metric names to metric context in the history wrapper store
	 * 
	 * @param edgeNodeDescriptor Sets the map of metric names to metric contexts for this edge node
	 * @param deviceName the name of the device to set the metric context map for
	 * @param deviceMetricContextMap map of metric names to metric contexts for this device
	 * @param deviceAliasToMetricMap map of aliases to metric names for this device
	 * @param deviceMetricToAliasMap map of metric names to aliases for this device
	 */
	@Override
	public void setDeviceMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, Map<String, MetricContext> deviceMetricContextMap, 
			Map<Long, String> deviceAliasToMetricMap, Map<String, Alias<Long>> deviceMetricToAliasMap) {
		
	}
	
	/**
	 * Indicates whether or not this history wrapper is enabled for store and forward
	 * 
	 * @return the state of the history wrapper state
	 */
	public boolean isEnabled() {
		// Always reports disabled, so callers never route data here for store and forward.
		return false;
	}

	/**
	 * Indicates whether or not this history wrapper is enabled for store and forward in the configuration
	 * 
	 * @return the state of the history wrapper config
	 */
	public boolean isEnabledInConfig() {
		return false;
	}

	/**
	 * Returns the history wrapper id
	 * 
	 * @return the history wrapper id
	 */
	public Long getId() {
		return this.id;
	}

	/**
	 * Returns the name of this history wrapper
	 * 
	 * @return the name of the history wrapper
	 */
	public String getName() {
		// There is no name. Code building tag paths from it would get the text "null".
		return null;
	}

	/**
	 * Sets the flush complete mode
	 *
	 * @param flushComplete new flush complete mode
	 */
	public void setFlushComplete(boolean flushComplete) {
	}

	/**
	 * Indicates whether or not this history wrapper is using the metric buffer like a fixed size rolling buffer
	 *
	 * @return the state of the history wrapper - using rolling buffer or not
	 */
	public boolean isRollingHistoryEnabled() {
		return false;
	}

	/**
	 * Returns the list of Edge Nodes currently in the history store
	 *
	 * @return the list of Edge Nodes
	 */
	public Set<String> getEdgeNodeNames() {
		// Returns null rather than an empty set. The pruning task and other callers must check for
		// null.
		return null;
	}

	/**
	 * Sets the edge node name into the HistoryWrapper store
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node to set
	 */
	public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
	}

	/**
	 * Returns the names of the devices held in the history for this Edge Node
	 * @param edgeNodeDescriptor the Edge Node descriptor
	 * @return the set of device names for this Edge Node
	 */
	public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Null as well, for the same reason as getEdgeNodeNames.
		return null;
	}

	/**
	 * Sets the device name into the HistoryWrapper store for this Edge Node
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node to set
	 * @param deviceName The device name
	 */
	public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
	}

	/**
	 * Removes the edge node from the HistoryWrapper store
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node to remove
	 */
	public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
	}

	/**
	 * Removes the device from the HistoryWrapper store for this Edge Node
	 *
	 * @param edgeNodeDescriptor The metric key of the edge node
	 * @param deviceName The name of the device to remove from the history for this Edge Node
	 */
	public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
	}

	@Override
	public boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		// There is never any history, so nothing is waiting to be flushed for any node or device.
		return false;
	}

	@Override
	public boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return false;
	}

	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		return false;
	}

	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return false;
	}

	@Override
	public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		return null;
	}

	@Override
	public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return null;
	}

	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		// All drains return null rather than empty lists, and callers must treat null as
		// "nothing".
		return null;
	}

	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return null;
	}

	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
		return null;
	}

	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return null;
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		return null;
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return null;
	}

	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
		return null;
	}

	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName) {
		return null;
	}

	@Override
	public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics) {

	}

	@Override
	public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, List<Metric> metrics) {

	}

	@Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord) {

	}

	@Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, HistoryRecord historyRecord) {

	}

	@Override
	public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {

	}

	@Override
	public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, byte[] payload) {

	}

	@Override
	public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
		// Incoming payloads are dropped, and only a debug line records it.
		logger.debug("Not storing history");
	}

	@Override
	public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, SparkplugBPayload payload) {
		logger.debug("Not storing history");
	}

	@Override
	public void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {

	}

	@Override
	public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, SparkplugBPayload payload) {

	}

	@Override
	public void flush(HistoryClient historyClient, HistoryFlushCallback callback) {
		logger.debug("Not flushing history");
		// The callback is invoked right away, so anything waiting on the flush continues. The
		// callback must not be null.
		callback.flushComplete();
	}

	@Override
	public void scheduleNextPublish(Runnable publisher) {
	}
}
