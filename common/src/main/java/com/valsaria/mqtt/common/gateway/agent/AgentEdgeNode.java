/*
 * Turns Ignition tag configurations and tag change events into Sparkplug B metrics for one edge
 * node and its devices, and builds the NBIRTH, DBIRTH, NDEATH and DDEATH payloads that go with
 * them. Births are either built from scratch, by walking the configured tag paths through
 * convertTag (which also registers aliases, metric contexts and SparkplugTagInfo entries), or
 * copied from the shared BirthCache. A tag event first builds its metric and updates the
 * BirthCache while holding tagEventLock, then queues the metric on a pending node or device push
 * while holding pendingPushLock. Those pending pushes are published later, forced out before stop
 * and death, or cancelled when a birth replaces them. Each NDEATH consumes a bdSeq value and
 * copies it into birthBdSeq, so the next NBIRTH carries the same number as the death certificate
 * built before it.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.gateway.EdgeNode;
import com.valsaria.common.gateway.MetricCallback;
import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.agent.periodic.HybridPushMap;
import com.valsaria.mqtt.common.gateway.agent.push.PendingDevicePush;
import com.valsaria.mqtt.common.gateway.agent.push.PendingNodePush;
import com.valsaria.mqtt.common.gateway.agent.push.PendingPush;
import com.valsaria.mqtt.common.gateway.agent.push.PendingTask;
import com.valsaria.mqtt.common.model.BirthValueMap;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.common.model.PushTrigger;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.model.tag.ValsaRiaTagProps;
import com.valsaria.mqtt.common.util.PropertyMatcher;
import com.valsaria.mqtt.common.util.SimpleTagConfig;
import com.valsaria.mqtt.common.util.SimpleTagConfigCache;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.StringConversionUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.common.util.TimestampLogger;
import com.valsaria.mqtt.common.util.TypeUtils;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.BoundExtendedPropertySet;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.config.BoundValue;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.opc.ServerNodeId;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.ParameterValue;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.entity.ContentType;
import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.edge.EdgeNodeMetricMaps;
import org.eclipse.tahu.message.BdSeqManager;
import org.eclipse.tahu.message.DefaultBdSeqManager;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Message.MessageBuilder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetaData.MetaDataBuilder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.Metric.MetricBuilder;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertySet.PropertySetBuilder;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap.SparkplugBPayloadMapBuilder;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.message.model.TemplateMap;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentEdgeNode extends EdgeNode<AgentDevice> {

	private static Logger logger = LoggerFactory.getLogger(AgentEdgeNode.class.getName());

	/**
	 * Topic namespace placed first in every Topic this class builds, for births, deaths and the
	 * pending data pushes.
	 */
	public static String NAMESPACE = "spBv1.0";

	/**
	 * Item path template: the tag provider name in brackets followed by the partial tag path. For
	 * example, provider "default" and partial path "Pumps/P1" give "ns=2:s=[default]Pumps/P1".
	 */
	private static final String TAG_SNI_FORMAT = "ns=2:s=[%s]%s";

	/**
	 * Source of the agent name (which keys the per-agent caches), the pacing period, the set name,
	 * the character conversions, the defined device ID and the SparkplugTagManager used for later
	 * tag lookups.
	 */
	private final Agent agent;

	/**
	 * Per-agent cache fetched by agent name. It holds the birth payloads and the latest metric
	 * values that cached births, UDT recovery and UDT data messages are built from.
	 */
	private final BirthCache birthCache;

	/**
	 * Receives every outgoing payload (births, deaths) and the metric-map and removal
	 * notifications; the pending pushes also receive it through this object.
	 */
	private AgentEventHandler agentEventHandler;

	/**
	 * Keyed in the constructor by agentId, group and node name. The next death sequence number is
	 * read from it at start and stored back each time an NDEATH consumes one.
	 */
	private BdSeqManager bdSeqManager;

	/**
	 * birthBdSeq is written into each NBIRTH, and deathBdSeq is the value the next NDEATH will
	 * carry. addDeathSeqNum changes both while holding bdSeqLock.
	 */
	private long birthBdSeq = 0;
	private long deathBdSeq = 0;

	private Object bdSeqLock = new Object();

	private String clientTagPrefix;

	/**
	 * Guards pendingNodePush and the creation, forcing and cancelling of device pushes. The same
	 * object is handed to every PendingNodePush and PendingDevicePush so they synchronize on one
	 * monitor.
	 */
	private final Object pendingPushLock = new Object();

	/**
	 * Serializes metric building and BirthCache updates across tag events. Births with no history
	 * flush also take it so that cancelling pending publishes and reading the cached birth happen
	 * without a tag change in between.
	 */
	private final Object tagEventLock = new Object();

	/**
	 * One pending push per device ID. Entries are created on the first metric for a device and are
	 * cancelled and removed by cancel or cancelAll.
	 */
	private final PendingPushMap<PendingPush> pendingDevicePushes;

	/**
	 * Created on the first node metric by pushNodeMetric. It is set back to null when cancelled by
	 * cancelPendingPublishes or clearPendingPublishPayload.
	 */
	private PendingPush pendingNodePush;

	private PushPolicy pushPolicy;

	/**
	 * When HYBRID, every event-driven push first removes the tag's entry from the HybridPushMap of
	 * its edge node or device.
	 */
	private PushTrigger pushTrigger;

	private String setName;

	/**
	 * When true, every Quality property written here is paired with a qualityContext string
	 * property holding the quality's text form.
	 */
	private boolean includeQualityContext;

	/**
	 * Last NDEATH built by buildNodeDeath. pushNodeDeath reuses it with fresh timestamps so that
	 * repeated deaths do not consume another bdSeq value.
	 */
	private SparkplugBPayload ndeathPayload;

	/**
	 * Decides which tag properties are removed from, or added to, the tag configurations before
	 * they become metrics.
	 */
	private final PropertyMatcher propertyMatcher;

	/**
	 * Shared tracker that collects timed events per tracked metric and logs them when a birth
	 * completes.
	 */
	private final AgentEventTrackerManager agentEventTrackerManager = AgentEventTrackerManager.getInstance();

	/**
	 * Passes the UDT and alias options to EdgeNode and keeps the push settings. It then reads the
	 * next death sequence number from a DefaultBdSeqManager named, for example, "a1_G1_N1" for
	 * agentId a1, group G1 and node N1. birthBdSeq starts equal to deathBdSeq, so an NBIRTH built
	 * before any NDEATH uses the same number that the first NDEATH will carry.
	 */
	public AgentEdgeNode(GatewayContext context, String groupName, String edgeNodeName,
						 List<TagPath> configuredEdgeNodePaths, TagPath pathToEdgeNode,
						 Agent agent, boolean useAliases, boolean convertUdts, boolean deviceLevelUdtsAsDevices,
						 boolean publishUdtDefinitions, boolean optimizeUdts, List<Metric> udtDefMetrics,
						 Map<String, List<String>> udtDefMemberNames, AgentEventHandler pushHandler,
						 PushPolicy pushPolicy, PushTrigger pushTrigger, String setName, boolean includeQualityContext,
						 PropertyMatcher propertyMatcher, String agentId) {

		super(context, groupName, edgeNodeName, configuredEdgeNodePaths, pathToEdgeNode, useAliases, convertUdts,
				deviceLevelUdtsAsDevices, publishUdtDefinitions, optimizeUdts, udtDefMetrics, udtDefMemberNames);

		this.agent = agent;
		this.birthCache = BirthCache.getInstance(agent.getName());

		this.pendingDevicePushes = new PendingPushMap<>();

		this.agentEventHandler = pushHandler;

		this.pushPolicy = pushPolicy;

		this.pushTrigger = pushTrigger;

		this.setName = setName;

		this.includeQualityContext = includeQualityContext;

		this.propertyMatcher = propertyMatcher;

		bdSeqManager = new DefaultBdSeqManager(agentId + "_" + groupName + "_" + edgeNodeName);
		deathBdSeq = bdSeqManager.getNextDeathBdSeqNum();

		birthBdSeq = deathBdSeq;

		// The configured paths are only logged, and only at trace level.
		if (logger.isTraceEnabled()) {
			if (configuredEdgeNodePaths != null && !configuredEdgeNodePaths.isEmpty()) {
				for (TagPath tagPath : configuredEdgeNodePaths) {
					logger.trace("For Edge Node: {}/{}: configuredEdgeNodePath: {}", groupName, edgeNodeName, tagPath.toStringFull());
				}
			} else {
				logger.trace("For Edge Node: {}/{}: No configuredEdgeNodePaths", groupName, edgeNodeName);
			}
		}
	}

	/**
	 * Forwards to the event handler each time a birth rebuilds the metric map of the node or of
	 * one device.
	 */
	@Override
	protected void onMetricMapUpdated(SparkplugDescriptor sparkplugDescriptor) {
		agentEventHandler.onMetricMapUpdated(sparkplugDescriptor);
	}

	public Agent getAgent() {
		return agent;
	}

	public String getClientTagPrefix() {
		return clientTagPrefix;
	}

	/**
	 * Forces the pending push of each known device through stopDevice, then forces the node push.
	 * Errors from the node push are logged and not thrown; stopDevice catches its own errors.
	 * Forcing does not remove the pending entries or clear pendingNodePush.
	 */
	public void stop() {
		// Stop all devices
		for (AgentDevice device : getDevices().values()) {
			stopDevice(device.getDeviceId());
		}

		logger.debug("Stopping Edge Node: {}", getEdgeNodeDescriptor());

		try {
			// Force any pending node push when stopping
			synchronized (pendingPushLock) {
				if (pendingNodePush != null) {
					pendingNodePush.force();
				}
			}

		} catch (Exception ex) {
			logger.error(StringUtils.join("Error stopping Edge Node: {}", getEdgeNodeDescriptor()), ex);
		}
	}

	/**
	 * Forces only this device's pending push, if one exists, while holding pendingPushLock. The
	 * entry stays in pendingDevicePushes.
	 */
	public void stopDevice(String deviceId) {
		logger.debug("Stopping Device: {} from Edge Node: {}", deviceId, getEdgeNodeDescriptor());

		try {

			// Force any pending device push when stopping
			synchronized (pendingPushLock) {
				PendingPush pendingDevicePush = pendingDevicePushes.get(deviceId);
				if (pendingDevicePush != null) {
					pendingDevicePush.force();
				}
			}

		} catch (Exception ex) {
			logger.error(StringUtils.join("Error stopping Device: {} from Edge Node: {}", deviceId, getEdgeNodeDescriptor()), ex);
		}
	}

	/**
	 * Exposes the lock so other code can serialize its own work with tag event processing and
	 * BirthCache updates.
	 */
	public Object getTagEventLock() {
		return tagEventLock;
	}

	/**
	 * Rebuilds a full UDT instance metric from its definition. It finds the definition whose name
	 * equals ref and copies it, then walks its members. Nested templates are rebuilt recursively
	 * with the member path appended. Leaf members get the given quality and, when setValues is
	 * true, their live value, timestamp and any non-Good live quality. For example, ref "Motor",
	 * prefix "Line1/M1" and member "Speed" read tag "Line1/M1/Speed". The result is a TemplateMap
	 * metric named name and stamped with the current time.
	 */
	public Metric getUdtMetric(MetricManager metricManager, String ref, TagPath tagPathPrefix, String name,
							   QualityCode qualityCode, boolean setValues) throws SparkplugException {

		// The definition is copied through MetricBuilder so that filling in values and qualities
		// is done on a copy rather than on the entry in getUdtDefMetrics.
		Metric templateDefCopy = null;
		for (Metric udtDef : getUdtDefMetrics()) {
			if (udtDef.getName().equals(ref)) {
				logger.trace("Found Template definition for {}", ref);
				templateDefCopy = new MetricBuilder(udtDef).createMetric();
				break;
			}
		}

		// With no matching definition the member list is empty, so the method returns an empty
		// instance template rather than null.
		List<Metric> templateMetrics = templateDefCopy != null ?
				((Template) templateDefCopy.getValue()).getMetrics() : new ArrayList();

		// An index loop is used because set(i) replaces nested template members in place with
		// their rebuilt form.
		for (int i=0;i<templateMetrics.size() ;i = i+1){
			Metric member = templateMetrics.get(i);

			logger.trace("Getting UDT member metric where tagPathPrefix={} and memberName={}",
					tagPathPrefix == null ? "null" : tagPathPrefix.toStringFull(), member == null ? "null" : member.getName());
			// A null prefix makes each member path just the member name; otherwise the prefix and
			// member name are joined with "/".
			String prefix = tagPathPrefix == null ? "" : StringUtils.join(tagPathPrefix.toStringFull(), "/");
			TagPath memberTagPath = TagPathParser.parseSafe(StringUtils.join(prefix, member.getName()));

			if (member.getDataType().equals(MetricDataType.Template)) {
				Template template = (Template) member.getValue();

				logger.trace("Recursive template member call with memberTagPath= {}", memberTagPath);
				// The member's name becomes the name of the nested instance, and its full path
				// becomes the prefix for that level's members.
				templateMetrics.set(i, getUdtMetric(metricManager, template.getTemplateRef(), memberTagPath, member.getName(), qualityCode, setValues));

			} else {
				PropertySet propertySet = member.getProperties();
				if (propertySet == null) {
					propertySet = new PropertySet();
					member.setProperties(propertySet);
				}

				// The requested quality is written first. With setValues, a non-Good live quality
				// read below overwrites it.
				if (qualityCode != null) {
					logger.debug("Setting quality of {} to {}", member.getName(), qualityCode);
					propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, qualityCode.getCode()));
					if (includeQualityContext) {
						propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, qualityCode.toString()));
					}
				}

				if (setValues) {
					// The provider is looked up by the top-level metric name passed in, not by the
					// member name. When no provider is found, the member keeps the definition's
					// value and timestamp.
					String tagProviderName = metricManager.getTagProviderName(name);
					if (tagProviderName != null) {
						QualifiedValue qv = TagUtils.getTagValue(getContext(),
								tagProviderName,
								memberTagPath);
						logger.trace("Getting value for {} with tagProvider={}: {}", memberTagPath, tagProviderName, qv);
						member.setValue(qv.getValue());

						TimestampLogger.logDebug("AgentEdgeNode.getUdtMetric", member, TimestampLogger.MetricType.UDT_MEMBER, qv.getTimestamp());
						member.setTimestamp(qv.getTimestamp());

						// A Good live quality leaves any quality set from qualityCode in place;
						// only a non-Good live quality replaces it.
						if (qv.getQuality().getCode() != QualityCode.Good.getCode()) {
							propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, qv.getQuality().getCode()));
							if (includeQualityContext) {
								propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, qv.getQuality().toString()));
							}
						}
					}
				}
			}
		}

		// The rebuilt instance keeps ref as its template reference and is marked as an instance,
		// not a definition.
		Template newTemplate = new Template.TemplateBuilder()
				.templateRef(ref)
				.definition(false)
				.addMetrics(templateMetrics)
				.createTemplate();

		TemplateMap newTemplateMap = new TemplateMap.TemplateMapBuilder(newTemplate).createTemplateMap();

		// The timestamp is the current time; each caller overwrites it with the event time it
		// needs.
		return new MetricBuilder(name, MetricDataType.Template, newTemplateMap).timestamp(new Date()).createMetric();
	}

	/**
	 * Turns one device tag change into a DDATA metric. While holding tagEventLock, a UDT member
	 * (when UDTs are not converted) is found inside the cached UDT metric, or recovered with
	 * getUdtMetric. It is then narrowed by buildUdtDataMetric to a template holding only the
	 * changed leaf. Any other tag becomes a plain metric with quality, removal and enable
	 * properties, and its new value is written into the BirthCache. The metric is then queued on
	 * the device's pending push, or held in the blocked-initial-change cache when the event blocks
	 * pushing.
	 */
	protected void pushDeviceDataTag(String deviceId, String match, AgentTagContext tagContext, MetricManager metricManager, AgentEventTrackerContext agentEventTrackerContext)
			throws Exception {
		Metric metric = null;

		synchronized (tagEventLock) {

			agentEventTrackerManager.addEvent(agentEventTrackerContext, "Getting datatype");

			// Build the metric payload
			DataType dataType = tagContext.getDataType();

			// Don't publish a message if we can't determine the DataType
			if (dataType == null) {
				logger.warn("Failed to find datatype for {} - not pushing event", tagContext.getTagPath());
				return;
			}

			agentEventTrackerManager.addEvent(agentEventTrackerContext, "Converting tag to metric");
			TagObjectType type = tagContext.getTagObjectType();
			logger.trace(
					"Pushing Device Tag: metricName={} match={} of type={}, with datatype={}, timestamp={} to device '{}/{}'",
					tagContext.getMetricName(), match, type, dataType,
					tagContext.getTimestamp() != null ? tagContext.getTimestamp().getTime() : "null",
					getEdgeNodeDescriptor(), deviceId);

			// Handle UDT instance per tag change
			if (!isConvertUdts() && metricManager.isUdtInstanceMember(tagContext.getMetricName())) {
				String udtName = metricManager.getUdtMetricName(tagContext.getMetricName());
				logger.trace("For Device: {}/{}, Got udtName '{}' for {}", getEdgeNodeDescriptor(), deviceId,
						udtName, tagContext.getMetricName());

				Metric fullCachedBirthMetric = birthCache.getDataMetric(metricManager, getEdgeNodeDescriptor(),
						deviceId, udtName);

				// Attempt to recover the full metric if there's no cached metric
				if (fullCachedBirthMetric == null || fullCachedBirthMetric.getValue() == null) {
					logger.warn("Failed to find the UDT metric on Device push '{}' in the cache - attempting to recover it",
							tagContext.getMetricName());
					AgentDevice device = getDevices().get(deviceId);
					String prefix = tagContext.getPathPrefix() == null ? "" : StringUtils.join(tagContext.getPathPrefix(), "/");
					TagPath partialUdtTagPathPrefix =
							TagPathParser.parseSafe(StringUtils.join(prefix, tagContext.getMetricName()));

					// Values are only read when the event quality is not Bad_Disabled, so a
					// disabled instance is rebuilt with the quality alone.
					fullCachedBirthMetric = getUdtMetric(metricManager,
							device.getUdtInstanceRef(udtName),
							partialUdtTagPathPrefix,
							udtName,
							tagContext.getQuality(),
							tagContext.getQuality() != QualityCode.Bad_Disabled);

					if (fullCachedBirthMetric != null && fullCachedBirthMetric.getValue() != null) {
						logger.info("\tSuccessfully recovered the UDT metric '{}': {}", tagContext.getMetricName(),
								fullCachedBirthMetric);
						birthCache.addDataMetric(getEdgeNodeDescriptor(), deviceId, fullCachedBirthMetric);
					} else {
						logger.error("\tFailed to recover the cached UDT metric for {}", tagContext.getMetricName());
					}
				}

				// Convert a cached Template value to a TemplateMap if needed
				TemplateMap templateMap = null;
				// A cached birth may hold either a Template or a TemplateMap. Writing the
				// converted TemplateMap back onto the cached metric means later events find it
				// already converted.
				if (TemplateMap.class.isAssignableFrom(fullCachedBirthMetric.getValue().getClass())) {
					templateMap = (TemplateMap) fullCachedBirthMetric.getValue();
				} else if (Template.class.isAssignableFrom(fullCachedBirthMetric.getValue().getClass())) {
					templateMap = new TemplateMap((Template) fullCachedBirthMetric.getValue());
					fullCachedBirthMetric.setValue(templateMap);
				}

				// buildUdtDataMetric also writes the new leaf value into the cached TemplateMap,
				// so this branch updates the BirthCache through that shared object rather than
				// through updateMetricValue.
				metric = buildUdtDataMetric(tagContext.getMetricName(),
						fullCachedBirthMetric.getName(),
						templateMap,
						tagContext,
						metricManager);

				if (metric == null) {
					logger.warn("UDT device metric is null for Device={}/{} and metricName={}",
							getEdgeNodeDescriptor(),
							deviceId, tagContext.getMetricName());
					return;
				}

				TimestampLogger.logDebug("AgentEdgeNode.pushDeviceDataTag", metric, TimestampLogger.MetricType.UDT_MEMBER, tagContext.getTimestamp());
				// The event timestamp replaces the metric's own timestamp, which could otherwise
				// come from the builder or the cached template.
				metric.setTimestamp(tagContext.getTimestamp());

			} else {

				logger.trace("Device metric in {}/{} is not a UDT instance member: {}", getEdgeNodeDescriptor(), deviceId,
						tagContext.getMetricName());

				// Not a UDT Tag Change Event
				metric = getMetric(tagContext.getMetricName(), dataType, tagContext.getQualifiedValue(), metricManager);

				if (metric == null) {
					logger.warn(
							"Non-UDT Device metric is null for Device={}/{} and metricName={} - this likely means data that should be published will not be",
							getEdgeNodeDescriptor(), deviceId, tagContext.getMetricName());
					return;
				}

				TimestampLogger.logDebug("AgentEdgeNode.pushDeviceDataTag", metric, TimestampLogger.MetricType.NON_UDT, tagContext.getTimestamp());
				metric.setTimestamp(tagContext.getTimestamp());
				// A fresh property set replaces any Quality property that getMetric added, so the
				// checks below decide every property the DDATA metric carries.
				PropertySet propertySet = new PropertySet();

				if (tagContext.getQuality().getCode() != QualityCode.Good.getCode()) {
					propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, tagContext.getQuality().getCode()));
					if (includeQualityContext) {
						propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, tagContext.getQuality().toString()));
					}
				}

				// Removal comes after the quality check, so a removed tag is always published as
				// Bad_Stale whatever the event quality was.
				if (tagContext.isTagRemovalEvent()) {
					propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, QualityCode.Bad_Stale.getCode()));
					if (includeQualityContext) {
						propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, QualityCode.Bad_Stale.toString()));
					}
				}

				// Enable changes publish the new Enabled flag as a Boolean property named after
				// the Ignition property.
				if (tagContext.isTagEnableChangeEvent()) {
					propertySet.setProperty(WellKnownTagProps.Enabled.getName(), new PropertyValue(PropertyDataType.Boolean, tagContext.isTagEnabled()));
				}

				logger.trace("Setting properties to {} for {}", propertySet, metric.getName());
				metric.setProperties(propertySet);

				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done setting properties of the metric");

				// The plain metric's value and properties are copied into the cached DBIRTH so a
				// later cached birth shows the latest state.
				birthCache.updateMetricValue(metricManager,
						isConvertUdts(),
						getEdgeNodeDescriptor(),
						deviceId,
						metric);
			}

			agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done converting tag to metric");
		}

		// Every branch that leaves metric null has returned already, so metric is set from here
		// on; the lock is released before queuing.
		logger.trace("Adding metric to pending device publish for device {} with name '{}', value={} and timestamp={}",
				deviceId, metric.getName() != null ? metric.getName() : metricManager.getMetricName(metric.getAlias()), metric.getValue(),
				metric.getTimestamp() != null ? metric.getTimestamp().getTime() : "null");
		agentEventTrackerManager.addEvent(agentEventTrackerContext, "Adding the metric to the pending publish");
		// Blocked events are stored against the metric name and initial-event flag instead of
		// being queued. With HYBRID, the tag is first removed from the device's HybridPushMap
		// entry before the change is queued.
		if (!tagContext.isBlockPush()) {
			if (pushTrigger == PushTrigger.HYBRID) {
				HybridPushMap.getInstance(getContext()).removeValue(new DeviceDescriptor(getEdgeNodeDescriptor(), deviceId), tagContext.getTagPath());
			}
			pushDeviceMetric(deviceId, metric);
		} else {
			logger.debug("Blocking pushing of device metric: {}", metric);
			BlockedInitialChangedMetricCache.getInstance(agent.getName()).addTagChangeEvent(tagContext.getMetricName(), tagContext.isInitialEvent(), metric);
		}
	}

	/**
	 * Node-level version of pushDeviceDataTag with three differences. UDT recovery uses this edge
	 * node as the MetricManager and its own instance references. An enable change on a UDT member
	 * is written onto the nested member inside the narrowed template. The BirthCache is updated
	 * after both branches rather than only the plain-metric branch.
	 */
	protected void pushNodeDataTag(String match, AgentTagContext tagContext, MetricManager metricManager, AgentEventTrackerContext agentEventTrackerContext)
			throws Exception {
		Metric metric = null;

		synchronized (tagEventLock) {

			// Build the metric payload
			DataType dataType = tagContext.getDataType();

			// Don't publish a message if we can't determine the DataType
			if (dataType == null) {
				logger.warn("Failed to find datatype for {} - not pushing event", tagContext.getTagPath());
				return;
			}

			agentEventTrackerManager.addEvent(agentEventTrackerContext, "Converting tag to metric");
			TagObjectType type = tagContext.getTagObjectType();
			logger.trace(
					"Pushing Edge Node Tag: metricName={} match={} of type={}, with datatype={} to Edge Node '{}'",
					tagContext.getMetricName(), match, type, dataType,
					getEdgeNodeDescriptor());

			// Handle UDT instance per tag change
			if (!isConvertUdts() && metricManager.isUdtInstanceMember(tagContext.getMetricName())) {
				String udtName = metricManager.getUdtMetricName(tagContext.getMetricName());
				logger.trace("For Edge Node: {}, Got udtName '{}' for {}", getEdgeNodeDescriptor(), udtName,
						tagContext.getMetricName());

				// The node overload of getDataMetric takes no device ID; the cached UDT metric
				// belongs to the NBIRTH.
				Metric fullCachedBirthMetric = birthCache.getDataMetric(metricManager, getEdgeNodeDescriptor(), udtName);

				// Attempt to recover the full metric if there's no cached metric
				if (fullCachedBirthMetric == null || fullCachedBirthMetric.getValue() == null) {
					logger.warn("Failed to find the UDT metric on Edge Node push '{}' in the cache - attempting to recover it",
							tagContext.getMetricName());

					String prefix = tagContext.getPathPrefix() == null ? "" : StringUtils.join(tagContext.getPathPrefix(), "/");
					TagPath partialUdtTagPathPrefix =
							TagPathParser.parseSafe(StringUtils.join(prefix, tagContext.getMetricName()));

					// This edge node acts as the MetricManager, so the recovered instance uses the
					// node's UDT instance reference for udtName.
					fullCachedBirthMetric = getUdtMetric(this,
							getUdtInstanceRef(udtName),
							partialUdtTagPathPrefix,
							udtName,
							tagContext.getQuality(),
							tagContext.getQuality() != QualityCode.Bad_Disabled);
					if (fullCachedBirthMetric != null && fullCachedBirthMetric.getValue() != null) {
						logger.info("\tSuccessfully recovered the UDT metric: {}",
								tagContext.getMetricName());
						birthCache.addDataMetric(getEdgeNodeDescriptor(), fullCachedBirthMetric);
					} else {
						logger.error("\tFailed to recover the cached UDT metric for {}", tagContext.getMetricName());
					}
				}

				// Convert a cached Template value to a TemplateMap if needed
				TemplateMap templateMap = null;
				if (TemplateMap.class.isAssignableFrom(fullCachedBirthMetric.getValue().getClass())) {
					templateMap = (TemplateMap) fullCachedBirthMetric.getValue();
				} else if (Template.class.isAssignableFrom(fullCachedBirthMetric.getValue().getClass())) {
					templateMap = new TemplateMap((Template) fullCachedBirthMetric.getValue());
					fullCachedBirthMetric.setValue(templateMap);
				}

				metric = buildUdtDataMetric(tagContext.getMetricName(),
						fullCachedBirthMetric.getName(),
						templateMap,
						tagContext,
						metricManager);

				if (metric == null) {
					logger.warn("Edge Node metric is null for edgeNode={} and metricName={}", getEdgeNodeDescriptor(),
							tagContext.getMetricName());
					return;
				}

				// The event timestamp also overrides the template timestamp for node metrics.
				TimestampLogger.logDebug("AgentEdgeNode.pushDeviceDataTag", metric, TimestampLogger.MetricType.UDT_MEMBER, tagContext.getTimestamp());
				metric.setTimestamp(tagContext.getTimestamp());
				// findNestedMember searches the narrowed template, which holds only the changed
				// leaf and its ancestor templates, for the member named by the event.
				if (tagContext.isTagEnableChangeEvent()) {
					Metric memberChanged = SparkplugUtils.findNestedMember(metric, tagContext.getMetricName());
					if (memberChanged != null) {
						logger.debug("Member (Enabled) Changed -> {}", memberChanged);
						PropertySet propertySet = memberChanged.getProperties() != null ? memberChanged.getProperties() : new PropertySet();
						propertySet.setProperty(WellKnownTagProps.Enabled.getName(), new PropertyValue(PropertyDataType.Boolean, tagContext.isTagEnabled()));
					} else {
						logger.debug("Cannot find changed member {} in {}", tagContext.getMetricName(), metric);
					}
				}

			} else {
				logger.trace("Edge Node metric in {} is not a UDT instance member: {}", getEdgeNodeDescriptor(),
						tagContext.getMetricName());

				// Not a UDT Tag Change Event
				metric = getMetric(tagContext.getMetricName(), dataType, tagContext.getQualifiedValue(), metricManager);

				if (metric == null) {
					logger.warn(
							"Non-UDT Edge Node metric is null for EdgeNode={} and metricName={} - this likely means data that should be published will not be",
							getEdgeNodeDescriptor(), tagContext.getMetricName());
					return;
				}

				TimestampLogger.logDebug("AgentEdgeNode.pushNodeDataTag", metric, TimestampLogger.MetricType.NON_UDT, tagContext.getTimestamp());
				metric.setTimestamp(tagContext.getTimestamp());
				PropertySet propertySet = new PropertySet();

				// Same property rules as the device path: non-Good quality first, then Bad_Stale
				// for removals, then the Enabled flag.
				if (tagContext.getQuality().getCode() != QualityCode.Good.getCode()) {
					propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, tagContext.getQuality().getCode()));
					if (includeQualityContext) {
						propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, tagContext.getQuality().toString()));
					}
				}

				if (tagContext.isTagRemovalEvent()) {
					propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, QualityCode.Bad_Stale.getCode()));
					if (includeQualityContext) {
						propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, QualityCode.Bad_Stale.toString()));
					}
				}

				if (tagContext.isTagEnableChangeEvent()) {
					propertySet.setProperty(WellKnownTagProps.Enabled.getName(), new PropertyValue(PropertyDataType.Boolean, tagContext.isTagEnabled()));
				}

				metric.setProperties(propertySet);
			}

			// Both branches reach this update, so a node UDT metric is written back through
			// updateMetricValue as well as through the cached TemplateMap.
			logger.trace("Updating BirthCache Metric for {}: {}", getEdgeNodeDescriptor(), metric);
			birthCache.updateMetricValue(metricManager,
					isConvertUdts(),
					getEdgeNodeDescriptor(),
					metric);
		}

		// Runs after tagEventLock is released, so queuing the metric only takes pendingPushLock
		// inside pushNodeMetric.
		if (!tagContext.isBlockPush()) {
			if (pushTrigger == PushTrigger.HYBRID) {
				HybridPushMap.getInstance(getContext()).removeValue(getEdgeNodeDescriptor(), tagContext.getTagPath());
			}
			pushNodeMetric(metric);
		} else {
			logger.debug("Blocking pushing of node metric: {}", metric);
			BlockedInitialChangedMetricCache.getInstance(agent.getName()).addTagChangeEvent(tagContext.getMetricName(), tagContext.isInitialEvent(), metric);
		}
	}

	/**
	 * Publishes a Bad_Stale metric for a device tag that was removed. The removal is ignored when
	 * the device, its metric names, the tag info or its metric name is null. It is also ignored
	 * when the tag was never registered in the SparkplugTagManager, or when it is a UDT instance
	 * root while UDTs are converted. Unlike tag changes, removals are never blocked and always
	 * reach the pending device push.
	 */
	protected void pushRemovedDeviceTag(SparkplugTagInfo sparkplugTagInfo, AgentDevice device) throws Exception {
		Metric metric = null;

		synchronized (tagEventLock) {

			if (device == null || device.getMetricNames() == null || sparkplugTagInfo == null || sparkplugTagInfo.getMetricName() == null) {
				logger.info("Ignoring removal event: {} and {}", sparkplugTagInfo, device == null ? "null" : device.getMetricNames());
				return;
			}

			// Get details of what's being removed
			String fullTagPath = sparkplugTagInfo.getTagPath().toStringFull();
			// Only tags that convertTag registered under their full path can be published as
			// removed; the lookup uses the incoming tag's full path string.
			SparkplugTagInfo cachedSparkplugTagInfo = agent.getSparkplugTagManager().getSparkplugTagInfo(fullTagPath);
			logger.trace("cachedSparkplugTagInfo for deleted Device tag: {}", cachedSparkplugTagInfo);

			// Ignore if there's no matching tag in the cache
			if (cachedSparkplugTagInfo == null) {
				logger.debug("Ignoring removal event because tag '{}' doesn't exist in the cache: {} and {}",
						fullTagPath, sparkplugTagInfo, device == null ? "null" : device.getMetricNames());
				return;
			}

			// Ignore if we were processing UDTs and it is a UDT instance
			if (isConvertUdts() && cachedSparkplugTagInfo.getTagObjectType().equals(TagObjectType.UdtInstance)) {
				logger.debug("Ignoring removal event because tag '{}' is a UDT instance and we are converting UDTs to regular tags",
						fullTagPath);
				return;
			}

			// It's good to push a message
			// Build the metric payload
			DataType dataType = sparkplugTagInfo.getDataType();

			// Build the metric
			metric = getMetric(sparkplugTagInfo.getMetricName(), dataType, QualifiedValue.STALE, device);

			if (metric == null) {
				logger.debug("Not pushing message for removed Device Tag {}, no Metric found", sparkplugTagInfo.getMetricName());
				return;
			}

			// A removal has no event timestamp, so the current time is used for the metric.
			Date now = new Date();
			TimestampLogger.logDebug("AgentEdgeNode.pushRemovedDeviceTag", metric, TimestampLogger.MetricType.UNKNOWN, now);
			metric.setTimestamp(now);
			logger.trace("Metric value: {}", metric.getValue());
			// A fresh property set carries only the stale quality, replacing anything getMetric
			// attached.
			PropertySet propertySet = new PropertySet();
			propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, QualityCode.Bad_Stale.getCode()));
			if (includeQualityContext) {
				propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, QualityCode.Bad_Stale.toString()));
			}
			metric.setProperties(propertySet);

			birthCache.updateMetricValue(device,
					isConvertUdts(),
					getEdgeNodeDescriptor(),
					device.getDeviceId(),
					metric);
		}

		if (pushTrigger == PushTrigger.HYBRID) {
			HybridPushMap.getInstance(getContext()).removeValue(device.getSparkplugDescriptor(), sparkplugTagInfo.getTagPath());
		}

		// Push the message
		pushDeviceMetric(sparkplugTagInfo.getDeviceId(), metric);
	}

	/**
	 * Edge node version of pushRemovedDeviceTag, with the same ignore rules and the same Bad_Stale
	 * metric. It uses this node as the MetricManager and the NBIRTH entry in the BirthCache.
	 */
	protected void pushRemovedNodeTag(SparkplugTagInfo sparkplugTagInfo) throws Exception {
		Metric metric = null;

		synchronized (tagEventLock) {

			if (sparkplugTagInfo == null || sparkplugTagInfo.getMetricName() == null) {
				logger.info("Ignoring removal event: {}", sparkplugTagInfo);
				return;
			}

			// Get details of what's being removed
			String fullTagPath = sparkplugTagInfo.getTagPath().toStringFull();
			SparkplugTagInfo cachedSparkplugTagInfo = agent.getSparkplugTagManager().getSparkplugTagInfo(fullTagPath);
			logger.trace("cachedSparkplugTagInfo for deleted Edge Node tag: {}", cachedSparkplugTagInfo);

			// Ignore if there's no matching tag in the cache
			if (cachedSparkplugTagInfo == null) {
				logger.debug("Ignoring removal event because tag '{}' doesn't exist in the cache: {}",
						fullTagPath, sparkplugTagInfo);
				return;
			}

			// Ignore if we were processing UDTs and it is a UDT instance
			if (isConvertUdts() && cachedSparkplugTagInfo.getTagObjectType().equals(TagObjectType.UdtInstance)) {
				logger.debug("Ignoring removal event because tag '{}' is a UDT instance and we are converting UDTs to regular tags",
						fullTagPath);
				return;
			}

			// It's good to push a message
			// Build the metric payload
			DataType dataType = sparkplugTagInfo.getDataType();

			// The edge node itself is the MetricManager, so the node-level alias or string alias
			// for the metric name is used.
			metric = getMetric(sparkplugTagInfo.getMetricName(), dataType, QualifiedValue.STALE, this);

			if (metric == null) {
				logger.debug("Not pushing message for removed Edge Node Tag {}, no Metric found", sparkplugTagInfo.getMetricName());
				return;
			}

			Date now = new Date();
			TimestampLogger.logDebug("AgentEdgeNode.pushRemovedNodeTag", metric, TimestampLogger.MetricType.UNKNOWN, now);
			metric.setTimestamp(now);
			logger.trace("Metric value: {}", metric.getValue());
			PropertySet propertySet = new PropertySet();
			propertySet.setProperty("Quality", new PropertyValue(PropertyDataType.Int32, QualityCode.Bad_Stale.getCode()));
			if (includeQualityContext) {
				propertySet.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, QualityCode.Bad_Stale.toString()));
			}
			metric.setProperties(propertySet);

			birthCache.updateMetricValue(this,
					isConvertUdts(),
					getEdgeNodeDescriptor(),
					metric);
		}

		// The HybridPushMap entry is removed outside tagEventLock, just before the stale metric is
		// queued.
		if (pushTrigger == PushTrigger.HYBRID) {
			HybridPushMap.getInstance(getContext()).removeValue(getEdgeNodeDescriptor(), sparkplugTagInfo.getTagPath());
		}

		// Push the message
		pushNodeMetric(metric);
	}

	/**
	 * Handles an enable change on a whole node UDT instance. It acts only when the event's tag
	 * name equals the UDT name, that is, when the instance root changed. It rebuilds the full
	 * instance with getUdtMetric, replaces its properties with just the Enabled flag, updates the
	 * BirthCache, then queues or blocks the metric like other node changes.
	 */
	protected void pushEnableChangedNodeUdtTag(String tagName, String udtName, AgentTagContext tagContext) throws Exception {
		logger.trace("Tag enabled update Event for UDT Tag: {}, udtName={}", tagName, udtName);
		if (tagName.equals(udtName)) {
			logger.trace("UDT Tag enabled status should be udpated: {}", tagName);
			Date timestamp = tagContext != null ? tagContext.getTimestamp() : new Date();
			// The prefix and the tag name form the instance path that getUdtMetric appends member
			// names to; for example, prefix "Area" and tag "Pump1" give "Area/Pump1".
			String prefix = tagContext.getPathPrefix() == null ? "" : StringUtils.join(tagContext.getPathPrefix(), "/");
			TagPath partialUdtTagPathPrefix =
					TagPathParser.parseSafe(StringUtils.join(prefix, tagName));

			Metric udtMetric = getUdtMetric(this,
					getUdtInstanceRef(udtName),
					partialUdtTagPathPrefix,
					udtName,
					tagContext.getQuality(),
					tagContext.getQuality() != QualityCode.Bad_Disabled);

			TimestampLogger.logDebug("AgentEdgeNode.pushEnableChangedNodeUdtTag", udtMetric,
					TimestampLogger.MetricType.UDT_PARENT, timestamp);
			udtMetric.setTimestamp(timestamp);
			// The new property set replaces the properties on the top-level UDT metric; member
			// qualities inside the template are kept.
			PropertySet propertySet = new PropertySet();
			propertySet.setProperty(WellKnownTagProps.Enabled.getName(), new PropertyValue(PropertyDataType.Boolean, tagContext.isTagEnabled()));
			udtMetric.setProperties(propertySet);

			birthCache.updateMetricValue(this,
					isConvertUdts(),
					getEdgeNodeDescriptor(),
					udtMetric);

			if (!tagContext.isBlockPush()) {
				if (pushTrigger == PushTrigger.HYBRID) {
					HybridPushMap.getInstance(getContext()).removeValue(getEdgeNodeDescriptor(), tagContext.getTagPath());
				}
				pushNodeMetric(udtMetric);
			} else {
				logger.debug("Blocking pushing of node metric: {}", udtMetric);
				BlockedInitialChangedMetricCache.getInstance(agent.getName()).addTagChangeEvent(tagContext.getMetricName(), tagContext.isInitialEvent(), udtMetric);
			}
		} else {
			logger.trace("Ignoring improperly detected Edge Node UDT tag removal event for {}", tagName);
		}
	}

	/**
	 * Handles removal of a whole node UDT instance. It acts only when the tag name equals the UDT
	 * name. It rebuilds the instance without reading values and with every leaf marked Bad_Stale,
	 * forgets the instance name, writes the stale metric and the UDT change into the cached
	 * NBIRTH, and queues the metric.
	 */
	protected void pushRemovedNodeUdtTag(String tagName, String udtName, AgentTagContext tagContext) throws Exception {
		logger.trace("Tag Removal Event for UDT Tag: {}, udtName={}", tagName, udtName);
		if (tagName.equals(udtName)) {
			logger.trace("Entire UDT Tag should be staled");
			Date timestamp = tagContext != null ? tagContext.getTimestamp() : new Date();

			// The instance reference is read before deleteUdtInstanceMetricName runs and is then
			// passed on to updateUdtsInNodeBirth.
			String udtInstRef = getUdtInstanceRef(udtName);

			// A null prefix and setValues false mean no tag reads happen; only the definition's
			// structure and the Bad_Stale quality are used.
			Metric udtMetric = getUdtMetric(this,
					udtInstRef,
					null,
					udtName,
					QualityCode.Bad_Stale,
					false);

			TimestampLogger.logDebug("AgentEdgeNode.pushRemovedNodeUdtTag", udtMetric,TimestampLogger.MetricType.UDT_PARENT, timestamp);
			udtMetric.setTimestamp(timestamp);

			deleteUdtInstanceMetricName(udtName);

			birthCache.updateMetricValue(this,
					isConvertUdts(),
					getEdgeNodeDescriptor(),
					udtMetric);

			// A null device ID makes updateUdtsInNodeBirth act on the node birth for this UDT name
			// and instance reference.
			birthCache.updateUdtsInNodeBirth(this,
					getEdgeNodeDescriptor(),
					null,
					udtName,
					udtInstRef);

			if (pushTrigger == PushTrigger.HYBRID) {
				HybridPushMap.getInstance(getContext()).removeValue(getEdgeNodeDescriptor(), tagContext.getTagPath());
			}

			pushNodeMetric(udtMetric);
		} else {
			logger.trace("Ignoring improperly detected Edge Node UDT tag removal event for {}", tagName);
		}
	}

	/**
	 * Device version of pushEnableChangedNodeUdtTag. The rebuild and the BirthCache update happen
	 * while holding tagEventLock, and the device serves as the MetricManager and source of the
	 * instance reference. Queuing or blocking happens after the lock is released.
	 */
	public void pushEnableChangedDeviceUdtTag(String deviceId, String tagName, String udtName, AgentTagContext tagContext) throws Exception {
		AgentDevice device = getDevices().get(deviceId);
		logger.trace("Tag enabled update Event for UDT Tag: {}, udtName={}, deviceId={}", tagName, udtName, deviceId);
		if (tagName.equals(udtName)) {

			Metric udtMetric = null;
			synchronized (tagEventLock) {
				logger.trace("UDT Tag enabled status should be udpated: {}", tagName);
				Date timestamp = tagContext != null ? tagContext.getTimestamp() : new Date();
				String prefix = tagContext.getPathPrefix() == null ? "" : StringUtils.join(tagContext.getPathPrefix(), "/");
				TagPath partialUdtTagPathPrefix =
						TagPathParser.parseSafe(StringUtils.join(prefix, tagName));

				// Values are read unless the event quality is Bad_Disabled, as in the node
				// variant.
				udtMetric = getUdtMetric(device,
						device.getUdtInstanceRef(udtName),
						partialUdtTagPathPrefix,
						udtName,
						tagContext.getQuality(),
						tagContext.getQuality() != QualityCode.Bad_Disabled);

				TimestampLogger.logDebug("AgentEdgeNode.pushEnableChangedDeviceUdtTag", udtMetric,
						TimestampLogger.MetricType.UDT_PARENT, timestamp);
				udtMetric.setTimestamp(timestamp);
				PropertySet propertySet = new PropertySet();
				propertySet.setProperty(WellKnownTagProps.Enabled.getName(),
						new PropertyValue(PropertyDataType.Boolean, tagContext.isTagEnabled()));
				udtMetric.setProperties(propertySet);

				birthCache.updateMetricValue(device,
						isConvertUdts(),
						getEdgeNodeDescriptor(),
						deviceId,
						udtMetric);
			}

			if (!tagContext.isBlockPush()) {
				if (pushTrigger == PushTrigger.HYBRID) {
					HybridPushMap.getInstance(getContext()).removeValue(new DeviceDescriptor(getEdgeNodeDescriptor(), deviceId), tagContext.getTagPath());
				}
				pushDeviceMetric(deviceId, udtMetric);
			} else {
				logger.debug("Blocking pushing of device metric: {}", udtMetric);
				BlockedInitialChangedMetricCache.getInstance(agent.getName()).addTagChangeEvent(tagContext.getMetricName(), tagContext.isInitialEvent(), udtMetric);
			}
		} else {
			logger.trace("Ignoring improperly detected Device UDT tag removal event for {}", tagName);
		}
	}

	/**
	 * Device version of pushRemovedNodeUdtTag. The stale rebuild, the removal of the instance name
	 * from the device and both BirthCache updates happen while holding tagEventLock.
	 * updateUdtsInNodeBirth receives the device ID so the change applies to that device's birth.
	 */
	public void pushRemovedDeviceUdtTag(String deviceId, String tagName, String udtName, AgentTagContext tagContext) throws Exception {
		AgentDevice device = getDevices().get(deviceId);
		logger.trace("Tag Removal Event for UDT Tag: {}, udtName={}, deviceId={}", tagName, udtName, deviceId);
		if (tagName.equals(udtName)) {

			Metric udtMetric = null;
			synchronized (tagEventLock) {
				logger.trace("Entire UDT Tag should be staled");
				Date timestamp = tagContext != null ? tagContext.getTimestamp() : new Date();

				// Read before device.deleteUdtInstanceMetricName runs below and then passed to
				// updateUdtsInNodeBirth.
				String udtInstRef = device.getUdtInstanceRef(udtName);

				udtMetric = getUdtMetric(device,
						udtInstRef,
						null,
						udtName,
						QualityCode.Bad_Stale,
						false);

				TimestampLogger.logDebug("AgentEdgeNode.pushRemovedDeviceUdtTag", udtMetric, TimestampLogger.MetricType.UDT_PARENT, timestamp);
				udtMetric.setTimestamp(timestamp);

				device.deleteUdtInstanceMetricName(udtName);

				birthCache.updateMetricValue(device,
						isConvertUdts(),
						getEdgeNodeDescriptor(),
						deviceId,
						udtMetric);

				birthCache.updateUdtsInNodeBirth(this,
						getEdgeNodeDescriptor(),
						deviceId,
						udtName,
						udtInstRef);
			}

			if (pushTrigger == PushTrigger.HYBRID) {
				HybridPushMap.getInstance(getContext()).removeValue(device.getSparkplugDescriptor(), tagContext.getTagPath());
			}

			pushDeviceMetric(deviceId, udtMetric);
		} else {
			logger.trace("Ignoring improperly detected Device UDT tag removal event for {}", tagName);
		}
	}

	/**
	 * Queues a metric on the single node push, creating it on first use with the agent's pacing
	 * period. Creation and addMetric both happen while holding pendingPushLock, the same lock the
	 * push object receives, so a concurrent cancel cannot drop a push between those two steps.
	 */
	public void pushNodeMetric(Metric metric) {
		synchronized (pendingPushLock) {
			if (pendingNodePush == null) {
				pendingNodePush = new PendingNodePush(pendingPushLock, agent, this, setName, pushPolicy,
						getEdgeNodeDescriptor(), NAMESPACE, agent.getPacingPeriod());
			}
			logger.trace("Adding metric '{}' to pending Node push for {}", metric.hasName() ? metric.getName() : metric.getAlias(), getEdgeNodeDescriptor());
			pendingNodePush.addMetric(metric);
		}
	}

	/**
	 * Queues a metric on this device's pending push. computeIfAbsent creates it once per device ID
	 * while holding both pendingPushLock and the map's own lock. The cast holds because every
	 * entry this class creates is a PendingDevicePush.
	 */
	public void pushDeviceMetric(String deviceId, Metric metric) {
		synchronized (pendingPushLock) {
			PendingDevicePush pendingPush = (PendingDevicePush) pendingDevicePushes.computeIfAbsent(deviceId,
					(d) -> new PendingDevicePush(pendingPushLock, agent, this, setName, pushPolicy,
							getEdgeNodeDescriptor(), NAMESPACE, deviceId, agent.getPacingPeriod()));
			logger.trace("Adding metric '{}' to pending Device push for {}/{}", metric.hasName() ? metric.getName() : metric.getAlias(), getEdgeNodeDescriptor(), deviceId);
			pendingPush.addMetric(metric);

		}
	}

	/**
	 * Adds the bdSeq metric to a death payload, creating an empty payload if none is given, and
	 * consumes one sequence value. Values stay in 0..255. For example, with deathBdSeq 255 the
	 * payload carries 255, birthBdSeq becomes 255, and 256 is stored as the next value. The next
	 * call resets it to 0 before writing. On a metric type error it returns null and leaves both
	 * counters unchanged.
	 */
	private SparkplugBPayload addDeathSeqNum(SparkplugBPayload payload) {

		synchronized (bdSeqLock) {
			if (payload == null) {
				payload = new SparkplugBPayloadBuilder().createPayload();
			}

			// Increment the BD sequence number in the death payload
			if (deathBdSeq == 256L) {
				deathBdSeq = 0L;
			}
			logger.trace("Death bdSeq(before) = {}", deathBdSeq);
			try {
				logger.trace("Set bdSeq number in NDEATH to {}", deathBdSeq);
				payload.addMetric(new MetricBuilder("bdSeq", MetricDataType.Int64, deathBdSeq).createMetric());
				// Copying the value into birthBdSeq keeps the next NBIRTH's bdSeq equal to this
				// NDEATH's, which is how Sparkplug host applications pair a birth with its
				// registered death certificate.
				birthBdSeq = deathBdSeq;

				// Update for the next death certificate
				deathBdSeq++;
				// The incremented value is stored right away, so a restart continues from the next
				// number.
				bdSeqManager.storeNextDeathBdSeqNum(deathBdSeq);
			} catch (SparkplugInvalidTypeException e) {
				logger.error("Failed to create death payload", e);
				return null;
			}

			logger.trace("Death bdSeq(after) = {}", deathBdSeq);
		}

		return payload;
	}

	/**
	 * Adds the current birthBdSeq as an Int64 "bdSeq" metric without changing either counter.
	 * Repeated births between two deaths therefore all carry the same value. A null payload is
	 * replaced by an empty one; on a type error the method returns null.
	 */
	private SparkplugBPayloadMap addBirthSeqNum(SparkplugBPayloadMap nBirthPayload) {

		synchronized (bdSeqLock) {
			if (nBirthPayload == null) {
				nBirthPayload = new SparkplugBPayloadMapBuilder().createPayload();
			}

			logger.trace("Birth bdSeq(before) = {}", birthBdSeq);
			try {
				logger.trace("Set bdSeq number in NBIRTH to {}", birthBdSeq);
				nBirthPayload
						.addMetric(new MetricBuilder("bdSeq", MetricDataType.Int64, birthBdSeq).createMetric());
			} catch (SparkplugInvalidTypeException e) {
				logger.error("Failed to create birth payload", e);
				return null;
			}
			logger.trace("Birth bdSeq(after) = {}", birthBdSeq);
		}

		return nBirthPayload;
	}

	/**
	 * The provider name comes from the tag path itself. For example, "[default]Pumps/P1" becomes
	 * "ns=2:s=[default]Pumps/P1".
	 */
	protected String toItemPath(TagPath tagPath) {
		String tagProviderName = TagUtils.getTagProviderName(tagPath);
		return String.format(TAG_SNI_FORMAT, tagProviderName, tagPath.toStringPartial());
	}

	/**
	 * Same format with an explicit provider, where lastItem is used as the partial path.
	 */
	protected String toItemPath(String providerName, String lastItem) {
		return String.format(TAG_SNI_FORMAT, providerName, lastItem);
	}

	/**
	 * Wraps the item path for the OPC server registered under the name "Ignition OPC-UA Server".
	 */
	protected ServerNodeId toServerNodeId(TagPath tagPath) {
		return new ServerNodeId("Ignition OPC-UA Server", toItemPath(tagPath));
	}

	/**
	 * Builds an NBIRTH message without publishing it. Because ignorePendingPublishes is passed
	 * through, a caller can build this message without cancelling queued data.
	 */
	protected Message getNodeBirthMessage(ActionTrigger actionTrigger, HistoryFlushType historyFlushType, boolean forceScan, EdgeNodeMetricMaps edgeNodeMetricMaps, boolean ignorePendingPublishes, boolean sendAllProps) {
		SparkplugBPayload nbirthPayload = buildNodeBirth(actionTrigger, historyFlushType, forceScan, edgeNodeMetricMaps, ignorePendingPublishes, sendAllProps);
		Message nbirthMessage = new MessageBuilder(
				new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(), getEdgeNodeDescriptor().getEdgeNodeId(),
						MessageType.NBIRTH),
				nbirthPayload).build();
		return nbirthMessage;
	}

	/**
	 * Returns the bdSeq that the next NBIRTH will carry; it is read without bdSeqLock.
	 */
	protected long getLastBdSeq() {
		return birthBdSeq;
	}

	/**
	 * Each call builds a new death payload, so it consumes a bdSeq value and replaces the cached
	 * ndeathPayload that pushNodeDeath reuses.
	 */
	protected Message getNodeDeathMessage() {
		SparkplugBPayload ndeathPayload = buildNodeDeath();

		return new MessageBuilder(
				new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(), getEdgeNodeDescriptor().getEdgeNodeId(),
						MessageType.NDEATH),
				ndeathPayload).build();
	}

	/**
	 * Builds a DBIRTH message for each known device, keyed by device ID in a TreeMap so the
	 * messages come out in sorted ID order. With forceScan, discovered devices also get births and
	 * are added to the node's devices, and the discovered list is cleared. Any exception is logged
	 * and yields an empty map, losing the messages built so far.
	 */
	protected Map<String, Message> getDeviceBirthMessages(ActionTrigger actionTrigger, HistoryFlushType historyFlushType, boolean forceScan, EdgeNodeMetricMaps edgeNodeMetricMaps, boolean ignorePendingPublishes, boolean sendAllProps) {
		try {
			logger.debug("Getting Device BIRTH messages for {}", getEdgeNodeDescriptor());
			Map<String, Message> messageMap = new TreeMap();

			logger.debug("Devices: {}", getDevices().size());
			if (getDevices() != null && !getDevices().isEmpty()) {
				for (AgentDevice device : getDevices().values()) {
					SparkplugBPayload dBirthPayload = buildDeviceBirth(device, actionTrigger, historyFlushType, forceScan, edgeNodeMetricMaps, ignorePendingPublishes, sendAllProps);
					Message dbirthMessage = new MessageBuilder(
							new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
									getEdgeNodeDescriptor().getEdgeNodeId(), device.getDeviceId(), MessageType.DBIRTH),
							dBirthPayload).build();
					messageMap.put(device.getDeviceId(), dbirthMessage);
				}
			} else {
				logger.debug("There are no devices to push DBIRTHs for");
			}

			if (forceScan) {
				logger.debug("Discovered Devices: {}", getDiscoveredDevices().size());
				if (getDiscoveredDevices() != null && !getDiscoveredDevices().isEmpty()) {
					logger.info("Discovered {} new devices - adding to the Edge Node: {}", getDiscoveredDevices().size(), getEdgeNodeDescriptor());

					for (AgentDevice device : getDiscoveredDevices().values()) {
						SparkplugBPayload dBirthPayload = buildDeviceBirth(device, actionTrigger, historyFlushType, forceScan, edgeNodeMetricMaps, ignorePendingPublishes, sendAllProps);
						Message dbirthMessage = new MessageBuilder(
								new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
										getEdgeNodeDescriptor().getEdgeNodeId(), device.getDeviceId(),
										MessageType.DBIRTH),
								dBirthPayload).build();
						messageMap.put(device.getDeviceId(), dbirthMessage);

						// Discovered devices join the node only after their DBIRTH has been built,
						// so later calls treat them as known devices.
						addDevice(device.getDeviceId(), device);
					}

					clearDiscoveredDevices();
				} else {
					logger.debug("There are no discovered devices to push DBIRTHs for");
				}
			}

			return messageMap;
		} catch (Exception ex) {
			logger.error("Error getting birth", ex);
		}

		return new TreeMap<>();
	}

	/**
	 * Public NBIRTH entry point. The birth is built while holding pendingPushLock, so no data can
	 * be queued on a pending push between the cancel and the new birth. The private overload then
	 * publishes the NBIRTH and each DBIRTH on a separate thread. Exceptions are logged and not
	 * thrown.
	 */
	public void pushNodeBirth(ActionTrigger actionTrigger, Date onlineTimestamp, HistoryFlushType historyFlushType, boolean forceScan, long pacingPeriod, EdgeNodeMetricMaps edgeNodeMetricMaps, boolean sendAllProps) {
		try {

			// Build the node birth while holding the pending push lock
			synchronized (pendingPushLock) {
				// ignorePendingPublishes is false here, so a cached birth with no history flush
				// cancels all pending node and device publishes first.
				SparkplugBPayloadMap nbirthPayload = buildNodeBirth(actionTrigger, historyFlushType, forceScan, edgeNodeMetricMaps, false, sendAllProps);

				pushNodeBirth(
						new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
								getEdgeNodeDescriptor().getEdgeNodeId(), MessageType.NBIRTH),
						nbirthPayload, actionTrigger, historyFlushType, getDevices(), forceScan, edgeNodeMetricMaps, sendAllProps);

			}
		} catch (Exception ex) {
			logger.error("Error pushing NBIRTH", ex);
		}
	}

	/**
	 * Returns the NBIRTH payload, or null on any exception. With forceScan or no cached birth, it
	 * builds one from scratch: the bdSeq comes first, then the tag values are cached, then the
	 * node tags are converted (unless a device ID is configured) along with the needed UDT
	 * definitions. The result is cached. Otherwise it copies a cached birth: the initial one when
	 * requiresInitialCachedBirth is true, or the current one. For the current one with no history
	 * flush, pending publishes are cancelled first while holding tagEventLock. Each cached birth
	 * gets the current bdSeq and timestamp.
	 */
	protected SparkplugBPayloadMap buildNodeBirth(ActionTrigger actionTrigger, HistoryFlushType historyFlushType,
												  boolean forceScan, EdgeNodeMetricMaps edgeNodeMetricMaps,
												  boolean ignorePendingPublishes, boolean sendAllProps) {
		logger.debug("buildNodeBirth: ID={}, actionTrigger={}, historyFlushType={} forceScan={}",
				getSparkplugDescriptor(), actionTrigger, historyFlushType, forceScan);
		SparkplugBPayloadMap nBirthPayload = null;
		try {
			Date birthTimestamp = new Date();
			// The start time for the tracked metric events is taken once so every tracked metric
			// in this birth shares the same starting point.
			long initialEventTime = System.nanoTime();

			// For the purposes of tracking metric birth times
			HashMap<String, AgentEventTrackerContext> eventTrackerContextMap = new HashMap();
			HashSet<String> trackedMetrics = new HashSet();

			// Check the cache first if it's not forced
			if (forceScan || !birthCache.hasEdgeNodeBirth(getEdgeNodeDescriptor())) { // Generate payload from scratch
				logger.debug("Creating new NBIRTH from scratch for {}", getEdgeNodeDescriptor());
				nBirthPayload = new SparkplugBPayloadMapBuilder().setTimestamp(birthTimestamp).createPayload();
				TimestampLogger.logDebug("AgentEdgeNode.buildNodeBirth", nBirthPayload, birthTimestamp);
				// Adding the bdSeq before conversion makes it the first metric in the payload. If
				// it fails, the payload is null and the conversion below is skipped.
				nBirthPayload = addBirthSeqNum(nBirthPayload);
				if (nBirthPayload != null) {
					// Live values are read into the BirthValueMap first, because convertTag sets
					// each tag's value from that map.
					cacheTagValues(getConfiguredTagPaths());

					boolean metricMapUpdated = false;

					// Do not build the Edge Node birth with metrics if the device ID is defined in configuration
					// and tags will only be published under the device
					if (agent.getDefinedDeviceId() != null && !agent.getDefinedDeviceId().isEmpty()) {
						logger.trace("Not adding potential metrics to the edge node because the device ID is defined in the config");
					} else {
						convertEdgeNodeTags(getMetricBirthCallback(nBirthPayload, edgeNodeMetricMaps), birthTimestamp, actionTrigger, false, sendAllProps);
						metricMapUpdated = true;
					}

					// UDT definitions are only needed when UDT instances stay templates. With
					// convertUdts, instances become plain metrics and no definitions are added.
					if (!isConvertUdts() && isPublishUdtDefinitions() && getUdtDefMetrics() != null && !getUdtDefMetrics().isEmpty()) {
						addUdtDefMetricsToPayload(nBirthPayload);
					}

					// The event handler only hears of a map update when node tags were actually
					// converted.
					if (metricMapUpdated) {
						onMetricMapUpdated(getSparkplugDescriptor());
					}

					trackedMetrics = getTrackedMetrics(getSparkplugDescriptor());
					initTrackedMetricEvents(getSparkplugDescriptor(), trackedMetrics, eventTrackerContextMap, initialEventTime);
				}

				logger.debug("Caching NBIRTH in the BirthCache for {}", getEdgeNodeDescriptor());
				// The new birth becomes the cached copy that later births without forceScan are
				// built from.
				birthCache.addEdgeNodeBirth(getEdgeNodeDescriptor(), nBirthPayload);
			} else {
				logger.trace("Fetching the node birth for {} from the cache", getEdgeNodeDescriptor());
				trackedMetrics = getTrackedMetrics(getSparkplugDescriptor());
				initTrackedMetricEvents(getSparkplugDescriptor(), trackedMetrics, eventTrackerContextMap, initialEventTime);

				if (requiresInitialCachedBirth(actionTrigger, historyFlushType)) {
					logger.debug("Getting cached initial edge node birth payload for {}", getEdgeNodeDescriptor());
					nBirthPayload = birthCache.getInitialEdgeNodeBirth(getEdgeNodeDescriptor());
					nBirthPayload = addBirthSeqNum(nBirthPayload);

					// Set the timestamp of the payload
					TimestampLogger.logDebug("AgentEdgeNode.buildNodeBirth", nBirthPayload,birthTimestamp);
					nBirthPayload.setTimestamp(birthTimestamp);
				} else if (historyFlushType == HistoryFlushType.NONE) {

					// Cancelling and reading while holding the same lock that tag events use means
					// no tag change lands between the cancelled data and the snapshot taken for
					// the birth.
					synchronized (tagEventLock) {

						if (!ignorePendingPublishes) {
							logger.debug("Cancelling pending publishes for {}", getEdgeNodeDescriptor());
							cancelPendingPublishes();
						}

						logger.debug("Getting cached NBIRTH for {}", getEdgeNodeDescriptor());
						nBirthPayload = birthCache.getEdgeNodeBirth(getEdgeNodeDescriptor(), birthTimestamp, true);
						nBirthPayload = addBirthSeqNum(nBirthPayload);

						// Set the timestamp of the payload
						TimestampLogger.logDebug("AgentEdgeNode.buildNodeBirth", nBirthPayload,birthTimestamp);
						nBirthPayload.setTimestamp(birthTimestamp);
					}

				} else {
					logger.debug("Getting cached NBIRTH for {}", getEdgeNodeDescriptor());
					nBirthPayload = birthCache.getEdgeNodeBirth(getEdgeNodeDescriptor(), birthTimestamp, true);
					nBirthPayload = addBirthSeqNum(nBirthPayload);

					// Set the timestamp of the payload
					TimestampLogger.logDebug("AgentEdgeNode.buildNodeBirth", nBirthPayload,birthTimestamp);
					nBirthPayload.setTimestamp(birthTimestamp);
				}
			}

			// Runs for both paths, so tracked metrics record the value and timestamp that this
			// birth actually carries.
			updateTrackedMetricEvents(trackedMetrics, eventTrackerContextMap, nBirthPayload, getEdgeNodeDescriptor());
		} catch (Exception ex) {
			logger.error("Failed to build the node birth", ex);
			return null;
		}

		return nBirthPayload;
	}

	/**
	 * Adds the UDT definitions the NBIRTH needs. Duplicate names keep the last definition.
	 * Definitions flagged as excluded are skipped. A definition is added only when some instance
	 * of it exists on the node or a device, and then its parent definitions are added too. The
	 * rest are only logged at trace level.
	 */
	private void addUdtDefMetricsToPayload(SparkplugBPayloadMap nBirthPayload) {
		List<Metric> udtDefMetrics = getUdtDefMetrics();
		// Keep only the last UDT definition metric for each name
		Map<String, Metric> udtDefMetricsMap = udtDefMetrics.stream().collect(Collectors.toMap(Metric::getName, metric -> metric, (existing, replacement) -> replacement));
		Map<String, Metric> excludedUdtDefMetricsMap = new HashMap<>();

		for (Map.Entry<String, Metric> metricsMapEntry: udtDefMetricsMap.entrySet()) {
			if (SparkplugUtils.isExcludedFromPayload(metricsMapEntry.getValue())) {
				logger.debug("The UDT definition metric {} is excluded from the NBIRTH payload", metricsMapEntry.getValue().getName());
			} else {
				if (isThereUdtInstance(metricsMapEntry.getValue().getName())) {
					addUdtDefMetricToPayload(metricsMapEntry.getValue(), udtDefMetricsMap, excludedUdtDefMetricsMap, nBirthPayload);
				} else if (nBirthPayload.getMetric(metricsMapEntry.getKey()) == null) {
					excludedUdtDefMetricsMap.put(metricsMapEntry.getKey(), metricsMapEntry.getValue());
				}
			}
		}

		if (logger.isTraceEnabled() && !excludedUdtDefMetricsMap.isEmpty()) {
			for (Map.Entry<String, Metric> excludedMetricsMapEntry: excludedUdtDefMetricsMap.entrySet()) {
				logger.trace("The UDT definition metric {} is excluded from the NBIRTH payload because it hasn't been instantiated", excludedMetricsMapEntry.getKey());
			}
		}
	}

	/**
	 * Adds a definition if the payload does not already hold one of that name, then follows its
	 * templateRef to the parent definition and repeats. For example, "Pump" with templateRef
	 * "Motor" adds both, and "Motor" is removed from the excluded list if it was placed there
	 * earlier in the loop.
	 */
	private void addUdtDefMetricToPayload(Metric metric, Map<String, Metric> udtDefMetricsMap, Map<String, Metric> excludedUdtDefMetricsMap,
										  SparkplugBPayloadMap nBirthPayload) {
		if (nBirthPayload.getMetric(metric.getName()) == null) {
			logger.trace("Adding the {} metric to the NBIRTH payload", metric.getName());
			nBirthPayload.addMetric(metric);
			if (excludedUdtDefMetricsMap.containsKey(metric.getName())) {
				excludedUdtDefMetricsMap.remove(metric.getName());
			}
		}

		Template template = (Template) metric.getValue();
		String templateRef = template.getTemplateRef();
		if (templateRef != null) {
			Metric parentMetric = udtDefMetricsMap.get(templateRef);
			if (parentMetric != null) {
				addUdtDefMetricToPayload(parentMetric, udtDefMetricsMap, excludedUdtDefMetricsMap, nBirthPayload);
			}
		}
	}

	/**
	 * Checks the edge node first, then every device. The device loop does not stop at the first
	 * match, but the result is the same.
	 */
	protected boolean isThereUdtInstance(String udtDefName) {
		if (hasUdtInstance(udtDefName)) {
			return true;
		} else {
			boolean ret = false;
			for (Map.Entry<String, AgentDevice> deviceMapEntry: getDevices().entrySet()) {
				if (deviceMapEntry.getValue().hasUdtInstance(udtDefName)) {
					ret = true;
				}
			}

			return ret;
		}
	}

	// Push an empty payload for NDEATH
	public void pushNodeDeath(boolean edgeNodeRemoved) {
		try {

			// Force publishing any pending payloads before the NDEATH
			PendingPushMap<PendingPush> pendingPushMap = getPendingDevicePushes();
			for (Entry<String, PendingPush> entry : pendingPushMap.cloneMap().entrySet()) {
				logger.debug("Forcing DDATA on {}/{} before NDEATH", getEdgeNodeDescriptor(), entry.getKey());
				entry.getValue().force();
			}
			PendingPush pendingNodePush = getPendingNodePush();
			if (pendingNodePush != null) {
				logger.debug("Forcing NDATA on {} before NDEATH", getEdgeNodeDescriptor());
				pendingNodePush.force();
			}

			SparkplugBPayload ndeathPayload;
			if (this.ndeathPayload == null) {
				logger.trace("NDEATH payload is not cached... building NDEATH");
				ndeathPayload = buildNodeDeath();
			} else {
				logger.trace("NDEATH payload is cached... reusing it");
				ndeathPayload = this.ndeathPayload;
				Date now = new Date();
				ndeathPayload.setTimestamp(now);
				// Index 0 is the bdSeq metric, the only metric buildNodeDeath adds.
				ndeathPayload.getMetrics().get(0).setTimestamp(now);
			}

			Topic topic = new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
					getEdgeNodeDescriptor().getEdgeNodeId(), MessageType.NDEATH);
			agentEventHandler.handleEvent(agent.getName(), topic, ndeathPayload, pushPolicy, setName);
			agentEventHandler.onData(topic, ndeathPayload);

			if (edgeNodeRemoved) {
				logger.info("Edge Node Removed: {}", getEdgeNodeDescriptor());
				agentEventHandler.onEdgeNodeRemoved(getEdgeNodeDescriptor());
			}

		} catch (Exception ex) {
			logger.error("Error pushing NDEATH", ex);
		}
	}

	/**
	 * Consumes a bdSeq value through addDeathSeqNum and caches the payload for pushNodeDeath. The
	 * return value of addDeathSeqNum is not used, so a type error there leaves the payload without
	 * bdSeq.
	 */
	private SparkplugBPayload buildNodeDeath() {
		Date now = new Date();
		SparkplugBPayload ndeathPayload = new SparkplugBPayloadBuilder().setTimestamp(now).createPayload();
		TimestampLogger.logDebug("AgentEdgeNode.buildNodeDeath", ndeathPayload,now);
		addDeathSeqNum(ndeathPayload);
		this.ndeathPayload = ndeathPayload;
		return ndeathPayload;
	}

	/**
	 * Builds the device's DBIRTH with ignorePendingPublishes false, so a cached birth with no
	 * history flush cancels this device's pending push. It is then published on a separate thread.
	 * Exceptions are logged and not thrown.
	 */
	public void pushDeviceBirth(ActionTrigger actionTrigger, HistoryFlushType historyFlushType, boolean forceScan, AgentDevice device, EdgeNodeMetricMaps edgeNodeMetricMaps, boolean sendAllProps) {
		try {
			SparkplugBPayload dbirthPayload = buildDeviceBirth(device, actionTrigger, historyFlushType, forceScan, edgeNodeMetricMaps, false, sendAllProps);

			pushDeviceBirth(
					new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
							getEdgeNodeDescriptor().getEdgeNodeId(), device.getDeviceId(), MessageType.DBIRTH),
					dbirthPayload);
		} catch (Exception ex) {
			logger.error("Error pushing DBIRTH", ex);
		}
	}

	/**
	 * Like buildNodeBirth but for one device and without bdSeq. From scratch it caches tag values,
	 * converts the device tags into the payload, reports the metric map update and caches the
	 * birth. Otherwise it copies the initial or current cached DBIRTH with a fresh timestamp. It
	 * has no catch of its own, so exceptions reach the caller.
	 */
	public SparkplugBPayload buildDeviceBirth(AgentDevice device, ActionTrigger actionTrigger, HistoryFlushType historyFlushType, boolean forceScan, EdgeNodeMetricMaps edgeNodeMetricMaps, boolean ignorePendingPublishes, boolean sendAllProps) {
		logger.debug("buildDeviceBirth: ID={}, actionTrigger={}, historyFlushType={}, forceScan={}", device.getSparkplugDescriptor(), actionTrigger, historyFlushType, forceScan);
		SparkplugBPayloadMap dBirthPayload = null;
		Date birthTimestamp = new Date();
		long initialEventTime = System.nanoTime();

		// For the purposes of tracking metric birth times
		HashMap<String, AgentEventTrackerContext> eventTrackerContextMap = new HashMap();
		HashSet<String> trackedMetrics = new HashSet();

		// forceScan always rebuilds, even when a cached DBIRTH exists for the device.
		if (forceScan || !birthCache.hasDeviceBirth(getEdgeNodeDescriptor(), device.getDeviceId())) {
			logger.debug("Creating new DBIRTH from scratch for {}/{}", getEdgeNodeDescriptor(), device.getDeviceId());
			dBirthPayload = new SparkplugBPayloadMapBuilder().setTimestamp(birthTimestamp).createPayload();
			TimestampLogger.logDebug("AgentEdgeNode.buildDeviceBirth", dBirthPayload, birthTimestamp);
			cacheTagValues(device.getConfiguredTagPaths());
			convertDeviceTags(device, getMetricBirthCallback(dBirthPayload, edgeNodeMetricMaps), birthTimestamp, actionTrigger, false, sendAllProps);

			// Unlike the node birth, a device built from scratch always reports a metric map
			// update.
			onMetricMapUpdated(device.getSparkplugDescriptor());
			trackedMetrics = getTrackedMetrics(device.getSparkplugDescriptor());
			initTrackedMetricEvents(device.getSparkplugDescriptor(), trackedMetrics, eventTrackerContextMap, initialEventTime);

			logger.debug("Caching DBIRTH in the BirthCache for {}/{}", getEdgeNodeDescriptor(), device.getDeviceId());
			birthCache.addDeviceBirth(getEdgeNodeDescriptor(), device.getDeviceId(), dBirthPayload);
		} else {
			logger.trace("Fetching the device birth for {}/{} from the cache", getEdgeNodeDescriptor(), device.getDeviceId());
			trackedMetrics = getTrackedMetrics(device.getSparkplugDescriptor());
			initTrackedMetricEvents(device.getSparkplugDescriptor(), trackedMetrics, eventTrackerContextMap, initialEventTime);

			if (requiresInitialCachedBirth(actionTrigger, historyFlushType)) {
				logger.debug("Getting cached initial device birth payload for {}", device.getSparkplugDescriptor());
				dBirthPayload = birthCache.getInitialDeviceBirthPayload(getEdgeNodeDescriptor(), device.getDeviceId());

				// Set the timestamp of the payload
				TimestampLogger.logDebug("AgentEdgeNode.buildDeviceBirth", dBirthPayload, birthTimestamp);
				dBirthPayload.setTimestamp(birthTimestamp);

			} else if (historyFlushType == HistoryFlushType.NONE) {

				// As in buildNodeBirth, pending publishes for this device are cancelled before
				// the cached birth is read, so no stale DATA follows the DBIRTH.
				synchronized (tagEventLock) {

					if (!ignorePendingPublishes) {
						logger.debug("Cancelling pending publishes for {}/{}", getEdgeNodeDescriptor(), device.getDeviceId());
						// Only this device's pending push is cancelled; the node push and other
						// devices' pushes remain queued.
						clearPendingPublishPayload(new DeviceDescriptor(getEdgeNodeDescriptor(), device.getDeviceId()));
					}

					logger.debug("Getting cached DBIRTH for {}/{}", getEdgeNodeDescriptor(), device.getDeviceId());
					dBirthPayload = birthCache.getDeviceBirthPayload(getEdgeNodeDescriptor(),
							device.getDeviceId(), birthTimestamp);

					// Set the timestamp of the payload
					TimestampLogger.logDebug("AgentEdgeNode.buildDeviceBirth", dBirthPayload, birthTimestamp);
					dBirthPayload.setTimestamp(birthTimestamp);
				}
			} else {
				logger.debug("Getting cached DBIRTH for {}/{}", getEdgeNodeDescriptor(), device.getDeviceId());
				dBirthPayload = birthCache.getDeviceBirthPayload(getEdgeNodeDescriptor(),
						device.getDeviceId(), birthTimestamp);

				// Set the timestamp of the payload
				TimestampLogger.logDebug("AgentEdgeNode.buildDeviceBirth", dBirthPayload, birthTimestamp);
				dBirthPayload.setTimestamp(birthTimestamp);
			}
		}

		updateTrackedMetricEvents(trackedMetrics, eventTrackerContextMap, dBirthPayload, device.getSparkplugDescriptor());
		return dBirthPayload;
	}

	/**
	 * Decides whether a cached birth should be the initial snapshot rather than the current one.
	 * An ASYNC or NONE flush always uses the current one. Otherwise a PHID_ONLINE or
	 * CONNECTION_ESTABLISHED trigger, or an UNKNOWN flush, selects the initial one. For example,
	 * CONNECTION_ESTABLISHED with ASYNC returns false, while any trigger with UNKNOWN returns
	 * true.
	 */
	private boolean requiresInitialCachedBirth(ActionTrigger actionTrigger, HistoryFlushType historyFlushType) {
		if (HistoryFlushType.ASYNC == historyFlushType || HistoryFlushType.NONE == historyFlushType) {
			logger.debug("{} Flush - using current/up-to-date cached birth", historyFlushType);
			return false;
		} else if (ActionTrigger.PHID_ONLINE == actionTrigger || ActionTrigger.CONNECTION_ESTABLISHED == actionTrigger
				|| HistoryFlushType.UNKNOWN == historyFlushType) {
			return true;
		}

		return false;
	}

	// Push a Device Death Message
	public void pushDeviceDeath(String deviceId, boolean deviceRemoved) {
		try {

			// Force publishing any pending device payloads before the DDEATH
			PendingPushMap<PendingPush> pendingPushMap = getPendingDevicePushes();
			for (Entry<String, PendingPush> entry : pendingPushMap.cloneMap().entrySet()) {
				logger.debug("Forcing DDATA on {}/{} before DDEATH", getEdgeNodeDescriptor(), entry.getKey());
				entry.getValue().force();
			}

			Date now = new Date();
			SparkplugBPayload dDeathPayload = new SparkplugBPayloadBuilder().setTimestamp(now).createPayload();
			TimestampLogger.logDebug("AgentEdgeNode.pushDeviceDeath", dDeathPayload, now);

			Topic topic = new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
					getEdgeNodeDescriptor().getEdgeNodeId(), deviceId, MessageType.DDEATH);
			agentEventHandler.handleEvent(agent.getName(), topic, dDeathPayload, pushPolicy, setName);
			agentEventHandler.onData(topic, dDeathPayload);

			if (deviceRemoved) {
				logger.info("Device Removed: {}/{}", getEdgeNodeDescriptor(), deviceId);
			}
		} catch (Exception ex) {
			logger.error("Error pushing DDEATH for {}", deviceId, ex);
		}
	}

	/**
	 * Builds a DDEATH message without publishing it or forcing pending pushes. It returns null on
	 * failure.
	 */
	public Message getDeviceDeath(String deviceId) {
		try {
			Date now = new Date();
			SparkplugBPayload dDeathPayload = new SparkplugBPayloadBuilder().setTimestamp(now).createPayload();
			TimestampLogger.logDebug("AgentEdgeNode.getDeviceDeath", dDeathPayload, now);

			Message deathMessage = new MessageBuilder(
					new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
							getEdgeNodeDescriptor().getEdgeNodeId(), deviceId, MessageType.DDEATH),
					dDeathPayload).build();
			return deathMessage;
		} catch (Exception ex) {
			logger.error("Error pushing DDEATH for {}", deviceId, ex);
		}

		return null;
	}

	/**
	 * Flushes the device's queued data, then removes the device, both while holding
	 * pendingPushLock so no new push can start in between. The handler is told after the lock is
	 * released.
	 */
	@Override
	public void removeDevice(String deviceId) {
		synchronized (pendingPushLock) {
			PendingPush pendingPush = pendingDevicePushes.get(deviceId);
			if (pendingPush != null) {
				pendingPush.force();
			}

			super.removeDevice(deviceId);
		}

		agentEventHandler.onDeviceRemoved(getEdgeNodeDescriptor(), deviceId);
	}

	/**
	 * Reads the tag configurations below the configured node paths through
	 * getTagConfigsSingleRecursive and converts their children into birth metrics through the
	 * callback. Errors are logged and not thrown, so a failed node conversion still leaves a birth
	 * payload with its bdSeq.
	 */
	private void convertEdgeNodeTags(MetricCallback callback, Date timestamp, ActionTrigger actionTrigger, boolean isSparkplugDataMessage, boolean sendAllProps) {
		if (getConfiguredTagPaths() != null) {
			try {
				logger.debug("Edge Node Tag Paths: {}", getConfiguredTagPaths());
				List<TagConfiguration> tagConfigurations = TagUtils.getTagConfigsSingleRecursive(getContext(),
						getConfiguredTagPaths());

				if (tagConfigurations != null && !tagConfigurations.isEmpty()) {
					SparkplugUtils.logTagConfigurationModels(tagConfigurations, logger);
					logger.debug("Converting Tags for Edge Node {}", getConfiguredTagPaths());

					try {
						// Folders are ignored at the top level; ignoreFolders is true.
						convertEdgeNodeTags(this, tagConfigurations, callback, true, timestamp, actionTrigger, isSparkplugDataMessage, sendAllProps);
					} catch (SparkplugInvalidTypeException e) {
						logger.error(StringUtils.join("Error converting Tags for Edge Node ", getConfiguredTagPaths()), e);
					}
				} else {
					logger.debug("No Edge Node tags");
				}
			} catch (Exception ex) {
				logger.error("Failed to convert edge node tags", ex);
			}
		}
	}

	/**
	 * Collects the tag configurations below each of the device's configured paths and converts
	 * each one. Paths starting with "Device Info" are skipped. A UDT acting as the whole device
	 * has its members converted directly with the UDT as their parent. An error on one
	 * configuration is logged and the rest still convert.
	 */
	private void convertDeviceTags(AgentDevice device, MetricCallback callback, Date timestamp, ActionTrigger actionTrigger, boolean isSparkplugDataMessage, boolean sendAllProps) {
		try {
			logger.debug("Converting Tags for Device {} with paths: {}", device.getDeviceId(),
					device.getConfiguredTagPaths());
			List<TagConfiguration> tagConfigurations = new ArrayList();
			for (TagPath tagPath :
					device.getConfiguredTagPaths()) {
				logger.trace("Getting tag configs for {}", tagPath);
				tagConfigurations.addAll(TagUtils.getTagConfigsRecursive(getContext(), tagPath, true));
			}

			if (!tagConfigurations.isEmpty()) {
				SparkplugUtils.logTagConfigurationModels(tagConfigurations, logger);
				tagConfigurations.forEach(tagConfiguration -> {
					try {
						logger.debug("Tag configuration for Device={}: {}", device.getSparkplugDescriptor(),
								tagConfiguration.getPath().toStringFull());
						// Tags under "Device Info" never become device metrics.
						if (tagConfiguration.getPath().toStringPartial().startsWith("Device Info")) {
							logger.debug("Skipping device tag {}", tagConfiguration.getPath().toStringPartial());
						} else {
							String metricName = device.getMetricName(tagConfiguration.getPath().toStringPartial());

							// A UDT is the device itself when UDTs are converted and published as
							// devices and the device maps this config's partial path to an
							// identical metric name.
							if (isConvertUdts() && isDeviceLevelUdtsAsDevices() && metricName != null && tagConfiguration.getPath() != null &&
									metricName.equals(tagConfiguration.getPath().toStringPartial())) {
								logger.debug("Found a UDT Sparkplug Device while converting tags: {}", device.getSparkplugDescriptor());

								List<? extends TagConfiguration> memberTagConfigurations = tagConfiguration.getChildren();
								for (TagConfiguration memberTagConfiguration : memberTagConfigurations) {
									logger.trace("Converting child tag of UDT Device '{}': {}", device.getSparkplugDescriptor(),
											memberTagConfiguration.getPath().toStringFull());

									convertTag(TagUtils.getTagProviderName(tagConfiguration.getPath()),
											memberTagConfiguration.getName(),
											device, // AgentDevice acting as the MetricManager
											memberTagConfiguration, // TagConfig for the UDT member
											callback, // Metric Callback
											timestamp, // Timestamp to set on the Metric
											actionTrigger, // Action Trigger that is causing the Metric creation
											isSparkplugDataMessage, // Whether this is a data message for the purposes of determining an alias
											tagConfiguration.getPath().toStringPartial(), // Path prefix for the current level
											tagConfiguration, // Parent UDT (default) TagConfig
											tagConfiguration.getName(), // UDT Ancestor Metric Name
											true,
											false,
											sendAllProps);
								}
							} else {
								logger.debug("Converting Device Tag: {} from path {}", metricName, tagConfiguration.getPath());

								convertTag(TagUtils.getTagProviderName(tagConfiguration.getPath()),
										device,
										tagConfiguration,
										callback,
										timestamp,
										actionTrigger,
										isSparkplugDataMessage,
										null,
										null,
										null,
										false,
										false,
										sendAllProps);
							}
						}
					} catch (Exception e) {
						logger.error(StringUtils.join("Error converting Tag for Device ",
								device.getConfiguredTagPaths()), e);
					}
				});
			} else {
				logger.debug("No tag configurations for Device: {}", device.getSparkplugDescriptor());
			}
		} catch (Exception ex) {
			logger.error("Failed to convert device tags", ex);
		}
	}

	/**
	 * Each birth metric goes both into the payload being built and into the shared
	 * EdgeNodeMetricMaps under its node, descriptor and metric name.
	 */
	private MetricCallback getMetricBirthCallback(SparkplugBPayload payload, EdgeNodeMetricMaps edgeNodeMetricMaps) {
		return new MetricCallback() {
			@Override
			public void onMetric(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugDescriptor sparkplugDescriptor, String metricName, Metric metric) {
				payload.addMetric(metric);
				edgeNodeMetricMaps.addMetric(edgeNodeDescriptor, sparkplugDescriptor, metricName, metric);
			}
		};
	}

	// Tag Change Helper Methods
	private void convertEdgeNodeTags(MetricManager edgeNode, List<TagConfiguration> tagConfigurations,
									 MetricCallback callback, boolean ignoreFolders, Date timestamp, ActionTrigger actionTrigger,
									 boolean isSparkplugDataMessage, boolean sendAllProps) throws Exception {

		// Each top-level configuration's partial path becomes the prefix for its children. A child
		// that is a folder is skipped when ignoreFolders is set, and so is a UDT instance when
		// UDTs are published as devices, because those instances become devices of their own.
		for (TagConfiguration tagConfig : tagConfigurations) {
			String pathPrefix = tagConfig.getPath().toStringPartial();
			String tagProviderName = TagUtils.getTagProviderName(tagConfig.getPath());
			logger.debug("Converting Edge Node Tag with tagProviderName: {} and with prefix: {}", tagProviderName, pathPrefix);

			// Iterate over the children of the config
			List<? extends TagConfiguration> tagConfigChildren = tagConfig.getChildren();
			for (TagConfiguration childTagConfig : tagConfigChildren) {
				if (ignoreFolders && TagUtils.isFolder(childTagConfig)) {
					logger.trace("Converting Edge Node Tags - Ignoring Folder: {}", childTagConfig.getName());
					continue;
				}

				// Ignore UDT instances because they are devices if "UDTs for Edge Devices" is enabled in an Agent/EoN Node
				if (ignoreFolders && isDeviceLevelUdtsAsDevices() && childTagConfig.getType() == TagObjectType.UdtInstance) {
					logger.trace("Converting Edge Node Tags - Ignoring UDT Device: {}", childTagConfig.getName());
					continue;
				}

				logger.trace("Converting Edge Node tag of type={}: {}", childTagConfig.getType(), childTagConfig.getPath());

				convertTag(tagProviderName,
						edgeNode,
						childTagConfig,
						callback,
						timestamp,
						actionTrigger,
						isSparkplugDataMessage,
						pathPrefix,
						null,
						null,
						false,
						false,
						sendAllProps);
			}
		}
	}

	// Convert an Ignition Tag Configuration to a Sparkplug Metric
	private void convertTag(String tagProviderName,
							MetricManager manager,
							TagConfiguration tagConfiguration,
							MetricCallback callback,
							Date timestamp,
							ActionTrigger actionTrigger,
							boolean isSparkplugDataMessage,
							String pathPrefix,
							TagConfiguration udtParentInstanceTagConfig,
							String udtOldestAncestorMetricName,
							boolean isUdtMember,
							boolean cacheOnly,
							boolean sendAllProps)
			throws Exception {

		// A null tag name makes the full overload derive the metric name from the MetricManager's
		// mapping of the partial tag path.
		convertTag(tagProviderName, null, manager, tagConfiguration, callback, timestamp, actionTrigger,
				isSparkplugDataMessage, pathPrefix, udtParentInstanceTagConfig, udtOldestAncestorMetricName,
				isUdtMember, cacheOnly, sendAllProps);
	}

	/**
	 * Converts one tag configuration into a metric and registers it for later lookups. Folders
	 * (except "_types_") are expanded recursively. For other tags it filters properties, skips
	 * excluded tags, works out the metric name, path prefix and enabled state, and builds the
	 * metric. It then assigns an alias, string alias or plain name and records the MetricContext
	 * and SparkplugTagInfo. A UDT instance expands its members before being assembled into a
	 * template. The metric finally reaches the callback unless it is cache-only or an optimized
	 * member outside data messages.
	 */
	private void convertTag(String providerName,
							String tagName,
							MetricManager metricManager,
							TagConfiguration tagConfig,
							MetricCallback callback,
							Date timestamp,
							ActionTrigger actionTrigger,
							boolean isSparkplugDataMessage,
							String pathPrefix,
							TagConfiguration udtParentInstanceTagConfig,
							String udtOldestAncestorMetricName,
							boolean isUdtMember,
							boolean cacheOnly,
							boolean sendAllProps) throws Exception {
		logger.trace("Converting Tag: metricManager={} and tagName={}", metricManager.getSparkplugDescriptor(), tagName);

		// Each folder level appends its name to both tagName and pathPrefix, so members keep their
		// full relative path as their metric name.
		if (TagObjectType.Folder.equals(tagConfig.getType())
				&& !"_types_".equals(tagConfig.getName())) {
			// Recursively add the folder contents - ignore "_types_" folder
			tagConfig.getChildren().forEach(config -> {
				try {
					convertTag(providerName,
							StringUtils.join(tagName, "/", config.getName()),
							metricManager,
							config,
							callback,
							timestamp,
							actionTrigger,
							isSparkplugDataMessage,
							StringUtils.join(pathPrefix, "/", tagConfig.getName()),
							udtParentInstanceTagConfig,
							udtOldestAncestorMetricName,
							isUdtMember,
							cacheOnly,
							sendAllProps);
				} catch (Exception e) {
					logger.error("Error attempting to convert folder {}", tagConfig.getName(), e);
				}
			});
		} else {

			// Properties are trimmed and then extended before the exclusion flag is read, so the
			// matcher's changes take effect on the flag too.
			TagUtils.removeUnnecessaryProps(tagConfig);
			TagUtils.removeFilteredProps(tagConfig, propertyMatcher);
			TagUtils.addCustomProps(tagConfig, propertyMatcher);

			// Check for a property that indicates that the tag should be excluded
			Boolean excludeFromPayload = tagConfig.get(ValsaRiaTagProps.ExcludeFromPayload);
			if (excludeFromPayload != null && excludeFromPayload) {
				logger.debug("Ignoring tag because excluded: {}", tagName);
				return;
			}

			// Convert the metric name if needed
			String metricName = null;
			logger.debug("Tag path before metric name: {}", tagConfig.getPath().toStringPartial());
			// An explicit tagName (from folder or UDT recursion) wins over the name mapped from
			// the configuration's partial path.
			metricName = tagName != null ? tagName : metricManager.getMetricName(tagConfig.getPath().toStringPartial());

			if ("_types_".equals(metricName) ) {
				logger.debug("Ignoring _types_ (UDT Data Types) folder in regular metrics");
				return;
			}

			if ("_invalid_".equals(metricName) ) {
				logger.debug("Ignoring _invalid_ folder in regular metrics");
				return;
			}

			// A non-empty prefix is joined to the partial path with "/"; otherwise the partial
			// path is used alone.
			String partialTagPath = pathPrefix != null && !pathPrefix.isEmpty() ?
					StringUtils.join(pathPrefix, "/", tagConfig.getPath().toStringPartial()) :
					tagConfig.getPath().toStringPartial();

			logger.trace("Tag Path for metric: {} is: {}", metricName, partialTagPath);

			// The text before the last occurrence of the metric name is the prefix. For example,
			// "Area/Line/Pump" with metric name "Pump" gives index 10 and prefix "Area/Line/", and
			// provider "default" gives "[default]Area/Line/Pump". If the name is not found, the
			// prefix is empty.
			int slashIndex = partialTagPath.lastIndexOf(metricName);
			String tagPathPrefix = slashIndex != -1 ? partialTagPath.substring(0, slashIndex) : "";
			logger.debug("Tag Path Prefix for the metric '{}' is: {}", metricName, tagPathPrefix);

			String fullTagPathString = StringUtils.join("[", providerName, "]", tagPathPrefix, metricName);
			logger.debug("Full tag path for tag is {}", fullTagPathString);
			TagPath fullTagPath = TagPathParser.parseSafe(fullTagPathString);

			// With no plain Enabled value, the bound value is examined. A "parameter" binding is
			// resolved from the parent UDT instance's Parameters, and a non-Boolean there counts
			// as enabled. A Boolean bound value is used directly. Any other type, or any exception
			// while resolving, counts as enabled.
			Boolean enabled = (Boolean) tagConfig.getOrDefault(WellKnownTagProps.Enabled);
			if (enabled == null) {
				try {
					Object boundEnabled = tagConfig.getBoundOrDefault(WellKnownTagProps.Enabled);
					if (BoundValue.class.isAssignableFrom(boundEnabled.getClass())) {
						logger.trace("Bound Value for Enabled in {}: {}", fullTagPath, tagConfig.getBoundValue(WellKnownTagProps.Enabled));
						if ("parameter".equals(((BoundValue) boundEnabled).getBindType())) {
							BoundPropertySet bps = (BoundPropertySet) udtParentInstanceTagConfig.getOrDefault(WellKnownTagProps.Parameters);
							Object enabledObject = bps.getBoundOrDefault(WellKnownTagProps.Enabled);

							if (Boolean.class.isAssignableFrom(enabledObject.getClass())) {
								enabled = (Boolean) enabledObject;
								logger.debug("Setting enabled to {} for {}", enabled, fullTagPath);
							} else {
								logger.error("Failed to get the enabled status of {} - assuming it is true", fullTagPath);
								enabled = true;
							}
						}
					} else if (Boolean.class.isAssignableFrom(boundEnabled.getClass())) {
						enabled = (Boolean) boundEnabled;
						logger.debug("Bound Boolean Value for Enabled in {}: {}", fullTagPath, enabled);
					} else {
						logger.error("Failed to get enabled status of {} from bound value of type '{}' - assuming it is enabled", fullTagPath, boundEnabled.getClass());
						enabled = true;
					}
				} catch (Exception e) {
					logger.error("Failed to get enabled status of {} - assuming it is enabled", fullTagPath, e);
					enabled = true;
				}
			}

			// Add this tag to the disabled tag cache if necessary
			if (!enabled) {
				DisabledTagCache.getInstance(agent.getName()).tagDisabled(fullTagPath);
			} else { // If this is enabled, remove it from the removal cache if it's a disabled tag
				DisabledTagCache.getInstance(agent.getName()).tagEnabled(fullTagPath, new Date());
			}

			// Set the default value if needed
			TagUtils.readAndSetTagValue(getContext(),
					BirthValueMap.getInstance(agent.getName()),
					tagConfig,
					TagPathParser.parseSafe(providerName, StringUtils.join(tagPathPrefix, metricName)));

			// A converted UDT member with no DataType of its own may bind DataType to a UDT
			// parameter. The parameter name is read from the binding, and its value is looked up
			// in the parent instance's parameters.
			if (tagConfig.get(WellKnownTagProps.DataType) == null && isConvertUdts() && isUdtMember) {
				try {
					if (tagConfig.getBoundProperties() != null) {
						for (Property<?> boundProp : tagConfig.getBoundProperties()) {
							if (boundProp.getName().equals(WellKnownTagProps.DataType.getName())
									&& udtParentInstanceTagConfig.getProperties() != null) {
								String bindingName = tagConfig.getBoundValue(boundProp).getBinding();

								// The binding is in curly braces like: {TestProcessDoubleBool}
								bindingName = bindingName.substring(1, bindingName.length() - 1);
								logger.debug("Looking for DataType binding name: {}", bindingName);

								BoundExtendedPropertySet udtParameters = (BoundExtendedPropertySet) udtParentInstanceTagConfig.get(
										new BasicProperty<>("parameters", BoundPropertySet.class));

								if (udtParameters != null) {
									BoundPropertySet localSet = (BoundPropertySet) udtParameters.getLocal();
									BoundPropertySet parentSet = (BoundPropertySet) udtParameters.getParent();
									Property<Object> dataTypeProp = new BasicProperty(bindingName, String.class);

									// A local parameter takes precedence over one inherited from
									// the parent definition.
									if (localSet != null && localSet.contains(dataTypeProp)) {
										logger.debug("Attempting to find local bound DataType parameter property");
										setDataTypeFromParameter(tagConfig, localSet, bindingName);
									} else if (parentSet != null && parentSet.contains(dataTypeProp)) {
										logger.debug("Attempting to find parent bound DataType parameter property");
										setDataTypeFromParameter(tagConfig, parentSet, bindingName);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					logger.error("Failed to find the DataType for the UDT member", ex);
				}
			}

			String udtParentName = null;
			// For UDT members, the parent instance's TypeId is passed to tagToMetric as the UDT
			// parent name.
			if (isUdtMember) {
				udtParentName = udtParentInstanceTagConfig.getOrDefault(WellKnownTagProps.TypeId);
			}

			// Convert the Tag to a Metric
			Metric metric = null;

			// A tag whose type cannot be represented is left out of the payload and out of every
			// cache below.
			try {
			metric =
					SparkplugUtils.tagToMetric(
							getContext(),
							providerName,
							tagPathPrefix,
							udtParentName,
							udtParentInstanceTagConfig,
							metricName,
							tagConfig,
							propertyMatcher,
							sendAllProps);
			} catch (SparkplugInvalidTypeException e) {
				logger.error("Failed to convert tag '{}' - omitting from payload",  metricName);
				return;
			}

			// The metric type is used only for the timestamp debug log.
			TimestampLogger.MetricType metricType = null;
			if (isUdtMember) {
				metricType = TimestampLogger.MetricType.UDT_MEMBER;
			} else if (tagConfig.getType() == TagObjectType.UdtInstance) {
				metricType = TimestampLogger.MetricType.UDT_PARENT;
			} else {
				metricType = TimestampLogger.MetricType.NON_UDT;
			}
			TimestampLogger.logDebug("AgentEdgeNode.convertTag", metric, metricType, timestamp);
			// Every birth metric gets the shared birth timestamp passed in, not the tag's own
			// value time.
			metric.setTimestamp(timestamp);

			logger.trace("Converting Tag - Metric Name: {} with value: {}", metricName,
					tagConfig.get(WellKnownTagProps.Value));

			logger.trace("Loading quality for [{}]{}", providerName, metricManager.getPartialTagPath(metricName));

			// Unlike data messages, births write Quality even when it is Good, whenever the
			// configuration holds a value. The property set is expected to exist after
			// tagToMetric.
			if (tagConfig.get(WellKnownTagProps.Value) != null) {
				QualityCode qualityCode = ((QualifiedValue)tagConfig.get(WellKnownTagProps.Value)).getQuality();
				logger.trace("Value isn't null for {} - setting the quality to {}", metricManager.getPartialTagPath(metricName), new PropertyValue(PropertyDataType.Int32, qualityCode.getCode()));
				metric.getProperties().setProperty("Quality", new PropertyValue(PropertyDataType.Int32, qualityCode.getCode()));
				if (includeQualityContext) {
					metric.getProperties().setProperty("qualityContext", new PropertyValue(PropertyDataType.String, qualityCode.toString()));
				}
			} else {
				logger.trace("Value is null for {} - not setting the quality", metricManager.getPartialTagPath(metricName));
			}

			// See if there is a custom datatype set
			DataType dataType = (DataType) tagConfig.getOrDefault(WellKnownTagProps.DataType);
			logger.trace("For '{}' - adding DataType: {}", metricName, dataType);

			// Set the store and forward value if needed
			Boolean storeForwardBoolean = tagConfig.get(ValsaRiaTagProps.StoreAndForward);
			StoreForwardEnabled storeForwardEnabled = null;
			if (storeForwardBoolean == null) {
				storeForwardEnabled = StoreForwardEnabled.DEFAULT;
			} else if (storeForwardBoolean) {
				storeForwardEnabled = StoreForwardEnabled.TRUE;
			} else {
				storeForwardEnabled = StoreForwardEnabled.FALSE;
			}
			logger.trace("For '{}' - adding StoreAndForward: {}", metricName, storeForwardEnabled);

			// With numeric aliases, an existing alias for the metric is reused, or a new one is
			// generated, while holding the alias lock. A converted UDT instance root gets an alias
			// but it is not stored. In data messages the metric carries only the alias, because
			// the name is set to null.
			if (useAliases()) {
				// Check for an existing alias and add or update the cache as needed
				Alias<Long> alias = null;
				synchronized (getAliasLock()) {
					alias = super.getAlias(metricManager.getSparkplugDescriptor(), metricName);
					if (alias == null) {
						if (isSparkplugDataMessage) {
							logger.warn("Alias not found for metric {} while publishing DATA message, generating new",
									metricName);
						}
						alias = generateNextAlias();
						logger.debug("Generated alias={} for {} - {}", alias, metricManager.getSparkplugDescriptor(),
								metricName);
					}

					if (isConvertUdts() && tagConfig.getType() == TagObjectType.UdtInstance) {
						logger.debug("Not adding alias for UDT instance root when converting tags for {}",
								fullTagPathString);
					} else {
						super.addAlias(metricManager.getSparkplugDescriptor(), metricName, alias);
					}
				}

				logger.trace("Metric name and alias while convertTag: {}/{} for path: {}", metricName, alias,
						fullTagPathString);

				// Cache the tag path on the metric manager
				String tmpMetricName = isSparkplugDataMessage ? null : metricName;

				if (isConvertUdts() && tagConfig.getType() == TagObjectType.UdtInstance) {
					logger.debug("Not adding UDT instance root to cache when converting tags for {}",
							fullTagPathString);
				} else {
					logger.trace("Caching metric fullTagPath={}", fullTagPathString);

					metricManager.addMetric(new MetricContext(
							tmpMetricName, // If it's a data message set it to null because only the alias needs to be
							// included in the payload
							SparkplugUtils.toMetricDataType(dataType), storeForwardEnabled, providerName, tagPathPrefix, isUdtMember, udtOldestAncestorMetricName, null));

					// Returning here skips both the tag manager registration and the callback, so
					// a shutting-down agent adds no further metrics to the payload.
					if (agent != null && agent.isShutdown()) {
						logger.debug("Agent is shutdown - not handling tag change for {}", tagName);
						return;
					}

					if (agent == null || agent.getSparkplugTagManager() == null) {
						logger.warn("Failed to find the agent and Sparkplug tag manager when using aliases for {} - {}", metricManager.getEdgeNodeDescriptor(), agent == null ? "Agent is null" : "SparkplugTagManager is null");

						if (agent != null) {
							logger.warn("\tAgent Name: {}: {}", agent, agent.getName());
							logger.warn("\tAgent startup in progress? {}", agent.isStartupInProgress());
							logger.warn("\tAgent is shutdown?={}", agent.isShutdown());
							logger.warn("\tAgent TotalStartupDelay={}", agent.getTotalStartupDelay());
						} else {
							logger.warn("\tAgent is null");
						}
						return;
					}
					agent.getSparkplugTagManager().addTag(fullTagPathString, new SparkplugTagInfo(metricManager.getEdgeNodeDescriptor(),
							metricManager.getDeviceId(),
							metricName,
							tagConfig.getPath(),
							tagConfig.getType(),
							tagConfig.get(WellKnownTagProps.TypeId),
							tagConfig.getOrDefault(WellKnownTagProps.DataType),
							tagConfig.get(ValsaRiaTagProps.TagEventTracer), tagConfig));

					// Converted or optimized UDT members are recorded under their oldest UDT
					// ancestor, so a change to the ancestor can find every flattened member.
					if ((isConvertUdts() || isOptimizeUdts()) && isUdtMember ) { // only cache UDT members when converting or optimizing UDTs
						String udtInstanceFullTagPath = udtParentInstanceTagConfig.getPath().toStringFull();

						if (udtInstanceFullTagPath != null) {
							logger.debug("Caching UDT member while converting UDTs '{}' with fullPath={} to {}", metricName, fullTagPathString,
									udtOldestAncestorMetricName);
							metricManager.addConvertedUdtInstanceMember(udtOldestAncestorMetricName, metricName);
						} else {
							logger.warn("Unable to cache converted UDT metric metricName={}, udtInstanceFullTagPath={}", metricName, udtInstanceFullTagPath);
						}
					}
				}
				// The alias is set in every case that reaches here, because a missing one was
				// generated above.
				metric.setName(tmpMetricName);
				metric.setAlias(alias.get());

			} else if (useStringAliases()) {
				String stringAlias = getStringAlias(metricManager.getSparkplugDescriptor(), metricName);
				if (stringAlias == null) {
					// Convert the string according to the character conversions then add to alias map
					stringAlias = StringConversionUtils.applyConversion(metricName, agent.getCharacterConversions(), true, metricManager.getSparkplugDescriptor());
					logger.debug("Generating new stringAlias: Metric name and string alias while convertTag: "
									+ "metricName={} and stringAlias={} for path: {}",
							metricName, stringAlias, fullTagPathString);

					if (isConvertUdts() && tagConfig.getType() == TagObjectType.UdtInstance) {
						logger.debug("Not adding string alias for UDT instance root when converting tags for {}",
								fullTagPathString);
					} else {
						addStringAlias(metricManager.getSparkplugDescriptor(), metricName, stringAlias);
					}
				} else {
					logger.trace("Using existing stringAlias: Metric name and string alias while convertTag: "
									+ "metricName={} and stringAlias={} for path: {}",
							metricName, stringAlias, fullTagPathString);
				}
				// Cache the tag path on the metric manager
				if (isConvertUdts() && tagConfig.getType() == TagObjectType.UdtInstance) {
					logger.debug("Not adding UDT instance root to cache when converting tags for {}",
							fullTagPathString);
				} else {
					logger.debug("Caching metric with fullTagPath={}, original metricName={} and stringAlias={}", fullTagPathString,
							metricName, stringAlias);

					metricManager.addMetric(new MetricContext(metricName, SparkplugUtils.toMetricDataType(dataType),
							storeForwardEnabled, providerName, tagPathPrefix, isUdtMember, udtOldestAncestorMetricName, stringAlias));

					if (agent != null && agent.isShutdown()) {
						logger.debug("Agent is shutdown - not handling tag change for {}", tagName);
						return;
					}

					if (agent == null || agent.getSparkplugTagManager() == null) {
						logger.warn("Failed to find the agent and Sparkplug tag manager when using string aliases for {} - {}", metricManager.getEdgeNodeDescriptor(), agent == null ? "Agent is null" : "SparkplugTagManager is null");

						if (agent != null) {
							logger.warn("\tAgent Name: {}: {}", agent, agent.getName());
							logger.warn("\tAgent startup in progress? {}", agent.isStartupInProgress());
							logger.warn("\tAgent is shutdown?={}", agent.isShutdown());
							logger.warn("\tAgent TotalStartupDelay={}", agent.getTotalStartupDelay());
						} else {
							logger.warn("\tAgent is null");
						}
						return;
					}
					agent.getSparkplugTagManager().addTag(fullTagPathString, new SparkplugTagInfo(metricManager.getEdgeNodeDescriptor(),
							metricManager.getDeviceId(),
							metricName,
							tagConfig.getPath(),
							tagConfig.getType(),
							tagConfig.get(WellKnownTagProps.TypeId),
							tagConfig.getOrDefault(WellKnownTagProps.DataType),
							tagConfig.get(ValsaRiaTagProps.TagEventTracer), tagConfig));

					if ((isConvertUdts() || isOptimizeUdts()) && isUdtMember ) { // only cache UDT members when converting or optimizing UDTs
						String udtInstanceFullTagPath = udtParentInstanceTagConfig.getPath().toStringFull();

						if (udtInstanceFullTagPath != null) {
							logger.debug("Caching UDT member while converting UDTs '{}' with fullPath={} to {}", metricName, fullTagPathString,
									udtOldestAncestorMetricName);
							metricManager.addConvertedUdtInstanceMember(udtOldestAncestorMetricName, metricName);
						} else {
							logger.warn("Unable to cache converted UDT metric metricName={}, udtInstanceFullTagPath={}", metricName, udtInstanceFullTagPath);
						}
					}
				}

				logger.debug("Overriding metric name using string alias of '{}' for original metricName={}", stringAlias, metricName);
				metric.setName(stringAlias);
			} else {
				logger.trace("Metric name while convertTag: {} for path: {}", metricName, fullTagPathString);
				if (isConvertUdts() && tagConfig.getType() == TagObjectType.UdtInstance) {
					logger.debug("Not adding UDT instance root to cache when converting tags for {}",
							fullTagPathString);

					// UDT instances are always added to the Sparkplug tag manager
					agent.getSparkplugTagManager().addTag(fullTagPathString, new SparkplugTagInfo(metricManager.getEdgeNodeDescriptor(),
							metricManager.getDeviceId(),
							metricName,
							tagConfig.getPath(),
							tagConfig.getType(),
							tagConfig.get(WellKnownTagProps.TypeId),
							tagConfig.getOrDefault(WellKnownTagProps.DataType),
							tagConfig.get(ValsaRiaTagProps.TagEventTracer), tagConfig));
				} else {
					logger.trace("Caching metric fullTagPath={}", fullTagPathString);

					// Cache the tag path for lookups when data is received
					metricManager.addMetric(new MetricContext(metricName, SparkplugUtils.toMetricDataType(dataType),
							storeForwardEnabled, providerName, tagPathPrefix, isUdtMember, udtOldestAncestorMetricName, null));

					if (agent != null && agent.isShutdown()) {
						logger.debug("Agent is shutdown - not handling tag change for {}", tagName);
						return;
					}

					if (agent == null || agent.getSparkplugTagManager() == null) {
						logger.warn("Failed to find the agent and Sparkplug tag manager when not using aliases for {} - {}", metricManager.getEdgeNodeDescriptor(), agent == null ? "Agent is null" : "SparkplugTagManager is null");

						if (agent != null) {
							logger.warn("\tAgent Name: {}: {}", agent, agent.getName());
							logger.warn("\tAgent startup in progress? {}", agent.isStartupInProgress());
							logger.warn("\tAgent is shutdown?={}", agent.isShutdown());
							logger.warn("\tAgent TotalStartupDelay={}", agent.getTotalStartupDelay());
						} else {
							logger.warn("\tAgent is null");
						}
						return;
					}
					agent.getSparkplugTagManager().addTag(fullTagPathString, new SparkplugTagInfo(metricManager.getEdgeNodeDescriptor(),
							metricManager.getDeviceId(),
							metricName,
							tagConfig.getPath(),
							tagConfig.getType(),
							tagConfig.get(WellKnownTagProps.TypeId),
							tagConfig.getOrDefault(WellKnownTagProps.DataType),
							tagConfig.get(ValsaRiaTagProps.TagEventTracer), tagConfig));

					if ((isConvertUdts() || isOptimizeUdts()) && isUdtMember ) { // only cache UDT members when converting or optimizing UDTs
						String udtInstanceFullTagPath = udtParentInstanceTagConfig.getPath().toStringFull();

						if (udtInstanceFullTagPath != null) {
							logger.debug("Caching UDT member while converting UDTs '{}' with fullPath={} to {}", metricName, fullTagPathString,
									udtOldestAncestorMetricName);
							metricManager.addConvertedUdtInstanceMember(udtOldestAncestorMetricName, metricName);
						} else {
							logger.warn("Unable to cache converted UDT metric metricName={}, udtInstanceFullTagPath={}", metricName, udtInstanceFullTagPath);
						}
					}
				}
			}

			// A UDT instance expands its members before it is published.
			boolean isUdt = tagConfig.getType() == TagObjectType.UdtInstance;

			if (isUdt) {
				metricName = metric.getName();

				// The exclusion check covers the instance's own flag and the flag of its UDT
				// definition.
				if (isExcludedFromPayload(metric)) {
					logger.warn("The {} metric is excluded from payload", metricName);
					return;
				}

				String parentName = metricName;
				String typeId = tagConfig.get(WellKnownTagProps.TypeId);

				// Members are only cached unless UDTs are converted or optimized
				boolean membersCacheOnly = !isConvertUdts() && !isOptimizeUdts();

				// The top-level UDT name passes down unchanged through nested instances, so every
				// member at any depth points to the same oldest ancestor.
				String nextUdtParentMetricName = udtOldestAncestorMetricName != null ?
						udtOldestAncestorMetricName : metricName;

				List<? extends TagConfiguration> memberConfigs = tagConfig.getChildren();
				// With no child configurations loaded, member configurations are built from the
				// UDT definition for this typeId. Otherwise the loaded children are converted with
				// their full member name and the instance path as prefix.
				if (memberConfigs == null || memberConfigs.isEmpty()) {

					// Recursively add the UDT members
					getMemberTagConfigurations(typeId,
							providerName,
							metricManager.getPath(metricName),
							metricName,
							null)
							.forEach(config -> {
						String memberTagName = StringUtils.join(parentName, "/", config.getName());
						try {
							logger.trace("Converting tag {}", memberTagName);

							convertTag(providerName,
									metricManager,
									config,
									callback,
									timestamp,
									actionTrigger,
									isSparkplugDataMessage,
									null,
									tagConfig,
									nextUdtParentMetricName,
									true,
									membersCacheOnly,
									sendAllProps);
						} catch(Exception ex){
							logger.error("Error adding Member Tag of UDT: {}", memberTagName, ex);
						}
					});
				} else {
					// Recursively add the UDT members
					memberConfigs.forEach(config -> {
						String memberTagName = StringUtils.join(parentName, "/", config.getName());
						try {
							logger.trace("Converting member tag {}", memberTagName);

							convertTag(providerName,
									memberTagName, // set the member tag name to the full path
									metricManager,
									config,
									callback,
									timestamp,
									actionTrigger,
									isSparkplugDataMessage,
									partialTagPath,
									tagConfig,
									nextUdtParentMetricName,
									true,
									membersCacheOnly,
									sendAllProps);
						} catch(Exception ex){
							logger.error("Error adding Member Tag of UDT: {}", memberTagName, ex);
						}
					});
				}

				// Converted UDTs, and optimized UDTs in data messages, are not published as a UDT instance metric
				if (isConvertUdts() || isOptimizeUdts() && isSparkplugDataMessage) {
					return;
				}

				// Create the UDT instance calling addMetric()
				logger.trace("Converting Tag '{}' - This is a UDT instance of type: {}",
						tagConfig.getPath(), typeId);

				// Add all of the members of the UDT to the instance
				metric = addUdtInstanceMembers(providerName,
						tagConfig,
						metric,
						typeId, // templateRef
						metricManager.getPath(metricName), //path
						metricName, // UDT Name
						null, // member match
						false,
						null,
						metricManager,
						null, //namePrefix
						false,
						null,
						false, storeForwardEnabled,
						sendAllProps);

				// The filled Template is wrapped in a TemplateMap before being recorded and sent.
				handleTemplateMetricConversion(metric);
				logger.trace("Converted UDT Tag '{}' to Metric: {}", tagConfig.getPath(), metric);

				// Records that metricName is an instance of typeId, which isThereUdtInstance and
				// the UDT removal paths rely on.
				metricManager.addUdtInstanceMetricName(metricName, typeId);
			}

			// Do not add optimized UDT members outside of data messages, or cache-only metrics
			if (cacheOnly || (!isSparkplugDataMessage && !isConvertUdts() && isOptimizeUdts() && isUdtMember)) {
				return;
			}

			// Add to the current payload
			callback.onMetric(getEdgeNodeDescriptor(), metricManager.getSparkplugDescriptor(), metricName, metric);
		}
	}

	/**
	 * Checks the metric's own exclusion flag, then, for a template metric, the flag on the first
	 * UDT definition whose name equals its template reference. Other metrics return false.
	 */
	private boolean isExcludedFromPayload(Metric metric) {
		if (SparkplugUtils.isExcludedFromPayload(metric)) {
			return true;
		}

		boolean excludeFromPayload = false;
		if (metric.getDataType().equals(MetricDataType.Template)) {
			Template template = (Template) metric.getValue();
			for (Metric udtDefMetric: getUdtDefMetrics()) {
				if (udtDefMetric.getName().equals(template.getTemplateRef())) {
					excludeFromPayload = SparkplugUtils.isExcludedFromPayload(udtDefMetric);
					break;
				}
			}
		}

		return excludeFromPayload;
	}

	/**
	 * Scans the parameter set for paramName and sets the tag's DataType from it. An Integer
	 * parameter is read as a DataType code, and a String parameter is parsed by name. Other
	 * parameter types are logged. The scan does not stop at the first match.
	 */
	private void setDataTypeFromParameter(TagConfiguration tagConfig, BoundPropertySet propSet, String paramName) {
		for (com.inductiveautomation.ignition.common.config.PropertyValue propValue : propSet) {
			if (propValue.getProperty().getName().equals(paramName)) {
				logger.debug("Found DataType parameter property: {}={}", propValue.getProperty(), propValue.getValue());

				// Set the DataType now that we found it
				if (propValue.getValue() instanceof ParameterValue) {
					ParameterValue paramValue = (ParameterValue) propValue.getValue();
					switch (paramValue.getDatatype()) {
						case Integer:
							tagConfig.set(WellKnownTagProps.DataType,
									DataType.fromIntValue((Integer) paramValue.getValue()));
							break;
						case String:
							tagConfig.set(WellKnownTagProps.DataType,
									TypeUtils.getDataTypeFromString(paramValue.getValue().toString()));
							break;
						default:
							logger.error("Error setting DataType from parameter {} with unexpected datatype",
									paramValue.getDatatype());
					}
				} else {
					logger.error("Error setting DataType from property {} with unexpected type", propValue.getValue().getClass());
				}
			}
		}
	}

	/**
	 * Fills a UDT instance metric's template with one member metric per name listed in
	 * getUdtDefMemberNames for typeId. Members can be limited to those matching memberMatch. Each
	 * member's configuration is read from the tag provider, trimmed, given a value and quality,
	 * and converted. Nested instances are filled recursively, and each member is also registered
	 * in the SparkplugTagManager. With no member list for typeId, the metric comes back unchanged.
	 */
	private Metric addUdtInstanceMembers(String providerName,
										 TagConfiguration udtParentInstanceTagConfig,
										 Metric metric,
										 String typeId,
										 String path,
										 String name, // Dynamic UDT name from the path
										 String memberMatch, // match of which specific member is changing if changing
										 boolean removed,
										 QualifiedValue qualifiedValue,
										 MetricManager metricManager,
										 String namePrefix,
										 boolean removeNonCriticalProps,
										 AgentEventTrackerContext agentEventTrackerContext,
										 boolean isDataMessage,
										 StoreForwardEnabled storeForwardEnabled,
										 boolean sendAllProps)
			throws Exception {

		// Forcing the Template type lets the value be cast and filled even if tagToMetric chose
		// another type.
		metric.setDataType(MetricDataType.Template);
		Template template = (Template) metric.getValue();

		// Check if there is an existing definition
		if (getUdtDefMemberNames() != null && !getUdtDefMemberNames().isEmpty()) {

			logger.debug("addUdtInstanceMembers - getUdtDefMemberNames(): {} with typeId: {}", getUdtDefMemberNames(), typeId);

			List<String> memberNames = getUdtDefMemberNames().get(typeId);

			if (memberNames != null && !memberNames.isEmpty()) {
				for (String memberName : memberNames) {
					// path is joined to name without a separator, so it is expected to end in "/",
					// as the recursive call's newPath does. For example, path "Area/", name
					// "Pump1" and member "Speed" give udtPath "Area/Pump1", memberPath
					// "Area/Pump1/Speed" and relative path "Pump1/Speed".
					String udtPath = path != null && !path.trim().isEmpty() ?
							StringUtils.join(path, name) : name;
					String memberPath = StringUtils.join(udtPath, "/", memberName);

					String memberRelativePath = StringUtils.join(name, "/", memberName);

					logger.trace("MemberMatch: {}", memberMatch);
					logger.trace("name: {}", name);
					logger.trace("memberName: {}", memberName);
					logger.trace("path: {}", path);
					logger.trace("pathToUdt: {}", udtPath);
					logger.trace("pathToMember: {}", memberPath);
					logger.trace("memberRelativePath: {}", memberRelativePath);

					try {
						// A null match takes every member. Otherwise the member is taken when the
						// match equals its relative path or lies below it. For example,
						// "Pump1/Motor/Amps" takes "Pump1/Motor" because it starts with
						// "Pump1/Motor/", but skips "Pump1/Speed".
						if (memberMatch == null ||
								memberMatch.equals(memberRelativePath) ||
								memberMatch.startsWith(StringUtils.join(memberRelativePath, "/"))) {
							if (memberMatch != null) {
								logger.trace("Matching enabled - MATCH");
							} else {
								logger.trace("Matching disabled");
							}

							agentEventTrackerManager.addEvent(agentEventTrackerContext, StringUtils.join(
									"Adding member metric ",
									memberName, " and fetching tag configs"));

							TagPath parentTagPath =
									TagPathParser.parse(providerName, memberPath).getParentPath();
							parentTagPath.toStringPartial();
							// The parent's configuration is cached in SimpleTagConfigCache so
							// later members and events of the same instance avoid another provider
							// read.
							SimpleTagConfig parentSimpleTagConfig =
									SimpleTagConfigCache.getInstance().getTagConfiguration(
											providerName,
											parentTagPath);

							if (parentSimpleTagConfig == null) {
								TagConfiguration parentTagConfig =
										TagUtils.getTagConfiguration(getContext(),
										providerName,
										TagPathParser.parse(providerName, memberPath).getParentPath());
								if (parentTagConfig != null) {
									parentSimpleTagConfig = new SimpleTagConfig(
											parentTagConfig.getPath(),
											parentTagConfig.getName(),
											parentTagConfig.getType(),
											parentTagConfig.getOrDefault(WellKnownTagProps.DataType),
											parentTagConfig.isNew(),
											parentTagConfig.getOrDefault(WellKnownTagProps.HistoryEnabled),
											parentTagConfig.getOrDefault(WellKnownTagProps.HistoryProvider));
									SimpleTagConfigCache.getInstance().addTagConfiguration(providerName, parentTagPath, parentSimpleTagConfig);
								}
							}

							TagConfiguration tagConfig =
									TagUtils.getTagConfiguration(getContext(), providerName, TagPathParser.parse(providerName, memberPath));

							// A member is added only when both its own configuration and its
							// parent's were found; otherwise it is logged and skipped.
							if (parentSimpleTagConfig != null && tagConfig != null) {
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "\tGot tag configs");
								logger.trace("Adding UDT instance member tag: {}", memberPath);

								// Set the default value if needed
								TagUtils.readAndSetTagValue(getContext(),
										BirthValueMap.getInstance(agent.getName()),
										tagConfig,
										TagPathParser.parseSafe(providerName, memberPath));

								agentEventTrackerManager.addEvent(agentEventTrackerContext,
										"\tFinished setting value");

								// Data messages strip all properties. TagEventTracer is restored
								// because event tracing is looked up from the registered tag info.
								if (isDataMessage) {
									Boolean tagEventTracer = tagConfig.get(ValsaRiaTagProps.TagEventTracer);

									TagUtils.removeAllProps(tagConfig);

									if (tagEventTracer != null && tagEventTracer) {
										tagConfig.set(ValsaRiaTagProps.TagEventTracer, tagEventTracer);
									}

									agentEventTrackerManager.addEvent(agentEventTrackerContext,
											"\tFinished removing all props");
								} else {
									// Remove or add properties per configuration
									TagUtils.removeUnnecessaryProps(tagConfig);
									agentEventTrackerManager.addEvent(agentEventTrackerContext,
											"\tFinished handling unnecessary props");
									TagUtils.removeFilteredProps(tagConfig, propertyMatcher);
									agentEventTrackerManager.addEvent(agentEventTrackerContext,
											"\tFinished handling filtered props");
									TagUtils.addCustomProps(tagConfig, propertyMatcher);
									agentEventTrackerManager.addEvent(agentEventTrackerContext,
											"\tFinished handling custom props");

									TagPath fullTagPath = TagPathParser.parseSafe(providerName, memberPath);

									// Add this tag to the disabled tag cache if necessary
									Boolean enabled = (Boolean) tagConfig.getOrDefault(WellKnownTagProps.Enabled);
									if (enabled != null && !enabled) {
										DisabledTagCache.getInstance(agent.getName()).tagDisabled(fullTagPath);
									} else { // If this is enabled, remove it from the removal cache if it's a disabled tag
										DisabledTagCache.getInstance(agent.getName()).tagEnabled(fullTagPath, new Date());
									}
								}

								// Set the initial value if it is provided
								if (qualifiedValue != null) {
									logger.trace("Setting qualified value to {}",
											qualifiedValue);
									tagConfig.set(WellKnownTagProps.Value, qualifiedValue);
								}

								// When set, tagToMetric below receives a "*" matcher instead of
								// the configured one.
								if (removeNonCriticalProps) {
									logger.trace("Removing all non-critical props using wildcard property matcher");
								} else {
									logger.trace("Not removing all non-critical props");
								}

								agentEventTrackerManager.addEvent(agentEventTrackerContext, "\tConverting tag to metric");
								Metric memberMetric = null;

								try {
								memberMetric = SparkplugUtils.tagToMetric(
										getContext(),
										providerName,
										path,
										typeId,
										udtParentInstanceTagConfig,
										memberName,
										tagConfig,
										removeNonCriticalProps ? PropertyMatcher.parseOrDefault("*") : propertyMatcher,
										sendAllProps);
								} catch (SparkplugInvalidTypeException e) {
									logger.error("Failed to add member tag '{}' - omitting from template",  memberName);
									continue;
								}

								memberMetric.setName(memberName);
								logger.trace("Setting UDT member metric timestamp to {} for {} with value {}", metric.getTimestamp().getTime(), memberName, metric.getValue());
								TimestampLogger.logDebug("AgentEdgeNode.addUdtInstanceMembers", memberMetric, TimestampLogger.MetricType.UDT_MEMBER, memberMetric.getTimestamp());
								// Members take the parent metric's timestamp so every member of
								// one instance carries the same time.
								memberMetric.setTimestamp(metric.getTimestamp());
								agentEventTrackerManager.addEvent(agentEventTrackerContext,
										"\tDone converting tag to metric");

								if (tagConfig.getType() == TagObjectType.UdtInstance) {
									agentEventTrackerManager.addEvent(agentEventTrackerContext,
											"\tRecursively adding metrics");

									// Add all of the members of the UDT to the instance
									String memberTypeId = tagConfig.get(WellKnownTagProps.TypeId);
									logger.trace("This is a UDT instance: {} of type {}", memberMetric.getName(),
											memberTypeId);

									// Need to pull off the part or path of the match that corresponds to this UDT
									String newMatch =
											(memberMatch != null && name != null ? memberMatch.substring(name.length() + 1) :
													null);

									String newPath = StringUtils.join(udtPath, "/");
									// The prefix collects the instance names above the current
									// level: null becomes "Pump1", then "Pump1/Motor" one level
									// down.
									String newNamePrefix = (namePrefix == null ? name : StringUtils.join(namePrefix, "/", name));

									// Call self for UDT hierarchy
									memberMetric = addUdtInstanceMembers(providerName,
											tagConfig,
											memberMetric,
											memberTypeId, // templateRef
											newPath, //path
											memberMetric.getName(), // UDT Name
											newMatch, // member match relative to this UDT
											removed,
											qualifiedValue,
											metricManager,
											newNamePrefix,
											removeNonCriticalProps,
											agentEventTrackerContext,
											isDataMessage,
											storeForwardEnabled,
											sendAllProps);

									handleTemplateMetricConversion(memberMetric);
									agentEventTrackerManager.addEvent(agentEventTrackerContext,
											"\tDone recursively adding metrics");
								}

								// Set the metric quality accordingly
								if (removed) {
									PropertySet propertySet = memberMetric.getProperties();
									if (propertySet == null) {
										propertySet = new PropertySet();
										memberMetric.setProperties(propertySet);
									}

									logger.debug("Member metric tag {} was removed - setting quality to STALE",
											metricManager.getPartialTagPath(memberName));
									memberMetric.getProperties().setProperty("Quality", new PropertyValue(
											PropertyDataType.Int32, QualityCode.Bad_Stale.getCode()));
									if (includeQualityContext) {
										memberMetric.getProperties()
												.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, QualityCode.Bad_Stale.toString()));
									}
								} else if (tagConfig.get(WellKnownTagProps.Value) != null) {
									QualityCode qualityCode = ((QualifiedValue) tagConfig.get(WellKnownTagProps.Value)).getQuality();
									if (qualityCode.getCode() == QualityCode.Good.getCode()) {
										logger.trace("Not including quality of member metric because it is good for {}",
												metricManager.getPartialTagPath(memberName));
									} else {
										logger.debug("Setting quality of member metric tag {} to {}", metricManager.getPartialTagPath(memberName), qualityCode);
										memberMetric.getProperties().setProperty("Quality",
												new PropertyValue(PropertyDataType.Int32, qualityCode.getCode()));
										if (includeQualityContext) {
											memberMetric.getProperties()
													.setProperty("qualityContext", new PropertyValue(PropertyDataType.String, qualityCode.toString()));
										}
									}
								} else {
									logger.debug("Value is null for member metric {} - not setting the quality", metricManager.getPartialTagPath(memberName));
								}

								agentEventTrackerManager.addEvent(agentEventTrackerContext,
										"\tAdding to the SparkplugTagManager for later lookup");
								String fullTagPath = StringUtils.join("[", providerName, "]", memberPath);

								// The registered metric name includes the ancestor instances. For
								// example, prefix "Pump1" and relative path "Motor/Amps" register
								// "Pump1/Motor/Amps".
								String metricName = namePrefix == null ? memberRelativePath : StringUtils.join(namePrefix, "/", memberRelativePath);

								// Cache the complete member path for later lookups
								agent.getSparkplugTagManager().addTag(fullTagPath, new SparkplugTagInfo(metricManager.getEdgeNodeDescriptor(),
										metricManager.getDeviceId(),
										metricName,
										tagConfig.getPath(),
										tagConfig.getType(),
										tagConfig.get(WellKnownTagProps.TypeId),
										tagConfig.getOrDefault(WellKnownTagProps.DataType),
										tagConfig.get(ValsaRiaTagProps.TagEventTracer), tagConfig));
								agentEventTrackerManager.addEvent(agentEventTrackerContext,
										"\tDone adding to the SparkplugTagManager for later lookup");

								logger.trace(
										"addUdtInstanceMembers() - adding '{}' to '{}'\n\tUDT parent={}\n\tmemberPath={}",
										memberMetric.getName(), metric.getName(), udtParentInstanceTagConfig.getPath(),
										fullTagPath);
								template.addMetric(memberMetric);
								agentEventTrackerManager.addEvent(agentEventTrackerContext,
										StringUtils.join("Done adding member metric ", memberName));

							} else {
								logger.error(
										"Error while adding UDT instance member: {}, parentSimpleTagConfig={}, simpleTagConfig={}",
										memberName, parentSimpleTagConfig, tagConfig);
							}
						} else {
							logger.trace("Matching enabled - NOT MATCH");
						}
					} catch (Exception ex) {
						logger.warn("Failed to add UDT instance member tag", ex);
					}
				}
				logger.trace("Metric: {}", metric);
				return metric;
			} else {
				// A typeId with no member list leaves the template as it was; the error text asks
				// for an exact match with the parent data type name.
				logger.error(
						"No UDT instance members of typeId '{}' for {}. Ensure the typeId for this instance exactly matches the Parent Data Type.",
						typeId, metric.getName());
				return metric;
			}
		} else {
			logger.trace("No matching UDT definition");
			return metric;
		}
	}

	// Build a data metric for sending to the data topic using the cached birth metric
	private Metric buildUdtDataMetric(String metricPath, String cachedBirthMetricName, TemplateMap cachedBirthTemplateMap, AgentTagContext tagContext, MetricManager metricManager) throws Exception {

		logger.trace("buildUdtDataMetric() - Incoming metricPath={}, cachedBirthMetricName={}, and cachedBirthTemplateMap={}",
				metricPath, cachedBirthMetricName, cachedBirthTemplateMap != null && cachedBirthTemplateMap.getMetrics() != null &&
						!cachedBirthTemplateMap.getMetrics().isEmpty() ? "NOT EMPTY" : "EMPTY");

		// The cached metric's name and the following "/" are removed. For example,
		// "Pump1/Motor/Amps" under "Pump1" becomes "Motor/Amps". The loop then finds the child
		// named by that path or one of its leading segments, recurses into nested templates, and
		// at the leaf builds a fresh metric and writes its value into the cached map. Each level
		// wraps only that one child in a template, so the data message carries just the changed
		// leaf.
		String newMetricPath = metricPath.substring(cachedBirthMetricName.length() + 1);
		List<Metric> metrics = cachedBirthTemplateMap.getMetrics();

		for (Metric metric : metrics) {
			logger.trace("\tBuilding UDT Data metric - Child metric: {}", metric);
			logger.trace("\tBuilding UDT Data metric - Child metric name: {}", metric.getName());

			boolean isMatch = false;
			// Check for a match
			if (newMetricPath.equals(metric.getName())) {
				logger.trace("Found UDT match 1: '{}' equals '{}'", newMetricPath, metric.getName());
				isMatch = true;
			} else if (newMetricPath.contains("/")) {
				String potentialMatch = newMetricPath;
				// Trailing segments are cut one at a time. For example, "Motor/Amps" is tested as
				// "Motor"; any prefix that equals the child's name marks a match.
				while (potentialMatch.contains("/")) {
					// truncate it and test for a match
					potentialMatch = potentialMatch.substring(0, potentialMatch.lastIndexOf('/'));
					logger.trace("Checking {} against {}", metric.getName(), potentialMatch);
					if (potentialMatch.equals(metric.getName())) {
						logger.trace("Found UDT match 2: '{}' equals '{}'", potentialMatch, metric.getName());
						isMatch = true;
					}
				}
			}

			if (isMatch) {
				Metric templateMemberMetric = null;
				// Recurse if the metric path extends beyond this metric's name
				if (newMetricPath.length() > metric.getName().length()) {
					if (!metric.getDataType().equals(MetricDataType.Template)) {
						logger.error("Found an unexpected leaf node newMetricPath={} and metric.getName()={}",
								newMetricPath, metric.getName());
						return null;
					}

					logger.trace("\tBuilding UDT Data metric - Recursing into {}", newMetricPath);

					// Convert a Template value to a TemplateMap if needed
					TemplateMap templateMap = null;
					if (TemplateMap.class.isAssignableFrom(metric.getValue().getClass())) {
						templateMap = (TemplateMap) metric.getValue();
					} else if (Template.class.isAssignableFrom(metric.getValue().getClass())) {
						templateMap = new TemplateMap((Template) metric.getValue());
						metric.setValue(templateMap);
					}

					templateMemberMetric = buildUdtDataMetric(newMetricPath, metric.getName(), templateMap, tagContext, metricManager);
					TimestampLogger.logDebug("AgentEdgeNode.buildUdtDataMetric", templateMemberMetric, TimestampLogger.MetricType.UDT_MEMBER, tagContext.getTimestamp());
					templateMemberMetric.setTimestamp(tagContext.getTimestamp());
				} else if (newMetricPath.length() == metric.getName().length() && newMetricPath.equals(metric.getName())) { // Found a match for the leaf node
					if (metric.getDataType().equals(MetricDataType.Template)) {
						logger.error(
								"Found a template where there should not be one {}",
								metric.getName());
						return null;
					}

					logger.trace(
							"\tBuilding UDT Data metric - Adding leaf metric with name={} dataType={} and value={}",
							newMetricPath, tagContext.getDataType(), tagContext.getValue());


					templateMemberMetric = getMetric(newMetricPath, tagContext.getDataType(),
							tagContext.getQualifiedValue(),
							metricManager);

					if (logger.isTraceEnabled()) {
						logger.trace("templateMemberMetric: {}", templateMemberMetric);
						logger.trace("\tOld cachedBirthMetric: {}", cachedBirthTemplateMap.getMetricMap().get(newMetricPath));
					}

					// Updating the cached leaf in place keeps the birth cache's copy of the UDT
					// current without rebuilding it.
					Metric cachedMetric = cachedBirthTemplateMap.getMetricMap().get(newMetricPath);
					cachedMetric.setValue(templateMemberMetric.getValue());
					cachedBirthTemplateMap.updateMetric(newMetricPath, cachedMetric);

					if (logger.isTraceEnabled()) {
						Metric cachedBirthMetric = cachedBirthTemplateMap.getMetricMap().get(newMetricPath);
						logger.trace("\tNew cachedBirthMetric: {}", cachedBirthMetric);
					}
				} else {
					logger.error("Found an unexpected sized paths with newMetricPath={} and metric.getName()={}",
							newMetricPath, metric.getName());
					return null;
				}

				// The wrapper keeps the cached template reference and holds only the one changed
				// member, so each ancestor level adds one template around the leaf.
				Template template = new Template.TemplateBuilder()
						.templateRef(cachedBirthTemplateMap.getTemplateRef())
						.definition(false)
						.addMetrics(Arrays.asList(templateMemberMetric))
						.createTemplate();

				Metric childMetric = new MetricBuilder(cachedBirthMetricName, MetricDataType.Template, template).createMetric();
				logger.trace("\tBuilding UDT Data metric- Child metric (template): {}", childMetric);
				return childMetric;
			}
		}

		logger.error("Failed to build the UDT metric based on the path={}", metricPath);
		return null;
	}

	// Recursively builds and returns child member definitions
	private List<TagConfiguration> getMemberTagConfigurations(String typeId, String tagProviderName, String path,
															  String name, String memberMatch) {

		// Builds member configurations from the stored UDT definitions, reading values through
		// this agent's BirthValueMap and applying the configured property matcher.
		return TagUtils.getMemberTagConfigurations(getContext(),
				BirthValueMap.getInstance(agent.getName()),
				getUdtDefMemberNames(),
				propertyMatcher,
				typeId,
				tagProviderName,
				path,
				name,
				memberMatch);
	}

	/**
	 * Metrics that are not Template typed, or null, are left unchanged.
	 */
	private void handleTemplateMetricConversion(Metric metric) throws Exception {
		// Replace a Template value with a TemplateMap
		if (metric != null && metric.getDataType().equals(MetricDataType.Template)) {
			logger.trace("Converting {} value to a TemplateMap", metric.getName());
			Template template = (Template) metric.getValue();
			TemplateMap templateMap = new TemplateMap.TemplateMapBuilder(template).createTemplateMap();

			logger.trace("handleTemplateMetricConversion(): metricName={} BEFORE: {}", metric.getName(), template);
			metric.setValue(templateMap);
			logger.trace("handleTemplateMetricConversion(): metricName={} AFTER:  {}", metric.getName(), templateMap);
		}
	}

	/**
	 * Produces Date.toString() followed by the epoch milliseconds in parentheses; a null date
	 * gives an empty string.
	 */
	private String decorateMetricTimestamp(Date metricTimestamp) {
		String timestamp = "";
		if (metricTimestamp != null) {
			timestamp = StringUtils.join(metricTimestamp.toString(), " (", metricTimestamp.getTime(), ")");
		}

		return timestamp;
	}

	/**
	 * Returns the metric names the SparkplugTagManager marks as tracked for this node or device.
	 * Without a tag manager, or on an error, it returns an empty set so the birth continues.
	 */
	private HashSet<String> getTrackedMetrics(SparkplugDescriptor nodeOrDeviceDescriptor) {
		HashSet<String> trackedMetrics = new HashSet();
		try {
			if (agent.getSparkplugTagManager() != null) {
				trackedMetrics = agent.getSparkplugTagManager().getTrackedMetrics(nodeOrDeviceDescriptor);
			} else {
				logger.trace("Not able to get tracked metrics for {}", nodeOrDeviceDescriptor);
			}
		} catch (Exception ex) {
			logger.warn("Failed to get tracked metrics for {}", nodeOrDeviceDescriptor, ex);
		}

		return trackedMetrics;
	}

	/**
	 * Starts a tracker context with a "Created" event at the shared start time for each tracked
	 * metric, keyed by metric name for the update step.
	 */
	private void initTrackedMetricEvents(SparkplugDescriptor nodeOrDeviceDescriptor, HashSet<String> trackedMetrics, HashMap<String, AgentEventTrackerContext> eventTrackerContextMap, long initialEventTime) {
		logger.debug("Initializing tracked metrics for {}", nodeOrDeviceDescriptor);
		try {
			if (trackedMetrics != null && !trackedMetrics.isEmpty()) {
				for (String name : trackedMetrics) {
					logger.debug("Initializing tracked metric {} for {}", name, nodeOrDeviceDescriptor);
					AgentEventTrackerContext agentEventTrackerContext = agentEventTrackerManager.addInitialEvent(nodeOrDeviceDescriptor, name, "Created", initialEventTime);
					eventTrackerContextMap.put(name, agentEventTrackerContext);
				}
			}
		} catch (Exception ex) {
			logger.warn("Failed to initialize tracked metrics for {}", nodeOrDeviceDescriptor, ex);
		}
	}

	/**
	 * After the birth is built, records the value, timestamp and tag path that the birth payload
	 * holds for each tracked metric, then logs and clears its events. Device metrics are looked up
	 * in the agent's device context maps, and node metrics in its node context map. A failure on
	 * one metric is logged and the others continue.
	 */
	private void updateTrackedMetricEvents(HashSet<String> trackedMetrics, HashMap<String, AgentEventTrackerContext> eventTrackerContextMap, SparkplugBPayloadMap birthPayload, SparkplugDescriptor nodeOrDeviceDescriptor) {
		logger.debug("Updating tracked metrics for {}", nodeOrDeviceDescriptor);
		try {
			if (trackedMetrics != null && !trackedMetrics.isEmpty()) {
				for (String name : trackedMetrics) {
					logger.debug("Updating tracked metric {} for {}", name, nodeOrDeviceDescriptor);

					AgentEventTrackerContext context = eventTrackerContextMap.get(name);

					if (context != null) {
						// Any descriptor that is not a DeviceDescriptor is treated as an edge node
						// descriptor.
						if (nodeOrDeviceDescriptor instanceof DeviceDescriptor) {
							try {
								Map deviceMetricContextMap = agent.getDeviceMetricContextMaps(
										((DeviceDescriptor) nodeOrDeviceDescriptor).getEdgeNodeDescriptor())
										.get(((DeviceDescriptor) nodeOrDeviceDescriptor).getDeviceId());

								if (deviceMetricContextMap != null && deviceMetricContextMap.get(name) != null) {
									MetricContext deviceMetricContext = (MetricContext) deviceMetricContextMap.get(name);
									Metric metric =
											getBirthPayloadMetricByContext(birthPayload, deviceMetricContext);

									context.setMetricValue(metric.getValue() == null ? "null" : metric.getValue().toString());
									context.setMetricTimestamp(decorateMetricTimestamp(metric.getTimestamp()));
									context.setMetricPath(StringUtils.join("[", deviceMetricContext.getTagProviderName(), "]",
											deviceMetricContext.getTagPathToMetric()));
								} else {
									logger.debug("Metric context for {} is null", name);
								}
							} catch (Exception ex) {
								logger.warn("Failed to set the tracked metric context for device {} and metric {}",
										((DeviceDescriptor) nodeOrDeviceDescriptor).getDeviceId(), name, ex);
							}
						} else { // not a DeviceDescriptor so it's an EdgeNodeDescriptor
							try {
								MetricContext nodeMetricContext = agent.getNodeMetricContextMap((EdgeNodeDescriptor) nodeOrDeviceDescriptor).get(name);
								if (nodeMetricContext != null) {
									Metric metric = getBirthPayloadMetricByContext(birthPayload, nodeMetricContext);
									context.setMetricValue(metric.getValue() == null ? "null" : metric.getValue().toString());
									context.setMetricTimestamp(decorateMetricTimestamp(metric.getTimestamp()));
									context.setMetricPath(StringUtils.join("[", nodeMetricContext.getTagProviderName(), "]",
											nodeMetricContext.getTagPathToMetric()));
								} else {
									logger.debug("Metric context for {} is null", name);
								}
							} catch (Exception ex) {
								logger.warn("Failed to set the tracked metric context for node {} and metric {}",
										((EdgeNodeDescriptor) nodeOrDeviceDescriptor).getEdgeNodeId(), name, ex);
							}
						}

						// Log all that's happened
						String message = StringUtils.join("Completed building ", nodeOrDeviceDescriptor, " Birth message");
						agentEventTrackerManager.addEvent(context, message);
						agentEventTrackerManager.logAndClearEvents(context);
					} else {
						logger.warn("Didn't find expected event context for metric {}", name);
					}
				}
			}
		} catch (Exception ex) {
			logger.warn("Failed to update tracked metrics for {}", nodeOrDeviceDescriptor, ex);
		}
	}

	/**
	 * When UDTs stay templates, a member is found inside its parent UDT metric by its full name;
	 * otherwise the metric is looked up by name at the top level. Errors return null.
	 */
	private Metric getBirthPayloadMetricByContext(SparkplugBPayloadMap birthPayload, MetricContext context) {
		try {
			// UDT members are looked up inside their parent UDT metric
			if (!isConvertUdts() && context.isUdtMember()) {
				Metric parentUdtMetric = birthPayload.getMetric(context.getParentUdtMetricName());
				return SparkplugUtils.findNestedMember(parentUdtMetric, context.getMetricName());
			} else {
				return birthPayload.getMetric(context.getMetricName());
			}
		} catch (Exception ex) {
			logger.warn("Failed to get Birth payload metric {} by context", context.getMetricName(), ex);
		}

		return null;
	}

	/**
	 * ConcurrentHashMap with an extra lock so that the snapshot, cancel-all, cancel, remove and
	 * computeIfAbsent operations do not interleave with each other. Plain get and put do not take
	 * that lock.
	 */
	public class PendingPushMap<P extends PendingTask<?>> extends ConcurrentHashMap<String, P> {

		private final Object mapLock = new Object();

		/**
		 * A snapshot lets callers force each push without iterating the live map while entries
		 * change.
		 */
		public HashMap<String, P> cloneMap() {
			synchronized (mapLock) {
				return new HashMap<>(this);
			}
		}

		/**
		 * Each entry's timer and task are cancelled before the map is cleared, so no cancelled
		 * push can still publish. Queued metrics are discarded.
		 */
		public void cancelAll() {
			synchronized (mapLock) {
				for (P pendingPush : values()) {
					if (pendingPush != null) {
						pendingPush.getTimer().cancel();
						pendingPush.getTask().cancel();
					}
				}

				super.clear();
			}
		}

		/**
		 * Stops and removes one device's push and returns the payload it was holding, or null when
		 * the device had none.
		 */
		public SparkplugBPayload cancel(String deviceId) {
			synchronized (mapLock) {
				P pendingPush = super.get(deviceId);

				if (pendingPush != null) {
					pendingPush.getTimer().cancel();
					pendingPush.getTask().cancel();
					super.remove(deviceId);
					return pendingPush.getPayload();
				} else {
					return null;
				}
			}
		}

		/**
		 * Just removes the pending task without cancelling the timer.  The caller must handle the task.
		 * @param deviceId the device ID
		 * @return the pending task
		 */
		public P removePendingTask(String deviceId) {
			// Calls super.remove directly, so unlike the overridden remove it does not take
			// mapLock.
			return super.remove(deviceId);
		}

		public SparkplugBPayload getPayload(String deviceId) {
			synchronized (mapLock) {
				P pendingPush = super.get(deviceId);
				return pendingPush != null ? pendingPush.getPayload() : null;
			}
		}

		/**
		 * Taking mapLock keeps removals from running during a snapshot or cancel-all.
		 */
		@Override
		public P remove(Object key) {
			synchronized (mapLock) {
				return super.remove(key);
			}
		}

		/**
		 * Taking mapLock means a push cannot be created while cancelAll is clearing the map.
		 */
		@Override
		public P computeIfAbsent(String key, Function<? super String, ? extends P> function) {
			synchronized (mapLock) {
				return super.computeIfAbsent(key, function);
			}
		}

	}

	/**
	 * Cancels and discards the node push and every device push while holding pendingPushLock.
	 * buildNodeBirth calls it while already holding tagEventLock, so the locks are taken in that
	 * order.
	 */
	void cancelPendingPublishes() {
		synchronized (pendingPushLock) {
			// Cancel any pending node push
			if (pendingNodePush != null) {
				pendingNodePush.getTimer().cancel();
				pendingNodePush.getTask().cancel();
				pendingNodePush = null;
			}

			// Make sure to cancel any pending publishes
			pendingDevicePushes.cancelAll();
		}
	}

	/**
	 * Cancels the pending push for one node or device and returns its unsent payload, or null when
	 * nothing was pending. The device check comes first, so a device descriptor never reaches the
	 * edge node branch. Any other descriptor type is logged as an error.
	 */
	public SparkplugBPayload clearPendingPublishPayload(SparkplugDescriptor sparkplugDescriptor) {
		synchronized (pendingPushLock) {
			SparkplugBPayload payload = null;
			if (DeviceDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {
				payload = pendingDevicePushes.cancel(sparkplugDescriptor.getDeviceId());
				if (payload != null) {
					logger.debug("Clearing pending publish for {}: {}", sparkplugDescriptor, payload);
				} else {
					logger.debug("Not clearing pending publish for {}: {}", sparkplugDescriptor, sparkplugDescriptor.getDeviceId());
				}
			} else if (EdgeNodeDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {
				if (pendingNodePush != null) {
					pendingNodePush.getTimer().cancel();
					pendingNodePush.getTask().cancel();

					payload = pendingNodePush.getPayload();
					logger.debug("Clearing pending publish for {}: {}", sparkplugDescriptor, payload);
					pendingNodePush = null;
				} else {
					logger.debug("Not clearing pending publish for {}", sparkplugDescriptor);
				}
			} else {
				logger.error("Invalid Sparkplug Descriptor to cancel pending pushes for {}: {}", sparkplugDescriptor, sparkplugDescriptor.getClass());
			}
			return payload;
		}
	}

	/**
	 * Creates a Metric object with the appropriate DataType and QualifiedValue.
	 *
	 * @param name                 the metric name
	 * @param dataType             the metric DataType
	 * @param qualifiedValue       the qualified value
	 * @param metricManager        the EoN/Device metric manager
	 * @return the Metric
	 * @throws Exception when failing to parse the DataSet
	 */

	public Metric getMetric(String name, DataType dataType, QualifiedValue qualifiedValue,
							MetricManager metricManager) throws Exception {

		logger.debug("Setting metric name to '{}' with datatype={} and value={}", name, dataType, qualifiedValue.getValue());

		// Builds a metric of the matching Sparkplug type. Byte arrays and documents get a content
		// type. The name is replaced by the registered alias, or by the string alias. The value's
		// timestamp and any non-Good quality are kept. The value is cast according to the
		// DataType. A null value gives a metric with no value, while an unsupported type or a
		// failed cast returns null.
		MetricBuilder metricBuilder = new MetricBuilder(name, SparkplugUtils.toMetricDataType(dataType),
				qualifiedValue.getValue());

		// Add the MetaData when the ByteArray and Document types are used so we know what is being sent over MQTT
		if (dataType == DataType.ByteArray) {
			MetaDataBuilder metaDataBuilder = new MetaDataBuilder();
			logger.trace("{} is a ByteArray type - setting the metadata content type to {}",
					name, ContentType.DEFAULT_BINARY.getMimeType());
			metaDataBuilder.contentType(ContentType.DEFAULT_BINARY.getMimeType());
			metricBuilder.metaData(metaDataBuilder.createMetaData());
		}
		if (dataType == DataType.Document) {
			MetaDataBuilder metaDataBuilder = new MetaDataBuilder();
			logger.trace("{} is a Document type - setting the metadata content type to {}",
					name, ContentType.APPLICATION_JSON.getMimeType());
			metaDataBuilder.contentType(ContentType.APPLICATION_JSON.getMimeType());
			metricBuilder.metaData(metaDataBuilder.createMetaData());
		}

		// The alias must already be registered for this metric, as convertTag does during the
		// birth.
		if (useAliases()) {
			Alias<Long> alias = super.getAlias(metricManager.getSparkplugDescriptor(), name);
			metricBuilder.name(null); // Don't include the original name in the Metric
			metricBuilder.alias(alias.get());
		} else if (useStringAliases()) {
			String convertedMetricName = getStringAlias(metricManager.getSparkplugDescriptor(), name);
			logger.debug("Getting Metric: overriding original metricName={} to converted={}", name, convertedMetricName);
			metricBuilder.name(convertedMetricName);
		}

		// Set the timestamp of the metric if it was provided
		if (qualifiedValue != null && qualifiedValue.getTimestamp() != null) {
			metricBuilder.timestamp(qualifiedValue.getTimestamp());
		}

		if (qualifiedValue != null && qualifiedValue.getQuality() != null &&
				qualifiedValue.getQuality().getCode() != QualityCode.Good.getCode()) {
			PropertySetBuilder propertySetBuilder = new PropertySetBuilder().addProperty("Quality",
					new PropertyValue(PropertyDataType.Int32, qualifiedValue.getQuality().getCode()));
			if (includeQualityContext) {
				propertySetBuilder.addProperty("qualityContext", new PropertyValue(PropertyDataType.String, qualifiedValue.getQuality().toString()));
			}
			metricBuilder.properties(propertySetBuilder.createPropertySet());
		}

		// Set the value if possible
		if (qualifiedValue != null && qualifiedValue.getValue() != null) {
			try {

				Object value = qualifiedValue.getValue();
				// Most types are plain casts. Int2 goes through TypeUtils.toShort, DataSet through
				// convertFromIgnitionDataset, Document through toString, and a primitive byte
				// array is boxed with ArrayUtils.toObject.
				switch (dataType) {
					case Boolean:
						return metricBuilder.value(value).createMetric();
					case DataSet:
						return metricBuilder.value(SparkplugUtils.convertFromIgnitionDataset((Dataset) value)).createMetric();
					case DateTime:
						return metricBuilder.value(value).createMetric();
					case Float4:
						return metricBuilder.value((Float) value).createMetric();
					case Float8:
						return metricBuilder.value((Double) value).createMetric();
					case Int1:
						return metricBuilder.value((Byte) value).createMetric();
					case Int2:
						return metricBuilder.value(TypeUtils.toShort(value)).createMetric();
					case Int4:
						return metricBuilder.value((Integer) value).createMetric();
					case Int8:
						return metricBuilder.value((Long) value).createMetric();
					case String:
					case Text:
						return metricBuilder.value(value).createMetric();
					case Document:
						return metricBuilder.value(value.toString()).createMetric();
					case ByteArray:
						byte[] bytes = (byte[]) value;
						Byte[] byteObject = ArrayUtils.toObject(bytes);
						return metricBuilder.value(byteObject).createMetric();
					case Int1Array:
						return metricBuilder.value((Byte[]) value).createMetric();
					case Int2Array:
						return metricBuilder.value((Short[]) value).createMetric();
					case Int4Array:
						return metricBuilder.value((Integer[]) value).createMetric();
					case Int8Array:
						return metricBuilder.value((Long[]) value).createMetric();
					case Float4Array:
						return metricBuilder.value((Float[]) value).createMetric();
					case Float8Array:
						return metricBuilder.value((Double[]) value).createMetric();
					case BooleanArray:
						return metricBuilder.value((Boolean[]) value).createMetric();
					case StringArray:
						return metricBuilder.value((String[]) value).createMetric();
					case DateTimeArray:
						return metricBuilder.value((Date[]) value).createMetric();
					default:
						logger.warn("Unsupported Ignition DataType '{}' for metric: {}", dataType, name);
						break;
				}
			} catch (ClassCastException e) {
				if (logger.isTraceEnabled()) {
					logger.error("Failed to include the value in the metric for '{}' - this likely means data that should be published will not be", name, e);
				} else {
					logger.error("Failed to include the value in the metric for '{}' - this likely means data that should be published will not be: {}", name, e.getLocalizedMessage());
				}
			}
		} else {
			return metricBuilder.createMetric();
		}

		// Reached only for an unsupported DataType or a value whose class does not match the
		// DataType.
		return null;
	}

	public AgentEventHandler getAgentEventHandler() {
		return agentEventHandler;
	}

	public PendingPush getPendingNodePush() {
		return pendingNodePush;
	}

	/**
	 * Clears the reference without cancelling its timer or task and without taking
	 * pendingPushLock, unlike cancelPendingPublishes.
	 */
	public void setPendingNodePushNull() {
		pendingNodePush = null;
	}

	public PendingPushMap<PendingPush> getPendingDevicePushes() {
		return pendingDevicePushes;
	}

	/**
	 * For each configured path, browses all tag paths below it recursively and reads their values
	 * in one call. Each value is paired by index with its path and stored in this agent's
	 * BirthValueMap, which convertTag reads when building the birth.
	 */
	private void cacheTagValues(List<TagPath> configuredTagPaths) {
		for (TagPath configuredTagPath : configuredTagPaths) {
			List<TagPath> tagPaths = TagUtils.browseTagPaths(getContext(),
					configuredTagPath.getSource(),
					configuredTagPath,
					true, // recursive
					true); // browse values

			logger.debug("Caching {} values for Configured Tag Path: {}", tagPaths.size(), configuredTagPath);
			List<QualifiedValue> values = TagUtils.readTags(getContext(),
					configuredTagPath.getSource(),
					tagPaths);

			if (tagPaths != null) {
				for (int i = 0; i < tagPaths.size(); i++) {
					TagPath foundTagPath = tagPaths.get(i);
					QualifiedValue qv = values.get(i);
					logger.trace("Found Tag Path when caching values for BIRTH: {} with value={}", foundTagPath, qv);

					// Add to the birth value map
					BirthValueMap.getInstance(agent.getName()).addTagValue(foundTagPath, qv);
				}
			}
		}
	}

	/**
	 * Runs the publish on a new named single-thread executor, so the caller returns right away.
	 * The task sets the NBIRTH timestamp to the send time and hands it to the handler. It then
	 * builds and hands over a DBIRTH for each device. Calling shutdown in finally lets the
	 * submitted task finish while the executor accepts no more work.
	 */
	private void pushNodeBirth(Topic topic, SparkplugBPayloadMap payload, ActionTrigger actionTrigger, HistoryFlushType historyFlushType, Map<String, AgentDevice> devices, boolean forceScan, EdgeNodeMetricMaps edgeNodeMetricMaps, boolean sendAllProps) {
		ExecutorService threadExecutor = ThreadUtils.getNamedSingleThreadExecutor(
				"AEN-NB", 10);

		try {
			threadExecutor.execute(new Runnable() {
				@Override
				public void run() {

					Date now = new Date();
					TimestampLogger.logDebug("AgentEdgeNode.pushNodeBirth", payload, now);
					payload.setTimestamp(now);

					logger.debug("pushNodeBirth on topic: {}", topic);
					agentEventHandler.handleEdgeNodeEvent(agent.getName(),
							topic,
							payload,
							pushPolicy,
							agent.getSetName(),
							actionTrigger,
							historyFlushType);

					// The emptiness check uses the devices map passed in, while the loop reads
					// getDevices() at run time, so devices added since the call also get births.
					if (devices != null && !devices.isEmpty()) {
						for (AgentDevice device : getDevices().values()) {

							// Add a small pause between device births
							try {
								// Pauses 25 ms before each device birth so DBIRTHs follow the
								// NBIRTH one at a time rather than in a burst.
								Thread.sleep(25);
							} catch (Exception ex) {
								logger.error("Failed to sleep", ex);
							}

							Topic dbirthTopic = new Topic(NAMESPACE, getEdgeNodeDescriptor().getGroupId(),
									getEdgeNodeDescriptor().getEdgeNodeId(), device.getDeviceId(), MessageType.DBIRTH);
							// Device births are built here on the executor thread, outside
							// pendingPushLock, with ignorePendingPublishes false.
							SparkplugBPayloadMap deviceBirthPayload = (SparkplugBPayloadMap) buildDeviceBirth(device,
									actionTrigger, historyFlushType, forceScan, edgeNodeMetricMaps, false, sendAllProps);
							logger.debug("handleDeviceEvent on topic '{}' with payload: {}", dbirthTopic,
									deviceBirthPayload);
							agentEventHandler.handleDeviceEvent(agent.getName(),
									dbirthTopic,
									deviceBirthPayload,
									pushPolicy,
									setName);
						}
					} else {
						logger.debug("There are no devices to push DBIRTHs for {}", getEdgeNodeDescriptor());
					}
				}
			});
		} finally {
			threadExecutor.shutdown();
		}
	}

	/**
	 * Publishes one DBIRTH on a new single-thread executor, restamping the payload with the send
	 * time. This uses the agent's set name, whereas the DBIRTHs sent with an NBIRTH use the
	 * setName field.
	 */
	private void pushDeviceBirth(Topic topic, SparkplugBPayload payload) {
		ExecutorService threadExecutor = ThreadUtils.getNamedSingleThreadExecutor(
				"AEN-DB", 10);

		try {
			threadExecutor.execute(new Runnable() {
				@Override
				public void run() {

					Date now = new Date();
					TimestampLogger.logDebug("AgentEdgeNode.pushDeviceBirth", payload, now);
					payload.setTimestamp(now);

					logger.debug("pushDeviceBirth on topic '{}' with payload: {}", topic, payload);
					agentEventHandler.handleDeviceEvent(agent.getName(),
							topic,
							payload,
							pushPolicy,
							agent.getSetName());
				}
			});
		} finally {
			threadExecutor.shutdown();
		}
	}

	/**
	 * String aliases apply whenever the agent has any character conversions. Callers check
	 * useAliases first, so numeric aliases win when both are enabled.
	 */
	private boolean useStringAliases() {
		if (agent.getCharacterConversions() != null && !agent.getCharacterConversions().isEmpty()) {
			return true;
		}

		return false;
	}
}
