package com.valsaria.mqtt.transmission.gateway.history;

import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.HistoryStoreRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for history stores that buffer Sparkplug metrics per Edge Node and device for store and
 * forward. It holds the configured capacities, flush and rolling history settings. Subclasses
 * supply the queues through drainMetrics, and the inner task prunes old entries from them.
 */
public abstract class HistoryStore implements IHistoryStore {

	/**
	 * The logger for this history store
	 */
	private static Logger logger = LoggerFactory.getLogger(HistoryStore.class.getName());

	/**
	 * The topic namespace
	 */
	protected static final String NAMESPACE = "spBv1.0";

	/**
	 * Tag name for the number of stored metrics
	 */
	protected static final String METRICS_STORED_TAG = "Metrics Stored";

	/**
	 * Tag name for the number of stored records
	 */
	protected static final String RECORDS_STORED_TAG = "Records Stored";

	/**
	 * Tag name for the percentage of metrics storage used
	 */
	protected static final String METRICS_PERCENTAGE_USED_TAG = "Metrics Percentage Used";

	/**
	 * Tag name for the percentage of record buffer used
	 */
	protected static final String RECORDS_PERCENTAGE_USED_TAG = "Records Percentage Used";

	/**
	 * The tag base path
	 */
	private static final String TAG_PATH = "Transmission Info/History Store/";

	/**
	 * The history wrapper data store entry id
	 */
	private final long id;

	/**
	 * Whether or not this history wrapper is enabled for store and forward
	 */
	private volatile boolean enabled;

	/**
	 * Whether this history wrapper is enabled in the configuration
	 */
	private boolean enabledInConfig;

	/**
	 * The name of this history wrapper
	 */
	private String name;

	/**
	 * The number of Edge Node metrics for this history wrapper
	 */
	private int edgeNodeMetricCapacity;

	/**
	 * The number of device metrics for this history wrapper
	 */
	private int deviceMetricCapacity;

	/**
	 * Number of metrics to flush for each attempt
	 */
	private int flushQuantity;

	/**
	 * Period after which we flush store and forward messages
	 */
	private long flushPeriod;

	/**
	 * According to whether or not this HistoryStore is keeping a rolling history buffer
	 */
	private boolean rollingHistoryEnabled;

	/**
	 * The rolling buffer pruning interval - how often does pruning happen
	 */
	private long rollingHistoryPruneInterval;

	/**
	 * The maximum amount of time to retain a buffer entry
	 */
	private int rollingHistoryMaxAge;

	/**
	 * The quantity of metrics pruned during a pruning interval
	 */
	private int rollingHistoryPruneQuantity;

	/**
	 * Whether or not the flush is complete
	 */
	private boolean flushComplete = true;

	/**
	 * Static method to create HistoryStore from config record
	 *
	 * @param record The HistoryStoreRecord
	 * @return The newly created HistoryStore
	 */
	public static IHistoryStore addHistoryStore(HistoryStoreRecord record) {

		// A config record either creates a new store or replaces the one already registered under
		// the same id.
		IHistoryStore historyStore = null;

		// Get to see if we are replacing already existing config
		historyStore = TransmissionSettings.getInstance().getHistoryStore(record.getId());

		// Shut it down in preparation of replacing it
		if (historyStore != null) {
			// The old instance is disabled before its replacement is built so the two never run at
			// once. It stays in the settings until addHistoryStore overwrites it below.
			historyStore.disable();
		}

		// Create an instance of the particular history store type
		switch ((TransmissionHistoryStoreType) record.getHistoryStoreType()) {
		// Every case passes the record fields in the same constructor order. A new store type must
		// be added here, or it falls through to default.
		case IN_MEMORY:
			historyStore = new RamHistoryStore(
					record.getId(),
					record.getEnabled(),
					record.getName(),
					record.getEdgeNodeTagCapacity(),
					record.getDeviceTagCapacity(),
					record.getFlushQuantity(),
					record.getFlushPeriod(),
					record.getRollingHistoryBufferEnabled(),
					record.getRollingHistoryPruneInterval(),
					record.getRollingHistoryMaxAge(),
					record.getRollingHistoryPruneQuantity());
			break;
		case DISK_BACKED:
			historyStore = new DiskBackedHistoryStore(
					record.getId(),
					record.getEnabled(),
					record.getName(),
					record.getEdgeNodeTagCapacity(),
					record.getDeviceTagCapacity(),
					record.getFlushQuantity(),
					record.getFlushPeriod(),
					record.getRollingHistoryBufferEnabled(),
					record.getRollingHistoryPruneInterval(),
					record.getRollingHistoryMaxAge(),
					record.getRollingHistoryPruneQuantity());
			break;
		// An unknown type returns the previous store, which is now disabled, or null. Nothing new
		// is enabled or registered in that case.
		default:
			return historyStore;
		}

		// Enable this new history store based on configuration
		historyStore.enable();

		// Need to make sure to add it to the local copy
		TransmissionSettings.getInstance().addHistoryStore(record.getId(), historyStore);
		// Here the new store has been enabled and registered under the record id, replacing any
		// earlier entry.
		return historyStore;
	}

	/**
	 * Constructor
	 *
	 * @param id The history wrapper data store entry id
	 * @param enabledInConfig Indication if the history buffer is enabled
	 * @param name The name of the history store
	 * @param edgeNodeMetricCapacity The number of Edge Node metrics to hold
	 * @param deviceMetricCapacity The number of device metrics to hold
	 * @param flushQuantity The number of metrics to flush per attempt
	 * @param flushPeriod The period after buffer is flushed
	 * @param rollingHistoryEnabled Whether the history buffer should remain full, dropping data that is old and quantity beyond the max
	 * @param rollingHistoryPruneInterval How often to prune the rolling history
	 * @param rollingHistoryMaxAge The maximum age of a rolling history entry
	 * @param rollingHistoryPruneQuantity The quantity of metrics to drop from the rolling history per prune interval
	 */
	protected HistoryStore(long id,
			boolean enabledInConfig,
			String name,
			int edgeNodeMetricCapacity,
			int deviceMetricCapacity,
			int flushQuantity,
			long flushPeriod,
			boolean rollingHistoryEnabled,
			long rollingHistoryPruneInterval,
			int rollingHistoryMaxAge,
			int rollingHistoryPruneQuantity) {
		// The history wrapper id is fixed for the life of the instance and is used as the registry
		// key.
		this.id= id;
		// A store always starts out disabled, whatever the configuration says. Only enable()
		// switches it on, and enabledInConfig keeps the configured value separately.
		this.enabled = false;
		this.enabledInConfig = enabledInConfig;
		this.name = name;
		this.edgeNodeMetricCapacity = edgeNodeMetricCapacity;
		this.deviceMetricCapacity = deviceMetricCapacity;
		this.flushQuantity = flushQuantity;
		this.flushPeriod = flushPeriod;
		this.rollingHistoryEnabled = rollingHistoryEnabled;
		this.rollingHistoryPruneInterval = rollingHistoryPruneInterval;
		this.rollingHistoryMaxAge = rollingHistoryMaxAge;
		this.rollingHistoryPruneQuantity = rollingHistoryPruneQuantity;
	}

	/**
	 * Drains the Edge Node metrics
	 *
	 * @param edgeNodeDescriptor The Edge Node descriptor holding the queue to drain
	 * @param amount the maximum amount of metrics to drain
	 * @return the list of metrics that were drained
	 */
	protected abstract List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int amount);
	
	/**
	 * Drains the metrics for the given amount and returns the list
	 * 
	 * @param edgeNodeDescriptor The Edge Node descriptor holding the queue to drain
	 * @param deviceName The name of the device
	 * @param amount the maximum amount of metrics to drain
	 * @return the list of metrics that were drained
	 */
	protected abstract List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceName, int amount);

	/**
	 * Sets the flush complete mode
	 *
	 * @param flushComplete new flush complete state
	 */
	public void setFlushComplete(boolean flushComplete) {
		// This is set around flushes. The pruning task reads it and skips a run while it is false.
		logger.debug("Setting flushComplete to {}", flushComplete);
		this.flushComplete = flushComplete;
	}

	/**
	 * Returns the history wrapper id
	 * 
	 * @return the history wrapper id
	 */
	public Long getId() {
		// The primitive id is boxed into a Long to match the interface.
		return this.id;
	}

	/**
	 * Returns whether or not this history wrapper is enabled for store and forward
	 * 
	 * @return the state of the history wrapper on whether it can be used
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Sets whether or not this history wrapper is enabled for store and forward
	 * 
	 * @param enabled the state of the history wrapper
	 */
	protected void setEnabled(boolean enabled) {
		// The field is volatile, so a change made here is seen by other threads that call
		// isEnabled().
		this.enabled = enabled;
	}

	/**
	 * Returns whether or not this history wrapper is enabled for store and forward in the configuration
	 * 
	 * @return the state of the history wrapper configuration
	 */
	public boolean isEnabledInConfig() {
		return this.enabledInConfig;
	}

	/**
	 * Returns the name of this history wrapper
	 * 
	 * @return the name of the history wrapper
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the number of Edge Node metrics for this history wrapper
	 * 
	 * @return The number of Edge Node metrics
	 */
	protected int getEdgeNodeMetricCapacity() {
		return this.edgeNodeMetricCapacity;
	}

	/**
	 * Returns the number of device metrics for this history wrapper
	 * 
	 * @return The number of device metrics
	 */
	protected int getDeviceMetricCapacity() {
		return this.deviceMetricCapacity;
	}

	/**
	 * Returns the number of metrics to flush at one time
	 *
	 * @return the flush quantity
	 */
	protected int getFlushQuantity() {
		return this.flushQuantity;
	}

	/**
	 * Returns the period at which to flush the history buffer
	 *
	 * @return the flush period
	 */
	protected long getFlushPeriod() {
		return this.flushPeriod;
	}

	/**
	 * Returns whether or not this history store keeps a rolling history buffer
	 *
	 * @return true if the rolling history is enabled
	 */
	public boolean isRollingHistoryEnabled() {
		return this.rollingHistoryEnabled;
	}

	/**
	 * Returns the time interval to wake up and prune older entries
	 *
	 * @return the rolling history prune interval
	 */
	public long getRollingHistoryPruneInterval() {
		return this.rollingHistoryPruneInterval;
	}

	/**
	 * Returns the time interval at which to keep history entries
	 *
	 * @return the rolling history max age in seconds
	 */
	public int getRollingHistoryMaxAge() {
		return this.rollingHistoryMaxAge;
	}

	/**
	 * Returns the quantity of history entries to drop while pruning
	 *
	 * @return the rolling history pruning quantity
	 */
	public int getRollingHistoryPruneQuantity() {
		return this.rollingHistoryPruneQuantity;
	}

	/**
	 * Static helper method to remove a HistoryStore by id
	 *
	 * @param recordId the id of the HistoryStore to remove
	 */
	public static void removeHistoryStore(long recordId) {
		// Make sure to disable and get rid of any existing HistoryStore
		IHistoryStore historyStore = TransmissionSettings.getInstance().removeHistoryStore(recordId);
		// Disable is only called when the removed store is still running.
		if (historyStore.isEnabled()) {
			historyStore.disable();
		}
	}

	/**
	 * A helper method to form tag paths. This will be used to display information about the history store.
	 *
	 * @param tagName the tag name to append on the path
	 * @param historyStoreName The name of the history store
	 * @return The full tag path of the metric from the node name
	 */
	protected String formTagPath(String tagName, String historyStoreName) {
		StringBuilder sb = new StringBuilder();
		// For example, tag "Metrics Stored" and store "Main" give "Transmission Info/History
		// Store/Main/Metrics Stored".
		sb.append(TAG_PATH).append(historyStoreName).append('/').append(tagName);
		return sb.toString();
	}

	/**
	 * A helper method to form tag paths. This will be used to display information about the history store.
	 * 
	 * @param tagName the tag name to append on the path
	 * @param historyStoreName The name of the history store
	 * @param edgeNodeIdString The Edge Node id string
	 * @return The full tag path of the metric from the node name
	 */
	protected String formTagPath(String tagName, String historyStoreName, String edgeNodeIdString) {
		StringBuilder sb = new StringBuilder();
		// For example, "Transmission Info/History Store/Main/G1:E1/Records Stored" when the Edge
		// Node id string is "G1:E1".
		sb.append(TAG_PATH).append(historyStoreName).append('/').append(edgeNodeIdString).append('/').append(tagName);
		return sb.toString();
	}

	/**
	 * A helper method to form tag paths. This will be used to display information about the history store.
	 * 
	 * @param tagName the tag name to append on the path
	 * @param historyStoreName The name of the history store
	 * @param edgeNodeIdString The Edge Node id string
	 * @param deviceName The device name
	 * @return The full tag path of the metric from the node name
	 */
	protected String formTagPath(String tagName, String historyStoreName, String edgeNodeIdString, String deviceName) {
		StringBuilder sb = new StringBuilder();
		// The device name sits between the Edge Node id and the tag, for example
		// ".../Main/G1:E1/D1/Metrics Stored".
		sb.append(TAG_PATH).append(historyStoreName).append('/').append(edgeNodeIdString).append('/').append(deviceName).append('/').append(tagName);
		return sb.toString();
	}
	
	/**
	 * Returns the metric name
	 * 
	 * @param metric the metric to find the name of
	 * @param useAliases whether or not to use aliases
	 * @param aliasToMetricMap the alias to metric map
	 * @return the metric name
	 */
	protected String getMetricName(Metric metric, boolean useAliases, Map<Long, String> aliasToMetricMap) {
		// With aliases the name comes from the alias map, without them it comes from the metric
		// itself. The result is null when the metric is null, when the map is null, or when the
		// alias is not in the map.
		if (!useAliases) {
			return metric != null ? metric.getName() : null;
		} else {
			return aliasToMetricMap != null && metric != null ? aliasToMetricMap.get(metric.getAlias()) : null;
		}
	}

	/**
	 * A TimerTask for pruning older history buffer entries from the rolling buffer
	 */
	protected class RollingHistoryPruningTask extends TimerTask {

		/**
		 * Maximum age in seconds. Entries whose timestamp is not after now minus this age are
		 * dropped.
		 */
		private final int bufferAge;

		/**
		 * The batch size drained per step. It must be positive for the drain loop to make
		 * progress.
		 */
		private final int pruneQuantity;

		/**
		 * Takes the age and batch size as separate values, so a schedule can use values other than
		 * the stored settings.
		 */
		public RollingHistoryPruningTask(int bufferAge, int pruneQuantity) {
			this.bufferAge = bufferAge;
			this.pruneQuantity = pruneQuantity;
		}

		@Override
		public void run() {
			// Pruning and flushing drain the same queues. A run is therefore skipped entirely
			// unless no flush is in progress.
			if (flushComplete) {
				Calendar cal = Calendar.getInstance();
				// Cutoff = now - bufferAge. For example, with bufferAge 3600 at 12:00:00 the
				// cutoff is 11:00:00.
				cal.add(Calendar.SECOND, -1 * this.bufferAge);
				Date expireDate = cal.getTime();

				// The set may be null, for example from a store with no history, so it is checked
				// before iterating.
				final Set<String> edgeNodeNames = getEdgeNodeNames();
				logger.trace("flushComplete: {} and {}", flushComplete, edgeNodeNames);
				if (edgeNodeNames != null && !edgeNodeNames.isEmpty()) {
					for (String edgeNodeIdString : edgeNodeNames) {
						EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(edgeNodeIdString);

						boolean edgeNodeDone = false;
						while (!edgeNodeDone) {
							logger.trace("Pruning edge node metrics");

							// Batches are taken from the head of the queue. Only the last metric's
							// timestamp decides the fate of the whole batch.
							List<Metric> edgeNodeMetrics = drainMetrics(edgeNodeDescriptor, this.pruneQuantity);
							if (edgeNodeMetrics != null && !edgeNodeMetrics.isEmpty()) {
								logger.debug("Found {} edge node metrics: {}", edgeNodeMetrics.size(), edgeNodeMetrics);
								// If the last metric is newer than the cutoff, the whole batch
								// goes back to the front of the queue and pruning of this node
								// stops. Older entries in that batch survive until a later run. A
								// timestamp equal to the cutoff counts as expired.
								if (edgeNodeMetrics.get(edgeNodeMetrics.size() -1).getTimestamp().after(expireDate)) {
									// We can break here and replenish the metrics back onto the top of the queue
									replenishMetrics(edgeNodeDescriptor, edgeNodeMetrics);
									edgeNodeDone = true;
									logger.debug("Not dropping metrics for edge node: '{}' because {} is after {}", edgeNodeIdString, edgeNodeMetrics.get(edgeNodeMetrics.size() -1).getTimestamp(), expireDate);
								} else {
									logger.debug("Dropping {} metrics from the rolling buffer for edge node: {}", edgeNodeMetrics.size(), edgeNodeIdString);
								}
								// A dropped batch loops for the next one. Only a null or empty
								// drain ends the loop.
								continue;
							}
							edgeNodeDone = true;
						}

						// Device queues are pruned after the node queue, with the same cutoff and
						// batch rule.
						final Set<String> deviceNames = getDeviceNames(edgeNodeDescriptor);
						if (deviceNames != null && !deviceNames.isEmpty()) {
							for (String deviceName : deviceNames) {
								boolean deviceDone = false;
								while (!deviceDone) {
									logger.trace("Pruning device metrics");

									List<Metric> deviceMetrics = drainMetrics(edgeNodeDescriptor, deviceName, this.pruneQuantity);
									if (deviceMetrics != null && !deviceMetrics.isEmpty()) {
										logger.debug("Found {} device metrics: {}", deviceMetrics.size(), deviceMetrics);
										// Same rule as for the Edge Node: a batch is kept whole if
										// its last metric is after the cutoff.
										if (deviceMetrics.get(deviceMetrics.size() -1).getTimestamp().after(expireDate)) {
											// We can break here and replenish the metrics back onto the top of the queue
											replenishMetrics(edgeNodeDescriptor, deviceName, deviceMetrics);
											deviceDone = true;
											logger.debug("Not dropping metrics for device: '{}/{}' because {} is after {}", edgeNodeIdString, deviceName, deviceMetrics.get(deviceMetrics.size() -1).getTimestamp(), expireDate);
										} else {
											logger.debug("Dropping {} metrics from the rolling buffer for device: {}/{}", deviceMetrics.size(), edgeNodeIdString, deviceName);
										}
										// Loops until a batch is kept or the device queue comes
										// back null or empty.
										continue;
									}
									deviceDone = true;
								}
							}
						} else {
							logger.debug("No devices for edge node {}", edgeNodeDescriptor);
						}
					}
				} else {
					logger.debug("No Edge Nodes");
				}
			} else {
				logger.debug("Flush is not complete - can't prune the rolling buffer: {}", flushComplete);
			}
		}

	}
}
