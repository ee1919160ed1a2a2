/*
 * Receives gateway tag change events, classifies each one while holding a private lock, and
 * submits the events that pass to the supplied executor as TagChangedHandler tasks. tagChanged
 * drops an event when the executor is unusable, when it belongs to a UDT definition or an
 * _invalid_ path, when it is a deletion, or when it is a property change other than DataType or
 * Enabled. DataType and Enabled property changes become value events, with the tag configuration
 * and value read again. The agent's group, edge node and device for the tag are then resolved, and
 * events that cannot be resolved yet are parked in SkippedEventCache. Groups, edge nodes or
 * devices whose folders no longer exist are stopped. Until setBirthInitialized(true) is called,
 * events are still processed but carry blockPush.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.gateway.SparkplugTagManager;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.google.common.collect.Sets;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagConstants;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tag change listener of an agent which hands tag change events off to TagChangedHandler tasks.
 */
public class AgentTagChangeListener implements TagChangeListener {

	private static Logger logger = LoggerFactory.getLogger(AgentTagChangeListener.class.getName());
	
	/**
	 * Modified properties in this set never cause agent.refreshRequired on their own; DataType and
	 * Enabled changes are still handled by their own branches in tagChanged.
	 */
	private static final Set<Property<?>> ignoredRefreshRequiredProps = Sets.newHashSet(WellKnownTagProps.DataType, WellKnownTagProps.Enabled, WellKnownTagProps.Value, WellKnownTagProps.Quality, WellKnownTagProps.Timestamp);

	private final GatewayContext gatewayContext;
	private final Agent agent;
	/**
	 * Runs the TagChangedHandler tasks; when it is null or shutting down, tagChanged discards
	 * every event without caching it.
	 */
	private final ThreadPoolExecutor tagEventExecutor;
	/**
	 * Passed unchanged to each TagChangedHandler, as is deviceLevelUdtsAsDevices.
	 */
	private final boolean convertUdts;
	private final boolean deviceLevelUdtsAsDevices;
	
	/**
	 * Records progress steps for tags flagged as event tracers; tagChanged also calls addEvent
	 * with a null context for untraced tags.
	 */
	private final AgentEventTrackerManager agentEventTrackerManager = AgentEventTrackerManager.getInstance();
	
	/**
	 * Monitor held for the whole of tagChanged; getLock returns this same object, so any code
	 * synchronizing on it excludes event classification for that time.
	 */
	private final Object lock;
	/**
	 * When false, events still go through the full pipeline, but their AgentTagContext is built
	 * with blockPush set to true.
	 */
	private boolean birthInitialized;

	/**
	 * Fixed once in the constructor from the platform version; when true, array, DataSet and
	 * Document values get their timestamp replaced by the time the event was handled.
	 */
	private final boolean requiresArrayTimestampHack;
	/**
	 * Makes the timestamp override log at warn level only for the first override of this listener,
	 * and at trace level afterwards.
	 */
	private boolean loggedArrayTimestampHackWarning;

	/**
	 * Stores the configuration, creates the lock and sets requiresArrayTimestampHack from the
	 * running platform version; birth starts uninitialized, so early events are flagged blockPush.
	 */
	public AgentTagChangeListener(GatewayContext gatewayContext, Agent agent, ThreadPoolExecutor tagEventExecutor, boolean convertUdts, boolean deviceLevelUdtsAsDevices) {
		this.gatewayContext = gatewayContext;
		this.agent = agent;
		this.tagEventExecutor = tagEventExecutor;
		this.convertUdts = convertUdts;
		this.deviceLevelUdtsAsDevices = deviceLevelUdtsAsDevices;
		this.lock = new Object();
		this.birthInitialized = false;
		final Version ignitionVersion = BundleUtil.get().getPlatformVersion();
		// The override is turned off only when isFutureVersion reports the running platform
		// version as later than 8.1.42; the warning text later names 8.1.43 as the first version
		// without it.
		if(Version.parse("8.1.42").isFutureVersion(ignitionVersion)) {
			// doesn't require workaround because of tag change event timestamp bug
			this.requiresArrayTimestampHack = false;
		}else{
			// requires workaround because of tag change event timestamp bug
			this.requiresArrayTimestampHack = true;
		}
		this.loggedArrayTimestampHackWarning = false;
	}

	/**
	 * Affects only events that arrive afterwards; tasks already submitted keep the blockPush value
	 * they were created with.
	 */
	public void setBirthInitialized(boolean birthInitialized) {
		this.birthInitialized = birthInitialized;
		
	}
	
	/*
	 * Provide a getter for the internal lock object.
	 */
	Object getLock() {
		return this.lock;
	}

	/**
	 * Steps run in a fixed order: executor and path checks, then property-change conversion, then
	 * owner lookups that may park the event in SkippedEventCache, then startup gating, data type
	 * updates, folder pruning, the remaining filters, alias lookup, the timestamp override, and
	 * finally submission. A return at any step drops the event, and the lock makes events from
	 * different threads pass through one after another.
	 */
	@Override
	public void tagChanged(final TagChangeEvent event) {
		/*
		 * Tag events are processed one at a time while holding the internal lock.
		 */
		synchronized (this.lock) {
			// blockPush is taken from birthInitialized at the moment the event arrives and is
			// carried into the context, so a later setBirthInitialized(true) does not affect this
			// event.
			boolean blockPush = false;
			if (!birthInitialized) {
				logger.debug("Blocking push to keep this event out of the data payload for now: {}", event);
				blockPush = true;
			}
			// Taken once, so the Enabled re-stamp, the array timestamp override and their log
			// lines all use the same instant.
			final Date now = new Date();
			// An unusable executor drops the event without caching it in SkippedEventCache, unlike
			// the later lookup failures.
			if (tagEventExecutor == null || tagEventExecutor.isShutdown() || tagEventExecutor.isTerminated() || tagEventExecutor.isTerminating()) {
				if (tagEventExecutor != null) {
					logger.trace("Executor is {}", tagEventExecutor.isShutdown() ? "shutdown" : "not shutdown");
					logger.trace("Executor is {}", tagEventExecutor.isTerminated() ? "terminated" : "not terminated");
					logger.trace("Executor is {}", tagEventExecutor.isTerminating() ? "terminating" : "not terminating");
				} else {
					logger.trace("Executor is null");
				}
				logger.trace("Executor is shutdown - Ignoring event on tag {}", event.getTagPath());
				return;
			}
			logger.debug("Tag Change Event: {} with blockPush={}", event, blockPush);

			try {
				// Start reference handed to the event tracker if this tag turns out to be traced.
				final long initialEventTime = System.nanoTime();
				/*
				 * Ignore UDT definition events and invalid tag paths.
				 */
				if (event.getTagPath().toStringPartial().startsWith(TagConstants.UDT_ROOT_PATH.toStringPartial())) {
					logger.trace("Ignoring tag change event on UDT definition: {}", event);
					return;
				} else if (event.getTagPath().toStringPartial().startsWith("_invalid_")) {
					logger.debug("Ignoring tag change event on _invalid_ tag: {}", event);
					return;
				}

				final QualityCode quality = event.getValue().getQuality();
				QualifiedValue qualifiedValue = event.getValue();
	
				logger.trace("Tag Changed to: qualifiedValue={}, quality={}, code={}", new Object[] { qualifiedValue, quality, quality.getCode() });
	
				logTagChangedEvent(event);
	
				// Handle tag removal event
				if (QualifiedValue.NOT_FOUND.equals(qualifiedValue)) {
					logger.debug("Tag deleted - ignoring deletion event on: {}: {}", event.getTagPath(), event);
					return;
				}

				// Defaults for a plain value event: the event's own path, no configuration
				// override, and the tag treated as enabled.
				TagPath eventTagPath = null;
				TagConfiguration overrideTagConfiguration = null;
				boolean dataTypeChangeEvent = false;
				boolean tagEnableChangeEvent = false;
				boolean tagEnabled = true;

				/*
				 * Property change event
				 */
				if (qualifiedValue.getQuality().isGood() && qualifiedValue.getValue() != null && event.getTagPath().toStringFull().endsWith(".modifiedProperties")) {

					final Collection<Property<?>> props = (Collection<Property<?>>) qualifiedValue.getValue();
					logger.trace("{} properties changed: {}", event.getTagPath(), props);
					final String tagProviderName = TagUtils.getTagProviderName(event.getTagPath());
					final String truePartialPath = event.getTagPath().toStringPartial();
					// The path is rebuilt from the provider name and the partial path so that
					// later lookups use the tag itself.
					eventTagPath = TagPathParser.parseSafe(tagProviderName, truePartialPath); // event tag path is mangled

					// A single property that is not ignored is enough for a refresh. If props
					// holds only DataType and Enabled, both are in ignoredRefreshRequiredProps, so
					// no refresh is requested, but the DataType branch below still runs.
					boolean refreshRequired = false;
					for (Property<?> prop : props) {
						if (!isIgnoredOnRefresh(prop)) {
							logger.debug("Refresh required due to modified property {}", prop.getName());
							refreshRequired = true;
							break;
						} else {
							logger.debug("Refresh not required. Ignoring modified property {}", prop.getName());
						}
					}

					if (refreshRequired) {
						// The refresh is requested before the branches below, so it happens even
						// when the event is then dropped as an uninteresting property change.
						agent.refreshRequired(eventTagPath, null);
					}
					
					// Pull out the DataType property to check if the data type was changed
					if (props.contains(WellKnownTagProps.DataType)) {
						// The current type comes from the class of the value read at "<partial
						// path>.DataType", while the cached type comes from the metric in the last
						// BIRTH cache entry.
						final QualifiedValue currentPropValue = getPropertyValue(tagProviderName, WellKnownTagProps.DataType.toString(), eventTagPath);
						final DataType currentDataType = DataType.getTypeForClass(currentPropValue.getValue().getClass());
						final MetricDataType cachedMetricDataType = getMetricDataTypeFromBirthCache(eventTagPath);
						final Metric cachedMetric = getMetricFromBirthCache(eventTagPath);
						DataType cachedDataType = null;
						// Without a cached metric, cachedDataType stays null and the comparison
						// below counts as a change.
						if (cachedMetricDataType != null && cachedMetric != null) {
							cachedDataType = SparkplugUtils.toIgnitionDataType(cachedMetricDataType, cachedMetric.getMetaData());
						}
						logger.debug("Tag {} property DataType current value {} == property DataType cached value {}: {}", eventTagPath, currentDataType, cachedDataType, currentDataType.equals(cachedDataType));
						// On a real mismatch, the configuration and the tag value are read again
						// so that the handler gets the tag's value instead of the property
						// collection.
						if (!currentDataType.equals(cachedDataType)) {
							logger.warn("DataType changed for {} to {}", eventTagPath, props);
							dataTypeChangeEvent = true;
							overrideTagConfiguration = TagUtils.getTagConfiguration(gatewayContext, tagProviderName, eventTagPath);
							if (overrideTagConfiguration == null) {
								logger.error("Failed to get tag configuration for {}", eventTagPath);
								return;
							}
							qualifiedValue = TagUtils.getTagValue(gatewayContext, tagProviderName, eventTagPath);
						} else {
							logger.info("Tag DataType change event fired for {}, but DataType {} didn't change. Ignoring change event...", eventTagPath, cachedDataType);
							// An unchanged type ends the event here, and no handler is submitted.
							return;
						}
					} else if (props.contains(WellKnownTagProps.Enabled)) {

						tagEnableChangeEvent = true;

						overrideTagConfiguration = TagUtils.getTagConfiguration(gatewayContext, tagProviderName, eventTagPath);
						if (overrideTagConfiguration == null) {
							logger.error("Failed to get tag configuration for {}", eventTagPath);
							return;
						}

						// TODO: Does this actually detect when a folder becomes enabled or disabled?
						// Get Enabled Property
						try {
							// The path "<partial path>.Enabled" is read to learn the new state; a
							// non-Boolean value or a lookup failure lands in the catch below and
							// drops the event.
							final TagPath enabledTagPath = TagPathParser.parseSafe(tagProviderName, StringUtils.join(eventTagPath.toStringPartial(), ".", WellKnownTagProps.Enabled));

							QualifiedValue enabledQualifiedValue = TagUtils.getTagValue(gatewayContext, tagProviderName, enabledTagPath);

							// If either lookup gives null, tagEnabled stays true and the per-agent
							// DisabledTagCache is left unchanged.
							if (enabledTagPath != null && enabledQualifiedValue != null) {
								logger.trace("Enabled tag path: {}", enabledTagPath.toStringFull());

								tagEnabled = (Boolean)enabledQualifiedValue.getValue();

								// TODO: Not yet sure about folder
								final DisabledTagCache disabledTagCache = DisabledTagCache.getInstance(agent.getName());

								// Enabling records the event timestamp with the path, while
								// disabling records only the path.
								if (tagEnabled) {
									disabledTagCache.tagEnabled(eventTagPath, event.getValue().getTimestamp());
								} else {
									disabledTagCache.tagDisabled(eventTagPath);
								}
							}
						} catch (Exception e) {
							logger.error("Enabled property not found for {}", eventTagPath, e);
							return;
						}

						logger.debug("Enabled changed for {} to {}", eventTagPath, tagEnabled);

						/*
						 * Re-read the tag value and stamp it with the current time.
						 */
						qualifiedValue = TagUtils.getTagValue(gatewayContext, tagProviderName, eventTagPath);
						logger.debug("EnabledChanged - Existing timestamp for {} with enabled={}: {} -> {}", eventTagPath, tagEnabled, qualifiedValue.getTimestamp().getTime(), now.getTime());
						qualifiedValue = new BasicQualifiedValue(qualifiedValue.getValue(), qualifiedValue.getQuality(), now);

					} else {
						// Any other property set is dropped here, after the refresh decision above
						// has already been made.
						logger.debug("{} Ignoring properties changed: {}: {}", event.getTagPath(), props, event);
						return;
					}
				} else {
					// A plain value change keeps the event's own path.
					eventTagPath = event.getTagPath();
				}

				// Get the top level folder path
				TagPathInfo tagPathInfo = agent.getTagPathInfo(eventTagPath);
				// Each lookup failure from here on (path info, tag info, group, edge node,
				// unfinished startup) stores the event in SkippedEventCache keyed by path, so it
				// can be handled later.
				if (tagPathInfo == null) {
					logger.error("Failed to obtain tag path information for the 'Tag Changed' event: {}", event);
					SkippedEventCache.getInstance(agent.getName()).putTagChangeEvent(eventTagPath, event);
					return;
				}

				// Decides further down whether this is a folder event at the root level or an
				// event under the remaining Group/Node/Device path.
				EventTagPath path = tagPathInfo.getEventTagPath();

				// Get SparkplugTagInfo
				final SparkplugTagManager sparkplugTagManager = agent.getSparkplugTagManager();
				// A missing manager returns without caching the event.
				if (sparkplugTagManager == null) {

					logger.debug("Sparkplug Tag Manager not found (null) - possible agent shutdown in progress: {}", event);
					return;
				}
				final SparkplugTagInfo sparkplugTagInfo = sparkplugTagManager.getSparkplugTagInfo(eventTagPath);
				if (sparkplugTagInfo == null) {
					logger.debug("Sparkplug Tag Info not found for tag at path: {} - system likely not initialized yet: {}", eventTagPath, event);
					SkippedEventCache.getInstance(agent.getName()).putTagChangeEvent(eventTagPath, event);
					return;
				}

				/*
				 * If this was a data type or enabled change event, update the tag configuration.
				 */
				if (overrideTagConfiguration != null) {
					logger.debug("Overriding the tag configuration for {}: {}", overrideTagConfiguration.getPath().toStringFull(), event);
					sparkplugTagInfo.setTagPath(overrideTagConfiguration.getPath());
					sparkplugTagInfo.setDataType((DataType)overrideTagConfiguration.getOrDefault(WellKnownTagProps.DataType));
				}

				logger.trace("Getting info on tag changed - {}", sparkplugTagInfo);

				AgentGroup agentGroup = agent.getGroupMap().get(sparkplugTagInfo.getGroupId());
				if (agentGroup == null) {
					logger.debug("Group {} is not part of the transmitter yet for event {}", sparkplugTagInfo.getGroupId(), event);
					SkippedEventCache.getInstance(agent.getName()).putTagChangeEvent(eventTagPath, event);
					return;
				}

				AgentEdgeNode agentEdgeNode = null;
				// An edge node id that is null or not found in the group also parks the event.
				if (sparkplugTagInfo.getNodeId() != null) {
					agentEdgeNode = agentGroup.getNode(sparkplugTagInfo.getNodeId());
					if (agentEdgeNode == null) {
						logger.debug("Edge Node {} not found on tag change - ignoring: {}", sparkplugTagInfo.getNodeId(), event);
						SkippedEventCache.getInstance(agent.getName()).putTagChangeEvent(eventTagPath, event);
						return;
					}
				} else {
					logger.debug("Edge Node ID is null for event - ignoring: {}", event);
					SkippedEventCache.getInstance(agent.getName()).putTagChangeEvent(eventTagPath, event);
					return;
				}

				/*
				 * Agent is still not initialized yet - bail.
				 * TODO: Consider taking this check out of this code
				 */
				if (agent.isStartupInProgress() || !agent.isAgentPopulationComplete()) {
					logger.debug("Agent '{}' initialization not complete agent.isStartupInProgress()={} and agent.isAgentPopulationComplete()={} - skipping event: {}", agent.getName(), agent.isStartupInProgress(), agent.isAgentPopulationComplete(), event);
					SkippedEventCache.getInstance(agent.getName()).putTagChangeEvent(eventTagPath, event);
					return;
				}

				/*
				 * Log events with a timestamp older than the last BIRTH of the edge node.
				 */
				if (logger.isDebugEnabled()) {
					final Date lastBirthDateTime = agent.getLastBirthDateTime(agentEdgeNode.getEdgeNodeDescriptor());
					if (lastBirthDateTime != null) {
						if (qualifiedValue.getTimestamp().before(lastBirthDateTime)) {
							logger.debug("Found event before the BIRTH for {} -> {} with timestamp={} and birthTimestamp of {} and diff={}", new Object[] { sparkplugTagInfo.getSparkplugDescriptor(), sparkplugTagInfo.getMetricName(), qualifiedValue.getTimestamp().getTime(), lastBirthDateTime.getTime(), (lastBirthDateTime.getTime() - qualifiedValue.getTimestamp().getTime()) });
						}
					}
				}

				// TODO: What if metricManager was just created? we should force a rebirth probably so device is created
				MetricManager metricManager;
				// If the device id is not in the edge node's device map, metricManager is null
				// here; the alias branch below returns on that.
				if (sparkplugTagInfo.hasDeviceId()) {
					metricManager = agentEdgeNode.getDevices().get(sparkplugTagInfo.getDeviceId());
				} else {
					metricManager = agentEdgeNode;
				}
				
				// Using the metricManager (Device or Edge Node) we can now look up the MetricContext from MetricManager

				// One time check for tag event tracking
				AgentEventTrackerContext agentEventTrackerContext = null;
				// isTagEventTracer may be null; only an explicit true creates a tracking context,
				// and otherwise the context stays null for every following addEvent call.
				Boolean tagEventTracer = sparkplugTagInfo.isTagEventTracer();
				if (tagEventTracer != null && tagEventTracer == true) {
					String value = event.getValue().getValue() == null ? "null" : event.getValue().getValue().toString();
					// The location recorded is the full path text before the metric name, and the
					// timestamp is recorded both as text and in milliseconds.
					agentEventTrackerContext = agentEventTrackerManager.addInitialEvent(sparkplugTagInfo.getSparkplugDescriptor(), sparkplugTagInfo.getMetricName(), event.getTagPath().toStringFull().split(sparkplugTagInfo.getMetricName())[0], value, event.getValue().getTimestamp().toString() + " (" + event.getValue().getTimestamp().getTime() + ")", "Created", initialEventTime);
				}

				// For a UDT member, the UDT root context is only logged; otherwise the metric's
				// Sparkplug type is replaced by converting the new Ignition type from the re-read
				// configuration.
				if (dataTypeChangeEvent) {
					// This is a UDT
					if (metricManager.isUdtInstanceMember(sparkplugTagInfo.getMetricName())) {
						String udtRoot = metricManager.getUdtMetricName(sparkplugTagInfo.getMetricName());
						MetricContext udtMetricContext = metricManager.getMetricContext(udtRoot); // TODO: Something with this?
						logger.info("This is a UDT with root: {} (based on metric name: {}) and context: {}", udtRoot, sparkplugTagInfo.getMetricName(), udtMetricContext);
					} else {
						// Right now we'll just get the metric and change its datatype
						logger.info("Changing datatype of {} to {} in the MetricManager", sparkplugTagInfo.getMetricName(), overrideTagConfiguration.getOrDefault(WellKnownTagProps.DataType));
						metricManager.getMetricContext(sparkplugTagInfo.getMetricName()).setMetricDataType(SparkplugUtils.toMetricDataType((DataType)overrideTagConfiguration.getOrDefault(WellKnownTagProps.DataType)));

					}
				}

				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Completed handling of dataTypeChangeEvent");

				/*
				 * Handle path change events - create / rebirth / destroy group / edge node.
				 */
				if (path.isRootPathEvent()) {
					logger.debug("Tag Changed Event on folder in root path");
					// TODO: What folder did it happen on?
					if (!path.isRootPath()) {
						// TODO: What if they just moved the edge node folder into another folder of the same provider?
						logger.debug("Error - Agent {} is gone on event: {}", agent.getName(), event);
						// TODO: banish the root path and/or the agent from the universe
						agent.shutdown(gatewayContext, ActionTrigger.ROOT_FOLDER_REMOVED);
						return;
					} else if (agent.getGroupId() == null) {
						// Monitor changes on Group folders
						final Iterator<Entry<String, AgentGroup>> iter = agent.getGroupMap().entrySet().iterator();
						while (iter.hasNext()) {
							final Entry<String, AgentGroup> entry = iter.next();
							final TagPath groupPath = eventTagPath.getChildPath(entry.getKey());
							final String tagProviderName = TagUtils.getTagProviderName(path.getTagPath());
							if (!TagUtils.tagExists(gatewayContext, tagProviderName, groupPath)) {
								logger.debug("Stopping and removing Group: {}", entry.getKey());
								entry.getValue().stop();
								iter.remove();
							}
						}
						agentEventTrackerManager.addEvent(agentEventTrackerContext, "Completed handling of potential deleted group folder");
					} else if (agent.getEdgeNodeId() == null) {
						// Monitor changes on Edge Node folders
						checkForDeletedEdgeNode(agent.getGroupMap().get(agent.getGroupId()), eventTagPath);
						agentEventTrackerManager.addEvent(agentEventTrackerContext, "Completed handling of potential deleted edge node folder");
					} else if (agent.getDeviceId() == null) {
						// Monitor changes on Device folders
						checkForDeletedDevice(agent.getGroupMap().get(agent.getGroupId()).getNode(agent.getEdgeNodeId()), eventTagPath);
						agentEventTrackerManager.addEvent(agentEventTrackerContext, "Completed handling of potential deleted device folder");
					}
				} else {
					// The remaining path is ordered Group, Node, Device
					final String[] split = TagUtils.getSplitPath(path.getRemainingPath());
					if (agent.getGroupId() == null) {
						logger.trace("Group ID not configured - getting from path: {}", split[0]);
						// Monitor changes on the Node level based on the Edge Node folder
						AgentGroup group = agent.getGroupMap().get(split[0]);
						if (group != null) {
							// Length 1 means the event is on a group folder, so that group's edge
							// node folders are checked.
							if (split.length == 1) {
								/*
								 * Monitor changes on the edge node folders
								 */
								logger.debug("Change Event on in-path Group: {}", split[0]);
								checkForDeletedEdgeNode(group, eventTagPath);
							} else if (split.length == 2) {
								/*
								 * Monitor changes on the node folders
								 */
								logger.debug("Change Event on in-path Edge Node: {}, {}", split[0], split[1]);
								checkForDeletedDevice(group.getNode(split[1]), eventTagPath);
							}
						}
					} else if (agent.getEdgeNodeId() == null) {
						logger.trace("Edge Node ID not configured");
						// Monitor changes on the node folders based on the Device folders
						if (split.length == 1) {
							logger.debug("Change Event on in-path Edge Node: {}, {}", agent.getGroupId(), split[0]);
							checkForDeletedDevice(agent.getGroupMap().get(agent.getGroupId()).getNode(split[0]), eventTagPath);
						}
					}
				}
				// Ignore type template organization nodes
				if (TagConstants.isTypePath(eventTagPath)) {
					return;
				}

				// Let the agent filter out tags it ignores
				if (agent.ignoreTagChanged(sparkplugTagInfo)) {
					return;
				}

				Alias<Long> alias = null;

				// Aliases are looked up through the edge node by the metric manager's descriptor
				// and the metric name; with aliases off, alias stays null and the context carries
				// no alias.
				if (agent.useAliases()) {
					// Give the agent edge node access to stored metric manager alias info
					if (metricManager == null || sparkplugTagInfo == null) {
						logger.warn("Required info not found for change event - ignoring - MetricManager: {} :: SparkplugTagInfo: {}", metricManager, sparkplugTagInfo);
						return;
					}
					alias = agentEdgeNode.getAlias(metricManager.getSparkplugDescriptor(), sparkplugTagInfo.getMetricName());
				}

				if (sparkplugTagInfo == null || sparkplugTagInfo.getMetricName() == null || eventTagPath == null) {
					logger.warn("Required info not found for change event - ignoring - info: {}", sparkplugTagInfo);
					return;
				}

				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Completed handling of reasons to ignore the event");

				String tagProviderName = TagUtils.getTagProviderName(eventTagPath);

				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Completed fetching the tagProvider - passing off to TagChangedHandler");
				
				// On affected Ignition versions, override the timestamp of array, DataSet and Document values with the current time
				if (requiresArrayTimestampHack) {
					if (sparkplugTagInfo.getDataType() == DataType.BooleanArray || sparkplugTagInfo.getDataType() == DataType.ByteArray || sparkplugTagInfo.getDataType() == DataType.DateTimeArray || sparkplugTagInfo.getDataType() == DataType.Float4Array || sparkplugTagInfo.getDataType() == DataType.Float8Array || sparkplugTagInfo.getDataType() == DataType.Int1Array || sparkplugTagInfo.getDataType() == DataType.Int2Array || sparkplugTagInfo.getDataType() == DataType.Int4Array || sparkplugTagInfo.getDataType() == DataType.Int8Array || sparkplugTagInfo.getDataType() == DataType.StringArray || sparkplugTagInfo.getDataType() == DataType.DataSet || sparkplugTagInfo.getDataType() == DataType.Document) {
						TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);

						// Tags on the RestrictedTagProvider are left as they are
						final String managedTagProviderClass = "class com.inductiveautomation.ignition.gateway.tags.provider.RestrictedTagProvider";
						if (tagProvider != null) {
							final String tagProviderClass = tagProvider.getClass().toString();
							if (!tagProviderClass.equals(managedTagProviderClass)) {
								if (!this.loggedArrayTimestampHackWarning) {
									logger.warn("Due to a bug prior to Ignition 8.1.43 - Overriding timestamp to now on '{}' for data type={} -> old={}, new={} - Upgrade to Ignition v8.1.43 or newer to prevent this behavior", eventTagPath, sparkplugTagInfo.getDataType(), qualifiedValue.getTimestamp().getTime(), now.getTime());
									this.loggedArrayTimestampHackWarning = true;
								} else {
									logger.trace("Due to a bug prior to Ignition 8.1.43 - Overriding timestamp to now on '{}' for data type={} -> old={}, new={} - Upgrade to Ignition v8.1.43 or newer to prevent this behavior", eventTagPath, sparkplugTagInfo.getDataType(), qualifiedValue.getTimestamp().getTime(), now.getTime());
								}
								// Only the timestamp changes; for example, a value stamped
								// 10:00:00 and handled at 10:00:05 is passed on stamped 10:00:05,
								// with the same value and quality.
								qualifiedValue = new BasicQualifiedValue(qualifiedValue.getValue(), qualifiedValue.getQuality(), now);
							}
						}
					}
				}
				// The context is built with tagRemovalEvent false, and the event's initial flag
				// and the blockPush flag are passed through unchanged.
				TagChangedHandler tagChangedHandler = new TagChangedHandler(gatewayContext, agent, tagProviderName, createContext(sparkplugTagInfo.getMetricName(), alias, agent.getCharacterConversions(), eventTagPath, qualifiedValue, false, tagEnableChangeEvent, tagProviderName, sparkplugTagInfo.getTagObjectType(), sparkplugTagInfo.getTypeId(), sparkplugTagInfo.getDataType(), tagEnabled, event.isInitial(), blockPush, agentEventTrackerContext), sparkplugTagInfo, agentEventTrackerContext, this.convertUdts, this.deviceLevelUdtsAsDevices);
				// Submission happens in lock order, but the order in which tasks run depends on
				// the executor's thread count.
				tagEventExecutor.execute(tagChangedHandler);

				logger.trace("\tTask Count: {}", tagEventExecutor.getTaskCount());
				logger.trace("\tCompleted Task Count: {}", tagEventExecutor.getCompletedTaskCount());
				logger.trace("\tActive Count: {}", tagEventExecutor.getActiveCount());
			} catch (Throwable t) {
				logger.error("Failed to handle event: ", t);
				t.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the tag info again and returns the group for its group id, or null when the agent
	 * does not hold that group.
	 */
	private AgentGroup getGroup(TagPath eventTagPath) {
		AgentGroup agentGroup = agent.getGroupMap().get(getSparkplugInfo(eventTagPath).getGroupId());
		if (agentGroup == null) {
			logger.debug("Group {} is not part of the transmitter yet - refresh required", getSparkplugInfo(eventTagPath).getGroupId());
		}
		return agentGroup;
	}

	/**
	 * Returns null when the tag info, its node id or the node itself is missing; edge node lookup
	 * goes through getGroup.
	 */
	private AgentEdgeNode getEdgeNode(TagPath eventTagPath) {
		AgentEdgeNode agentEdgeNode = null;
		SparkplugTagInfo tagInfo = getSparkplugInfo(eventTagPath);
		if (tagInfo != null && tagInfo.getNodeId() != null) {
			agentEdgeNode = getGroup(eventTagPath).getNode(getSparkplugInfo(eventTagPath).getNodeId());
			if (agentEdgeNode == null) {
				logger.debug("Edge Node {} not found on tag change - ignoring", getSparkplugInfo(eventTagPath).getNodeId());
			}
		}
		return agentEdgeNode;
	}

	/**
	 * True when the tag info names a device; whether that device is in the edge node's map is not
	 * checked.
	 */
	private boolean deviceExists(TagPath eventTagPath) {
		return getSparkplugInfo(eventTagPath).hasDeviceId();
	}

	/**
	 * Asks the agent's current manager each time, without caching, so every helper call sees the
	 * latest mapping.
	 */
	private SparkplugTagInfo getSparkplugInfo(TagPath eventTagPath) {

		final SparkplugTagManager sparkplugTagManager = agent.getSparkplugTagManager();

		return sparkplugTagManager.getSparkplugTagInfo(eventTagPath);
	}

	/**
	 * Reads a tag property by appending ".<propertyName>" to the tag's partial path within the
	 * same provider.
	 */
	private QualifiedValue getPropertyValue(String tagProviderName, String propertyName, TagPath eventTagPath) {

		final QualifiedValue currentPropValue = TagUtils.getTagValue(gatewayContext, tagProviderName, TagPathParser.parseSafe(tagProviderName, StringUtils.join(eventTagPath.toStringPartial(), ".", propertyName)));

		logger.trace("Got property {} with a value of {}", propertyName, currentPropValue.getValue());

		return currentPropValue;
	}

	/**
	 * Reads the metric from the agent's BirthCache, using the device overload when the tag belongs
	 * to a device and the edge node overload otherwise; returns null when the edge node cannot be
	 * resolved.
	 */
	private Metric getMetricFromBirthCache(TagPath eventTagPath) {
		Metric propertyMetric = null;
		AgentEdgeNode agentEdgeNode = getEdgeNode(eventTagPath);
		if (agentEdgeNode != null) {
			// Device metrics
			MetricManager metricManager;
			if (deviceExists(eventTagPath)) {
				metricManager = agentEdgeNode.getDevices().get(getSparkplugInfo(eventTagPath).getDeviceId());
				propertyMetric = BirthCache.getInstance(agent.getName()).getDataMetric(metricManager, agentEdgeNode.getEdgeNodeDescriptor(), getSparkplugInfo(eventTagPath).getDeviceId(), getSparkplugInfo(eventTagPath).getMetricName());
			} else {
				metricManager = agentEdgeNode;
				propertyMetric = BirthCache.getInstance(agent.getName()).getDataMetric(metricManager, agentEdgeNode.getEdgeNodeDescriptor(), getSparkplugInfo(eventTagPath).getMetricName());
			}
		}

		logger.trace("Cached metric {} has a value of {}", eventTagPath.toStringFull(), propertyMetric);

		return propertyMetric;
	}

	/**
	 * Returns null when no cached metric exists, which the DataType branch treats as a type
	 * change.
	 */
	private MetricDataType getMetricDataTypeFromBirthCache(TagPath eventTagPath) {
		Metric propertyMetric = getMetricFromBirthCache(eventTagPath);

		return propertyMetric != null ? propertyMetric.getDataType() : null;
	}

	/**
	 * A property is ignored if any of three sources matches: TagUtils.isIgnoredProp, the agent's
	 * name matcher, or the static ignoredRefreshRequiredProps set.
	 */
	public boolean isIgnoredOnRefresh(Property<?> property) {

		final boolean isIgnored = TagUtils.isIgnoredProp(property) || agent.getPropertyMatcher().match(property.getName()) || ignoredRefreshRequiredProps.contains(property);

		logger.debug("Property {} {} ignored when evaluating Refresh Required", property.getName(), isIgnored ? "was" : "was not");

		return isIgnored;
	}

	/**
	 * Subscriptions through this listener run with the system security context.
	 */
	@Override
	public SecurityContext getSecurityContext() {
		return SecurityContext.systemContext();
	}

	/**
	 * Writes each field on its own debug line, and only when debug logging is on.
	 */
	private void logTagChangedEvent(TagChangeEvent event) {
		if (logger.isDebugEnabled()) {
			if (event != null) {
				logger.debug("Tag Changed Event: ");

				if (event.getTagPath() != null) {
					logger.debug("      Tag Path:     {}", event.getTagPath());
					logger.debug("      Tag Value:    {}", event.getValue().getValue());
					logger.debug("      Tag Quality:  {}", event.getValue().getQuality());
					logger.debug("      Tag Timestamp:  {}", event.getValue().getTimestamp().getTime());
				}
			} else {
				logger.debug("TagChangeEvent is null!");
			}
		}
	}

	/**
	 * Stops every edge node whose child folder under tagPath is gone and removes it from the
	 * group's node map through the iterator; a null group does nothing.
	 */
	private void checkForDeletedEdgeNode(AgentGroup group, TagPath tagPath) throws InterruptedException, ExecutionException {
		if (group != null) {
			final Iterator<Entry<String, AgentEdgeNode>> iter = group.getNodeMap().entrySet().iterator();
			while (iter.hasNext()) {
				final Entry<String, AgentEdgeNode> entry = iter.next();
				final String tagProviderName = TagUtils.getTagProviderName(tagPath);
				if (!TagUtils.tagExists(gatewayContext, tagProviderName, tagPath.getChildPath(entry.getKey()))) {
					logger.debug("Stopping and removing Edge Node: {} from Path: {}", entry.getKey(), tagPath);
					entry.getValue().stop();
					iter.remove();
				}
			}
		}
	}

	/**
	 * Unlike checkForDeletedEdgeNode, this calls node.stopDevice with the device key and does not
	 * remove the entry through the iterator.
	 */
	private void checkForDeletedDevice(AgentEdgeNode node, TagPath tagPath) throws InterruptedException, ExecutionException {
		if (node != null) {
			final Iterator<Entry<String, AgentDevice>> iter = node.getDevices().entrySet().iterator();
			while (iter.hasNext()) {
				final Entry<String, AgentDevice> entry = iter.next();
				final String tagProviderName = TagUtils.getTagProviderName(tagPath);
				if (!TagUtils.tagExists(gatewayContext, tagProviderName, tagPath.getChildPath(entry.getKey()))) {
					logger.debug("Stopping and removing Device: {} from Path: {}", entry.getKey(), tagPath);
					node.stopDevice(entry.getKey());
				}
			}
		}
	}

	/**
	 * The path prefix is the partial path up to the first occurrence of the metric name. For
	 * example, partial "Plant/Line1/Motor/Speed" with metric "Motor/Speed" gives "Plant/Line1/".
	 * If the name does not occur, the whole partial path is used. A removal event gets
	 * QualifiedValue.BAD but keeps the original timestamp.
	 */
	private AgentTagContext createContext(String metricName, Alias<Long> alias, Map<Integer, NamespaceConvertResource> characterConversions, TagPath path, QualifiedValue qualifiedValue, boolean tagRemovalEvent, boolean tagEnableChanged, String tagProviderName, TagObjectType tagObjectType, String typeId, DataType dataType, boolean tagEnabled, boolean initialEvent, boolean blockPush, AgentEventTrackerContext agentEventTrackerContext) {
		// Uses trace logging when it is enabled; otherwise traced tags still log at info level, so
		// they are visible without trace logging.
		if (logger.isTraceEnabled()) {
			logger.trace("Creating AgentTagContext - Metric Name:  {}", metricName);
			logger.trace("                           Path:         {}", path);
			logger.trace("                           Quality Code: {}", qualifiedValue.getQuality());
			logger.trace("                           Value:        {}", qualifiedValue.getValue());
			logger.trace("                           Timestamp:    {} -> {}", qualifiedValue.getTimestamp(), qualifiedValue.getTimestamp() != null ? qualifiedValue.getTimestamp().getTime() : "null");
			logger.trace("                           Tag Removal:  {}", tagRemovalEvent);
			logger.trace("                           Tag Enable Changed:  {}", tagEnableChanged);
		} else if (agentEventTrackerContext != null) {
			logger.info("Creating AgentTagContext - Metric Name:  {}", metricName);
			logger.info("                           Path:         {}", path);
			logger.info("                           Quality Code: {}", qualifiedValue.getQuality());
			logger.info("                           Value:        {}", qualifiedValue.getValue());
			logger.info("                           Timestamp:    {} -> {}", qualifiedValue.getTimestamp(), qualifiedValue.getTimestamp() != null ? qualifiedValue.getTimestamp().getTime() : "null");
			logger.info("                           Tag Removal:  {}", tagRemovalEvent);
			logger.info("                           Tag Enable Changed:  {}", tagEnableChanged);
		}

		String pathPrefix = null;
		if (path.toStringPartial().contains(metricName)) {
			pathPrefix = path.toStringPartial().substring(0, path.toStringPartial().indexOf(metricName));
		} else {
			pathPrefix = path.toStringPartial();
		}
		logger.trace("                           Path Prefix:  {}", pathPrefix);
		Long aliasValue = null;
		if (alias != null) {
			aliasValue = alias.get();
		}
		AgentTagContext agentTagContext = new AgentTagContext.AgentTagContextBuilder(metricName, tagProviderName, tagObjectType, typeId, dataType, tagEnabled, initialEvent, blockPush).alias(aliasValue).pathPrefix(pathPrefix).qualifiedValue(tagRemovalEvent ? QualifiedValue.BAD : qualifiedValue).tagRemovalEvent(tagRemovalEvent).tagEnableChangeEvent(tagEnableChanged).tagpath(path).timestamp(qualifiedValue.getTimestamp()).build();

		return agentTagContext;
	}
}
