/*
 * Represents one Sparkplug edge node and keeps its managed tags, including its Sparkplug info
 * tags, in step with incoming metrics. Construction creates the metric-name-schema and bdSeq info
 * tags. validateInfoMetricTags recreates either tag when it fails validation, and recreating bdSeq
 * resets the remembered birth bdSeq. Metric updates follow the same route as for devices:
 * updateTagValue updates or rebuilds known metrics while the node is online and throws
 * UnknownMetricException for unseen non-info metrics. initializeTag creates tags, and their write
 * handlers send to the node command topic. The node also keeps the time of its last command.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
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

import java.util.HashMap;
import java.util.Map;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an EdgeNode that has come online.
 *
 */
public class SparkplugEdgeNode extends EngineEdgeNode<SparkplugDevice, Long>
implements SparkplugTagHandler {

	private static Logger logger = LoggerFactory.getLogger(SparkplugEdgeNode.class.getName());

	private static final String SPARKPLUG_EDGE_NODE_KEY_DELIMITER = "/";

	/**
	 * Group id plus node id; each device under this node builds its own descriptor from it.
	 */
	private final EdgeNodeDescriptor edgeNodeDescriptor;

	// Timestamp of the last command sent to this Edge Node
	private long cmdSentTimestamp;

	/**
	 * Chooses the write handler; its concrete type decides whether the alias is passed along.
	 */
	private EnginePayloadHandler payloadHandler;

	/**
	 * The bdSeq number of the last birth, or -1 when none is known.
	 */
	private long lastBirthBdSeqNum = -1L;



	/**
	 * Stored and exposed through getLatchTags and setLatchTags only; this class does not read it.
	 */
	private Map<String, String> latchTags;

	/**
	 * Constructor to create an EdgeNode
	 */
	public SparkplugEdgeNode(GatewayContext gatewayContext, String id, String groupId,
			MqttServerName mqttServerName, MqttClientId mqttClientId, String metricNameSchema,
			EnginePayloadHandler payloadHandler, Map<String, String> latchTags,
			ManagedTagProvider managedTagProvider, String managedTagProviderName,
			boolean blockPropertyChanges) {
		// Each edge node gets its own SparkplugAliasedMap, separate from those of its devices.
		super(gatewayContext, groupId, id, "/", mqttServerName, mqttClientId, managedTagProvider,
				managedTagProviderName, new SparkplugAliasedMap(), blockPropertyChanges);

		// Set before initSparkplugInfoMetricTags runs. payloadHandler and latchTags are assigned
		// only afterwards, so they are still null during that call.
		this.edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, id);

		logger.debug("Adding Sparkplug Edge Node: {} on mqttServerName ", this.edgeNodeDescriptor,
				mqttServerName);
		initSparkplugInfoMetricTags(metricNameSchema);

		// Zero until setCmdSentTimestamp records a command.
		this.cmdSentTimestamp = 0L;

		this.payloadHandler = payloadHandler;
		this.latchTags = latchTags;

	}


	public EdgeNodeDescriptor getEdgeNodeDescriptor() {
		return edgeNodeDescriptor;
	}

	/**
	 * Creates the two Sparkplug info tags: the metric-name schema as a String holding the given
	 * value, and bdSeq as Int8 with no value yet. Because bdSeq starts empty, the remembered birth
	 * bdSeq is reset to -1 at the same time.
	 */
	public void initSparkplugInfoMetricTags(String metricNameSchema) {
		super.initInfoTag(SparkplugTag.METRIC_NAME_SCHEMA, DataType.String, metricNameSchema);
		super.initInfoTag("bdSeq", DataType.Int8, null);

		// Reset the last birth bdSeq number
		this.lastBirthBdSeqNum = -1L;
	}

	/**
	 * Checks the base info tags first, then each Sparkplug info tag by name and type, and
	 * recreates any that fail. A recreated schema tag takes the schema passed here, and only a
	 * recreated bdSeq resets the remembered birth bdSeq to -1.
	 */
	public void validateInfoMetricTags(String metricNameSchema) {

		super.validateInfoTags();

		if (!super.validateInfoTag(SparkplugTag.METRIC_NAME_SCHEMA, DataType.String)) {
			logger.info("Reinitializing {} Info Tag", SparkplugTag.METRIC_NAME_SCHEMA);
			super.initInfoTag(SparkplugTag.METRIC_NAME_SCHEMA, DataType.String, metricNameSchema);
		}

		if (!super.validateInfoTag("bdSeq", DataType.Int8)) {
			logger.info("Reinitializing {} Info Tag", "bdSeq");
			super.initInfoTag("bdSeq", DataType.Int8, null);

			// Reset the last birth bdSeq number
			this.lastBirthBdSeqNum = -1L;
		}
	}

	/**
	 * Return the last time a command was sent to this Node
	 */
	public long getCmdSentTimestamp() {
		return cmdSentTimestamp;
	}

	/**
	 * Method to set the last time a command was sent to this Node
	 */
	public void setCmdSentTimestamp(long timestamp) {
		this.cmdSentTimestamp = timestamp;
	}


	/**
	 * Returns -1 until a birth bdSeq is set, and again after bdSeq is initialized or recreated.
	 */
	protected long getLastBirthBdSeqNum() {
		return lastBirthBdSeqNum;
	}

	protected void setLastBirthBdSeqNum(long lastBirthBdSeqNum) {
		logger.trace("Setting lastBdBirthSeqNum to {}", lastBirthBdSeqNum);
		this.lastBirthBdSeqNum = lastBirthBdSeqNum;
	}



	/**
	 * Same steps as the device version, with two differences: a configuration built here carries
	 * only the data type, with no Enabled property, and edge-side info metrics never get a write
	 * handler.
	 */
	public EngineTagValue initializeTag(EngineTagContext<Long> context){

		String metricName = context.getMetricName();

		if (context.getEnginePathPrefix() == null) {
			context.setEnginePathPrefix(generateTagPath(false));
		}

		if (context.getNewTagConfiguration() == null) {
			TagConfiguration tagConfig = BasicTagConfiguration
					.createNew(TagPathParser.parseSafe(
							this.getEngineTagProvider().getManagedTagProviderName(),
							StringUtils.join(context.getEnginePathPrefix(), context.getMetricName())));

			tagConfig.set(WellKnownTagProps.DataType, context.getDataType());

			context.setNewTagConfiguration(tagConfig);
		}

		// Read before initTag, so only a metric not known beforehand can get a write handler.
		boolean tagExisted = containsMetric(metricName);
		logger.debug("Initializing Tag {} with alias {} and path: {}", metricName, context.getAlias(),
				context.getEnginePathPrefix());
		EngineTagValue tagValue = initTag(context);

		if ((tagValue != null) && !tagExisted && !context.isEdgeSideInfoMetric()) {
			logger.debug("Setting up write handler at: {}",
					StringUtils.join(tagValue.getTagPathPrefix(), metricName));
			initializeWriteHandler(metricName, context.getAlias(),
					StringUtils.join(tagValue.getTagPathPrefix(), metricName), context.getDataType());
		} else {
			logger.debug("Not creating write handler for {} with {} :: {}", metricName, tagValue,
					tagExisted);
		}

		return tagValue;
	}

	/**
	 * Targets the node command topic, built from the namespace, group id and node id with no
	 * device part, and registers the handler under the metric name. Only a
	 * SparkplugBPayloadHandler is given the alias.
	 */
	@Override
	public WriteHandler initializeWriteHandler(String metricName, Long alias, String fullPath,
			DataType type) {

		logger.debug("Creating write handler for {} with fullpath {}", metricName, fullPath);
		WriteHandler writeHandler = null;
		if (payloadHandler instanceof SparkplugBPayloadHandler) {
			writeHandler = ((SparkplugBPayloadHandler) payloadHandler).getWriteHandler(this, type,
					EnginePathGenerator.generateNodeCmdTopic(payloadHandler.getNamespace(),
							this.getGroupId(), this.getId()),
					metricName, alias, fullPath);
		} else {
			writeHandler = payloadHandler.getWriteHandler(this, type,
					EnginePathGenerator.generateNodeCmdTopic(payloadHandler.getNamespace(),
							this.getGroupId(), this.getId()),
					metricName, fullPath);
		}

		registerWriteHandler(metricName, writeHandler, false);

		return writeHandler;
	}

	/**
	 * Method to update the tag value for an EdgeNode
	 */
	public EngineTagValue updateTagValue(EngineTagContext<Long> context)
			throws UnknownMetricException {
		// A null data type returns null. For a known metric while online, a changed stored type
		// rebuilds the tag, a changed enabled flag rewrites its configuration before updating, and
		// otherwise the value is applied. An offline node logs a warning and returns null, and an
		// unknown info metric returns null. Any other unknown metric throws without being logged
		// first.
		DataType dataType = context.getDataType();

		if (dataType == null) {
			logger.error("Error: Unknown DataType {} for {}/{}", dataType, super.getGroupId(), super.getId());
			return null;
		}

		if (containsMetric(context)) {
			if (super.isOnline()) {
				// An alias is first resolved to its metric name, and the stored type is read
				// through getEngineTagValue.
				DataType oldType = context.hasAlias() ? getEngineTagValue(getNameFromAlias(new Alias<Long>(
						context.getAlias()))).getDataType() : getEngineTagValue(context.getMetricName())
								.getDataType();

				if (oldType != dataType) {
					logger.error("Error: Invalid DataType: Changed from {} to {} for {}/{}/{}", oldType,
							dataType, this.getGroupId(), this.getId(), context.getMetricName());

					logger.info("Attempting to re-initialize the tag {} with the new datatype: {}",
							context.getMetricName(), dataType);
					// Dropped from the cache so initializeTag rebuilds the tag with the incoming
					// data type.
					removeFromCache(context.getMetricName());
					context.setDataType(dataType);
					return initializeTag(context);
				}

				if (context.isTagEnableChanged()) {
					// The path comes from the context's prefix and metric name; only Enabled is
					// changed in the stored configuration before it is written back.
					TagPath tagPath =
							TagPathParser.parseSafe(getEngineTagProvider().getManagedTagProviderName(),
									StringUtils.join(context.getEnginePathPrefix(), context.getMetricName()));

					logger.debug("Attempting to re-initialize the tag={} with the new enabled status: {}",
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
					// With no quality set, a null value gives Bad_Stale and a value of 3 gives
					// Good; a quality already set is kept.
					if (context.getQuality() == null) {
						context.setQuality(
								context.getValue() == null ? QualityCode.Bad_Stale : QualityCode.Good);
					}
					return updateTag(context);
				}
			} else {
				logger.warn("The Edge Node {} is not online - not updating tag value for tag: {}", this.getEdgeNodeDescriptor(), context);
			}
		} else {
			// The exception text is the metric name, or [Alias] followed by the alias when one is
			// present.
			if (!EnginePathGenerator.isInfoMetric(context.getMetricName())) {
				throw new UnknownMetricException((context.hasAlias() ? "[Alias]" + context.getAlias()
						: context.getMetricName()));
			} else {
				logger.debug("Ignoring info metric");
			}
		}

		return null;
	}

	/**
	 * Replaces every SparkplugTag.SLASH_TOKEN in the superclass path with a slash.
	 */
	@Override
	public String generateTagPath(boolean isInfoMetric) {
		return super.generateTagPath(isInfoMetric).replace(SparkplugTag.SLASH_TOKEN,
				"/");
	}

	/**
	 * Delegates straight to addTag.
	 */
	@Override
	public void addMetricToCache(String metricName, TagValue value) {
		addTag(metricName, value);
	}

	public Map<String, String> getLatchTags() {
		return this.latchTags;
	}

	/**
	 * Takes a HashMap even though the field and getter use Map.
	 */
	public void setLatchTags(HashMap<String, String> latchTags) {
		this.latchTags = latchTags;
	}

}
