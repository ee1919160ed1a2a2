/*
 * Mirrors one MQTT edge node's state into tags of an Ignition managed tag provider, reached
 * through an EngineTagProvider. The parent container keeps the online flag, birth and death
 * counts, byte totals and timestamps. Each overriding setter here changes that state and then
 * writes the new value to an info tag under the node info prefix. Data metrics go under a separate
 * node prefix. Every tag path is the output of generateTagPath followed by the metric name, and
 * info tags filtered by EngineSettings are skipped. Both constructors create the info tags at
 * once.
 */
package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.util.EngineTagUtils;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.Map;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineEdgeNode<D extends EngineDevice<A>, A> extends AbstractEdgeNodeContainer<D, A> {
	private static Logger logger = LoggerFactory.getLogger(EngineEdgeNode.class.getName());
	
	private final GatewayContext gatewayContext;
	/**
	 * Every tag operation of this node goes through this provider. It is either built by the first
	 * constructor or supplied by the caller through the second.
	 */
	private final EngineTagProvider<A> engineTagProvider;
		
	/**
	 * Builds a private EngineTagProvider from the managed provider, its name and the alias map,
	 * then creates the info tags.
	 */
	public EngineEdgeNode(GatewayContext gatewayContext, String groupId, String id, String edgeNodeKeyDelimiter, 
			MqttServerName mqttServerName, MqttClientId mqttEngineClientId, 
			ManagedTagProvider managedTagProvider, String managedTagProviderName, 
			AliasedMap<A> tagMap, boolean blockPropertyChanges) {
		super(groupId, id, edgeNodeKeyDelimiter, mqttServerName, mqttEngineClientId);
		this.gatewayContext = gatewayContext;
		this.engineTagProvider = new EngineTagProvider<A>(gatewayContext, managedTagProvider, managedTagProviderName, 
				tagMap, blockPropertyChanges);
		// Must run after both fields are assigned, because initInfoTag reads engineTagProvider to
		// get the provider name and to create the tags.
		initInfoTags();
	}
	
	public EngineEdgeNode(GatewayContext gatewayContext, String groupId, String id, String edgeNodeKeyDelimiter, 
			MqttServerName mqttServerName, MqttClientId mqttEngineClientId, 
			EngineTagProvider<A> engineTagProvider) {
		super(groupId, id, edgeNodeKeyDelimiter, mqttServerName, mqttEngineClientId);
		this.gatewayContext = gatewayContext;
		this.engineTagProvider = engineTagProvider;		
		initInfoTags();						
	}
	
	/**
	 * Creates the fixed info tags from the parent's current values. Data Latency and seq are
	 * seeded with -1, since no value exists for them yet. Filtered names are skipped inside
	 * initInfoTag and registerWriteHandler.
	 */
	public void initInfoTags() {
		logger.debug("Initializing Node Info tags: {}-{}", super.getGroupId(), super.getId());
		initInfoTag(EngineTag.ONLINE, DataType.Boolean, super.isOnline());
		initInfoTag(EngineTag.CURRENT_SERVER, DataType.String, super.getMqttServerName().toString());
		initInfoTag(EngineTag.COUNT_BIRTH, DataType.Int8, super.getNumBirths());
		initInfoTag(EngineTag.COUNT_DEATH, DataType.Int8, super.getNumDeaths());
		initInfoTag(EngineTag.DATE_ONLINE, DataType.DateTime, super.getOnlineTimestamp());
		initInfoTag(EngineTag.DATE_OFFLINE, DataType.DateTime, super.getOfflineTimestamp());
		initInfoTag(EngineTag.TOTAL_BYTES_RECEIVED, DataType.Int8, super.getTotalBytesRecvd());
		initInfoTag(EngineTag.TOTAL_BYTES_TRANSMITTED, DataType.Int8, super.getTotalBytesXmit());
		initInfoTag(EngineTag.DATA_LATENCY, DataType.Int8, -1);
		initInfoTag("seq", DataType.Int8, -1);
		initInfoTag(EngineTag.RESET_INFO, DataType.Boolean, false);
		// Any value written to Reset Info calls resetMetrics and reports Good; the written value
		// itself is ignored.
		registerWriteHandler(EngineTag.RESET_INFO, new WriteHandler() {
			public QualityCode write(TagPath tagPath, Object value) {
				resetMetrics();
				return QualityCode.Good;
			}
		}, true);
	}
	
	/**
	 * Browses each info tag and re-creates only the ones that are missing, ambiguous or of the
	 * wrong data type, seeding them with current values. The Reset Info write handler is
	 * registered again only when that tag itself had to be re-created.
	 */
	public void validateInfoTags() {
		if (!validateInfoTag(EngineTag.ONLINE, DataType.Boolean)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.ONLINE);
			initInfoTag(EngineTag.ONLINE, DataType.Boolean, super.isOnline());
		}
		if (!validateInfoTag(EngineTag.CURRENT_SERVER, DataType.String)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.CURRENT_SERVER);
			initInfoTag(EngineTag.CURRENT_SERVER, DataType.String, super.getMqttServerName().toString());
		}
		if (!validateInfoTag(EngineTag.COUNT_BIRTH, DataType.Int8)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.COUNT_BIRTH);
			initInfoTag(EngineTag.COUNT_BIRTH, DataType.Int8, super.getNumBirths());
		}
		if (!validateInfoTag(EngineTag.COUNT_DEATH, DataType.Int8)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.COUNT_DEATH);
			initInfoTag(EngineTag.COUNT_DEATH, DataType.Int8, super.getNumDeaths());
		}
		if (!validateInfoTag(EngineTag.DATE_ONLINE, DataType.DateTime)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.DATE_ONLINE);
			initInfoTag(EngineTag.DATE_ONLINE, DataType.DateTime, super.getOnlineTimestamp());
		}
		if (!validateInfoTag(EngineTag.DATE_OFFLINE, DataType.DateTime)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.DATE_OFFLINE);
			initInfoTag(EngineTag.DATE_OFFLINE, DataType.DateTime, super.getOfflineTimestamp());
		}
		if (!validateInfoTag(EngineTag.TOTAL_BYTES_RECEIVED, DataType.Int8)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.TOTAL_BYTES_RECEIVED);
			initInfoTag(EngineTag.TOTAL_BYTES_RECEIVED, DataType.Int8, super.getTotalBytesRecvd());
		}
		if (!validateInfoTag(EngineTag.TOTAL_BYTES_TRANSMITTED, DataType.Int8)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.TOTAL_BYTES_TRANSMITTED);
			initInfoTag(EngineTag.TOTAL_BYTES_TRANSMITTED, DataType.Int8, super.getTotalBytesXmit());
		}
		if (!validateInfoTag(EngineTag.DATA_LATENCY, DataType.Int8)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.DATA_LATENCY);
			initInfoTag(EngineTag.DATA_LATENCY, DataType.Int8, -1);
		}
		if (!validateInfoTag("seq", DataType.Int8)) {
			logger.debug("Reinitializing {} Info tag", "seq");
			initInfoTag("seq", DataType.Int8, -1);
		}
		if (!validateInfoTag(EngineTag.RESET_INFO, DataType.Boolean)) {
			logger.debug("Reinitializing {} Info tag", EngineTag.RESET_INFO);
			initInfoTag(EngineTag.RESET_INFO, DataType.Boolean, false);
			registerWriteHandler(EngineTag.RESET_INFO, new WriteHandler() {
				public QualityCode write(TagPath tagPath, Object value) {
					resetMetrics();
					return QualityCode.Good;
				}
			}, true);
		}
	}
		
	/**
	 * Fixed at true for every engine edge node.
	 */
	public boolean useBirthDeathSequence() {
		return true;
	}
	
	public void registerWriteHandler(String relativeTagPath, WriteHandler handler, boolean isInfoMetric) {
		// Data metrics always get the handler. Info metrics get it only when EngineSettings does
		// not filter their name, so that no handler exists for a tag that was never created.
		if (!isInfoMetric || !EngineSettings.getInstance().isFilteredInfoTag(relativeTagPath)) {
			String tagPath = StringUtils.join(new String[] {
					generateTagPath(isInfoMetric),
					relativeTagPath
			});
			
			getEngineTagProvider().registerWriteHandler(tagPath, handler);
		}
	}

	public void clearAllTags() {
		getEngineTagProvider().clear();
	}
	
	public void removeFromCache(String metricName) {
		getEngineTagProvider().removeFromCache(metricName);
	}
	
	public void removeFromCacheByAlias(Alias<A> alias) {
		getEngineTagProvider().removeFromCacheByAlias(alias);
	}
	
	/**
	 * Sets the prefix in the context and creates an EngineTagValue with a null value; its last
	 * flag is true only for data metrics. The provider then configures the tag from the context,
	 * and the same value object is returned.
	 */
	public EngineTagValue configureUdtTag(EngineTagContext<A> context) throws Exception {
		context.setEnginePathPrefix(generateTagPath(context.isInfoMetric()));

		EngineTagValue engineTagValue = new EngineTagValue(context.getEnginePathPrefix(), 
				context.getDataType(), null, !context.isInfoMetric());
		getEngineTagProvider().configureTag(context, engineTagValue);

		return engineTagValue;
	}

	public EngineTagValue initTag(EngineTagContext<A> context) {
		logger.debug("Initing tag: {}", context.getMetricName());
		
		// Generate full tag path
		context.setEnginePathPrefix(generateTagPath(context.isInfoMetric()));
		

		return EngineTagUtils.initTag(getEngineTagProvider(), context);
	}
	
	/**
	 * Same as the five-argument form, with quality fixed to Good.
	 */
	public EngineTagValue initTag(String metricName, DataType dataType, Object value, boolean isInfoMetric) {
		return initTag(metricName, dataType, value, QualityCode.Good, isInfoMetric);
	}

	/**
	 * Shorthand for a data metric (not an info metric) with Good quality.
	 */
	public EngineTagValue initTag(String metricName, DataType dataType, Object value) {
		return initTag(metricName, dataType, value, QualityCode.Good, false);
	}
	
	/**
	 * Builds a fresh TagConfiguration at provider/prefix+metric carrying only the data type, then
	 * hands a full context to EngineTagUtils. Unlike initInfoTag, this method does not check the
	 * info-tag filter.
	 */
	public EngineTagValue initTag(String metricName, DataType dataType, Object value, 
			QualityCode quality, boolean isInfoMetric) {
		// Generate full tag path
		String tagPathPrefix = generateTagPath(isInfoMetric);
		
		// Initialize the TagConfiguration and set its data type
		String managedTagProviderName = engineTagProvider.getManagedTagProviderName();
		String tagPath = StringUtils.join(new String[] {tagPathPrefix, metricName});
		TagPath parsedTagPath = TagPathParser.parseSafe(managedTagProviderName, tagPath);
		TagConfiguration tagConfig = BasicTagConfiguration.createNew(parsedTagPath);
		tagConfig.set(WellKnownTagProps.DataType, dataType);
		
		EngineTagContext<A> context = new EngineTagContext.EngineTagContextBuilder<A>(metricName)
				.newTagConfiguration(tagConfig)
				.enginePathPrefix(tagPathPrefix)
				.dataType(dataType)
				.value(value)
				.quality(quality)
				.isInfoMetric(isInfoMetric).build();

		return EngineTagUtils.initTag(getEngineTagProvider(), context);
	}

	protected EngineTagValue updateTag(EngineTagContext<A> context) {
		context.setEnginePathPrefix(generateTagPath(context.isInfoMetric()));
		return EngineTagUtils.updateTag(getEngineTagProvider(), context);
	}

	/**
	 * Returns null when the target is a filtered info tag, so callers must handle null. Otherwise
	 * the context carries only value, quality and the info flag; the protected overload adds the
	 * prefix.
	 */
	public EngineTagValue updateTag(String metricName, Object value, QualityCode quality, boolean isInfoMetric) {
		if (isInfoMetric && EngineSettings.getInstance().isFilteredInfoTag(metricName)) {
			return null;
		} else {
			EngineTagContext<A> engineTagContext = new EngineTagContext.EngineTagContextBuilder<A>(metricName)
				.value(value)
				.quality(quality)
				.isInfoMetric(isInfoMetric)
				.build();

			if(logger.isTraceEnabled())
				logger.trace("engineTagContext on update tag: {}", engineTagContext);

			return updateTag(engineTagContext);
		}
	}

	/**
	 * Does nothing for filtered names. The builder does not set a prefix; initTag(context)
	 * computes it, and quality is left to the builder's default.
	 */
	public void initInfoTag(String metricName, DataType dataType, Object value) {
		if (!EngineSettings.getInstance().isFilteredInfoTag(metricName)) {
			logger.debug("Initing Node Info tag: {}", metricName);
			String tagPathPrefix = generateTagPath(true);

			String managedTagProviderName = engineTagProvider.getManagedTagProviderName();
			String tagPath = StringUtils.join(new String[]{tagPathPrefix, metricName});
			TagPath parsedTagPath = TagPathParser.parseSafe(managedTagProviderName, tagPath);
			TagConfiguration tagConfig = BasicTagConfiguration.createNew(parsedTagPath);
			tagConfig.set(WellKnownTagProps.DataType, dataType);

			initTag(new EngineTagContext.EngineTagContextBuilder(metricName)
					.newTagConfiguration(tagConfig)
					.dataType(dataType)
					.value(value)
					.isInfoMetric(true).build());
		}
	}

	/**
	 * Returns true only when the browse finds exactly one node at prefix/metricName whose data
	 * type equals the expected one. No result, several results, a null node, a type mismatch or
	 * any exception (logged) all return false.
	 */
	public boolean validateInfoTag(String metricName, DataType dataType) {
		try {
			logger.debug("Validating Node Info tag: {}/{}", generateTagPath(true), metricName);

			// The commons-lang3 join has no separator, so the explicit "/" element yields prefix +
			// "/" + metricName.
			Results<NodeDescription> tagDescriptions = TagUtils.browseTags(gatewayContext,
					TagPathParser.parseSafe(engineTagProvider.getManagedTagProviderName(),
							org.apache.commons.lang3.StringUtils.join(new String[] {
									generateTagPath(true), "/", metricName
					})));

			if (tagDescriptions != null && tagDescriptions.getResults() != null && tagDescriptions.getResults().size() == 1) {
				NodeDescription tagDescription = tagDescriptions.getResults().toArray(new NodeDescription[1])[0];

				if (tagDescription != null) {
					if (tagDescription.getDataType() == dataType) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to validate info tag", e);
		}
		return false;
	}
	
	/**
	 * Records the new state in the parent first, so the tag writes below see it.
	 */
	@Override
	public void setOnline(boolean online) {
		super.setOnline(online);
		// Going online stamps the online time and republishes both Online DateTime and the current
		// server name.
		if (online) {
			// Update the online tags
			super.setOnlineTimestamp(System.currentTimeMillis());
			updateTag(EngineTag.DATE_ONLINE, getOnlineTimestamp(), QualityCode.Good, true);
			updateTag(EngineTag.CURRENT_SERVER, getMqttServerName().toString(), QualityCode.Good, true);
		} else {
			// Set all devices to offline
			for (Map.Entry<String, D> kv : super.getAllDevices().entrySet()) {
				EngineDevice<A> engineDevice = super.getAllDevices().get(kv.getKey());
				engineDevice.setOnline(false);
				engineDevice.clearTagCache();
			}
			
			// Mark all tags as stale
			staleAllTags();
			
			// Update the offline tags
			if (hasTags()) {
				super.setOfflineTimestamp(System.currentTimeMillis());
				updateTag(EngineTag.DATE_OFFLINE, getOfflineTimestamp(), QualityCode.Good, true);
			}
		}
		// This browse runs on every state change. If the Online tag has vanished, it is
		// re-created, but only when other tags exist, so a tagless node gets no lone Online tag.
		if (validateInfoTag(EngineTag.ONLINE,  DataType.Boolean)) {
			updateTag(EngineTag.ONLINE, online, QualityCode.Good, true);
		} else if (hasTags()) {
			initInfoTag(EngineTag.ONLINE, DataType.Boolean, online);
		}
	}

	@Override
	public void setMqttServerName(MqttServerName mqttServerName) {
		super.setMqttServerName(mqttServerName);
		// A null server name is published as the literal string "null" rather than being passed to
		// toString.
		updateTag(EngineTag.CURRENT_SERVER, mqttServerName == null ? "null" : mqttServerName.toString(), QualityCode.Good, true);
	}
		
	@Override
	public void incTotalBytesRecvd(int value) {
		logger.debug("incTotalBytesReceived(): {}", value);
		super.incTotalBytesRecvd(value);
		// Each counter override below first changes the parent's value, then publishes the new
		// total with Good quality as an info tag.
		updateTag(EngineTag.TOTAL_BYTES_RECEIVED, getTotalBytesRecvd(), QualityCode.Good, true);
	}
	
	@Override
	public void resetTotalBytesRecvd() {
		super.resetTotalBytesRecvd();
		updateTag(EngineTag.TOTAL_BYTES_RECEIVED, getTotalBytesRecvd(), QualityCode.Good, true);
	}

	@Override
	public void incTotalBytesXmit(int value) {
		super.incTotalBytesXmit(value);
		updateTag(EngineTag.TOTAL_BYTES_TRANSMITTED, getTotalBytesXmit(), QualityCode.Good, true);
	}
	
	@Override
	public void resetTotalBytesXmit() {
		super.resetTotalBytesXmit();
		updateTag(EngineTag.TOTAL_BYTES_TRANSMITTED, getTotalBytesXmit(), QualityCode.Good, true);
	}

	@Override
	public void incBirthMessageCount() {
		super.incBirthMessageCount();
		updateTag(EngineTag.COUNT_BIRTH, getNumBirths(), QualityCode.Good, true);
	}
	
	@Override
	public void resetBirthMessageCount() {
		super.resetBirthMessageCount();
		// Unlike the byte-count overrides, this method and incDeathMessageCount skip the tag write
		// when the provider holds no tags.
		if (hasTags()) {
			updateTag(EngineTag.COUNT_BIRTH, getNumBirths(), QualityCode.Good, true);
		}
	}

	@Override
	public void incDeathMessageCount() {
		super.incDeathMessageCount();
		if (hasTags()) {
			updateTag(EngineTag.COUNT_DEATH, getNumDeaths(), QualityCode.Good, true);
		}
	}

	@Override
	public void resetDeathMessageCount() {
		super.resetDeathMessageCount();
		updateTag(EngineTag.COUNT_DEATH, getNumDeaths(), QualityCode.Good, true);
	}

	/**
	 * Failures are logged and not rethrown, so setOnline(false) still updates the offline
	 * timestamp and Online tag afterwards.
	 */
	public void staleAllTags() {
		logger.debug("Marking all device tags as stale");
		try {
			getEngineTagProvider().staleAllTags();
		} catch (Exception e) {
			logger.error("Error marking all device tags as stale", e);
		}
	}
	
	protected void addTag(String metricName, TagValue value) {
		// Registers the value directly with the provider under the bare metric name, without
		// building a tag path.
		engineTagProvider.addMetric(metricName, value);			
	}
	
	/**
	 * When the context carries an alias, the lookup goes by alias only; the metric name is
	 * consulted only when there is no alias.
	 */
	public boolean containsMetric(EngineTagContext<A> context) {
		if (context.hasAlias()) {
			Alias<A> alias = new Alias<A>(context.getAlias());
			return containsMetric(alias);
		}
		return containsMetric(context.getMetricName());
	}
	
	public boolean containsMetric(String metricName) {
		return getEngineTagProvider().containsMetric(metricName);	
	}
	
	public boolean containsMetric(Alias<A> alias) {
		return getEngineTagProvider().containsMetric(alias);
	}
	
	public String getNameFromAlias(Alias<A> alias) {
		return getEngineTagProvider().getMetricName(alias);
	}		
	
	public boolean hasTags() {
		if (getEngineTagProvider().hasTags()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks up the configuration under the data-metric prefix, so info tags are not found here.
	 * Any exception is logged as a warning and null is returned.
	 */
	public TagConfiguration getTagConfiguration(String metricName) {
		try {
			String tagPath = org.apache.commons.lang3.StringUtils.join(new String[] {
					generateTagPath(false),
					metricName
			});
			logger.debug("Tag Path: {}", tagPath);
			return TagUtils.getTagConfiguration(gatewayContext, engineTagProvider.getManagedTagProviderName(),
					TagPathParser.parseSafe(engineTagProvider.getManagedTagProviderName(), tagPath));
		} catch (Exception e) {
			logger.warn("Failed to get the TagConfiguration for {}, {}", metricName, e.getMessage());
			return null;
		}

	}
		
	/**
	 * Generate the tag path prefix for this edge node's info or data metrics.
	 * 
	 * @param isInfoMetric whether the prefix is for an info metric
	 * @return the tag path prefix
	 */
	public String generateTagPath(boolean isInfoMetric) {
		// The prefixes are computed once more just for tracing; the returned value does not depend
		// on the log level.
		if(logger.isTraceEnabled()){
			logger.trace("groupId: {}", this.getGroupId());
			logger.trace("edgeId: {}", this.getId());
			if(isInfoMetric){
				logger.trace(EnginePathGenerator.generateNodeInfoTagPrefix(this.getGroupId(), this.getId()));
			}else{
				logger.trace(EnginePathGenerator.generateNodeTagPrefix(this.getGroupId(), this.getId()));
			}
		}
		// For the same group and node id, info and data metrics get different prefixes from
		// EnginePathGenerator.
		return isInfoMetric ? EnginePathGenerator.generateNodeInfoTagPrefix(this.getGroupId(), this.getId())
				: EnginePathGenerator.generateNodeTagPrefix(this.getGroupId(), this.getId());
	}
	
	protected GatewayContext getGatewayContext() {
		return gatewayContext;
	}
	
	public EngineTagProvider<A> getEngineTagProvider() {
		return engineTagProvider;
	}

	public EngineTagValue getEngineTagValue(String metricName) {
		// The cast throws ClassCastException if the provider stores a different TagValue subtype
		// under this name.
		return (EngineTagValue) getEngineTagProvider().getTagValue(metricName);
	}
}
