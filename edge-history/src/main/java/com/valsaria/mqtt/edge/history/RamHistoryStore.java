package com.valsaria.mqtt.edge.history;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volatile history storage implementation
 * All data stored in RAM is lost after a power cycle and upgrade
 */
public class RamHistoryStore extends HistoryStore {
	
	private static Logger logger = LoggerFactory.getLogger(RamHistoryStore.class.getName());

	private static final String MEM_USED_TAG = "Memory Used";
	private static final String MEM_USED_DOCUMENTATION = "Created if the History Store type is In_Memory and shows the memory used since last module restart";
	private static final String MEM_USED_ENGUNITS = "bytes";

	// The history store type
	private static final HistoryStoreType historyStoreType = HistoryStoreType.IN_MEMORY;	

	// Storage monitor period
	private static final long STORAGE_MONITOR_PERIOD = 5l;

	// In-memory metrics data
	private Map<EdgeNodeDescriptor, Map<String, MetricContext>> edgeNodeMetricContextMaps;
	private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;
	private Map<EdgeNodeDescriptor, Map<Long, String>> edgeNodeAliasToMetricMaps;
	private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>> edgeNodeDeviceAliasToMetricMaps;
	private Map<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> edgeNodeMetricQueueMap;
	private Map<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMetricQueueMap;

	// In-memory records data
	private Map<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> edgeNodeRecordQueueMap;
	private Map<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceRecordQueueMap;

	// In-memory message data
	private TreeMap<Long, LinkedBlockingQueue<Message>> messageQueueMap;
	private int messageCount;
	
	// In-memory birth data
	private Map<EdgeNodeDescriptor, SparkplugBPayload> nodeBirthMap;
	private Map<EdgeNodeDescriptor, Map<String, SparkplugBPayload>> deviceBirthMap;
	
	// Storage tracking
	private AtomicLong totalStorageSize = new AtomicLong(0l);

	/**
	 * Constructor
	 *
	 * @param enabledInConfig - if the history store is enabled in the configuration
	 * @param name - name of this history store
	 */
	public RamHistoryStore(HistoryStoreCallback historyStoreCallback, long id, String subId, boolean enabledInConfig, String name, PartitionPeriod partitionPeriod, long maxHistorySizeBytes, 
			int trimmerTaskPeriodMultiplier, long maxHistoryAgeMillis, int flushQuantity, long flushPeriod, boolean rollingHistoryEnabled, long rollingHistoryPruneInterval, int rollingHistoryMaxAge, int rollingHistoryPruneQuantity) {
		super(historyStoreCallback, id, subId, enabledInConfig, name, partitionPeriod, maxHistorySizeBytes, maxHistoryAgeMillis, flushQuantity, flushPeriod, rollingHistoryEnabled, rollingHistoryPruneInterval, 
				rollingHistoryMaxAge, rollingHistoryPruneQuantity,	STORAGE_MONITOR_PERIOD, trimmerTaskPeriodMultiplier);

		// The message map is created only when the store is enabled in config. It is not cleared
		// on disable, so stored messages survive a disable and re-enable.
		if(isEnabledInConfig()) {
			messageQueueMap = new TreeMap<>();
			messageCount = 0;
		}
	}

	/**
	 * Enables the history store
	 */
	@Override
	public void enable() {
		synchronized(super.getLock()) {
			if(!isEnabledInConfig()) {
				logger.debug("The '{}' history store record is disabled in configuration", getName());
				setEnabled(false);
				return;
			}

			if(isEnabled()) {
				logger.debug("The '{}' history store is already enabled", getName());
				return;
			}

			logger.info("Enabling the '{}' history store", getName());

			// All per-node maps are created fresh on each enable, so any history from before a
			// disable is gone. Map-level changes are guarded by the shared lock.
			edgeNodeMetricContextMaps = new ConcurrentHashMap<>();
			edgeNodeDeviceMetricContextMaps = new ConcurrentHashMap<>();
			edgeNodeAliasToMetricMaps = new ConcurrentHashMap<>();
			edgeNodeDeviceAliasToMetricMaps = new ConcurrentHashMap<>();
			edgeNodeMetricQueueMap = new ConcurrentHashMap<>();
			deviceMetricQueueMap = new ConcurrentHashMap<>();
			edgeNodeRecordQueueMap = new ConcurrentHashMap<>();
			deviceRecordQueueMap = new ConcurrentHashMap<>();
			nodeBirthMap = new ConcurrentHashMap<>();
			deviceBirthMap = new ConcurrentHashMap<>();
			
			if(getHistoryStoreCallback() != null) {
				// The memory tag is published as 0 at enable, before the monitor first measures
				// the real size.
				getHistoryStoreCallback().onMetricUpdate(formTagPath(MEM_USED_TAG, getName()), MetricDataType.Int64, 0l, MEM_USED_DOCUMENTATION, MEM_USED_ENGUNITS);
			}

			// The base class is enabled only after the maps exist, so any task it starts finds
			// them ready.
			super.enable();

			setEnabled(true);
			logger.info("The '{}' history store is enabled", getName());
		}
	}

	/**
	 * Disables the history store.
	 */
	@Override
	public void disable() {
		synchronized(super.getLock()) {
			logger.info("Disabling '{}' RAM history store", getName());

			// The base class is disabled before the maps are dropped, so its tasks stop before the
			// maps become null.
			super.disable();
			
			// These are set to null rather than cleared. Every method that touches them must check
			// isEnabled first, or it will throw on a null map.
			edgeNodeMetricContextMaps = null;
			edgeNodeDeviceMetricContextMaps = null;
			edgeNodeAliasToMetricMaps = null;
			edgeNodeDeviceAliasToMetricMaps = null;
			edgeNodeMetricQueueMap = null;
			deviceMetricQueueMap = null;
			edgeNodeRecordQueueMap = null;
			deviceRecordQueueMap = null;
			nodeBirthMap = null;
			deviceBirthMap = null;
			
			setEnabled(false);
		}
	}
	
	/**
	 * Sets the Node Metric Context Map for an Edge Node within the History Store 
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param metricContextMap - the metric context map
	 * @param useAliases - whether aliases are used
	 * @param aliasToMetricMap - the alias to metric map
	 * @param metricToAliasMap - the metric to alias map
	 */
	@Override
	public void setNodeMetricContextMap(
			EdgeNodeDescriptor edgeNodeDescriptor, 
			Map<String, MetricContext> metricContextMap, 
			boolean useAliases,
			Map<Long, String> aliasToMetricMap, 
			Map<String, Alias<Long>> metricToAliasMap) {
		
		synchronized(super.getLock()) {
			if(isEnabled()) {
				logger.debug("Setting Node MetricContextMap for {} :: {} :: {}", edgeNodeDescriptor, metricContextMap, aliasToMetricMap);
				// A null or empty map leaves the previously stored map in place instead of erasing
				// it.
				if(metricContextMap != null && !metricContextMap.isEmpty()) {
					edgeNodeMetricContextMaps.put(edgeNodeDescriptor, metricContextMap);
				}
				if(aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
					edgeNodeAliasToMetricMaps.put(edgeNodeDescriptor, aliasToMetricMap);
				}
				// The alias setting is shared by the whole store, so the last node to call this
				// sets it for everyone.
				setUseAliases(useAliases);
				// Creates empty metric and record table maps so the node appears in
				// getEdgeNodeDescriptors before any data arrives.
				ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
				ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
			} else {
				logger.debug("Not setting edgeNodeMetricContextMap for {} :: {}", edgeNodeDescriptor, metricContextMap);
			}
		}
	}
	
	/**
	 * Sets the Device Metric Context Map for a Device within the History Store 
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @param metricContextMap - the metric context map
	 * @param aliasToMetricMap - the alias to metric map
	 * @param metricToAliasMap - the metric to alias map
	 */
	@Override
	public void setDeviceMetricContextMap(
			EdgeNodeDescriptor edgeNodeDescriptor,
			String deviceId,
			Map<String, MetricContext> metricContextMap,
			Map<Long, String> aliasToMetricMap, 
			Map<String, Alias<Long>> metricToAliasMap) {

		synchronized(super.getLock()) {
			if(isEnabled()) {
				logger.debug("Setting Device MetricContextMap for {}/{} :: {} :: {}", edgeNodeDescriptor, deviceId, metricContextMap, aliasToMetricMap);
				// Contexts and aliases are keyed by the device descriptor, while the queue maps
				// are keyed by the raw device id.
				DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
	
				Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = edgeNodeDeviceMetricContextMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());
				// Empty or null maps keep the device's earlier registration unchanged.
				if(metricContextMap != null && !metricContextMap.isEmpty()) {
					deviceMetricContextMap.put(deviceDescriptor, metricContextMap);
				}
	
				Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());
				if(aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
					deviceAliasToMetricMap.put(deviceDescriptor, aliasToMetricMap);
				}
				
				ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
				ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
				ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
				ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
			}else {
				logger.debug("Not setting deviceMetricContextMap for {} :: {} :: {}", edgeNodeDescriptor, deviceId, metricContextMap);
			}
		}
	}

	/**
	 * Returns the type of this history store
	 *
	 * @return the history store type
	 */
	public HistoryStoreType getType() {
		return historyStoreType;
	}

	/**
	 * Determines edge node names registered with the history store
	 *
	 * @return the edge node names registered with the history store
	 */
	@Override
	public Set<EdgeNodeDescriptor> getEdgeNodeDescriptors() {
		synchronized(super.getLock()) {
			if(isEnabled()) {
				logger.trace("Returning Edge Node names: {}", edgeNodeMetricQueueMap.keySet());
				// This is a live view of the map's keys, so it changes as nodes are added or
				// removed.
				return edgeNodeMetricQueueMap.keySet();
			} else {
				return Collections.emptySet();
			}
		}
	}

	/**
	 * Sets the name of an edge node in the history store
	 *
	 * @param edgeNodeDescriptor edge node name
	 */
	@Override
	public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		logger.trace("Adding Edge Node: {}", edgeNodeDescriptor);
		// Only the metric table map is created here. The record table map appears on the first
		// record access.
		ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
	}

	/**
	 * Removes the name of an edge node in the history store.  Metrics are
	 * no longer saved with the edge node.
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 */
	@Override
	public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Removing a node drops its queued metrics and records. Its contexts, aliases and births
		// are kept.
		unregisterEdgeNode(edgeNodeDescriptor);
		unregisterRecordEdgeNode(edgeNodeDescriptor);
	}

	/**
	 * Determines device names registered with an edge node at the history store
	 *
	 * @param edgeNodeDescriptor edge node name
	 * @return the device names registered with the edge node at the history store
	 */
	@Override
	public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			if(isEnabled() && deviceMetricQueueMap.containsKey(edgeNodeDescriptor)) {
				logger.trace("Returning Device names: {}", deviceMetricQueueMap.get(edgeNodeDescriptor).keySet());
				// A live key view, sorted by device id because the per-node device map is a
				// TreeMap.
				return deviceMetricQueueMap.get(edgeNodeDescriptor).keySet();
			} else {
				return Collections.emptySet();
			}
		}
	}

	/**
	 * Sets the name of device at the history store.  Metrics are
	 * retained for this device.
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 */
	@Override
	public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		logger.trace("Adding Device: {}/{}", edgeNodeDescriptor, deviceId);
		// Only the metric table map is created here. The device's record map appears on first
		// record access.
		ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
	}

	/**
	 * Removes the name of device at the history store.  Metrics are
	 * no longer saved with this device.
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 */
	@Override
	public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// The device's queued metrics and records are discarded, and the per-node map remains even
		// if it becomes empty.
		unregisterDevice(edgeNodeDescriptor, deviceId);
		unregisterRecordDevice(edgeNodeDescriptor, deviceId);
	}

	/**
	 * Determines if an edge node has any entries in the history store
	 *
	 * @param edgeNodeDescriptor edge node name
	 * @return true if the edge node has metrics, otherwise false
	 */
	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		boolean ret = false;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				if(edgeNodeMetricQueueMap.containsKey(edgeNodeDescriptor)) {
					// True when any table exists, even an empty one. Fully drained tables are
					// removed, but trimming can leave empty ones behind.
					ret = !edgeNodeMetricQueueMap.get(edgeNodeDescriptor).isEmpty();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the number of metrics in the history for an edge node
	 *
	 * @param edgeNodeDescriptor edge node name
	 * @return the number of metrics in the history
	 */
	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		int count = 0;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				if(edgeNodeMetricQueueMap.containsKey(edgeNodeDescriptor)) {
					Iterator<LinkedBlockingQueue<String>> queues = edgeNodeMetricQueueMap.get(edgeNodeDescriptor).values().iterator();
					while(queues.hasNext()) {
						LinkedBlockingQueue<String> queue = queues.next();
						count += queue.size();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Determines if a device has any entries in the history store
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return true if the device has metrics, otherwise false
	 */
	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		boolean ret = false;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				// As with the node version, this counts tables, not items, so an empty leftover
				// table still reports history.
				if(deviceMetricQueueMap.containsKey(edgeNodeDescriptor) && deviceMetricQueueMap.get(edgeNodeDescriptor).containsKey(deviceId)) {
					if(!deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).isEmpty()) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the number of metrics in the history for a device
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return the number of metrics in the history
	 */
	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		int count = 0;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				if(deviceMetricQueueMap.containsKey(edgeNodeDescriptor) && deviceMetricQueueMap.get(edgeNodeDescriptor).containsKey(deviceId)) {
					if(!deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).isEmpty()) {
						Iterator<LinkedBlockingQueue<String>> queues = deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).values().iterator();
						while(queues.hasNext()) {
							LinkedBlockingQueue<String> queue = queues.next();
							count += queue.size();
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Determines if an edge node has any records in the history store
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @return true if the edge node has records, otherwise false
	 */
	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		boolean ret = false;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				if(edgeNodeRecordQueueMap.containsKey(edgeNodeDescriptor)) {
					// Counts tables. drainNextRecord removes emptied tables, so in normal flushing
					// this matches whether any record is left.
					ret = !edgeNodeRecordQueueMap.get(edgeNodeDescriptor).isEmpty();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the number of records in the history for an edge node
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @return the number of records in the history
	 */
	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		int count = 0;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				if(edgeNodeRecordQueueMap.containsKey(edgeNodeDescriptor)) {
					Iterator<LinkedBlockingQueue<String>> queues = edgeNodeRecordQueueMap.get(edgeNodeDescriptor).values().iterator();
					while(queues.hasNext()) {
						LinkedBlockingQueue<String> queue = queues.next();
						count += queue.size();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Determines if a device has any archived records in the history store
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return true if the device has records, otherwise false
	 */
	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		boolean ret = false;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				// Same table-based test as for node records.
				if(deviceRecordQueueMap.containsKey(edgeNodeDescriptor) && deviceRecordQueueMap.get(edgeNodeDescriptor).containsKey(deviceId)) {
					if(!deviceRecordQueueMap.get(edgeNodeDescriptor).get(deviceId).isEmpty()) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the number of records in the history for a device
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return the number of records in the history
	 */
	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		int count = 0;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				if(deviceRecordQueueMap.containsKey(edgeNodeDescriptor) && deviceRecordQueueMap.get(edgeNodeDescriptor).containsKey(deviceId)) {
					if(!deviceRecordQueueMap.get(edgeNodeDescriptor).get(deviceId).isEmpty()) {
						Iterator<LinkedBlockingQueue<String>> queues = deviceRecordQueueMap.get(edgeNodeDescriptor).get(deviceId).values().iterator();
						while(queues.hasNext()) {
							LinkedBlockingQueue<String> queue = queues.next();
							count += queue.size();
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Gets the last known EdgeNode Birth publish for the Edge Node
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @return
	 * 		the serialized NBIRTH publish payload
	 */
	@Override
	public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		SparkplugBPayload birthPayload = nodeBirthMap.get(edgeNodeDescriptor);
		if(birthPayload != null) {
			try {
				logger.trace("Getting EdgeNode Birth for {}", edgeNodeDescriptor);
				// The birth is re-encoded from the decoded payload on each call, using the current
				// encoder setting, so the returned bytes can differ from the stored input. An
				// encode failure returns null, just as a missing birth does.
				return CirrusSparkplugUtil.encodePayload(birthPayload, isUseCirrusEncoder(), false);
			} catch (Exception e) {
				logger.warn("Failed to get EdgeNode Birth for {}", edgeNodeDescriptor, e);
				return null;
			} 
		} else {
			return null;
		}
	}

	/**
	 * Gets the last known Device Birth publish for the Device
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return
	 * 		the serialized DBIRTH publish payload
	 */
	@Override
	public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		Map<String, SparkplugBPayload> deviceBirths = deviceBirthMap.get(edgeNodeDescriptor);
		if(deviceBirths != null) {
			try {
				logger.trace("Getting Device Birth for {}/{}", edgeNodeDescriptor, deviceId);
				// Returns null both when the device has no stored birth and when encoding fails.
				return deviceBirths.get(deviceId) != null ? CirrusSparkplugUtil.encodePayload(deviceBirths.get(deviceId), isUseCirrusEncoder(), false) : null;
			} catch (Exception e) {
				logger.warn("Failed to get Device Birth for {}/{}", edgeNodeDescriptor, deviceId, e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns all of the edge node metrics and delete them from the history store
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @return a list of metrics
	 */
	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		ArrayList<String> jsonMetrics = new ArrayList<>();
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					// The table map is created before the lookup, so a null is not expected
					// afterwards.
					ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeMetricQueueMap, edgeNodeDescriptor);
					if(queueMap != null) {
						// Concatenate the data to send - drain into the list
						Iterator<Map.Entry<Long, LinkedBlockingQueue<String>>> it = queueMap.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<Long, LinkedBlockingQueue<String>> entry = it.next();
							entry.getValue().drainTo(jsonMetrics);
							// Remove the table
							logger.debug("Removing Edge Node table '{}' for {} after draining all metrics", entry.getKey(), edgeNodeDescriptor);
							it.remove();
						}
					} else {
						logger.warn("The queueMap is null while trying to drain all metrics for {}/{}", edgeNodeDescriptor);
					}
				} catch(Exception e) {
					logger.error("Failed to drain all edge node metrics", e);
				}
			}
		}
		
		return json2Metrics(jsonMetrics);
	}

	/**
	 * Returns all of the device metrics and delete them from the history store
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @param deviceId - the device id
	 * @return a list of metrics
	 */
	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		ArrayList<String> jsonMetrics = new ArrayList<>();

		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					logger.debug("Draining all metrics for {}/{}", edgeNodeDescriptor, deviceId);
					ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceMetricQueueMap, edgeNodeDescriptor, deviceId);
					if(queueMap != null) {
						// Concatenate the data to send - drain into the list
						Iterator<Map.Entry<Long, LinkedBlockingQueue<String>>> it = queueMap.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<Long, LinkedBlockingQueue<String>> entry = it.next();
							entry.getValue().drainTo(jsonMetrics);
							logger.debug("Removing Device table '{}' for {}/{} after draining all metrics", entry.getKey(), edgeNodeDescriptor, deviceId);
							it.remove();
						}
					} else {
						logger.warn("The queueMap is null while trying to drain all metrics for {}/{}", edgeNodeDescriptor, deviceId);
					}
				} catch(Exception e) {
					logger.error("Failed to drain all device metrics", e);
				}
			}
		}
		
		return json2Metrics(jsonMetrics);
	}

	/**
	 * Returns the configured number of edge node metrics and deletes them from the history store.
	 * The flush quantity is specified by the getFlushQuantity() method.
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @return a list of metrics
	 */
	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		return drainMetrics(edgeNodeDescriptor, getFlushQuantity());
	}

	/**
	 * Returns up to quantity edge node metrics and delete them from the history store
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @param quantity max number of metrics to drain from the history store
	 * @return a list of metrics
	 */
	@Override
	protected List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int quantity) {
		ArrayList<String> jsonMetrics = new ArrayList<>();

		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					logger.trace("Attempting to drain {} metrics for {}", quantity, edgeNodeDescriptor);
					ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeMetricQueueMap, edgeNodeDescriptor);
					// Concatenate the data to send - drain into the list
					int drained = 0;
					if(queueMap != null) {
						// Tables are visited in ascending period-key order, so the oldest data
						// drains first. A table is removed only once it has been emptied. When the
						// quota is reached, the loop breaks before removal, so a partly drained
						// table stays in place. For example, with quantity 5 and tables of 3 and 4
						// items, the first table is drained and removed, 2 items are taken from
						// the second, and the second table is kept with 2 left. With quantity 0,
						// the first drainTo takes nothing, drained equals quantity at once, and
						// nothing is removed.
						Iterator<Map.Entry<Long, LinkedBlockingQueue<String>>> it = queueMap.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<Long, LinkedBlockingQueue<String>> entry = it.next();
							drained += entry.getValue().drainTo(jsonMetrics, (quantity - drained));
							if(drained == quantity) {
								break;
							}
							// Remove the table
							logger.debug("Removing Edge Node table '{}' for {} after draining metrics", entry.getKey(), edgeNodeDescriptor);
							it.remove();
						}
					} else {
						logger.warn("The queueMap is null while trying to drain metrics for {}", edgeNodeDescriptor);
					}
				} catch(Exception e) {
					logger.error("Failed to drain edge node metrics", e);
				}
			}
		}

		return json2Metrics(jsonMetrics);
	}

	/**
	 * Returns the configured number of device metrics and deletes them from the history store.
	 * The flush quantity is specified by the getFlushQuantity() method.
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @return a list of metrics
	 */
	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		return drainMetrics(edgeNodeDescriptor, deviceId, getFlushQuantity());
	}

	/**
	 * Returns up to quantity device metrics and delete them from the history store
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @param quantity max number of metrics to drain from the history store
	 * @return a list of metrics
	 */
	@Override
	protected List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int quantity) {
		ArrayList<String> jsonMetrics = new ArrayList<>();

		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					logger.trace("Attempting to drain {} metrics for {}/{}", quantity, edgeNodeDescriptor, deviceId);
					ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceMetricQueueMap, edgeNodeDescriptor, deviceId);
					// Concatenate the data to send - drain into the list
					int drained = 0;
					if(queueMap != null) {
						// This uses the same quota rule as the edge node drain. Fully drained
						// tables are removed, and the table that reaches the quota is kept with
						// whatever is left in it.
						Iterator<Map.Entry<Long, LinkedBlockingQueue<String>>> it = queueMap.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<Long, LinkedBlockingQueue<String>> entry = it.next();
							drained += entry.getValue().drainTo(jsonMetrics, (quantity - drained));
							if(drained == quantity) {
								break;
							}
							// Remove the table
							logger.debug("Removing Device table '{}' for {}/{} after draining all metrics", entry.getKey(), edgeNodeDescriptor, deviceId);
							it.remove();
						}
					} else {
						logger.warn("The queueMap is null while trying to drain metrics for {}/{}", edgeNodeDescriptor, deviceId);
					}
				} catch(Exception e) {
					logger.error("Failed to drain device metrics", e);
				}
			}
		}

		return json2Metrics(jsonMetrics);
	}

	/**
	 * Returns all of the edge node records and delete them from the history store
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @return the list of records
	 */
	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
		ArrayList<String> jsonMetrics = new ArrayList<>();
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeRecordQueueMap, edgeNodeDescriptor);
					if(queueMap != null) {
						// Concatenate the data to send - drain into the list
						Iterator<Map.Entry<Long, LinkedBlockingQueue<String>>> it = queueMap.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<Long, LinkedBlockingQueue<String>> entry = it.next();
							entry.getValue().drainTo(jsonMetrics);
							// Remove the table
							logger.debug("Removing Edge Node Record table '{}' for {} after draining all records", entry.getKey(), edgeNodeDescriptor);
							it.remove();
						}
					} else {
						logger.warn("The queueMap is null while trying to drain all records for {}/{}", edgeNodeDescriptor);
					}
				} catch(Exception e) {
					logger.error("Failed to drain all edge node records", e);
				}
			}
		}
		return json2HistoryRecords(jsonMetrics);
	}

	/**
	 * Returns all of the device records and delete them from the history store
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @return the list of records
	 */
	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		ArrayList<String> jsonMetrics = new ArrayList<>();
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceRecordQueueMap, edgeNodeDescriptor, deviceId);
					if(queueMap != null) {
						// Concatenate the data to send - drain into the list
						Iterator<Map.Entry<Long, LinkedBlockingQueue<String>>> it = queueMap.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<Long, LinkedBlockingQueue<String>> entry = it.next();
							entry.getValue().drainTo(jsonMetrics);
							// Remove the table
							logger.debug("Removing Device Record table '{}' for {}/{} after draining all records", entry.getKey(), edgeNodeDescriptor, deviceId);
							it.remove();
						}
					} else {
						logger.warn("The queueMap is null while trying to drain records for {}/{}", edgeNodeDescriptor, deviceId);
					}
				} catch(Exception e) {
					logger.error("Failed to drain all device records", e);
				}
			}
		}
		return json2HistoryRecords(jsonMetrics);
	}

	/**
	 * Returns a single edge node record and delete it from the history store
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @return a record
	 */
	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
		HistoryRecord historyRecord = null;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeRecordQueueMap, edgeNodeDescriptor);
					// Take the oldest record from the oldest table
					if(queueMap != null && !queueMap.isEmpty()) {
						// Only the oldest table's head record is taken. Emptying that table
						// removes its key, so the next call moves to the following period.
						Map.Entry<Long, LinkedBlockingQueue<String>> entry = queueMap.firstEntry();
						// A record whose JSON fails to parse yields null, but it is still removed
						// from the queue.
						historyRecord = json2HistoryRecord(entry.getValue().poll());
						// Remove the table if it is now empty
						if(entry.getValue().isEmpty()) {
							edgeNodeRecordQueueMap.get(edgeNodeDescriptor).remove(entry.getKey());
						}
					} else {
						logger.debug("The queueMap is null or empty while trying to drain next record for {}", edgeNodeDescriptor);
					}
				} catch(Exception e) {
					logger.error("Failed to poll edge node record", e);
				}
			}
		}
		return historyRecord;
	}

	/**
	 * Returns a single device history record and delete it from the history store
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return a record
	 */
	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		HistoryRecord historyRecord = null;
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceRecordQueueMap, edgeNodeDescriptor, deviceId);
					// Take the oldest record from the oldest table
					if(queueMap != null && !queueMap.isEmpty()) {
						// Same as the node path: take the head of the oldest device table and drop
						// the table once it is empty.
						Map.Entry<Long, LinkedBlockingQueue<String>> entry = queueMap.firstEntry();
						historyRecord = json2HistoryRecord(entry.getValue().poll());
						// Remove the table if it is now empty
						if(entry.getValue().isEmpty()) {
							deviceRecordQueueMap.get(edgeNodeDescriptor).get(deviceId).remove(entry.getKey());
						}
					} else {
						logger.debug("The queueMap is null or empty while trying to drain next record for {}/{}", edgeNodeDescriptor, deviceId);
					}
				} catch(Exception e) {
					logger.error("Failed to poll device node record", e);
				}
			}
		}
		
		return historyRecord;
	}

	/**
	 * Returns edge node metrics to the history store.
	 * Intended solely for usage when a publish event fails so the returned messages will be flushed again later
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @param metrics the list of metrics to return
	 * @param date specify the date used to bucket the metrics in case the partition period changed
	 */
	@Override
	public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date date)  {
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					logger.trace("Returning {} Edge Node Metrics to Edge Node {}", metrics.size(), edgeNodeDescriptor);
					ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeMetricQueueMap, edgeNodeDescriptor);
					Map.Entry<Long, LinkedBlockingQueue<String>> entry = null;
					// When there is no table to put the metrics into, one is made for the supplied
					// date, which matters if the partition period has changed since the drain.
					if(queueMap != null && !queueMap.isEmpty()) {
						entry = queueMap.firstEntry();
					} else {
						entry = getOrCreateQueue(edgeNodeMetricQueueMap, edgeNodeDescriptor, date);
					}
					// Create a new queue, add the removed element, and drain the original messages into the new queue
					Long periodIndex = entry.getKey();
					LinkedBlockingQueue<String> originalQueue = entry.getValue();
					LinkedBlockingQueue<String> newQueue = new LinkedBlockingQueue<String>();
					newQueue.addAll(metrics2Json(metrics));
					originalQueue.drainTo(newQueue);
					edgeNodeMetricQueueMap.get(edgeNodeDescriptor).put(periodIndex, newQueue);
				} catch(Exception e) {
					logger.error("Failed to reinsert edge node metrics", e);
				}
			}
		}

	}

	/**
	 * Returns device metrics to the history store.
	 * Intended solely for usage when a publish event fails so the returned messages will be flushed again later
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @param deviceId the device id
	 * @param metrics the list of metrics to return
	 * @param date specify the date used to bucket the metrics in case the partition period changed
	 */
	@Override
	public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date)  {
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					logger.trace("Returning {} TransmissionDevice Metrics to Edge Node/TransmissionDevice {}/{}", metrics.size(), edgeNodeDescriptor, deviceId);
					ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceMetricQueueMap, edgeNodeDescriptor, deviceId);
					Map.Entry<Long, LinkedBlockingQueue<String>> entry = null;
					if(queueMap != null && !queueMap.isEmpty()) {
						entry = queueMap.firstEntry();
					} else {
						entry = getOrCreateQueue(deviceMetricQueueMap, edgeNodeDescriptor, deviceId, date);
					}
					// Create a new queue, add the removed element, and drain the original messages into the new queue
					Long periodIndex = entry.getKey();
					LinkedBlockingQueue<String> originalQueue = entry.getValue();
					LinkedBlockingQueue<String> newQueue = new LinkedBlockingQueue<String>();
					newQueue.addAll(metrics2Json(metrics));
					originalQueue.drainTo(newQueue);
					deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).put(periodIndex, newQueue);
				} catch(Exception e) {
					logger.error("Failed to reinsert device metrics", e);
				}
			}
		}
	}

	/**
	 * Returns an edge node record to the history store.
	 * Intended solely for usage when a publish fails so it can be tried again
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param historyRecord - the history record to return
	 * @param date used to bucket this record
	 */
	@Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord, Date date) {
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeRecordQueueMap, edgeNodeDescriptor);
					Map.Entry<Long, LinkedBlockingQueue<String>> entry = null;
					if(queueMap != null && !queueMap.isEmpty()) {
						entry = queueMap.firstEntry();
					} else {
						entry = getOrCreateQueue(edgeNodeRecordQueueMap, edgeNodeDescriptor, date);
					}
					// Create a new queue, add the removed element, and drain the original messages into the new queue
					Long periodIndex = entry.getKey();
					LinkedBlockingQueue<String> originalQueue = entry.getValue();
					LinkedBlockingQueue<String> newQueue = new LinkedBlockingQueue<String>();
					newQueue.add(historyRecord2Json(historyRecord));
					originalQueue.drainTo(newQueue);
					edgeNodeRecordQueueMap.get(edgeNodeDescriptor).put(periodIndex, newQueue);
				} catch(Exception e) {
					logger.error("Failed to reinsert edge node history record", e);
				}
			}
		}
	}

	/**
	 * Returns a device record to the history store.
	 * Intended solely for usage when a publish fails so it can be tried again
	 *
	 * @param edgeNodeDescriptor edge node id
	 * @param deviceId - the device id
	 * @param historyRecord - the history record to return
	 * @param date used to bucket this record
	 */
	@Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord, Date date) {
		synchronized(super.getLock()) {
			if(isEnabled()) {
				try {
					ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
					TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceRecordQueueMap, edgeNodeDescriptor, deviceId);
					Map.Entry<Long, LinkedBlockingQueue<String>> entry = null;
					if(queueMap != null && !queueMap.isEmpty()) {
						entry = queueMap.firstEntry();
					} else {
						entry = getOrCreateQueue(deviceRecordQueueMap, edgeNodeDescriptor, deviceId, date);
					}
					// Create a new queue, add the removed element, and drain the original messages into the new queue
					Long periodIndex = entry.getKey();
					LinkedBlockingQueue<String> originalQueue = entry.getValue();
					LinkedBlockingQueue<String> newQueue = new LinkedBlockingQueue<String>();
					newQueue.add(historyRecord2Json(historyRecord));
					originalQueue.drainTo(newQueue);
					deviceRecordQueueMap.get(edgeNodeDescriptor).get(deviceId).put(periodIndex, newQueue);
				} catch(Exception e) {
					logger.error("Failed to reinsert device history record", e);
				}
			}
		}
	}

	/**
	 * Stores the last EdgeNode Birth
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param payload - the birth payload
	 */
	@Override
	public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {
		try {
			// The payload is decoded with a null second argument. Any decode failure is logged,
			// and the previous birth stays stored.
			SparkplugBPayload sparkplugBPayload = CirrusSparkplugUtil.decodePayload(payload, null);
			// The map form of the payload is given to the birth duplicate filter, while the
			// decoded payload itself is what getEdgeNodeBirth encodes later.
			SparkplugBPayloadMap sparkplugBPayloadMap = new SparkplugBPayloadMap(sparkplugBPayload.getTimestamp(),
					sparkplugBPayload.getMetrics(), sparkplugBPayload.getSeq(), sparkplugBPayload.getUuid(), sparkplugBPayload.getBody());
			nodeBirthMap.put(edgeNodeDescriptor, sparkplugBPayload);
			BirthDupFilter.getInstance().addEdgeNodeBirth(edgeNodeDescriptor, sparkplugBPayloadMap);
			logger.trace("Stored EdgeNode Birth for {}", edgeNodeDescriptor);
		} catch (Exception e) {
			logger.warn("Failed to store EdgeNode Birth for {}", edgeNodeDescriptor, e);
		}				
	}

	/**
	 * Stores the last Device Birth
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @param payload - the birth payload
	 */
	@Override
	public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload) {
		try {
			SparkplugBPayload sparkplugBPayload = CirrusSparkplugUtil.decodePayload(payload, null);
			SparkplugBPayloadMap sparkplugBPayloadMap = new SparkplugBPayloadMap(sparkplugBPayload.getTimestamp(),
					sparkplugBPayload.getMetrics(), sparkplugBPayload.getSeq(), sparkplugBPayload.getUuid(), sparkplugBPayload.getBody());
			// A missing device map is created here and written back below, so the device's first
			// birth registers the edge node in deviceBirthMap.
			Map<String, SparkplugBPayload> deviceMap = deviceBirthMap.get(edgeNodeDescriptor);
			if(deviceMap == null) {
				deviceMap = new ConcurrentHashMap<>();
			}
			deviceMap.put(deviceId, sparkplugBPayload);
			BirthDupFilter.getInstance().addDeviceBirth(edgeNodeDescriptor, deviceId, sparkplugBPayloadMap);
			deviceBirthMap.put(edgeNodeDescriptor, deviceMap);
			logger.trace("Stored Device Birth for {}/{}", edgeNodeDescriptor, deviceId);
		} catch (Exception e) {
			logger.warn("Failed to store Device Birth for {}/{}", edgeNodeDescriptor, deviceId, e);
		}				
	}

	/**
	 * Used to clear the EdgeNode Birth if needed
	 * @param edgeNodeDescriptor - the edge node descriptor
	 */
	@Override
	public void clearEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		try {
			nodeBirthMap.remove(edgeNodeDescriptor);
			logger.trace("Cleared the EdgeNode Birth for {}", edgeNodeDescriptor);
		} catch (Exception e) {
			logger.warn("Failed to clear the EdgeNode Birth for {}", edgeNodeDescriptor, e);
		}				
	}

	/**
	 * Used to clear the Device Birth if needed
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 */
	@Override
	public void clearDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		try {
			Map<String, SparkplugBPayload> deviceMap = deviceBirthMap.get(edgeNodeDescriptor);
			// Clearing a birth for an unknown edge node still registers an empty device map for
			// it.
			if(deviceMap == null) {
				deviceMap = new ConcurrentHashMap<>();
			}
			deviceMap.remove(deviceId);
			deviceBirthMap.put(edgeNodeDescriptor, deviceMap);
			logger.trace("Cleared the Device Birth for {}/{}", edgeNodeDescriptor, deviceId);
		} catch (Exception e) {
			logger.warn("Failed to clear the Device Birth for {}/{}", edgeNodeDescriptor, deviceId, e);
		}				
	}

	/**
	 * Stores edge node metric history from a payload
	 * @param edgeNodeDescriptor edge node id
	 * @param payload the payload containing the metrics to store
	 */
	@Override
	public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
		synchronized(super.getLock()) { 
			// A payload with a null or empty metric list stores nothing. A null payload is not
			// checked and fails on getMetrics.
			if(isEnabled() && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
				List<Metric> metricsToStore = new ArrayList<>();
				payload.getMetrics().forEach(metric -> {
					String metricName = getMetricName(metric, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
					logger.trace("For {}: metricName={} with edgeNodeAliasToMetricMaps={}", edgeNodeDescriptor, metricName, edgeNodeAliasToMetricMaps);
					Map<String, MetricContext> edgeNodeMetricContextMap = edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
					MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;
					StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
					logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor, metricName, storeForwardEnabled);
					// Check if this metric should be stored
					if(storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
						// The historical flag is set on the caller's metric object before
						// filtering, so it stays set even if the filter rejects the metric.
						metric.setHistorical(true);
						// A null result from the birth duplicate filter means this value is not
						// stored. Only non-null results are collected.
						Metric metricToStore = BirthDupFilter.getInstance().filterMetric(edgeNodeDescriptor, metricName, metric);
						if (metricToStore != null) {
							logger.trace("Storing historical node metric: {} :: {} -> {}: {}", metricName, metricToStore.getTimestamp(), metricToStore.getTimestamp().getTime(), metricToStore.getValue());
							metricsToStore.add(metricToStore);
						} else {
							logger.trace("No metric to store yet for {}: {}", edgeNodeDescriptor, metricName);
						}
					} else {
						logger.trace("Not storing non-historical metric: {}", metricName);
						if(logger.isTraceEnabled()) {
							logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
							logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
							logger.trace("edgeNodeMetricContextMap is {}", edgeNodeMetricContextMap == null ? "null" : "NOT null");
						}
					}
				});
				// All accepted metrics from one payload are inserted as a single batch. An empty
				// batch only makes sure the node's table map exists.
				insertEdgeNodeMetrics(edgeNodeDescriptor, metricsToStore);
			}
		}
	}
	
	/**
	 * Stores a single edge node metric in the history
	 * @param edgeNodeDescriptor edge node id
	 * @param metric the metric to store
	 */
	@Override
	public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, Metric metric) {
		synchronized(super.getLock()) { 
			if(isEnabled() && metric != null) {
				List<Metric> metricsToStore = new ArrayList<>();
				String metricName = getMetricName(metric, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
				logger.trace("For {}: metricName={} with edgeNodeAliasToMetricMaps={}", edgeNodeDescriptor, metricName, edgeNodeAliasToMetricMaps);
				Map<String, MetricContext> edgeNodeMetricContextMap = edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
				MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;
				StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
				logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor, metricName, storeForwardEnabled);
				if(storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
					metric.setHistorical(true);
					Metric metricToStore = BirthDupFilter.getInstance().filterMetric(edgeNodeDescriptor, metricName, metric);
					if (metricToStore != null) {
						logger.trace("Storing historical node metric: {} :: {} -> {}: {}", metricName, metricToStore.getTimestamp(), metricToStore.getTimestamp().getTime(), metricToStore.getValue());
						metricsToStore.add(metricToStore);
					} else {
						logger.trace("No metric to store yet for {}: {}", edgeNodeDescriptor, metricName);
					}
				} else {
					logger.trace("Not storing non-historical metric: {}", metricName);
					if(logger.isTraceEnabled()) {
						logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
						logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
						logger.trace("edgeNodeMetricContextMap is {}", edgeNodeMetricContextMap == null ? "null" : "NOT null");
					}
				}
				insertEdgeNodeMetrics(edgeNodeDescriptor, metricsToStore);
			}
		}
	}

	/**
	 * Stores device metric history from a payload
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @param payload the payload containing the metrics to store
	 */
	@Override
	public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
		synchronized(super.getLock()) {
			if(isEnabled() && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
				List<Metric> metricsToStore = new ArrayList<>();
				payload.getMetrics().forEach(metric -> {
					DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
					// Device metric names are resolved through the device's own alias map. The
					// node-level alias map is only logged here.
					Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
					Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
					String metricName = getMetricName(metric, aliasToMetricMap);
					logger.trace("For {}/{}: metricName={} with edgeNodeAliasToMetricMaps={}", edgeNodeDescriptor, deviceId, metricName, edgeNodeAliasToMetricMaps);
					Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
					Map<String, MetricContext> metricContextMap= deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
					MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;
					StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
					logger.trace("Store and forward status for {}/{} :: {} is: {}", edgeNodeDescriptor, deviceId, metricName, storeForwardEnabled);
					// Devices follow the same store-and-forward rule as nodes: TRUE, or DEFAULT
					// with the store-by-default setting on.
					if(storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
						metric.setHistorical(true);
						Metric metricToStore = BirthDupFilter.getInstance().filterMetric(edgeNodeDescriptor, deviceId, metricName, metric);
						if (metricToStore != null) {
							logger.trace("Storing historical device metric: {} :: {} -> {}: {}", metricName, metricToStore.getTimestamp(), metricToStore.getTimestamp().getTime(), metricToStore.getValue());
							metricsToStore.add(metricToStore);
						} else {
							logger.trace("No metric to store yet for {}/{}: {}", edgeNodeDescriptor, deviceId, metricName);
						}
					} else {
						if(logger.isTraceEnabled()) {
							logger.trace("Not storing non-historical metric: {}", metricName);
							logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
							logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
							logger.trace("metricContextMap is {}", metricContextMap == null ? "null" : "NOT null");
							logger.trace("deviceMetricContextMap is {}", deviceMetricContextMap == null ? "null" : "NOT null");
							logger.trace("aliasToMetricMap is {}", aliasToMetricMap == null ? "null" : "NOT null");
							logger.trace("deviceAliasToMetricMap is {}", deviceAliasToMetricMap == null ? "null" : "NOT null");
						}
					}
				});
				insertDeviceMetrics(edgeNodeDescriptor, deviceId, metricsToStore);
			}
		}
	}

	/**
	 * Stores a single device metric in the history
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @param metric the metric to store
	 */
	@Override
	public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Metric metric) {
		synchronized(super.getLock()) {
			if(isEnabled() && metric != null) {
				List<Metric> metricsToStore = new ArrayList<>();
				DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
				Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
				Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
				String metricName = getMetricName(metric, aliasToMetricMap);
				logger.trace("For {}/{}: metricName={} with edgeNodeAliasToMetricMaps={}", edgeNodeDescriptor, deviceId, metricName, edgeNodeAliasToMetricMaps);
				Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
				Map<String, MetricContext> metricContextMap= deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
				MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;
				StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
				logger.trace("Store and forward status for {}/{} :: {} is: {}", edgeNodeDescriptor, deviceId, metricName, storeForwardEnabled);
				if(storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
					metric.setHistorical(true);
					Metric metricToStore = BirthDupFilter.getInstance().filterMetric(edgeNodeDescriptor, deviceId, metricName, metric);
					if (metricToStore != null) {
						logger.trace("Storing historical device metric: {} :: {} -> {}: {}", metricName, metricToStore.getTimestamp(), metricToStore.getTimestamp().getTime(), metricToStore.getValue());
						metricsToStore.add(metricToStore);
					} else {
						logger.trace("No metric to store yet for {}/{}: {}", edgeNodeDescriptor, deviceId, metricName);
					}
				} else {
					if(logger.isTraceEnabled()) {
						logger.trace("Not storing non-historical metric: {}", metricName);
						logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
						logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
						logger.trace("metricContextMap is {}", metricContextMap == null ? "null" : "NOT null");
						logger.trace("deviceMetricContextMap is {}", deviceMetricContextMap == null ? "null" : "NOT null");
						logger.trace("aliasToMetricMap is {}", aliasToMetricMap == null ? "null" : "NOT null");
						logger.trace("deviceAliasToMetricMap is {}", deviceAliasToMetricMap == null ? "null" : "NOT null");
					}
				}
				insertDeviceMetrics(edgeNodeDescriptor, deviceId, metricsToStore);
			}
		}
	}

	/**
	 * Stores edge node record history from a payload
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param payload the record payload
	 */
	@Override
	public void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
		synchronized(super.getLock()) {
			// A whole payload becomes one record, and a payload with no metrics is skipped.
			if(isEnabled() && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
				insertEdgeNodeRecord(edgeNodeDescriptor, new HistoryRecord(payload.getMetrics()));
			}
		}
	}

	/**
	 * Stores device record history from a payload
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @param payload the record payload
	 */
	@Override
	public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
		synchronized(super.getLock()) {
			if(isEnabled() && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
				insertDeviceRecord(edgeNodeDescriptor, deviceId, new HistoryRecord(payload.getMetrics()));
			}
		}
	}

	/**
	 * Schedules the publish of the next batch of stored history for the client's edge node.
	 * Edge node metrics are flushed first, then edge node records, then device metrics and
	 * finally device records. The callback is told when there is nothing left to flush.
	 *
	 * @param client the client sending the data
	 * @param callback notified of flush progress and completion
	 */
	@Override
	public void flush(HistoryClient client, HistoryFlushCallback callback) {
		// Even when the store is disabled, the callback still receives a completion for the node,
		// for each known device, and for the whole flush, so a caller waiting on it is released.
		// getDeviceNames returns an empty set while disabled, so no device completions are sent in
		// that case.
		if(!isEnabled()) {
			logger.info("History store is not enabled"); 
			EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
			callback.flushMetricsComplete(edgeNodeDescriptor);
			callback.flushRecordsComplete(edgeNodeDescriptor);
			for(String deviceId : getDeviceNames(edgeNodeDescriptor)) {
				DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
				callback.flushMetricsComplete(deviceDescriptor);
				callback.flushRecordsComplete(deviceDescriptor);
			}
			callback.flushComplete();
			return;
		}

		synchronized(super.getLock()) {
			EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
			
			// Only one batch is scheduled per call, in this fixed priority: node metrics, then
			// node records, then device metrics, then device records. Each branch returns after
			// scheduling, so the next call picks up whatever remains.
			if(hasMetricHistory(edgeNodeDescriptor)) {
				logger.debug("Flushing Node Metrics");
				List<Metric> metrics = drainNextMetrics(edgeNodeDescriptor);
				boolean isFlushComplete = false;
				// Completion is decided after draining. It is true when this batch empties the
				// node's metric history.
				if(!hasMetricHistory(edgeNodeDescriptor)) {
					isFlushComplete = true;
				}
				scheduleNextPublish(new HistoryPublisher(this, client, new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NDATA), metrics, callback, isFlushComplete));
				return;
			} else if(hasRecordHistory(edgeNodeDescriptor)) {
				HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor);
				// A null record means the oldest record could not be read back, so nothing is
				// published for it and the flush falls through to the devices.
				if(historyRecord != null) {
					logger.debug("Flushing Node Records");
					boolean isFlushComplete = false;
					if(!hasRecordHistory(edgeNodeDescriptor)) {
						isFlushComplete = true;
					}
					scheduleNextPublish(new HistoryPublisher(this, client, new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NRECORD), historyRecord, callback, isFlushComplete));
					return;
				}
			}

			// Device ids come from the metric map, and a per-edge device map is a TreeMap, so
			// devices are visited in sorted id order.
			for(String deviceId : getDeviceNames(edgeNodeDescriptor)) {
				if(hasMetricHistory(edgeNodeDescriptor, deviceId)) {
					logger.debug("Flushing TransmissionDevice Metrics");
					List<Metric> metrics = drainNextMetrics(edgeNodeDescriptor, deviceId);
					boolean isFlushComplete = false;
					if(!hasMetricHistory(edgeNodeDescriptor, deviceId)) {
						isFlushComplete = true;
					}
					scheduleNextPublish(new HistoryPublisher(this, client, deviceId, new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DDATA), metrics, callback, isFlushComplete));
					return;
				}
			}

			// Device records are looked up through the record map's own device set, because a
			// device may have records without ever having been given a metric table.
			Set<String> deviceNames = deviceRecordQueueMap.containsKey(edgeNodeDescriptor) ? deviceRecordQueueMap.get(edgeNodeDescriptor).keySet() : Collections.emptySet();
			for(String deviceId : deviceNames) {
				if(hasRecordHistory(edgeNodeDescriptor, deviceId)) {
					HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor, deviceId);
					if(historyRecord != null) {
						logger.debug("Flushing TransmissionDevice Records");
						boolean isFlushComplete = false;
						if(!hasRecordHistory(edgeNodeDescriptor, deviceId)) {
							isFlushComplete = true;
						}
						scheduleNextPublish(new HistoryPublisher(this, client, deviceId, new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DRECORD), historyRecord, callback, isFlushComplete));
						return;
					}
				}
			}

			// Nothing left to flush
			callback.flushComplete();
		}
	}

	/**
	 * Inserts edge node metrics into the history store
	 *
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param metrics - the list of metrics to insert
	 */
	private void insertEdgeNodeMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics) {
		synchronized(super.getLock()) {
			try {
				ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
				if(metrics != null && !metrics.isEmpty()) {
					logger.debug("Inserting {} edge node metrics for {}", metrics.size(), edgeNodeDescriptor);
					// The whole batch goes into the table chosen by the first metric's timestamp,
					// even if later metrics fall in another period.
					Map.Entry<Long, LinkedBlockingQueue<String>> entry = getOrCreateQueue(edgeNodeMetricQueueMap, edgeNodeDescriptor, metrics.get(0).getTimestamp());
					entry.getValue().addAll(metrics2Json(metrics));
					if(logger.isDebugEnabled()) {
						logger.debug("\tSize of Edge Node Metric Queue is now {}", calculateEdgeNodeHistorySize());
					}
				}
			} catch(IllegalStateException e) {
				try {
					// An IllegalStateException with the message "Queue full" is the message
					// LinkedBlockingQueue.add uses when a queue is at capacity. On it, as many of
					// the oldest metrics as the batch holds are dropped, and the insert is tried
					// once more. Any other IllegalStateException is only logged.
					if("Queue full".equals(e.getMessage())) {
						logger.info("Queue is full - deleting {} old tag change events and retrying for {}", metrics.size(), edgeNodeDescriptor);
						drainMetrics(edgeNodeDescriptor, metrics.size());
						getOrCreateQueue(edgeNodeMetricQueueMap, edgeNodeDescriptor, metrics.get(0).getTimestamp()).getValue().addAll(metrics2Json(metrics));
					} else {
						logger.error("Failed to insert Edge Node metrics for Edge Node {}", edgeNodeDescriptor, e);
					}
				} catch(Exception ex) {
					if(logger.isDebugEnabled()) {
						logger.error("Failed to insert Edge Node metrics for Edge Node {}", edgeNodeDescriptor, ex);
					} else {
						logger.error("Failed to insert Edge Node metrics for Edge Node {}: {}", edgeNodeDescriptor, ex.getMessage());
					}
				}
			} catch(Exception e) {
				if(logger.isDebugEnabled()) {
					logger.error("Failed to insert Edge Node metrics for Edge Node {}", edgeNodeDescriptor, e);
				} else {
					logger.error("Failed to insert Edge Node metrics for Edge Node {}: {}", edgeNodeDescriptor, e.getMessage());
				}
			}
		}
	}

	/**
	 * Inserts device metrics into the history store
	 * @param edgeNodeDescriptor - the edge node id
	 * @param deviceId - the device id
	 * @param metrics - the list of metrics to insert
	 */
	private void insertDeviceMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics) {
		try {
			ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
			if(metrics != null && !metrics.isEmpty()) {
				logger.debug("Inserting {} device metrics for {}/{}", metrics.size(), edgeNodeDescriptor, deviceId);
				getOrCreateQueue(deviceMetricQueueMap, edgeNodeDescriptor, deviceId, metrics.get(0).getTimestamp()).getValue().addAll(metrics2Json(metrics));
				if(logger.isDebugEnabled()) {
					logger.debug("\tSize of Device Metric Queue is now {}", calculateDeviceHistorySize());
				}
			}
		} catch(IllegalStateException e) {
			try {
				// The device path follows the same full-queue rule: drop batch-size oldest
				// metrics, then retry once. The queue sizes logged at trace level count tables,
				// not metrics.
				if("Queue full".equals(e.getMessage())) {
					logger.info("Queue is full - deleting {} old tag change events and retrying for {}/{}", metrics.size(), edgeNodeDescriptor, deviceId);
					logger.trace("\tQueue Size Start: {}", deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).size());
					drainMetrics(edgeNodeDescriptor, deviceId, metrics.size());
					logger.trace("\tQueue Size After drain: {}", deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).size());
					getOrCreateQueue(deviceMetricQueueMap, edgeNodeDescriptor, deviceId, metrics.get(0).getTimestamp()).getValue().addAll(metrics2Json(metrics));
					logger.trace("\tQueue Size After reinsert: {}", deviceMetricQueueMap.get(edgeNodeDescriptor).get(deviceId).size());
				} else {
					logger.error("Failed to insert Device metrics for Device {}/{}", edgeNodeDescriptor, deviceId, e);
				}
			} catch(Exception ex) {
				if(logger.isDebugEnabled()) {
					logger.error("Failed to insert Device metrics for Device {}/{}", edgeNodeDescriptor, deviceId, ex);
				} else {
					logger.error("Failed to insert Device metrics for Device {}/{}: {}", edgeNodeDescriptor, deviceId, ex.getMessage());
				}
			}
		} catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.error("Failed to insert Device metrics for Device {}/{}}", edgeNodeDescriptor, deviceId, e);
			} else {
				logger.error("Failed to insert Device metrics for Device {}/{}: {}", edgeNodeDescriptor, deviceId, e.getMessage());
			}
		}
	}

	/**
	 * Inserts an edge node record into the history store
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param historyRecord - the history record to insert
	 */
	private void insertEdgeNodeRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord) {
		// The record is marked historical before insertion, so the flag is kept in the JSON form.
		historyRecord.setHistorical(true);
		try {
			ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
			logger.debug("Inserting edge node record (metrics size is {})", historyRecord.getMetrics().size());
			// A record is filed under its first metric's timestamp. If it has no metrics, the
			// current time is used.
			Date date = historyRecord.getMetrics() != null && !historyRecord.getMetrics().isEmpty() ? historyRecord.getMetrics().get(0).getTimestamp() : new Date();
			getOrCreateQueue(edgeNodeRecordQueueMap, edgeNodeDescriptor, date).getValue().add(historyRecord2Json(historyRecord));
			logger.debug("\tSize of Node Record Queue is now {}", calculateEdgeNodeRecordsHistorySize());
		} catch(IllegalStateException e) {
			// Give another try by deleting old records
			try {
				// On a full queue, only one oldest record is dropped before the single retry.
				if("Queue full".equals(e.getMessage())) {
					logger.info("Record Queue is full - deleting old record events and retrying for {}", edgeNodeDescriptor);
					drainNextRecord(edgeNodeDescriptor);
					Date date = historyRecord.getMetrics() != null && !historyRecord.getMetrics().isEmpty() ? historyRecord.getMetrics().get(0).getTimestamp() : new Date();
					getOrCreateQueue(edgeNodeRecordQueueMap, edgeNodeDescriptor, date).getValue().add(historyRecord2Json(historyRecord));
				} else {
					logger.error("Failed to insert Edge Node record for Edge Node {}", edgeNodeDescriptor, e);
				}
			} catch(Exception ex) {
				if(logger.isDebugEnabled()) {
					logger.error("Failed to insert Edge Node record for Edge Node {}", edgeNodeDescriptor, ex);
				} else {
					logger.error("Failed to insert Edge Node record for Edge Node {}: {}", edgeNodeDescriptor, ex.getMessage());
				}
			}
		} catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.error("Failed to insert Edge Node record for Edge Node {}", edgeNodeDescriptor, e);
			} else {
				logger.error("Failed to insert Edge Node record for Edge Node {}: {}", edgeNodeDescriptor, e.getMessage());
			}
		}
	}

	/**
	 * Inserts a device record into the history store
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @param historyRecord the history record to insert
	 */
	private void insertDeviceRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord) {
		historyRecord.setHistorical(true);
		try {
			ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
			logger.debug("Inserting device record (metrics size is {})", historyRecord.getMetrics().size());
			Date date = historyRecord.getMetrics() != null && !historyRecord.getMetrics().isEmpty() ? historyRecord.getMetrics().get(0).getTimestamp() : new Date();
			getOrCreateQueue(deviceRecordQueueMap, edgeNodeDescriptor, deviceId, date).getValue().add(historyRecord2Json(historyRecord));
			logger.debug("\tSize of Device Record Queue is now {}", calculateDeviceRecordsHistorySize());
		} catch(IllegalStateException e) {
			// Give another try by deleting old records
			try {
				// The device record path drops one oldest device record and retries once.
				if("Queue full".equals(e.getMessage())) {
					logger.info("Record Queue is full - deleting old record events and retrying for {}", edgeNodeDescriptor);
					drainNextRecord(edgeNodeDescriptor, deviceId);
					Date date = historyRecord.getMetrics() != null && !historyRecord.getMetrics().isEmpty() ? historyRecord.getMetrics().get(0).getTimestamp() : new Date();
					getOrCreateQueue(deviceRecordQueueMap, edgeNodeDescriptor, deviceId, date).getValue().add(historyRecord2Json(historyRecord));
				} else {
					logger.error("Failed to insert Device record for Device {}/{}", edgeNodeDescriptor, deviceId, e);
				}
			} catch(Exception ex) {
				if(logger.isDebugEnabled()) {
					logger.error("Failed to insert Device record for Device {}/{}", edgeNodeDescriptor, deviceId, ex);
				} else {
					logger.error("Failed to insert Device record for Device {}/{}: {}", edgeNodeDescriptor, deviceId, ex.getMessage());
				}
			}
		} catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.error("Failed to insert Device record for Device {}/{}", edgeNodeDescriptor, deviceId, e);
			} else {
				logger.error("Failed to insert Device record for Device {}/{}: {}", edgeNodeDescriptor, deviceId, e.getMessage());
			}
		}
	}

	/**
	 * Ensures that a node registered with the history store has a table
	 * @param edgeNodeDescriptor - the edge node descriptor
	 */
	private void ensureEdgeNodeMetricQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			// An edge node's table map is a TreeMap, so its period keys are always iterated in
			// ascending order.
			edgeNodeMetricQueueMap.computeIfAbsent(edgeNodeDescriptor, k -> new TreeMap<>());
		}
	}

	/**
	 * Ensures that an edge node registered with the history has a record table
	 * @param edgeNodeDescriptor - the edge node descriptor
	 */
	private void ensureEdgeNodeRecordQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			edgeNodeRecordQueueMap.computeIfAbsent(edgeNodeDescriptor, k -> new TreeMap<>());
		}
	}

	/**
	 * Ensures that a device registered with the history store has a table
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId - the device id
	 */
	private void ensureDeviceMetricQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized(super.getLock()) {
			// The per-node device map is a TreeMap keyed by device id, which fixes the device
			// order in flush.
			Map<String, TreeMap<Long, LinkedBlockingQueue<String>>> map = deviceMetricQueueMap.computeIfAbsent(edgeNodeDescriptor, k -> new TreeMap<>());
			map.computeIfAbsent(deviceId, k -> new TreeMap<>());
		}
	}

	/**
	 * Ensures that a device registered with the history store has a record table
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId - the device id
	 */
	private void ensureDeviceRecordQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized(super.getLock()) {
			Map<String, TreeMap<Long, LinkedBlockingQueue<String>>> map = deviceRecordQueueMap.computeIfAbsent(edgeNodeDescriptor, k -> new TreeMap<>());
			map.computeIfAbsent(deviceId, k -> new TreeMap<>());
		}
	}

	@Override
	protected void monitorStorageSize() {
		if(!isEnabled()) {
			logger.debug("History store '{}' is not enabled - returning", getName());
			return;
		}
		
		// Calculate the current size of all data in memory
		totalStorageSize.set(calculateTotalSize());
		
		logger.debug("Monitoring '{}' - size={}", getName(), totalStorageSize.get());

		if(getHistoryStoreCallback() != null) {
			// The reported memory usage is the same estimate used for trimming, not a measured
			// heap size.
			getHistoryStoreCallback().onMetricUpdate(formTagPath(MEM_USED_TAG, getName()), MetricDataType.Int64, totalStorageSize.get(), MEM_USED_DOCUMENTATION, MEM_USED_ENGUNITS);
		}

		// Update the node info tags
		updateEdgeNodeInfoTags();

		// Update the node record info tags
		updateEdgeNodeRecordInfoTags();

		// Update the device info tags
		updateDeviceInfoTags();

		// Update the device record info tags
		updateDeviceRecordInfoTags();
	}

	@Override
	protected void trimStorage() {
		if(!isEnabled()) {
			logger.debug("History store '{}' is not enabled - returning", getName());
			return;
		}
		
		// Trimming repeats until the estimated size is within the configured maximum. The size is
		// recalculated after each pass, and the loop pauses 500 ms between passes while holding no
		// lock of its own. If the tables become empty but the fixed per-table and name overhead
		// still exceeds the maximum, the loop keeps running.
		while(totalStorageSize.get() > this.getMaxHistorySizeBytes()) {
			logger.warn("{} size {} exceeds the allowed max of {} bytes. Attempting to trim.", getName(), totalStorageSize.get(), this.getMaxHistorySizeBytes());
			trim();
			
			// Recalculate the storage size
			totalStorageSize.set(calculateTotalSize());
			
			// Small pause between checks
			sleep(500l);
		}
	}
	
	/**
	 * Calculates the current in-memory storage size
	 * @return
	 * 		the in-memory storage size in bytes
	 */
	private long calculateTotalSize() {
		// The total covers the four metric and record maps. Stored messages are not counted toward
		// the size limit.
		return calculateEdgeNodeHistorySize() + calculateDeviceHistorySize() + calculateEdgeNodeRecordsHistorySize() + calculateDeviceRecordsHistorySize();
	}

	/**
	 * Updates the node info tags with the current number of metrics stored for each node
	 */
	private void updateEdgeNodeInfoTags() {
		synchronized(super.getLock()) {
			edgeNodeMetricQueueMap.entrySet().forEach(entry -> {
				EdgeNodeDescriptor edgeNodeDescriptor = entry.getKey();
				logger.trace("Updating info tags for {}", edgeNodeDescriptor.getDescriptorString());
				int numNodeEntries = 0;
				// Counts every queued metric for each node and publishes it as an Int32 tag.
				if(entry.getValue().values() != null) {
					Iterator<LinkedBlockingQueue<String>> queueIterator = entry.getValue().values().iterator();
					while(queueIterator.hasNext()) {
						LinkedBlockingQueue<String> queue = queueIterator.next();
						logger.trace("Adding {} to the total number of node entries for {} with currentCount={}", queue.size(), edgeNodeDescriptor.getDescriptorString(), numNodeEntries);
						numNodeEntries += queue.size();
					}
				}
				
				if(getHistoryStoreCallback() != null) {
					getHistoryStoreCallback().onMetricUpdate(formTagPath("Metrics Stored", getName(), edgeNodeDescriptor.getDescriptorString()), MetricDataType.Int32, numNodeEntries, "Number of Edge Node tag change events stored. ", null);
				}
			});
		}
	}

	/**
	 * Updates the node record info tags with the current number of records stored for each node
	 */
	private void updateEdgeNodeRecordInfoTags() {
		synchronized(super.getLock()) {
			edgeNodeRecordQueueMap.entrySet().forEach(entry -> {
				EdgeNodeDescriptor edgeNodeDescriptor = entry.getKey();
				logger.trace("Updating record info tags for {}", edgeNodeDescriptor.getDescriptorString());
				int numNodeEntries = 0;
				if(entry.getValue().values() != null) {
					Iterator<LinkedBlockingQueue<String>> queueIterator = entry.getValue().values().iterator();
					while(queueIterator.hasNext()) {
						LinkedBlockingQueue<String> queue = queueIterator.next();
						logger.trace("Adding {} to the total number of node record entries for {} with currentCount={}", queue.size(), edgeNodeDescriptor.getDescriptorString(), numNodeEntries);
						numNodeEntries += queue.size();
					}
				}
				if(getHistoryStoreCallback() != null) {
					getHistoryStoreCallback().onMetricUpdate(formTagPath("Records Stored", getName(), edgeNodeDescriptor.getDescriptorString()), MetricDataType.Int32, numNodeEntries, "Number of Edge Node records stored.", null);
				}
			});
		}
	}

	/**
	 * Updates the number of metrics stored for each device in deviceMetricQueueMap
	 */
	private void updateDeviceInfoTags() {
		// These device iterations hold the shared lock. They are called from the monitor, and
		// each per-node map is a TreeMap.
		synchronized(super.getLock()) {
		deviceMetricQueueMap.entrySet().forEach(entry -> {
			EdgeNodeDescriptor edgeNodeDescriptor = entry.getKey();
			if(entry.getValue().values() != null) {
				Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMapIterator = entry.getValue().entrySet().iterator();
				logger.trace("Updating device info tags under Edge Node {}", edgeNodeDescriptor.getDescriptorString());
				while(deviceMapIterator.hasNext()) {
					Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> deviceEntry = deviceMapIterator.next();
					String deviceId = deviceEntry.getKey();
					int numDeviceEntries = 0;
					if(deviceEntry.getValue().values() != null) {
						Iterator<LinkedBlockingQueue<String>> queueIterator = deviceEntry.getValue().values().iterator();
						while(queueIterator.hasNext()) {
							LinkedBlockingQueue<String> queue = queueIterator.next();
							logger.trace("Adding {} to the total number of device entries for {}/{} with currentCount={}", queue.size(), edgeNodeDescriptor, deviceId, numDeviceEntries);
							numDeviceEntries += queue.size();
						}
					}
					if(getHistoryStoreCallback() != null) {
						getHistoryStoreCallback().onMetricUpdate(formTagPath("Metrics Stored", getName(), edgeNodeDescriptor.getDescriptorString(), deviceId), MetricDataType.Int32, numDeviceEntries, "Number of Device level tag change events stored.", null);
					}
				}
			}
		});
		}
	}

	/**
	 * Updates the number of records stored for each device in deviceRecordQueueMap
	 */
	private void updateDeviceRecordInfoTags() {
		synchronized(super.getLock()) {
		deviceRecordQueueMap.entrySet().forEach(entry -> {
			EdgeNodeDescriptor edgeNodeDescriptor = entry.getKey();
			if(entry.getValue().values() != null) {
				Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMapIterator = entry.getValue().entrySet().iterator();
				logger.trace("Updating device record info tags under Edge Node {}", edgeNodeDescriptor.getDescriptorString());
				while(deviceMapIterator.hasNext()) {
					Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> deviceEntry = deviceMapIterator.next();
					String deviceId = deviceEntry.getKey();
					int numDeviceEntries = 0;
					logger.trace("\tUpdating record info tags for {}/{}", edgeNodeDescriptor, deviceId);
					if(deviceEntry.getValue().values() != null) {
						Iterator<LinkedBlockingQueue<String>> queueIterator = deviceEntry.getValue().values().iterator();
						while(queueIterator.hasNext()) {
							LinkedBlockingQueue<String> queue = queueIterator.next();
							logger.trace("Adding {} to the total number of device record entries for {}/{} with currentCount={}", queue.size(), edgeNodeDescriptor, deviceId, numDeviceEntries);
							numDeviceEntries += queue.size();
						}
					}
					if(getHistoryStoreCallback() != null) {
						getHistoryStoreCallback().onMetricUpdate(formTagPath("Records Stored", getName(), edgeNodeDescriptor.getDescriptorString(), deviceId), MetricDataType.Int32, numDeviceEntries, "Number of Device level records stored.", null);
					}
				}
			}
		});
		}
	}

	/**
	 * Calculates and returns the size of memory used by metrics
	 * @return the total size in bytes
	 */	
	private long calculateEdgeNodeHistorySize() {
		synchronized(super.getLock()) {
			if(edgeNodeMetricQueueMap == null) {
				return 0l;
			}
			
			long totalSize = 0;
			// Calculate the size of all metrics in the queue
			Iterator<Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeIterator = edgeNodeMetricQueueMap.entrySet().iterator();
			while(edgeNodeIterator.hasNext()) {
				Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> entry = edgeNodeIterator.next();
				totalSize += stringSizeof(entry.getKey().getDescriptorString());
				if(entry.getValue() != null) {
					Iterator<LinkedBlockingQueue<String>> queueMapIterator = entry.getValue().values().iterator();
					while(queueMapIterator.hasNext()) {
						LinkedBlockingQueue<String> queue = queueMapIterator.next();
						// Each table adds a fixed 8 bytes for its key, plus the estimated size of
						// every JSON string in its queue. Each edge node also adds the size of its
						// descriptor string.
						totalSize += 8l + calculateMetricsSize(queue);
					}
				}
			}
			return totalSize;
		}
	}

	private long calculateDeviceHistorySize() {
		synchronized(super.getLock()) {
			if(deviceMetricQueueMap == null) {
				return 0l;
			}
			
			long totalSize = 0;
			// Calculate the size of all metrics in the queue
			Iterator<Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>>> edgeNodeIterator = deviceMetricQueueMap.entrySet().iterator();
			while(edgeNodeIterator.hasNext()) {
				Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeEntry = edgeNodeIterator.next();
				totalSize += stringSizeof(edgeNodeEntry.getKey().getDescriptorString());
				if(edgeNodeEntry.getValue() != null) {
					Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceIterator = edgeNodeEntry.getValue().entrySet().iterator();
					while(deviceIterator.hasNext()) {
						Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> deviceEntry = deviceIterator.next();
						// Each device adds its id string's size on top of its tables.
						totalSize+= stringSizeof(deviceEntry.getKey());
						if(deviceEntry.getValue() != null) {
							Iterator<LinkedBlockingQueue<String>> queueIterator = deviceEntry.getValue().values().iterator();
							while(queueIterator.hasNext()) {
								LinkedBlockingQueue<String> queue = queueIterator.next();
								totalSize += 8l + calculateMetricsSize(queue);
							}
						}
					}
				}
			}
			return totalSize;
		}
	}

	/**
	 * Calculates and returns the size of memory used by records
	 * @return the total size in bytes
	 */
	private long calculateEdgeNodeRecordsHistorySize() {
		synchronized(super.getLock()) {
			if(edgeNodeRecordQueueMap == null) {
				return 0l;
			}
			
			long totalSize = 0l;
			Iterator<Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeIterator = edgeNodeRecordQueueMap.entrySet().iterator();
			while(edgeNodeIterator.hasNext()) {
				Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> edgeNodeEntry = edgeNodeIterator.next();
				totalSize += stringSizeof(edgeNodeEntry.getKey().getDescriptorString());
				if(edgeNodeEntry.getValue() != null) {
					Iterator<LinkedBlockingQueue<String>> queueIterator = edgeNodeEntry.getValue().values().iterator();
					while(queueIterator.hasNext()) {
						LinkedBlockingQueue<String> queue = queueIterator.next();
						totalSize += 8l + calculateMetricsSize(queue);
					}
				}
			}
			return totalSize;
		}
	}

	private long calculateDeviceRecordsHistorySize() {
		synchronized(super.getLock()) {
			if(deviceRecordQueueMap == null) {
				return 0l;
			}
			
			long totalSize = 0l;
			Iterator<Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>>> edgeNodeIterator = deviceRecordQueueMap.entrySet().iterator();
			while(edgeNodeIterator.hasNext()) {
				Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeEntry = edgeNodeIterator.next();
				totalSize += stringSizeof(edgeNodeEntry.getKey().getDescriptorString());
				if(edgeNodeEntry.getValue() != null) {
					Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceIterator = edgeNodeEntry.getValue().entrySet().iterator();
					while(deviceIterator.hasNext()) {
						Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> deviceEntry = deviceIterator.next();
						totalSize += stringSizeof(deviceEntry.getKey());
						if(deviceEntry.getValue() != null) {
							Iterator<LinkedBlockingQueue<String>> queueIterator = deviceEntry.getValue().values().iterator();
							while(queueIterator.hasNext()) {
								LinkedBlockingQueue<String> queue = queueIterator.next();
								totalSize += 8l + calculateMetricsSize(queue);
							}
						}
					}
				}
			}
			return totalSize;
		}
	}


	/**
	 * Calculates the size of all metrics in a provided queue and returns it
	 * @param queue - the metric queue
	 * @return the size in bytes
	 */
	private long calculateMetricsSize(LinkedBlockingQueue<String> queue) {
		synchronized(super.getLock()) {
			long totalSize = 0l;
			Iterator<String> it = queue.iterator();
			while(it.hasNext()) {
				totalSize += stringSizeof(it.next());
			}
			return totalSize;
		}
	}

	/**
	 * Converts a list of metrics to json strings
	 *
	 * @param metrics a list of metrics
	 * @return a JSON string list of metrics
	 */
	private List<String> metrics2Json(List<Metric> metrics) {
		List<String> ret = new ArrayList<>();

		metrics.forEach(metric -> {
			ret.add(metric2Json(metric));
		});

		return ret;
	}

	/**
	 * Converts a list of json metric strings to a list of Sparkplug metrics
	 *
	 * @param jsonList a list of JSON metric strings
	 * @return a list of Sparkplug Metrics
	 */
	private List<Metric> json2Metrics(List<String> jsonList) {
		List<Metric> ret = new ArrayList<>();

		jsonList.forEach(json -> {
			ret.add(json2Metric(json));
		});

		return ret;
	}

	private String historyRecord2Json(HistoryRecord historyRecord) {
		String ret = null;
		List<Metric> metrics = historyRecord.getMetrics();
		Metric[] aMetrics = new Metric[metrics.size()];
		metrics.toArray(aMetrics);
		ObjectMapper mapper = new ObjectMapper();
		// Default typing writes type information into the JSON, so values come back as their
		// original classes. The same mapper setup must be used for reading and writing, or stored
		// strings will not parse.
		mapper.enableDefaultTyping();
		// The DataSet mixin must also match on both sides for dataset-valued metrics to
		// round-trip.
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		try {
			// Metrics are written as an array, and json2HistoryRecord reads them back as Metric[].
			// A serialization failure leaves null, which is then queued.
			ret = mapper.writeValueAsString(aMetrics);
		} catch (JsonProcessingException e) {
			logger.error("failed to serialize history record to json", e);
		}
		return ret;
	}

	private List<HistoryRecord> json2HistoryRecords(List<String> jsonList) {
		List<HistoryRecord> historyRecords = new ArrayList<>();

		jsonList.forEach(json -> {
			historyRecords.add(json2HistoryRecord(json));
		});

		return historyRecords;
	}

	private HistoryRecord json2HistoryRecord(String json) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enableDefaultTyping();
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		HistoryRecord historyRecord = null;
		Metric[] aMetrics = null;
		try {
			// A parse failure is logged and yields a null record instead of throwing.
			aMetrics = mapper.readValue(json, Metric[].class);
		} catch (Exception e) {
			logger.error("failed to deserialize json to history record", e);
		} 
		if(aMetrics != null) {
			List<Metric> metrics = new ArrayList<>();
			for(Metric m : aMetrics) {
				metrics.add(m);
			}
			historyRecord = new HistoryRecord(metrics);
		}
		return historyRecord;
	}

	private String metric2Json(Metric metric) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enableDefaultTyping();
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		String json = null;
		try {
			json = mapper.writeValueAsString(metric);
		} catch (JsonProcessingException e) {
			logger.error("failed to serialize metric to json", e);
		} 
		return json;
	}

	/**
	 * Converts a JSON metric string to a Metric
	 *
	 * @param json the metric JSON string
	 * @return the Metric
	 */
	private Metric json2Metric(String json) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enableDefaultTyping();
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		Metric metric = null;
		try {
			// A parse failure gives a null metric in the result list, in the same position as the
			// bad string.
			metric = mapper.readValue(json, Metric.class);
		} catch (Exception e) {
			logger.error("failed to deserialize json to metric", e);
		} 
		return metric;
	}

	/**
	 * Determines the live size of a string
	 *
	 * @param s the string
	 * @return the number of bytes used for the string
	 */
	private static long stringSizeof(String s) {
		// Estimates the heap footprint of a string as two bytes per char plus 45 bytes of
		// overhead, rounded down to a multiple of 8. For example, a 10-char string gives (20 + 45)
		// / 8 = 8, times 8 = 64 bytes, and an empty string gives 45 / 8 = 5, times 8 = 40 bytes.
		// Integer division does the rounding, so the result is only an estimate and is never
		// exact.
		return 8L * (((s.length() * 2) + 45) / 8);
	}

	/**
	 * Unregisters an Edge Node from the history store
	 * @param edgeNodeDescriptor - the edge node descriptor
	 */
	private void unregisterEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
		// This check is made outside the lock, and only the removal is guarded.
		if(edgeNodeMetricQueueMap.containsKey(edgeNodeDescriptor)) {
			synchronized(super.getLock()) {
				logger.debug("Unregistering edge node '{}'", edgeNodeDescriptor);
				edgeNodeMetricQueueMap.remove(edgeNodeDescriptor);
			}
		}
	}

	/**
	 * Unregisters a 'Record' Edge Node from the history store
	 * @param edgeNodeDescriptor - the edge node descriptor
	 */
	private void unregisterRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
		if(edgeNodeRecordQueueMap.containsKey(edgeNodeDescriptor)) {
			logger.debug("Unregistering 'Record' edge node '{}'", edgeNodeDescriptor);
			edgeNodeRecordQueueMap.remove(edgeNodeDescriptor);
		}
	}

	/**
	 * Unregisters a Device from the history store
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 */
	private void unregisterDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized(super.getLock()) {
		if(deviceMetricQueueMap.containsKey(edgeNodeDescriptor) && deviceMetricQueueMap.get(edgeNodeDescriptor).containsKey(deviceId)) {
			logger.debug("Unregistering device '{}/{}'", edgeNodeDescriptor, deviceId);
			deviceMetricQueueMap.get(edgeNodeDescriptor).remove(deviceId);
		}
		}
	}

	/**
	 * Unregisters a 'Record' device from the history store
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 */
	private void unregisterRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if(deviceRecordQueueMap.containsKey(edgeNodeDescriptor) && deviceRecordQueueMap.get(edgeNodeDescriptor).containsKey(deviceId)) {
			logger.debug("Unregistering 'Record' device '{}/{}'", edgeNodeDescriptor, deviceId);
			deviceRecordQueueMap.get(edgeNodeDescriptor).remove(deviceId);
		}
	}

	/**
	 * Determines if the history store has any messages in its history
	 *
	 * @return true if it has messages, otherwise false
	 */
	@Override
	public boolean hasMessageHistory() {
		synchronized(super.getLock()) {
			return !messageQueueMap.isEmpty();
		}
	}

	/**
	 * Returns the number of messages currently in the history store
	 *
	 * @return the size of the message history
	 */
	@Override
	public int getMessageHistorySize() {
		synchronized(super.getLock()) {
			Iterator<Map.Entry<Long, LinkedBlockingQueue<Message>>> it = messageQueueMap.entrySet().iterator();
			int totalSize = 0;
			while(it.hasNext()) {
				Map.Entry<Long, LinkedBlockingQueue<Message>> entry = it.next();
				long tableId = entry.getKey();
				int tableSize = entry.getValue().size();
				totalSize += tableSize;
				logger.trace("RAM history store {} has message history: {} with totalSize now {}", tableId, tableSize, totalSize);
			}
			return totalSize;
		}
	}

	/**
	 * Stores a message in the history store
	 *
	 * @param message sparkplug messages to store
	 */
	@Override
	public void storeMessage(Message message) {
		if(isEnabled() && message != null && message.getPayload() != null) {
			SparkplugBPayload payload = message.getPayload();
			// Messages are bucketed by the payload timestamp, while each metric's own timestamp is
			// only used for logging. A payload without metrics is not stored and not counted.
			Date date = payload.getTimestamp();
			if(payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
				payload.getMetrics().forEach(metric -> {
					logger.trace("Storing historical message node metric: {} :: {} -> {}", metric.getName(), metric.getTimestamp(), metric.getTimestamp().getTime());
					metric.setHistorical(true);
				});

				synchronized(super.getLock()) {
					Map.Entry<Long, LinkedBlockingQueue<Message>> entry = getOrCreateQueue(messageQueueMap, date);
					entry.getValue().add(message);

					// This counter is kept separately from the queues, and every change to it is
					// reported through the callback.
					messageCount++;

					if(getHistoryStoreCallback() != null) {
						getHistoryStoreCallback().onMessageUpdate(messageCount);
					}

					logger.trace("History store size: {}", messageQueueMap.size());
				}
			}
		}
	}

	/**
	 * Gets the oldest message in the history store and removes it
	 *
	 * @return the oldest message in the history store
	 */
	@Override
	public Message drainNextMessage() {
		if(!isEnabled()) {
			return null;
		}

		synchronized(super.getLock()) {
			ArrayList<Message> messages = new ArrayList<>();
			if(!messageQueueMap.isEmpty()) {
				// Only the oldest bucket is read. A bucket emptied by this call is removed, so
				// firstEntry moves on to the next period.
				LinkedBlockingQueue<Message> queue = messageQueueMap.firstEntry().getValue();
				queue.drainTo(messages, 1);
	
				messageCount--;
	
				if(getHistoryStoreCallback() != null) {
					getHistoryStoreCallback().onMessageUpdate(messageCount);
				}
	
				// When the head bucket held nothing, null is returned.
				if(messages.size() == 1) {
					if(queue.isEmpty()) {
						messageQueueMap.remove(messageQueueMap.firstEntry().getKey());
					}
					return messages.get(0);
				}
	
				return null;
			} else {
				return null;
			}
		}
	}

	/**
	 * Return an undeliverable message to the history store.
	 *
	 * @param message the message to return
	 * @param date used to specify the date this message will be bucketed by in case it changed since the drain occurred
	 */
	@Override
	public void returnMessage(Message message, Date date) {
		if(isEnabled()) {
			synchronized(super.getLock()) {
				// Create a new queue, add the removed element, and drain the original messages into the new queue
				Map.Entry<Long, LinkedBlockingQueue<Message>> originalEntry = getOrCreateQueue(messageQueueMap, date);
				LinkedBlockingQueue<Message> newQueue = new LinkedBlockingQueue<>();
				newQueue.add(message);
				originalEntry.getValue().drainTo(newQueue);
				messageQueueMap.put(originalEntry.getKey(), newQueue);

				messageCount++;

				if(getHistoryStoreCallback() != null) {
					getHistoryStoreCallback().onMessageUpdate(messageCount);
				}
			}
		}
	}

	/**
	 * Return a list of undeliverable messages to the history store.
	 *
	 * @param messages a list of undeliverable messages to return
	 * @param date used to specify the date these messages will be bucketed by in case it changed since the drain occurred
	 */
	@Override
	public void returnMessages(List<Message> messages, Date date) {
		if(isEnabled()) {
			synchronized(super.getLock()) {
				// Create a new queue, add the removed elements, and drain the original messages into the new queue
				Map.Entry<Long, LinkedBlockingQueue<Message>> originalEntry = getOrCreateQueue(messageQueueMap, date);
				LinkedBlockingQueue<Message> newQueue = new LinkedBlockingQueue<>();
				newQueue.addAll(messages);
				originalEntry.getValue().drainTo(newQueue);
				messageQueueMap.put(originalEntry.getKey(), newQueue);

				messageCount += messages.size();

				if(getHistoryStoreCallback() != null) {
					getHistoryStoreCallback().onMessageUpdate(messageCount);
				}
			}
		}
	}

	/**
	 * Removes the oldest item from every table in storage
	 */
	private void trim() {
		// Each pass polls the head item from every table of every edge node and device, not just
		// from the oldest table. This makes one pass shrink all of the history at once. Message
		// buckets are not included in trimming.
		synchronized(super.getLock()) {
			// Remove one item from each edge node metric table
			if(edgeNodeMetricQueueMap != null && edgeNodeMetricQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>>> it = edgeNodeMetricQueueMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> entry = it.next();
					String id = entry.getKey().toString();
					logger.debug("Attempting to trim Edge Node metric queue maps for {} with id={}", entry.getKey(), id);
					trimMap(id, entry.getValue());
				}
			}

			// Remove one item from each device metric table
			if(deviceMetricQueueMap != null && deviceMetricQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>>> it = deviceMetricQueueMap.entrySet().iterator(); 
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeMap = it.next();
					if(edgeNodeMap != null) {
						EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeMap.getKey();
						Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMap = edgeNodeMap.getValue().entrySet().iterator();
						while(deviceMap.hasNext()) {
							Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> entry = deviceMap.next();
							String id = edgeNodeDescriptor + "/" + entry.getKey();
							logger.debug("Attempting to trim Device metric queue maps for {}/{} with id={}", edgeNodeDescriptor, entry.getKey(), id);
							trimMap(id, entry.getValue());
						}
					}
				}
			}

			// Remove one item from each edge node record table
			if(edgeNodeRecordQueueMap != null && edgeNodeRecordQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>>> it = edgeNodeRecordQueueMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> entry = it.next();
					String id = entry.getKey().toString();
					logger.debug("Attempting to trim Edge Node record queue maps for {} with id={}", entry.getKey(), id);
					trimMap(id, entry.getValue());
				}
			}

			// Remove one item from each device record table
			if(deviceRecordQueueMap != null && deviceRecordQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>>> it = deviceRecordQueueMap.entrySet().iterator(); 
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeMap = it.next();
					if(edgeNodeMap != null) {
						EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeMap.getKey();
						Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMap = edgeNodeMap.getValue().entrySet().iterator();
						while(deviceMap.hasNext()) {
							Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> entry = deviceMap.next();
							String id = edgeNodeDescriptor + "/" + entry.getKey();
							logger.debug("Attempting to trim Device record queue maps for {}/{} with id={}", edgeNodeDescriptor, entry.getKey(), id);
							trimMap(id, entry.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes all tables in all queue maps older than the given age
	 *
	 * @param historyMaxAge the max age of data in the history store in milliseconds
	 */
	@Override
	public void prune(long historyMaxAge) {
		if(!isEnabled()) {
			return;
		}

		synchronized(super.getLock()) {
			Calendar oldestDateTime = Calendar.getInstance();
			// The maximum age arrives in milliseconds but is applied in whole seconds, cast to
			// int. For example, 3,600,000 ms becomes -3600 seconds. A very large age overflows the
			// int cast.
			oldestDateTime.add(Calendar.SECOND, (int)(-1L * historyMaxAge / 1000L));
			// The cutoff is built with the same table date format used to key tables, so it can be
			// compared numerically with the period keys. A table whose key is strictly less than
			// the cutoff is dropped whole, however recent some of its entries are.
			long periodIndex = Long.parseLong(getTableDateFormat().format(oldestDateTime.getTime()));
			logger.debug("Current time => {} - Looking for tables to prune older than periodIndex={}", System.currentTimeMillis(), periodIndex);
			// Prune the edge node metric tables
			if(edgeNodeMetricQueueMap != null && edgeNodeMetricQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>>> it = edgeNodeMetricQueueMap.entrySet().iterator(); 
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> entry = it.next();
					String id = entry.getKey().toString();
					logger.debug("Attempting to prune Edge Node metric queue maps for {} with id={}", entry.getKey(), id);
					pruneMap(id, entry.getValue(), periodIndex);
				}
			}

			// Prune the device metric tables
			if(deviceMetricQueueMap != null && deviceMetricQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>>> it = deviceMetricQueueMap.entrySet().iterator(); 
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeMap = it.next();
					if(edgeNodeMap != null) {
						EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeMap.getKey();
						Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMap = edgeNodeMap.getValue().entrySet().iterator();
						while(deviceMap.hasNext()) {
							Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> entry = deviceMap.next();
							String id = edgeNodeDescriptor + "/" + entry.getKey();
							logger.debug("Attempting to prune Device metric queue maps for {}/{} with id={}", edgeNodeDescriptor, entry.getKey(), id);
							pruneMap(id, entry.getValue(), periodIndex);
						}
					}
				}
			}

			// Prune the edge node record tables
			if(edgeNodeRecordQueueMap != null && edgeNodeRecordQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>>> it = edgeNodeRecordQueueMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> entry = it.next();
					String id = entry.getKey().toString();
					logger.debug("Attempting to prune Edge Node record queue maps for {} with id={}", entry.getKey(), id);
					pruneMap(id, entry.getValue(), periodIndex);
				}
			}

			// Prune the device record tables
			if(deviceRecordQueueMap != null && deviceRecordQueueMap.values() != null) {
				Iterator<Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>>> it = deviceRecordQueueMap.entrySet().iterator(); 
				while(it.hasNext()) {
					Map.Entry<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> edgeNodeMap = it.next();
					if(edgeNodeMap != null) {
						EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeMap.getKey();
						Iterator<Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceMap = edgeNodeMap.getValue().entrySet().iterator();
						while(deviceMap.hasNext()) {
							Map.Entry<String, TreeMap<Long, LinkedBlockingQueue<String>>> entry = deviceMap.next();
							String id = edgeNodeDescriptor + "/" + entry.getKey();
							logger.debug("Attempting to prune Device record queue maps for {}/{} with id={}", edgeNodeDescriptor, entry.getKey(), id);
							pruneMap(id, entry.getValue(), periodIndex);
						}
					}
				}
			}

			// Prune the message table
			pruneMap("Messages", messageQueueMap, periodIndex);
		}
	}

	/**
	 * Removes the head item of every queue in the TreeMap
	 *
	 * @param id the identifier used for logging
	 * @param queueMap the Map of queues
	 */
	private <T> void trimMap(String id, TreeMap<Long, LinkedBlockingQueue<T>> queueMap) {
		if(isEnabled()) {
			synchronized(super.getLock()) {
				Iterator<Map.Entry<Long, LinkedBlockingQueue<T>>> it = queueMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Long, LinkedBlockingQueue<T>> entry = it.next();
					logger.debug("Trimming table '{}' at index: {}", id, entry.getKey());
					// This removes one item per table. Emptied tables stay in the map until a
					// drain or prune removes them.
					entry.getValue().poll();
				}
			}
		}
	}

	/**
	 * Removes all tables in the queue map older than the specified period index
	 *
	 * @param id the identifier used for logging
	 * @param queueMap the Map of queues
	 * @param periodIndex tables older than this period index will be pruned
	 */
	private <T> void pruneMap(String id, TreeMap<Long, LinkedBlockingQueue<T>> queueMap, long periodIndex) {
		if(isEnabled()) {
			synchronized(super.getLock()) {
				Iterator<Map.Entry<Long, LinkedBlockingQueue<T>>> it = queueMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Long, LinkedBlockingQueue<T>> entry = it.next();
					long existingIndex = entry.getKey();
					// Keys are compared as longs, so the age test depends on the formatted period
					// index growing with time.
					if(existingIndex < periodIndex) {
						logger.debug("Pruning table '{}' at index: {}", id, entry.getKey());
						it.remove();
					} else {
						logger.trace("Not pruning table '{}' at index: {}", id, entry.getKey());
					}
				}
			}
		}
	}

	/**
	 * Gets the number of metrics stored for an edge node.
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @return the number of metrics stored for the edge node
	 */
	protected int getNumberOfMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeMetricQueueMap, edgeNodeDescriptor);
			return getCount(queueMap);
		}
	}

	/**
	 * Gets the number of metrics stored for a device under an edge node.
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId device id
	 * @return the number of metrics stored for the device
	 */
	protected int getNumberOfMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized(super.getLock()) {
			TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceMetricQueueMap, edgeNodeDescriptor, deviceId);
			return getCount(queueMap);
		}
	}

	/**
	 * Gets the number of history records stored for an edge node.
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @return the number of records stored for the edge node
	 */
	protected int getNumberOfRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(edgeNodeRecordQueueMap, edgeNodeDescriptor);
			return getCount(queueMap);
		}
	}

	/**
	 * Gets the number of history records stored for a device under an edge node.
	 *
	 * @param edgeNodeDescriptor edge node descriptor
	 * @param deviceId the id of the device at the edge node
	 * @return the number of records stored for the device
	 */
	protected int getNumberOfRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized(super.getLock()) {
			TreeMap<Long, LinkedBlockingQueue<String>> queueMap = getQueues(deviceRecordQueueMap, edgeNodeDescriptor, deviceId);
			return getCount(queueMap);
		}
	}

	/**
	 * Gets the number of messages stored in the history store.
	 *
	 * @param edgeNodeDescriptor the edge node descriptor
	 * @return the number of stored messages
	 */
	protected int getNumberOfMessages(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			// Counts all stored messages. The edge node argument does not affect the result.
			return getCount(messageQueueMap);
		}		
	}

	/**
	 * Get the count
	 * @param queueMap - the queue map
	 * @return
	 * 		the total number of items in the various queues
	 */
	private <T> int getCount(TreeMap<Long, LinkedBlockingQueue<T>> queueMap) {
		synchronized(super.getLock()) {
			int count = 0;
			if(queueMap != null) {
				Iterator<LinkedBlockingQueue<T>> it = queueMap.values().iterator();
				while(it.hasNext()) {
					LinkedBlockingQueue<T> queue = it.next();
					count += queue.size();
				}
			}
			return count;
		}
	}

	/**
	 * Retrieves and returns the queue based on the provided node descriptor
	 * @param edgeNodeQueueMap - the queue map - edgeNodeMetricQueueMap or edgeNodeRecordQueueMap
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @return
	 * 		the queue map
	 */
	private TreeMap<Long, LinkedBlockingQueue<String>> getQueues(Map<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> edgeNodeQueueMap, EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(super.getLock()) {
			return edgeNodeQueueMap.get(edgeNodeDescriptor);
		}
	}

	/**
	 * Retrieves and returns the queue from the device map based on the provided node and device ids
	 * @param edgeNodeDescriptor - the edge node descriptor
	 * @param deviceId - the device id
	 * @return
	 * 		the queue
	 */
	private TreeMap<Long, LinkedBlockingQueue<String>> getQueues(Map<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceQueueMap, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized(super.getLock()) {
			// Returns null when the edge node or the device has no table map.
			Map<String, TreeMap<Long, LinkedBlockingQueue<String>>> deviceMap = deviceQueueMap.get(edgeNodeDescriptor);
			if(deviceMap != null && deviceMap.values() != null) {
				return deviceMap.get(deviceId);
			}
			return null;
		}
	}

	/**
	 * Gets or creates the appropriate metric queue table to post to
	 * @param edgeNodeDescriptor - the Edge Node descriptor
	 * @param date - the date time used for the partition period table to query
	 * @return
	 * 		the destination table
	 * @throws Exception any exceptions
	 */
	private Map.Entry<Long, LinkedBlockingQueue<String>> getOrCreateQueue(Map<EdgeNodeDescriptor, TreeMap<Long, LinkedBlockingQueue<String>>> edgeNodeQueueMap, EdgeNodeDescriptor edgeNodeDescriptor, Date date) throws Exception {
		synchronized(super.getLock()) {
			TreeMap<Long, LinkedBlockingQueue<String>> existingQueueMap = getQueues(edgeNodeQueueMap, edgeNodeDescriptor);
			// The table key is the date formatted with the table date format and parsed as a long.
			// Keys therefore sort by period in the TreeMap, which is what makes oldest-first
			// draining work. The format must produce only digits, or parseLong throws.
			Long periodIndex = Long.parseLong(getTableDateFormat().format(date.getTime()));
			// computeIfAbsent already stores the new queue, so the put below writes back the same
			// queue.
			LinkedBlockingQueue<String> retQueue = existingQueueMap.computeIfAbsent(periodIndex, k -> new LinkedBlockingQueue<>());
			edgeNodeQueueMap.get(edgeNodeDescriptor).put(periodIndex, retQueue);
			// A detached entry is returned. Replacing its value does not change the map, so
			// callers that swap the queue put it back by key.
			return new AbstractMap.SimpleEntry<Long, LinkedBlockingQueue<String>>(periodIndex, retQueue);
		}
	}

	/**
	 * Gets or creates the appropriate metric queue table to post to
	 * @param edgeNodeDescriptor - the Edge Node descriptor
	 * @param deviceId - the device id
	 * @param date - the date time used for the partition period table to query
	 * @return
	 * 		the destination table
	 * @throws Exception any exceptions
	 */
	private Map.Entry<Long, LinkedBlockingQueue<String>> getOrCreateQueue(Map<EdgeNodeDescriptor, Map<String, TreeMap<Long, LinkedBlockingQueue<String>>>> deviceQueueMap, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Date date) throws Exception {
		synchronized(super.getLock()) {
			// The device's table map must already exist. The ensure step makes sure it does before
			// every call from this class.
			TreeMap<Long, LinkedBlockingQueue<String>> existingQueueMap = getQueues(deviceQueueMap, edgeNodeDescriptor, deviceId);
			Long periodIndex = Long.parseLong(getTableDateFormat().format(date.getTime()));
			LinkedBlockingQueue<String> retQueue = existingQueueMap.computeIfAbsent(periodIndex, k -> new LinkedBlockingQueue<>());
			deviceQueueMap.get(edgeNodeDescriptor).get(deviceId).put(periodIndex, retQueue);
			return new AbstractMap.SimpleEntry<Long, LinkedBlockingQueue<String>>(periodIndex, retQueue);
		}
	}

	/**
	 * Gets or creates the appropriate message queue table to post to
	 * @param date - the date time used for the queue
	 * @return
	 * 		the destination table
	 */
	private Map.Entry<Long, LinkedBlockingQueue<Message>> getOrCreateQueue(TreeMap<Long, LinkedBlockingQueue<Message>> existingQueueMap, Date date) {
		synchronized(super.getLock()) {
			// Messages share the table key scheme with metrics, which lets prune compare message
			// buckets to the same cutoff.
			Long periodIndex = Long.parseLong(getTableDateFormat().format(date.getTime()));
			LinkedBlockingQueue<Message> retQueue = existingQueueMap.computeIfAbsent(periodIndex, k -> new LinkedBlockingQueue<>());
			existingQueueMap.put(periodIndex, retQueue);
			return new AbstractMap.SimpleEntry<Long, LinkedBlockingQueue<Message>>(periodIndex, retQueue);
		}
	}

	/*
	 * Call sleep
	 */
	private void sleep(long t) {
		try {
			Thread.sleep(t);    		
		} catch(InterruptedException e) {
			// Sets the interrupt flag again, so the trim loop's caller can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

}
