/*
 * Translates between Ignition tag configurations and Sparkplug B metrics in both directions, plus
 * the dataset, data type, topic and payload helpers those translations need. Inbound, metricToTag
 * turns a metric into a TagConfiguration, recursing through template members with
 * addUdtMembersFromTemplate and decoding each metric property through a PropertyCodec found by
 * getCodecFor. Outbound, tagToMetric, tagToTemplate, udtDefToMetric and udtDefToTemplate walk tag
 * configurations into metrics and templates, encode properties through the same codec lookup, and
 * read bound values from live tags through the gateway context. addUdtDefinitions drives the
 * outbound path for a list of UDT definitions: it strips properties, builds one template metric
 * per definition, orders them through a TemplateGraph, passes the exclude-from-payload flag on to
 * dependents and can stamp an MD5 sum computed on a normalized clone. The only shared state is the
 * static codec map, read by property name in both directions.
 */
package com.valsaria.mqtt.common.util;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.template.TemplateGraph;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.NonDefaultProp;
import com.valsaria.mqtt.common.model.TagConfigurationContext;
import com.valsaria.mqtt.common.model.tag.ValsaRiaTagProps;
import com.valsaria.tahu.message.model.CirrusDataSetDataType;
import com.valsaria.tahu.message.model.CirrusMetricDataType;
import com.valsaria.tahu.message.model.CirrusPropertyDataType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.BasicDataset;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.alarming.config.AlarmConfiguration;
import com.inductiveautomation.ignition.common.alarming.config.AlarmDefinition;
import com.inductiveautomation.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.inductiveautomation.ignition.common.alarming.config.BasicAlarmDefinition;
import com.inductiveautomation.ignition.common.alarming.config.BoundAlarmProperty;
import com.inductiveautomation.ignition.common.auth.permissions.PermissionsConfig;
import com.inductiveautomation.ignition.common.config.BasicBoundPropertySet;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.config.BoundValue;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertyUtils;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.document.Document;
import com.inductiveautomation.ignition.common.document.DocumentArray;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataTypeClass;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfigurationModel;
import com.inductiveautomation.ignition.common.tags.config.TagGson;
import com.inductiveautomation.ignition.common.tags.config.TagPropertyDirectory;
import com.inductiveautomation.ignition.common.tags.config.properties.ParameterValue;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.BasicTagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.awt.Color;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.entity.ContentType;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.json.DeserializerModifier;
import org.eclipse.tahu.json.DeserializerModule;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DataSetDataType;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Parameter;
import org.eclipse.tahu.message.model.ParameterDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.Row;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.message.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Holds only static methods plus two nested codec classes, and its mappings come in matched pairs
 * (toMetricDataType with toIgnitionDataType, convertFromIgnitionDataset with
 * convertToIgnitionDataset, encode with decode), so a round trip only holds where both sides of a
 * pair agree.
 */
public class SparkplugUtils extends CirrusSparkplugUtil {
	private static Logger logger = LoggerFactory.getLogger(SparkplugUtils.class.getName());

	/**
	 * Separator that condenseTopic places between topic tokens beyond the fourth;
	 * expandTopicDevice turns the same three-character sequence back into "/" using its own
	 * literal copy, so the two must stay equal.
	 */
	private static final String TOPIC_TOKEN_DELIMITER = ":t:";
	
	/**
	 * Codecs keyed by lower-case property name; getCodecFor lower-cases its argument before the
	 * lookup, so an entry stored with upper-case letters would never be found.
	 */
	private static Map<String, PropertyCodec> codecs = new HashMap<>();
	/**
	 * Fallback shared by every property name with no entry in codecs; BasicPropertyCodec keeps
	 * nothing in fields, so one instance serves all calls.
	 */
	private static final PropertyCodec DEFAULT_CODEC = new BasicPropertyCodec();

	/**
	 * Case-insensitive lookup: "Alarms" and "alarms" resolve to the same codec, and any name
	 * without an entry gets DEFAULT_CODEC; a null name throws from toLowerCase.
	 */
	protected static PropertyCodec getCodecFor(String propName) {
		return codecs.getOrDefault(propName.toLowerCase(), DEFAULT_CODEC);
	}

	/**
	 * Creates a new TagConfigurationModel based on the metric object.
	 *
	 * @param pathPrefix  path prefix for the metric
	 * @param metric      the metric to convert to a tag configuration
	 *
	 * @return the TagConfigurationContext or null if a tag config couldn't be created from the metric
	 */

	public static TagConfigurationContext metricToTag(String tagProviderName, String pathPrefix, Metric metric) {
		// Everything runs inside one try, so any runtime failure while building the configuration,
		// such as a failed cast or coercion, is logged and turned into a null result instead of
		// propagating to the caller.
		try {
			logger.trace("tagProviderName={}, pathPrefix={}, metric={}", tagProviderName, pathPrefix, metric);

			// Without a prefix the metric name alone becomes the path; with one, prefix and name
			// are joined in that order, and the prefixes built in addUdtMembersFromTemplate
			// already end in "/" so the name lands one level below them.
			final String metricPath =
					(pathPrefix != null ? StringUtils.join(new String[]{pathPrefix, metric.getName()}) : metric.getName());

			// Mutable flag handed to the template-member recursion, so that a property copied onto
			// any nested member also marks the top-level context as needing persistent
			// configuration.
			AtomicBoolean requiresPersistentConfig = new AtomicBoolean(false);
			final TagPath tagPath = TagPathParser.parseSafe(tagProviderName, metricPath);
			TagConfiguration tagConfig = BasicTagConfiguration.createNew(tagPath);

			// Template metrics become UDTs: a definition becomes a UdtType whose TypeId is set
			// only when the template reference is non-blank, while an instance becomes a
			// UdtInstance whose TypeId is always set from the reference; both then get their
			// members from the template's metrics.
			if (metric.getDataType().equals(MetricDataType.Template)) {
				Template template = (Template) metric.getValue();

				if (template.isDefinition()) {
					logger.debug("Converting Template definition: {}", metricPath);
					tagConfig.set(WellKnownTagProps.TagType, TagObjectType.UdtType);
					if (template.getTemplateRef() != null && !template.getTemplateRef().trim().isEmpty()) {
						logger.debug("Setting template reference: {}", template.getTemplateRef());
						tagConfig.set(WellKnownTagProps.TypeId, template.getTemplateRef());
					}
					logger.trace("Converting Template {} Members to TagConfigs and adding to UDT TagConfig", template);
					addUdtMembersFromTemplate(tagProviderName, template, tagConfig, pathPrefix, metric.getName(), requiresPersistentConfig);
				} else {
					logger.debug("Converting Template instance: {}", metricPath);
					tagConfig.set(WellKnownTagProps.TagType, TagObjectType.UdtInstance);
					tagConfig.set(WellKnownTagProps.TypeId, template.getTemplateRef());
					logger.trace("Converting Template {} Members to TagConfigs and adding to UDT TagConfig", template);
					addUdtMembersFromTemplate(tagProviderName, template, tagConfig, pathPrefix,  metric.getName(), requiresPersistentConfig);
				}
			} else {
				logger.trace("Adding tag at path: {}", tagPath);
				tagConfig.set(WellKnownTagProps.TagType, TagObjectType.AtomicTag);

				// The metadata is passed so that a String metric marked as JSON maps to Document
				// and an Int8Array marked as binary maps to ByteArray; template, file and custom
				// types map to null, which ends the conversion with a null result.
				DataType dtype = toIgnitionDataType(metric.getDataType(), metric.getMetaData());
				if (dtype == null || dtype.getJavaType() == null) {
					logger.error("Cannot convert data type {} to Ignition data type {}", metric.getDataType(), dtype);
					return null;
				}

				// A null value is not an error: the tag is still created, with a qualified value
				// that wraps null.
				if (metric.getValue() == null) {
					logger.debug("Metric value is null for {}", metric.getName());
				}

				Object value = null;
				if (metric.getValue() != null) {
					// DataSet values are rebuilt column by column by convertToIgnitionDataset;
					// every other value is coerced to the Java class of the chosen data type, so
					// for example a Long 7 arriving for an Int4 metric is stored as Integer 7.
					value = dtype == DataType.DataSet ?
							convertToIgnitionDataset((DataSet) metric.getValue()) :
							TypeUtilities.coerce(metric.getValue(), dtype.getJavaType());
					logger.trace("Converted value: {}", value);
				}

				// The metric timestamp is copied only when present; otherwise the qualified value
				// keeps whatever timestamp its constructor gave it.
				BasicQualifiedValue qualifiedValue = new BasicQualifiedValue(value);
				if (metric.getTimestamp() != null) {
					TimestampLogger.logDebug("SparkplugUtils.metricToTag", metric, TimestampLogger.MetricType.NON_UDT,
							metric.getTimestamp());
					qualifiedValue.setTimestamp(metric.getTimestamp());
				}

				tagConfig.set(WellKnownTagProps.DataType, dtype);
				tagConfig.set(WellKnownTagProps.Value, qualifiedValue);
			}


			/**
			* Copying all of Tag Properties - skipping over the ones we already handled
			*/
			if (metric.getProperties() != null) {
				logger.trace("Converting metric properties to tag properties for {}", metric.getName());
				// Every remaining property key is decoded through the codec chosen by its name and
				// set on the tag; keys whose located tag property TagUtils.isManuallyHandledProp
				// reports as manually handled are skipped here.
				for (String key : metric.getProperties().getPropertyMap().keySet()) {
					logger.trace("Checking on '{}' for manuallyHandledProp", key);
					if (!TagUtils.isManuallyHandledProp(TagPropertyDirectory.getInstance().locate(key))) {
						PropertyValue pv =
								SparkplugUtils.fromSPPropertyValue(key, metric.getProperties().getPropertyMap().get(key));

						// Properties that decode to a PropertySet type carry no value (the basic
						// codec decodes them to null), so they are left off the tag instead of
						// being set.
						if (pv.getProperty().getType() == PropertySet.class) {
							logger.info("Skipping prop of PropertySet type for '{}' with name={}", metric.getName(), pv.getProperty().getName());
							continue;
						}

						if ((pv.getProperty().getType() == DataSet.class) &&
								Dataset.class.isAssignableFrom(pv.getValue().getClass())) {
							logger.trace("Fixing up property '{}' to be an Ignition Dataset", pv.getProperty().getName());
							Property<?> prop = new BasicProperty(pv.getProperty().getName(), Dataset.class);
							pv = new PropertyValue(prop,
									convertToIgnitionDataset((DataSet) pv.getValue()));
						}

						logger.trace("Setting TagConfiguration property {} with value {} of type {} and value type of {}",
								pv.getProperty(),
								pv.getValue(),
								pv.getProperty() == null ? "null" : pv.getProperty().getType(),
								pv.getValue() == null ? "null" : pv.getValue().getClass());
						// Any property copied here sets requiresPersistentConfig, which ends up in
						// the returned context; a metric with no copied properties, at any depth,
						// yields false.
						tagConfig.set(pv.getProperty(), pv.getValue());
						requiresPersistentConfig.set(true);
					}
				}
			}

			return new TagConfigurationContext(tagConfig, requiresPersistentConfig.get());
		} catch (Exception e) {
			logger.error("Failed to build tag configuration from metric", e);
			return null;
		}
	}

	/**
	 * Adds the members of the template to the UDT definition as TagConfigs.
	 *
	 * @param template the template that has a list of metrics that represent the members of the UDT
	 * @param udtTagConfig the UDT TagConfig
	 * @param pathPrefix  path prefix for the metric
	 * @param metricName the name of the template/UDT metric
	 */
	private static void addUdtMembersFromTemplate(String tagProviderName,
												  Template template,
												  TagConfiguration udtTagConfig,
												  String pathPrefix,
												  String metricName,
												  AtomicBoolean requiresPersistentConfig) {
		// A null template leaves the UDT configuration without members or parameters; the problem
		// is only logged.
		if (template == null) {
			logger.error("Error adding UDT Members from null Template value");
			return;
		}

		/**
		 * Iterate through the Template metrics (members of the UDT)
		 */
		if (template.getMetrics() != null) {
			for (Metric memberMetric : template.getMetrics()) {
				// Every member path starts with the UDT's own path: pathPrefix when present, the
				// template metric name and a "/", joined in that order, so the members nest one
				// level below the UDT tag.
				String memberPathPrefix =
						pathPrefix == null ? StringUtils.join(new String[] {metricName, "/"}) :
								StringUtils.join(new String[] {pathPrefix, metricName, "/"});
				logger.trace("UDT Tag: Adding template member metric: {} with memberPathPrefix: {}", memberMetric.getName(), memberPathPrefix);
				TagConfiguration memberTagConfig = null;

				/**
				 * Check if member has a folder structure (i.e. contains "/" in the name)
				 */
				if (memberMetric.getName().contains("/")) {
					int existingFolderCount = 0;
					String[] tagTokens = memberMetric.getName().split("/");
					int folderCount = tagTokens.length - 1;
					TagConfiguration[] folderConfigs = new TagConfiguration[folderCount];
					// The top folder is looked up among the UDT's current children, so members
					// sharing a first folder, such as "Motor/Speed" and "Motor/Temp", end up in
					// one Motor folder; existingFolderCount counts each folder that was found
					// rather than created.
					for (TagConfiguration tagConfig : udtTagConfig.getChildren()) {
						if (tagConfig.getName().equals(tagTokens[0])) {
							existingFolderCount++;
							memberTagConfig = tagConfig;
						}
					}

					// A new top folder gets a full path under the member prefix, while deeper
					// folders get a one-element relative path and the leaf's path is later cut to
					// its bare name, as all of them are placed by addChild.
					if (existingFolderCount == 0) {
						memberTagConfig = BasicTagConfiguration.createNew(TagPathParser.parseSafe(tagProviderName, StringUtils.join(new String[] {memberPathPrefix, tagTokens[0]})));
						memberTagConfig.setType(TagObjectType.Folder);
					}
					folderConfigs[0] = memberTagConfig;

					String configFolderPath = StringUtils.join(new String[] {tagTokens[0], "/"});
					// Intermediate folders, from the second token up to the one before the leaf,
					// are searched in the previously resolved folder's children; a missing one is
					// created as a Folder with a one-element relative path.
					for (int i = 1; i < tagTokens.length-1; i++) {
						boolean folderExists = false;
						for (TagConfiguration tagConfig : folderConfigs[i-1].getChildren()) {
							if (tagConfig.getName().equals(tagTokens[i])) {
								folderExists = true;
								existingFolderCount++;
								folderConfigs[i] = tagConfig;
							}
						}

						if (!folderExists) {
							configFolderPath = StringUtils.join(new String[] {configFolderPath, tagTokens[i], "/"});
							TagConfiguration folderTagConfig = BasicTagConfiguration.createNew(new BasicTagPath("", Arrays.asList(tagTokens[i])));
							folderTagConfig.setType(TagObjectType.Folder);
							folderConfigs[i] = folderTagConfig;
						}
					}

					// The leaf itself is converted with the usual member prefix, then its path is
					// reduced to just its name so that its place comes only from the folder it is
					// added to.
					TagConfigurationContext childConfigContext = metricToTag(tagProviderName, memberPathPrefix, memberMetric);
					TagConfiguration childConfig = childConfigContext.getTagConfig();
					if (childConfigContext.isRequiresPersistentConfig()) {
						requiresPersistentConfig.set(true);
					}
					childConfig.setPath(new BasicTagPath("", Arrays.asList(childConfig.getName())));
					// Links run from the deepest folder upward and stop at the deepest folder that
					// already existed. Example: for "Motor/Temps/Inlet" with Motor existing but
					// Temps new, existingFolderCount is 1 and lastFolderToAdd 0, so Inlet goes
					// into Temps (i = 1) and Temps into Motor (i = 0); with both existing,
					// existingFolderCount is 2, only i = 1 runs and Inlet goes into the existing
					// Temps.
					int lastFolderToAdd = existingFolderCount > 0 ? existingFolderCount-1 : 0;
					for (int i = (folderCount-1); i >= lastFolderToAdd; i--) {
						logger.trace("Linking child {} to folder {}", childConfig.getName(), folderConfigs[i].getName());
						folderConfigs[i].addChild(childConfig);
						childConfig = folderConfigs[i];
					}
					// Only a newly created top folder is attached to the UDT; a folder found among
					// its children is already attached.
					if (existingFolderCount == 0) {
						udtTagConfig.addChild(memberTagConfig);
					}
				} else {
					// Members without "/" are converted directly and become immediate children of
					// the UDT configuration.
					TagConfigurationContext memberTagConfigContext = metricToTag(tagProviderName, memberPathPrefix, memberMetric);
					memberTagConfig = memberTagConfigContext.getTagConfig();
					if (memberTagConfigContext.isRequiresPersistentConfig()) {
						requiresPersistentConfig.set(true);
					}
					udtTagConfig.addChild(memberTagConfig);
				}
				logger.trace("Child count in UDT TagConfiguration: {}", udtTagConfig.getChildren().size());
				for (TagConfiguration childTagConfig : udtTagConfig.getChildren()) {
					logger.trace("	Child member TagConfiguration: {}", childTagConfig);
				}
			}
		}

		/**
		* Add the template parameters
		 */
		if (template.getParameters() != null && !template.getParameters().isEmpty()) {
				// Template parameters are collected into one bound property set, each declared
				// with the Java class of its Sparkplug parameter type and passed to
				// PropertyUtils.setPotentialParameterBoundValue; the set is stored as the UDT's
				// Parameters, and a null or empty list leaves Parameters unset.
				BoundPropertySet params = new BasicBoundPropertySet();
				for (Parameter parameter : template.getParameters()) {
					PropertyUtils.setPotentialParameterBoundValue(
							params,
							new BasicProperty(parameter.getName(), parameter.getType().getClazz()),
							parameter.getValue());
				}
				udtTagConfig.set(WellKnownTagProps.Parameters, params);
		}
	}

	/**
	 * Inbound counterpart of toSPPropertyValue: the codec is chosen by the property name and turns
	 * the Sparkplug value into an Ignition PropertyValue.
	 */
	protected static PropertyValue fromSPPropertyValue(String name, org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> value) {
		PropertyCodec codec = getCodecFor(name);
		return codec.decode(name, value);
	}

	/**
	 * Convenience overload that names the metric after the member configuration itself.
	 */
	public static Metric tagToMetric(GatewayContext gatewayContext, String tagProviderName, String prefix, String parentUdtName, TagConfiguration udtParentInstanceTagConfig, TagConfiguration member, PropertyMatcher matcher, boolean sendAllProps) throws SparkplugInvalidTypeException {
		return tagToMetric(gatewayContext, tagProviderName, prefix, parentUdtName, udtParentInstanceTagConfig, member.getName(), member, matcher, sendAllProps);
	}

	/**
	 * Builds the metric through the main overload and then sets the alias number when one is
	 * given, keeping alias handling out of the conversion itself.
	 */
	public static Metric tagToMetric(GatewayContext gatewayContext, String tagProviderName, String prefix, String parentUdtName, TagConfiguration udtParentInstanceTagConfig, TagConfiguration member, Alias<Long> alias, PropertyMatcher matcher, boolean sendAllProps) throws SparkplugInvalidTypeException {
		Metric metric = tagToMetric(gatewayContext, tagProviderName, prefix, parentUdtName, udtParentInstanceTagConfig, null, member, matcher, sendAllProps);
		if (alias != null) {
			metric.setAlias(alias.get());
		}
		return metric;
	}

	/**
	 * Main outbound conversion. UDT types and instances become Template metrics through
	 * tagToTemplate, atomic tags become typed values, and then the tag's properties are encoded
	 * into the metric's PropertySet, resolving bound UDT parameter references by reading the
	 * referenced tag properties through the gateway.
	 */
	public static Metric tagToMetric(GatewayContext gatewayContext, String tagProviderName, String prefix, String parentUdtName, TagConfiguration udtParentInstanceTagConfig, String metricName, TagConfiguration tagConfiguration, PropertyMatcher matcher, boolean sendAllProps) throws SparkplugInvalidTypeException {
		logger.debug("Converting tagConfiguration to metric for '{}' with Type: '{}' and with config: {}", metricName, tagConfiguration.getType(), tagConfiguration);

		// The metric timestamp comes from the configured qualified value; a tag with no configured
		// value is stamped with the current time.
		QualifiedValue tagConfigValue = (QualifiedValue)tagConfiguration.getOrDefault(WellKnownTagProps.Value);
		Date date = tagConfigValue != null ?
				tagConfigValue.getTimestamp() :
					new Date();

		MetricDataType metricDataType = MetricDataType.Unknown;
		Object value = null;
		MetaData.MetaDataBuilder metaDataBuilder = new MetaData.MetaDataBuilder();

		boolean isUdtDef = TagObjectType.UdtType.equals(tagConfiguration.getType());
		if (isUdtDef || TagObjectType.UdtInstance.equals(tagConfiguration.getType())) {
			metricDataType = MetricDataType.Template;

			// Members of a UDT instance use the parent instance's partial path as their prefix,
			// with the given prefix put in front when the path does not already start with it;
			// without a parent the given prefix is used as is.
			if (udtParentInstanceTagConfig != null) {
				String partialTagPath = udtParentInstanceTagConfig.getPath().toStringPartial();
				if ((partialTagPath != null) && (prefix != null) &&
						!partialTagPath.startsWith(prefix)) {
					partialTagPath = StringUtils.join(new String[] {prefix, partialTagPath});
				}
				logger.trace("Using UDT parent instance tag path {} as the tag prefix for tag to template conversion", partialTagPath);
				value = tagToTemplate(gatewayContext, tagProviderName, partialTagPath, tagConfiguration, matcher, sendAllProps);
			} else {
				logger.trace("Using provided prefix {} as the tag prefix for tag to template conversion", prefix);
				value = tagToTemplate(gatewayContext, tagProviderName, prefix, tagConfiguration, matcher, sendAllProps);
			}
		} else {
			DataType ignitionDataType = (DataType)(tagConfiguration.getOrDefault(WellKnownTagProps.DataType));
			logger.trace("Converting ignitionDataType '{}' to MetricDataType", ignitionDataType);
			metricDataType = toMetricDataType(ignitionDataType);

			// DataSet tags may hold a Dataset, a QualifiedValue wrapping one, or a JSON string,
			// which TypeUtilities.toDataset turns into a Dataset first; any other value class is
			// logged and sent as a null value.
			if (metricDataType == MetricDataType.DataSet) {
				Object tagValue = tagConfiguration.getOrDefault(WellKnownTagProps.Value);
				if (tagValue != null && tagValue.getClass().equals(String.class)) {
					logger.trace("Converting Dataset from JSON string");
					tagValue = TypeUtilities.toDataset(tagValue);
				}

				if (tagValue == null) {
					value = tagValue;
				} else if (Dataset.class.isAssignableFrom(tagValue.getClass())) {
					value = convertFromIgnitionDataset((Dataset) tagValue);
				} else if (QualifiedValue.class.isAssignableFrom(tagValue.getClass())) {
					value = convertFromIgnitionDataset(((Dataset) ((QualifiedValue) tagValue).getValue()));
				} else {
					logger.warn("Unhandled class type '{}' when converting DataSet: {}", tagValue.getClass(), metricName);
					value = null;
				}
			} else {
				// ByteArray and Int1Array both map to Int8Array, and Document and String both map
				// to String, so a content type in the metadata records which one it was;
				// toIgnitionDataType reads the same content types to choose ByteArray or Document
				// on the way back.
				if (metricDataType == MetricDataType.Int8Array && ignitionDataType == DataType.ByteArray) {
					logger.trace("{} is a ByteArray type - setting the metadata content type to {}",
							tagConfiguration.getPath().toStringPartial(), ContentType.DEFAULT_BINARY.getMimeType());
					metaDataBuilder.contentType(ContentType.DEFAULT_BINARY.getMimeType());
				} else if (metricDataType == MetricDataType.String && ignitionDataType == DataType.Document) {
					logger.trace("{} is a Document type - setting the metadata content type to {}",
							tagConfiguration.getPath().toStringPartial(), ContentType.APPLICATION_JSON.getMimeType());
					metaDataBuilder.contentType(ContentType.APPLICATION_JSON.getMimeType());
				}

				QualifiedValue qualifiedValue = (QualifiedValue)(tagConfiguration.getOrDefault(WellKnownTagProps.Value));
				if (qualifiedValue != null) {
					if (qualifiedValue.getValue() != null) {
						logger.trace("Setting value: {}", qualifiedValue);
						// The configured value is coerced to the Java class of the Sparkplug type;
						// a missing qualified value or a null inner value leaves the metric value
						// null.
						value = TypeUtilities.coerce(qualifiedValue.getValue(), metricDataType.getClazz());
					} else {
						logger.debug("Value is null for {} with config: {}", metricName, tagConfiguration);
					}
				} else {
					logger.debug("QualifiedValue is null for {} with config: {}", metricName, tagConfiguration);
				}
			}
			logger.debug("Value for tag '{}' is: {}", tagConfiguration.getPath().toStringPartial(), value);
		}

		// An unsupported data type aborts the conversion with SparkplugInvalidTypeException;
		// handleUdtDefToTemplateChildren catches it per member and leaves only that member out of
		// the template.
		if (metricDataType == MetricDataType.Unknown) {
			logger.error(
					"ERROR - Metric: {} with dataType: {} is not supported. Not converting. Remove this tag (or UDT member tag) from your MQTT tags",
					tagConfiguration.getName(),
					tagConfiguration.getOrDefault(WellKnownTagProps.DataType));
			throw new SparkplugInvalidTypeException(metricDataType.getClazz());
		}

		Metric.MetricBuilder builder = new Metric.MetricBuilder(metricName, metricDataType, value).timestamp(date);
		builder.metaData(metaDataBuilder.createMetaData());

		PropertySet.PropertySetBuilder propSetBuilder = new PropertySet.PropertySetBuilder();

		/**
		* Adding all of Tag Properties - skipping and handling the ones we already handled
		*/
		for (Property<?> prop : tagConfiguration.getProperties()) {
			logger.trace("Checking property '{}' of type '{}' to '{}'", prop.getName(), prop.getType(), tagConfiguration.getPath().toStringPartial());
			Object propValue = null;

			// A property whose configured value is null but whose bound value is set holds a UDT
			// parameter reference; its effective value is read from the live tag property instead
			// of the configuration.
			if (tagConfiguration.getOrDefault(prop) == null && tagConfiguration.getBoundOrDefault(prop) != null) {
				logger.trace("	getOrDefault={}", tagConfiguration.getOrDefault(prop));
				logger.trace("	getBoundOrDefault={}", tagConfiguration.getBoundOrDefault(prop));
				if (BoundValue.class.isAssignableFrom(tagConfiguration.getBoundOrDefault(prop).getClass())) {
					BoundValue boundValue = (BoundValue) tagConfiguration.getBoundOrDefault(prop);
					logger.trace("Found potential bound UDT parameter {} with parent UDT {}", boundValue, parentUdtName);
					try {
						TagPath propertyTagPath = null;
						// An absolute path, one starting with a "[provider]" part, is extended
						// with "." and the property name, for example
						// "[default]Pump1/Speed.EngUnit"; otherwise the path is built from the
						// prefix, "/", the metric name, "." and the property name.
						if (tagConfiguration.getPath() != null && tagConfiguration.getPath().toStringFull().startsWith("[")) {
							logger.trace("	Building prop path from child");
							try {
								propertyTagPath = TagPathParser.parse(StringUtils.join(
									new String[] {tagConfiguration.getPath().toStringFull(), ".", prop.getName()}));
							} catch (Exception e) {
								logger.error("Failed to build the property tag path from tagPath={} and propName={}",
										tagConfiguration.getPath().toStringFull(), prop.getName(), e);
							}
						} else {
							logger.trace("	Building prop path from parent and child");
							try {
								propertyTagPath = TagPathParser.parse(StringUtils.join(
									new String[] {prefix, "/", metricName, ".", prop.getName()}));
							} catch (Exception e) {
								logger.error("Failed to build the property tag path from prefix={}, metricName={}, and propName={}",
										prefix, metricName, prop.getName(), e);
							}
						}

						if (propertyTagPath != null) {
							logger.trace("	Potential bound prop on path: {}", propertyTagPath.toStringFull());
							QualifiedValue qualifiedPropertyValue = null;
							try {
								qualifiedPropertyValue = TagUtils.getTagValue(gatewayContext, tagProviderName, propertyTagPath);

								logger.trace("	Qualified Property value: {}", qualifiedPropertyValue);
							} catch (Exception e) {
								logger.error("Failed to get the QualifiedValue of the property for tagProviderName={} and propertyTagPath={}",
										tagProviderName, propertyTagPath);
							}

							// A read result is used when it has any quality other than
							// Bad_NotFound; when the read fails, returns no quality or is not
							// found, propValue stays null and the property is not added below.
							if ((qualifiedPropertyValue == null ) || (qualifiedPropertyValue.getQuality() == null)) {
								logger.warn("Bound value for property at {} is null", propertyTagPath.toStringFull());
							} else if (qualifiedPropertyValue.getQuality().getCode() != QualityCode.Bad_NotFound.getCode()) {
								logger.trace("	Found the bound property value - applying to the specified property {} with classtype={}",
									qualifiedPropertyValue,
									(qualifiedPropertyValue.getValue() == null) ? "null" : qualifiedPropertyValue.getValue().getClass().toString());
								propValue = qualifiedPropertyValue.getValue();
							} else {
								logger.warn("Failed to find bound value for property at {}", propertyTagPath.toStringFull());
							}
						} else {
							logger.warn("Failed for resolving parameter binding for {} with parent UDT {}", boundValue, parentUdtName);
						}
					} catch (Exception e) {
						logger.error("Failed to handle the potential bound property '{}' on {}",
								prop.getName(), tagConfiguration.getPath().toStringFull(), e);
					}
				}
			} else {
				logger.trace("tagToMetric() - Property name: {}, value: {}", prop, propValue);
				propValue = tagConfiguration.getOrDefault(prop);
			}

			// Only properties not filtered out by the matcher, encodable, and neither manually handled nor ignored
			if ((matcher == null || !matcher.match(prop.getName())) &&
				isPropertyEncodable(prop, propValue)) {
				if (TagUtils.isManuallyHandledProp(prop)) {
					continue;
				}

				if (TagUtils.isIgnoredProp(prop)) {
					continue;
				}
				// A property that passed every filter but still has a null value, such as an
				// unresolved binding, is only logged.
				if (propValue != null) {
					logger.trace("Converting tag to metric - handling property - Prop: {} and propValue: {}", prop, propValue);
					org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> propertyValue =
							SparkplugUtils.toSPPropertyValue(gatewayContext, tagConfiguration, prop, propValue);

					// Encoded values whose type is Unknown are logged and left out of the
					// PropertySet.
					if (propertyValue.getType() != PropertyDataType.Unknown) {
						logger.trace("Adding property '{}' to '{}' with value: '{}' and encoded PropertyValue: '{}'",
							prop.getName(), tagConfiguration.getPath().toStringPartial(), propValue, propertyValue);
						propSetBuilder.addProperty(prop.getName(), propertyValue);
					} else {
						logger.warn("Not adding property '{}' of type '{}' to '{}' because this isn't a valid MetricDataType",
							prop.getName(), prop.getType(), tagConfiguration.getPath().toStringPartial());
					}
				} else {
					if (isUdtDef) {
						logger.debug("Failed to add property '{}' to '{}' with value: '{}'",
							prop.getName(), tagConfiguration.getPath().toStringPartial(), propValue);
					} else {
						logger.debug("Failed to add property '{}' to '{}' with value: '{}'",
							prop.getName(), tagConfiguration.getPath().toStringPartial(), propValue);
					}
				}
			}
		}

		// With sendAllProps, every property listed by NonDefaultProp that has a non-null value and
		// is not already in the set is added, without the matcher and encodability checks used
		// above; an encoding failure drops only that property.
		if (sendAllProps) {
			PropertySet currentPropsMap = propSetBuilder.createPropertySet();
			for (Property<?> prop : NonDefaultProp.getAllProperties()) {
				String propName = prop.getName();

				Object propValue = tagConfiguration.getOrDefault(prop);
				if (propValue != null && !currentPropsMap.containsKey(propName)) {
					try {
						org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> propertyValue =
								SparkplugUtils.toSPPropertyValue(gatewayContext, tagConfiguration, prop, propValue);
						propSetBuilder.addProperty(propName, propertyValue);
					} catch (Exception e) {
						logger.warn("Not adding property '{}' of type '{}' to '{}' because of invalid value: {}",
								propName, prop.getType(), tagConfiguration.getPath().toStringPartial(), propValue);
					}
				}
			}
		}

		// The PropertySet is attached even when no property was added.
		builder.properties(propSetBuilder.createPropertySet());

		return builder.createMetric();
	}

	/**
	 * Same value rules as the atomic branch of tagToMetric but for a raw value: DataSets accept a
	 * Dataset, a QualifiedValue wrapping one or a JSON string, any other type is coerced to the
	 * Sparkplug type's Java class, and null passes through.
	 */
	public static Object ignitionValueToMetricValue(String metricName, MetricDataType metricDataType, Object ignitionValue) {
		Object value = null;

		if (metricDataType == MetricDataType.DataSet) {
			if (ignitionValue != null && ignitionValue.getClass().equals(String.class)) {
				logger.trace("Converting Dataset from JSON string");
				ignitionValue = TypeUtilities.toDataset(ignitionValue);
			}

			if (ignitionValue == null) {
				value = ignitionValue;
			} else if (Dataset.class.isAssignableFrom(ignitionValue.getClass())) {
				value = convertFromIgnitionDataset((Dataset) ignitionValue);
			} else if (QualifiedValue.class.isAssignableFrom(ignitionValue.getClass())) {
				value = convertFromIgnitionDataset(((Dataset) ((QualifiedValue) ignitionValue).getValue()));
			} else {
				logger.warn("Unhandled class type '{}' when converting DataSet: {}", ignitionValue.getClass(), metricName);
				value = null;
			}
		} else {
			if (ignitionValue != null) {
				logger.trace("Setting value: {}", ignitionValue);
				value = TypeUtilities.coerce(ignitionValue, metricDataType.getClazz());
			} else {
				logger.debug("Value is null for {} with metricDataType={} and ignitionValue={}", metricName, metricDataType, ignitionValue);
			}
		}
		logger.debug("Value for metric '{}' is: {}", metricName, value);

		return value;
	}

	/**
	 * Entry point for publishing UDT definitions that fills both out-parameters: udtDefMemberNames
	 * maps each definition name to its member tag names, and udtMetrics receives the template
	 * metrics in the order returned by templateGraph.sort().
	 */
	public static void addUdtDefinitions(
			GatewayContext gatewayContext,
			PropertyMatcher propertyMatcher,
			Map<String, List<String>> udtDefMemberNames,
			List<Metric> udtMetrics,
			List<? extends TagConfiguration> tagConfigList,
			boolean setMd5Sum) {

		TemplateGraph templateGraph = new TemplateGraph();
		for (TagConfiguration tagConfig : tagConfigList) {
			// The "_types_" root folder itself is not a definition and is skipped.
			if ("_types_".equals(tagConfig.getName())) {
				logger.debug("Add UDT Definitions - Ignoring UDT root folder {}", tagConfig.getName());
				continue;
			}

			// Filter out any matching properties
			TagUtils.removeFilteredProps(tagConfig, propertyMatcher);

			// Remove unneeded properties from the tagConfig
			TagUtils.removeUnnecessaryProps(tagConfig);

			TagObjectType tagType = tagConfig.getType();
			String path = tagConfig.getPath().toStringPartial();
			// Definition names are taken relative to "_types_": the path "_types_/Motors/Pump"
			// gives "Motors/Pump" because the substring starts at 7 + 1 = 8, past the folder name
			// and its "/"; the bare path "_types_" or a path outside it falls back to the tag's
			// name.
			String name = (path.startsWith("_types_") && (path.length() > "_types_".length())) ?
					path.substring("_types_".length()+1) : tagConfig.getName();

			logger.trace("Found {} :: {}", name, tagConfig);
			List<? extends TagConfiguration> tags = tagConfig.getChildren();
			logger.trace(" UDT Definition path: {}", path);
			logger.trace("                name: {}", name);
			logger.trace("             tagType: {}", tagType.name());
			logger.trace("                tags: {}", tags);

			if (tags != null) {
				List<String> memberTags = new ArrayList<>();
				// Member names are collected only when the configuration has a children list, and
				// they are stored under the same derived name the metric will carry.
				addMemberTagNames(propertyMatcher, memberTags, tagConfig);
				udtDefMemberNames.put(name, memberTags);
			}

			try {
				// udtDefToMetric names the metric by the full tag path, so the name is replaced by
				// the derived definition name before the metric joins the graph; a failed
				// conversion is logged and that definition is left out of the payload.
				Metric metric = udtDefToMetric(gatewayContext, tagConfig, propertyMatcher);
				if (metric != null) {
					metric.setName(name);
					logger.trace("Template: {}", metric.getName());
					Template template = (Template) metric.getValue();

					if (logger.isTraceEnabled()) {
						for (Metric templateMetric : template.getMetrics()) {
							logger.trace("  Template metric: {}", templateMetric);
						}
					}

					templateGraph.addNode(metric);
				} else {
					logger.error("Not including UDT definition for '{}' in the payload due to previous errors", name);
				}
			} catch (Exception e) {
				logger.warn("Failed to add UDT definition tag", e);
			}
		}

		// Exclusion is decided while walking the sorted list, so a definition only inherits
		// exclusion from dependencies that appear earlier in that order and were already added to
		// excludedSet.
		List<Metric> sortedMetrics = templateGraph.sort();
		Set<String> excludedSet = new HashSet();
		for (Metric metric : sortedMetrics) {
			if (isExcludedFromPayload(metric, templateGraph, excludedSet)) {
				logger.trace("Adding the {} to the excludedSet", metric.getName());
				excludedSet.add(metric.getName());
			}

			// The MD5 sum is set after the exclusion check, and toMd5FriendlyMetric keeps the
			// metric's top-level properties, so an exclusion flag written here changes the sum.
			if (setMd5Sum) {
				setMd5Sum(metric);
			}

			// Excluded definitions are still added to udtMetrics; exclusion is only recorded as a
			// property on the metric.
			udtMetrics.add(metric);
		}
	}

	/**
	 * The sum is computed on a normalized clone but written into the original metric's metadata,
	 * creating empty metadata first when none exists; the return value reports whether a sum was
	 * set and is false for non-template metrics, which have no MD5-friendly form.
	 */
	private static boolean setMd5Sum(Metric metric) {
		boolean status = false;

		logger.debug("Setting MD5 sum for the '{}' metric", metric.getName());
		// Hash a normalized copy of the metric so the sum is stable
		Metric md5FriendlyMetric = toMd5FriendlyMetric(metric);
		if (md5FriendlyMetric != null) {
			String md5 = calculateMd5Sum(md5FriendlyMetric);
			if (md5 != null) {
				if (metric.getMetaData() == null) {
					MetaData.MetaDataBuilder metaDataBuilder = new MetaData.MetaDataBuilder();
					metric.setMetaData( metaDataBuilder.createMetaData() );
				}
				metric.getMetaData().setMd5(md5);
				status = true;
			}
		}

		return status;
	}

	/**
	 * Normalized copy used only for hashing, so that equal definitions give the same MD5
	 * regardless of timestamps, metadata, version, template reference or member and parameter
	 * order. Non-template metrics return null, and any failure while cloning also gives null.
	 */
	public static Metric toMd5FriendlyMetric(Metric metric) {
		Metric clonedMetric = null;

		try {
			int nodeMetricType = metric.getDataType().toIntValue();
			if (nodeMetricType != MetricDataType.Template.toIntValue()) {
				return clonedMetric;
			}

			// Before calculating the MD5 sum of any metric, remove timestamp and
			// any properties within the Template and MetaData, so they don't affect
			// the MD5 sum. Also sort the parameters and subordinate metrics by name.
			// This should result in a stable MD5 sum on a given metric.
			Template template = (Template) metric.getValue();
			// The template is deep-copied through a JSON round trip, so the sorting and clearing
			// below work on new objects and leave the original metric as it was.
			Template clonedTemplate = cloneTemplate(template);

			if (clonedTemplate != null) {
				clonedTemplate.setVersion(null);
				clonedTemplate.setTemplateRef(null);

				if (clonedTemplate.getParameters() != null) {
					// Parameters are sorted by name and their values coerced to the Java class of
					// the matching Ignition type, so each value hashes with one fixed class per
					// type whatever class the JSON round trip produced; types with no Ignition
					// mapping keep their value.
					Collections.sort(clonedTemplate.getParameters(), Comparator.comparing(Parameter::getName));
					// Convert all parameter values to their Ignition data type equivalents
					for (Parameter p : clonedTemplate.getParameters()) {
						DataType dtype = SparkplugUtils.toIgnitionDataType(p.getType());
						if (dtype != null) {
							Object value = TypeUtilities.coerce(p.getValue(), dtype.getJavaType());
							p.setValue(value);
						}
					}
				}

				Collections.sort(clonedTemplate.getMetrics(), Comparator.comparing(Metric::getName));
				for (Metric templateMetric : clonedTemplate.getMetrics()) {
					DataType dtype = SparkplugUtils.toIgnitionDataType(
							templateMetric.getDataType(), templateMetric.getMetaData());
					// Nested template members drop their properties; when their value came back as
					// a map, a map holding "reference" is replaced by null and otherwise a
					// "version" entry is removed, so only the member's structure enters the hash.
					if (templateMetric.getDataType().toIntValue() == MetricDataType.Template.toIntValue()) {
						templateMetric.setProperties(null);
						if (templateMetric.getValue() instanceof LinkedHashMap) {
							LinkedHashMap valMap = (LinkedHashMap)templateMetric.getValue();
							if (valMap.containsKey("reference")) {
								templateMetric.setValue(null);
							} else if (valMap.containsKey("version")) {
								valMap.remove("version");
							}
						}
					} else if (dtype == null || dtype.getJavaType() == null || templateMetric.getValue() == null) {
						// Do nothing
					} else {
						// DataSet values are coerced as a whole; array values held as an ArrayList
						// or a LinkedHashMap are coerced to the array type, an array in any other
						// form is logged and becomes null, and scalars are coerced directly.
						// Members with no Ignition type or a null value are left as they are.
						if (templateMetric.getDataType().toIntValue() == MetricDataType.DataSet.toIntValue()) {
							Object value = TypeUtilities.coerce(templateMetric.getValue(), dtype.getJavaType());
							templateMetric.setValue(value);
						} else {
							Object value = null;
							if (dtype.isArray()) {
								if (ArrayList.class.isAssignableFrom(templateMetric.getValue().getClass())) {
									value = TypeUtilities.coerce(((ArrayList) templateMetric.getValue()).toArray(), dtype.getJavaType());
								} else if (LinkedHashMap.class.isAssignableFrom(templateMetric.getValue().getClass())) {
									value = TypeUtilities.coerce((LinkedHashMap) templateMetric.getValue(), dtype.getJavaType());
								} else {
									logger.error("Failed to get Ignition value from {}: {}", templateMetric.getName(), templateMetric.getValue());
								}
							} else {
								value = TypeUtilities.coerce(templateMetric.getValue(), dtype.getJavaType());
							}
							templateMetric.setValue(value);
						}
					}
					// Every member loses its timestamp and metadata, including any MD5 already set
					// on it.
					templateMetric.setTimestamp(null);
					templateMetric.setMetaData(null);
				}

				// Need to construct a new metric with the clonedTemplate and without
				// the timestamp or properties.
				int ind = metric.getName().lastIndexOf('/');
				// Only the last path segment names the clone, so "Motors/Pump" gives "Pump"; a "/"
				// at index 0 is not treated as a separator because ind must be greater than 0.
				String clonedMetricName = (ind > 0) ? metric.getName().substring(ind+1) : metric.getName();
				Metric.MetricBuilder metricBuilder = new Metric.MetricBuilder(clonedMetricName, metric.getDataType(), clonedTemplate);

				// Top-level properties are kept, as a deep copy, so they take part in the hash.
				PropertySet propSet = metric.getProperties();
				if (propSet != null && !propSet.isEmpty()) {
					PropertySet clonedPropSet = clonePropertySet(propSet);
					metricBuilder.properties(clonedPropSet);
				}

				// getTimestamp() and getMetaData() should both return null at this point,
				// since they aren't set when creating a new Template metric. But we
				// set them to null just in case.
				metricBuilder.timestamp(null);
				metricBuilder.metaData(null);

				// Finally, set the value of the new metric to be the new clonedTemplate.
				metricBuilder.value(clonedTemplate);

				clonedMetric = metricBuilder.createMetric();
			} else {
				logger.error("Failed to clone the Template: {}", template);
			}
		} catch (Exception e) {
			logger.error("Failed to clone the {} metric into 'MD5 friendly' one", metric.getName(), e);
		}

		return clonedMetric;
	}

	/**
	 * Deep copy made by serializing to JSON and reading it back with the Tahu deserializer module
	 * registered; on failure it logs and returns null, which toMd5FriendlyMetric treats as a
	 * failed clone.
	 */
	private static Template cloneTemplate(Template template) {
		Template clonedTemplate = null;

		try {
			// Deep clone the Template
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new DeserializerModule(new DeserializerModifier()));
			String jsonTemplate = mapper.writeValueAsString(template);
			clonedTemplate = mapper.readValue(jsonTemplate, Template.class);
		} catch (Exception e) {
			logger.error("Failed to clone the Template: {}", template, e);
		}
		return clonedTemplate;
	}

	/**
	 * Same JSON round trip as cloneTemplate, applied to a PropertySet; null on failure.
	 */
	private static PropertySet clonePropertySet(PropertySet propSet) {
		PropertySet clonedPropSet = null;

		try {
			// Deep clone the PropertySet
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new DeserializerModule(new DeserializerModifier()));
			String jsonPropSet = mapper.writeValueAsString(propSet);
			clonedPropSet = mapper.readValue(jsonPropSet, PropertySet.class);
		} catch (Exception e) {
			logger.error("Failed to clone the PropertySet: {}", propSet, e);
		}
		return clonedPropSet;
	}

	/**
	 * Hashes the JSON form of the metric, except for UDT definitions whose toString contains
	 * "dataType=DataSet", which are hashed from toString; a JSON serialization failure also falls
	 * back to toString. setMd5Sum passes it the clone made by toMd5FriendlyMetric.
	 */
	public static String calculateMd5Sum(Metric metric) {
		String md5 = null;

		boolean isUdtDefinition = false;
		if (metric.getDataType().toIntValue() == MetricDataType.Template.toIntValue()) {
			Template template = (Template) metric.getValue();
			isUdtDefinition = template.isDefinition();
		}

		boolean useObjectMapper = !(isUdtDefinition && metric.toString().contains("dataType=DataSet"));
		try {
			if (useObjectMapper) {
				// UDT definitions containing DataSets are hashed from toString() instead of JSON
				ObjectMapper mapper = new ObjectMapper();

				String jsonMetric = mapper.writeValueAsString(metric);
				md5 = FileValidationUtils.calculateMd5Sum(jsonMetric.getBytes());
			} else {
				md5 = FileValidationUtils.calculateMd5Sum(metric.toString().getBytes());
			}
		} catch (JsonProcessingException e) {
			if (logger.isTraceEnabled()) {
				logger.trace(
						"Failed to calculate MD5 sum of the {} metric using ObjectMapper. Will use different approach.",
						metric.getName(),
						e);
			} else if (logger.isDebugEnabled()) {
				logger.debug(
						"Failed to calculate MD5 sum of the {} metric using ObjectMapper. Will use different approach.",
						metric.getName());
			}
			md5 = FileValidationUtils.calculateMd5Sum(metric.toString().getBytes());
		}

		logger.trace("Calculated MD5 Sum for the {} metric is: {}", metric.getName(), md5);
		return md5;
	}

	/**
	 * Decides exclusion for one definition during the sorted walk in addUdtDefinitions: its own
	 * flag is checked first, then each dependency name is looked up in excludedSet, and the first
	 * hit writes an ExcludeFromPayload property set to true onto this metric so that later
	 * dependents find it through excludedSet.
	 */
	private static boolean isExcludedFromPayload(Metric metric, TemplateGraph templateGraph, Set<String> excludedSet) {
		boolean ret = false;

		if (isExcludedFromPayload(metric)) {
			return true;
		}

		// Next check to see if any of the template's dependencies have been marked
		// to be excluded from the payload. If so, we need to mark the template
		// to also be excluded, as well.
		TemplateGraph.TemplateNode templateNode =
				templateGraph.new TemplateNode(metric);
		for (String dep : templateNode.getDependencies()) {
			if (excludedSet.contains(dep)) {
				PropertySet propSet = metric.getProperties();
				org.eclipse.tahu.message.model.PropertyValue<PropertyDataType> propValue =
						new org.eclipse.tahu.message.model.PropertyValue<>();
				propValue.setType(PropertyDataType.Boolean);
				propValue.setValue(Boolean.TRUE);
				propSet.put(ValsaRiaTagProps.ExcludeFromPayload.getName(), propValue);
				metric.setProperties(propSet);
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Reads the metric's own flag: true only when a property named after
	 * ValsaRiaTagProps.ExcludeFromPayload holds Boolean true; the value under that key is cast to
	 * Boolean.
	 */
	public static boolean isExcludedFromPayload(Metric metric) {
		boolean ret = false;

		for (Map.Entry<String, org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType>> entry :
				metric.getProperties().entrySet()) {
			if (ValsaRiaTagProps.ExcludeFromPayload.getName().equals(entry.getKey()) &&
					((Boolean) entry.getValue().getValue()).booleanValue() ) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Adds the udtMemberTags to the provided List
	 * @param memberTags (Out) - The List of (Out) member tag names for the UDT definition
	 * @param tagConfig  - The UDT definition BasicTagConfiguration
	 */
	private static void addMemberTagNames(PropertyMatcher propertyMatcher, List<String> memberTags,
										  TagConfiguration tagConfig) {
		// Each top-level member starts with an empty path; folder names are added by the
		// recursion.
		tagConfig.getChildren().stream().forEach((tag) -> {
			addMemberTagName(propertyMatcher, memberTags, "", tag);
		});
	}

	/**
	 * Adds the tag to the provided List
	 * @param memberTags (Out) - The List of (Out) member tag names for the UDT definition
	 * @param path  - The parent object path to the tag
	 * @param tagConfig - The UDT MEMBER BasicTagConfiguration to add to the List
	 */
	private static void addMemberTagName(PropertyMatcher propertyMatcher, List<String> memberTags, String path, TagConfiguration tagConfig) {
		// Folders are not members; their children are visited with the folder name and "/"
		// appended, so a tag Speed inside folder Motor is recorded as "Motor/Speed". A name
		// already in the list is skipped, and only a newly added member has its properties
		// stripped through TagUtils.
		if (TagObjectType.Folder.equals(tagConfig.getType())) {
			tagConfig.getChildren().stream().forEach((tag) -> {
				addMemberTagName(propertyMatcher, memberTags, path + tagConfig.getName() + "/", tag);
			});
		} else {
			String name = path + tagConfig.getName();
			if (memberTags.contains(name)) {
				logger.trace("Not UDT adding Member Tag Name {}, already added", name);
			} else {
				logger.trace("Adding UDT Member Tag Name {}", name);
				// Remove filtered properties
				TagUtils.removeFilteredProps(tagConfig, propertyMatcher);

				// Remove unneeded properties
				TagUtils.removeUnnecessaryProps(tagConfig);

				// Add the valid UDT member tag name
				memberTags.add(name);
			}
		}
	}
	

	/**
	 * Creates a new UDT Metric with a Template value based on the TagConfigurationModel
	 *
	 * @param tagConfig  the TagConfigurationModel of interest
	 *
	 * @return the Sparkplug B UDT metric
	 */
	public static Metric udtDefToMetric(GatewayContext gatewayContext, TagConfiguration tagConfig, PropertyMatcher matcher) throws SparkplugInvalidTypeException {
		// Only UDT types and instances convert; other tag types return null, which
		// addUdtDefinitions treats as a definition to leave out.
		if (!tagConfig.getType().equals(TagObjectType.UdtType) && !tagConfig.getType().equals(TagObjectType.UdtInstance)) {
			logger.error("Cannot convert type {} to Template", tagConfig.getType());
			return null;
		}

		Template defTemplate = udtDefToTemplate(gatewayContext, tagConfig, matcher);
		if (defTemplate != null) {
			// The metric is named by the full tag path here; addUdtDefinitions renames it
			// afterwards.
			Metric.MetricBuilder builder =
				new Metric.MetricBuilder(tagConfig.getPath().toStringFull(), MetricDataType.Template, defTemplate);

			PropertySet.PropertySetBuilder propSetBuilder = new PropertySet.PropertySetBuilder();
			// Definition-level properties are encoded without the matcher, which is only passed
			// into udtDefToTemplate; manually handled and non-encodable properties, Value and
			// Parameters included, are left out.
			for (Property<?> p : tagConfig.getProperties()) {
				if (!TagUtils.isManuallyHandledProp(p)) {
					if (isPropertyEncodable(p, tagConfig.getOrDefault(p))) {
						propSetBuilder.addProperty(p.getName(),
						SparkplugUtils.toSPPropertyValue(gatewayContext, tagConfig, p, tagConfig.getOrDefault(p)));
					}
				}
			}

			builder.properties(propSetBuilder.createPropertySet());
			return builder.createMetric();
		}

		logger.error("Failed to build the UDT definition into a Template for UDT definition: {}", tagConfig.getPath().toStringFull());
		return null;
	}

	/**
	 * Converts an Ignition Dataset to a Sparkplug B Dataset.
	 *
	 * @param value - the Ignition Dataset
	 *
	 * @return the Spark Plug B DataSet object
	 */
	public static DataSet convertFromIgnitionDataset(com.inductiveautomation.ignition.common.Dataset value) {
		// Builds the Sparkplug DataSet row by row, each cell wrapped in a Value typed by its
		// column's DataSetDataType from getTypesFromIgnitionDataSet; a null dataset gives null.
		if (value == null) {
			return null;
		}

		Dataset ignitionDataset = value;
		List<DataSetDataType> types = getTypesFromIgnitionDataSet(ignitionDataset);
		List<String> names = ignitionDataset.getColumnNames();

		final int columnCount = ignitionDataset.getColumnCount();
		final int rowCount = ignitionDataset.getRowCount();

		List<Row> rows = new ArrayList<Row>();

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			List<Value<?>> row = new ArrayList<Value<?>>();
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				Object v = ignitionDataset.getValueAt(rowIndex, columnIndex);
				DataSetDataType type = types.get(columnIndex);
				row.add(new Value(type, v));
			}

			rows.add(new Row(row));
		}
		return new DataSet(columnCount, names, types, rows);
	}

	/**
	 * Converts a Sparkplug B Dataset to an Ignition Dataset.
	 *
	 * @param dataSet - the Sparkplug B dataset
	 *
	 * @return the Ignition Dataset object
	 */
	public static Dataset convertToIgnitionDataset(DataSet dataSet) {
		// Inverse of convertFromIgnitionDataset: the Sparkplug rows are turned into the
		// column-major Object[column][row] array that BasicDataset takes, with each column's Java
		// class from getClassFromType; any exception is logged and gives null.
		try {
			if (dataSet == null) {
				return null;
			}

			final List<String> columnNames = dataSet.getColumnNames();
			List<DataSetDataType> columnTypes = dataSet.getTypes();
			for (DataSetDataType type : columnTypes) {
				logger.trace("Dataset DataType: {} -> {}", type.getType(), type.toIntValue());
			}
			final List<Row> rows = dataSet.getRows();
			// The column count comes from the DataSet header and every row is indexed up to it, so
			// names, types and each row must all have at least that many entries.
			final int numOfColumns = (int) dataSet.getNumOfColumns();
			final int numOfRows = rows.size();
			String[] columns = new String[numOfColumns];
			Class<?>[] types = new Class[numOfColumns];
			Object[][] data = new Object[numOfColumns][];

			Set<Integer> uInt64ColumnIndices = new HashSet<>();

			// setting the column Name [] and types.
			for (int i = 0; i < numOfColumns; i++) {
				columns[i] = columnNames.get(i);
				Class<?> klass = getClassFromType(columnTypes.get(i));
				// UInt64 columns are declared as Long instead of BigInteger and their indices
				// remembered, so their cells can be narrowed below.
				if (klass == java.math.BigInteger.class) {
					logger.trace("Found a BigInteger in column in the DataSet {}: {}", i, klass);
					types[i] = Long.class;
					uInt64ColumnIndices.add(i);
				} else {
					logger.trace("Adding non BigInteger in column in the DataSet {}: {}", i, klass);
					types[i] = klass;
				}
			}

			// Set the data 2d array
			for (int colIndex = 0; colIndex < numOfColumns; colIndex++) {
				Object[] newCol = new Object[numOfRows];
				for (int rowIndex = 0; rowIndex < numOfRows; rowIndex++) {
					Object value = rows.get(rowIndex).getValues().get(colIndex).getValue();
					if (uInt64ColumnIndices.contains(colIndex) && value != null) {
						// BigInteger.longValue keeps only the low 64 bits, so a value of 2^63 or
						// more turns negative (2^63 becomes Long.MIN_VALUE) and such values are
						// stored as -1; values from 0 to Long.MAX_VALUE pass unchanged.
						Long uint64Value = ((BigInteger)value).longValue();

						// Validate the uint64Value is in range for a Long column
						if ((uint64Value < 0) || (uint64Value > Long.MAX_VALUE)) {
							logger.warn("DataSet value {} of type=UInt64 is out of range - setting to -1", uint64Value);
							uint64Value = -1L;
						}
						newCol[rowIndex] = uint64Value;
						logger.trace("Set uint64Value to {} of type {}", uint64Value, uint64Value.getClass());
					} else {
						logger.trace("Set value to {} of type {}", value, value != null ? value.getClass() : "null");
						newCol[rowIndex] = value;
					}
				}
				data[colIndex] = newCol;
			}

			//construct the Dataset.
			return new BasicDataset(columns, types, data);
		} catch (Exception e) {
			logger.error("Failed to convert to Ignition Dataset", e);
		}
		return null;
	}

	/**
	 * Java class for each Sparkplug column type: unsigned types widen to the next larger signed
	 * class (UInt8 to Short, UInt16 to Integer, UInt32 to Long), UInt64 gives BigInteger for the
	 * caller to narrow, Text and the Color type give String, and any other type gives null.
	 */
	private static Class<?> getClassFromType(DataSetDataType type) {
		logger.trace("Getting class from DataSetDataType: {} -> {}", type.getType(), type.toIntValue());
		if (type.toIntValue() == DataSetDataType.Int8.toIntValue()) {
			return Byte.class;
		} else if (type.toIntValue() == DataSetDataType.Int16.toIntValue()) {
			return Short.class;
		} else if (type.toIntValue() == DataSetDataType.Int32.toIntValue()) {
			return Integer.class;
		} else if (type.toIntValue() == DataSetDataType.Int64.toIntValue()) {
			return Long.class;
		} else if (type.toIntValue() == DataSetDataType.UInt8.toIntValue()) {
			return Short.class;
		} else if (type.toIntValue() == DataSetDataType.UInt16.toIntValue()) {
			return Integer.class;
		} else if (type.toIntValue() == DataSetDataType.UInt32.toIntValue()) {
			return Long.class;
		} else if (type.toIntValue() == DataSetDataType.UInt64.toIntValue()) {
			return BigInteger.class;
		} else if (type.toIntValue() == DataSetDataType.Float.toIntValue()) {
			return Float.class;
		} else if (type.toIntValue() == DataSetDataType.Double.toIntValue()) {
			return Double.class;
		} else if (type.toIntValue() == DataSetDataType.Boolean.toIntValue()) {
			return Boolean.class;
		} else if (type.toIntValue() == DataSetDataType.String.toIntValue()) {
			return String.class;
		} else if (type.toIntValue() == DataSetDataType.DateTime.toIntValue()) {
			return Date.class;
		} else if (type.toIntValue() == DataSetDataType.Text.toIntValue()) {
			return String.class;
		} else if (type.toIntValue() == CirrusDataSetDataType.Color.toIntValue()) {
			return String.class;
		}
		return null;
	}

	/**
	 * Extracts Sparkplug B DataSetDataTypes from an Ignition Dataset
	 * based on the column class types.
	 *
	 * @param ignitionDataset - the Ignition dataset
	 *
	 * @return A List of DataSetDataType with the type of each column in order.
	 */
	private static List<DataSetDataType> getTypesFromIgnitionDataSet(Dataset ignitionDataset) {
		// Mapping by column class: boxed and primitive classes map alike, Date and Timestamp both
		// map to DateTime, BigInteger to UInt64 and Color to the Color type; an unsupported class
		// is logged and adds no entry to the list.
		List<Class<?>> ignitionTypes = ignitionDataset.getColumnTypes();
		List<DataSetDataType> types = new ArrayList<DataSetDataType>(ignitionTypes.size());

		for (Class<?> typeClass : ignitionTypes) {
			// Try String type
			if (typeClass.equals(String.class)) {
				types.add(DataSetDataType.String);

			// Try Integer Types
			} else if (typeClass.equals(Integer.class) || typeClass.equals(int.class)) {
				types.add(DataSetDataType.Int32);
			} else if (typeClass.equals(Long.class) || typeClass.equals(long.class)) {
				types.add(DataSetDataType.Int64);

			// Try Float/Double Types
			} else if (typeClass.equals(Float.class) || typeClass.equals(float.class)) {
				types.add(DataSetDataType.Float);
			} else if (typeClass.equals(Double.class) || typeClass.equals(double.class)) {
				types.add(DataSetDataType.Double);

			// Try Boolean Type
			} else if (typeClass.equals(Boolean.class) || typeClass.equals(boolean.class)) {
				types.add(DataSetDataType.Boolean);

			// Try remaining Ignition Dataset supported feature types
			} else if (typeClass.equals(Byte.class) || typeClass.equals(byte.class)) {
				types.add(DataSetDataType.Int8);
			} else if (typeClass.equals(Short.class) || typeClass.equals(short.class)) {
				types.add(DataSetDataType.Int16);
			} else if (typeClass.equals(java.math.BigInteger.class)) {
				types.add(DataSetDataType.UInt64);
			} else if (typeClass.equals(Date.class)) {
				types.add(DataSetDataType.DateTime);
			} else if (typeClass.equals(Timestamp.class)) {
				types.add(DataSetDataType.DateTime);
			} else if (typeClass.equals(Color.class)) {
				types.add(CirrusDataSetDataType.Color);

			// Catch - otherwise unsupported types.
			} else {
				logger.error("Unsupported type class: {}", typeClass);
			}
		}
		return types;
	}

	protected static org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> toSPPropertyValue(
			GatewayContext gatewayContext,
			TagConfiguration parentTagConfiguration,
			Property<?> prop, Object value) throws SparkplugInvalidTypeException {
		// The codec is chosen by property name, as in fromSPPropertyValue.
		PropertyCodec codec = getCodecFor(prop.getName());

		Object v = value;

		// A value whose runtime class is BasicQualifiedValue is unwrapped to its inner value, so
		// the codec sees the plain value.
		if (value != null && value.getClass().isAssignableFrom(BasicQualifiedValue.class)) {
			logger.info("Found a property value that is a BasicQualifiedValue!");
			v = ((BasicQualifiedValue) value).getValue();
		}
		return codec.encode(gatewayContext, parentTagConfiguration, prop, v);
	}

	/**
	 * Creates a new Sparkplug B Template from a UDT tag configuration, with its members
	 * (for a UDT definition) and its parameters.
	 *
	 * @param tagConfiguration  the tag configuration for the Ignition tag
	 *
	 * @return the Sparkplug B Template object
	 */
	protected static Template tagToTemplate(GatewayContext context, String tagProvider, String tagPathPrefix, TagConfiguration tagConfiguration, PropertyMatcher matcher, boolean sendAllProps) throws SparkplugInvalidTypeException {
		// Builds the template for tagToMetric. For a UDT definition each child becomes a member
		// metric through tagToMetric with this configuration as the parent, its partial path as
		// prefix and its TypeId as the parent UDT name; instances get no member metrics here, only
		// the reference and parameters.
		Template.TemplateBuilder builder = new Template.TemplateBuilder();

		String typeId = (String) tagConfiguration.getOrDefault(WellKnownTagProps.TypeId);
		if (typeId != null && !typeId.isEmpty()) {
			logger.trace("Setting typeId to {} for {}", typeId, tagConfiguration.getName());
			builder.templateRef(typeId);
		}

		// Is this the template definition?
		if (TagObjectType.UdtType.equals(tagConfiguration.getType())) {
			logger.trace("Creating UDT definition");
			builder.definition(true);

			// Convert the children of the UDT to metrics if this is the UDT definition
			List<? extends TagConfiguration> members = tagConfiguration.getChildren();

			for (TagConfiguration member : members) {
				logger.trace("Adding metric to UDT definition, {}", member);
				builder.addMetric(
						tagToMetric(context,
								TagUtils.getTagProviderName(tagConfiguration.getPath()),
								tagConfiguration.getPath().toStringPartial(),
								typeId,
								tagConfiguration,
								member,
								matcher,
								sendAllProps));
			}
		}

		// Skip the parameters when the matcher matches everything
		if (matcher != null && (".*".equals(matcher.getMatchExpression()))) {
			logger.trace("Not adding parameters to the template definition {}", tagConfiguration.getName());
		} else {
			// Each parameter goes through addParameterToUdt with the given prefix and this tag's
			// name, which resolves bindings against the live tag and leaves out parameters it
			// cannot encode.
			logger.trace("Adding parameters to the template definition {}", tagConfiguration.getName());
			com.inductiveautomation.ignition.common.config.PropertySet params =
					(com.inductiveautomation.ignition.common.config.PropertySet) tagConfiguration.getOrDefault(WellKnownTagProps.Parameters);

			if (params != null) {
				for (PropertyValue pv : params) {
					addParameterToUdt(context, tagProvider, tagPathPrefix, tagConfiguration.getName(), builder, pv);
				}
			}
		}
		return builder.createTemplate();
	}

	/**
	 * Definition-side counterpart of tagToTemplate used by udtDefToMetric. Members come from
	 * handleUdtDefToTemplateChildren, flattened through folders, and a null result there makes the
	 * whole template null. Unlike tagToTemplate, parameters are always added, resolved against the
	 * full tag path with the TypeId as UDT name.
	 */
	public static Template udtDefToTemplate(GatewayContext gatewayContext, TagConfiguration tagConfiguration, PropertyMatcher matcher) throws SparkplugInvalidTypeException {
		Template.TemplateBuilder builder = new Template.TemplateBuilder();
		String udtDefName = (String) tagConfiguration.getOrDefault(WellKnownTagProps.TypeId);
		if (udtDefName != null && !udtDefName.isEmpty()) {
			builder.templateRef(udtDefName);
		}

		if (TagObjectType.UdtType.equals(tagConfiguration.getType())) {
			builder.definition(true);
			Collection<Metric> childMetrics = handleUdtDefToTemplateChildren(
					gatewayContext,
					TagUtils.getTagProviderName(tagConfiguration.getPath()),
					tagConfiguration.getPath().toStringPartial(),
					"",
					tagConfiguration,
					matcher);
			if (childMetrics == null) {
				logger.error("Failed to build UDT definition with members for UDT definition {}", udtDefName);
				return null;
			} else {
				builder.addMetrics(childMetrics);
			}
		}

		com.inductiveautomation.ignition.common.config.PropertySet params =
				(com.inductiveautomation.ignition.common.config.PropertySet) tagConfiguration.getOrDefault(WellKnownTagProps.Parameters);
		if (params != null) {
			logger.trace("Adding parameters to the template def {}", tagConfiguration.getName());
			for (PropertyValue pv : params) {
				addParameterToUdt(gatewayContext,
						TagUtils.getTagProviderName(tagConfiguration.getPath()),
						tagConfiguration.getPath().toStringFull(), udtDefName, builder, pv);
			}
		}

		return builder.createTemplate();
	}

	/**
	 * Adds one parameter to the template, or nothing. A value whose unwrapped form is a BoundValue
	 * is resolved by reading the parameter tag; otherwise the unwrapped value is used with a type
	 * from toMetricDataType. Any Throwable is logged and the parameter is left out.
	 */
	private static void addParameterToUdt(GatewayContext context, String tagProvider, String udtTagPath, String udtName, Template.TemplateBuilder builder, PropertyValue pv) throws SparkplugInvalidTypeException  {
		Object parameterValue = null;
		ParameterDataType parameterDataType = null;
		try {
			boolean potentialBoundValue = toParameterValue(pv.getProperty().getName(), pv.getProperty().getType(), pv.getValue()) instanceof BoundValue;
			if (potentialBoundValue) {
				if (isPropertyEncodable(pv.getProperty(), pv.getValue())) {
					int metricDataTypeIntValue = toMetricDataType(pv.getProperty().getName(), pv.getProperty().getType(), pv.getValue());
					// ParameterDataType.fromInteger is given the metric type code, relying on
					// Sparkplug metric and parameter types sharing the same numbering.
					parameterDataType = ParameterDataType.fromInteger(metricDataTypeIntValue);

					// assumes something along the lines of "[default]MyUDT/Parameters.MyBoundParameter" for the parameter path
					String boundParameterPath =
							((udtName != null) && (!udtName.trim().isEmpty())) ?
									StringUtils.join(new String[]{udtTagPath, "/", udtName, "/Parameters.", pv.getProperty().getName()}) :
									StringUtils.join(new String[]{udtTagPath, "/Parameters.", pv.getProperty().getName()});
					// The path includes udtName only when it is non-blank; with udtTagPath
					// "[default]Area" and udtName "Pump", parameter Speed is read from
					// "[default]Area/Pump/Parameters.Speed".
					TagPath boundParameterTagPath = TagPathParser.parse(tagProvider, boundParameterPath);
					if (boundParameterTagPath != null) {
						// Definitions live under "_types_", so a partial path starting with it
						// marks a definition, and for those a resolved value is always typed
						// String.
						boolean isUdtDef = boundParameterTagPath.toStringPartial().startsWith("_types_");

						QualifiedValue boundParameterValue = TagUtils.getTagValue(context, tagProvider, boundParameterTagPath);
						if (boundParameterValue.getValue() != null) {
							logger.debug("BoundValue {} found for UDT Parameter {}", boundParameterValue.getValue(), boundParameterPath);
							// A read value that is itself a ParameterValue holding a BoundValue
							// could not be resolved, so the binding text is sent instead, typed
							// String.
							if ((boundParameterValue.getValue() instanceof ParameterValue) &&
									(((ParameterValue) boundParameterValue.getValue()).getValue() instanceof BoundValue)) {
								parameterValue = ((BoundValue) (((ParameterValue) boundParameterValue.getValue()).getValue())).getBinding();
								parameterDataType = ParameterDataType.String; /* binding expected to be a string value */
								logger.trace("UDT Parameter BoundValue cannot be resolved. Returning the Binding: {}", parameterValue);
							} else {
								parameterValue = boundParameterValue.getValue();
								if (isUdtDef) {
									logger.trace("UDT Definition Parameter BoundValue {}", parameterValue);
									parameterDataType = ParameterDataType.String; /* binding expected to be a string value */
								} else if ((parameterValue != null) && (parameterDataType == ParameterDataType.Int64) && String.class.isAssignableFrom(parameterValue.getClass())) {
									if (NumberUtils.isCreatable((String)parameterValue)) {
										logger.trace("Converting BoundValue for '{}' to a Long: {}", pv.getProperty(), parameterValue);
										parameterValue = Long.valueOf((String) parameterValue);
									} else {
										logger.trace("UDT Parameter BoundValue for '{}' of type {} cannot be resolved. Returning the Binding: {}",
												pv.getProperty(), parameterDataType, parameterValue);
										parameterDataType = ParameterDataType.String; /* binding expected to be a string value */
									}
								} else if ((parameterValue != null) && (parameterDataType == ParameterDataType.Double) && String.class.isAssignableFrom(parameterValue.getClass())) {
									if (NumberUtils.isCreatable((String)parameterValue)) {
										logger.trace("Converting BoundValue for '{}' to a Double: {}", pv.getProperty(), parameterValue);
										parameterValue = Double.valueOf((String) parameterValue);
									} else {
										logger.trace("UDT Parameter BoundValue for '{}' of type {} cannot be resolved. Returning the Binding: {}",
												pv.getProperty(), parameterDataType, parameterValue);
										parameterDataType = ParameterDataType.String; /* binding expected to be a string value */
									}
								} else if ((parameterValue != null) && (parameterDataType == ParameterDataType.String) && !(String.class.isAssignableFrom(parameterValue.getClass()))) {
									logger.trace("Converting BoundValue for '{}' to a String: {}", pv.getProperty(), parameterValue);
									parameterValue = parameterValue.toString();
								}
								logger.trace("UDT Parameter '{}' BoundValue resolved to: {}", pv.getProperty(), parameterValue);
							}
						} else {
							logger.debug("BoundValue is null for UDT Parameter {}", boundParameterPath);
							// For UDT definitions, fall back to the binding (or the parameter value's string form)
							if (isUdtDef) {
								// A definition sends its own binding text when its value is a
								// BoundValue and a ParameterValue in its toString form; an
								// instance still adds the parameter, with a null value.
								parameterDataType = ParameterDataType.String; /* binding expected to be a string value */
								if (BoundValue.class.isAssignableFrom(pv.getValue().getClass())) {
									parameterValue = ((BoundValue) pv.getValue()).getBinding();
								} else if (ParameterValue.class.isAssignableFrom(pv.getValue().getClass())) {
									parameterValue = pv.getValue() ==null ? null : pv.getValue().toString();
								} else {
									logger.error("Unhandled parameterValue: {}", parameterValue);
								}
							}
						}
						logger.trace("Encoding {}={} -> {} for UDT with name {}", pv.getProperty(), parameterValue, parameterValue == null ? "null" : parameterValue.getClass(), udtName);
						builder.addParameter(new Parameter(pv.getProperty().getName(), parameterDataType, parameterValue));
					} else {
						logger.error("Failed to add BoundValue for UDT Parameter");
					}
				}
			} else if (isPropertyEncodable(pv.getProperty(), pv.getValue())) {
					// Unbound parameters are added with the ParameterValue unwrapped and the type
					// code converted, unless the type is Unknown.
					int metricDataTypeIntValue = toMetricDataType(pv.getProperty().getName(), pv.getProperty().getType(), pv.getValue());
					if (MetricDataType.Unknown.toIntValue() != metricDataTypeIntValue) {
						parameterDataType = ParameterDataType.fromInteger(metricDataTypeIntValue);
						parameterValue = toParameterValue(pv.getProperty().getName(), pv.getProperty().getType(), pv.getValue());

						logger.trace("Encoding {}={} for UDT with name {}", pv.getProperty(), pv.getValue(), udtName);
						builder.addParameter(new Parameter(pv.getProperty().getName(), parameterDataType, parameterValue));
					} else {
						logger.error("Failed to add parameter {} to {}", pv.getProperty().getName(), udtName);
					}
			}
		} catch (Throwable e) {
			logger.warn("Failed to handle the property '{}' with parameterDataType={}, value={}, and valueClass={} " +
					"on the UDT: [{}]{}/{} - excluding from payload",
					pv.getProperty().getName(),
					parameterDataType,
					parameterValue,
					parameterValue == null ? "N/A" : parameterValue.getClass().toString(),
					tagProvider,
					udtTagPath,
					udtName,
					e);
		}
	}

	private static Collection<Metric> handleUdtDefToTemplateChildren(GatewayContext gatewayContext, String tagProviderName, String udtDefTagPath, String metricPrefix, TagConfiguration rootTagConfiguration, PropertyMatcher matcher) {
		// The top-level call always starts with sendAllProps false.
		return handleUdtDefToTemplateChildren(gatewayContext, tagProviderName, udtDefTagPath, metricPrefix, rootTagConfiguration, matcher, false);
	}

	private static Collection<Metric> handleUdtDefToTemplateChildren(GatewayContext gatewayContext, String tagProviderName, String udtDefTagPath, String metricPrefix, TagConfiguration rootTagConfiguration,  PropertyMatcher matcher, boolean sendAllProps) {
		try {
			List<Metric> metricList = new ArrayList<>();

			// Provider and Folder children are descended into with the folder's partial path and
			// "/" added to metricPrefix, always with sendAllProps false; other children become
			// member metrics named by metricPrefix plus their partial path, with the UDT
			// definition path as prefix.
			for (TagConfiguration tagConfiguration : rootTagConfiguration.getChildren()) {
				try {
					if (tagConfiguration.getType() == TagObjectType.Provider || tagConfiguration.getType() == TagObjectType.Folder) {
						logger.trace("Previous metricPrefix is '{}'", metricPrefix);
						logger.trace("New metricPrefix is '{}'", StringUtils.join(new String[] {metricPrefix, tagConfiguration.getPath().toStringPartial(), "/"}));
						metricList.addAll(handleUdtDefToTemplateChildren(gatewayContext, tagProviderName, udtDefTagPath, StringUtils.join(new String[] {metricPrefix, tagConfiguration.getPath().toStringPartial(), "/"}), tagConfiguration, matcher));
					} else {
						logger.trace("Previous metricPrefix is '{}'", metricPrefix);
						logger.trace("New metricPrefix is '{}'", StringUtils.join(new String[] {metricPrefix, tagConfiguration.getPath().toStringPartial()}));
						metricList.add(tagToMetric(gatewayContext, tagProviderName, udtDefTagPath, null, null, StringUtils.join(new String[] {metricPrefix, tagConfiguration.getPath().toStringPartial()}), tagConfiguration, matcher, sendAllProps));
					}
				} catch (SparkplugInvalidTypeException e) {
					logger.error("Failed to handle member of UDT Definition '{}' - omitting from payload", rootTagConfiguration.getName());
				}
			}

			return metricList;
		} catch (Exception e) {
			if (logger.isTraceEnabled()) {
				logger.error(StringUtils.join(new String[] {"Error converting UDT definition ", metricPrefix, "/", rootTagConfiguration.getName(), " to Metric - not adding to payload"}), e);
			} else {
				logger.error(StringUtils.join(new String[] {"Error converting UDT definition ", metricPrefix, "/", rootTagConfiguration.getName(), " to Metric - not adding to payload"}));
			}
		}
		return null;
	}

	/**
	 * Value and Parameters are never encoded as properties: the value becomes the metric value and
	 * parameters become template parameters through addParameterToUdt. Anything else is encodable
	 * only when toMetricDataType finds a known type for it.
	 */
	protected static boolean isPropertyEncodable(Property<?> prop, Object value) {
		if (WellKnownTagProps.Value.getName().equals(prop.getName())) {
			logger.trace("Not encoding Value prop since this is handled separately");
			return false;
		}

		if (WellKnownTagProps.Parameters.getName().equals(prop.getName())) {
			logger.trace("Not encoding Parameters prop since this is handled separately");
			return false;
		}

		if (toMetricDataType(prop.getName(), prop.getType(), value) == MetricDataType.Unknown.toIntValue()) {
			logger.debug("Cannot encode property '{}', unknown data type {}", prop.getName(), prop.getType().getSimpleName());
			return false;
		}

		return true;
	}

	/**
	 * Converts an Ignition DataType to a Sparkplug B MetricDataType
	 *
	 * @param ignitionDataType the Ignition DataType enum value
	 *
	 * @return the Sparkplug B MetricDataType enum value for the given Ignition DataType
	 */
	public static MetricDataType toMetricDataType(DataType ignitionDataType) {
		// The switch has no unsigned Ignition types, and pairs such as ByteArray/Int1Array and
		// String/Document share one Sparkplug type; any type not listed, null included, gives
		// Unknown, which tagToMetric rejects.
		if (ignitionDataType == null) {
			return MetricDataType.Unknown;
		}

		switch (ignitionDataType) {
		case Boolean:
			return MetricDataType.Boolean;
		case DataSet:
			return MetricDataType.DataSet;
		case DateTime:
			return MetricDataType.DateTime;
		case Float4:
			return MetricDataType.Float;
		case Float8:
			return MetricDataType.Double;
		case Int1:
			return MetricDataType.Int8;
		case Int2:
			return MetricDataType.Int16;
		case Int4:
			return MetricDataType.Int32;
		case Int8:
			return MetricDataType.Int64;
		case String:
		case Document:
			return MetricDataType.String;
		case Text:
			return MetricDataType.Text;
		case ByteArray:
		case Int1Array:
			return MetricDataType.Int8Array;
		case Int2Array:
			return MetricDataType.Int16Array;
		case Int4Array:
			return MetricDataType.Int32Array;
		case Int8Array:
			return MetricDataType.Int64Array;
		case Float4Array:
			return MetricDataType.FloatArray;
		case Float8Array:
			return MetricDataType.DoubleArray;
		case BooleanArray:
			return MetricDataType.BooleanArray;
		case StringArray:
			return MetricDataType.StringArray;
		case DateTimeArray:
			return MetricDataType.DateTimeArray;
		default:
			logger.warn("Unsupported Ignition data type {}", ignitionDataType);
			return MetricDataType.Unknown;
		}
	}

	/**
	 * Returns an int code rather than an enum because it mixes MetricDataType, PropertyDataType
	 * and CirrusPropertyDataType codes: PropertySet and AlarmConfiguration give property-set
	 * codes, while DocumentArray and Document give the custom codes that BasicPropertyCodec sends
	 * as JSON.
	 */
	public static int toMetricDataType(String name, Class<?> type, Object value) {
		try {
			// For a QualifiedValue type the class of the wrapped value decides, so a
			// QualifiedValue holding a Double maps to Double; with no usable wrapped value the
			// QualifiedValue class itself is tested below.
			if (type != null && QualifiedValue.class.isAssignableFrom(type)) {
				if (value != null && QualifiedValue.class.isAssignableFrom(value.getClass()) &&
						((QualifiedValue)value).getValue() != null) {
					logger.debug("QualifiedValue - getting class type {} :: {}",
							((QualifiedValue) value).getValue(), ((QualifiedValue) value).getValue().getClass());
					type = ((QualifiedValue) value).getValue().getClass();
				} else {
					logger.warn("Unable to determine the MetricDataType for {} using {} and {}", name, type, value);
				}
			}

			// Order matters: enums are sent as Int32, String needs the exact class, and the Object
			// check near the end catches every remaining reference type as String, so only
			// primitive classes, a null type and exceptions reach Unknown.
			if (type.isEnum()) {
				return MetricDataType.Int32.toIntValue();
			} else if (Boolean.class.isAssignableFrom(type)) {
				return MetricDataType.Boolean.toIntValue();
			} else if (Byte.class.isAssignableFrom(type)) {
				return MetricDataType.Int8.toIntValue();
			} else if (Short.class.isAssignableFrom(type)) {
				return MetricDataType.Int16.toIntValue();
			} else if (Integer.class.isAssignableFrom(type)) {
				return MetricDataType.Int32.toIntValue();
			} else if (Long.class.isAssignableFrom(type)) {
				return MetricDataType.Int64.toIntValue();
			} else if (Float.class.isAssignableFrom(type)) {
				return MetricDataType.Float.toIntValue();
			} else if (Double.class.isAssignableFrom(type)) {
				return MetricDataType.Double.toIntValue();
			} else if (String.class == type) {
				return MetricDataType.String.toIntValue();
			} else if (Date.class.isAssignableFrom(type)) {
				return MetricDataType.DateTime.toIntValue();
			} else if (com.inductiveautomation.ignition.common.config.PropertySet.class.isAssignableFrom(type)) {
				return PropertyDataType.PropertySet.toIntValue();
			} else if (Dataset.class.isAssignableFrom(type)) {
				return MetricDataType.DataSet.toIntValue();
			} else if (AlarmConfiguration.class.isAssignableFrom(type)) {
				return PropertyDataType.PropertySetList.toIntValue();
			} else if (DocumentArray.class.isAssignableFrom(type)) {
				return CirrusPropertyDataType.Array.toIntValue();
			} else if (Document.class.isAssignableFrom(type)) {
				return CirrusPropertyDataType.Document.toIntValue();
			} else if (ParameterValue.class.isAssignableFrom(type)) {
				// A ParameterValue is typed by its declared data type: the call recurses on that
				// data type's Java class, and a null value here raises an exception that ends in
				// Unknown.
				DataTypeClass dataTypeClass = ((ParameterValue)value).getDatatype();
				return toMetricDataType(name, dataTypeClass.getDataType().getJavaType(),
						Integer.valueOf(dataTypeClass.getIntValue()));
			} else if (PermissionsConfig.class.isAssignableFrom(type)) {
				return MetricDataType.String.toIntValue();
			} else if (TagEventScripts.class.isAssignableFrom(type)) {
				return MetricDataType.String.toIntValue();
			} else if (Object.class.isAssignableFrom(type)) {
				return MetricDataType.String.toIntValue();
			} else {
			logger.warn("Unknown type {} for {} while trying to determine the MetricDataType with value {}", type, name, value);
			}
		} catch(Exception e) {
			logger.error("Failed to get the MetricDataType for {} of type {} and value {}", name, type, value, e);
		}
		return MetricDataType.Unknown.toIntValue();
	}

	/**
	 * Converts a Sparkplug B MetricDataType to an Ignition DataType.
	 *
	 * @param type the Sparkplug B MetricDataType
	 * @param metaData the metric's MetaData, used to pick the content type specific Ignition DataType
	 * 
	 * @return the Ignition DataType for the given Sparkplug B MetricDataType
	 */
	public static DataType toIgnitionDataType(MetricDataType type, MetaData metaData) {
		// Compares integer codes rather than enum identity, so a custom type sharing a standard
		// code maps like the standard one. Unsigned types map to the next wider signed Ignition
		// type and UInt64 to Int8, String and Int8Array consult the metadata content type, and
		// Template, File and remaining custom types give null.
		if (type.toIntValue() == MetricDataType.Int8.toIntValue()) {
			return DataType.Int1;
		} else if (type.toIntValue() == MetricDataType.Int16.toIntValue()) {
			return DataType.Int2;
		} else if (type.toIntValue() == MetricDataType.Int32.toIntValue()) {
			return DataType.Int4;
		} else if (type.toIntValue() == MetricDataType.Int64.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == MetricDataType.UInt8.toIntValue()) {
			return DataType.Int2;
		} else if (type.toIntValue() == MetricDataType.UInt16.toIntValue()) {
			return DataType.Int4;
		} else if (type.toIntValue() == MetricDataType.UInt32.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == MetricDataType.UInt64.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == MetricDataType.Float.toIntValue()) {
			return DataType.Float4;
		} else if (type.toIntValue() == MetricDataType.Double.toIntValue()) {
			return DataType.Float8;
		} else if (type.toIntValue() == MetricDataType.Boolean.toIntValue()) {
			return DataType.Boolean;
		} else if (type.toIntValue() == MetricDataType.String.toIntValue()) {
			if (metaData != null && metaData.getContentType() != null &&
					ContentType.APPLICATION_JSON.getMimeType().equals(metaData.getContentType())) {
				return DataType.Document; // JSON packed string
			}
			return DataType.String;
		} else if (type.toIntValue() == MetricDataType.UUID.toIntValue()) {
			return DataType.String;
		} else if (type.toIntValue() == MetricDataType.Text.toIntValue()) {
			return DataType.String;
		} else if (type.toIntValue() == MetricDataType.DateTime.toIntValue()) {
			return DataType.DateTime;
		} else if (type.toIntValue() == MetricDataType.DataSet.toIntValue()) {
			return DataType.DataSet;
		} else if (type.toIntValue() == MetricDataType.Template.toIntValue()) {
			// Nothing to do here - handled elsewhere
			return null;
		} else if (type.toIntValue() == MetricDataType.Int8Array.toIntValue()) {
			if (metaData != null && metaData.getContentType() != null &&
					ContentType.DEFAULT_BINARY.getMimeType().equals(metaData.getContentType())) {
				return DataType.ByteArray;
			}
			return DataType.Int1Array;
		} else if (type.toIntValue() == MetricDataType.Int16Array.toIntValue()) {
			return DataType.Int2Array;
		} else if (type.toIntValue() == MetricDataType.Int32Array.toIntValue()) {
			return DataType.Int4Array;
		} else if (type.toIntValue() == MetricDataType.Int64Array.toIntValue()) {
			return DataType.Int8Array;
		} else if (type.toIntValue() == MetricDataType.UInt8Array.toIntValue()) {
			return DataType.Int2Array;  // Ignition does not support native unsigned
		} else if (type.toIntValue() == MetricDataType.UInt16Array.toIntValue()) {
			return DataType.Int4Array;  // Ignition does not support native unsigned
		} else if (type.toIntValue() == MetricDataType.UInt32Array.toIntValue()) {
			return DataType.Int8Array;  // Ignition does not support native unsigned
		} else if (type.toIntValue() == MetricDataType.UInt64Array.toIntValue()) {
			return DataType.Int8Array; // Ignition does not support native unsigned
		} else if (type.toIntValue() == MetricDataType.FloatArray.toIntValue()) {
			return DataType.Float4Array;
		} else if (type.toIntValue() == MetricDataType.DoubleArray.toIntValue()) {
			return DataType.Float8Array;
		} else if (type.toIntValue() == MetricDataType.BooleanArray.toIntValue()) {
			return DataType.BooleanArray;
		} else if (type.toIntValue() == MetricDataType.StringArray.toIntValue()) {
			return DataType.StringArray;
		} else if (type.toIntValue() == MetricDataType.DateTimeArray.toIntValue()) {
			return DataType.DateTimeArray;
		} else if (type.toIntValue() == MetricDataType.File.toIntValue()) {
			// Not supported by Ignition
			return null;
		} else if (type.toIntValue() == MetricDataType.Bytes.toIntValue()) {
			return DataType.Int1Array;
		} else if (CirrusMetricDataType.class.isAssignableFrom(type.getClass())) {
			// Unknown custom data type - do not support in Ignition
			return null;
		}

		logger.error("Unsupported MetricDataType {} with intValue: {}", type, type.toIntValue());
		return null;
	}

	/**
	 * Same widening as the metric mapping, limited to scalar property types; anything else gives
	 * null.
	 */
	public static DataType toIgnitionDataType(PropertyDataType type) {
		if (type.toIntValue() == PropertyDataType.Int8.toIntValue()) {
			return DataType.Int1;
		} else if (type.toIntValue() == PropertyDataType.Int16.toIntValue()) {
			return DataType.Int2;
		} else if (type.toIntValue() == PropertyDataType.Int32.toIntValue()) {
			return DataType.Int4;
		} else if (type.toIntValue() == PropertyDataType.Int64.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == PropertyDataType.UInt8.toIntValue()) {
			return DataType.Int2;
		} else if (type.toIntValue() == PropertyDataType.UInt16.toIntValue()) {
			return DataType.Int4;
		} else if (type.toIntValue() == PropertyDataType.UInt32.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == PropertyDataType.UInt64.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == PropertyDataType.Float.toIntValue()) {
			return DataType.Float4;
		} else if (type.toIntValue() == PropertyDataType.Double.toIntValue()) {
			return DataType.Float8;
		} else if (type.toIntValue() == PropertyDataType.Boolean.toIntValue()) {
			return DataType.Boolean;
		} else if (type.toIntValue() == PropertyDataType.String.toIntValue()) {
			return DataType.String;
		} else if (type.toIntValue() == PropertyDataType.Text.toIntValue()) {
			return DataType.String;
		} else if (type.toIntValue() == PropertyDataType.DateTime.toIntValue()) {
			return DataType.DateTime;
		} else {
			return null;
		}
	}

	/**
	 * Parameter-type counterpart; toMd5FriendlyMetric uses it to coerce parameter values, and a
	 * null result there leaves the value as it is.
	 */
	public static DataType toIgnitionDataType(ParameterDataType type) {
		if (type.toIntValue() == ParameterDataType.Int8.toIntValue()) {
			return DataType.Int1;
		} else if (type.toIntValue() == ParameterDataType.Int16.toIntValue()) {
			return DataType.Int2;
		} else if (type.toIntValue() == ParameterDataType.Int32.toIntValue()) {
			return DataType.Int4;
		} else if (type.toIntValue() == ParameterDataType.Int64.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == ParameterDataType.UInt8.toIntValue()) {
			return DataType.Int2;
		} else if (type.toIntValue() == ParameterDataType.UInt16.toIntValue()) {
			return DataType.Int4;
		} else if (type.toIntValue() == ParameterDataType.UInt32.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == ParameterDataType.UInt64.toIntValue()) {
			return DataType.Int8;
		} else if (type.toIntValue() == ParameterDataType.Float.toIntValue()) {
			return DataType.Float4;
		} else if (type.toIntValue() == ParameterDataType.Double.toIntValue()) {
			return DataType.Float8;
		} else if (type.toIntValue() == ParameterDataType.Boolean.toIntValue()) {
			return DataType.Boolean;
		} else if (type.toIntValue() == ParameterDataType.String.toIntValue()) {
			return DataType.String;
		} else if (type.toIntValue() == ParameterDataType.Text.toIntValue()) {
			return DataType.String;
		} else if (type.toIntValue() == ParameterDataType.DateTime.toIntValue()) {
			return DataType.DateTime;
		} else {
			return null;
		}
	}

	/**
	 * A ParameterValue wrapper is unwrapped to its inner value, which for a bound parameter is the
	 * BoundValue that addParameterToUdt tests for; other values pass through.
	 */
	private static Object toParameterValue(String name, Class<?> type, Object value) {
		if (ParameterValue.class.isAssignableFrom(type)) {
			return ((ParameterValue) value).getValue();
		}

		logger.debug("Parameter '{}' is not a ParameterValue: {}", name, value);
		return value;
	}

	/**
	 * Does nothing unless the given logger has trace enabled; the logger parameter hides the class
	 * logger inside both logging helpers.
	 */
	public static void logTagConfigurationModels(List<? extends TagConfiguration> tagConfigurations, Logger logger) {
		if (logger.isTraceEnabled()) {
			logger.trace("List of TagConfigurationModel with " + tagConfigurations.size() + " configurations");

			for (TagConfiguration tagConfiguration : tagConfigurations) {
				TagUtils.logTagConfig(tagConfiguration, "  ", logger, Level.TRACE);
			}
		}
	}

	public static void logTagConfigurationModel(TagConfigurationModel tagConfigurationModel, Logger logger) {
		if (logger.isTraceEnabled()) {
			TagUtils.logTagConfig(tagConfigurationModel, "  ", logger, Level.TRACE);
		}
	}

	/**
	 * SparkplugUtils method: Takes a given string split '/', reconstructs tags that are nested beyond 5 deep, into the correct format for Payload
	 *
	 * @param split Already split string, broken into separate strings in an array, by '/'
	 * @return A condensed array of 5 elements with the nested depth rolled into the 5th
	 */
	public static String[] condenseTopic(String[] split) {
		// Topics with five tokens or fewer pass unchanged. Longer ones keep the first four and
		// join the rest with TOPIC_TOKEN_DELIMITER into the fifth: ["ns", "grp", "DDATA", "node",
		// "dev", "a", "b"] becomes ["ns", "grp", "DDATA", "node", "dev:t:a:t:b"].
		if (split.length <= 5) {
			return split;
		}

		String[] result = new String[5];
		System.arraycopy(split, 0, result, 0, 4);

		String[] remaining = IntStream.range(4, split.length)
				.mapToObj(i -> split[i])
				.toArray(String[]::new);

		result[4] = org.apache.commons.lang3.StringUtils.join(remaining, TOPIC_TOKEN_DELIMITER);
		return result;
	}

	/**
	 * Rebuilds the topic in namespace/group/type/node/device order and turns each ":t:" in the
	 * device id back into "/", so device "dev:t:a:t:b" expands to ".../dev/a/b"; deviceId must be
	 * non-null.
	 */
	public static String expandTopicDevice(String namespace, String groupId, String edgeNodeId, String deviceId, String type) {
		StringBuilder sb = new StringBuilder(namespace)
			.append("/")
			.append(groupId)
			.append("/")
			.append(type)
			.append("/")
			.append(edgeNodeId)
			.append("/")
			.append(deviceId.replace(":t:", "/"));
		return sb.toString();
	}

	public static String expandTopicDevice(Topic topic ) {
		// Topics without a device id have nothing to expand and use the topic's own string form.
		if (topic.getDeviceId() == null ) {
			return topic.toString();
		}

		return expandTopicDevice(topic.getNamespace(), topic.getGroupId(), topic.getEdgeNodeId(), topic.getDeviceId(), topic.getType().toString());
	}

	/**
	 * Quality defaults to Good; a "Quality" property with a non-null value overrides it and must
	 * hold an Integer code for QualityCode.getQualityFor.
	 */
	public static QualityCode getIgnitionQualityCode(Metric metric) {
		QualityCode quality = QualityCode.Good;
		PropertySet propertySet = metric.getProperties();

		if (propertySet != null && propertySet.getPropertyValue("Quality") != null && propertySet.getPropertyValue("Quality").getValue() != null) {
			quality = QualityCode.getQualityFor((Integer) propertySet.getPropertyValue("Quality").getValue());
		}

		return quality;
	}

	public static Metric findNestedMember(Metric metric, String memberPath) {
		String name = metric.getName();
		// Walks a template tree by path. For metric "Pump1" and path "Pump1/Motor/Speed" the
		// remainder is "Motor/Speed"; the first member, in template order, whose name is a prefix
		// of it ("Motor") is searched with that remainder, giving "Speed", until a name equals the
		// path.
		if (name != null && !name.isEmpty() && name.equals(memberPath)) {
			return metric;
		} else if (MetricDataType.Template.equals(metric.getDataType())) {
			Template template = (Template) metric.getValue();
			String newPath = memberPath.substring(name.length() + 1);
			for (Metric member : template.getMetrics()) {
				String memberName = member.getName();
				if (newPath.startsWith(memberName)) {
					return findNestedMember(member, newPath);
				}
			}
		}

		logger.warn("Cannot find nested Member {} in Metric {}", memberPath, metric);
		return null;
	}

	public static SparkplugBPayloadMap copySparkplugBPayloadMap(SparkplugBPayload original) {
		// The copy gets its own timestamp Date and body array, and each metric is copied through
		// the Metric copy constructor; a metric that fails to copy is logged and left out. The
		// original's timestamp must be non-null.
		byte [] dbodyClone = (original.getBody() != null) ? original.getBody().clone() : null;
		SparkplugBPayloadMap copy = new SparkplugBPayloadMap(
			new Date(original.getTimestamp().getTime()),
			new ArrayList<>(),
			original.getSeq(),
			original.getUuid(),
			dbodyClone);

		for (Metric metric : original.getMetrics()) {
			try {
				copy.addMetric(new Metric(metric));
			} catch (Exception e) {
				logger.error("Failed to copy metric in addEdgeNodeBirth", e);
			}
		}

		return copy;
	}

	/**
	 * Codec contract: encode turns an Ignition property value into a Sparkplug PropertyValue and
	 * decode does the reverse; a codec is picked per property name by getCodecFor.
	 */
	protected static abstract class PropertyCodec {
		public abstract org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> encode(GatewayContext gatewayContext, TagConfiguration parentTagConfiguration, Property<?> property, Object value) throws SparkplugInvalidTypeException;
		public abstract PropertyValue decode(String property, org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> value);

		/**
		* Returns the Property with the given name, creating one of the given class if it isn't known
		*
		* @param clazz the class type of the variable
		*
		* @return the Property object representing the variable
		*/
		@SuppressWarnings("unchecked")
		protected Property<?> locateProperty(String property, Class<?> clazz) {
			// Known tag properties keep their directory definition, so decoded values take the
			// property's declared type; unknown names get a new BasicProperty of the Sparkplug
			// value's class.
			Property<?> prop = TagPropertyDirectory.getInstance().locate(property);
			if (prop == null) {
			   prop =  new BasicProperty<>(property, clazz);
			}

			return prop;
		}
	}

	protected static class BasicPropertyCodec extends PropertyCodec {
		/**
		 * Encoding takes the Sparkplug type from toMetricDataType and returns null when it is
		 * Unknown. Alarms and event scripts have their own forms, DataSet, Document and
		 * DocumentArray values are sent as JSON text from TagGson, and everything else is coerced
		 * to the type's Java class, with null kept as null.
		 */
		@Override
		public org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> encode(GatewayContext gatewayContext, TagConfiguration parentTagConfiguration, Property<?> property, Object value) throws SparkplugInvalidTypeException {
			int metricDataTypeIntValue = toMetricDataType(property.getName(), property.getType(), value);
			if (MetricDataType.Unknown.toIntValue() == metricDataTypeIntValue) {
				logger.error("Failed to encode {} of type {}", property.getName(), property.getType());
				return null;
			}
			PropertyDataType type = CirrusPropertyDataType.fromInteger(metricDataTypeIntValue);

			logger.trace("Encoding property '{}' from {} of type: {} with value: {}",
					property.getName(), metricDataTypeIntValue, type, value);

			/**
			 * Alarms configuration is a special case
			 */
			if (property.equals(WellKnownTagProps.Alarms)) {
				// Alarms are sent as a list of property sets, one per alarm definition, built by
				// fromAlarmConfiguration.
				return new org.eclipse.tahu.message.model.PropertyValue<>(type, fromAlarmConfiguration(gatewayContext, parentTagConfiguration, value));
			}

			/**
			 * EventScripts configuration is a special case
			 */
			if (property.equals(WellKnownTagProps.EventScripts)) {
				return new org.eclipse.tahu.message.model.PropertyValue<>(type, TagGson.create().toJson((TagEventScripts) value));
			}

			Object coercedValue = null;
			if (value != null) {
				if (type == CirrusPropertyDataType.DataSet) {
					coercedValue = TagGson.create().toJson((Dataset) value);
				} else if (type == CirrusPropertyDataType.Array) {
					coercedValue = TagGson.create().toJson((DocumentArray) value);
				} else if (type == CirrusPropertyDataType.Document) {
					coercedValue = TagGson.create().toJson((Document) value);
				} else {
					coercedValue = TypeUtilities.coerce(value, type.getClazz());
				}
			}
			return new org.eclipse.tahu.message.model.PropertyValue<>(type, coercedValue);
		}

		/**
		 * Mirror of encode: JSON text for DataSet, Array and Document types is parsed back with
		 * TagGson; otherwise the property is located by name, Quality becomes a QualityCode,
		 * Alarms an AlarmConfiguration, PropertySet-typed properties get null, and the rest are
		 * coerced to the property's type.
		 */
		@Override
		public PropertyValue decode(String name, org.eclipse.tahu.message.model.PropertyValue<? extends PropertyDataType> value) {
			Property<?> property = null;
			if (value.getType().toIntValue() == CirrusPropertyDataType.DataSet.toIntValue()) {
				Dataset dataset = TagGson.create().fromJson((String)value.getValue(), Dataset.class);
				property = new BasicProperty(name, Dataset.class);
				return new PropertyValue(property, dataset);
			}

			if (value.getType().toIntValue() == CirrusPropertyDataType.Array.toIntValue()) {
				DocumentArray documentArray = TagGson.create().fromJson((String)value.getValue(), DocumentArray.class);
				property = new BasicProperty(name, DocumentArray.class);
				return new PropertyValue(property, documentArray);
			}

			if (value.getType().toIntValue() == CirrusPropertyDataType.Document.toIntValue()) {
				Document document = TagGson.create().fromJson((String)value.getValue(), Document.class);
				property = new BasicProperty(name, Document.class);
				return new PropertyValue(property, document);
			}

			property = locateProperty(name, value.getType().getClazz());

			logger.trace("Decoding property name: {}", name);
			if (name.equals(WellKnownTagProps.Quality.getName())) {
				return new PropertyValue(property, QualityCode.getQualityFor((Integer) value.getValue()));
			} else if (name.equals(WellKnownTagProps.Alarms.getName())) {
				return new PropertyValue(property, toAlarmConfiguration(value.getValue()));
			} else {
				if (value != null && value.getValue() != null) {
					if (property.getType() == PropertySet.class) {
						return new PropertyValue(property, null);
					}
					try {
						logger.trace("\tAttempting to coerce {} of type {}", value.getValue(), property.getType());
						return new PropertyValue(property, TypeUtilities.coerce(value.getValue(), property.getType()));
					} catch (ClassCastException cce) {
						try {
							if (PermissionsConfig.class.isAssignableFrom(property.getType())) {
								logger.debug("Decoding a PermissionsConfig property: {}", value.getValue());
								return new PropertyValue(property, PermissionsConfig.fromJsonTree((new JsonParser()).parse((String) value.getValue())));
							}
						} catch (Exception e) {
							logger.error("Failed to decode the PermissionConfig: {}", value.getValue(), e);
						}

						try {
							if (TagEventScripts.class.isAssignableFrom(property.getType())) {
								logger.debug("Decoding a TagEventScripts property: {}", value.getValue());
								return new PropertyValue(property, TagGson.create().fromJson((String) value.getValue(), TagEventScripts.class));
							}
						} catch (Exception e) {
							logger.error("Failed to decode the TagEventScripts: {}", value.getValue(), e);
						}

						logger.trace("\tFailed to coerce value '{}' of type {}", value.getValue(), property.getType());
						return new PropertyValue(property, null);
					}
				} else {
					logger.trace("\tNot attempting to coerce null value of type {}", property.getType());
					return new PropertyValue(property, null);
				}
			}
		}

		/**
		 * One PropertySet per alarm definition. Set properties are encoded with this codec's
		 * encode; properties bound to a tag are resolved by reading that tag now and encoding its
		 * value, and other binding types are logged and omitted.
		 */
		private List<PropertySet> fromAlarmConfiguration(GatewayContext gatewayContext, TagConfiguration parentTagConfiguration, Object value) throws SparkplugInvalidTypeException {
			final String ABSOLUTE_TAG_PATH_REGEX = "^\\[.*\\].*";
			List<PropertySet> propertySetList = new ArrayList<>();
			List<AlarmDefinition> alarms = ((AlarmConfiguration) value).getDefinitions();
			for (AlarmDefinition alarmDefinition : alarms) {
				logger.trace("Encoding Alarm: {}, for Tag: {}", alarmDefinition.getName(), parentTagConfiguration.getPath());
				PropertySet.PropertySetBuilder builder = new PropertySet.PropertySetBuilder();
				for (Property<?> property : alarmDefinition.getProperties()) {
					if (alarmDefinition.get(property) != null) {
						logger.trace("Encoding Alarm Prop: {}={}", property.getName(), alarmDefinition.get(property));
						builder.addProperty(property.getName(), encode(gatewayContext, parentTagConfiguration, (Property<Object>) property,
								alarmDefinition.get(property)));
					} else if (alarmDefinition.getBoundProperty(property) != null) {
						BoundAlarmProperty boundAlarmProperty = alarmDefinition.getBoundProperty(property);
						logger.trace("Encoding Alarm bound Prop: {}={}", property.getName(), boundAlarmProperty);
						if (boundAlarmProperty.getBindType() == BoundAlarmProperty.BindType.Tag) {
							TagPath parentTagPath = parentTagConfiguration.getPath();
							String boundPath;
							// A binding that starts with a "[provider]" part, other than the "[.]"
							// form, is used as is; any other binding is taken relative to the
							// tag's parent folder, so binding "Setpoint" on
							// "[default]Area/Pump/Speed" becomes "Area/Pump/Setpoint".
							if (alarmDefinition.getBoundProperty(property).getStringRepresentation().matches(ABSOLUTE_TAG_PATH_REGEX) &&
									!alarmDefinition.getBoundProperty(property).getStringRepresentation().startsWith("[.]")) {
								boundPath = alarmDefinition.getBoundProperty(property).getStringRepresentation();
							} else {
								boundPath = StringUtils.join(new String[]{parentTagPath.getParentPath().toStringPartial(),
										"/", alarmDefinition.getBoundProperty(property).getStringRepresentation()});
							}

							logger.trace("Resolving bound prop tag path tokens: {}", boundPath);
							boundPath = TagUtils.resolveBoundTagPathTokens(boundPath,
									parentTagConfiguration.getPath().getSource());

							logger.trace("Looking up bound prop: {}", boundPath);
							try {
								QualifiedValue qualifiedValue = TagUtils.getTagValue(gatewayContext, parentTagConfiguration.getPath().getSource(), TagPathParser.parse(parentTagConfiguration.getPath().getSource(), boundPath));
								if (qualifiedValue != null && qualifiedValue.getValue() != null) {
									// The bound tag's data type from SimpleTagConfigCache lets
									// TagUtils.getAlarmProperty build a property that fits the
									// read value, which is then encoded like a set property.
									SimpleTagConfig simpleBoundTagConfig = SimpleTagConfigCache.getInstance().getTagConfiguration(parentTagConfiguration.getPath().getSource(), TagUtils.getTagPath(parentTagConfiguration.getPath().getSource(), boundPath));
									DataType boundTagDataType = simpleBoundTagConfig.getDataType();

									BasicProperty<?> resolvedBoundProperty = TagUtils.getAlarmProperty(property.getName(), qualifiedValue.getValue(), boundTagDataType);
									if (resolvedBoundProperty != null) {
										builder.addProperty(property.getName(),
												encode(gatewayContext, parentTagConfiguration, (BasicProperty<Object>) resolvedBoundProperty, qualifiedValue.getValue()));
									} else {
										logger.error("Failed to add Alarm property {} with tag binding to {}: failed to resolve binding", property.getName(), boundPath);
									}
								} else {
									logger.error("Failed to add Alarm property {} with tag binding to {}: null value", property.getName(), boundPath);
								}
							} catch (IOException e) {
								logger.error("Failed to get the bound value for {}", parentTagConfiguration.getPath().toStringFull(), e);
							}
						} else {
							logger.error("Unsupported Binding Type on {} of {}", parentTagConfiguration.getPath().toStringFull(), boundAlarmProperty.getBindType());
						}
					}
				}

				propertySetList.add(builder.createPropertySet());
			}
			return propertySetList;
		}

		/**
		 * Inverse of fromAlarmConfiguration: each PropertySet becomes a BasicAlarmDefinition whose
		 * properties are decoded one by one with this codec; a value that is not a List yields an
		 * empty configuration after logging.
		 */
		private AlarmConfiguration toAlarmConfiguration(Object value) {
			List<AlarmDefinition> alarms = new ArrayList<>();
			if (List.class.isAssignableFrom(value.getClass())) {
				List<PropertySet> propertySetList = (List<PropertySet>) value;
				for (PropertySet propertySet : propertySetList) {
					BasicAlarmDefinition definition = new BasicAlarmDefinition();
					for (String name : propertySet.getNames()) {
						definition.set(this.decode(name, propertySet.get(name)));
					}
					alarms.add(definition);
				}
			} else {
				logger.error("Unable to convert Metric Property {} to AlarmConfiguration", value);
			}
			return new BasicAlarmConfiguration(alarms);
		}
	}
}
