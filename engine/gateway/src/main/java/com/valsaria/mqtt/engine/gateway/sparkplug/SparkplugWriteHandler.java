/*
 * Turns writes on one gateway tag into either a local tag reconfiguration or a Sparkplug B command
 * published for one metric of an edge node. The constructor fixes the node, command topic, metric
 * name, optional alias, Ignition data type and the payload handler that publishes. If the metric
 * sits inside a template, setTemplate and setTemplateList must be called before any write, because
 * getTemplate walks templateList. write picks a branch from the written path's property. For
 * commands it builds the metric through getTemplate or getMetric, and getMetric calls
 * getArrayValue for array types to merge one changed element into the current array read from the
 * tag provider.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.common.util.TypeUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EngineTagContext;
import com.valsaria.mqtt.engine.gateway.model.EngineTagValue;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.engine.gateway.util.EngineTagUtils;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.auth.security.level.SecurityLevelConfig;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.GsonBuilder;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.TagProp;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves a single metric; every field is set by the constructor except the template
 * flag and list, which start as false and null.
 */
public class SparkplugWriteHandler implements WriteHandler {
    private static Logger logger = LoggerFactory.getLogger(SparkplugWriteHandler.class.getName());

    private EngineEdgeNode<?, ?> edgeNode;
    /**
     * Topic that every command payload from this handler is published on.
     */
    private String cmdTopic;
    /**
     * Full tag path of the metric; write assumes it ends with metricName so that cutting that many
     * characters off the end leaves the engine prefix.
     */
    private String finalTagPath;
    private String metricName;
    /**
     * When non-null, outgoing command metrics carry this alias and a null name instead of
     * metricName.
     */
    private Long alias;
    /**
     * Chooses the conversion in getMetric and is the DataType set on simple property writes,
     * regardless of the written value's own class.
     */
    private DataType ignitionDataType;
    private SparkplugPayloadHandler<SparkplugBPayload> handler;
    private boolean isTemplate = false;
    /**
     * Ordered pairs of template path and template ref, outermost first; each later left value is
     * the previous path plus "/" and a child name, and getTemplate needs at least one entry.
     */
    private List<Pair<String, String>> templateList = null;

    public SparkplugWriteHandler(
        EngineEdgeNode<?, ?> edgeNode,
        DataType ignitionDataType,
        String cmdTopic,
        String metricName,
        Long alias,
        String tagPath,
        SparkplugPayloadHandler<SparkplugBPayload> handler) {

        logger.debug("Creating write handler for {} on metric {} with tagpath {} and datatype {}",
            edgeNode.getId(),
            metricName,
            tagPath,
            ignitionDataType);

        this.edgeNode = edgeNode;
        this.metricName = metricName;
        this.alias = alias;
        this.ignitionDataType = ignitionDataType;
        this.cmdTopic = cmdTopic;
        this.finalTagPath = tagPath;
        this.handler = handler;
    }

    public QualityCode write(TagPath path, Object value) {
        // With a null security context, the security context property is never attached to the
        // command.
        return write(path, value, null);
    }

    /**
     * An unknown property type returns QualityCode.Good, and an exception returns QualityCode.Bad.
     * Failures are logged.
     */
    public QualityCode write(TagPath path, Object value, SecurityContext securityContext) {
        // Catching Throwable means any failure, including casts and parse errors below, becomes a
        // Bad quality instead of propagating to the caller.
        try {
            boolean useAlias = (alias != null);

            // Wrapping and then unwrapping leaves value holding the plain value of the qualified
            // wrapper.
            QualifiedValue qv = BasicQualifiedValue.fromObject(value);
            value = qv.getValue();

            logger.debug("Handling write to Tag: {}, Value: {} on metric: {}",
                path.toStringFull(),
                value,
                metricName);

            Object tagValue = value;
            // The cast expects a TagProp; another Property type throws ClassCastException, which
            // the catch turns into Bad.
            TagProp prop = (TagProp) path.getProperty();
            if (TagProp.Value.equals(prop)) {
                // Change from Metric to Tag Property - Write on Property

                // Get tag info
                logger.debug("Tag Property Write");
                TagPath parentPath = path.getParentPath();
                String tagName = path.getItemName();
                // Tag provider name used for every tag lookup in this class.
                String enginePath = "MQTT Engine";

                // Get the Engine prefix
                String pathPrefix = finalTagPath.substring(0, finalTagPath.length()-metricName.length());

                logger.trace("  Property Name: {}, Value: {}", prop.getName(), value);

                // The current value and quality are read so that the reconfigured tag keeps them
                // while only the property changes.
                QualifiedValue currentValue =
                    TagUtils.getTagValue(
                        EngineSettings.getInstance().getContext(),
                        enginePath,
                        parentPath.getChildPath(tagName));

                tagValue = currentValue.getValue();

                if (isTemplate()) {
                    // Change from Metric to Tag Property
                    int metricDataTypeIntValue = SparkplugUtils.toMetricDataType(prop.getName(), value.getClass(), value);
                    if (MetricDataType.Unknown.toIntValue() == metricDataTypeIntValue) {
                        logger.error("Failed to handle write to {} with unknown datatype", path);
                        return QualityCode.Good;
                    }

                    PropertyDataType propType = PropertyDataType.fromInteger(metricDataTypeIntValue);

                    PropertySet propSet =
                        new PropertySet.PropertySetBuilder()
                            .addProperty(prop.getName(), new PropertyValue(propType, value))
                            .createPropertySet();

                    // Rebuilds the nested template with the tag's current value as the leaf member
                    // and attaches the one-entry property set to that leaf only.
                    Metric metric = this.getTemplate(path, tagValue, useAlias, propSet);

                    // Converts the template metric back into a tag configuration rooted at the
                    // engine prefix.
                    TagConfiguration tagConfig = SparkplugUtils.metricToTag(enginePath, pathPrefix, metric).getTagConfig();

                    EngineTagContext<Long> tagContext = new EngineTagContext.EngineTagContextBuilder<Long>(tagName)
                        .newTagConfiguration(tagConfig)
                        .enginePathPrefix(pathPrefix.substring(0, pathPrefix.length() - 1))
                        .alias(metric.getAlias())
                        .quality(currentValue.getQuality())
                        .timestamp(metric.getTimestamp())
                        .build();

                    // The tag value is passed as null; the last argument is the negation of the
                    // context's info-metric flag.
                    EngineTagValue engineTagValue = new EngineTagValue(
                        tagContext.getEnginePathPrefix(),
                        tagContext.getDataType(),
                        null,
                        !tagContext.isInfoMetric());

                    ((SparkplugEdgeNode) edgeNode).getEngineTagProvider().configureTag(tagContext, engineTagValue);
                } else {
                    // Simple Write on Property
                    TagConfiguration tagConfig = BasicTagConfiguration.createNew(
                        TagPathParser.parseSafe(enginePath,
                            StringUtils.join(
                                new String[]{
                                    parentPath.toStringPartial(),
                                    "/",
                                    tagName
                                })));

                    tagConfig.set(WellKnownTagProps.DataType, ignitionDataType);
                    // The written property takes the new value while Value keeps the tag's current
                    // value, so only the property changes.
                    tagConfig.set((Property) prop, value);
                    tagConfig.set(WellKnownTagProps.Value, new BasicQualifiedValue(tagValue));

                    EngineTagContext<Long> engineContext = new EngineTagContext.EngineTagContextBuilder<Long>(tagName)
                        .newTagConfiguration(tagConfig)
                        .enginePathPrefix(parentPath.toStringPartial() + "/")
                        .dataType(ignitionDataType)
                        .value(tagValue)
                        .quality(currentValue.getQuality())
                        .isInfoMetric(false)
                        .build();

                    EngineTagUtils.initTag(((SparkplugEdgeNode) edgeNode).getEngineTagProvider(), engineContext);
                }

                logger.debug("  Tag: {}, Value: {}", finalTagPath, currentValue);
            } else {
                // value write
                logger.debug("Tag Write");
                // In this branch tagValue is still the written value.
                logger.trace("  Tag: {}, Value: {}", path.toString(), tagValue);

                Metric metric;
                // Template metrics are nested under the outermost template name; other metrics go
                // out flat under metricName.
                if (isTemplate()) {
                    metric = this.getTemplate(path, tagValue, useAlias, null);
                } else {
                    metric = this.getMetric(path, metricName, tagValue, useAlias);
                }

                // Only the outermost metric is switched to the alias; members inside a template
                // keep their names.
                if (useAlias) {
                    metric.setAlias(alias);
                    metric.setName(null);
                }

                EngineGeneralRecord engineGeneralRecord =
                    EngineSettings.getInstance().getEngineServersSettings().getEngineGeneralRecord();
                // The property is added only when the general record enables it and a context was
                // supplied, so the two-argument write never adds it.
                if (engineGeneralRecord.getIncludeSecurityContext() && securityContext != null) {
                    PropertySet.PropertySetBuilder psb = new PropertySet.PropertySetBuilder();

                    // The adapters make SecurityLevelConfig and any SecurityContext subtype
                    // serialize through their own Gson adapters.
                    Gson gson = new GsonBuilder()
                        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                        .registerTypeHierarchyAdapter(SecurityContext.class, new SecurityContext.GsonAdapter())
                        .create();
                    String securityContextJsonString = gson.toJson(securityContext);
                    logger.debug("Sending securityContext: {}", securityContextJsonString);
                    // The JSON is encrypted with the hashing algorithm and password from the
                    // general record before it leaves the gateway.
                    String ecryptedSecurityContext =  PasswordCryptoService.encryptAes256(
                        HashingAlgorithmRecordEnumWrapper.toHashingAlgorithm(engineGeneralRecord.getSecurityContextHashingAlgorithm()),
                        securityContextJsonString,
                        engineGeneralRecord.getSecurityContextHashingPassword());

                    psb.addProperty("CLS Security Context", new PropertyValue(PropertyDataType.String, ecryptedSecurityContext));
                    PropertySet propertySet = psb.createPropertySet();
                    // This replaces any property set already on the metric with the single
                    // security context property.
                    metric.setProperties(propertySet);
                }

                // The payload carries the publication time and exactly one metric.
                SparkplugBPayload cmdPayload = new SparkplugBPayload.SparkplugBPayloadBuilder()
                    .setTimestamp(new Date())
                    .addMetric(metric).createPayload();

                logger.debug("Publishing Command on topic {} with payload={}", this.cmdTopic, cmdPayload);
                // The handler publishes to the edge node on cmdTopic; an exception from it is
                // caught below and reported as Bad.
                handler.publishCommand(edgeNode, cmdTopic, cmdPayload);
            }
            return QualityCode.Good;
        } catch (Throwable t) {
            logger.error("Failed to handle write to tag: " + path.toStringFull(), t);
            return QualityCode.Bad;
        }
    }

    /**
     * Walks templateList to nest templates and places the leaf member at the innermost level.
     * Example: list [("T","refA"), ("T/S","refB")] and metricName "T/S/v" gives memberName "S/v",
     * then the loop strips "S" to leave "v", producing T(refA) containing S(refB) containing v. A
     * null list throws NullPointerException and an empty one throws NoSuchElementException, both
     * of which write reports as Bad.
     */
    private Metric getTemplate(TagPath tagPath, Object value, boolean useAlias, PropertySet propSet) throws SparkplugInvalidTypeException {
        // Build the nested template
        Iterator<Pair<String, String>> iterator = templateList.iterator();

        // Get the first value
        Pair<String, String> pair = iterator.next();
        String templateName = pair.getLeft();
        String templateRef = pair.getRight();
        // Drops the template name and its slash, e.g. "T/S/v" with template "T" becomes "S/v".
        String memberName = metricName.substring(templateName.length() + 1);

        logger.trace("Creating Template to publish in command");
        logger.trace("  Template name:       {}", templateName);
        logger.trace("  Template ref:        {}", templateRef);
        logger.trace("  Updated metric name: {}", memberName);
        logger.trace("  Template List Size:  {}", templateList.size());
        logger.trace("  Template List:       {}", templateList);

        // Create the base template
        Template baseTemplateValue = new Template.TemplateBuilder()
            .templateRef(templateRef)
            .createTemplate();

        // Set the starting values
        Template tempValue = baseTemplateValue;
        String tempName = templateName;

        while (iterator.hasNext()) {
            pair = iterator.next();
            logger.trace("    PAIR: {} :: {}, TEMP: {}", pair.getLeft(), pair.getRight(), tempName);
            // The left value holds the full path, so cutting off the current path plus "/" leaves
            // the child name, e.g. "T/S" minus "T/" gives "S".
            String subTemplateName = pair.getLeft().substring(tempName.length() + 1);
            String subTemplateRef = pair.getRight();
            // Strips the same child name from the member path so that the leaf ends up with just
            // its own name.
            memberName = memberName.substring(subTemplateName.length() + 1);

            logger.trace("    Template name:       {}", subTemplateName);
            logger.trace("    Template ref:        {}", subTemplateRef);
            logger.trace("    Updated metric name: {}", memberName);

            Template subTemplate = new Template.TemplateBuilder()
                .templateRef(subTemplateRef)
                .createTemplate();

            // Each sub-template is added as a member of its parent and then becomes the parent for
            // the next pair.
            Metric member = new Metric.MetricBuilder(subTemplateName, MetricDataType.Template, subTemplate)
                .createMetric();
            tempValue.addMetric(member);

            // Set the next values in the chain
            tempValue = subTemplate;
            // Extends the running path so that the next pair's left value can be cut the same way.
            tempName = tempName + "/" + subTemplateName;
        }

        logger.trace("For template {}, with memberName {}, setting value to {}", templateName, memberName, value);
        // The leaf value is converted with this handler's data type and always under its plain
        // name, never an alias.
        Metric member = this.getMetric(tagPath, memberName, value, false);

        if (propSet != null) {
            member.setProperties(propSet);
        }

        tempValue.addMetric(member);

        // The outer metric is named templateName; write swaps that name for the alias afterwards
        // when one exists.
        return new Metric.MetricBuilder(templateName, MetricDataType.Template, baseTemplateValue).createMetric();
    }

    /**
     * Picks the Sparkplug type and converts the value from ignitionDataType, not from the value's
     * own class; a type with no case is logged and yields null.
     */
    private Metric getMetric(TagPath tagPath, String name, Object value, boolean useAlias) throws SparkplugInvalidTypeException {
        Metric.MetricBuilder builder = null;
        switch (ignitionDataType) {
            case Boolean:
                builder = new Metric.MetricBuilder(name, MetricDataType.Boolean, TypeUtils.toBoolean(value));
                break;
            case DataSet:
                logger.debug("DataSet value: {}", value);
                builder = new Metric.MetricBuilder(
                    name,
                    MetricDataType.DataSet,
                    SparkplugUtils.convertFromIgnitionDataset((Dataset) value));
                break;
            case DateTime:
                // Starts with no value, so if both parse attempts below fail, the metric is built
                // with a null value.
                Metric.MetricBuilder cmdMetric = new Metric.MetricBuilder(name, MetricDataType.DateTime, null);
                try {
                    // Check for DateTime Format
                    String formatString = "EEE MMM d HH:mm:ss z yyyy";
                    logger.debug("DateTime FormatString: {}", formatString);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);
                    cmdMetric.value(simpleDateFormat.parse(value.toString()));
                } catch (ParseException pe) {
                    try {
                        logger.debug("Caught NFE - checking for DateTime format");
                        String enginePath = "MQTT Engine";

                        // Fallback: reads the tag's own configuration to use its FormatString,
                        // parsed with the default locale.
                        TagConfiguration tagConfiguration =
                            TagUtils.getTagConfiguration(
                                EngineSettings.getInstance().getContext(),
                                enginePath,
                                tagPath);

                        if (tagConfiguration == null) {
                            logger.warn("Unable to find tag at path {}", tagPath);
                        } else {
                            String formatString = (String) tagConfiguration.getOrDefault(WellKnownTagProps.FormatString);
                            if (formatString != null) {
                                logger.debug("DateTime FormatString: {}", formatString);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
                                cmdMetric.value(simpleDateFormat.parse(value.toString()));
                            } else {
                                logger.debug("DateTime FormatString is null");
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the fallback is only logged, and the metric keeps its
                        // null value.
                        logger.warn("Failed to write to long value", e);
                    }
                }
                builder = cmdMetric;

                break;
            case Float4:
                builder = new Metric.MetricBuilder(name, MetricDataType.Float, TypeUtils.toFloat(value));
                break;
            case Float8:
                builder = new Metric.MetricBuilder(name, MetricDataType.Double, TypeUtils.toDouble(value));
                break;
            case Int1:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int8, TypeUtils.toByte(value));
                break;
            case Int2:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int16, TypeUtils.toShort(value));
                break;
            case Int4:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int32, TypeUtils.toInteger(value));
                break;
            case Int8:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int64, TypeUtils.toLong(value));
                break;
            case String:
                // String and Text pass the value through unconverted.
                builder = new Metric.MetricBuilder(name, MetricDataType.String, value);
                break;
            case Text:
                builder = new Metric.MetricBuilder(name, MetricDataType.Text, value);
                break;
            case Int1Array:
                // Array writes target one element path, so getArrayValue rebuilds the whole array
                // and the full array is sent.
                builder = new Metric.MetricBuilder(name, MetricDataType.Int8Array, this.getArrayValue(MetricDataType.Int8Array, tagPath, name, value));
                break;
            case Int2Array:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int16Array, this.getArrayValue(MetricDataType.Int16Array, tagPath, name, value));
                break;
            case Int4Array:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int32Array, this.getArrayValue(MetricDataType.Int32Array, tagPath, name, value));
                break;
            case Int8Array:
                builder = new Metric.MetricBuilder(name, MetricDataType.Int64Array, this.getArrayValue(MetricDataType.Int64Array, tagPath, name, value));
                break;
            case Float4Array:
                builder = new Metric.MetricBuilder(name, MetricDataType.FloatArray, this.getArrayValue(MetricDataType.FloatArray, tagPath, name, value));
                break;
            case Float8Array:
                builder = new Metric.MetricBuilder(name, MetricDataType.DoubleArray, this.getArrayValue(MetricDataType.DoubleArray, tagPath, name, value));
                break;
            case BooleanArray:
                builder = new Metric.MetricBuilder(name, MetricDataType.BooleanArray, this.getArrayValue(MetricDataType.BooleanArray, tagPath, name, value));
                break;
            case Document:
                // Document values are sent as the String form given by toString.
                builder = new Metric.MetricBuilder(name, MetricDataType.String, value.toString());
                break;
            default:
                // Returns null, so a caller that then sets the alias or adds this metric fails and
                // write reports Bad.
                logger.error("Unable to handle value: {} of type {} for metric: {}", value, value.getClass(), name);
                return null;
        }
        return builder.createMetric();
    }

    protected boolean isTemplate() {
        return isTemplate;
    }

    /**
     * Should be set together with setTemplateList, because a true flag sends every write through
     * getTemplate, which reads the list.
     */
    protected void setTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    protected List<Pair<String, String>> getTemplateList() {
        return templateList;
    }

    protected void setTemplateList(List<Pair<String, String>> templateList) {
        this.templateList = templateList;
    }

    /**
     * Splits an element path at the last "[" and "]", e.g. "[p]x/arr[3]" into tag path "[p]x/arr"
     * and index 3. It then reads the current array, replaces that element in the read array itself
     * and returns the whole array. The element casts need changedValue to already be the matching
     * boxed type, e.g. Integer for Int32Array. A missing value, unmatched type, bad index or
     * failed cast leads to null.
     */
    private Object getArrayValue(MetricDataType metricDataType, TagPath tagPath, String metricName, Object changedValue) {
        try {
            String enginePath = "MQTT Engine";

            String fullTagPath = tagPath.toStringFull();
            String trimmedTagPathString = fullTagPath.substring(0, fullTagPath.lastIndexOf("["));
            logger.trace("Trimmed Tag Path for Array data type: {}", trimmedTagPathString);
            TagPath trimmedTagPath = TagPathParser.parse(trimmedTagPathString);
            int index = Integer.parseInt(fullTagPath.substring(fullTagPath.lastIndexOf("[") + 1, fullTagPath.lastIndexOf("]")));

            QualifiedValue qualifiedValue = TagUtils.getTagValue(EngineSettings.getInstance().getContext(), enginePath, trimmedTagPath);
            // A null read value skips every typed case and ends in the error branch.
            if (metricDataType == MetricDataType.Int8Array && qualifiedValue != null) {
                logger.trace("Metric '{}' is an Int8Array - read value is: {}", metricName, qualifiedValue.getValue());
                Byte[] arrayValue = (Byte[]) qualifiedValue.getValue();
                arrayValue[index] = (Byte) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else if (metricDataType == MetricDataType.Int16Array && qualifiedValue != null) {
                // Read the current array value
                logger.trace("Metric '{}' is an Int16Array - read value is: {}", metricName, qualifiedValue.getValue());
                Short[] arrayValue = (Short[]) qualifiedValue.getValue();
                arrayValue[index] = (Short) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else if (metricDataType == MetricDataType.Int32Array && qualifiedValue != null) {
                // Read the current array value
                logger.trace("Metric '{}' is an Int32Array - read value is: {}", metricName, qualifiedValue.getValue());
                Integer[] arrayValue = (Integer[]) qualifiedValue.getValue();
                arrayValue[index] = (Integer) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else if (metricDataType == MetricDataType.Int64Array && qualifiedValue != null) {
                // Read the current array value
                logger.trace("Metric '{}' is an Int64Array - read value is: {}", metricName, qualifiedValue.getValue());
                Long[] arrayValue = (Long[]) qualifiedValue.getValue();
                arrayValue[index] = (Long) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else if (metricDataType == MetricDataType.FloatArray && qualifiedValue != null) {
                // Read the current array value
                logger.trace("Metric '{}' is an FloatArray - read value is: {}", metricName, qualifiedValue.getValue());
                Float[] arrayValue = (Float[]) qualifiedValue.getValue();
                arrayValue[index] = (Float) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else if (metricDataType == MetricDataType.DoubleArray && qualifiedValue != null) {
                // Read the current array value
                logger.trace("Metric '{}' is an DoubleArray - read value is: {}", metricName, qualifiedValue.getValue());
                Double[] arrayValue = (Double[]) qualifiedValue.getValue();
                arrayValue[index] = (Double) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else if (metricDataType == MetricDataType.BooleanArray && qualifiedValue != null) {
                // Read the current array value
                logger.trace("Metric '{}' is an BooleanArray - read value is: {}", metricName, qualifiedValue.getValue());
                Boolean[] arrayValue = (Boolean[]) qualifiedValue.getValue();
                arrayValue[index] = (Boolean) changedValue;
                logger.trace("Full Array Metric value for {} is {}", metricName, arrayValue);

                return arrayValue;
            } else {
                logger.error("Failed to read array value from {}", fullTagPath);
            }
        } catch (Exception e) {
            logger.error("Failed to get array metric value for {}", tagPath, e);
        }

        // Reached on every failure; the caller then builds the array metric with a null value.
        return null;
    }
}
