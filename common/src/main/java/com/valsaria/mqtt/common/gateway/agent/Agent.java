/*
 * Turns configured Ignition tag root paths into a Sparkplug hierarchy of groups, edge nodes and
 * devices, holds that hierarchy in groupMap, and runs its lifecycle. startup only prepares
 * listeners and launches a background thread. That thread waits for the tag providers, sleeps, and
 * then calls delayedStartup, which loads UDT definitions, subscribes to tag changes, browses tags
 * to populate groups, reconciles cached BIRTHs with events seen during discovery, notifies the
 * event handler and starts periodic or hybrid pushers. shutdown undoes this in reverse, pushing
 * node deaths and emptying the map. Incoming metric writes are resolved to tag paths, grouped by
 * security context and tag provider, and written in batches with optional auditing, while
 * lifecycle and population methods serialize on groupMapLock.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.crypto.HashingAlgorithm;
import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.gateway.SparkplugTagManager;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.alarm.AgentAlarmManager;
import com.valsaria.mqtt.common.gateway.agent.model.AgentType;
import com.valsaria.mqtt.common.gateway.agent.periodic.HybridPushMap;
import com.valsaria.mqtt.common.gateway.agent.periodic.HybridPusher;
import com.valsaria.mqtt.common.gateway.agent.periodic.PeriodicPusher;
import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.common.model.PushTrigger;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.model.TagConfigurationContext;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.PropertyMatcher;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.StringConversionUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.audit.AuditRecord;
import com.inductiveautomation.ignition.common.auth.security.level.SecurityLevelConfig;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.GsonBuilder;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagConstants;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.common.util.AuditStatus;
import com.inductiveautomation.ignition.gateway.audit.AuditContext;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.edge.EdgeNodeMetricMaps;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared flags such as isShutdown, delayedStartupInProgress and agentPopulationComplete are
 * written under groupMapLock or by the startup thread and read through the AgentAccessor methods,
 * so callers can poll them to learn how far startup has progressed.
 */
public class Agent implements AgentAccessor {

	private static Logger logger = LoggerFactory.getLogger(Agent.class.getName());

	/**
	 * Static, so one cache serves every Agent instance in the JVM. Its keys include the owning
	 * Agent, so two agents with the same root and tag path still get separate EventTagPath
	 * entries.
	 */
	private final static Map<EventTagPathKey, EventTagPath> EVENT_TAG_PATH_CACHE = new ConcurrentHashMap<EventTagPathKey, EventTagPath>();
	/**
	 * Prefix for the debug lines written when ignoreTagChanged drops an info or control tag.
	 */
	private final static String IGNORING_CHANGE_MSG = "Ignoring change on";

	// Delays used while waiting for the tag providers on startup
	private final static int TAG_PROVIDER_INITIALIZATION_DELAY = 1000;
	/**
	 * Both values are milliseconds. The initialization delay is slept once after all providers are
	 * found, and the wait delay is slept once per missing provider on each polling pass, so two
	 * missing providers cost 20 seconds per pass.
	 */
	private final static int TAG_PROVIDER_WAIT_DELAY = 10000;

	/**
	 * Appended to each root path to form a second subscription. Paths ending with it skip folder
	 * creation in subscribeToTagPath and get no alarm listener.
	 */
	private static final String MODIFIED_PROPERTIES_SUFFIX = "*.modifiedProperties";

	private final AgentType agentType;
	private final String agentName;
	private final String setName;
	/**
	 * Starts true in the constructor so the first startup call goes ahead. startup and shutdown
	 * each return early when the flag already holds the state they would set.
	 */
	private boolean isShutdown;
	/**
	 * Single-thread executor created on each startup and handed to both listeners, so the work
	 * they submit to it runs one task at a time in submission order. It is shut down and nulled in
	 * shutdown.
	 */
	private ThreadPoolExecutor tagEventExecutor;

	/**
	 * Replaced with a new instance on every startup and nulled on shutdown, so its value is only
	 * meaningful while the agent is running.
	 */
	private SparkplugTagManager sparkplugTagManager;

	private final PushTrigger pushTrigger;
	/**
	 * In milliseconds. The periodic and hybrid pushers use it as both their initial delay and
	 * their fixed-rate period.
	 */
	private long pacingPeriod;

	/**
	 * Keyed by Sparkplug group id. Read-only access goes through getGroupMap, while population and
	 * shutdown mutate it through getGroupMapTrusted.
	 */
	private final Map<String, AgentGroup> groupMap = new ConcurrentHashMap<String, AgentGroup>();

	private AgentTagStructureListener agentTagStructureListener;
	private AgentTagChangeListener agentTagChangeListener;

	/**
	 * Never null after construction, because a null argument is replaced by an empty list.
	 */
	private final List<TagPath> configuredRootPaths;

	/**
	 * A null id means the value is not configured. populateGroups and getInfo then take the group,
	 * node or device from tag folder names and path tokens instead.
	 */
	private String groupId;
	private String edgeNodeId;
	private String deviceId;
	/**
	 * Provider names taken from the configured root paths. Each provider is waited for on startup
	 * and gets one tag structure listener and one UDT definition subscription.
	 */
	private Set<String> tagProviderNames;
	/**
	 * Two entries per root path: a wildcard path under the root, and the same root with
	 * MODIFIED_PROPERTIES_SUFFIX. They are subscribed only for event-driven and hybrid push
	 * triggers.
	 */
	private Map<String, TagPath> subscribePaths;
	/**
	 * One entry per tag provider, pointing at the wildcard path under that provider's _types_
	 * folder.
	 */
	private Map<String, TagPath> udtDefSubscribePaths;
	/**
	 * Filled by SparkplugUtils.addUdtDefinitions while UDT definitions load, and handed to each
	 * AgentEdgeNode this agent creates.
	 */
	private Map<String, List<String>> udtDefMemberNames;
	private final boolean useAliases;
	/**
	 * True only when numeric aliases are off and at least one character conversion is configured.
	 * It makes writes and skipped-event lookups translate metric names through the string-alias
	 * mapping.
	 */
	private final boolean useStringAliases;
	private Map<Integer, NamespaceConvertResource> characterConversions;
	private boolean convertUdts;
	private boolean deviceLevelUdtsAsDevices;
	private boolean publishUdtDefinitions;
	private boolean optimizeUdts;

	private GatewayContext gatewayContext;
	private AgentEventHandler agentEventHandler;
	private EdgeNodeMetricMaps edgeNodeMetricMaps;

	private boolean autoDiscoverTags = false;

	private PushPolicy pushPolicy;

	/**
	 * Saved by startup so that restart can reuse the same delay without it being passed again.
	 */
	private long totalStartupDelay;

	/**
	 * In milliseconds. getCachedBirths sleeps this long before reading BIRTHs, and
	 * mergeRecentEventTimestamps uses it as the widest gap at which a pending event's timestamp
	 * replaces a BIRTH timestamp.
	 */
	private final long birthSettleDelay;
	/**
	 * Saved on startup and reused when refreshDefinedEdgeNode and populateDefinedDevice rebuild
	 * BIRTHs outside the startup path.
	 */
	private HistoryFlushType historyFlushType;

	/**
	 * Kept so shutdown can stop a startup that is still waiting or retrying.
	 */
	private DelayedStartupThread delayedStartupThread;

	/**
	 * Passed to every BIRTH build and push made by this agent.
	 */
	private boolean sendAllProps;
	private boolean includeQualityContext;
	/**
	 * When true, ignoreTagChanged lets info and control tags through, and populateDevices keeps
	 * the special node info and control folders as devices.
	 */
	private boolean allowControlInfoTags;

	/**
	 * Set false at startup and true at the end of the first pass of populateGroups, just before
	 * BIRTHs are built.
	 */
	private boolean agentPopulationComplete = false;
	/**
	 * Set true in startup before the startup thread begins. The thread clears it in its finally
	 * block, and shutdown also clears it.
	 */
	private boolean delayedStartupInProgress = false;

	/**
	 * Rebuilt during delayedStartup. The list instance is handed to every AgentEdgeNode through
	 * its constructor and through setUdtDefMetrics.
	 */
	private final List<Metric> udtDefinitions;

	/**
	 * Built from the filter string in the constructor and passed to UDT definition loading and to
	 * each new edge node.
	 */
	private PropertyMatcher propertyMatcher;

	/**
	 * When validateWrites is true, WriteSecurity requires an encrypted security context on each
	 * written metric and decrypts it with hashingAlgorithm and hashingPassword.
	 */
	private final boolean validateWrites;
	private final HashingAlgorithm hashingAlgorithm;
	private final String hashingPassword;
	/**
	 * When true, each wildcard subscription also registers this agent with AgentAlarmManager, and
	 * the listener is removed on unsubscribe.
	 */
	private final boolean enableAlarmEvents;

	/**
	 * Used only for the PERIODIC trigger: one scheduler runs a single PeriodicPusher over the
	 * whole group map.
	 */
	private ScheduledExecutorService periodicPushScheduler;
	/**
	 * Used only for the HYBRID trigger: one scheduler per edge node. It is a plain HashMap, filled
	 * in delayedStartup and emptied in shutdown, both under groupMapLock.
	 */
	private final Map<EdgeNodeDescriptor, ScheduledExecutorService> hybridExecutorServiceMap;

	/**
	 * Records the timestamp that getCachedBirths used for each edge node's most recent BIRTH.
	 */
	private final Map<EdgeNodeDescriptor, Date> lastBirthDateTimeMap = new ConcurrentHashMap<>();

	/**
	 * Monitor for startup, shutdown and all population methods. Java monitors are reentrant, so a
	 * method such as restart or populateGroups can call others that lock it again.
	 */
	private final Object groupMapLock;

	/**
	 * Normalizes and checks the Sparkplug ids, then precomputes the subscription paths and
	 * provider names from the root paths. No tag system access happens here, and the agent starts
	 * shut down until startup is called.
	 */
	public Agent(AgentType agentType, String agentName, List<TagPath> configuredRootPaths, PushTrigger pushTrigger,
			long pacingPeriod, String groupId, String edgeNodeId, String deviceId, boolean useAliases,
			Map<Integer, NamespaceConvertResource> characterConversions, boolean convertUdts,
			boolean deviceLevelUdtsAsDevices, boolean publishUdtDefinitions, boolean optimizeUdts,
			AgentEventHandler agentEventHandler, boolean autoDiscoverTags, PushPolicy pushPolicy, String setName,
			String filterString, boolean validateWrites, HashingAlgorithm hashingAlgorithm, String hashingPassword,
			boolean enableAlarmEvents, long birthSettleDelay, boolean sendAllProps, boolean includeQualityContext,
			boolean allowControlInfoTags) throws CirrusException {

		// If there is an empty string for one of the ID's, make it null to represent no
		// configured value for that ID
		if (groupId != null) {
			if (groupId.isBlank()) {
				groupId = null;
			}
		}
		if (edgeNodeId != null) {
			if (edgeNodeId.isBlank()) {
				edgeNodeId = null;
			}
		}
		if (deviceId != null) {
			if (deviceId.isBlank()) {
				deviceId = null;
			}
		}

		// Ensure that if any deviceId is set, then the groupId and edgeNodeId are
		// set as well
		if (deviceId != null) {
			// A device id needs both ancestors. For example groupId="G", edgeNodeId=null,
			// deviceId="D" throws INVALID_ARGUMENT here.
			if ((groupId == null) || (edgeNodeId == null)) {
				String configuredIds = "groupId=" + groupId + " edgeNodeId=" + edgeNodeId + " deviceId=" + deviceId;
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT,
						"If a Sparkplug Device ID is specified, a Sparkplug Group ID and Edge Node ID must also be specified - current config: "
								+ configuredIds);
			}
		}

		// Ensure that if any edgeNodeId is set, then the groupId is set as well
		if (edgeNodeId != null) {
			// After the device check, this catches an edge node id without a group, such as
			// groupId=null with edgeNodeId="N".
			if (groupId == null) {
				String configuredIds = "groupId=" + groupId + " edgeNodeId=" + edgeNodeId + " deviceId=" + deviceId;
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT,
						"If a Sparkplug Edge Node ID is specified, a Sparkplug Group ID must also be specified - current config: "
								+ configuredIds);
			}
		}

		if (logger.isDebugEnabled()) {
			// Indicate what the configured ID's are for easier debugging
			if (groupId != null) {
				logger.debug("Creating Agent '{}' with configured Sparkplug IDs: {}{}{}", agentName,
						"groupId=" + groupId, (edgeNodeId != null ? ", edgeNodeId=" + edgeNodeId : ""),
						(deviceId != null ? ", deviceId=" + deviceId : ""));
			} else {
				logger.debug("Creating Agent '{}' with no configured Sparkplug IDs", agentName);
			}
		}
		logger.debug("configuredRootPaths: {}", configuredRootPaths);

		this.agentType = agentType;
		this.agentName = agentName;
		// Substituting an empty list lets every later loop over the roots run without null checks.
		this.configuredRootPaths = (configuredRootPaths == null ? new ArrayList<TagPath>() : configuredRootPaths);
		this.pushTrigger = pushTrigger;
		this.pacingPeriod = pacingPeriod;
		this.groupId = groupId;
		this.edgeNodeId = edgeNodeId;
		this.deviceId = deviceId;
		this.useAliases = useAliases;
		// Numeric aliases take precedence. For example, useAliases=false with one character
		// conversion entry gives useStringAliases=true, while useAliases=true gives false whatever
		// the conversions are.
		if (useAliases) {
			this.useStringAliases = false;
		} else {
			this.useStringAliases = ((characterConversions != null) && (!characterConversions.isEmpty()));
		}
		this.characterConversions = characterConversions;
		this.convertUdts = convertUdts;
		this.deviceLevelUdtsAsDevices = deviceLevelUdtsAsDevices;
		this.publishUdtDefinitions = publishUdtDefinitions;
		this.optimizeUdts = optimizeUdts;
		this.sendAllProps = sendAllProps;
		this.includeQualityContext = includeQualityContext;
		this.allowControlInfoTags = allowControlInfoTags;

		this.groupMapLock = new Object();

		this.tagProviderNames = new HashSet<>();
		this.subscribePaths = new HashMap<>();
		this.udtDefSubscribePaths = new HashMap<>();
		// For each root, records its provider, registers the wildcard and modified-properties
		// subscriptions under distinct string keys, and adds the provider's UDT definition path
		// once even when several roots share that provider.
		this.configuredRootPaths.forEach(configuredRootPath -> {
			String tagProviderName = TagUtils.getTagProviderName(configuredRootPath);
			tagProviderNames.add(tagProviderName);
			subscribePaths.put(configuredRootPath.toStringFull(),
					TagUtils.getTagPath(tagProviderName, configuredRootPath.toStringPartial(), "*"));
			subscribePaths.put(StringUtils.join(new String[] { configuredRootPath.toStringFull(), MODIFIED_PROPERTIES_SUFFIX }),
					TagUtils.getTagPath(tagProviderName, configuredRootPath.toStringPartial(),
							MODIFIED_PROPERTIES_SUFFIX));
			// Keeps the first UDT path per provider, so two roots on one provider share a single
			// _types_ subscription.
			if (!udtDefSubscribePaths.containsKey(tagProviderName)) {
				udtDefSubscribePaths.put(tagProviderName,
						TagUtils.getTagPath(tagProviderName, "_types_", "*"));
			}
		});
		this.udtDefMemberNames = new HashMap<>();
		this.agentEventHandler = agentEventHandler;
		// Fetches the metric maps registered under this agent's name. startup clears them before
		// each run, so state from an earlier run is not reused.
		this.edgeNodeMetricMaps = EdgeNodeMetricMaps.getInstance(agentName);

		this.autoDiscoverTags = autoDiscoverTags;
		this.pushPolicy = pushPolicy;
		this.setName = setName;

		this.udtDefinitions = new ArrayList<>();
		this.propertyMatcher = PropertyMatcher.parseOrDefault(filterString);

		this.validateWrites = validateWrites;
		this.hashingAlgorithm = hashingAlgorithm;
		this.hashingPassword = hashingPassword;

		this.enableAlarmEvents = enableAlarmEvents;

		this.hybridExecutorServiceMap = new HashMap<>();

		this.birthSettleDelay = birthSettleDelay;

		// Marks the new agent as stopped so the first startup proceeds.
		this.isShutdown = true;
	}

	@Override
	public long getPacingPeriod() {
		return this.pacingPeriod;
	}

	public PropertyMatcher getPropertyMatcher() {
		return this.propertyMatcher;
	}

	/**
	 * Returns almost at once. It resets per-run state, builds a fresh tag manager, executor and
	 * pair of listeners, then starts DelayedStartupThread, which does the slow work. When this
	 * method returns, neither subscriptions nor groups exist yet; isStartupInProgress and
	 * isAgentPopulationComplete report progress.
	 */
	public void startup(GatewayContext gatewayContext, long totalStartupDelay, ActionTrigger actionTrigger,
			Date onlineTimestamp, HistoryFlushType historyFlushType) {
		synchronized (groupMapLock) {
			if (!this.isShutdown) {
				logger.debug("{}: {}: Startup was called - but already started - returning", this, this.getName());
				return;
			}

			// These flags are set before the thread starts so that isStartupInProgress reports
			// true as soon as startup returns.
			this.agentPopulationComplete = false;
			this.isShutdown = false;
			logger.trace("{}: Setting delayedStartupInProgress to true", this);
			this.delayedStartupInProgress = true;
			this.gatewayContext = gatewayContext;
			this.totalStartupDelay = totalStartupDelay;
			this.historyFlushType = historyFlushType;
			this.sparkplugTagManager = new SparkplugTagManager();
			logger.trace("{}: {}: Reset the SparkplugTagManager in Starting up Agent: {}", this, this.getName(),
					this.sparkplugTagManager);
			// The metric maps are a per-name instance that outlives shutdown, so they are emptied
			// here to drop metrics from the previous run.
			this.edgeNodeMetricMaps.clear();
			this.tagEventExecutor = ThreadUtils.getNamedSingleThreadExecutor("TagEventHandler");

			this.agentTagStructureListener = new AgentTagStructureListener(gatewayContext, this, tagEventExecutor,
					autoDiscoverTags, convertUdts, deviceLevelUdtsAsDevices, this.pacingPeriod);
			this.agentTagChangeListener = new AgentTagChangeListener(gatewayContext, this, tagEventExecutor,
					convertUdts, deviceLevelUdtsAsDevices);

			// The runnable captures this run's trigger, timestamp and flush type, so a later
			// restart with different values builds a new thread.
			this.delayedStartupThread = new DelayedStartupThread(new DelayedStartupRunnable(TAG_PROVIDER_INITIALIZATION_DELAY,
					totalStartupDelay, actionTrigger, onlineTimestamp, historyFlushType));
			this.delayedStartupThread.start();
		}
	}
	
	/**
	 * Restarts only a fully started agent. If startup never ran (gatewayContext null) or is still
	 * in progress, it logs and does nothing. Otherwise it runs shutdown and then startup inside
	 * one hold of groupMapLock, reusing the stored startup delay.
	 */
	public void restart(GatewayContext context, ActionTrigger actionTrigger, Date onlineTimestamp,
			HistoryFlushType historyFlushType) {
		synchronized (groupMapLock) {
			if ((this.gatewayContext == null) || (this.delayedStartupInProgress)) {
				logger.info("Agent startup either did not happen yet or in progress with actionTrigger={}", actionTrigger);
				return;
			}
			
			logger.debug("Restarting Agent with actionTrigger={}", actionTrigger);
			shutdown(context, actionTrigger);
			startup(context, this.totalStartupDelay, actionTrigger, onlineTimestamp, historyFlushType);
		}
	}

	@Override
	public boolean isAgentPopulationComplete() {
		return this.agentPopulationComplete;
	}

	@Override
	public boolean isStartupInProgress() {
		logger.trace("{}: Checking isStartupInProgress: {}", this, this.delayedStartupInProgress);
		return this.delayedStartupInProgress;
	}

	/**
	 * Runs on the startup thread while holding groupMapLock. A CirrusException from UDT loading is
	 * rethrown so DelayedStartupRunnable retries. Subscription failures log and return without
	 * populating, and failures while scanning tags are logged but the pushers are still started.
	 */
	private void delayedStartup(GatewayContext gatewayContext, ActionTrigger actionTrigger, Date onlineTimestamp,
			HistoryFlushType historyFlushType) throws CirrusException {
		synchronized (groupMapLock) {
			// shutdown may have run while this thread slept or waited for the lock. Finishing
			// startup then would subscribe and publish for a stopped agent.
			if (this.isShutdown) {
				logger.debug("{}: {}: Shutdown was called before the agent fully initialized - not finishing startup",
						this, this.getName());
				return;
			}

			logger.info("{}: Starting up Agent with actionTrigger={}", this.getName(), actionTrigger);
			logger.trace("{}:    delayedStartup with configured Sparkplug IDs: groupId={}, edgeNodeId={}, and deviceId={}",
					this.getName(), this.groupId, this.edgeNodeId, this.deviceId);
			if (logger.isTraceEnabled()) {
				if (this.groupId != null) {
					logger.trace("{}: {}:    delayedStartup with configured Sparkplug IDs: {}{}{}", this, this.agentName,
							"groupId=" + this.groupId, (this.edgeNodeId != null ? ", edgeNodeId=" + this.edgeNodeId : ""),
							(this.deviceId != null ? ", deviceId=" + this.deviceId : ""));
				} else {
					logger.trace("{}: {}:    delayedStartup with no configured Sparkplug IDs", this, this.agentName);
				}
			}

			// Init the UDT definitions if we're sending them somewhere
			try {
				// UDT definitions are loaded only when UDTs are not converted and definitions are
				// published. In every other case udtDefinitions is left unchanged.
				if (this.convertUdts || !this.publishUdtDefinitions) {
					// If we're converting UDTs or not publishing their definitions - remove them
					// from the NBIRTHs
					logger.debug("{}: {}: Not initializing UDT definitions - they are being excluded from the NBIRTH",
							this, this.agentName);
				} else {
					logger.trace("Initializing UDT definitions");
					// Add all UDT Defs as Templates to the NBIRTHs
					udtDefinitions.clear();
					// Each provider's definitions are collected into a separate list first so that
					// name clashes between providers can be checked before merging.
					for (String tagProviderName : tagProviderNames) {
						List<Metric> tagProviderUdtDefinitions = new ArrayList<>();
						// Get all of the UDT Definition Configurations
						List<? extends TagConfiguration> tagConfigurations = TagUtils.getTagConfigsRecursive(gatewayContext,
								tagProviderName, TagConstants.UDT_ROOT_PATH.toStringPartial(), false);
						if (!convertUdts) {
							SparkplugUtils.addUdtDefinitions(gatewayContext, this.propertyMatcher, udtDefMemberNames,
									tagProviderUdtDefinitions, tagConfigurations, this.publishUdtDefinitions);
						}

						// Determine if there is a conflicting UDT Definition and only take the first of
						// the same name
						if (tagProviderNames.size() > 1) {
							tagProviderUdtDefinitions.forEach(metric -> {
								try {
									// findAny().get() throws NoSuchElementException when no
									// definition with that name exists yet. The catch block below
									// treats that as the signal to add the metric.
									udtDefinitions.stream()
											.filter(m -> m.getName().equals(metric.getName()))
											.findAny().get();
									logger.error("Conflicting UDT Definition '{}' in Tag Provider [{}], ignoring",
											metric.getName(), tagProviderName);
								} catch (NoSuchElementException e) {
									// There is no match - continue on...
									udtDefinitions.add(metric);
								}
							});
						} else {
							udtDefinitions.addAll(tagProviderUdtDefinitions);
						}
					}
	
					// Pushes the rebuilt definition list to the edge nodes already in the group
					// map.
					for (AgentGroup group : this.getGroupMap().values()) {
						for (AgentEdgeNode node : group.getNodes()) {
							logger.trace("Updating UDT definitions for node {}", node.getEdgeNodeDescriptor());
							node.setUdtDefMetrics(udtDefinitions);
						}
					}
				}
			} catch (CirrusException e) {
				throw e;
			} catch (Exception e) {
				logger.error("Failed to set the UDT metrics", e);
			}

			logger.debug("Starting Tag Listener");
			// Subscribe to tag changes for event driven and hybrid push triggers
			try {
				// Only event-driven and hybrid triggers consume tag change events. The skipped and
				// blocked caches are cleared first so events from an earlier run cannot feed this
				// run's BIRTHs.
				if ((pushTrigger == PushTrigger.EVENT_DRIVEN) || (pushTrigger == PushTrigger.HYBRID)) {
					// Clear cached events
					SkippedEventCache.getInstance(agentName).clear();
					BlockedInitialChangedMetricCache.getInstance(agentName).clear();

					for (TagPath subscribePath : subscribePaths.values()) {
						subscribeToTagPath(subscribePath);
					}
				}

				// We want to watch for Tag Structure changes even if we don't subscribe
				for (String tagProviderName : tagProviderNames) {
					// Add Tag Structure Listeners
					logger.debug("Adding TagStructureListener '{}' on provder {}", agentTagStructureListener,
							tagProviderName);
					// Structure listeners are added for every trigger, so tag additions and
					// removals are seen even when values are only polled.
					gatewayContext.getTagManager().addTagStructureListener(tagProviderName, agentTagStructureListener);
				}
			} catch (Exception e) {
				// This exception is not a CirrusException, so the startup thread does not retry.
				// The agent stays marked as started, with no groups and no pushers.
				logger.error("Failed to subscribe to paths '{}' - not starting Agent", configuredRootPaths, e);
				return;
			}

			// UDT definition tags are subscribed only for auto-discovery with the event-driven
			// trigger, not for hybrid. shutdown unsubscribes them whenever autoDiscoverTags is set
			// and the trigger is event-driven or hybrid.
			if ((autoDiscoverTags) && (pushTrigger == PushTrigger.EVENT_DRIVEN)) {
				// Subscribe to UDT Definition Tags
				try {
					for (TagPath udtDefSubscribePath : udtDefSubscribePaths.values()) {
						gatewayContext.getTagManager().subscribeAsync(udtDefSubscribePath, agentTagChangeListener).get();
					}
				} catch (Exception e) {
					logger.error("Failed to subscribe to path {} - not starting Agent", udtDefSubscribePaths, e);
					return;
				}
			}

			// Populate the groups and handle the BIRTHs
			try {
				// Browses the tags into groupMap and builds the initial BIRTHs. It also sets
				// agentPopulationComplete.
				populateGroups(gatewayContext, actionTrigger, onlineTimestamp, historyFlushType);
				Map<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeDescriptors = new HashMap<>();

				// Holds the listener's lock for the whole reconciliation. getCachedBirths takes
				// the same lock, which is reentrant here.
				synchronized (agentTagChangeListener.getLock()) {
					logger.debug("Finished populating groups for {} - handling BIRTHs", this.getName());
					// Get the currently discovered tags and cache them for Agents to query
					BirthCache birthCache = BirthCache.getInstance(agentName);
					BlockedInitialChangedMetricCache blockedInitialChangedMetricCache = BlockedInitialChangedMetricCache
							.getInstance(agentName);
					// Sleeps birthSettleDelay, then snapshots each edge node's and device's BIRTH
					// payload. For non-injectors it also folds pending-event timestamps into the
					// snapshot.
					Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> cachedBirthMap = getCachedBirths();
					if (cachedBirthMap != null) {
						for (Map.Entry<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> edgeNodeEntry : cachedBirthMap
								.entrySet()) {
							EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeEntry.getKey();
							logger.debug("Adding {} to the return map for onReady notification", edgeNodeDescriptor);
							// Every edge node gets an entry, even one without devices, so onReady
							// is told about all discovered nodes.
							edgeNodeDescriptors.put(edgeNodeDescriptor, new ArrayList<DeviceDescriptor>());
							Map<SparkplugDescriptor, SparkplugBPayloadMap> payloadMaps = edgeNodeEntry.getValue();
							for (Map.Entry<SparkplugDescriptor, SparkplugBPayloadMap> payloadEntry : payloadMaps
									.entrySet()) {
								SparkplugDescriptor sparkplugDescriptor = payloadEntry.getKey();
								SparkplugBPayloadMap birthPayload = payloadEntry.getValue();
								MetricManager metricManager = getMetricManager(edgeNodeDescriptor,
										sparkplugDescriptor.getDeviceId());
								if ((birthPayload != null) && (birthPayload.getMetrics() != null)) {
									for (Metric birthMetric : birthPayload.getMetrics()) {
										// Template definitions are skipped, while template
										// instances fall through. For instances,
										// checkForSkippedEvents recurses into the member metrics.
										if (birthMetric.getDataType().equals(MetricDataType.Template)) {
											// UDT definitions are not merged
											Template template = (Template) birthMetric.getValue();
											if (template.isDefinition()) {
												logger.debug("Skipping merge UDT Definition for {}: {}", sparkplugDescriptor,
														birthMetric.getName());
												continue;
											}
										}

										// Check to see if we have a blocked initial changedMetric event. If we do, set
										// the BirthCache to the value of this event...
										List<Pair<Boolean, Metric>> changedMetrics = blockedInitialChangedMetricCache
												.getChangedMetrics(birthMetric.getName());
										if ((changedMetrics != null) && (!changedMetrics.isEmpty())) {
											logger.trace(
													"Not checking for skipped events from before initialization was complete for {} -> {} because there were blocked change events after initialization was partially complete",
													this.getName(), sparkplugDescriptor);
											// Only the latest blocked value is persisted in the BirthCache
											Pair<Boolean, Metric> pair = changedMetrics.get(changedMetrics.size() - 1);
											boolean isInitialTagChangeEvent = pair.getLeft();
											Metric updatedMetric = pair.getRight();
											if (!isInitialTagChangeEvent) {
												// The blocked metric may carry no name, so the BIRTH
												// metric's name is copied onto it so that BirthCache
												// can match the entry.
												if (!updatedMetric.hasName()) {
													updatedMetric.setName(birthMetric.getName());
												}
												logger.debug(
														"Updating BIRTH metric for {} to {} with old metric: {} - skipping {} initial events",
														sparkplugDescriptor, updatedMetric, birthMetric,
														(changedMetrics.size() - 1));
												// A null device id means the descriptor is the edge
												// node itself, so the node-level update is used.
												if (sparkplugDescriptor.getDeviceId() == null) {
													birthCache.updateMetricValue(metricManager, convertUdts,
															edgeNodeDescriptor, updatedMetric);
												} else {
													birthCache.updateMetricValue(metricManager, convertUdts,
															edgeNodeDescriptor, sparkplugDescriptor.getDeviceId(),
															updatedMetric);
												}
											} else {
												logger.debug(
														"NOT Updating BIRTH metric for {} because it is an initial event: '{}' - birthMetric is: '{}' - skipping {} early events",
														sparkplugDescriptor, updatedMetric, birthMetric,
														(changedMetrics.size() - 1));
											}
										} else {
											// With no blocked events, fall back to the
											// skipped-event cache, which holds events that arrived
											// before population finished.
											checkForSkippedEvents(metricManager, edgeNodeDescriptor, sparkplugDescriptor,
													birthMetric, birthMetric.getName());
										}
									}
								}
								
								// The node entry resets the node's initial-birth state. Each
								// device entry is also added to the onReady map under its edge
								// node. The cast holds because device entries come from
								// AgentDevice descriptors in getCachedBirths.
								if (sparkplugDescriptor.getDeviceId() == null) {
									logger.debug("Resetting initial node birth for {}", edgeNodeDescriptor);
									birthCache.resetInitalNodeBirth(edgeNodeDescriptor);
								} else {
									logger.debug("Adding {} to the return map for onReady notification", sparkplugDescriptor);
									edgeNodeDescriptors.get(edgeNodeDescriptor).add((DeviceDescriptor) sparkplugDescriptor);
									logger.debug("Resetting initial device birth for {}/{}", edgeNodeDescriptor, sparkplugDescriptor.getDeviceId());
									birthCache.resetInitalDeviceBirth(edgeNodeDescriptor, sparkplugDescriptor.getDeviceId());
								}
							}
						}
					}
					
					// Set only after every cached BIRTH has been reconciled, still inside the
					// listener lock.
					agentTagChangeListener.setBirthInitialized(true);

					// Ensure we don't use the skipped events again until they are refreshed by
					// scans
					SkippedEventCache.getInstance(agentName).clear();
					blockedInitialChangedMetricCache.clear();
				}

				if (this.pushTrigger == PushTrigger.HYBRID) {
					// Seed the HybridPushMap
					logger.debug("Seeding the groupMap into the HybridPushMap for {}", this.agentName);
					// Registers a read-only view of groupMap under this agent's name for the
					// hybrid pushers.
					HybridPushMap.getInstance(gatewayContext).addAgentGroupMap(agentName, this.getGroupMap());
				}
				
				logger.debug("Notifying onReady for {} with Edge Nodes: {}", this.getName(), edgeNodeDescriptors);
				// Fires even when cachedBirthMap was null, with an empty map in that case.
				agentEventHandler.onReady(edgeNodeDescriptors, setName, historyFlushType);
			} catch (Exception e) {
				logger.error("Error starting Agent - failed while scanning Tags", e);
			}

			// Each edge node gets its own single-thread scheduler at a fixed rate. With
			// pacingPeriod=1000, the first push runs after 1 s and then every 1 s. Schedulers are
			// keyed by edge node descriptor, so shutdown can stop them all.
			if (this.pushTrigger == PushTrigger.HYBRID) {
				// Start HybridPusher
				logger.info("Starting the hybrid pushers with actionTrigger={}", actionTrigger);
				Map<String, AgentGroup> groupMap = this.getGroupMap();
				if ((groupMap != null) && (!groupMap.isEmpty())) {
					for (AgentGroup group : groupMap.values()) {
						if ((group.getNodeMap() != null) && (!group.getNodeMap().isEmpty())) {
							for (AgentEdgeNode agentEdgeNode : group.getNodeMap().values()) {
								ScheduledExecutorService pushScheduler = ThreadUtils
										.getNamedSingleScheduledThreadPoolExecutor("AHP-");
								pushScheduler.scheduleAtFixedRate(
										new HybridPusher(gatewayContext, agentEventHandler, agentEdgeNode, pushPolicy,
												setName, convertUdts, optimizeUdts),
										this.pacingPeriod, this.pacingPeriod, TimeUnit.MILLISECONDS);
								this.hybridExecutorServiceMap.put(agentEdgeNode.getEdgeNodeDescriptor(), pushScheduler);
							}
						}
					}
				}
			} else if (this.pushTrigger == PushTrigger.PERIODIC) {
				// Start PeriodicPusher
				logger.info("Starting the periodic pusher with actionTrigger={}", actionTrigger);
				// One scheduler drives a single PeriodicPusher over the read-only view of the
				// whole group map, using the same delay and period as the hybrid pushers.
				this.periodicPushScheduler = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("APP-");
				this.periodicPushScheduler.scheduleAtFixedRate(new PeriodicPusher(gatewayContext, agentEventHandler,
						this.getGroupMap(), pushPolicy, setName, convertUdts, optimizeUdts), this.pacingPeriod,
						this.pacingPeriod, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Recursive check. For a plain metric, it finds the last event skipped for the metric's tag,
	 * and if that event was not initial, it rewrites the BIRTH metric's value, timestamp and
	 * quality and updates BirthCache. For a template instance it recurses into each member with
	 * metricPath extended, so member "Speed" of "Motor" becomes "Motor/Speed". All exceptions are
	 * logged and swallowed.
	 */
	private void checkForSkippedEvents(MetricManager metricManager, EdgeNodeDescriptor edgeNodeDescriptor,
			SparkplugDescriptor sparkplugDescriptor, Metric birthMetric, String metricPath) {
		try {
			if (birthMetric == null) {
				logger.warn("Not checking for skipped events on null metric");
				return;
			}

			if (birthMetric.getName() == null) {
				logger.warn("Not checking for skipped events on metric with a null name: {}", birthMetric);
				return;
			}

			if (birthMetric.getDataType() == null) {
				logger.warn("Not checking for skipped events on metric with a null datatype: {}", birthMetric);
				return;
			}

			if (!birthMetric.getDataType().equals(MetricDataType.Template)) {
				logger.trace("Checking for skipped events from before initialization was complete for {} -> {} -> {}",
						this.getName(), sparkplugDescriptor, metricPath);

				// Check the Skipped Events cache to see if we skipped a tag change event before
				// the discovery finished.
				TagPath birthMetricTagPath = null;
				// With string aliases, metricPath is the converted alias name, so it is turned
				// back into the metric name through its MetricContext before the tag path lookup.
				// bdSeq is looked up by its literal name.
				if (useStringAliases()) {
					if (!"bdSeq".equals(metricPath)) {
						logger.trace("Looking for birthMetricTagPath from '{}' when using 'metric string conversion'",
								metricPath);
						MetricContext metricContext = metricManager.getMetricContextFromStringAlias(metricPath);
						birthMetricTagPath = metricManager.getTagPath(metricContext.getMetricName());
					} else {
						birthMetricTagPath = metricManager.getTagPath(metricPath);
					}
				} else {
					birthMetricTagPath = metricManager.getTagPath(metricPath);
				}

				TagChangeEvent tagChangeEvent = SkippedEventCache.getInstance(this.getName())
						.getLastEvent(birthMetricTagPath);
				// An initial event only echoes the value discovered at subscription time, so only
				// an affirmative change replaces the BIRTH value.
				if ((tagChangeEvent != null) && (!tagChangeEvent.isInitial())) {
					// If the last skipped event was affirmative (not initial), grab the value and
					// quality and use it as the true initial value
					QualifiedValue qv = tagChangeEvent.getValue();
					try {
						// Converts the tag value to the Java type of the BIRTH metric's datatype.
						// The Quality property is written as the quality's numeric code.
						Object metricValue = SparkplugUtils.ignitionValueToMetricValue(birthMetric.getName(),
								birthMetric.getDataType(), qv.getValue());
						logger.debug(
								"Reviving skipped tag change event in BIRTH for {} -> {} and updated value: {}",
								sparkplugDescriptor, birthMetric, metricValue);
						birthMetric.setValue(metricValue);
						birthMetric.setTimestamp(qv.getTimestamp());
						birthMetric
								.getProperties()
								.setProperty(
										"Quality", new PropertyValue(PropertyDataType.Int32,
												qv.getQuality().getCode()));
						if (includeQualityContext) {
							birthMetric
									.getProperties()
									.setProperty(
											"qualityContext", new PropertyValue(PropertyDataType.String,
													qv.getQuality().toString()));
						}
					} catch (Exception e) {
						logger.error(
								"Failed to handle metric '{}' with tagPath={} for SparkplugDesciptor={} when establishing the BIRTH",
								metricPath, birthMetricTagPath,
								(sparkplugDescriptor.getDeviceId() == null ? edgeNodeDescriptor.toString()
										: edgeNodeDescriptor.toString() + "/" + sparkplugDescriptor.getDeviceId()),
								e);
						// There was an error
						// Set value to null with a Quality
						birthMetric.setValue(null);
						birthMetric.setTimestamp(qv.getTimestamp());
						if (ClassCastException.class.isAssignableFrom(e.getClass())) {
							logger.error(
									"\tFor metric '{}' - Setting the value to null and Quality to {} - value was {}",
									metricPath, QualityCode.Error_TypeConversion.toString(), qv.getValue());
							birthMetric
									.getProperties()
									.setProperty(
											"Quality", new PropertyValue(PropertyDataType.Int32,
													QualityCode.Error_TypeConversion.getCode()));
							if (includeQualityContext) {
								birthMetric
										.getProperties()
										.setProperty(
												"qualityContext",
												new PropertyValue(PropertyDataType.String,
														QualityCode.Error_TypeConversion.toString()));
							}
						} else {
							logger.error(
									"\tFor metric '{}' - Setting the value to null and Quality to {} - value was {}",
									metricPath, QualityCode.Error_Exception.toString(), qv.getValue());
							birthMetric
									.getProperties()
									.setProperty(
											"Quality", new PropertyValue(PropertyDataType.Int32,
													QualityCode.Error_Exception.getCode()));
							if (includeQualityContext) {
								birthMetric
										.getProperties()
										.setProperty(
												"qualityContext",
												new PropertyValue(PropertyDataType.String,
														QualityCode.Error_Exception.toString()));
							}
						}
					}

					// Ensure the BIRTH is populated with a valid metric name
					birthMetric.setName(metricPath);

					if (sparkplugDescriptor.getDeviceId() == null) {
						logger.debug("Skipped event - Updating BIRTH metric for {}: {}", edgeNodeDescriptor,
								birthMetric);
						BirthCache.getInstance(agentName).updateMetricValue(metricManager, convertUdts, edgeNodeDescriptor,
								birthMetric);
					} else {
						logger.debug("Skipped event - Updating BIRTH metric for {}/{}: {}", edgeNodeDescriptor,
								sparkplugDescriptor.getDeviceId(), birthMetric);
						BirthCache.getInstance(agentName).updateMetricValue(metricManager, convertUdts, edgeNodeDescriptor,
								sparkplugDescriptor.getDeviceId(), birthMetric);
					}
				}
			} else {
				// We are a UDT instance - check the sub-metrics
				if (birthMetric.getValue() == null) {
					// There is no prior definition of this - nothing to potentially skip/miss
					return;
				}

				try {
					// Handle UDT instances
					Template template = (Template) birthMetric.getValue();
					// Definitions are never revived. Only instance members are checked.
					if (!template.isDefinition()) {
						List<Metric> childBirthMetrics = template.getMetrics();
						if (childBirthMetrics != null) {
							for (Metric childBirthMetric : childBirthMetrics) {
								checkForSkippedEvents(metricManager, edgeNodeDescriptor, sparkplugDescriptor,
										childBirthMetric, metricPath + "/" + childBirthMetric.getName());
							}
						}
					} else {
						logger.error("Not checking for skipped events on UDT definition: {}", birthMetric);
					}
				} catch (Exception e) {
					logger.error("Failed to check for skipped events on UDT metric for {}", birthMetric);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to handle potential skipped events for {}", getName(), e);
		}
	}

	/**
	 * Stops everything in a fixed order. It marks the agent shut down so a waiting delayedStartup
	 * aborts, stops the startup thread, removes listeners and subscriptions, stops pushers, pushes
	 * node deaths, then empties the group map and drops per-run objects. Any exception is logged
	 * and ends the sequence.
	 */
	public void shutdown(GatewayContext gatewayContext, ActionTrigger actionTrigger) {
		synchronized (groupMapLock) {
			try {
				if (this.isShutdown) {
					logger.debug("{}: {}: Already shutdown - not shutting down again", this, this.getName());
					return;
				}

				logger.info("{}: Shutting down Agent with actionTrigger={}", this.getName(), actionTrigger);

				// Set before anything else. If the startup thread is blocked waiting for
				// groupMapLock, it sees this flag once the lock is released and returns.
				this.isShutdown = true;

				if (delayedStartupThread == null) {
					logger.debug("Not shutting down delayedStartupThread - its null");
				} else {
					// shutdown() clears keepRunning and interrupts the thread, which ends whatever
					// sleep it is in.
					if (delayedStartupThread.isAlive()) {
						logger.debug("Shutting down delayedStartupThread {}", delayedStartupThread);
						delayedStartupThread.shutdown();
						delayedStartupThread = null;
					} else {
						logger.debug("Not shutting down delayedStartupThread - its not alive");
					}
				}

				logger.trace("{}: Setting delayedStartupInProgress to false in shutdown", this);
				// Cleared here as well because the thread's finally block may not have run yet.
				this.delayedStartupInProgress = false;

				// Remove Tag Structure Listener
				for (String tagProviderName : tagProviderNames) {
					logger.debug("Removing TagStructureListener {} on provder {}", agentTagStructureListener,
							tagProviderName);
					gatewayContext.getTagManager().removeTagStructureListener(tagProviderName,
							agentTagStructureListener);
				}
				this.agentTagStructureListener = null;

				// Unsubscribe from Event Driven topics
				TagPath subscribePath = null;
				try {
					if ((pushTrigger == PushTrigger.EVENT_DRIVEN) || (pushTrigger == PushTrigger.HYBRID)) {
						for (TagPath tagPath : subscribePaths.values()) {
							subscribePath = tagPath;
							unsubscribeFromTagPath(tagPath);
						}

						if (autoDiscoverTags) {
							// Unsubscribe from UDT Definition Tags
							for (TagPath udtDefSubscribePath : udtDefSubscribePaths.values()) {
								gatewayContext.getTagManager().unsubscribeAsync(udtDefSubscribePath, agentTagChangeListener).get();
							}
						}
					}
				} catch (Exception e) {
					logger.error(StringUtils.join(new Object[] { "Error unsubscribing from path ", subscribePath }), e);
				}

				// Pushers are stopped before deaths are pushed, so no scheduled push runs against
				// a node that is being stopped.
				if (!this.hybridExecutorServiceMap.isEmpty()) {
					logger.info("Shutting down the hybrid pushers with actionTrigger={}", actionTrigger);
					for (ScheduledExecutorService pushScheduler : this.hybridExecutorServiceMap.values()) {
						ThreadUtils.shutdownExecutorNow(pushScheduler);
					}
					this.hybridExecutorServiceMap.clear();
				}

				if (this.periodicPushScheduler != null) {
					logger.info("Shutting down the periodic pusher with actionTrigger={}", actionTrigger);
					ThreadUtils.shutdownExecutorNow(this.periodicPushScheduler);
					this.periodicPushScheduler = null;
				}

				// Push death certificates
				Map<String, AgentGroup> groupMap = getGroupMap();
				if (!groupMap.isEmpty()) {
					for (AgentGroup group : groupMap.values()) {
						if ((group.getNodeMap() != null) && (!group.getNodeMap().isEmpty())) {
							for (AgentEdgeNode agentEdgeNode : group.getNodeMap().values()) {
								logger.debug("About to push Edge Node Death for: {}",
										agentEdgeNode.getSparkplugDescriptor());
								// Each node is stopped before its death is pushed.
								agentEdgeNode.stop();
								agentEdgeNode.pushNodeDeath(false);
							}
						}
					}
				}

				// Clear the groupMap
				logger.trace("{}: Clearing the groupMap", this.agentName);
				groupMap.values().forEach(group -> group.getNodes().forEach(node -> node.stop()));
				// getGroupMap returns an unmodifiable view, so the mutable map is used to clear
				// it.
				this.getGroupMapTrusted().clear();

				if (sparkplugTagManager != null) {
					logger.debug("{}: {}: Setting sparkplugTagManager to null: {}", this, this.getName(),
							sparkplugTagManager);
					sparkplugTagManager = null;
				} else {
					logger.warn("{}: {}: SparkplugTagManager in the agent was already null", this, this.getName());
				}

				// Nulled only after unsubscribing, because unsubscribeFromTagPath needs the
				// listener to unsubscribe.
				this.agentTagChangeListener = null;

				// Shutdown the tagEventExecutor
				if (this.tagEventExecutor != null) {
					ThreadUtils.shutdownExecutorNow(this.tagEventExecutor);
				}
				this.tagEventExecutor = null;
			} catch (Exception e) {
				logger.error("Failed to shutdown", e);
			}
		}
	}

	@Override
	public boolean isShutdown() {
		return this.isShutdown;
	}

	protected SparkplugTagManager getSparkplugTagManager() {
		return sparkplugTagManager;
	}

	/**
	 * For wildcard paths, first makes sure the parent folder exists. It does this by dropping the
	 * path's last character (the wildcard added in the constructor) and creating the folders if
	 * the tag is missing. It then subscribes, blocking until the subscription completes, and, when
	 * alarm events are enabled, registers for alarms on that path.
	 */
	private void subscribeToTagPath(TagPath tagPath) throws Exception {
		logger.trace("       tagPath: {}", tagPath);
		logger.trace("  subscribePath: {}", tagPath.toStringFull());
		logger.trace("  this:          {}", this.getClass());

		if (!tagPath.toStringFull().endsWith(MODIFIED_PROPERTIES_SUFFIX)) {
			// Make sure the tag path that we're subscribing to exists
			if (tagPath.toStringPartial().length() > 1) {
				String tagProviderName = TagUtils.getTagProviderName(tagPath);
				String trimmedTagPathString = tagPath.toStringPartial().substring(0, tagPath.toStringPartial().length() - 1);
				TagPath trimmedTagPath = TagPathParser.parseSafe(tagProviderName, trimmedTagPathString);
				if (!TagUtils.tagExists(gatewayContext, tagProviderName, trimmedTagPath)) {
					logger.debug("Tag Path: {} doesn't exist - creating it", trimmedTagPath);
					TagUtils.configureFolders(gatewayContext, tagProviderName, null,
							trimmedTagPath.toStringPartial());
				}
			}
		}

		logger.debug("Subscribing to {}", tagPath.toStringFull());
		// get() makes this synchronous, so a failed subscription throws into delayedStartup, which
		// logs it and stops startup.
		gatewayContext.getTagManager().subscribeAsync(tagPath, agentTagChangeListener).get();
		logger.debug("Done Subscribing to {}", tagPath.toStringFull());

		// If alarm events are enabled, subscribe to the tag alarm events
		if ((this.enableAlarmEvents) && (!tagPath.toStringFull().endsWith(MODIFIED_PROPERTIES_SUFFIX))) {
			QualifiedPath qualifiedPath = TagUtils.convertToQualifiedPath(tagPath);
			if (qualifiedPath != null) {
				logger.debug("Adding alarm listener - Found the qualified path for {} -> qualifiedPath={}", tagPath,
						qualifiedPath);
				AgentAlarmManager.getInstance().addListener(gatewayContext, agentType, qualifiedPath, this);
			} else {
				logger.error("Adding alarm listener - Failed to find the QualifiedPath for {}", tagPath);
			}
		}
	}

	/**
	 * Mirror of subscribeToTagPath. A missing gateway context, tag manager or listener is logged
	 * instead of thrown, so shutdown can continue past a partly started agent.
	 */
	private void unsubscribeFromTagPath(TagPath subscribePath) throws Exception {
		// If alarm events are enabled, unsubscribe to the tag alarm events
		if ((this.enableAlarmEvents) && (!subscribePath.toStringFull().endsWith(MODIFIED_PROPERTIES_SUFFIX))) {
			QualifiedPath qualifiedPath = TagUtils.convertToQualifiedPath(subscribePath);
			if (qualifiedPath != null) {
				logger.debug("Removing alarm listener - Found the qualified path for {} -> qualifiedPath={}",
						subscribePath, qualifiedPath);
				AgentAlarmManager.getInstance().removeListener(gatewayContext, agentType, qualifiedPath, this);
			} else {
				logger.error("Removing alarm listener - Failed to find the QualifiedPath for {}", subscribePath);
			}
		}

		logger.debug("Attempting to unsubscribing from {}", subscribePath);

		if (gatewayContext == null) {
			logger.error("Error unsubscribing from TagPath {}, GatewayContext is null", subscribePath);
		} else if (gatewayContext.getTagManager() == null) {
			logger.error("Error unsubscribing from TagPath {}, TagManager is null", subscribePath);
		} else if (agentTagChangeListener == null) {
			logger.error("Error unsubscribing from TagPath {}, TagChangeListener is null", subscribePath);
		} else {
			gatewayContext.getTagManager().unsubscribeAsync(subscribePath, agentTagChangeListener).get();
			logger.debug("Unsubscribed from TagPath {}", subscribePath);
		}
	}

	/**
	 * Finds the first configured root whose partial path string is a prefix of tagPath and wraps
	 * it with a cached EventTagPath. Paths under the UDT root use that root instead. Returns null
	 * when no root matches.
	 */
	@Override
	public TagPathInfo getTagPathInfo(TagPath tagPath) {
		EventTagPath eventTagPath = null;
		TagPathInfo tagPathInfo = null;
		if (!tagPath.toStringPartial().startsWith(TagConstants.UDT_ROOT_PATH.toStringPartial())) {
			for (TagPath rootPath : configuredRootPaths) {
				logger.trace("Checking if '{}' startsWith '{}'", tagPath.toStringPartial(), rootPath.toStringPartial());
				if (tagPath.toStringPartial().startsWith(rootPath.toStringPartial())) {
					// computeIfAbsent reuses one EventTagPath per (agent, root, path) key across
					// events.
					eventTagPath = EVENT_TAG_PATH_CACHE.computeIfAbsent(
							new EventTagPathKey(rootPath.toStringFull(), tagPath),
							k -> new EventTagPath(rootPath.toStringFull(), tagPath));
					logger.trace("Creating new TagPathInfo with rootPath={} and eventTagPath={}", rootPath.toStringFull(),
							eventTagPath);
					tagPathInfo = new TagPathInfo(rootPath.toStringFull(), eventTagPath);
					break;
				}
			}
		} else {
			eventTagPath = EVENT_TAG_PATH_CACHE.computeIfAbsent(
							new EventTagPathKey(TagConstants.UDT_ROOT_PATH.toStringPartial(), tagPath),
							k -> new EventTagPath(TagConstants.UDT_ROOT_PATH.toStringPartial(), tagPath));
			tagPathInfo = new TagPathInfo(TagConstants.UDT_ROOT_PATH.toStringPartial(),
					eventTagPath);
		}

		return tagPathInfo;
	}

	@Override
	public Set<String> getTagProviderNames() {
		return Collections.unmodifiableSet(this.tagProviderNames);
	}

	@Override
	public Set<String> getDeviceIds(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		// getAgentEdgeNode throws for an unknown node, so that exception propagates to the caller.
		return (agentEdgeNode != null ? agentEdgeNode.getDevices().keySet() : Collections.emptySet());
	}

	/**
	 * Returns null instead of throwing on any failure, including an unknown edge node. The full
	 * stack trace is logged only when trace logging is on.
	 */
	@Override
	public Message getNodeBirthMessage(ActionTrigger actionTrigger, HistoryFlushType historyFlushType, boolean forceScan,
			EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		try {
			logger.debug("{}: Getting Node Birth for {} with forceScan={}", this.getName(), edgeNodeDescriptor,
					forceScan);

			AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
			return (agentEdgeNode != null
					? agentEdgeNode.getNodeBirthMessage(actionTrigger, historyFlushType, forceScan,
							this.edgeNodeMetricMaps, false, sendAllProps)
					: null);
		} catch (Exception e) {
			if (logger.isTraceEnabled()) {
				logger.error("Failed to get the list of NBIRTH messages for {}", edgeNodeDescriptor, e);
			} else {
				logger.error("Failed to get the list of NBIRTH messages for {} with error message: {}", edgeNodeDescriptor,
						e.getMessage());
			}
			return null;
		}
	}

	@Override
	public long getLastBdSeq(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		try {
			logger.debug("Getting last bdSeq number for {}", edgeNodeDescriptor);
			AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
			// CirrusException, including the one getAgentEdgeNode throws for an unknown node, is
			// passed through unchanged. Any other exception is wrapped as INITIALIZATION_ERROR.
			return (agentEdgeNode != null ? agentEdgeNode.getLastBdSeq() : -1);
		} catch (CirrusException ce) {
			throw ce;
		} catch (Exception e) {
			String errorMessage = StringUtils.join(new Object[] { "Failed to get the last bdSeq number for ", edgeNodeDescriptor });
			logger.error(errorMessage, e);
			throw new CirrusException(CirrusErrorCode.INITIALIZATION_ERROR, errorMessage, e);
		}
	}

	@Override
	public Message getNodeDeathMessage(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		try {
			logger.debug("Getting Node Death for {}", edgeNodeDescriptor);
			// Any exception, including an unknown node, is rethrown as INITIALIZATION_ERROR
			// without the original cause attached.
			AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
			return (agentEdgeNode != null ? agentEdgeNode.getNodeDeathMessage() : null);
		} catch (Exception e) {
			String errorMessage = StringUtils.join(new Object[] { "Failed to get the Node Death message for ", edgeNodeDescriptor });
			logger.error(errorMessage, e);
			throw new CirrusException(CirrusErrorCode.INITIALIZATION_ERROR, errorMessage);
		}
	}

	/**
	 * On any exception it logs without the stack trace and returns an empty TreeMap instead of
	 * failing.
	 */
	@Override
	public Map<String, Message> getDeviceBirthMessages(ActionTrigger actionTrigger, HistoryFlushType historyFlushType,
			boolean forceScan, EdgeNodeDescriptor edgeNodeDescriptor) {
		try {
			logger.debug("{}: Getting Device Births for {} with forceScan={}", this.getName(), edgeNodeDescriptor,
					forceScan);
			AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
			return (agentEdgeNode != null
					? agentEdgeNode.getDeviceBirthMessages(actionTrigger, historyFlushType, forceScan,
							this.edgeNodeMetricMaps, false, sendAllProps)
					: null);
		} catch (Exception e) {
			logger.error("Failed to get the list of DBIRTH messages for {}", edgeNodeDescriptor);
		}
		return new TreeMap<String, Message>();
	}

	/**
	 * Builds a map from device id to that device's DDEATH. Failures are logged and the entries
	 * collected so far are returned.
	 */
	@Override
	public Map<String, Message> getDeviceDeathMessages(EdgeNodeDescriptor edgeNodeDescriptor) {
		Map<String, Message> messages = new ConcurrentHashMap<String, Message>();

		try {
			logger.debug("{}: Getting Device Deaths for {}", this.getName(), edgeNodeDescriptor);
			AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
			if (agentEdgeNode != null) {
				Map<String, AgentDevice> deviceMap = agentEdgeNode.getDevices();
				if ((deviceMap == null) || (deviceMap.isEmpty())) {
					logger.debug("No devices associated with {} - no DDEATHs to push", edgeNodeDescriptor);
				} else {
					// Get a DDEATH for each device
					for (String deviceId : deviceMap.keySet()) {
						Message message = agentEdgeNode.getDeviceDeath(deviceId);
						messages.put(deviceId, message);
					}
				}
			} else {
				logger.debug("Agent Edge Node {} can not be found - no DDEATHs to push", edgeNodeDescriptor);
			}

			agentEdgeNode.getDevices().keySet();
		} catch (Exception e) {
			logger.error("Failed to push the DDEATH messages for {}", edgeNodeDescriptor);
		}
		return messages;
	}

	@Override
	public AgentTagChangeListener getAgentTagChangeListener() {
		return this.agentTagChangeListener;
	}

	/**
	 * A null deviceId selects the edge node itself as the MetricManager. For an unknown device id
	 * the map lookup yields null, while an unknown edge node throws from getAgentEdgeNode.
	 */
	@Override
	public MetricManager getMetricManager(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws Exception {
		if (deviceId == null) {
			return getAgentEdgeNode(edgeNodeDescriptor);
		}
		return getAgentEdgeNode(edgeNodeDescriptor).getDevices().get(deviceId);
	}

	@Override
	public Map<String, MetricContext> getNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		return (agentEdgeNode != null ? agentEdgeNode.getMetricContextMap() : new HashMap<String, MetricContext>());
	}

	@Override
	public Map<String, Map<String, MetricContext>> getDeviceMetricContextMaps(EdgeNodeDescriptor edgeNodeDescriptor)
			throws Exception {
		// Result maps each device id of the edge node to that device's metric context map. An
		// agent without the node gets an empty map.
		Map<String, Map<String, MetricContext>> deviceMetricContexts = new HashMap<String, Map<String, MetricContext>>();

		AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		if (agentEdgeNode == null) {
			return deviceMetricContexts;
		}

		for (String devId : getDeviceIds(edgeNodeDescriptor)) {
			Map<String, MetricContext> deviceMetricContextMap = agentEdgeNode.getDevices().get(devId)
					.getMetricContextMap();
			deviceMetricContexts.put(devId, deviceMetricContextMap);
		}

		return deviceMetricContexts;
	}

	@Override
	public boolean useAliases() {
		return this.useAliases;
	}

	@Override
	public boolean useStringAliases() {
		return this.useStringAliases;
	}

	@Override
	public Map<Integer, NamespaceConvertResource> getCharacterConversions() {
		return this.characterConversions;
	}


	@Override
	public void setCharacterConversions(Map<Integer, NamespaceConvertResource> characterConversions) {
		this.characterConversions = characterConversions;
	}
	
	/**
	 * Maps each node or device descriptor to its alias-to-name table, taken from the edge node.
	 */
	@Override
	public Map<SparkplugDescriptor, Map<Long, String>> getAliasToMetricMaps(EdgeNodeDescriptor edgeNodeDescriptor)
			throws Exception {
		AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		Map<SparkplugDescriptor, Map<Long, String>> aliasToMetricMaps = (agentEdgeNode != null
				? agentEdgeNode.getAliasToMetricMap()
				: new HashMap<SparkplugDescriptor, Map<Long, String>>());

		logger.trace("Getting Device agentEdgeNode.getAliasToMetricMap(): {}",
				((aliasToMetricMaps != null) && (!aliasToMetricMaps.isEmpty()) ? aliasToMetricMaps : "null"));

		return aliasToMetricMaps;
	}

	@Override
	public Map<SparkplugDescriptor, Map<String, Alias<Long>>> getMetricToAliasMaps(
			EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		AgentEdgeNode agentEdgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		Map<SparkplugDescriptor, Map<String, Alias<Long>>> metricToAliasMaps = (agentEdgeNode != null
				? agentEdgeNode.getMetricToAliasMap()
				: new HashMap<SparkplugDescriptor, Map<String, Alias<Long>>>());

		logger.trace("Getting Device agentEdgeNode.getMetricToAliasMap(): {}", metricToAliasMaps);

		return metricToAliasMaps;
	}

	protected List<TagPath> getConfiguredRootPaths() {
		return Collections.unmodifiableList(this.configuredRootPaths);
	}

	public String getGroupId() {
		return this.groupId;
	}

	public String getEdgeNodeId() {
		return this.edgeNodeId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	/**
	 * With numeric aliases, metrics in an NCMD may carry only an alias, so each unnamed metric
	 * gets its name from the edge node's alias table before the batch write. An unknown edge node
	 * is logged and the write is dropped.
	 */
	@Override
	public void handleEdgeNodeMetricWrites(AuditProfile auditProfile, String groupId, String edgeNodeId,
			List<Metric> metrics) throws Exception {
		logger.debug("Handling write to Edge Node Metrics {}", metrics);
		EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, edgeNodeId);
		AgentEdgeNode edgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		if (edgeNode == null) {
			logger.warn("Failed to handle write to unknown Edge Node {}", edgeNodeDescriptor);
			return;
		}

		if (useAliases()) {
			for (Metric metric : metrics) {
				if ((metric.getName() == null) || (metric.getName().isEmpty())) {
					String metricName = edgeNode.getMetricName(metric.getAlias());
					logger.trace("Setting Edge Node metric name to {} for alias={}", metricName, metric.getAlias());
					metric.setName(metricName);
				}
			}
		}

		handleBatchMetricWrite(auditProfile, metrics, edgeNode);
	}

	/**
	 * Same as the edge node path, but the device must also exist and aliases resolve against the
	 * device's own table.
	 */
	@Override
	public void handleDeviceMetricWrites(AuditProfile auditProfile, String groupId, String edgeNodeId, String deviceId,
			List<Metric> metrics) throws Exception {
		EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, edgeNodeId);
		AgentEdgeNode edgeNode = getAgentEdgeNode(edgeNodeDescriptor);
		if (edgeNode == null) {
			logger.warn("Failed to handle write to unknown Edge Node {}", edgeNodeDescriptor);
			return;
		}

		AgentDevice device = edgeNode.getDevices().get(deviceId);
		if (device == null) {
			logger.warn("Failed to handle write to unknown Device {}", deviceId);
			return;
		}

		if (useAliases()) {
			for (Metric metric : metrics) {
				if ((metric.getName() == null) || (metric.getName().isEmpty())) {
					String metricName = device.getMetricName(metric.getAlias());
					logger.trace("Setting Device metric name to {} for alias={}", metricName, metric.getAlias());
					metric.setName(metricName);
				}
			}
		}

		handleBatchMetricWrite(auditProfile, metrics, device);
	}

	/**
	 * Decides whether a tag change means the published structure is stale. The path must lie under
	 * or equal a configured root. The method then raises the global "Refresh Required" tag and,
	 * for each edge node whose own or device paths contain the path, its node-specific tag.
	 * Refresh requests go to RefreshManager, with an immediate per-node refresh when a new edge
	 * node was added.
	 */
	@Override
	public void refreshRequired(TagPath addedTagPath, EdgeNodeDescriptor addedEdgeNodeDescriptor) {
		// Determine if the main 'Refresh Required' tag should be set now that we have a
		// change event on the given tag path

		if (this.isShutdown) {
			logger.debug("{}: {}: Agent is shutdown - not setting the global Refresh Required flag", this,
					this.getName());
			return;
		}

		// Check to see if the tag path is a significant tag on this transmitter
		boolean isChild = false;
		if (this.getConfiguredRootPaths() != null) {
			for (TagPath configuredTagPath : this.getConfiguredRootPaths()) {
				// Matches the root itself as well as any path beneath it.
				if ((configuredTagPath.isAncestorOf(addedTagPath)) || (configuredTagPath.equals(addedTagPath))) {
					logger.debug(
							"Found ancestor or equality on transmitter={} and edgeNode={} with configuredTagPath={} and addedTagPath={}",
							this.getName(), addedEdgeNodeDescriptor, configuredTagPath, addedTagPath);
					isChild = true;
					break;
				}
			}
		}

		if (!isChild) {
			logger.debug(
					"Change event didn't match the Transmitter={} and edgeNode={} - not setting the global Refresh Required: configuredTagPaths={} and addedTagPath={}",
					this.getName(), addedEdgeNodeDescriptor, this.getConfiguredRootPaths(), addedTagPath);
			return;
		}

		String globalRefreshRequiredTagPath = StringUtils.join(
				new String[] { agentEventHandler.getModuleInfoRootTagPrefix(), "/", "Refresh Required" });

		String discoverEdgeNodesRequiredTagPath = StringUtils.join(new String[] {
				agentEventHandler.getModuleControlRootTagPrefix(), "/", "Discover Edge Nodes Required" });

		// For a newly added edge node the refresh is registered with the flag set to true. The
		// per-node loop further down registers its refreshes with false.
		if (addedEdgeNodeDescriptor != null) {
			// When there is a new Edge Node added, refresh quickly and only for that edge
			// node
			logger.debug("Edge Node Added: addedEdgeNodeDescriptor={} and addedTagPath={}", addedEdgeNodeDescriptor,
					addedTagPath);
			RefreshManager.getInstance().addRefresh(gatewayContext, agentEventHandler.getManagedTagProvider(),
					agentEventHandler.getManagedTagProviderName(), discoverEdgeNodesRequiredTagPath,
					addedEdgeNodeDescriptor, true, addedTagPath);
		} else {
			logger.debug("This wasn't an added Edge Node on path {}", addedTagPath);
		}

		TagPath tagPath = TagPathParser.parseSafe(agentEventHandler.getManagedTagProviderName(),
				globalRefreshRequiredTagPath);
		List<QualifiedValue> tagValues = TagUtils.readTags(gatewayContext, agentEventHandler.getManagedTagProviderName(),
				List.of(tagPath));
		if ((tagValues != null) && (tagValues.size() == 1)) {
			// Compared by identity with Boolean.FALSE, so the write happens only when the tag
			// holds a boxed false. A null or true value leaves the tag as it is.
			if (tagValues.get(0).getValue() == Boolean.FALSE) {
				logger.debug("Setting global 'Refresh Required' tag to true");

				// Write 'true' to the refresh required tag
				ModuleTagUtils.updateModuleTagValue(gatewayContext, agentEventHandler.getManagedTagProvider(),
						agentEventHandler.getManagedTagProviderName(), globalRefreshRequiredTagPath, DataType.Boolean,
						true);
			} else {
				logger.trace("Global 'Refresh Required' is already false");
			}
		} else {
			logger.warn("Failed to read the [{}]{} tag", agentEventHandler.getManagedTagProviderName(),
					globalRefreshRequiredTagPath);
		}

		// Set the Edge Node specific 'Refresh Required' flag
		for (AgentGroup group : this.groupMap.values()) {
			for (AgentEdgeNode edgeNode : group.getNodeMap().values()) {
				boolean earlyBreak = false;
				for (TagPath configuredTagPath : edgeNode.getConfiguredTagPaths()) {
					logger.trace(
							"Checking to see if addedTagPath={} is an ancestor of configuredTagPath={}",
							addedTagPath, configuredTagPath);
					if (configuredTagPath.isAncestorOf(addedTagPath)) {
						logger.trace("Agent match on addedTag: {} and EdgeNode={} with tagPath={}}", this.getName(),
								edgeNode.getEdgeNodeDescriptor().toString(), addedTagPath.toStringPartial());
						logger.trace("Setting refreshRequired based on Edge Node for {}",
								edgeNode.getEdgeNodeDescriptor());
						String refreshRequiredTagPath = new StringBuilder()
								.append(agentEventHandler.getModuleInfoRootTagPrefix()).append("/")
								.append(agentEventHandler.getModuleAgentTagPathToken()).append("/").append(getName())
								.append("/Edge Nodes/").append(edgeNode.getEdgeNodeDescriptor()).append("/")
								.append("Refresh Required").toString();

						// Write 'true' to the refresh required tag because it is a change event for an
						// Edge Node
						logger.trace("Setting Edge Node specific 'Refresh Required' tag to true for {} based on Edge Node tag",
								refreshRequiredTagPath);
						ModuleTagUtils.updateModuleTagValue(gatewayContext, agentEventHandler.getManagedTagProvider(),
								agentEventHandler.getManagedTagProviderName(), refreshRequiredTagPath, DataType.Boolean,
								true);
						
						// Add an Edge Node specific refresh
						RefreshManager.getInstance().addRefresh(gatewayContext, agentEventHandler.getManagedTagProvider(),
								agentEventHandler.getManagedTagProviderName(), discoverEdgeNodesRequiredTagPath,
								edgeNode.getEdgeNodeDescriptor(), false, addedTagPath);

						// Once the node's own paths match, its devices are not checked. The device
						// loop below likewise stops at the first matching device.
						earlyBreak = true;
						break;
					}
				}
				if (!earlyBreak) {
					for (AgentDevice device : edgeNode.getDevices().values()) {
						for (TagPath configuredTagPath : device.getConfiguredTagPaths()) {
							if (configuredTagPath.isAncestorOf(addedTagPath)) {
								logger.trace("Agent match on addedTag: {} and Device={} with tagPath={}}", this.getName(),
										StringUtils.join(new String[] { edgeNode.getEdgeNodeDescriptor().toString(), "/",
												device.getDeviceId() }),
										addedTagPath.toStringPartial());
								logger.trace("Setting refreshRequired based on Device ({}): {}",
										device.getDeviceId(), edgeNode.getEdgeNodeDescriptor());
								String refreshRequiredTagPath = new StringBuilder()
										.append(agentEventHandler.getModuleInfoRootTagPrefix()).append("/")
										.append(agentEventHandler.getModuleAgentTagPathToken()).append("/")
										.append(getName()).append("/Edge Nodes/").append(edgeNode.getEdgeNodeDescriptor())
										.append("/").append("Refresh Required").toString();

								// Write 'true' to the refresh required tag because it is a change event for a
								// Device of the Edge Node
								logger.trace("Setting Edge Node specific 'Refresh Required' tag to true for {} based on Device tag",
										refreshRequiredTagPath);
								ModuleTagUtils.updateModuleTagValue(gatewayContext, agentEventHandler.getManagedTagProvider(),
										agentEventHandler.getManagedTagProviderName(), refreshRequiredTagPath, DataType.Boolean,
										true);
								
								// Add an Edge Node specific refresh
								RefreshManager.getInstance().addRefresh(gatewayContext, agentEventHandler.getManagedTagProvider(),
										agentEventHandler.getManagedTagProviderName(), discoverEdgeNodesRequiredTagPath,
										edgeNode.getEdgeNodeDescriptor(), false, addedTagPath);

								earlyBreak = true;
								break;
							}
						}
						if (earlyBreak) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels the pending refresh for the edge node through RefreshManager, passing the global and
	 * discover-edge-nodes tag paths it works with.
	 */
	@Override
	public void removeRefreshRequired(EdgeNodeDescriptor edgeNodeDescriptor) {
		String globalRefreshRequiredTagPath = StringUtils.join(
				new String[] { agentEventHandler.getModuleInfoRootTagPrefix(), "/", "Refresh Required" });

		String discoverEdgeNodesRequiredTagPath = StringUtils.join(new String[] {
				agentEventHandler.getModuleControlRootTagPrefix(), "/", "Discover Edge Nodes Required" });

		// Stop the refresh
		RefreshManager.getInstance().removeRefresh(gatewayContext, agentEventHandler.getManagedTagProvider(),
				agentEventHandler.getManagedTagProviderName(), globalRefreshRequiredTagPath,
				discoverEdgeNodesRequiredTagPath, edgeNodeDescriptor);
	}

	/**
	 * Two phases. First each metric is mapped to a provider and path, checked for write security,
	 * and appended to a MetricWriteContext grouped by security context and then by provider. Then
	 * one writeAsync is issued per group. For example, two metrics under context A on provider P
	 * and one under context B give two writes. Metrics that fail a lookup or a security check are
	 * skipped individually.
	 */
	private void handleBatchMetricWrite(AuditProfile auditProfile, List<Metric> metrics, MetricManager metricManager) {
		if ((metrics != null) && (!metrics.isEmpty())) {
			Map<SecurityContext, Map<String, MetricWriteContext>> groupedValues = new HashMap<>();
			for (Metric metric : metrics) {
				// Incoming names are string aliases, so they are mapped back to the original names
				// before any tag lookup.
				if ((useStringAliases()) && (metric.getName() != null) && (!metric.getName().isEmpty())) {
					String originalMetricName = StringConversionUtils
							.getOriginal(metricManager.getSparkplugDescriptor(), metric.getName());
					logger.debug("Setting metric name back to original of '{}' in batch tag write for stringAlias={}",
							originalMetricName, metric.getName());
					metric.setName(originalMetricName);
				}

				String providerName = null;
				String pathPrefix = null;

				PropertySet propertySet = metric.getProperties();
				// Metrics that carry both file-publishing properties name their own provider and
				// folder. Otherwise the metric manager resolves both from the metric name.
				if (propertySet != null && propertySet.containsKey("filePublishingTagProvider") && propertySet.containsKey("filePublishingTagFolderPath")) {
					providerName = (String) propertySet.get("filePublishingTagProvider").getValue();
					pathPrefix = (String) propertySet.get("filePublishingTagFolderPath").getValue();
				} else {
					logger.debug("For metric manager '{}{}' looking up metric {}",
							metricManager.getEdgeNodeDescriptor(),	(metricManager.getDeviceId() == null ? "" : "/" + metricManager.getDeviceId()), metric.getName());
					providerName = metricManager.getTagProviderName(metric.getName());
					pathPrefix = metricManager.getTagPathPrefix(metric.getName());
				}
				
				if (providerName == null) {
					logger.warn("Failed to handle metric write because tag provider name for the '{}' metric is null", metric.getName());
					continue;
				}
				

				logger.trace("On metric write, providerName={} and pathPrefix={}", providerName, pathPrefix);

				// Get the SecurityContext
				try {
					// WriteSecurity throws NOT_AUTHORIZED when validation fails. The catch below
					// then skips only this metric.
					WriteSecurity writeSecurity = new WriteSecurity(metric.getName(), propertySet);

					Map<String, MetricWriteContext> tagProviderWriteContextMap = groupedValues.computeIfAbsent(
							writeSecurity.getSecurityContext(),
							k -> new HashMap<String, MetricWriteContext>());
					// The actor and host recorded for audit come from the first metric that
					// creates the entry for a given context and provider.
					MetricWriteContext metricWriteContext = tagProviderWriteContextMap.computeIfAbsent(
							providerName,
							k -> new MetricWriteContext(
									writeSecurity.getSecurityContext(),
									writeSecurity.getActor(),
									writeSecurity.getActorHost()));
					TagConfigurationContext tagConfigContext = SparkplugUtils.metricToTag(providerName,
							pathPrefix, metric);
					TagConfiguration tagConfig = tagConfigContext.getTagConfig();

					// The tag path comes from the converted tag config, re-parsed against the
					// target provider.
					addTagToPendingWrite(metricWriteContext, providerName, metric.getName(),
							TagPathParser.parseSafe(providerName, tagConfig.getPath().toStringPartial()), tagConfig);
				} catch (Exception e) {
					logger.error("Failed to handle write security for {}", metric.getName());
					continue;
				}
			}

			for (Map.Entry<SecurityContext, Map<String, MetricWriteContext>> securityContextValue : groupedValues
					.entrySet()) {
				if ((securityContextValue != null) && (securityContextValue.getValue() != null)) {
					SecurityContext securityContext = securityContextValue.getKey();

					for (Map.Entry<String, MetricWriteContext> tagProviderContext : securityContextValue.getValue()
							.entrySet()) {
						if ((tagProviderContext != null) && (tagProviderContext.getValue() != null)) {
							MetricWriteContext metricWriteContext = tagProviderContext.getValue();
							String tagProviderName = tagProviderContext.getKey();
							List<TagPath> tagPaths = metricWriteContext.getTagPaths();
							List<QualifiedValue> qualifiedValues = metricWriteContext.getQualifiedValues();

							// Do the write to the tags of the tag provider
							try {
								logger.trace("Writing to {} with securityContext={}", tagPaths, securityContext);
								CompletableFuture<List<QualityCode>> future = gatewayContext.getTagManager()
										.getTagProvider(tagProviderName)
										.writeAsync(tagPaths, qualifiedValues, securityContext);
								// Runs when the write completes, usually after this method has
								// returned. Index i lines up tagPaths, qualifiedValues and
								// qualityCodes, because addMetric appends to all of them together
								// and the provider returns one code per path.
								future.handle((qualityCodes, exception) -> {
									if (exception != null) {
										logger.error("Failed to handle batch write for {}", tagPaths, exception);
										return null;
									} else {
										if ((qualityCodes != null) && (!qualityCodes.isEmpty())) {
											for (int i = 0; i < qualityCodes.size(); i++) {
												TagPath tagPath = tagPaths.get(i);
												QualifiedValue qv = qualifiedValues.get(i);
												QualityCode qualityCode = qualityCodes.get(i);
												logger.trace("Wrote tag={} with value={} and returned quality={}",
														tagPath, qv, qualityCode);

												try {
													// Perform the write audit
													if (auditProfile != null) {
														// Falls back to an unknown audit context when none
														// is active. The originating system path ends with
														// "DCMD Write" for device writes and "NCMD Write"
														// for edge node writes.
														AuditContext auditContext = gatewayContext.getAuditManager()
																.getAuditContext().orElseGet(AuditContext::unknown);
														String originatingSystem = auditContext.getPath()
																.extend("MQTT Transmission", metricManager.getDeviceId() != null ? "DCMD Write" : "NCMD Write")
																.toString();

														AuditRecord auditRecord = auditContext.toRecordBuilder()
																.setAction("tag write")
																.setActionTarget(tagPath.toStringFull())
																.setActionValue(qv.toString())
																.setTimestamp(new Date())
																.setActor(metricWriteContext.getActor())
																.setActorHost(metricWriteContext.getActorHost())
																.setOriginatingSystem(originatingSystem)
																.setStatusCode((qualityCode != null && qualityCode.isGood())
																		? AuditStatus.GOOD.getRawValue()
																		: AuditStatus.BAD.getRawValue()).build();

														logger.debug("Adding to audit log {}: {}",
																auditProfile.toString(), auditRecord);
														auditProfile.audit(auditRecord);
													}
												} catch (Exception e1) {
													logger.error("Failed to perform the audit", e1);
												}
											}
										}
									}

									return qualityCodes;
								});
							} catch (Exception e) {
								logger.error("Failed to handle batch write for {}", tagPaths, e);
							}
						}
					}
				} else {
					logger.warn("The Security Context is null - not writing to tags");
				}
			}
		}
	}

	/**
	 * Flattens one converted tag config into leaf writes. A plain tag contributes its value and
	 * quality. A UDT instance or folder recurses into each child with the child's path string
	 * appended to both the metric name and the tag path, so child "Speed" of "Motor" is queued as
	 * metric "Motor/Speed".
	 */
	private void addTagToPendingWrite(MetricWriteContext metricWriteContext, String providerName, String metricName,
			TagPath path, TagConfiguration tagConfig) {
		if (!((tagConfig.getType() == TagObjectType.UdtInstance) || (tagConfig.getType() == TagObjectType.Folder))) {
			QualifiedValue value = tagConfig.get(WellKnownTagProps.Value);
			// Rewraps only the value and quality of the configured value into a new qualified
			// value.
			value = new BasicQualifiedValue(value.getValue(), value.getQuality());
			metricWriteContext.addMetric(metricName, path, value);
			logger.trace("Added {} with tagPath={} and value={}", metricName, path.toStringFull(), value);
		} else {
			logger.trace("Tag Configuration is a UDT Instance or Folder at path: {}", path.toStringFull());

			// Iterate and add each child tag
			if (tagConfig.getChildren() != null) {
				for (TagConfiguration childTagConfig : tagConfig.getChildren()) {
					String childPath = childTagConfig.getPath().toStringFull();
					logger.trace("Child Tag Configuration at path: {}", childPath);
					String newMetricName = metricName + "/" + childPath;
					TagPath newPath = TagPathParser.parseSafe(providerName,
							StringUtils.join(new String[] { path.toStringPartial(), "/", childPath }));
					logger.trace("Child Tag Configuration new path: {}", newPath.toStringFull());
					addTagToPendingWrite(metricWriteContext, providerName, newMetricName, newPath, childTagConfig);
				}
			} else {
				logger.error("Error handling TagConfig for UDT Instance with no children: {}", tagConfig);
			}
		}
	}

	public String getDefinedDeviceId() {
		return this.deviceId;
	}

	/**
	 * Looks up the edge node by group id and then edge node id. When either level is missing it
	 * throws INITIALIZATION_ERROR, with a message that lists the current groupMap or says it is
	 * empty. Callers that want null instead use getAgentEdgeNodeSafe.
	 */
	public AgentEdgeNode getAgentEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
		AgentEdgeNode agentEdgeNode = null;
		Map<String, AgentGroup> groupMap = this.getGroupMap();
		if ((groupMap != null) && (edgeNodeDescriptor != null)
				&& (groupMap.get(edgeNodeDescriptor.getGroupId()) != null) && ((agentEdgeNode = groupMap
						.get(edgeNodeDescriptor.getGroupId()).getNode(edgeNodeDescriptor.getEdgeNodeId())) != null)) {
			logger.debug("{}: Found agent edge node: {}", this.getName(), edgeNodeDescriptor);
			return agentEdgeNode;
		}
		String errorMessage = null;
		if (groupMap.isEmpty()) {
			errorMessage = StringUtils.join(new Object[] { "Failed to find agent edge node: ", edgeNodeDescriptor,
					" in: empty groupMap" });
		} else {
			errorMessage = StringUtils.join(new Object[] { "Failed to find agent edge node: ", edgeNodeDescriptor,
					" in: ", groupMap });
		}
		logger.warn(errorMessage);
		throw new CirrusException(CirrusErrorCode.INITIALIZATION_ERROR, errorMessage);
	}

	public AgentEdgeNode getAgentEdgeNodeSafe(EdgeNodeDescriptor edgeNodeDescriptor) {
		AgentEdgeNode agentEdgeNode = null;
		Map<String, AgentGroup> groupMap = this.getGroupMap();
		if ((groupMap != null) && (edgeNodeDescriptor != null)
				&& (groupMap.get(edgeNodeDescriptor.getGroupId()) != null) && ((agentEdgeNode = groupMap
						.get(edgeNodeDescriptor.getGroupId()).getNode(edgeNodeDescriptor.getEdgeNodeId())) != null)) {
			logger.debug("Found agent edge node: {} in: {}", edgeNodeDescriptor, groupMap);
			return agentEdgeNode;
		}
		return null;
	}

	/**
	 * Decides whether a change should be dropped. Unless allowControlInfoTags is set, it is
	 * dropped when the device id is one of the reserved info or control names, or when the metric
	 * name starts with a device info or control prefix.
	 */
	protected boolean ignoreTagChanged(SparkplugTagInfo info) {
		// Allow the allowControlInfoTags setting to override the control info check
		if (allowControlInfoTags) {
			// Allow the control tags
			return false;
		}

		// Check for Info and Control device messages we don't process
		if (info.getDeviceId() != null
				&& (info.getDeviceId().equals("Node Info") || info.getDeviceId().equals("Node Info (Remote)")
						|| info.getDeviceId().equals("Node Control"))) {
			// Info deviceId should be ignored
			logger.debug("{} {}", IGNORING_CHANGE_MSG, info.getDeviceId());
			return true;
		}

		// Check the metricName for Info and Control device messages we don't process
		if (info.getMetricName() != null
				&& (info.getMetricName().startsWith("Device Info") || info.getMetricName().startsWith("Device Info (Remote)")
						|| info.getMetricName().startsWith("Device Control"))) {
			// Info metricName should be ignored
			logger.debug("{} {}", IGNORING_CHANGE_MSG, info.getMetricName());
			return true;
		}

		return false;
	}

	/**
	 * Splits the path into tokens and uses them to fill each unconfigured id in turn. Example with
	 * no ids configured and D1 a known device of G1/N1: tokens [G1, N1, D1, Temp] give group G1,
	 * node N1, device D1, metric "Temp". If D1 is unknown, the metric becomes "D1/Temp". Tokens
	 * are only consumed when the matching id is unconfigured, and a null path returns an empty
	 * info.
	 */
	@Override
	public SparkplugTagInfo getInfo(String path, boolean isPotentialDevice) {
		logger.trace("Get Info for path: {}", path);

		// Assumed device and not a node scope
		SparkplugTagInfo info = new SparkplugTagInfo();
		if (path != null) {
			List<String> pathTokens = new LinkedList<String>(Arrays.asList(TagUtils.getSplitPath(path)));

			info.setGroupId(
					this.groupId == null && !pathTokens.isEmpty() ? pathTokens.remove(0) : this.groupId);
			logger.trace("SparkplugTagInfo - group ID: {}", info.getGroupId());
			info.setNodeId(
					this.edgeNodeId == null && !pathTokens.isEmpty() ? pathTokens.remove(0) : this.edgeNodeId);
			logger.trace("SparkplugTagInfo - node ID: {}", info.getNodeId());
			if (this.deviceId == null) {
				// If there is no static deviceId and there are more tokens left, the token
				// could be either:
				// 1. A tag name if the MQTT edge node tag has a value tag directly under it
				// 2. The device ID if it is directly under the configured edge node tag
				if (!pathTokens.isEmpty()){
					// Exactly one token left: the caller's isPotentialDevice flag decides whether
					// it is a device id or a metric name directly under the node.
					if (pathTokens.size() == 1) {
						// Scope is either a node value tag or a device value tag directly under the
						// node tag. The caller is in the best position to determine the scope based on
						// the lack of an event or command topic.
						if (isPotentialDevice) {
							String deviceId = pathTokens.remove(0);
							info.setDeviceId(deviceId);
							logger.trace("SparkplugTagInfo - device ID (dynamic/device only): {}", info.getDeviceId());
						} else {
							info.setMetricName(pathTokens.remove(0));
							logger.trace("SparkplugTagInfo - tagName (single tag): {}", info.getMetricName());
						}
					} else if (this.groupMap.containsKey(info.getGroupId()) &&
							this.groupMap.get(info.getGroupId()).getNode(info.getNodeId()) != null &&
							this.groupMap.get(info.getGroupId()).getNode(info.getNodeId()).getDevices() != null &&
							this.groupMap.get(info.getGroupId()).getNode(info.getNodeId()).getDevices()
									.get(pathTokens.get(0)) != null) {
						// If there are multiple tokens and if the directly following token is a known
						// configured device ID, then we set the deviceId so it will be included in the
						// SparkplugTagInfo
						logger.trace("This change event occurred on a device path: {}", pathTokens.get(0));
						info.setDeviceId(pathTokens.remove(0));
						logger.trace("SparkplugTagInfo - device ID (dynamic): {}", info.getDeviceId());
					}
				}

			} else {
				info.setDeviceId(this.deviceId);
				logger.trace("SparkplugTagInfo - device ID (static): {}", info.getDeviceId());
			}
			// Whatever tokens remain form the metric name, joined with "/".
			if (!pathTokens.isEmpty()) {
				info.setMetricName(String.join("/", pathTokens));
				logger.trace("SparkplugTagInfo - tagName: {}", info.getMetricName());
			}
		}

		return info;
	}

	/**
	 * Browses each path and concatenates the children. Null or empty results are skipped.
	 */
	private Collection<NodeDescription> browseTags(List<TagPath> tagPaths) throws InterruptedException, ExecutionException {
		List<NodeDescription> nodeDescriptions = new ArrayList<>();
		for (TagPath tagPath : tagPaths) {
			Results<NodeDescription> results = browseTags(tagPath);
			if ((results != null) && (results.getReturnedSize() > 0)) {
				nodeDescriptions.addAll(results.getResults());
			}
		}
		return nodeDescriptions;
	}

	private Results<NodeDescription> browseTags(TagPath path) throws InterruptedException, ExecutionException {
		// Browses with no filter under the system security context and blocks until the result
		// arrives.
		return gatewayContext.getTagManager().browseAsync(path, BrowseFilter.NONE, SecurityContext.systemContext())
				.get();
	}

	/**
	 * For each root, either discovers groups from folder names (no group id configured) or creates
	 * or extends the single configured group. It then marks population complete and builds every
	 * device BIRTH before its edge node's BIRTH.
	 */
	protected void populateGroups(GatewayContext gatewayContext, ActionTrigger actionTrigger, Date onlineTimestamp,
			HistoryFlushType historyFlushType) throws InterruptedException, ExecutionException {
		synchronized (groupMapLock) {
			for (TagPath rootTagPath : configuredRootPaths) {
				if (this.groupId == null) {
					// We have no group ID set - attempt to discover it from the configured path
					populateDynamicGroups(gatewayContext, rootTagPath, actionTrigger, onlineTimestamp, historyFlushType);
				} else {
					// Static group defined - no need to browse the tags to determine the group id
					logger.debug("Found Group Folder (defined): {} at path: {}", this.groupId,
							rootTagPath.toStringFull());
					AgentGroup group = this.getGroupMap().get(this.groupId);
					if (group == null) {
						List<TagPath> paths = new ArrayList<>();
						paths.add(rootTagPath);
						// A configured group has no tag path of its own. Its configured paths are
						// the roots, and a later root with the same group id is appended to it.
						group = new AgentGroup(groupId, paths, null);
						this.getGroupMapTrusted().put(groupId, group);
					} else {
						// There is an existing group with this name - add the path
						group.addConfiguredTagPath(rootTagPath);
					}
					populateGroup(group, gatewayContext, rootTagPath, actionTrigger, onlineTimestamp, historyFlushType);
				}
			}

			// We're now synced up - let the tagchange events occur on this agent
			logger.debug("Setting agentPopulationComplete to true for {}", this.agentName);
			// Set before BIRTHs are built, since the groups and nodes now exist.
			this.agentPopulationComplete = true;

			// Build the BIRTHs for the currently discovered tags
			Map<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeDescriptors = new HashMap<>();

			// The mutable map and the named metric-maps instance are used directly, the same
			// instance the constructor fetched.
			Map<String, AgentGroup> groupMap = this.getGroupMapTrusted();
			if ((groupMap != null) && (!groupMap.isEmpty())) {
				EdgeNodeMetricMaps edgeNodeMetricMaps = EdgeNodeMetricMaps.getInstance(this.getName());
				for (AgentGroup group : groupMap.values()) {
					if ((group.getNodeMap() != null) && (!group.getNodeMap().isEmpty())) {
						for (AgentEdgeNode edgeNode : group.getNodeMap().values()) {
							List<DeviceDescriptor> deviceDescriptors = new ArrayList<>();
							edgeNodeDescriptors.put(edgeNode.getEdgeNodeDescriptor(), deviceDescriptors);
							Map<String, AgentDevice> devices = edgeNode.getDevices();
							if (devices != null && !devices.isEmpty()) {
								for (AgentDevice device : devices.values()) {
									logger.trace("Building DBIRTH for {}/{}", edgeNode.getEdgeNodeDescriptor(),
											device.getDeviceId());
									edgeNode.buildDeviceBirth(device, actionTrigger, historyFlushType, true,
											edgeNodeMetricMaps, false, sendAllProps);
									deviceDescriptors.add((DeviceDescriptor) device.getSparkplugDescriptor());
								}
							}
							logger.trace("Building NBIRTH for: {}", edgeNode.getEdgeNodeDescriptor());
							edgeNode.buildNodeBirth(actionTrigger, historyFlushType, true, edgeNodeMetricMaps, false,
									sendAllProps);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes only the group entry. Its nodes are not stopped here.
	 */
	protected void removeGroup(String groupId) {
		synchronized (groupMapLock) {
			if (this.getGroupMapTrusted().containsKey(groupId)) {
				logger.trace("{}: Removing group: {}", this.agentName, groupId);
				this.getGroupMapTrusted().remove(groupId);
			}
		}
	}
	
	/**
	 * For a known edge node: stops it, pushes its death, and repopulates it from its parent folder
	 * with flush type UNKNOWN. The private populateEdgeNode reuses the same node object from the
	 * group and repopulates its devices. Unknown nodes are ignored, and errors are logged.
	 */
	protected void refreshEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger actionTrigger, Date onlineTimestamp) {
		synchronized (groupMapLock) {
			try {
				// For tag change events on existing edge nodes, stop the EdgeNode and re-populate
				AgentEdgeNode agentEdgeNode = getAgentEdgeNodeSafe(edgeNodeDescriptor);
				if (agentEdgeNode != null) {
					agentEdgeNode.stop();
					agentEdgeNode.pushNodeDeath(false);
					// The parent of the node's folder is the group folder, and its source is the
					// tag provider name.
					TagPath pathToGroup = agentEdgeNode.getPathToEdgeNode().getParentPath();
					agentEdgeNode = populateEdgeNode(edgeNodeDescriptor, pathToGroup.getSource(), 
							pathToGroup, actionTrigger, onlineTimestamp, HistoryFlushType.UNKNOWN);
					populateDevices(agentEdgeNode);
				}
			} catch (Exception e) {
				logger.error("Error refreshing Edge Node: {}", edgeNodeDescriptor, e);
			}
		}
	}

	/**
	 * Each valid folder directly under the root becomes a group whose only configured path is that
	 * folder. put replaces any existing group with the same id, and its edge nodes are then
	 * discovered beneath it. A failure in one group is logged and the next group continues.
	 */
	private void populateDynamicGroups(GatewayContext gatewayContext, TagPath rootTagPath, ActionTrigger actionTrigger,
			Date onlineTimestamp, HistoryFlushType historyFlushType) throws InterruptedException, ExecutionException {
		synchronized (groupMapLock) {
			logger.trace("Populate Dynamic Groups");
			Results<NodeDescription> tags = browseTags(rootTagPath);
			String tagProviderName = TagUtils.getTagProviderName(rootTagPath);
			if ((tags.getReturnedSize() > 0)) {
				// Get the group name
				// filter those paths that are containers and therefore group names
				tags.getResults().stream().filter(tag -> isValidFolder(tag)).forEach(tag -> {
					try {
						String groupId = tag.getName();
						String groupTagPathString = getPath(rootTagPath.toStringPartial(), groupId);
						TagPath groupTagPath = TagPathParser.parse(tagProviderName, groupTagPathString);
						logger.debug("Found Group Folder: {} at path: {}", tag.getName(), groupTagPathString);
						List<TagPath> paths = new ArrayList<>();
						paths.add(groupTagPath);
						AgentGroup group = new AgentGroup(groupId, paths, groupTagPath);
						logger.debug("Adding Group '{}' to Agent '{}'", groupId, this.getName());
						this.getGroupMapTrusted().put(groupId, group);
						populateEdgeNodes(gatewayContext, group, actionTrigger, onlineTimestamp, historyFlushType);
					} catch (Exception e) {
						logger.error("Error populating Edge Node for Group {}", this.groupId, e);
					}
				});
			} else {
				logger.debug("No tags found at {}", rootTagPath);
			}
		}
	}

	/**
	 * With a configured edge node id, finds or creates that node in the group. It then discovers
	 * devices, or attaches the configured device, and adds the node to the group. Injectors push
	 * an uncached NBIRTH at once. Without an edge node id, the nodes are discovered from the
	 * group's paths.
	 */
	private void populateGroup(AgentGroup group, GatewayContext gatewayContext, TagPath rootPath,
			ActionTrigger actionTrigger, Date onlineTimestamp, HistoryFlushType historyFlushType)
			throws InterruptedException, ExecutionException {
		synchronized (groupMapLock) {
			if (this.edgeNodeId != null) {
				// Edge node defined in the configuration
				String edgeNodePathString = (this.deviceId == null ? rootPath.toStringPartial() : null);
				logger.trace("For Edge Node: {}/{}: {} :: edgeNodePathString={}", group.getGroupId(), this.edgeNodeId,
						(this.deviceId == null ? "deviceId=NULL"
								: StringUtils.join(new String[] { "deviceId=", this.deviceId })),
						edgeNodePathString);

				// Parse the edge node path if one applies
				TagPath edgeNodePath = null;
				try {
					String tagProviderName = TagUtils.getTagProviderName(rootPath);
					if (edgeNodePathString != null) {
						edgeNodePath = TagPathParser.parse(tagProviderName, edgeNodePathString);
					}
				} catch (Exception e) {
					logger.error("Failed to find edgeNodePath", e);
				}
				logger.debug("Found Edge Node Folder for Edge Node (defined): {}/{} at path: {}", group.getGroupId(),
						this.edgeNodeId, (edgeNodePath == null ? "null" : edgeNodePath.toStringFull()));

				// Create Agent Edge Node
				AgentEdgeNode edgeNode = null;
				for (AgentGroup definedGroup : this.getGroupMap().values()) {
					// We have a match on group name here
					if (definedGroup.getGroupId().equals(group.getGroupId())) {
						logger.debug("Found existing group match for {}", definedGroup.getGroupId());

						// See if there is a matching edge node
						if (definedGroup.getNodeMap() != null) {
							edgeNode = definedGroup.getNodeMap().get(this.edgeNodeId);
						}
						break;
					}
				}

				if (edgeNode == null) {
					logger.debug("Creating new Agent Edge Node: {}/{} at path: {}", this.groupId, this.edgeNodeId,
							edgeNodePath);
					List<TagPath> configuredPaths = new ArrayList<>();
					if (edgeNodePath != null) {
						configuredPaths.add(edgeNodePath);
					}
					// populateGroup is reached only with a configured group, so this.groupId
					// equals the group's id here.
					edgeNode = new AgentEdgeNode(gatewayContext, this.groupId, this.edgeNodeId, configuredPaths,
							edgeNodePath, this, useAliases(), convertUdts, deviceLevelUdtsAsDevices,
							publishUdtDefinitions, optimizeUdts, udtDefinitions, getUdtDefMemberNames(),
							agentEventHandler, pushPolicy, pushTrigger, setName, includeQualityContext,
							propertyMatcher, getName());
				} else {
					logger.debug("Agent Edge Node: {}/{} already exists at path: {}", this.groupId, this.edgeNodeId,
							edgeNodePath);
					// Add the edgeNodePath to the configured paths of the existing Edge Node
					if (edgeNodePath != null) {
						logger.trace("Adding path: {}", edgeNodePath);
						edgeNode.addConfiguredTagPath(edgeNodePath);
					}
				}
				// Collect the Sparkplug device IDs from the edge node path or use the defined
				// device
				if (this.deviceId == null) {
					populateDevices(edgeNode);
				} else {
					populateDefinedDevice(false, rootPath, edgeNode);
				}

				logger.debug("Adding the node to the group");
				group.addNode(this.edgeNodeId, edgeNode, rootPath);

				if (agentType == AgentType.INJECTOR) {
					// Create the NBIRTH
					logger.debug("Pushing non-cached BIRTH for Injector: {}", edgeNode.getEdgeNodeDescriptor());
					edgeNode.pushNodeBirth(actionTrigger, onlineTimestamp, historyFlushType, true, 0,
							this.edgeNodeMetricMaps, sendAllProps);
				}
			} else {
				// No edge node defined, need to browse the root path to discover the edge
				// nodes.
				populateEdgeNodes(gatewayContext, group, actionTrigger, onlineTimestamp, historyFlushType);
			}
		}
	}
	
	/**
	 * Rebuilds a node's device list and all of its BIRTHs with the REFRESH trigger and the flush
	 * type saved at startup. Errors are logged with the node and root path.
	 */
	public void refreshDefinedEdgeNode(TagPath rootPath, AgentEdgeNode agentEdgeNode) {
		synchronized (groupMapLock) {
			try {
				logger.debug("Refreshing Edge Node: {}", agentEdgeNode.getEdgeNodeDescriptor());

				// Re-populate the devices on the edge node
				populateDevices(agentEdgeNode);

				// Rebuild all of the device and edge node BIRTH messages
				if (agentEdgeNode.getDevices() != null && !agentEdgeNode.getDevices().isEmpty()) {
					for (AgentDevice device : agentEdgeNode.getDevices().values()) {
						logger.trace("Building DBIRTH for: {}/{}", agentEdgeNode.getEdgeNodeDescriptor(),
								device.getDeviceId());
						agentEdgeNode.buildDeviceBirth(device, ActionTrigger.REFRESH, this.historyFlushType, true,
								this.edgeNodeMetricMaps, true, sendAllProps);
					}
				}

				logger.trace("Building NBIRTH for: {}", agentEdgeNode.getEdgeNodeDescriptor());
				agentEdgeNode.buildNodeBirth(ActionTrigger.REFRESH, this.historyFlushType, true, this.edgeNodeMetricMaps,
						true, sendAllProps);
			} catch (Exception e) {
				logger.error("Failed to repopulate Edge Node '{}' and {}", agentEdgeNode, rootPath);
			}
		}
	}

	/**
	 * Requires a configured deviceId, since it is dereferenced without a null check. It attaches
	 * the configured device to the edge node. A new device replaces the node's whole device map
	 * with a one-entry map, and on an edge refresh its DBIRTH is built before it is stored.
	 */
	public void populateDefinedDevice(boolean isEdgeRefresh, TagPath rootPath, AgentEdgeNode edgeNode) {
		synchronized (groupMapLock) {
			logger.debug("Found Device Folder (defined): {} at path: {}", this.deviceId, rootPath);
			Map<String, AgentDevice> devices = new HashMap<>();
			AgentDevice device = null;

			// Look for an existing device with the defined device ID
			if (edgeNode.getDevices() != null) {
				for (AgentDevice definedDevice : edgeNode.getDevices().values()) {
					if (this.deviceId.equals(definedDevice.getDeviceId())) {
						logger.debug("Found existing device match for {}", definedDevice.getDeviceId());
						device = definedDevice;
						break;
					}
				}
			}
			
			// If we're not refreshing and we have an existing device, just add the path
			if (isEdgeRefresh || device == null) {
				logger.debug("Creating new Agent Device: {} under: {}/{} at path: {}", this.deviceId, this.groupId,
						this.edgeNodeId, rootPath);
				List<TagPath> configuredPaths = new ArrayList<>();
				configuredPaths.add(rootPath);
				device = new AgentDevice(edgeNode, edgeNode.getEdgeNodeDescriptor(), this.deviceId,
						configuredPaths, rootPath, false);
				
				// If this is an Edge Node refresh - build the DBIRTH
				if (isEdgeRefresh) {
					edgeNode.buildDeviceBirth(device, ActionTrigger.REFRESH, this.historyFlushType, true,
							this.edgeNodeMetricMaps, true, sendAllProps);
				}
				
				devices.put(this.deviceId, device);
				edgeNode.setDevices(devices);
			} else {
				logger.debug("Agent Device: {} already exists under: {}/{} at path: {}", this.deviceId, this.groupId,
						this.edgeNodeId, rootPath);
				device.addConfiguredTagPath(rootPath);
			}
		}
	}

	/**
	 * Browses every configured path of the group, and each valid folder found becomes an edge
	 * node. One node's failure is logged without stopping the rest.
	 */
	protected void populateEdgeNodes(GatewayContext gatewayContext, AgentGroup group, ActionTrigger actionTrigger,
			Date onlineTimestamp, HistoryFlushType historyFlushType) throws InterruptedException, ExecutionException {
		synchronized (groupMapLock) {
			for (TagPath configuredTagPath : group.getConfiguredPaths()) {
				logger.debug("Populate Edge Nodes at {}", configuredTagPath);
				Results<NodeDescription> nodeDescriptions = browseTags(configuredTagPath);
				String tagProviderName = TagUtils.getTagProviderName(configuredTagPath);
				if ((nodeDescriptions.getReturnedSize() > 0)) {
					nodeDescriptions.getResults().stream().filter(nodeDescription -> isValidFolder(nodeDescription))
							.forEach(nodeDescription -> {
								try {
									populateEdgeNode(nodeDescription, tagProviderName, configuredTagPath, group,
											actionTrigger, onlineTimestamp, historyFlushType);
									logger.debug(
											"Finished populating Edge Node '{}' to Group '{}' for Agent '{}'",
											nodeDescription.getName(), group.getGroupId(), this.getName());
								} catch (Exception e) {
									logger.error("Error populating devices for Edge Node {}", this.edgeNodeId, e);
								}
							});
				}
			}
		}
	}

	/**
	 * Resolves the group from the descriptor's group id in groupMap and delegates to the private
	 * overload.
	 */
	public AgentEdgeNode populateEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor, String tagProviderName,
			TagPath tagPath, ActionTrigger actionTrigger, Date onlineTimestamp, HistoryFlushType historyFlushType)
			throws Exception {
		synchronized (groupMapLock) {
			logger.debug("Populating Edge Node at tagPath: {}", tagPath.toStringFull());
			return populateEdgeNode(tagProviderName, edgeNodeDescriptor.getEdgeNodeId(), tagPath,
					this.getGroupMap().get(edgeNodeDescriptor.getGroupId()), actionTrigger, onlineTimestamp,
					historyFlushType);
		}
	}

	public AgentEdgeNode populateEdgeNode(NodeDescription nodeDescription, String tagProviderName, TagPath tagPath,
			AgentGroup group, ActionTrigger actionTrigger, Date onlineTimestamp, HistoryFlushType historyFlushType)
			throws Exception {
		synchronized (groupMapLock) {
			logger.debug("Found Edge Node Folder for Edge Node: {}/{} at path: {}", group.getGroupId(),
					nodeDescription.getName(), getPath(tagPath.toStringFull(), nodeDescription.getName()));
			return populateEdgeNode(tagProviderName, nodeDescription.getName(), tagPath, group, actionTrigger,
					onlineTimestamp, historyFlushType);
		}
	}

	/**
	 * Builds the node's path as the parent path plus "/" plus the node id. It reuses an existing
	 * node with that id or creates one, rediscovers its devices and registers it in the group. A
	 * TRANSMISSION agent handling DISCOVERED_EDGE_NODE also builds that node's BIRTHs and sends
	 * onReady for that node alone.
	 */
	private AgentEdgeNode populateEdgeNode(String tagProviderName, String edgeNodeId, TagPath tagPath, AgentGroup group,
			ActionTrigger actionTrigger, Date onlineTimestamp, HistoryFlushType historyFlushType) throws Exception {
		synchronized (groupMapLock) {
			String nodeTagPathString = getPath(tagPath.toStringPartial(), edgeNodeId);
			TagPath nodeTagPath = TagPathParser.parse(tagProviderName, nodeTagPathString);
			// Create the configured path
			List<TagPath> configuredPaths = new ArrayList<TagPath>();
			configuredPaths.add(nodeTagPath);
			// Check to make sure there isn't already an agent edge node defined with this id
			AgentEdgeNode agentEdgeNode = group.getNode(edgeNodeId);
			// An existing node keeps its own configured paths. The list built above is used only
			// for a new node.
			if (agentEdgeNode == null) {
				// If no existing agent edge node was found, create a new one
				agentEdgeNode = new AgentEdgeNode(gatewayContext, group.getGroupId(), edgeNodeId, configuredPaths,
						nodeTagPath, this, useAliases(), convertUdts, deviceLevelUdtsAsDevices, publishUdtDefinitions,
						optimizeUdts, udtDefinitions, getUdtDefMemberNames(), agentEventHandler, pushPolicy,
						pushTrigger, setName, includeQualityContext, propertyMatcher, getName());
			}

			// Collect the Sparkplug device IDs from the edge node path
			populateDevices(agentEdgeNode);
			logger.debug("Adding the new Edge Node '{}' to the Group '{}' for Agent '{}'", edgeNodeId,
					group.getGroupId(), this.getName());
			group.addNode(edgeNodeId, agentEdgeNode, tagPath);
			if (agentType == AgentType.INJECTOR) {
				// Create the NBIRTH
				logger.debug("Pushing non-cached BIRTH for Injector: {}", agentEdgeNode.getEdgeNodeDescriptor());
				agentEdgeNode.pushNodeBirth(actionTrigger, onlineTimestamp, historyFlushType, true, 0,
						this.edgeNodeMetricMaps, sendAllProps);
			}

			// Same BIRTH order as populateGroups: every DBIRTH first, then the NBIRTH, then
			// onReady with this one node and its devices.
			if ((agentType == AgentType.TRANSMISSION) && (actionTrigger == ActionTrigger.DISCOVERED_EDGE_NODE)) {
				// Build the BIRTHs for the discovered Edge Node and notify onReady
				logger.debug("Handling discovered Edge Node for Transmission: {}", agentEdgeNode.getEdgeNodeDescriptor());
				Map<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeDescriptors = new HashMap<>();
				List<DeviceDescriptor> deviceDescriptors = new ArrayList<>();
				edgeNodeDescriptors.put(agentEdgeNode.getEdgeNodeDescriptor(), deviceDescriptors);
				
				// Handle the DBIRTHs
				Map<String, AgentDevice> deviceMap = agentEdgeNode.getDevices();
				if (deviceMap != null && !deviceMap.isEmpty()) {
					for (AgentDevice device : deviceMap.values()) {
						logger.trace("Building DBIRTH for: {}/{}", agentEdgeNode.getEdgeNodeDescriptor(),
								device.getDeviceId());
						agentEdgeNode.buildDeviceBirth(device, actionTrigger, historyFlushType, true,
								edgeNodeMetricMaps, false, sendAllProps);
						deviceDescriptors.add((DeviceDescriptor) device.getSparkplugDescriptor());
					}
				}

				// Handle the NBIRTHs
				logger.trace("Building NBIRTH for: {}", agentEdgeNode.getEdgeNodeDescriptor());
				agentEdgeNode.buildNodeBirth(actionTrigger, historyFlushType, true, this.edgeNodeMetricMaps, false,
						sendAllProps);
				
				logger.info("Discovered Edge Node - Notifying onReady with Edge Nodes: {}", edgeNodeDescriptors);
				agentEventHandler.onReady(edgeNodeDescriptors, this.setName, historyFlushType);
			}
			
			return agentEdgeNode;
		}
	}

	/**
	 * Rediscovers a node's devices by browsing its configured paths, then replaces the node's
	 * device map with the result. With a configured device id it does nothing.
	 */
	public void populateDevices(AgentEdgeNode edgeNode) throws InterruptedException, ExecutionException {
		synchronized (groupMapLock) {
			// Devices are not discovered when a device ID is defined
			if (this.deviceId != null) {
				logger.debug("Not populating devices with Transmitter defined Sparkplug Device ID of {}",
						this.deviceId);
				return;
			}

			Map<String, AgentDevice> deviceMap = new ConcurrentHashMap<String, AgentDevice>();

			logger.trace("Populate Devices at '{}' - with Convert UDTs={}", edgeNode.getConfiguredTagPaths(),
					this.convertUdts);
			for (TagPath tagPath : edgeNode.getConfiguredTagPaths()) {
				String tagProviderName = TagUtils.getTagProviderName(tagPath);
				// Find the devices under the configured path
				browseTags(Arrays.asList(tagPath)).stream()
						.filter(tag -> isValidFolder(tag)
								|| ((this.convertUdts && this.deviceLevelUdtsAsDevices) && isUdtInst(tag)))
						.forEach(tag -> {
							// filter those paths that are containers and therefore device names
							try {
								if ("_types_".equals(tag.getName())) {
									// Skip _types_
									logger.debug("Ignoring _types_ (UDT Data Types) folder");
									return;
								}
								if (tag.getName().startsWith("_invalid_")) {
									// Skip _invalid_ tags
									logger.debug("Ignoring tag change event on _invalid_ tag");
									return;
								}

								logger.debug("Potential device folder: {} on path: {}", tag.getName(), tagPath);

								// Only add to the device list if we are allowing control info tags OR if this
								// is not the special Info and Control devices
								if ((this.allowControlInfoTags)
										|| (!tagProviderName.equals("MQTT Engine")
												|| (!("Node Control".equals(tag.getName()) || "Node Info".equals(tag.getName()))))) {
									TagPath devicePath = tagPath.getChildPath(tag.getName());
									if ((this.convertUdts && this.deviceLevelUdtsAsDevices)
											&& (isUdtInst(tag))) {
										// Device-level UDTs don't have sub-folders - it is a single tag
										logger.debug("Found Edge Node UDT that is a Device: {} with path: {}",
												tag.getName(), devicePath);
		
										AgentDevice device = new AgentDevice(edgeNode, edgeNode.getEdgeNodeDescriptor(),
												tag.getName(), new ArrayList<>(List.of(devicePath)), devicePath, true);
		
										deviceMap.put(tag.getName(), device);
									} else {
										logger.debug("Found Device Folder: {} with path: {}", tag.getName(), devicePath);
		
										AgentDevice device = new AgentDevice(edgeNode, edgeNode.getEdgeNodeDescriptor(),
												tag.getName(), new ArrayList<>(List.of(devicePath)), devicePath, false);
										logger.debug("Adding Device '{}' to '{}' for Agent '{}'", tag.getName(),
												edgeNode.getEdgeNodeDescriptor(), this.getName());
										deviceMap.put(tag.getName(), device);
									}
								}
							} catch (Exception e) {
								logger.error("Failed to handle tag: {}", tag);
							}
						});
			}

			// Set the devices on the edgeNode
			edgeNode.setDevices(deviceMap);
		}
	}

	/**
	 * Joins with "/" unless the root is null or empty. For example, ("Plant", "G1") gives
	 * "Plant/G1" and ("", "G1") gives "G1".
	 */
	private String getPath(String rootPath, String path) {
		return (rootPath == null || rootPath.isEmpty() ? path : StringUtils.join(new String[] { rootPath, "/", path }));
	}

	/**
	 * Only Folder nodes count, and the _types_, _invalid_ and _Diagnostics_ folders are excluded.
	 */
	private boolean isValidFolder(NodeDescription node) {
		return !("_types_".equals(node.getName())
				|| "_invalid_".equals(node.getName())
				|| "_Diagnostics_".equals(node.getName()))
				&& TagObjectType.Folder.equals(node.getObjectType());
	}

	private boolean isUdtInst(NodeDescription node) {
		return TagObjectType.UdtInstance.equals(node.getObjectType());
	}

	private Map<String, List<String>> getUdtDefMemberNames() {
		return this.udtDefMemberNames;
	}

	@Override
	public String getName() {
		return this.agentName;
	}

	protected AgentEventHandler getAgentEventHandler() {
		return agentEventHandler;
	}

	@Override
	public EdgeNodeMetricMaps getEdgeNodeMetricMaps() {
		return edgeNodeMetricMaps;
	}

	public PushPolicy getPushPolicy() {
		return pushPolicy;
	}

	public void setPushPolicy(PushPolicy pushPolicy) {
		this.pushPolicy = pushPolicy;
	}

	public String getSetName() {
		return this.setName;
	}

	@Override
	public long getTotalStartupDelay() {
		return totalStartupDelay;
	}

	public boolean isEnableAlarmEvents() {
		return enableAlarmEvents;
	}

	/**
	 * An unmodifiable view, so it reflects later changes but cannot be modified through it. Code
	 * that adds or removes groups uses getGroupMapTrusted.
	 */
	protected Map<String, AgentGroup> getGroupMap() {
		return Collections.unmodifiableMap(groupMap);
	}

	protected Map<String, AgentGroup> getGroupMapTrusted() {
		return groupMap;
	}

	private class DelayedStartupThread extends Thread {

		private DelayedStartupRunnable delayedStartupRunnable;

		public DelayedStartupThread(DelayedStartupRunnable delayedStartupRunnable) {
			super(delayedStartupRunnable);
			this.delayedStartupRunnable = delayedStartupRunnable;
		}

		/**
		 * Clearing the flag stops the provider wait loop at its next pass, and the interrupt ends
		 * any sleep at once.
		 */
		public void shutdown() {
			this.delayedStartupRunnable.setKeepRunning(false);
			this.interrupt();
		}
	}

	/**
	 * Sequence: poll until every tag provider exists, sleep initDelay, sleep totalStartupDelay,
	 * then call delayedStartup up to 120 times, 5 seconds apart, while it throws CirrusException.
	 * Every exit path clears delayedStartupInProgress in the finally block.
	 */
	private class DelayedStartupRunnable implements Runnable {

		private final int initDelay;
		private final long totalStartupDelay;
		private final ActionTrigger actionTrigger;
		private final Date onlineTimestamp;
		private final HistoryFlushType historyFlushType;
		/**
		 * Checked only at the top of each provider-polling pass. Later phases rely on the
		 * interrupt to stop.
		 */
		private boolean keepRunning = true;

		public DelayedStartupRunnable(int initDelay, long totalStartupDelay, ActionTrigger actionTrigger,
				Date onlineTimestamp, HistoryFlushType historyFlushType) {
			this.initDelay = initDelay;
			this.totalStartupDelay = totalStartupDelay;
			this.actionTrigger = actionTrigger;
			this.onlineTimestamp = onlineTimestamp;
			this.historyFlushType = historyFlushType;
		}

		public void setKeepRunning(boolean keepRunning) {
			this.keepRunning = keepRunning;
		}

		@Override
		public void run() {
			try {
				boolean foundAllProviders = false;
				while (!foundAllProviders) {
					if (!keepRunning) {
						return;
					}

					// Ensure the tag providers exist
					foundAllProviders = true;
					for (String tagProviderName : tagProviderNames) {
						TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
						if (tagProvider == null) {
							logger.warn("Unable to find Tag Provider [{}]", tagProviderName);
							foundAllProviders = false;
							Thread.sleep(TAG_PROVIDER_WAIT_DELAY);
						}
					}
				}

				logger.info("All Tag Providers '{}' found with actionTrigger={}", tagProviderNames, actionTrigger);

				// Initial delay before starting up
				Thread.sleep(initDelay);

				// Apply the configured startup delay
				try {
					if (this.totalStartupDelay > 0) {
						logger.info("Sleeping random delay of {} ms", this.totalStartupDelay);
					}

					// A delay of 0 returns at once. An interrupt here ends the thread quietly
					// through the inner catch.
					Thread.sleep(this.totalStartupDelay);

					if (this.totalStartupDelay > 0) {
						logger.debug("Done sleeping random delay of {} ms", this.totalStartupDelay);
					}
				} catch (InterruptedException e) {
					return;
				}

				// Perform the actual startup, retry up to 120 times if it fails
				boolean hadFailure = false;
				// Only CirrusException triggers a retry. With 119 retries and 5-second pauses, the
				// retries span about 595 seconds before the agent gives up.
				for (int i = 0; i < 120; i++) {
					try {
						delayedStartup(gatewayContext, actionTrigger, onlineTimestamp, historyFlushType);

						if (!hadFailure) {
							logger.debug("Delayed startup succeeded - moving on");
						} else {
							logger.info("Delayed startup succeeded - moving on");
						}
						break;
					} catch (CirrusException e) {
						// Failed to initialize tags - retry
						hadFailure = true;
						// i == 119 is the last allowed attempt, so its failure ends startup
						// instead of sleeping.
						if (i == 119) {
							// Time out
							logger.error(
									"Failed to initialize the tags - bailing on startup for Agent={}. See previous errors in the log",
									agentName);
							return;
						}

						logger.warn("Failed to initialize the tags - retrying in 5s", e);

						Thread.sleep(5000);
					}
				}

				logger.trace("{}: Setting delayedStartupInProgress to false", this);
				delayedStartupInProgress = false;
			} catch (InterruptedException e) {
				// We were interrupted - stop
			} finally {
				// Startup completed or was interrupted
				logger.trace("{}: Setting delayedStartupInProgress to false in finally", this);
				delayedStartupInProgress = false;
			}
		}
	}

	/**
	 * Cache key for EVENT_TAG_PATH_CACHE. Equality and hash both use the owning Agent, the root
	 * string and the tag path. Agent does not override equals, so keys from different agent
	 * instances never match.
	 */
	private class EventTagPathKey {
		private String rootPath;
		private TagPath tagPath;

		public EventTagPathKey(String rootPath, TagPath tagPath) {
			this.rootPath = rootPath;
			this.tagPath = tagPath;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((rootPath == null) ? 0 : rootPath.hashCode());
			result = prime * result + ((tagPath == null) ? 0 : tagPath.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EventTagPathKey other = (EventTagPathKey) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (rootPath == null) {
				if (other.rootPath != null)
					return false;
			} else if (!rootPath.equals(other.rootPath))
				return false;
			if (tagPath == null) {
				if (other.tagPath != null)
					return false;
			} else if (!tagPath.equals(other.tagPath))
				return false;
			return true;
		}

		private Agent getOuterType() {
			return Agent.this;
		}
	}

	/**
	 * Calls getCachedBirths, so it also sleeps birthSettleDelay, records BIRTH times and, for
	 * non-injectors, clears pending publish payloads.
	 */
	@Override
	public Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> registerEventHandler() {
		return getCachedBirths();
	}

	public Date getLastBirthDateTime(EdgeNodeDescriptor edgeNodeDescriptor) {
		return this.lastBirthDateTimeMap.get(edgeNodeDescriptor);
	}

	/**
	 * Uses one timestamp for every BIRTH it gathers. After the settle delay, and under the
	 * listener lock, it collects each edge node's NBIRTH and its devices' DBIRTHs from BirthCache,
	 * records the BIRTH time per node, and for non-injectors merges pending-event timestamps. Any
	 * exception, such as a missing listener after shutdown, is logged and the map built so far is
	 * returned.
	 */
	private Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> getCachedBirths() {
		Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> cachedBirthMap = new HashMap<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>>();
		try {
			Date birthDateTime = new Date();
			logger.debug("Using Birth Date/Time for agent={} of {}", this.agentName, birthDateTime.getTime());

			if (this.birthSettleDelay > 0) {
				logger.info("Sleeping {}ms to let tag change events settle out", this.birthSettleDelay);
				Thread.sleep(this.birthSettleDelay);
			}

			// Ensures no other code holding the listener lock runs between reading the BIRTHs and
			// clearing the pending payloads.
			synchronized (agentTagChangeListener.getLock()) {				
				for (Map.Entry<String, AgentGroup> groupEntry : getGroupMap().entrySet()) {
					for (Map.Entry<String, AgentEdgeNode> edgeNodeEntry : groupEntry.getValue().getNodeMap().entrySet()) {
						AgentEdgeNode agentEdgeNode = edgeNodeEntry.getValue();
						Map<SparkplugDescriptor, SparkplugBPayloadMap> birthMap = new HashMap<SparkplugDescriptor, SparkplugBPayloadMap>();
						cachedBirthMap.put(agentEdgeNode.getEdgeNodeDescriptor(), birthMap);
	
						SparkplugBPayloadMap edgeNodePayloadMap = BirthCache.getInstance(this.agentName).getEdgeNodeBirth(
								agentEdgeNode.getEdgeNodeDescriptor(), birthDateTime, true);
						birthMap.put(agentEdgeNode.getEdgeNodeDescriptor(), edgeNodePayloadMap);
						this.lastBirthDateTimeMap.put(agentEdgeNode.getEdgeNodeDescriptor(), birthDateTime);
						for (Map.Entry<String, AgentDevice> deviceEntry : agentEdgeNode.getDevices().entrySet()) {
							SparkplugBPayloadMap devicePayloadMap = BirthCache.getInstance(this.agentName)
									.getDeviceBirthPayload(agentEdgeNode.getEdgeNodeDescriptor(), deviceEntry.getKey(),
											birthDateTime);
							SparkplugDescriptor deviceDescriptor = deviceEntry.getValue().getSparkplugDescriptor();

							logger.debug("Got Device BIRTH for {}/{}", agentEdgeNode.getEdgeNodeDescriptor(), deviceEntry.getKey());
							
							birthMap.put(deviceDescriptor, devicePayloadMap);
	
							// Injectors keep their pending payloads. For every other agent type,
							// taking the payload also clears it, so each pending event is merged
							// into one BIRTH only.
							if (agentType != AgentType.INJECTOR) {
								logger.debug("Not clearing pending publish for '{}' for Injectors", deviceDescriptor);
								// Merge the timestamps of the pending push events into the BIRTH
								SparkplugBPayload pendingPushPayload = agentEdgeNode.clearPendingPublishPayload(deviceDescriptor);
								this.mergeRecentEventTimestamps(deviceDescriptor, devicePayloadMap, pendingPushPayload);
							}
						}
	
						if (agentType != AgentType.INJECTOR) {
							logger.debug("Not clearing pending publish for '{}' for Injectors", agentEdgeNode.getEdgeNodeDescriptor());
							// Merge the timestamps of the pending push events into the BIRTH
							SparkplugBPayload pendingPushPayload = agentEdgeNode.clearPendingPublishPayload(agentEdgeNode.getEdgeNodeDescriptor());
							this.mergeRecentEventTimestamps(agentEdgeNode.getEdgeNodeDescriptor(), edgeNodePayloadMap, pendingPushPayload);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to register the EventHandler", e);
		}

		return cachedBirthMap;
	}
	
	/**
	 * For each pending metric with a matching BIRTH metric name and an equal value (both null or
	 * equal), the BIRTH takes the pending metric's earlier timestamp when it is 0 to
	 * birthSettleDelay ms older. For example, with a delay of 2000, a BIRTH at 50000 and an event
	 * at 49200 differ by 800, so the BIRTH gets 49200.
	 */
	private void mergeRecentEventTimestamps(SparkplugDescriptor sparkplugDescriptor, SparkplugBPayloadMap birthPayloadMap, SparkplugBPayload pendingPushPayload) {
		logger.debug("Iterating over recent events payload for {} and updating timestamps in the BIRTH", sparkplugDescriptor);
		if ((birthPayloadMap != null) && (birthPayloadMap.getMetrics() != null)
				&& ((pendingPushPayload != null) && (pendingPushPayload.getMetrics() != null))) {
			for (Metric pendingPushMetric : pendingPushPayload.getMetrics()) {
				// Check to see if the birth timestamp is close to tag change event timestamp
				Metric birthMetric = birthPayloadMap.getMetric(pendingPushMetric.getName());
				if(birthMetric == null) {
					logger.debug("Unable to find birth metric '{}' in the birthPayloadMap - omitting", pendingPushMetric.getName());
					continue;
				}

				try {
					// Check to see if the values match (we know the names match)
					if (birthMetric.getValue() == null && pendingPushMetric.getValue() == null
							|| (birthMetric != null)
							&& (birthMetric.getValue() != null)
							&& ((pendingPushMetric != null) && (pendingPushMetric.getValue()) != null)
							&& (birthMetric.getValue().equals(pendingPushMetric.getValue()))) {
						// Check to see if the birth timestamp and event timestamps are close together
						// If they are, use the pending event timestamp in the BIRTH
						long timeDifference = (birthMetric.getTimestamp().getTime() - pendingPushMetric.getTimestamp()
								.getTime());
						// A negative difference means the event is newer than the BIRTH, and a gap
						// wider than the settle delay is treated as unrelated. Either way the
						// BIRTH timestamp stays.
						if (0 <= timeDifference && timeDifference <= this.birthSettleDelay) {
							logger.debug("Updating timestamp of {} to {} (was {}) with value={}",
									pendingPushMetric.getName(), pendingPushMetric.getTimestamp().getTime(),
									birthMetric.getTimestamp().getTime(), birthMetric.getValue());
							birthMetric.setTimestamp(pendingPushMetric.getTimestamp());
						} else {
							logger.debug(
									"Not updating timestamp of {} to {} (is {}) with value={} with time difference={} which is less than the birthSettleDelay of {}",
									pendingPushMetric.getName(), pendingPushMetric.getTimestamp().getTime(),
									birthMetric.getTimestamp().getTime(), birthMetric.getValue(), timeDifference,
									this.birthSettleDelay);
						}
					}
				} catch (Exception e) {
					logger.error("Failed to handle merging of birthMetric={} with pendingPushMetric={}", birthMetric, pendingPushMetric, e);
				}
			}
		}
	}

	/**
	 * Collects the pending writes for one security context and tag provider. The three lists are
	 * appended together, so index i in each refers to the same metric, which the write callback
	 * relies on.
	 */
	private class MetricWriteContext {
		private final SecurityContext securityContext;
		private final String actor;
		private final String actorHost;
		private final List<String> metricNames;
		private final List<TagPath> tagPaths;
		private final List<QualifiedValue> qualifiedValues;

		public MetricWriteContext(SecurityContext securityContext, String actor, String actorHost) {
			this.securityContext = securityContext;
			this.actor = actor;
			this.actorHost = actorHost;
			this.metricNames = new ArrayList<String>();
			this.tagPaths = new ArrayList<>();
			this.qualifiedValues = new ArrayList<QualifiedValue>();
		}

		public void addMetric(String metricName, TagPath tagPath, QualifiedValue qualifiedValue) {
			this.metricNames.add(metricName);
			this.tagPaths.add(tagPath);
			this.qualifiedValues.add(qualifiedValue);
		}

		public SecurityContext getSecurityContext() {
			return this.securityContext;
		}

		public String getActor() {
			return actor;
		}

		public String getActorHost() {
			return actorHost;
		}

		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<TagPath> getTagPaths() {
			return tagPaths;
		}

		public List<QualifiedValue> getQualifiedValues() {
			return qualifiedValues;
		}
	}

	/**
	 * Resolves the security context and audit identity for one written metric as soon as it is
	 * constructed. Without validation it uses the system context with host "system" and actor
	 * "unknown". With validation it requires and decrypts the encrypted context property and
	 * throws NOT_AUTHORIZED on any problem.
	 */
	private class WriteSecurity {
		private final String metricName;
		private final PropertySet propertySet;

		private SecurityContext securityContext = null;
		private String actor = "unknown";
		private String actorHost = "unknown";

		public WriteSecurity(String metricName, PropertySet propertySet) throws Exception {
			this.metricName = metricName;
			this.propertySet = propertySet;

			handleSecurity();
		}

		private void handleSecurity() throws Exception {
			if (validateWrites) {
				logger.debug("Validating writes against {}", metricName);
				// Read the securityContext from the properties
				if ((propertySet == null) || (!propertySet.containsKey("CLS Security Context"))) {
					logger.warn("Received write attempt with missing credentials on {}", metricName);
					throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED,
							"Received write attempt with missing credentials on " + metricName);
				}

				// Any Throwable in decryption or parsing, including the null check's own
				// exception, is rethrown as a fresh NOT_AUTHORIZED CirrusException carrying the
				// cause.
				try {
					String encryptedSecurityContext = (String) propertySet.get("CLS Security Context").getValue();
					String decryptedSecurityContext = PasswordCryptoService.decryptAes256(hashingAlgorithm,
							encryptedSecurityContext, hashingPassword);
					// The adapters let Gson build a SecurityContext, an interface hierarchy, from
					// the decrypted JSON.
					Gson gson = new GsonBuilder()
							.registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
							.registerTypeHierarchyAdapter(SecurityContext.class, new SecurityContext.GsonAdapter())
							.create();

					if (decryptedSecurityContext == null) {
						logger.warn("Unable to handle write attempt on {}", metricName);
						throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED,
								"Unable to handle write attempt on " + metricName);
					}

					logger.debug("Receiving securityContext for write on {}: {}", metricName, decryptedSecurityContext);
					securityContext = gson.fromJson(decryptedSecurityContext, SecurityContext.class);
				} catch (Throwable t) {
					logger.debug("Failed to handle SecurityContext - not writing on {}", metricName, t);
					throw new CirrusException(CirrusErrorCode.NOT_AUTHORIZED, "Failed to handle SecurityContext - not writing on  " + metricName, t);
				}

				// Username and system name are optional. When absent, the actor and host stay
				// "unknown" in the audit record.
				if ((propertySet != null) && (propertySet.containsKey("CLS Security Context Username"))) {
					String encryptedUsername = (String) propertySet.get("CLS Security Context Username").getValue();
					this.actor = PasswordCryptoService.decryptAes256(hashingAlgorithm, encryptedUsername,
							hashingPassword);
				}

				if ((propertySet != null) && (propertySet.containsKey("CLS Security Context System Name"))) {
					String encryptedSystemName = (String) propertySet.get("CLS Security Context System Name")
							.getValue();
					this.actorHost = PasswordCryptoService.decryptAes256(hashingAlgorithm, encryptedSystemName,
							hashingPassword);
				}
			} else {
				logger.debug("Setting the security context to systemContext");
				this.securityContext = SecurityContext.systemContext();
				this.actorHost = "system";
			}
		}

		public SecurityContext getSecurityContext() {
			return securityContext;
		}

		public String getActor() {
			return actor;
		}

		public String getActorHost() {
			return actorHost;
		}
	}

	public boolean isSendAllProps() {
		return sendAllProps;
	}
}
