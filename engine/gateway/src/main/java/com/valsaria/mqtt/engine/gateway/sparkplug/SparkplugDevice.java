/*
 * Represents one Sparkplug device under an edge node and keeps its managed tags in step with
 * incoming metrics. Incoming values go through updateTagValue. For known metrics while the device
 * is online, it rebuilds a metric whose data type changed, rewrites the tag configuration when the
 * enabled state changes, and otherwise applies the value. It throws UnknownMetricException for
 * unseen non-info metrics. forceUpdateTagValues turns that exception into tag creation through
 * initializeTag, which registers a write handler for a metric it had not held before; that handler
 * sends to the device command topic.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.model.EngineDevice;
import com.valsaria.mqtt.engine.gateway.model.EnginePayloadHandler;
import com.valsaria.mqtt.engine.gateway.model.EngineTagContext;
import com.valsaria.mqtt.engine.gateway.model.EngineTagValue;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a device that has come online.
 *
 */
public class SparkplugDevice extends EngineDevice<Long> implements SparkplugTagHandler {

	private static Logger logger = LoggerFactory.getLogger(SparkplugDevice.class.getName());

	/**
	 * Owning edge node; it supplies the group and node ids to the superclass, the base of this
	 * device's descriptor, the node id in the command topic, and the target passed to each write
	 * handler.
	 */
	private final SparkplugEdgeNode edgeNode;

	/**
	 * Kept here because initializeWriteHandler picks its write-handler call by this handler's
	 * concrete type.
	 */
	private EnginePayloadHandler payloadHandler;

	/**
	 * Held only for callers of getLatchTags and setLatchTags; nothing in this class reads it.
	 */
	private Map<String, String> latchTags;

	/**
	 * Identifies this device within its edge node's descriptor; printed when an update is skipped
	 * because the device is offline.
	 */
	private DeviceDescriptor deviceDescriptor;

	/**
	 * Constructor to create a SparkplugDevice belonging to the given Edge Node
	 */
	public SparkplugDevice(GatewayContext gatewayContext, String id, SparkplugEdgeNode edgeNode,
			EnginePayloadHandler payloadHandler, Map<String, String> latchTags,
			ManagedTagProvider managedTagProvider, String managedTagProviderName,
			boolean blockPropertyChanges) {
		// Each device gets its own SparkplugAliasedMap, so aliases resolve to metric names only
		// within this device. A null edgeNode fails here at edgeNode.getGroupId().
		super(gatewayContext, id, edgeNode.getGroupId(), edgeNode.getId(), payloadHandler,
				managedTagProvider, managedTagProviderName, new SparkplugAliasedMap(),
				blockPropertyChanges);

		this.edgeNode = edgeNode;

		this.payloadHandler = payloadHandler;
		this.latchTags = latchTags;
		this.deviceDescriptor = new DeviceDescriptor(edgeNode.getEdgeNodeDescriptor(), id);
	}

	/**
	 * Writes a value by metric name and creates the tag when the metric is unknown. The result is
	 * null when the data type is null, when the device is offline, or when the name is an unknown
	 * info metric, because updateTagValue returns null on those paths without throwing.
	 */
	public EngineTagValue forceUpdateTagValues(String metricName, Object value, DataType dataType,
			Date timestamp) {
		EngineTagContext<Long> context = new EngineTagContext.EngineTagContextBuilder<Long>(metricName).value(value)
				.dataType(dataType).timestamp(timestamp).build();

		try {
			return updateTagValue(context);
		} catch (UnknownMetricException e) {
			// The prefix is set first, as initializeTag keeps this configuration unchanged.
			context.setEnginePathPrefix(generateTagPath(false));
			// Only DataType is set on this configuration; initializeTag skips building its own
			// when one is present, so the Enabled property it would add is not set on this path.
			TagConfiguration tagConfig =
					BasicTagConfiguration.createNew(TagPathParser.parseSafe(
							getEngineTagProvider().getManagedTagProviderName(),
							StringUtils.join(context.getEnginePathPrefix(), metricName)));

			tagConfig.set(WellKnownTagProps.DataType, dataType);
			context.setNewTagConfiguration(tagConfig);
			return initializeTag(context);
		}
	}

	/**
	 * Fills in what the context lacks before creating the tag. A missing prefix comes from
	 * generateTagPath(false). A missing configuration is built at the provider name plus the
	 * prefix joined with the metric name, carrying the data type and the context's enabled flag. A
	 * configuration already in the context is used unchanged.
	 */
	public EngineTagValue initializeTag(EngineTagContext<Long> context) {
		String metricName = context.getMetricName();
		if (context.getEnginePathPrefix() == null) {
			context.setEnginePathPrefix(generateTagPath(false));
		}
		if (context.getNewTagConfiguration() == null) {
			TagConfiguration tagConfig = BasicTagConfiguration
					.createNew(TagPathParser.parseSafe(
							super.getEngineTagProvider().getManagedTagProviderName(),
							StringUtils.join(context.getEnginePathPrefix(), context.getMetricName())));

			tagConfig.set(WellKnownTagProps.DataType, context.getDataType());

			logger.debug("Setting metric '{}' to enabled={}", context.getMetricName(),
					context.isTagEnabled());
			tagConfig.set(WellKnownTagProps.Enabled, context.isTagEnabled());
			context.setNewTagConfiguration(tagConfig);

		}
		// Read before initTag so it reflects whether the metric was known beforehand; only a newly
		// seen metric with a non-null tag value gets a write handler.
		boolean tagExisted = containsMetric(metricName);

		logger.debug("Initializing tag {} with alias {}", metricName, context.getAlias());
		EngineTagValue tagValue = initTag(context);
		if (tagValue != null && !tagExisted) {
			// The handler path joins the prefix taken from the returned tag value, not from the
			// context, with the metric name.
			initializeWriteHandler(metricName, context.getAlias(),
					StringUtils.join(tagValue.getTagPathPrefix(), metricName), context.getDataType());

		} else {
			logger.debug("Not creating write handler for {} with {} :: {}", metricName,
					tagValue != null ? tagValue.getQualifiedValue() : null, tagExisted);

		}

		return tagValue;
	}

	/**
	 * Builds a write handler aimed at this device's command topic, made from the namespace, group
	 * id, edge node id and device id, and registers it under the metric name. A
	 * SparkplugBPayloadHandler also receives the alias; any other handler gets the same arguments
	 * without it.
	 */
	@Override
	public WriteHandler initializeWriteHandler(String metricName, Long alias, String fullPath,
			DataType type) {

		logger.debug("Creating write handler for {} with fullpath {}", metricName, fullPath);
		WriteHandler writeHandler = null;
		if (payloadHandler instanceof SparkplugBPayloadHandler) {
			writeHandler = ((SparkplugBPayloadHandler) payloadHandler).getWriteHandler(edgeNode, type,
					EnginePathGenerator.generateDeviceCmdTopic(payloadHandler.getNamespace(),
							this.getGroupId(), this.edgeNode.getId(), this.getId()),
					metricName, alias, fullPath);
		} else {
			writeHandler = payloadHandler.getWriteHandler(edgeNode, type,
					EnginePathGenerator.generateDeviceCmdTopic(payloadHandler.getNamespace(),
							this.getGroupId(), this.edgeNode.getId(), this.getId()),
					metricName, fullPath);
		}

		registerWriteHandler(metricName, writeHandler, false);
		return writeHandler;
	}

	/**
	 * Method to update a SparkplugTagValue for the specified Metric
	 */
	public EngineTagValue updateTagValue(EngineTagContext<Long> context)
			throws UnknownMetricException {
		// A null data type logs and returns null. A known metric on an offline device returns
		// null. For a known metric on an online device, a changed stored type rebuilds it, and a
		// changed enabled flag rewrites its configuration first; otherwise the value is applied.
		// An unknown info metric returns null; any other unknown metric throws.
		DataType dataType = context.getDataType();

		if (dataType == null) {
			logger.error("Error: Unknown DataType {} for {}/{}", dataType, super.getEdgeNodeId(),
					super.getId());
			return null;
		}

		if (containsMetric(context)) {
			if (super.isOnline()) {
				// With an alias, the alias is resolved to its metric name before the stored tag is
				// fetched; without one, the context's metric name is used directly.
				DataType oldType =
						context.hasAlias() ? getTagValue(getNameFromAlias(new Alias<Long>(
								context.getAlias()))).getDataType() : getTagValue(context.getMetricName())
								.getDataType();

				if (oldType != dataType) {
					logger.error(
							"Error: Invalid DataType: Changed from {} to {} for {}/{}/{}/{}", oldType,
							dataType, this.getGroupId(), this.getEdgeNodeId(), this.getId(), context.getMetricName());

					logger.info(
							"Attempting to re-initialize the metric {} with the new datatype: {}", context.getMetricName(),
							dataType);

					// The cached entry is dropped so the metric is rebuilt through initializeTag
					// with the incoming data type rather than updated in place.
					removeFromCache(context.getMetricName());
					context.setDataType(dataType);
					return initializeTag(context);
				}

				if (context.isTagEnableChanged()) {
					// The path uses the context's prefix; the stored configuration is read, only
					// Enabled is changed, and it is written back before the value update.
					TagPath tagPath =
							TagPathParser.parseSafe(getEngineTagProvider().getManagedTagProviderName(),
									StringUtils.join(context.getEnginePathPrefix(), context.getMetricName()));

					logger.debug(
							"Attempting to re-initialize the tag={} with the new enabled status: {}",
							tagPath, context.isTagEnabled());
					TagConfiguration tagConfig = TagUtils
							.getTagConfiguration(getGatewayContext(),
									getEngineTagProvider().getManagedTagProviderName(), tagPath);

					tagConfig.set(new PropertyValue(WellKnownTagProps.Enabled, context.isTagEnabled()));
					try {
						TagUtils.configureTag(getGatewayContext(),
								getEngineTagProvider().getManagedTagProviderName(), tagConfig, false);
						return updateTag(context);
					} catch (Exception e) {
						logger.error("Failed to configure tag: {}", tagConfig.getPath(), e);
						return null;
					}

				} else {
					// An unset quality is derived from the value: a null value gives Bad_Stale,
					// and any other value gives Good. A quality already set is kept.
					if (context.getQuality() == null) {
						context.setQuality(
								context.getValue() == null ? QualityCode.Bad_Stale : QualityCode.Good);
					}
					logger.trace("Updating tag: {}", context);
					return updateTag(context);
				}

			} else {
				logger.debug("The device {} is not online - not updating tag: {}", this.getDeviceDescriptor(),
						context);
			}
		} else {
			// Unknown info metrics fall through to return null. Other names throw with the alias
			// prefixed by [Alias] when one is present, so alias 7 gives [Alias]7.
			if (!EnginePathGenerator.isInfoMetric(context.getMetricName())) {
				logger.warn("Throwing UnknownMetricException for {}",
						context.hasAlias() ? "[Alias]" + context.getAlias() : context.getMetricName());
				throw new UnknownMetricException(
						context.hasAlias() ? "[Alias]" + context.getAlias() : context.getMetricName());
			} else {
				logger.debug("Ignoring info metric");
			}
		}
		return null;
	}



	/**
	 * Replaces every occurrence of SparkplugTag.SLASH_TOKEN in the superclass path with a slash.
	 */
	@Override
	public String generateTagPath(boolean isInfoMetric) {
		return super.generateTagPath(isInfoMetric).replace(SparkplugTag.SLASH_TOKEN,
				"/");
	}

	/**
	 * Delegates straight to addTag, with no alias or path handling.
	 */
	@Override
	public void addMetricToCache(String metricName, TagValue value) {
		addTag(metricName, value);
	}

	public Map<String, String> getLatchTags() {
		return this.latchTags;
	}

	/**
	 * Accepts only a HashMap, although the field and getter use Map.
	 */
	public void setLatchTags(HashMap<String, String> latchTags) {
		this.latchTags = latchTags;
	}

	public DeviceDescriptor getDeviceDescriptor() {
		return deviceDescriptor;
	}

	public SparkplugEdgeNode getSparkplugEdgeNode() {
		return this.edgeNode;
	}
}
