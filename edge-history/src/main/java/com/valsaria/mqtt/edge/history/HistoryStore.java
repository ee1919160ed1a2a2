/*
 * Abstract base for Sparkplug history stores that hold edge-node and device metrics and records
 * while they wait to be published, with addHistoryStore as the factory that disables any existing
 * store, builds a RAM or disk-backed subclass from a context, enables it if configured and
 * registers it with the callback by id or by name. enable() starts a publish executor, a storage
 * monitor and a storage trimmer that call the subclass hooks, a timer that prunes by maximum age
 * once per partition period, and an optional rolling-history timer; disable() tears all of these
 * down again. Subclasses share the configuration fields, the lock and the date format used to
 * build partitioned table names. The rolling task drains each node's and device's oldest data
 * batch by batch, drops batches older than the cutoff and puts the first newer batch back.
 */
package com.valsaria.mqtt.edge.history;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.edge.history.model.HistoryStoreContext;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply storage through drainMetrics, monitorStorageSize and trimStorage plus the
 * pruning, draining and replenishing methods the inner tasks call; this class owns scheduling,
 * naming and configuration.
 */
public abstract class HistoryStore implements IHistoryStore {

	private static Logger logger = LoggerFactory.getLogger(HistoryStore.class.getName());

	/**
	 * The Sparkplug B namespace identifier.
	 */
	protected final static String NAMESPACE = "spBv1.0";

	/**
	 * Each tag name comes with RAM and disk-backed documentation texts; only the disk-backed texts
	 * say the value refreshes every 30 seconds.
	 */
	protected static final String METRICS_STORED_TAG = "Metrics Stored";
	protected static final String METRICS_STORED_EDGE_NODE_DISKBACKED_DOCUMENTATION = "Number of Edge Node level tag change events stored. This tag is updated every 30 seconds";
	protected static final String METRICS_STORED_DEVICE_DISKBACKED_DOCUMENTATION = "Number of Device level tag change events stored. This tag is updated every 30 seconds";
	protected static final String METRICS_STORED_EDGE_NODE_RAM_DOCUMENTATION = "Number of Edge Node tag change events stored. ";
	protected static final String METRICS_STORED_DEVICE_RAM_DOCUMENTATION = "Number of Device level tag change events stored.";

	protected static final String RECORDS_STORED_TAG = "Records Stored";
	protected static final String RECORDS_STORED_EDGE_NODE_DISKBACKED_DOCUMENTATION = "Number of Edge Node records stored. This tag is updated every 30 seconds";
	protected static final String RECORDS_STORED_DEVICE_DISKBACKED_DOCUMENTATION = "Number of Device level records stored. This tag is updated every 30 seconds";
	protected static final String RECORDS_STORED_EDGE_NODE_RAM_DOCUMENTATION = "Number of Edge Node records stored.";
	protected static final String RECORDS_STORED_DEVICE_RAM_DOCUMENTATION = "Number of Device level records stored.";

	/**
	 * Root path that every formTagPath result starts with.
	 */
	private static final String TAG_PATH = "Transmission Info/History Store/";

	private final HistoryStoreCallback historyStoreCallback;

	private final long id;
	private final String subId;
	/**
	 * Volatile so isEnabled sees changes made on other threads; it starts false and changes only
	 * through setEnabled.
	 */
	private volatile boolean enabled;
	private boolean enabledInConfig;
	private String name;
	/**
	 * Drives both the table-name date pattern chosen in the constructor and the interval of the
	 * main pruning timer in enable().
	 */
	private PartitionPeriod partitionPeriod;
	private long maxHistorySizeBytes;
	private long maxHistoryAgeMillis;
	private int flushQuantity;
	private long flushPeriod; // milliseconds
	private boolean rollingHistoryEnabled;
	private long rollingHistoryPruneInterval; // seconds
	/**
	 * Read as seconds by the rolling task, which subtracts it from the current time in
	 * Calendar.SECOND units.
	 */
	private int rollingHistoryMaxAge;
	private int rollingHistoryPruneQuantity;
	/**
	 * Read on the rolling timer's thread; while false, rolling pruning is skipped entirely.
	 */
	private boolean online = false;
	private boolean useAliases;
	private boolean enableStoreForwardByDefault;
	/**
	 * The executors and futures below are created in enable() and set back to null in disable().
	 */
	private ScheduledExecutorService publishScheduler;
	private ScheduledExecutorService storageMonitorScheduler;
	private ScheduledFuture<?> storageMonitorFuture;
	private long storageMonitorPeriod; // seconds
	/**
	 * Multiplies the monitor period to give the trimmer period, e.g. 30 s × 4 = 120 s.
	 */
	private int trimmerTaskPeriodMultiplier;
	private boolean useCirrusEncoder;
	private ScheduledExecutorService storageTrimmerScheduler;
	private ScheduledFuture<?> storageTrimmerFuture;
	/**
	 * Left null when the partition period matches none of the constructor's cases.
	 */
	private final SimpleDateFormat tableDateFormat;
	private Timer mainPruningTimer;
	private Timer rollingBufferTimer;
	/**
	 * Guards setEnableStoreForwardByDefault and is shared with subclasses through getLock.
	 */
	private final Object lock = new Object();


	/**
	 * Creates a new history store based upon the provided history store context.
	 */
	public static IHistoryStore addHistoryStore(HistoryStoreCallback historyStoreCallback,
			HistoryStoreContext historyStoreContext, IHistoryStore existingHistoryStore) throws CirrusException {

		// Checked first because switching on a null enum throws a NullPointerException rather than
		// reaching the default branch.
		if (historyStoreContext.getTransmissionHistoryStoreType() == null) {
			throw new CirrusException(CirrusErrorCode.NULL_FIELD, "A history store type must be provided in the history store context");
		}

		// The old store is disabled before being replaced so its timers and executors stop instead
		// of running alongside the new store.
		IHistoryStore historyStore = existingHistoryStore;
		if (historyStore != null && historyStore.isEnabled()) {
			historyStore.disable();
		}

		switch(historyStoreContext.getTransmissionHistoryStoreType()) {
			case IN_MEMORY:
				historyStore = new RamHistoryStore(historyStoreCallback,
						historyStoreContext.getId(),
						historyStoreContext.getSubId(),
						historyStoreContext.isEnabledInConfig(),
						historyStoreContext.getName(),
						historyStoreContext.getPartitionPeriod(),
						historyStoreContext.getHistoryMaxSizeBytes(),
						historyStoreContext.getTrimmerTaskPeriodMultiplier(),
						historyStoreContext.getHistoryMaxAgeMillis(),
						historyStoreContext.getFlushQuantity(),
						historyStoreContext.getFlushPeriod(),
						historyStoreContext.isRollingHistoryEnabled(),
						historyStoreContext.getRollingHistoryPruneInterval(),
						historyStoreContext.getRollingHistoryMaxAge(),
						historyStoreContext.getRollingHistoryPruneQuantity());
				break;
			case DISK_BACKED:
				historyStore = new DiskBackedHistoryStore(historyStoreContext.getModuleId(),
						historyStoreContext.getDataDir(),
						historyStoreContext.requiresMessageTable(),
						historyStoreContext.getQueryTimeout(),
						historyStoreCallback,
						historyStoreContext.getId(),
						historyStoreContext.getSubId(),
						historyStoreContext.isEnabledInConfig(),
						historyStoreContext.getName(),
						historyStoreContext.getPartitionPeriod(),
						historyStoreContext.getHistoryMaxSizeBytes(),
						historyStoreContext.getTrimmerTaskPeriodMultiplier(),
						historyStoreContext.getHistoryMaxAgeMillis(),
						historyStoreContext.getFlushQuantity(),
						historyStoreContext.getFlushPeriod(),
						historyStoreContext.isRollingHistoryEnabled(),
						historyStoreContext.getRollingHistoryPruneInterval(),
						historyStoreContext.getRollingHistoryMaxAge(),
						historyStoreContext.getRollingHistoryPruneQuantity(),
						historyStoreContext.getSchemaConfig(),
						historyStoreContext.getTcpPort());
				break;
			// Any other type returns the existing store, already disabled if it was enabled,
			// without enabling or registering anything.
			default:
				return historyStore;
		}

		// A store that is disabled in config is still built and registered below, just never
		// started.
		if(historyStoreContext.isEnabledInConfig()) {
			historyStore.enable();
		}

		//If no id is set then we need to store the resourcename
		if (historyStoreContext.getId() < 0) {
			// A negative id means the store is keyed by its resource name instead of a numeric id.
			historyStoreCallback.addHistoryStore(historyStoreContext.getName(), historyStore);
		} else {
			historyStoreCallback.addHistoryStore(historyStoreContext.getId(), historyStore);
		}

		return historyStore;
	}

	/**
	 * Only stores configuration; enabled starts false and no threads or timers run until enable()
	 * is called.
	 */
	protected HistoryStore(HistoryStoreCallback historyStoreCallback,
						   long id,
						   String subId,
						   boolean enabledInConfig,
						   String name,
						   PartitionPeriod partitionPeriod,
						   long maxHistorySizeBytes,
						   long maxHistoryAgeMillis,
						   int flushQuantity,
						   long flushPeriod,
						   boolean rollingHistoryEnabled,
						   long rollingHistoryPruneInterval,
						   int rollingHistoryMaxAge,
						   int rollingHistoryPruneQuantity,
						   long storageMonitorPeriod,
						   int trimmerTaskPeriodMultiplier) {
		this.historyStoreCallback = historyStoreCallback;
		this.id = id;
		this.subId = subId;
		this.enabled = false;
		this.enabledInConfig = enabledInConfig;
		this.name = name;
		this.partitionPeriod = partitionPeriod;
		this.maxHistorySizeBytes = maxHistorySizeBytes;
		this.maxHistoryAgeMillis = maxHistoryAgeMillis;
		this.flushQuantity = flushQuantity;
		this.flushPeriod = flushPeriod;
		this.rollingHistoryEnabled = rollingHistoryEnabled;
		this.rollingHistoryPruneInterval = rollingHistoryPruneInterval;
		this.rollingHistoryMaxAge = rollingHistoryMaxAge;
		this.rollingHistoryPruneQuantity = rollingHistoryPruneQuantity;
		this.storageMonitorPeriod = storageMonitorPeriod;
		this.trimmerTaskPeriodMultiplier = trimmerTaskPeriodMultiplier;

		// Picks a date pattern as fine as the partition period, so DAY yields 8 digits (year,
		// month, day) and SECOND yields 14.
		switch (partitionPeriod) {
			case SECOND:
				this.tableDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				break;
			case MINUTE:
				this.tableDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
				break;
			case HOUR:
				this.tableDateFormat = new SimpleDateFormat("yyyyMMddHH");
				break;
			case DAY:
				this.tableDateFormat = new SimpleDateFormat("yyyyMMdd");
				break;
			case WEEK:
				// Year and month followed by the week-of-year number.
				this.tableDateFormat = new SimpleDateFormat("yyyyMMww");
				break;
			case MONTH:
				this.tableDateFormat = new SimpleDateFormat("yyyyMM");
				break;
			// Stamped table names format through this field, so they need one of the cases above.
			default:
				this.tableDateFormat = null;
		}
	}

	/**
	 * The rolling task treats the returned metrics as removed from the store and ordered so the
	 * last element is the newest; a null or empty list ends its loop.
	 */
	protected abstract List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int maxCount);

	protected abstract List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int maxCount);

	/**
	 * Runs on the storage monitor executor at a fixed rate after enable().
	 */
	protected abstract void monitorStorageSize();

	/**
	 * Runs on the storage trimmer executor with a fixed delay after enable().
	 */
	protected abstract void trimStorage();

	@Override
	public HistoryStoreCallback getHistoryStoreCallback() {
		return historyStoreCallback;
	}

	@Override
	public void setOnline(boolean online) {
		this.online = online;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getSubId() {
		return subId;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The value is ignored unless the store is currently enabled.
	 */
	@Override
	public void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault) {
		synchronized(lock) {
			if(isEnabled())
				this.enableStoreForwardByDefault = enableStoreForwardByDefault;
		}
	}

	public boolean getEnableStoreForwardByDefault(){
		return enableStoreForwardByDefault;
	}

	/**
	 * One-shot run after flushPeriod milliseconds; needs enable() first, since publishScheduler is
	 * null before it and after disable().
	 */
	@Override
	public void scheduleNextPublish(Runnable publisher) {
		publishScheduler.schedule(publisher, flushPeriod, TimeUnit.MILLISECONDS);
	}

	/**
	 * Blocks for up to 1.2 × flushPeriod, e.g. 1000 ms gives 1200 ms, with the long cast dropping
	 * any fraction; failures are logged, not thrown.
	 */
	@Override
	public void waitForFinalFlush(SparkplugDescriptor sparkplugDescriptor, boolean isRecord) {
		try {
			logger.trace("Waiting for {}ms for all history to flush for {}", flushPeriod * 1.2, sparkplugDescriptor);
			publishScheduler.awaitTermination((long) (flushPeriod * 1.2), TimeUnit.MILLISECONDS);
			logger.trace("Done waiting {}ms for history to flush for {}", flushPeriod * 1.2, sparkplugDescriptor);
		} catch (Exception e){
			logger.error("Failed to wait", e);
		}
	}

	@Override
	public void enable() {
		// Create executor to publish history
		this.publishScheduler = ThreadUtils.getNamedScheduledThreadPoolExecutor(5, "HistoryStorePublish_'" + name + "'");
		this.storageMonitorScheduler = ThreadUtils.getNamedScheduledThreadPoolExecutor(1, "HistoryStorageMonitor_'" + name + "'",
				storageMonitorPeriod * 3);
		// Trimmer period in seconds, e.g. a 30 s monitor period and multiplier 4 give 120 s.
		final long storageTrimmerPeriod = storageMonitorPeriod * trimmerTaskPeriodMultiplier;
		this.storageTrimmerScheduler = ThreadUtils.getNamedScheduledThreadPoolExecutor(1, "HistoryStorageTrimmer_'" + name + "'",
				storageTrimmerPeriod * 3);

		logger.debug("Scheduling Storage Monitor for the '{}' to run every {} seconds", name, storageMonitorPeriod);
		// Both tasks first run after 1 s; the trimmer uses a fixed delay, so each run starts only
		// after the previous one has finished plus the period.
		storageMonitorFuture = storageMonitorScheduler.scheduleAtFixedRate(this::monitorStorageSize, 1,
				storageMonitorPeriod, TimeUnit.SECONDS);
		logger.debug("Scheduling Storage Trimmer for the '{}' to run every {} seconds", name, storageTrimmerPeriod);
		storageTrimmerFuture = storageTrimmerScheduler.scheduleWithFixedDelay(this::trimStorage, 1, storageTrimmerPeriod,
				TimeUnit.SECONDS);

		// History pruning timer
		this.mainPruningTimer = new Timer();

		// Period in milliseconds, starting at one second, e.g. DAY becomes 86,400,000 ms; a period
		// that matches no case stays at 1000.
		long period = 1000;
		switch(partitionPeriod) {
			case SECOND:
				// Already done
				break;
			case MINUTE:
				period = period * 60;
				break;
			case HOUR:
				period = period * 60 * 60;
				break;
			case DAY:
				period = period * 60 * 60 * 24;
				break;
			case WEEK:
				period = period * 60 * 60 * 24 * 7;
				break;
			case MONTH:
				period = period * 60 * 60 * 24 * 30;		// Months don't have a fixed size
				break;
			default:
				// Do nothing
				break;
		}

		logger.debug("Scheduling pruning task for the '{}' to run every {} milliseconds", name, period);
		// The first prune happens one full period after enabling, not immediately.
		mainPruningTimer.scheduleAtFixedRate(new MainPruningTask(), period, period);

		if(rollingHistoryEnabled) {
			// Rolling buffer pruning timer
			this.rollingBufferTimer = new Timer();
			// The interval is configured in seconds and converted to milliseconds, e.g. 60 becomes
			// 60,000 ms for both the first delay and the repeat.
			rollingBufferTimer.scheduleAtFixedRate(new RollingHistoryPruningTask(rollingHistoryMaxAge, rollingHistoryPruneQuantity), rollingHistoryPruneInterval * 1000, rollingHistoryPruneInterval * 1000);
		}
	}

	@Override
	public void disable() {
		if(mainPruningTimer != null) {
			mainPruningTimer.cancel();
			mainPruningTimer = null;
		}

		// Only cancelled when rolling history is enabled, matching the condition under which
		// enable() created it.
		if(rollingHistoryEnabled && rollingBufferTimer != null) {
			rollingBufferTimer.cancel();
			rollingBufferTimer = null;
		}

		if (storageTrimmerFuture != null && !storageTrimmerFuture.isDone()) {
			// Passing true interrupts a run in progress.
			boolean status = storageTrimmerFuture.cancel(true);
			logger.debug("The '{}' trimmer thread canceled, status={}", name, status);
		}
		storageTrimmerFuture = null;
		if (storageMonitorFuture != null && !storageMonitorFuture.isDone()) {
			boolean status = storageMonitorFuture.cancel(true);
			logger.debug("The '{}' monitor thread canceled, status={}", name, status);
		}
		storageMonitorFuture = null;
		if (storageTrimmerScheduler != null) {
			logger.debug("Shutting down Storage Trimmer for the '{}'", name);
			ThreadUtils.shutdownExecutorNow(storageTrimmerScheduler);
			storageTrimmerScheduler = null;
		}
		if (storageMonitorScheduler != null) {
			logger.debug("Shutting down Storage Monitor for the '{}'", name);
			ThreadUtils.shutdownExecutorNow(storageMonitorScheduler);
			storageMonitorScheduler = null;
		}
		if (publishScheduler != null) {
			logger.debug("Shutting down Publish Scheduler for the '{}'", name);
			ThreadUtils.shutdownExecutorNow(publishScheduler);
			publishScheduler = null;
		}
	}

	/**
	 * Subclasses use this to maintain the flag that isEnabled and setEnableStoreForwardByDefault
	 * check.
	 */
	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabledInConfig() {
		return enabledInConfig;
	}

	@Override
	public String getName() {
		return name;
	}

	public PartitionPeriod getPartitionPeriod() {
		return partitionPeriod;
	}

	public long getMaxHistorySizeBytes() {
		return maxHistorySizeBytes;
	}

	public long getMaxHistoryAgeMillis() {
		return maxHistoryAgeMillis;
	}

	protected int getFlushQuantity() {
		return flushQuantity;
	}

	@Override
	public boolean isUseCirrusEncoder() {
		return useCirrusEncoder;
	}

	@Override
	public void setUseCirrusEncoder(boolean useCirrusEncoder) {
		this.useCirrusEncoder = useCirrusEncoder;
	}

	@Override
	public long getFlushPeriod() {
		return flushPeriod;
	}

	@Override
	public boolean isRollingHistoryEnabled() {
		return rollingHistoryEnabled;
	}

	public long getRollingHistoryPruneInterval() {
		return rollingHistoryPruneInterval;
	}

	public int getRollingHistoryMaxAge() {
		return rollingHistoryMaxAge;
	}

	public int getRollingHistoryPruneQuantity() {
		return rollingHistoryPruneQuantity;
	}

	/**
	 * Removes the store registered under a numeric record id and disables it if it is running;
	 * does nothing when the callback is null.
	 */
	@Deprecated(since="Ignition 8.3")
	public static void removeHistoryStore(HistoryStoreCallback historyStoreCallback, long recordId) {
		if (historyStoreCallback != null) {
			IHistoryStore historyStore = historyStoreCallback.removeHistoryStore(recordId);

			if (historyStore != null && historyStore.isEnabled()) {
				historyStore.disable();
			}
		}
	}

	/**
	 * Name-keyed counterpart of the id-based removal; an empty Optional from the callback means
	 * nothing is disabled.
	 */
	public static void removeHistoryStore(HistoryStoreCallback historyStoreCallback, String resourceName) {
        if (historyStoreCallback != null) {
            var historyStore = historyStoreCallback.removeHistoryStore(resourceName).orElse(null);

            if (historyStore != null && historyStore.isEnabled()) {
                historyStore.disable();
            }
        }
    }

	/**
	 * Joins the root path, store name and tag, e.g. "Metrics Stored" in store "Main" gives
	 * "Transmission Info/History Store/Main/Metrics Stored".
	 */
	protected String formTagPath(String tagName, String historyStoreName) {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_PATH);
		sb.append(historyStoreName);
		sb.append('/');
		sb.append(tagName);
		return sb.toString();
	}

	/**
	 * Adds an edge-node segment between the store name and the tag.
	 */
	protected String formTagPath(String tagName, String historyStoreName, String edgeNodeIdString) {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_PATH);
		sb.append(historyStoreName);
		sb.append('/');
		sb.append(edgeNodeIdString);
		sb.append('/');
		sb.append(tagName);
		return sb.toString();
	}

	/**
	 * Adds edge-node and device segments, in that order, before the tag.
	 */
	protected String formTagPath(String tagName, String historyStoreName, String edgeNodeIdString, String deviceId) {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_PATH);
		sb.append(historyStoreName);
		sb.append('/');
		sb.append(edgeNodeIdString);
		sb.append('/');
		sb.append(deviceId);
		sb.append('/');
		sb.append(tagName);
		return sb.toString();
	}

	protected void setUseAliases(boolean useAliases) {
		this.useAliases = useAliases;
	}

	protected boolean isUseAliases() {
		return useAliases;
	}

	/**
	 * Without aliases the metric's own name is used; with aliases the name comes from the map by
	 * alias, giving null when the map is null or lacks that alias.
	 */
	protected String getMetricName(Metric metric, Map<Long, String> aliasToMetricMap) {
		if (!useAliases) {
			return metric != null ? metric.getName() : null;
		} else {
			return aliasToMetricMap != null && metric != null ? aliasToMetricMap.get(metric.getAlias()) : null;
		}
	}

	protected SimpleDateFormat getTableDateFormat() {
		return tableDateFormat;
	}

	/**
	 * Every whitespace character is removed from the ids, e.g. "My Group" becomes "MyGroup", and
	 * the result is upper-cased; the device segment is included only when deviceId is non-null.
	 */
	protected String getTableNamePrefix(String tablePrefix, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		String tableName = null;

		String groupId = edgeNodeDescriptor.getGroupId().replaceAll("\\s", "");
		String edgeNodeId = edgeNodeDescriptor.getEdgeNodeId().replaceAll("\\s", "");

		if (deviceId != null) {
			deviceId = deviceId.replaceAll("\\s", "");
			tableName = StringUtils.join(tablePrefix, groupId, "_", edgeNodeId, "_", deviceId, "_");
		} else {
			tableName = StringUtils.join(tablePrefix, groupId, "_", edgeNodeId, "_");
		}

		tableName = tableName.toUpperCase();
		logger.trace("Returning stamped table name: {}", tableName);

		return tableName;
	}

	/**
	 * Uses the same pieces as getTableNamePrefix followed by the date formatted for the partition
	 * period, so every period gets its own table and the unstamped prefix matches the start of
	 * each stamped name.
	 */
	protected String getStampedTableName(String tablePrefix, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
										 Date date) {
		String tableName = null;

		String groupId = edgeNodeDescriptor.getGroupId().replaceAll("\\s", "");
		String edgeNodeId = edgeNodeDescriptor.getEdgeNodeId().replaceAll("\\s", "");

		if (deviceId != null) {
			deviceId = deviceId.replaceAll("\\s", "");
			tableName = StringUtils.join(tablePrefix, groupId, "_", edgeNodeId, "_", deviceId, "_",
					getTableDateFormat().format(date));
		} else {
			tableName = StringUtils.join(tablePrefix, groupId, "_", edgeNodeId, "_", getTableDateFormat().format(date));
		}

		tableName = tableName.toUpperCase();
		logger.trace("Returning stamped table name: {}", tableName);

		return tableName;
	}

	/**
	 * Exposes the shared monitor so subclasses synchronize on the same object as this class.
	 */
	protected Object getLock() {
		return lock;
	}

	/**
	 * Each run prunes by the configured maximum history age in milliseconds.
	 */
	protected class MainPruningTask extends TimerTask {

		public MainPruningTask() {
		}

		@Override
		public void run() {
			logger.debug("Starting main pruning");
			prune(maxHistoryAgeMillis);
			logger.debug("Done with main pruning");
		}
	}

	/**
	 * bufferAge is in seconds; pruneQuantity caps how many metrics each drain call takes.
	 */
	protected class RollingHistoryPruningTask extends TimerTask {

		private final int bufferAge;
		private final int pruneQuantity;

		public RollingHistoryPruningTask(int bufferAge, int pruneQuantity) {
			this.bufferAge = bufferAge;
			this.pruneQuantity = pruneQuantity;
		}

		@Override
		public void run() {

			// Only prune the rolling buffer while online
			if (online) {
				logger.debug("Starting rolling buffer pruning");

				// History older than this date is dropped from the rolling buffer
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, -1 * bufferAge);
				Date expireDate = cal.getTime();

				Set<EdgeNodeDescriptor> edgeNodeDescriptors = getEdgeNodeDescriptors();

				if (edgeNodeDescriptors != null && !edgeNodeDescriptors.isEmpty()) {
					for (EdgeNodeDescriptor edgeNodeDescriptor : edgeNodeDescriptors) {
						boolean edgeNodeDone = false;
						// Drains batches oldest first; a batch whose last metric is not after the
						// cutoff is simply not put back, so it is dropped. The first batch ending
						// after the cutoff is replenished whole, older metrics included, and stops
						// the loop.
						while (!edgeNodeDone) {
							logger.debug("Pruning edge node metrics");
							// Drain some metrics from the history store
							List<Metric> edgeNodeMetrics = drainMetrics(edgeNodeDescriptor, pruneQuantity);
							if (edgeNodeMetrics != null && !edgeNodeMetrics.isEmpty()) {
								logger.trace("Found {} edge node metrics: {}", edgeNodeMetrics.size(), edgeNodeMetrics);
								if (edgeNodeMetrics.get(edgeNodeMetrics.size() - 1).getTimestamp().after(expireDate)) {
									// We are beyond the rolling buffer point, replenish the metrics into the history store
									replenishMetrics(edgeNodeDescriptor, edgeNodeMetrics, edgeNodeMetrics.get(0).getTimestamp());
									edgeNodeDone = true; // We have hit our end date
									logger.debug("Not dropping metrics for edge node: '{}' because {} is after {}", edgeNodeDescriptor, edgeNodeMetrics.get(edgeNodeMetrics.size() - 1).getTimestamp(), expireDate);
								} else {
									logger.debug("Dropping {} metrics from the rolling buffer for edge node: {}", edgeNodeMetrics.size(), edgeNodeDescriptor);
								}
							} else {
								edgeNodeDone = true;
							}
						}

						edgeNodeDone = false;
						// Records are judged by their first metric's timestamp; a record with null
						// or empty metrics goes to the else branch and is dropped.
						while (!edgeNodeDone) {
							logger.debug("Pruning edge node records");
							// Drain some records from the history store
							HistoryRecord record = drainNextRecord(edgeNodeDescriptor);
							if (record != null) {
								logger.trace("Found edge node record '{}' for {}", record, edgeNodeDescriptor);
								if (record.getMetrics() != null && !record.getMetrics().isEmpty() && record.getMetrics().get(0).getTimestamp().after(expireDate)) {
									// We are beyond the rolling buffer point, replenish the record into the history store
									replenishRecord(edgeNodeDescriptor, record, record.getMetrics().get(0).getTimestamp());
									edgeNodeDone = true; // We have hit our end date
									logger.debug("Not dropping record for edge node: '{}' because {} is after {}", edgeNodeDescriptor, record.getMetrics().get(0).getTimestamp(), expireDate);
								} else {
									logger.debug("Dropping record '{}' from the rolling buffer for edge node: {}", record, edgeNodeDescriptor);
								}
							} else {
								edgeNodeDone = true;
							}
						}

						// Process devices
						Set<String> deviceNames = getDeviceNames(edgeNodeDescriptor);
						if (deviceNames != null && !deviceNames.isEmpty()) {
							for (String deviceName : deviceNames) {
								boolean deviceDone = false;
								// As for edge nodes, a device batch ending after the cutoff is put
								// back whole and ends this device's metric pruning.
								while (!deviceDone) {
									logger.debug("Pruning device metrics");
									// Drain some metrics from the history store
									List<Metric> deviceMetrics = drainMetrics(edgeNodeDescriptor, deviceName, pruneQuantity);
									if (deviceMetrics != null && !deviceMetrics.isEmpty()) {
										logger.trace("Found {} device metrics: {}", deviceMetrics.size(), deviceMetrics);
										if (deviceMetrics.get(deviceMetrics.size() - 1).getTimestamp().after(expireDate)) {
											// We are beyond the rolling buffer point, replenish the metrics into the history store
											replenishMetrics(edgeNodeDescriptor, deviceName, deviceMetrics, deviceMetrics.get(0).getTimestamp());
											deviceDone = true; // We have hit our end date
											logger.debug("Not dropping metrics for device: '{}/{}' because {} is after {}", edgeNodeDescriptor, deviceName, deviceMetrics.get(deviceMetrics.size() - 1).getTimestamp(), expireDate);
										} else {
											logger.debug("Dropping {} metrics from the rolling buffer for device: {}/{}", deviceMetrics.size(), edgeNodeDescriptor, deviceName);
										}
									} else {
										deviceDone = true;
									}
								}
								deviceDone = false;
								// Records for the device stop at the first one whose first metric
								// is newer than the cutoff.
								while (!deviceDone) {
									logger.debug("Pruning device records");
									// Drain some records from the history store
									HistoryRecord record = drainNextRecord(edgeNodeDescriptor, deviceName);
									if (record != null) {
										logger.trace("Found device record '{}' for {}/{}", record, edgeNodeDescriptor, deviceName);
										if (record.getMetrics() != null && !record.getMetrics().isEmpty() && record.getMetrics().get(0).getTimestamp().after(expireDate)) {
											// We are beyond the rolling buffer point, replenish the record into the history store
											replenishRecord(edgeNodeDescriptor, deviceName, record, record.getMetrics().get(0).getTimestamp());
											deviceDone = true; // We have hit our end date
											logger.debug("Not dropping record for device: '{}/{}' because {} is after {}", edgeNodeDescriptor, deviceName, record.getMetrics().get(0).getTimestamp(), expireDate);
										} else {
											logger.debug("Dropping record '{}' from the rolling buffer for device: {}/{}", record, edgeNodeDescriptor, deviceName);
										}
									} else {
										deviceDone = true;
									}
								}
							}
						} else {
							logger.debug("No devices for edge node {}", edgeNodeDescriptor);
						}
					}
				} else {
					logger.debug("No Edge Nodes");
				}

				logger.debug("Done with rolling buffer pruning");
			} else {
				// Offline runs change nothing; the timer simply tries again at the next interval.
				logger.debug("Not online - can't prune the rolling buffer: {}", online);
			}
		}
	}
}
