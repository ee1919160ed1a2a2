/*
 * Holds Sparkplug store-and-forward history in memory as JSON strings in bounded, fair
 * ArrayBlockingQueues. Queues are keyed by the edge node's descriptor string and, for devices,
 * also by device id. The store-history methods keep the payload metrics whose store-and-forward
 * setting allows it, or keep a whole payload as one record; drain and replenish take entries out
 * and put them back at the head. Each flush call schedules at most one publish, working through
 * node metrics, node records, device metrics and device records in that order. Enable and disable
 * create and null every map under the shared lock, and a monitor thread samples queue sizes into
 * module tags every five seconds.
 */
package com.valsaria.mqtt.transmission.gateway.history;

import com.valsaria.mqtt.common.model.Alias;
import com.valsaria.mqtt.common.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory History Store implementation.
 */
public class RamHistoryStore extends HistoryStore {

    private static Logger logger = LoggerFactory.getLogger(RamHistoryStore.class.getName());
    
    /**
     * Name of the module tag that receives the sum of the four approximate byte sizes that
     * monitorMemory computes.
     */
    private static final String MEM_USED_TAG = "Memory Used";

    // Ignition framework instances
    private final GatewayContext gatewayContext = TransmissionSettings.getInstance().getContext();
    /**
     * Read from the settings singleton once, when the instance is built. It is used both to write
     * the info tags and to remove a node's or device's tag folder when it is unregistered.
     */
    private final ManagedTagProvider managedTagProvider = TransmissionSettings.getInstance().getTransmissionTagProvider();
    private final String managedTagProviderName = TransmissionSettings.getInstance().getTransmissionTagProviderName();

    /**
     * Returned by getType; this class only ever reports the in-memory store type.
     */
    private static final TransmissionHistoryStoreType transmissionHistoryStoreType = TransmissionHistoryStoreType.IN_MEMORY;
    
    /**
     * Runs the HistoryPublisher tasks that flush schedules, each after the flush period. Disable
     * shuts it down and nulls it; enable builds a new pool when it finds null.
     */
    private ScheduledExecutorService publishScheduler;
    /**
     * Single thread that runs monitorMemory at a fixed rate; it is replaced on enable after
     * disable has nulled it.
     */
    private ScheduledExecutorService memoryMonitorScheduler;
    /**
     * Handle to the periodic monitorMemory task, kept so that disable can cancel it.
     */
    private ScheduledFuture<?> future;
    
    /**
     * Decides only the metrics whose MetricContext says DEFAULT. TRUE is always kept, and FALSE or
     * a missing context is always dropped, whatever this flag holds.
     */
    private boolean enableStoreForwardByDefault;
    /**
     * Per edge node, maps a metric name to its MetricContext. storeEdgeNodeHistory reads it to
     * find each metric's store-and-forward setting.
     */
    private Map<EdgeNodeDescriptor, Map<String, MetricContext>> edgeNodeMetricContextMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;
    /**
     * One flag for the whole store, overwritten by every setNodeMetricContextMap call. It is also
     * read when resolving device metric names.
     */
    private boolean useAliases;
    /**
     * Per edge node, maps an alias to a metric name, so that metrics arriving with only an alias
     * can still be matched to their context.
     */
    private Map<EdgeNodeDescriptor, Map<Long, String>> edgeNodeAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>> edgeNodeDeviceAliasToMetricMaps;
    
    // Maps for Metrics
    private Map<String, ArrayBlockingQueue<String>> edgeNodeMetricQueue;
    /**
     * Outer key is the node's descriptor string and inner key is the device id. Each entry is the
     * JSON of a single Metric.
     */
    private Map<String, Map<String, ArrayBlockingQueue<String>>> deviceMetricQueueMap;

    // Maps for History Records
    private Map<String, ArrayBlockingQueue<String>> edgeNodeRecordQueue;
    /**
     * Same keying as the metric queues, but each entry is the JSON array of every metric in one
     * payload, so one entry is one HistoryRecord.
     */
    private Map<String, Map<String, ArrayBlockingQueue<String>>> deviceRecordQueueMap;
    
    /**
     * Keyed by the descriptor object rather than its string. It holds the latest decoded birth
     * payload, which is re-encoded each time it is read.
     */
    private Map<EdgeNodeDescriptor, SparkplugBPayload> nodeBirthMap;
    private Map<EdgeNodeDescriptor, Map<String, SparkplugBPayload>> deviceBirthMap;
    /**
     * Guards the map lifecycle and the queue swaps done by the replenish methods. synchronized is
     * reentrant, so flush can call hasHistory and the drain methods while it already holds the
     * lock.
     */
    private final Object lock = new Object();
    
    /**
     * Present only while rolling history is enabled; disable cancels it and sets it back to null.
     */
    private Timer rollingBufferTimer;

    /**
     * Both schedulers are created here, so the first enable finds them non-null. Enable only
     * rebuilds them after a disable has nulled them.
     */
    public RamHistoryStore(long id, boolean enabledInConfig, String name, int edgeNodeMetricCapacity,
    		int deviceMetricCapacity, int flushQuantity, long flushPeriod, boolean rollingHistoryEnabled,
    		long rollingHistoryPruneInterval, int rollingHistoryMaxAge, int rollingHistoryPruneQuantity) {
        super(id, enabledInConfig, name, edgeNodeMetricCapacity, deviceMetricCapacity, flushQuantity, flushPeriod,
        		rollingHistoryEnabled, rollingHistoryPruneInterval, rollingHistoryMaxAge,
        		rollingHistoryPruneQuantity);
        
        // Five threads let several delayed publishes wait at once; each flush call adds at most
        // one.
        publishScheduler = Executors.newScheduledThreadPool(5);
    	memoryMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Enable the History Store
     */
    @Override
    public void enable() {
   
        // Every map is built before setEnabled(true), all under the lock. A reader that takes the
        // lock and checks isEnabled therefore sees either no maps or every map.
        synchronized (lock) {
        	// A store disabled in configuration is only marked not enabled. No maps, tags or
        	// schedules are created for it.
        	if (!isEnabledInConfig()) {
        		logger.debug("The '" + getName() + "' history store record is disabled in configuration");
        		setEnabled(false);
        		return;
        	}
        	
        	// A repeated enable returns here, so maps that already hold queued history are not
        	// replaced by empty ones.
        	if (isEnabled()) {
        		logger.debug("The '" + getName() + "' history store is already enabled");
        		return;
        	}
        	
    		logger.info("Enabling the '" + getName() + "' history store");
        	
        	// New empty maps are made on every enable, so any history held before a disable is not
        	// carried over.
        	edgeNodeMetricContextMaps = new ConcurrentHashMap<>();
        	edgeNodeDeviceMetricContextMaps = new ConcurrentHashMap<>();
        	edgeNodeAliasToMetricMaps = new ConcurrentHashMap<>();
        	edgeNodeDeviceAliasToMetricMaps = new ConcurrentHashMap<>();
        	edgeNodeMetricQueue = new ConcurrentHashMap<>();
        	deviceMetricQueueMap = new ConcurrentHashMap<>();
        	edgeNodeRecordQueue = new ConcurrentHashMap<>();
        	deviceRecordQueueMap = new ConcurrentHashMap<>();
        	nodeBirthMap = new ConcurrentHashMap<>();
        	deviceBirthMap = new ConcurrentHashMap<>();

        	// Creates the memory tag with the value zero before the monitor starts writing real
        	// sizes into it.
        	ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, 
        			formTagPath(MEM_USED_TAG, getName()), DataType.Int8, 0L);
        	
    		// These are null only after disable; on the first enable they already exist from the
    		// constructor.
    		if (publishScheduler == null) {
    			publishScheduler = Executors.newScheduledThreadPool(5);
    		}
    		if (memoryMonitorScheduler == null) {
    			memoryMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
    		}
    		
    		// The first sample runs after one second and then every five seconds. monitorMemory
    		// returns at once whenever the store is not enabled.
    		future = memoryMonitorScheduler.scheduleAtFixedRate(this::monitorMemory, 1, 5, TimeUnit.SECONDS);

    		// This is set only after the maps, tags and monitor are all in place, because the
    		// guarded methods read the maps as soon as isEnabled is true.
    		setEnabled(true);
    		
    		logger.info("The '" + getName() + "' history store is enabled");
    		
    		if (isRollingHistoryEnabled()) {
       			rollingBufferTimer = new Timer();
    			// The prune interval is in seconds and Timer takes milliseconds. For example, an
    			// interval of 60 gives a first run after 60000 ms and then a run every 60000 ms;
    			// the max age and prune quantity go to the task.
    			rollingBufferTimer.scheduleAtFixedRate(new RollingHistoryPruningTask(getRollingHistoryMaxAge(),
    					getRollingHistoryPruneQuantity()), (getRollingHistoryPruneInterval() * 1000), 
    					(getRollingHistoryPruneInterval() * 1000));
    		}
        }
    }

    /**
     * Disable the History Store
     */
    @Override
    public void disable() {
        
        // Teardown happens under the same lock that enable and the guarded readers use, so none of
        // them sees a half-nulled set of maps.
        synchronized (lock) {
	        // Timer.cancel also ends the timer's thread. Setting the field to null lets a later
	        // enable create a fresh Timer.
	        if (isRollingHistoryEnabled() && rollingBufferTimer != null) {
	        	rollingBufferTimer.cancel();
	        	rollingBufferTimer = null;
	        }
	        
    		// cancel(true) may interrupt a monitorMemory run that is in progress; the returned
    		// status is only logged.
    		if (future != null && !future.isCancelled()) {
    			boolean status = future.cancel(true);
    			logger.warn("The '" + getName() + "' monitor thread canceled, status=" + status);
    		}
    		future = null;
    		
        	// shutdown stops new work from being accepted. By the executor's default policy,
        	// delayed publishes that were already scheduled may still run. scheduleNextPublish
        	// needs enable to create a new pool first.
        	if (publishScheduler != null) {
        		publishScheduler.shutdown();
        	}
        	if (memoryMonitorScheduler != null) {
        		memoryMonitorScheduler.shutdown();
        	}
        	publishScheduler = null;
        	memoryMonitorScheduler = null;
        	
        	// All queued metrics, records and births are dropped here. The guarded methods check
        	// isEnabled because these references are null until the next enable.
        	edgeNodeMetricContextMaps = null;
        	edgeNodeDeviceMetricContextMaps = null;
        	edgeNodeAliasToMetricMaps = null;
        	edgeNodeDeviceAliasToMetricMaps = null;
        	edgeNodeMetricQueue = null;
        	deviceMetricQueueMap = null;
        	edgeNodeRecordQueue = null;
        	deviceRecordQueueMap = null;
        	nodeBirthMap = null;
        	deviceBirthMap = null;
        	
        	// Cleared last, so no lock holder ever sees enabled while the maps are null.
        	setEnabled(false);
        }
    }


    /**
     * The value is recorded only while the store is enabled. A call made before enable leaves the
     * previous value, which starts out as false.
     */
    @Override
	public void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault) {
    	if (isEnabled()) {
	    	this.enableStoreForwardByDefault = enableStoreForwardByDefault;
    	}
	}

	/**
	 * A null or empty context map or alias map leaves any earlier entry for the node unchanged
	 * rather than clearing it. Both of the node's queues are created here, so the node shows in
	 * getEdgeNodeNames before any history arrives.
	 */
	@Override
	public void setNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, Map<String, MetricContext> metricContextMap,
			boolean useAliases, Map<Long, String> aliasToMetricMap, Map<String, Alias<Long>> metricToAliasMap) {
		
		synchronized (lock) {
			if (isEnabled()) {
				logger.debug("Setting Node MetricContextMap for {} :: {} :: {}", edgeNodeDescriptor, metricContextMap,
						aliasToMetricMap);
				
				if ((metricContextMap != null) && !metricContextMap.isEmpty()) {
					edgeNodeMetricContextMaps.put(edgeNodeDescriptor, metricContextMap);
				}
				
				if ((aliasToMetricMap != null) && !aliasToMetricMap.isEmpty()) {
					edgeNodeAliasToMetricMaps.put(edgeNodeDescriptor, aliasToMetricMap);
				}
				
				// Set on every call, even when both maps were empty. The last node configured
				// decides alias handling for every node and device.
				this.useAliases = useAliases;
				
				ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
				ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
			}
			else {
				logger.debug("Not setting edgeNodeMetricContextMap for {} :: {}", edgeNodeDescriptor, metricContextMap);
			}
		}
	}

	/**
	 * The per-node outer maps are created even when both inner maps are null or empty. Each
	 * device's context and alias maps are keyed by a DeviceDescriptor built from the node and the
	 * device id.
	 */
	@Override
	public void setDeviceMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
			Map<String, MetricContext> metricContextMap, Map<Long, String> aliasToMetricMap,
			Map<String, Alias<Long>> metricToAliasMap) {
		
		synchronized (lock) {
			if (isEnabled()) {
				logger.debug("Setting Device MetricContextMap for {}/{} :: {} :: {}", edgeNodeDescriptor, deviceId,
						metricContextMap, aliasToMetricMap);
				
				DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
				
				Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap =
						edgeNodeDeviceMetricContextMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());
				
				if ((metricContextMap != null) && !metricContextMap.isEmpty()) {
					deviceMetricContextMap.put(deviceDescriptor, metricContextMap);
				}
				
				Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap =
						edgeNodeDeviceAliasToMetricMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());
				
				if ((aliasToMetricMap != null) && !aliasToMetricMap.isEmpty()) {
					deviceAliasToMetricMap.put(deviceDescriptor, aliasToMetricMap);
				}
				
				// Creates all four queue entries the device can use, so drain and flush later find
				// queues instead of missing keys.
				ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
				ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
				ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
				ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
			}
			else {
				logger.debug("Not setting deviceMetricContextMap for {} :: {} :: {}", edgeNodeDescriptor, deviceId,
						metricContextMap);
			}
		}
	}
    
    public TransmissionHistoryStoreType getType() {
    	return transmissionHistoryStoreType;
    }

    /**
     * Returns the live key-set view of the metric-queue map, not a copy. It changes as nodes are
     * added or removed, and it stops tracking the store once disable nulls the map.
     */
    @Override
    public Set<String> getEdgeNodeNames() {
    	
    	synchronized (lock) {
    		if (isEnabled()) {
		        logger.trace("Returning Edge Node names: {}", edgeNodeMetricQueue.keySet());
		        return edgeNodeMetricQueue.keySet();
    		}
    		else {
    			return Collections.emptySet();
    		}
    	}
    }

    /**
     * Ensures a metric queue exists for the edge node
     * @param edgeNodeDescriptor The edge node to support
     */
    @Override
    public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
        // Has no enabled check, so it relies on enable having created edgeNodeMetricQueue.
        logger.trace("Adding Edge Node: {}", edgeNodeDescriptor);
        ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
    }

    /**
     * Removes the metric and record queues and the tag folder of the edge node
     * @param edgeNodeDescriptor The edge node to no longer support
     */
    @Override
    public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
        // Each helper removes the node's queue (dropping its queued entries) and the same tag
        // folder path. The node's device queues in the device maps are not touched here.
        unregisterEdgeNode(edgeNodeDescriptor);
        unregisterRecordEdgeNode(edgeNodeDescriptor);
    }

    @Override
    public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
    	
    	// Lists only devices that have a metric queue. Devices that have just a record queue do
    	// not appear, which is why flush reads deviceRecordQueueMap directly for device records.
    	synchronized (lock) {
    		if (isEnabled() && deviceMetricQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
		        logger.trace("Returning Device names: {}",
		        		deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).keySet());
		        return deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).keySet();
    		}
    		else {
    			return Collections.emptySet();
    		}
    	}
    }

    /**
     * Ensures a metric queue exists for the device
     * @param edgeNodeDescriptor The edge node the device belongs to
     * @param deviceId The device to support
     */
    @Override
    public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        // Creates only the device's metric queue, not its record queue.
        logger.trace("Adding Device: {}/{}", edgeNodeDescriptor, deviceId);
        ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
    }

    /**
     * Removes the metric and record queues and the tag folder of the device
     * @param edgeNodeDescriptor The edge node the device belongs to
     * @param deviceId The device to no longer support
     */
    @Override
    public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        // Drops the device's metric and record queues together with their queued entries, then
        // removes its tag folder once from each helper.
        unregisterDevice(edgeNodeDescriptor, deviceId);
        unregisterRecordDevice(edgeNodeDescriptor, deviceId);
    }

    /**
     * Returns false while disabled or when the node has no queue; unlike the drain methods, it
     * never creates the queue.
     */
    @Override
    public boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
    	boolean ret = false;
        synchronized (lock) {
    		if (isEnabled() && edgeNodeMetricQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
    			ret = !edgeNodeMetricQueue.get(edgeNodeDescriptor.getDescriptorString()).isEmpty();
    		}
        }
        return ret;
    }

    @Override
    public boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        boolean ret = false;
        synchronized (lock) {
    		// The && chain stops at the first missing map or key, so a node or device that is
    		// absent gives false without a null lookup.
    		if (isEnabled() && deviceMetricQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) &&
    				deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId) &&
    				!deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).isEmpty()) {
    			ret = true;
    		}
        }
        return ret;    	
    }

    @Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
    	boolean ret = false;
        synchronized (lock) {
    		if (isEnabled() && edgeNodeRecordQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
    			ret = !edgeNodeRecordQueue.get(edgeNodeDescriptor.getDescriptorString()).isEmpty();
    		}
        }
        return ret;
	}

    @Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        boolean ret = false;
        synchronized (lock) {
    		if (isEnabled() && deviceRecordQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) &&
    				deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId) &&
    				!deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).isEmpty()) {
    			ret = true;
    		}
        }
        return ret;    	
	}

    /**
     * Reads nodeBirthMap without the lock or an enabled check. It returns null when no birth is
     * stored or when encoding throws.
     */
    @Override
	public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Holds the decoded payload, so each read encodes it again rather than returning the
		// stored bytes.
		SparkplugBPayload birthPayload = nodeBirthMap.get(edgeNodeDescriptor);
		if (birthPayload != null) {
			try {
        		logger.trace("Getting EdgeNode Birth for {}", edgeNodeDescriptor.getDescriptorString());
				return SparkplugUtils.encodePayload(birthPayload);
        	}
        	catch(Exception e) {
        		logger.warn("Failed to get EdgeNode Birth for {}", edgeNodeDescriptor.getDescriptorString(), e);
        		return null;
        	}
		}
		else {
			return null;
		}
		
	}

    /**
     * Returns null when the node has no device births, when this device has none, or when encoding
     * fails.
     */
    @Override
	public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		Map<String, SparkplugBPayload> deviceBirths = deviceBirthMap.get(edgeNodeDescriptor);
		if (deviceBirths != null) {
        	try {
        		logger.trace("Getting Device Birth for {}/{}", edgeNodeDescriptor.getDescriptorString(), deviceId);
            	return (deviceBirths.get(deviceId) != null) ? SparkplugUtils.encodePayload(deviceBirths.get(deviceId)) : null;
        	}
        	catch(Exception e) {
        		logger.warn("Failed to get Device Birth for {}/{}", edgeNodeDescriptor.getDescriptorString(), deviceId, e);
        		return null;
        	}
		}
		else {
			return null;
		}
	}
    
    /**
     * The queue strings are drained under the lock, and JSON decoding runs after the lock is
     * released, so the lock is held only for the drain. While disabled, the result is an empty
     * list.
     */
    @Override
    public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
        ArrayList<String> jsonMetrics = new ArrayList<>();
 		synchronized (lock) {
			if (isEnabled()) {
		        try {
		        	// Creating the queue if it is absent means the following get never returns
		        	// null; an unknown node just drains nothing.
		        	ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
		            edgeNodeMetricQueue.get(edgeNodeDescriptor.getDescriptorString()).drainTo(jsonMetrics);
		        }
		        catch (Exception e) {
		            logger.error("Failed to drain all edge node metrics", e);
		        }
			}
        }
 		// A string that fails to decode becomes a null element in the returned list, because
 		// json2Metric returns null on error.
 		return json2Metrics(jsonMetrics);
    }

    @Override
    public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        ArrayList<String> jsonMetrics = new ArrayList<>();
    	synchronized (lock) {
    		if (isEnabled()) {
		        try {
		            logger.debug("Draining all metrics for {}/{}", edgeNodeDescriptor, deviceId);
		            ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
		            deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).drainTo(jsonMetrics);
		        }
		        catch (Exception e) {
		            logger.error("Failed to drain all device metrics", e);
		        }
    		}
        }
    	return json2Metrics(jsonMetrics);
    }

    /**
     * Takes at most the flush quantity. For example, with a quantity of 100 and 250 queued, 100
     * are returned and 150 stay, so hasHistory is still true.
     */
    @Override
    public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
        return drainMetrics(edgeNodeDescriptor, getFlushQuantity());
    }

    /**
     * drainTo with a maximum removes up to that many entries in FIFO order. Asking for more than
     * are queued just returns everything.
     */
    @Override
    protected List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int quantity) {
        ArrayList<String> jsonMetrics = new ArrayList<>();
        synchronized (lock) {
    		if (isEnabled()) {
		        try {
		        	ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
		            // The queue is fair and FIFO, so the oldest stored metrics leave first and
		            // publishes keep their original order.
		            edgeNodeMetricQueue.get(edgeNodeDescriptor.getDescriptorString()).drainTo(jsonMetrics, quantity);
		        }
		        catch (Exception e) {
		            logger.error("Failed to drain edge node metrics", e);
		        }
    		}
        }
        return json2Metrics(jsonMetrics);
    }

    @Override
    public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        return drainMetrics(edgeNodeDescriptor, deviceId, getFlushQuantity());
    }

    @Override
    protected List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int quantity) {
        ArrayList<String> jsonMetrics = new ArrayList<>();
        synchronized (lock) {
    		if (isEnabled()) {
		        try {
		            logger.debug("Draining {} metrics for {}/{}", quantity, edgeNodeDescriptor, deviceId);
		            ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
		            deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).drainTo(jsonMetrics, quantity);
		        }
		        catch (Exception e) {
		            logger.error("Failed to drain device metrics", e);
		        }
    		}
        }
        return json2Metrics(jsonMetrics);
    }

    /**
     * Each drained string is one JSON metric array, and each becomes one HistoryRecord. An entry
     * that fails to decode becomes null.
     */
    @Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
    	ArrayList<String> jsonMetrics = new ArrayList<>();
 		synchronized (lock) {
			if (isEnabled()) {
		        try {
		        	ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
		            edgeNodeRecordQueue.get(edgeNodeDescriptor.getDescriptorString()).drainTo(jsonMetrics);
		        }
		        catch (Exception e) {
		            logger.error("Failed to drain all edge node records", e);
		        }
			}
        }
 		return json2HistoryRecords(jsonMetrics);
	}

    @Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
    	ArrayList<String> jsonMetrics = new ArrayList<>();
    	synchronized (lock) {
    		if (isEnabled()) {
    			try {
    				ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
    	            deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).drainTo(jsonMetrics);
    	        }
    	        catch (Exception e) {
    	            logger.error("Failed to drain all device records", e);
    	        }
    		}
        }
    	return json2HistoryRecords(jsonMetrics);
	}

    /**
     * poll gives null on an empty queue, and json2HistoryRecord then returns null. It also returns
     * null for an entry that does not decode, so callers must check for null.
     */
    @Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
    	HistoryRecord historyRecord = null;
    	synchronized (lock) {
    		if (isEnabled()) {
    			try {
    				ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
    				// The entry leaves the queue before it is decoded, so one that fails to decode
    				// is gone and is not returned.
    				historyRecord = json2HistoryRecord(edgeNodeRecordQueue.get(edgeNodeDescriptor.getDescriptorString()).poll());
    			}
    			catch (Exception e) {
    				logger.error("Failed to poll edge node record", e);
    			}	
    		}
    	}
    	return historyRecord;
	}

    @Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		HistoryRecord historyRecord = null;
    	synchronized (lock) {
    		if (isEnabled()) {
	    		try {
	    			ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
	    			historyRecord =  json2HistoryRecord(deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).poll());
	    		}
	    		catch (Exception e) {
	    			logger.error("Failed to poll device node record", e);
	    		}
    		}
    	}
    	return historyRecord;
	}

    /**
     * Reinsert metrics at the head of the corresponding queue
     * @param edgeNodeDescriptor The edge node
     */
    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics) {
 		synchronized (lock) {
			if (isEnabled()) {
		        try {
		            logger.trace("Returning {} Edge Node Metrics to Edge Node {}", metrics.size(),
		            		edgeNodeDescriptor.getDescriptorString());
		            ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);
		            // Builds a new fair queue of the same capacity, adds the returned metrics,
		            // then copies the old contents behind them and swaps the new queue into the
		            // map. For example, returned [a,b] and queued [c,d] give [a,b,c,d]. If the
		            // total goes over capacity, add throws IllegalStateException, the catch logs
		            // it, and the map keeps the old queue without the returned metrics.
		            ArrayBlockingQueue<String> newQueue = new ArrayBlockingQueue<>(getEdgeNodeMetricCapacity(), true);
		            newQueue.addAll(metrics2Json(metrics));
		            List<String> originalMetrics = new ArrayList<>();
		            // The old queue is copied, not drained, so it keeps its entries if addAll
		            // throws. The lock keeps writers from adding to the old queue in between.
		            originalMetrics.addAll(edgeNodeMetricQueue.get(edgeNodeDescriptor.getDescriptorString()));
		            newQueue.addAll(originalMetrics);
		            edgeNodeMetricQueue.put(edgeNodeDescriptor.getDescriptorString(), newQueue);
		        }
		        catch (Exception e) {
		            logger.error("Failed to reinsert edge node metrics", e);
		        }
 			}
		}
    }

    /**
     * Reinsert metrics at the head of the corresponding queue
     * @param edgeNodeDescriptor The edge node
     * @param deviceId The device
     */
    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics) {
    	// Same head-insert swap as the node variant, but it uses the device capacity and replaces
    	// the queue inside the node's inner device map.
    	synchronized (lock) {
    		if (isEnabled()) {
		        try {
		            logger.trace("Returning {} TransmissionDevice Metrics to Edge Node/TransmissionDevice {}/{}", metrics.size(),
		            		edgeNodeDescriptor.getDescriptorString(), deviceId);
		            ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
		            ArrayBlockingQueue<String> newQueue = new ArrayBlockingQueue<>(getDeviceMetricCapacity(), true);
		            newQueue.addAll(metrics2Json(metrics));
		            List<String> originalMetrics = new ArrayList<>();
		            originalMetrics.addAll(deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId));
		            newQueue.addAll(originalMetrics);
		            deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).put(deviceId, newQueue);
		        }
		        catch (Exception e) {
		            logger.error("Failed to reinsert device metrics", e);
		        }
    		}
    	}
    }

    /**
     * Puts one record back at the head by the same copy-and-swap. The new queue takes the edge
     * node metric capacity, matching how ensureEdgeNodeRecordQueueEntryExists sizes node record
     * queues.
     */
    @Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord) {
    	synchronized (lock) {
    		if (isEnabled()) {
    			try {
    				ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
    				ArrayBlockingQueue<String> newQueue = new ArrayBlockingQueue<>(getEdgeNodeMetricCapacity(), true);
    				// If serialization failed, historyRecord2Json returned null,
    				// ArrayBlockingQueue.add(null) throws NullPointerException, and the catch
    				// leaves the old queue in place.
    				newQueue.add(historyRecord2Json(historyRecord));
    				List<String> originalRecords = new ArrayList<>();
    				originalRecords.addAll(edgeNodeRecordQueue.get(edgeNodeDescriptor.getDescriptorString()));
    				newQueue.addAll(originalRecords);
    				edgeNodeRecordQueue.put(edgeNodeDescriptor.getDescriptorString(), newQueue);
    			}
    			catch (Exception e) {
    				logger.error("Failed to reinsert edge node history record", e);
    			}
    		}
    	}		
	}

    /**
     * Device form of the record head-insert. It uses the device capacity, which
     * ensureDeviceRecordQueueEntryExists also uses for device record queues.
     */
    @Override
	public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord) {
    	synchronized (lock) {
        	if (isEnabled()) {
    	    	try {
    	    		ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
    	    		ArrayBlockingQueue<String> newQueue = new ArrayBlockingQueue<>(getDeviceMetricCapacity(), true);
    	    		newQueue.add(historyRecord2Json(historyRecord));
    	    		List<String> originalRecords = new ArrayList<>();
    	    		originalRecords.addAll(deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId));
    	    		newQueue.addAll(originalRecords);
    	    		deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).put(deviceId, newQueue);
    	    	}
    	    	catch (Exception e) {
    	    		logger.error("Failed to reinsert device history record", e);
    	    	}
        	}
    	}
	}

    /**
     * Keeps only the latest decoded birth for each node, replacing any earlier one. It has no lock
     * or enabled check; before enable the null map throws inside the try, and the error is only
     * logged.
     */
    @Override
	public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {
    	try {
			nodeBirthMap.put(edgeNodeDescriptor, SparkplugUtils.decodePayload(payload));
    		logger.trace("Stored EdgeNode Birth for {}", edgeNodeDescriptor.getDescriptorString());
    	}
    	catch(Exception e) {
    		logger.warn("Failed to store EdgeNode Birth for {}", edgeNodeDescriptor.getDescriptorString(), e);
    	}
	}

    /**
     * Gets or creates the node's inner map, stores the decoded birth by device id, then puts the
     * inner map back into the outer map. A decode failure is logged, and any earlier birth for the
     * device stays.
     */
    @Override
	public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload) {
    	try {
    		Map<String, SparkplugBPayload> deviceMap = deviceBirthMap.get(edgeNodeDescriptor);
    		if (deviceMap == null) {
    			deviceMap = new ConcurrentHashMap<>();
    		}
    		
			deviceMap.put(deviceId, SparkplugUtils.decodePayload(payload));
			deviceBirthMap.put(edgeNodeDescriptor, deviceMap);
    		logger.trace("Stored Device Birth for {}/{}", edgeNodeDescriptor.getDescriptorString(), deviceId);
    	}
    	catch(Exception e) {
    		logger.warn("Failed to store Device Birth for {}/{}", edgeNodeDescriptor.getDescriptorString(), deviceId, e);
    	}
	}

    /**
     * Per metric, TRUE keeps it, DEFAULT keeps it only when enableStoreForwardByDefault is set,
     * and FALSE or null drops it. Null covers a missing context map, an unknown name and a missing
     * context. For example, a DEFAULT metric with the default flag false is dropped. A kept metric
     * has its historical flag set on the caller's own Metric object before it is serialized.
     */
    @Override
    public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
  		synchronized (lock) {
			if (isEnabled() && ((payload.getMetrics() != null) && !payload.getMetrics().isEmpty())) {
				List<Metric> metricsToStore = new ArrayList<>();
				payload.getMetrics().forEach(metric -> {
					// The node's alias map may be null here; it goes to getMetricName together
					// with the store-wide useAliases flag.
					final String metricName = getMetricName(metric, useAliases,
							edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
					logger.trace("For {}: metricName={} with edgeNodeAliasToMetricMaps={}", edgeNodeDescriptor, metricName,
							edgeNodeAliasToMetricMaps);
					
					Map<String, MetricContext> edgeNodeMetricContextMap = edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
					final MetricContext metricContext =
							(edgeNodeMetricContextMap != null) ? edgeNodeMetricContextMap.get(metricName) : null;
					final StoreForwardEnabled storeForwardEnabled =
							(metricContext != null) ? metricContext.getStoreForwardEnabled() : null;
					
					logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), metricName,
							storeForwardEnabled);
					
					if ((storeForwardEnabled == StoreForwardEnabled.TRUE) || 
							((storeForwardEnabled == StoreForwardEnabled.DEFAULT) && enableStoreForwardByDefault)) {
						logger.trace("Storing historical node metric: {} :: {}", metricName, metric.getTimestamp());
	
			        	metric.setHistorical(true);
			        	metricsToStore.add(metric);
					}
					else {
						logger.trace("Not storing non-historical metric: {}", metricName);
						
						if (logger.isTraceEnabled()) {
							logger.trace("storeForwardEnabled is {}", ((storeForwardEnabled == null) ? "null" : "NOT null"));
							logger.trace("metricContext is {}", ((metricContext == null) ? "null" : "NOT null"));
							logger.trace("edgeNodeMetricContextMap is {}", ((edgeNodeMetricContextMap == null) ? "null" : "NOT null"));
						}
					}
				});
				
				// registerEdgeNode only creates the info tags if the queue key is absent. It runs
				// before the insert, which creates the queue.
				registerEdgeNode(edgeNodeDescriptor);
				
				// The queue entry is created even when no metric passed the filter, because the
				// insert method ensures the queue before its empty check.
				insertEdgeNodeMetrics(edgeNodeDescriptor, metricsToStore);
			}
		}
    }

    /**
     * Applies the same TRUE/DEFAULT/drop rule as storeEdgeNodeHistory. Context and alias maps are
     * looked up per device through a DeviceDescriptor, which is built again for each metric.
     */
    @Override
    public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
		synchronized (lock) {
			if (isEnabled() && ((payload.getMetrics() != null) && !payload.getMetrics().isEmpty())) {
				List<Metric> metricsToStore = new ArrayList<>();
				payload.getMetrics().forEach(metric -> {
					DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
					Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap =
							edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
					final Map<Long, String> aliasToMetricMap =
							(deviceAliasToMetricMap != null) ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
					final String metricName = getMetricName(metric, useAliases, aliasToMetricMap);
					logger.trace("For {}/{}: metricName={} with edgeNodeAliasToMetricMaps={}", edgeNodeDescriptor, deviceId,
							metricName, edgeNodeAliasToMetricMaps);
					
					Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap =
							edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
					Map<String, MetricContext> metricContextMap = (deviceMetricContextMap != null) ? 
							deviceMetricContextMap.get(deviceDescriptor) : null;
					MetricContext metricContext = (metricContextMap != null) ? metricContextMap.get(metricName) : null;
					StoreForwardEnabled storeForwardEnabled =
							(metricContext != null) ? metricContext.getStoreForwardEnabled() : null;
					
					logger.trace("Store and forward status for {}/{} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), deviceId,
							metricName, storeForwardEnabled);
					
					if ((storeForwardEnabled == StoreForwardEnabled.TRUE) || 
							((storeForwardEnabled == StoreForwardEnabled.DEFAULT) && enableStoreForwardByDefault)) {
						logger.trace("Storing historical device metric: {} :: {}", metricName, metric.getTimestamp());
	
			        	metric.setHistorical(true);
			        	metricsToStore.add(metric);
					}
					else {
						logger.trace("Not storing non-historical metric: {}", metricName);
						
						if (logger.isTraceEnabled()) {
							logger.trace("storeForwardEnabled is {}", ((storeForwardEnabled == null) ? "null" : "NOT null"));
							logger.trace("metricContext is {}", ((metricContext == null) ? "null" : "NOT null"));
							logger.trace("metricContextMap is {}", ((metricContextMap == null) ? "null" : "NOT null"));
							logger.trace("deviceMetricContextMap is {}", ((deviceMetricContextMap == null) ? "null" : "NOT null"));
							logger.trace("aliasToMetricMap is {}", ((aliasToMetricMap == null) ? "null" : "NOT null"));
							logger.trace("deviceAliasToMetricMap is {}", ((deviceAliasToMetricMap == null) ? "null" : "NOT null"));
						}
					}
				});
				
				// registerDevice checks the queue map before insertDeviceMetrics ensures the
				// entry exists.
				registerDevice(edgeNodeDescriptor, deviceId);
				
				insertDeviceMetrics(edgeNodeDescriptor, deviceId, metricsToStore);
			}
		}
    }

    /**
     * No store-and-forward filtering applies to records. The payload's whole metric list is stored
     * as one record, and registerRecordEdgeNode checks the queue map before the insert creates the
     * entry.
     */
    @Override
	public void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
    	synchronized (lock) {
    		if (isEnabled() && ((payload.getMetrics() != null) && !payload.getMetrics().isEmpty())) {
        		registerRecordEdgeNode(edgeNodeDescriptor);
        		insertEdgeNodeRecord(edgeNodeDescriptor, new HistoryRecord(payload.getMetrics()));
    		}
    	}
    }

    /**
     * Device form of record storage: the whole payload becomes one record in the device's record
     * queue, and the tags are checked before the queue entry is created.
     */
    @Override
    public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
    	synchronized (lock) {
    		if (isEnabled() && ((payload.getMetrics() != null) && !payload.getMetrics().isEmpty())) {
        		registerRecordDevice(edgeNodeDescriptor, deviceId);
        		insertDeviceRecord(edgeNodeDescriptor, deviceId, new HistoryRecord(payload.getMetrics()));
    		}
    	}
	}

    /**
     * Flush all events to the specified client
     * @param client The client which communicates with the MQTT Engine
     */
    @Override
    public void flush(HistoryClient client, HistoryFlushCallback callback) {
    	// While disabled, every completion callback fires at once so that the flush sequence
    	// finishes without publishing anything. getDeviceNames returns an empty set while
    	// disabled, so the device loop below normally runs no iterations.
    	if (!isEnabled()) {
    		logger.info("History store is not enabled");
    		
    		EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
    		
    		// Make sure to flush the metric completion for the edge node
    		callback.flushMetricComplete(edgeNodeDescriptor);
    		callback.flushRecordComplete(edgeNodeDescriptor);
		
			// Make sure to flush the metric completion for any device
			Set<String> deviceIds = getDeviceNames(edgeNodeDescriptor);
			for (String deviceId : deviceIds) {
				DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
				callback.flushMetricComplete(deviceDescriptor);
				callback.flushRecordComplete(deviceDescriptor);
			}
    		
    		callback.flushComplete();
    		setFlushComplete(true);
    		return;
    	}
    	
        // Each call schedules at most one publish and then returns. The order is node metrics,
        // node records, the first device with metrics, the first device with records, and
        // otherwise flushComplete. Empty device queues get their completion callback on every
        // pass, so the callback must accept repeated completions for the same descriptor.
        synchronized (lock) {
        	EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
    		if (hasHistory(edgeNodeDescriptor)) {
    			logger.debug("Flushing Node Metrics");

    			// The topic is spBv1.0/group/NDATA/edgeNodeId; for example, group G1 and node N1
    			// give spBv1.0/G1/NDATA/N1. The metrics are drained now, before the publisher is
    			// built, while the publish itself runs after the flush period.
    			scheduleNextPublish(new HistoryPublisher(this, client, 
	                    new StringBuilder().append("spBv1.0").append("/").append(client.getGroupId())
	            		.append("/NDATA/").append(edgeNodeDescriptor.getEdgeNodeId()).toString(),
	                    drainNextMetrics(edgeNodeDescriptor), callback));
    			
    			// In case the flush quantity parameter causes us to stop before the metric queue is empty
    			if (!hasHistory(edgeNodeDescriptor)) {
    				callback.flushMetricComplete(edgeNodeDescriptor);
    			}
    		}
    		else {
    			// Always call metrics flush complete to progress the flush control metrics
    			callback.flushMetricComplete(edgeNodeDescriptor);
    			
    			// Flush a record for this edge node
    			if (hasRecordHistory(edgeNodeDescriptor)) {
    				// A record that fails to decode comes back as null. Nothing is scheduled for
    				// it, but it has already left the queue.
    				HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor);
    				if (historyRecord != null) {
    					logger.debug("Flushing Node Records");
    					scheduleNextPublish(new HistoryPublisher(this, client,
                                new StringBuilder().append("spBv1.0").append("/").append(client.getGroupId())
                                .append("/NRECORD/").append(edgeNodeDescriptor.getEdgeNodeId()).toString(),
                                historyRecord, callback));
    				}
    				
    				// In case the flush quantity parameter causes us to stop before the record queue is empty
        			if (!hasRecordHistory(edgeNodeDescriptor)) {
        				callback.flushRecordComplete(edgeNodeDescriptor);
        			}
    			}
    			else {
    				// Node records are empty, so record completion is reported and the flush moves
    				// on to devices. Devices are visited in the key-set iteration order of a
    				// ConcurrentHashMap, which is not fixed.
    				callback.flushRecordComplete(edgeNodeDescriptor);
    				Set<String> deviceIds = getDeviceNames(edgeNodeDescriptor);
    				for (String deviceId : deviceIds) {
    					DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
    					// The first device with metrics gets one batch, and flush returns. Devices
    					// already passed in this loop have had flushMetricComplete called, and
    					// they get it again on the next call.
    					if (hasHistory(edgeNodeDescriptor, deviceId)) {
    						logger.debug("Flushing TransmissionDevice Metrics");
    						scheduleNextPublish(new HistoryPublisher(this, client, deviceId,
                                    new StringBuilder().append("spBv1.0").append("/").append(client.getGroupId())
                                    .append("/DDATA/").append(edgeNodeDescriptor.getEdgeNodeId())
                                    .append("/").append(deviceId).toString(), drainNextMetrics(edgeNodeDescriptor, deviceId), callback));
    						// In case the flush quantity parameter causes us to stop before the metric queue is empty
    						if (!hasHistory(edgeNodeDescriptor, deviceId)) {
    							callback.flushMetricComplete(deviceDescriptor);
    						}
    						// Returning here means device records are not looked at until every
    						// device metric queue is empty.
    						return;
    					}
    					else {
    						// We must check each device before moving past this point
    						callback.flushMetricComplete(deviceDescriptor);
    					}
    				}
    				
    				// Read from the record map, because getDeviceNames lists only devices that
    				// have metric queues.
    				Set<String> deviceNames = deviceRecordQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) ?
    						deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).keySet() :
    							Collections.emptySet();
    						
    				for (String deviceId : deviceNames) {
    					if (hasRecordHistory(edgeNodeDescriptor, deviceId)) {
    						HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor, deviceId);
    						if (historyRecord != null) {
    							logger.debug("Flushing TransmissionDevice Records");
    							scheduleNextPublish(new HistoryPublisher(this, client, deviceId,
                                        new StringBuilder().append("spBv1.0").append("/").append(client.getGroupId())
                                        .append("/DRECORD/").append(edgeNodeDescriptor.getEdgeNodeId())
                                        .append("/").append(deviceId).toString(), historyRecord, callback));
    						}
    						
    						// In case the flush quantity parameter causes us to stop before the record queue is empty
        					if (!hasRecordHistory(edgeNodeDescriptor, deviceId)) {
        						callback.flushRecordComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
        					}
        					// Only one device record is scheduled per call; the remaining devices
        					// are checked on later calls.
        					return;
    					}
    					else {
    						// We must check each device before moving past this point
    						callback.flushRecordComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
    					}
    				}
    				
	    			// Nothing left to flush
	            	callback.flushComplete();
	                // Reached only when every node and device queue was found empty during this
	                // call.
	                setFlushComplete(true);
    			}
            }
        }
    }

    /**
     * One-shot delay in milliseconds; for example, a flush period of 500 runs the publisher half a
     * second later. It uses publishScheduler, which is null after disable until enable rebuilds
     * it.
     */
    @Override
    public void scheduleNextPublish(Runnable publisher) {
        publishScheduler.schedule(publisher, getFlushPeriod(), TimeUnit.MILLISECONDS);
    }

    /**
     * The queue is ensured before the empty check, so even an empty list creates the entry. addAll
     * adds one element at a time and throws when the queue is full. For example, with capacity
     * 1000, 995 queued and 10 new, five are added, the exception is logged, and the other five are
     * dropped.
     */
    private void insertEdgeNodeMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics) {
        try {
        	ensureEdgeNodeMetricQueueEntryExists(edgeNodeDescriptor);	        	
            if (metrics != null && !metrics.isEmpty()) {
                logger.debug("Inserting {} edge node metrics", metrics.size());
                edgeNodeMetricQueue.get(edgeNodeDescriptor.getDescriptorString()).addAll(metrics2Json(metrics));
                logger.debug("\tSize of Edge Node Metric Queue is now {}",
                		edgeNodeMetricQueue.get(edgeNodeDescriptor.getDescriptorString()).size());
            }
        }
        catch (Exception e) {
            logger.error("Failed to insert edge node metrics for {}:", edgeNodeDescriptor, e);
        }
    }

    /**
     * Same partial-add behaviour when the device queue is full. The stack trace is logged only at
     * debug level; otherwise only the exception message is logged.
     */
    private void insertDeviceMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics) {
        try {
        	ensureDeviceMetricQueueEntryExists(edgeNodeDescriptor, deviceId);
            if (metrics != null && !metrics.isEmpty()) {
                logger.debug("Inserting {} device metrics", metrics.size());
                deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).addAll(metrics2Json(metrics));
                logger.debug("\tSize of Device Metric Queue is now {}",
                		deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).size());
            }
        }
        catch (Exception e) {
        	if (logger.isDebugEnabled()) {
                logger.error("Failed to insert device metric for Edge Node {} and Device {}", edgeNodeDescriptor, deviceId, e);
        	}
        	else {
        		logger.error("Failed to insert device metric for Edge Node {} and Device {}: {}", edgeNodeDescriptor, deviceId,
        				e.getMessage());
        	}
        }
    }
    
    /**
     * The record is flagged historical before it is serialized. add throws IllegalStateException
     * on a full queue, or NullPointerException when serialization gave null, and in either case
     * the record is dropped and logged.
     */
    private void insertEdgeNodeRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord) {
    	historyRecord.setHistorical(true);
        try {
        	ensureEdgeNodeRecordQueueEntryExists(edgeNodeDescriptor);
            logger.debug("Inserting edge node record (metrics size is {})", historyRecord.getMetrics().size());
            edgeNodeRecordQueue.get(edgeNodeDescriptor.getDescriptorString()).add(historyRecord2Json(historyRecord));
            logger.debug("\tSize of Node Record Queue is now {}",
            		edgeNodeRecordQueue.get(edgeNodeDescriptor.getDescriptorString()).size());
        }
        catch (Exception e) {
            logger.error("Failed to insert edge node record for {}", edgeNodeDescriptor, e);
        }
    }

    /**
     * Device form of record insert, with the same full-queue and null handling. Stack traces are
     * logged only at debug level.
     */
    private void insertDeviceRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord) {
    	historyRecord.setHistorical(true);
        try {
        	ensureDeviceRecordQueueEntryExists(edgeNodeDescriptor, deviceId);
            logger.debug("Inserting device record (metrics size is {})", historyRecord.getMetrics().size());
            deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).add(historyRecord2Json(historyRecord));
            logger.debug("\tSize of Device Record Queue is now {}",
            		deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).get(deviceId).size());
        }
        catch (Exception e) {
        	if (logger.isDebugEnabled()) {
        		logger.error("Failed to insert device record for Edge Node {} and Device {}", edgeNodeDescriptor, deviceId, e);
        	}
        	else {
        		logger.error("Failed to insert device record for Edge Node {} and Device {}: {}", edgeNodeDescriptor, deviceId,
        				e.getMessage());
        	}
        }
    }

    /**
     * ArrayBlockingQueue never resizes, so the capacity is read once, when the queue is created.
     * The true argument makes the queue fair, giving waiting threads access in FIFO order.
     */
    private void ensureEdgeNodeMetricQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor) {
        if (!edgeNodeMetricQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
            edgeNodeMetricQueue.put(edgeNodeDescriptor.getDescriptorString(),
            		new ArrayBlockingQueue<>(getEdgeNodeMetricCapacity(), true));
        }	
    }

    /**
     * Node record queues are sized by the edge node metric capacity, the same figure
     * updateEdgeNodeRecordInfoTags divides by.
     */
    private void ensureEdgeNodeRecordQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor) {
        if (!edgeNodeRecordQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
        	edgeNodeRecordQueue.put(edgeNodeDescriptor.getDescriptorString(),
            		new ArrayBlockingQueue<>(getEdgeNodeMetricCapacity(), true));
        }	
    }

    /**
     * Creates the node's inner device map first, then the device's queue, so that the two-level
     * get calls in the drain and insert paths find both levels.
     */
    private void ensureDeviceMetricQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (!deviceMetricQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
        	deviceMetricQueueMap.put(edgeNodeDescriptor.getDescriptorString(), new ConcurrentHashMap<>());
        }
        if (!deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId)) {
            deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).put(deviceId,
            		new ArrayBlockingQueue<>(getDeviceMetricCapacity(), true));
        }
    }

    /**
     * Builds both levels for device records and sizes them by the device metric capacity, which
     * updateDeviceRecordInfoTags also uses for its percentage.
     */
    private void ensureDeviceRecordQueueEntryExists(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (!deviceRecordQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
        	deviceRecordQueueMap.put(edgeNodeDescriptor.getDescriptorString(), new ConcurrentHashMap<>());
        }
        if (!deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId)) {
        	deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).put(deviceId,
            		new ArrayBlockingQueue<>(getDeviceMetricCapacity(), true));
        }
    }

    /**
     * Runs on the monitor thread. Each size helper takes the lock separately, so the total can
     * combine snapshots taken at slightly different moments.
     */
    private void monitorMemory() {
    	if (!isEnabled()) {
    		return;
    	}
    	
  		long totalSize = calculateEdgeNodeHistorySize() + calculateDeviceHistorySize() +
  				calculateEdgeNodeRecordsHistorySize() + calculateDeviceRecordsHistorySize();
  		logger.trace("{} size={}", getName(), totalSize);

  		ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
    			formTagPath(MEM_USED_TAG, getName()), DataType.Int8, totalSize); 

  		// Updates the per-node and per-device Stored and Percentage Used tags from the current
  		// queue sizes.
  		updateEdgeNodeInfoTags();
  		updateEdgeNodeRecordInfoTags();
  		updateDeviceInfoTags();
  		updateDeviceRecordInfoTags();
    }

    /**
     * Percentage Used is entries times 100 divided by capacity, using float arithmetic. For
     * example, 250 of 1000 gives 25.0, and 1 of 3 gives about 33.33 instead of an
     * integer-truncated 33.
     */
    private void updateEdgeNodeInfoTags() {
    	edgeNodeMetricQueue.keySet().forEach(edgeNode -> {
    		int numNodeEntries = edgeNodeMetricQueue.get(edgeNode).size();
        	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
        			formTagPath("Metrics Stored", getName(), edgeNode), DataType.Int4, numNodeEntries);
        	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
        			formTagPath("Metrics Percentage Used", getName(), edgeNode), DataType.Float4,
        			numNodeEntries * 100.0F / getEdgeNodeMetricCapacity());
    	});
    }

    /**
     * Record percentages are divided by the edge node metric capacity, the same capacity the node
     * record queues are created with.
     */
    private void updateEdgeNodeRecordInfoTags() {
    	edgeNodeRecordQueue.keySet().forEach(edgeNode -> {
    		int numNodeEntries = edgeNodeRecordQueue.get(edgeNode).size();
        	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
        			formTagPath("Records Stored", getName(), edgeNode), DataType.Int4, numNodeEntries);
        	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
        			formTagPath("Records Percentage Used", getName(), edgeNode), DataType.Float4,
        			numNodeEntries * 100.0F / getEdgeNodeMetricCapacity());
    	});
    }
    
    /**
     * Walks each node's inner device map and writes tags per device, using the device metric
     * capacity for the percentage.
     */
    private void updateDeviceInfoTags() {
    	deviceMetricQueueMap.keySet().forEach(edgeNode -> {
        	Map<String, ArrayBlockingQueue<String>> devices = deviceMetricQueueMap.get(edgeNode);
        	devices.keySet().forEach(deviceId -> {
        		int numDeviceEntries = devices.get(deviceId).size();
            	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
            			formTagPath("Metrics Stored", getName(), edgeNode, deviceId), DataType.Int4, numDeviceEntries);
            	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
            			formTagPath("Metrics Percentage Used", getName(), edgeNode, deviceId), DataType.Float4,
            			numDeviceEntries * 100.0F / getDeviceMetricCapacity());

        	});
    	});
    }

    /**
     * Same per-device walk over the record queues, with the device metric capacity as the divisor.
     */
    private void updateDeviceRecordInfoTags() {
    	deviceRecordQueueMap.keySet().forEach(edgeNode -> {
        	Map<String, ArrayBlockingQueue<String>> devices = deviceRecordQueueMap.get(edgeNode);
        	devices.keySet().forEach(deviceId -> {
        		int numDeviceEntries = devices.get(deviceId).size();
            	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
            			formTagPath("Records Stored", getName(), edgeNode, deviceId), DataType.Int4, numDeviceEntries);
            	ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, 
            			formTagPath("Records Percentage Used", getName(), edgeNode, deviceId), DataType.Float4,
            			numDeviceEntries * 100.0F / getDeviceMetricCapacity());

        	});
    	});
    }
    
    /**
     * The null check covers calls while the store is disabled. The size is the node key's
     * approximate size plus the sum over that node's queued JSON strings.
     */
    private long calculateEdgeNodeHistorySize() {
    	if (edgeNodeMetricQueue == null) {
    		return 0L;
    	}
    	
    	long totalSize = 0L;
    	synchronized (lock) {
        	Set<String> edgeNodes = edgeNodeMetricQueue.keySet();
        	for (String edgeNode : edgeNodes) {
        		totalSize += (stringSizeof(edgeNode) + calculateMetricsSize(edgeNodeMetricQueue.get(edgeNode)));
        	}
    	}
    	
        return totalSize;
    }
    
    /**
     * Each node key is counted once; then each device key and the strings in that device's queue
     * are added.
     */
    private long calculateDeviceHistorySize() {
    	if (deviceMetricQueueMap == null) {
    		return 0L;
    	}
    	
    	long totalSize = 0L;
    	synchronized (lock) {
        	Set<String> edgeNodes = deviceMetricQueueMap.keySet();
        	for (String edgeNode : edgeNodes) {
        		totalSize += stringSizeof(edgeNode);
        		Set<String> devices = deviceMetricQueueMap.get(edgeNode).keySet();
        		for (String device : devices) {
        			totalSize += (stringSizeof(device) + calculateMetricsSize(deviceMetricQueueMap.get(edgeNode).get(device)));
        		}
        	}
    	}
    	
        return totalSize;
    }
    
    /**
     * Same sum as for node metrics, except that each queued string here is a whole record's JSON
     * array.
     */
    private long calculateEdgeNodeRecordsHistorySize() {
    	if (edgeNodeRecordQueue == null) {
    		return 0L;
    	}
    	
    	long totalSize = 0L;
    	synchronized (lock) {
        	Set<String> edgeNodes = edgeNodeRecordQueue.keySet();
        	for (String edgeNode : edgeNodes) {
        		totalSize += (stringSizeof(edgeNode) + calculateMetricsSize(edgeNodeRecordQueue.get(edgeNode)));
        	}
    	}
    	
    	return totalSize;
    }

    /**
     * Same two-level walk as calculateDeviceHistorySize, applied to the device record queues.
     */
    private long calculateDeviceRecordsHistorySize() {
    	if (deviceRecordQueueMap == null) {
    		return 0L;
    	}
    	
    	long totalSize = 0L;
    	synchronized (lock) {
        	Set<String> edgeNodes = deviceRecordQueueMap.keySet();
        	for (String edgeNode : edgeNodes) {
        		totalSize += stringSizeof(edgeNode);
        		Set<String> devices = deviceRecordQueueMap.get(edgeNode).keySet();
        		for (String device : devices) {
        			totalSize += (stringSizeof(device) + calculateMetricsSize(deviceRecordQueueMap.get(edgeNode).get(device)));
        		}
        	}
    	}
    	
        return totalSize;
    }

    /**
     * The ArrayBlockingQueue iterator is weakly consistent: it does not throw
     * ConcurrentModificationException, and it may miss changes made during the walk.
     */
    private long calculateMetricsSize(ArrayBlockingQueue<String> abq) {
    	long totalSize = 0L;
    	Iterator<String> it = abq.iterator();
    	while (it.hasNext()) {
    		totalSize += stringSizeof(it.next());
    	}
    	
    	return totalSize;
    }
    
    /**
     * A metric that fails to serialize becomes a null string in the list. Adding that null to an
     * ArrayBlockingQueue throws NullPointerException, which the insert and replenish catches log.
     */
    private List<String> metrics2Json(List<Metric> metrics) {
    	List<String> ret = new ArrayList<>();
    	metrics.forEach(metric -> {
    		ret.add(metric2Json(metric));
    	});
    	
    	return ret;
    }

    /**
     * Keeps list order, and any string that fails to decode becomes a null Metric in the result.
     */
    private List<Metric> json2Metrics(List<String> jsonList) {
    	List<Metric> ret = new ArrayList<>();
    	jsonList.forEach(json -> {
    		ret.add(json2Metric(json));
    	});
    	
    	return ret;
    }

    /**
     * Only the metrics array is written, so the record is rebuilt later by new
     * HistoryRecord(metrics) and starts from that constructor's state. Default typing writes type
     * information for non-concrete properties, so values such as a metric's object value decode
     * back to their original types. The DataSet mixin applies to both directions. It returns null
     * on failure.
     */
    private String historyRecord2Json(HistoryRecord historyRecord) {
    	String ret = null;
    	
    	List<Metric> metrics = historyRecord.getMetrics();
    	Metric[] aMetrics = new Metric[metrics.size()];
    	metrics.toArray(aMetrics);
    	ObjectMapper mapper = new ObjectMapper();
        mapper.enableDefaultTyping();
        mapper.addMixIn(DataSet.class, DataSetMixin.class);
    	try {
			ret = mapper.writeValueAsString(aMetrics);
		}
		catch (JsonProcessingException e) {
			logger.error("failed to serialize history record to json", e);
		}
    	
    	return ret;
    }

    /**
     * Keeps the order of the input and puts a null record wherever json2HistoryRecord fails.
     */
    private List<HistoryRecord> json2HistoryRecords(List<String> jsonList) {
    	List<HistoryRecord> historyRecords = new ArrayList<>();
    	
    	jsonList.forEach(json -> {
    		historyRecords.add(json2HistoryRecord(json));
    	});
    	
    	return historyRecords;
    }

    /**
     * Uses the same mapper setup as historyRecord2Json, because reading the type information back
     * needs default typing and the DataSet mixin. It returns null when the JSON is null or does
     * not parse.
     */
    private HistoryRecord json2HistoryRecord(String json) {
	    ObjectMapper mapper = new ObjectMapper();
		mapper.enableDefaultTyping();
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		HistoryRecord historyRecord = null;
		Metric[] aMetrics = null;
		try {
			aMetrics = mapper.readValue(json, Metric[].class);
		}
		catch(Exception e) {
			logger.error("failed to deserialize json to history record", e);
		}
		
		if (aMetrics != null) {
			List<Metric> metrics = new ArrayList<>();
			for (Metric m : aMetrics) {
				metrics.add(m);
			}
			
			historyRecord = new HistoryRecord(metrics);
		}
		
		return historyRecord;
    }

    /**
     * Builds a new ObjectMapper for every metric, with the same typing and mixin that json2Metric
     * expects. It returns null on failure.
     */
    private String metric2Json(Metric metric) {
    	ObjectMapper mapper = new ObjectMapper();
		mapper.enableDefaultTyping();
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		String json = null;
		try {
			json = mapper.writeValueAsString(metric);
		}
		catch (JsonProcessingException e) {
			logger.error("failed to serialize metric to json", e);
		}
		return json;
    }

    /**
     * The mirror of metric2Json: it returns null instead of throwing when the JSON is malformed or
     * null.
     */
    private Metric json2Metric(String json) {
    	ObjectMapper mapper = new ObjectMapper();
		mapper.enableDefaultTyping();
		mapper.addMixIn(DataSet.class, DataSetMixin.class);
		Metric metric = null;
		try {
			metric = mapper.readValue(json, Metric.class);
		}
		catch(Exception e) {
			logger.error("failed to deserialize json to metric", e);
		}
		return metric;
    }
    
    // Approximate heap size of a String in bytes
    private static long stringSizeof(String s) {
    	// Integer division rounds down to a multiple of 8. For example, length 10 gives 8 * ((20 +
    	// 45) / 8) = 64, and length 0 gives 8 * (45 / 8) = 40.
    	return (8 * (((s.length() * 2) + 45) / 8));
    }
    
    /**
     * Creates the node's Metrics Stored and Metrics Percentage Used tags at zero only when the
     * node has no metric queue yet. The callers run it before the insert that creates the queue.
     */
    private void registerEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
    	if (!edgeNodeMetricQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName,
    				formTagPath("Metrics Stored", getName(), edgeNodeDescriptor.toString()), DataType.Int4, 0);
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, 
    				formTagPath("Metrics Percentage Used", getName(), edgeNodeDescriptor.toString()), DataType.Float4, 0);
    	}
    }
    
    /**
     * Drops the node's metric queue and its queued entries if present. It then removes the tag
     * folder path whether or not a queue existed.
     */
    private void unregisterEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
        if (edgeNodeMetricQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
            logger.debug("Unregistering edge node '{}'", edgeNodeDescriptor.getDescriptorString());
            edgeNodeMetricQueue.remove(edgeNodeDescriptor.getDescriptorString());
        }

        String path = formTagPath(edgeNodeDescriptor.toString(), getName());
        logger.debug("Removing edge node History Store folder with path: {}", path);
        managedTagProvider.removeTag(path);
    }
    
    /**
     * Creates the node's record tags at zero only when no record queue exists yet, so a node that
     * already has a queue keeps its tags as they are.
     */
    private void registerRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
    	if (!edgeNodeRecordQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName,
    				formTagPath("Records Stored", getName(), edgeNodeDescriptor.toString()), DataType.Int4, 0);
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, 
    				formTagPath("Records Percentage Used", getName(), edgeNodeDescriptor.toString()), DataType.Float4, 0);
    	}
    }

    /**
     * Drops the node's record queue if present, then removes the same folder path that
     * unregisterEdgeNode computes.
     */
    private void unregisterRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
        if (edgeNodeRecordQueue.containsKey(edgeNodeDescriptor.getDescriptorString())) {
            logger.debug("Unregistering 'Record' edge node '{}'", edgeNodeDescriptor.getDescriptorString());
            edgeNodeRecordQueue.remove(edgeNodeDescriptor.getDescriptorString());
        }

        String path = formTagPath(edgeNodeDescriptor.toString(), getName());
        logger.debug("Removing 'Record' edge node History Store folder with path: {}", path);
        managedTagProvider.removeTag(path);
    }
    
    /**
     * The tags are created when the node has no inner device map or the device has no queue in it;
     * either case means this is the device's first metric queue.
     */
    private void registerDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
    	if (!deviceMetricQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) ||
    			!deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId)) {
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName,
    				formTagPath("Metrics Stored", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Int4, 0);
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, 
    				formTagPath("Metrics Percentage Used", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Float4, 0);
    	}
    }
    
    /**
     * Removes only this device's metric queue and leaves the node's inner map in place, even when
     * it becomes empty.
     */
    private void unregisterDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (deviceMetricQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) &&
        		deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId)) {
            logger.debug("Unregistering device '{}/{}'", edgeNodeDescriptor.getDescriptorString(), deviceId);
            deviceMetricQueueMap.get(edgeNodeDescriptor.getDescriptorString()).remove(deviceId);
        }

        String path = formTagPath(deviceId, getName(), edgeNodeDescriptor.toString());
        logger.debug("Removing device History Store folder with path: {}", path);
        managedTagProvider.removeTag(path);
    }
    
    /**
     * The record counterpart of registerDevice, checking the two levels of deviceRecordQueueMap
     * before the insert creates them.
     */
    private void registerRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
    	if (!deviceRecordQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) ||
    			!deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId)) {
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName,
    				formTagPath("Records Stored", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Int4, 0);
    		ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, 
    				formTagPath("Records Percentage Used", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Float4, 0);
    	}
    }
    
    /**
     * Removes the device's record queue if present, then removes the same folder path that
     * unregisterDevice computes.
     */
    private void unregisterRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (deviceRecordQueueMap.containsKey(edgeNodeDescriptor.getDescriptorString()) &&
        		deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).containsKey(deviceId)) {
            logger.debug("Unregistering 'Record' device '{}/{}'", edgeNodeDescriptor.getDescriptorString(), deviceId);
            deviceRecordQueueMap.get(edgeNodeDescriptor.getDescriptorString()).remove(deviceId);
        }

        String path = formTagPath(deviceId, getName(), edgeNodeDescriptor.toString());
        logger.debug("Removing 'Record' device History Store folder with path: {}", path);
        managedTagProvider.removeTag(path);
    }
}
