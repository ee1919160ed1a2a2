package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.ignition.compatibility.IgnitionQualityCodes;
import com.valsaria.common.record.RecordProvider;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.template.TemplateGraph;
import com.valsaria.common.sparkplug.util.exception.SequenceNumberException;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.device.manager.common.model.ModuleVersion;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.common.util.FileValidationUtils;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.EngineTagEventManager;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.valsaria.mqtt.engine.gateway.model.EngineTagContext;
import com.valsaria.mqtt.engine.gateway.model.EngineTagValue;
import com.valsaria.mqtt.engine.gateway.record.BasicFileAttributesPolicyEnum;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.FileHostTypeEnum;
import com.valsaria.mqtt.engine.gateway.record.FilePolicy;
import com.valsaria.mqtt.engine.gateway.record.FileStoringPolicyEnum;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.util.StringConversionUtils;
import com.inductiveautomation.ignition.common.TagPathUtils;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.BasicTagValue;
import com.inductiveautomation.ignition.common.sqltags.history.InterpolationMode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataQuality;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataTypeClass;
import com.inductiveautomation.ignition.common.sqltags.model.types.TimestampSource;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.history.PackedHistoricalTagValue;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The payload handler for the Sparkplug B message format
 */
public class SparkplugBPayloadHandler extends SparkplugPayloadHandler<SparkplugBPayload> {

    private static Logger logger = LoggerFactory.getLogger(SparkplugBPayloadHandler.class.getName());

    // The namespace used with this payload implementation
    protected static final String NAMESPACE = "spBv1.0";

    // A map of timers to throttle rebirth requests
    private static Map<EdgeNodeDescriptor, Timer> rebirthTimers = new HashMap<EdgeNodeDescriptor, Timer>();

    // A map of Edge Node descriptors to Module Versions to store the Transmission module version for each Edge Node
    private static Map<EdgeNodeDescriptor, ModuleVersion> edgeNodeModuleVersions =
            new HashMap<EdgeNodeDescriptor, ModuleVersion>();

    // If a UDT def is currently being constructed, this set will contain the name of the UDT Definition (ex: Type1)
    private static final Set<String> udtDefBuilders = new HashSet<String>();

    // Constants for File handling
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    // Indicates whether automatic rebirth requests should be blocked
    private final boolean isBlockAutoRebirth;

    // The latch handling for metrics and properties
    private final boolean latchEnabled;
    private final long latchTimeout;

    // Indicates whether to block property change events
    private final boolean blockPropChanges;

    private EngineTagEventManager eventManager;

    private RecordProvider recordProvider;

    private Map<String, BasicScanclassHistorySet> basicScanclassHistorySets = new HashMap<>();

    private final GatewayContext gatewayContext;

    // The tag provider object
    private final TagProvider tagProvider;

    // The Ignition Tag Provider Name
    private final ManagedTagProvider managedTagProvider;
    private final String managedTagProviderName;

    // The Engine General Record for this Provider and it's paths
    private final EngineGeneralRecord engineGeneralRecord;

    // Map of File Assemblers to be used in the processing of multipart file messages
    private static Map<String, FileAssembler> fileAssemblers = new ConcurrentHashMap<String, FileAssembler>();

    /**
     * Constructor
     *
     * @param managedTagProvider the {@link ManagedTagProvider}
     * @param managedTagProviderName the Ignition managed tag provider name
     * @param settingsAccessor the MQTT Engine settings accessor
     * @param edgeNodesAccessor the main accessor for Edge Nodes
     * @param isBlockAutoRebirth whether blocking rebirth requests is enabled
     * @param blockPropChanges whether to block property changes from NBIRTH and DBIRTH messages
     * @param latchEnabled whether to enable latch processing
     * @param latchTimeout the latch timeout value
     * @param characterConversions the substitution characters list
     */
    public SparkplugBPayloadHandler(
            ManagedTagProvider managedTagProvider,
            String managedTagProviderName,
            EngineSettingsAccessor settingsAccessor,
            EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodesAccessor,
            boolean isBlockAutoRebirth,
            boolean blockPropChanges,
            boolean latchEnabled,
            long latchTimeout,
            Map<Integer, NamespaceConvertRecord> characterConversions) {
        super(NAMESPACE, settingsAccessor, edgeNodesAccessor, characterConversions);
        this.isBlockAutoRebirth = isBlockAutoRebirth;

        gatewayContext = settingsAccessor.getGatewayContext();

        tagProvider = gatewayContext.getTagManager().getTagProvider(managedTagProviderName);

        this.managedTagProvider = managedTagProvider;
        this.managedTagProviderName = managedTagProviderName;
        this.eventManager = settingsAccessor.getTagEventManager();
        this.recordProvider = settingsAccessor.getEngineRecordProvider();
        this.engineGeneralRecord = settingsAccessor.getEngineGeneralRecord();
        this.blockPropChanges = blockPropChanges;
        this.latchEnabled = latchEnabled;
        this.latchTimeout = latchTimeout;
    }

    /**
     * Decodes raw byte array data according to the Sparkplug MQTT topic namespace
     *
     * @param rawPayload the raw payload byte array
     * @return a namespace specific payload object
     */
    @Override
    protected SparkplugBPayload decodePayload(byte[] rawPayload) throws Exception {
        return SparkplugUtils.decodePayload(rawPayload, null);
    }

    /**
     * Encodes namespace specific payload objects into raw byte array data
     *
     * @param payload the namespace specific payload object
     * @return the encoded raw byte array data
     */
    @Override
    protected byte[] encodePayload(SparkplugBPayload payload) throws Exception {
        return SparkplugUtils.encodePayload(payload, false, false);
    }

    /**
     * Gets the current bdSeq number from birth and death topics
     *
     * @param payload the namespace specific payload object
     * @return the bdSeq number
     */
    @Override
    protected Long getCurrentBdSequenceNumber(SparkplugBPayload payload) throws Exception {
        return SparkplugUtils.getBdSequenceNumber(payload);
    }

    /**
     * Gets the current sequence number from the payload
     *
     * @param payload the namespace specific payload object
     * @return the sequence number
     */
    @Override
    protected Long getCurrentSequenceNumber(SparkplugBPayload payload) throws Exception {
        return payload.getSeq();
    }

    /**
     * Handles a NBIRTH message
     *
     * @param context the {@link MessageContext}
     * @throws Exception
    */
    @Override
    protected void handleNodeBirth(MessageContext<SparkplugBPayload> context) throws Exception {
        SparkplugBPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();
        logger.debug("Processing NBIRTH from Edge Node {} with Seq# {}", getEdgeNodeDescriptor(), seqNum);

        // Get any existing Edge Node
        SparkplugEdgeNode edgeNode = getEdgeNode();
        // A known Edge Node keeps its object, counters and devices. Only its tags are cleared, so
        // they can be rebuilt from this birth.
        if (edgeNode == null) {
            edgeNode = new SparkplugEdgeNode(
                    gatewayContext,
                    getEdgeNodeId(),
                    getGroupId(),
                    getEngineMqttServerName(),
                    getEngineMqttClientId(),
                    "Sparkplug B v1.0",
                    this,
                    latchEnabled ? EngineSettings.getInstance().getSparkplugLatchTags(
                            getSimpleEdgeNodeId()) : null,
                    managedTagProvider,
                    managedTagProviderName,
                    blockPropChanges
            );
            getEdgeNodesAccessor().addEdgeNode(getSimpleEdgeNodeId(), edgeNode);
        } // Otherwise, just clean up the current tags
        else {
            // Clear all of the static info metrics, we'll refresh them below
            edgeNode.clearAllTags();
            edgeNode.validateInfoTags();
        }

        // Sanity check - don't create tags if seq != 0
        if (seqNum != 0) {
            logger.error("Edge Node BIRTH messages must always have a seq number of zero! - Not processing Edge Node {}", edgeNode.getEdgeNodeDescriptor().toString());
            return;
        }

        // Update the last Edge Node BIRTH sequence number
        edgeNode.setMessageSequenceNumber(seqNum);

        // Update the sequence number tag
        edgeNode.updateTag("seq", seqNum, QualityCode.Good, true);

        // Update total bytes received
        edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);

        // Perform latency check, if timestamp exists
        performLatencyCheck(edgeNode, payload);

        // Handle the contained metrics
        if (payload != null) {
            logger.trace("payload is not null: {}", payload.getMetrics().size());
            try {
                TemplateGraph templateGraph = new TemplateGraph();
                List<Metric> metrics = new ArrayList<Metric>();

                // Perform a first pass to handle split the Templates (UDT definitions) from everything else
                for (Metric metric : payload.getMetrics()) {

                    // Convert the metric name if an export or import record exists
                    metric.setName(
                            StringConversionUtils.convert(metric.getName(), getCharacterConversions(), true,
                                    edgeNode.getEdgeNodeDescriptor())
                    );

                    if (MetricDataType.Template.equals(metric.getDataType()) && ((Template) metric.getValue()).isDefinition()) {
                        templateGraph.addNode(metric);
                    } else {
                        metrics.add(metric);
                    }
                }

                logger.debug("Sorting {} Template definitions", templateGraph.size());
                // The graph orders definitions so that a type nested inside another is configured
                // before the type that contains it.
                List<Metric> sortedTemplateDefinitions = templateGraph.sort();

                // Handle the template (UDT) definitions first
                for (Metric templateMetric : sortedTemplateDefinitions) {
                    String metricName = templateMetric.getName();
                    String latchTag = setLatch(edgeNode, metricName);
                    boolean latchSet = latchTag != null;
                    logger.debug("New UDT Definition {}", metricName);

                    // Determine if we're handling a new UDT definition
                    synchronized (udtDefBuilders) {
                        // A definition is skipped when the tag provider already has it or another
                        // thread is building it. The latch is still released before moving on, so
                        // a skipped metric cannot leave its latch tag set.
                        if (doesUtdDefAlreadyExist(templateMetric.getName()) || udtDefBuilders.contains(metricName)) {
                            logger.debug("UDT Definition {} already exists, ignoring", metricName);
                            waitForLatchRelease(latchSet, metricName, latchTag);
                            continue;
                        }
                        logger.debug("Initializing UDT Definition {}", metricName);
                        udtDefBuilders.add(metricName);
                    }

                    // Create the new UDT Def tag and members if they don't already exist
                    try {
                        handleUdtDefinition(templateMetric);
                    } finally {
                        // We're done with this one
                        synchronized (udtDefBuilders) {
                            udtDefBuilders.remove(metricName);
                        }
                    }
                }

                // Get the existing tag configurations for the remaining metrics
                String edgeNodeTagPathPrefix = edgeNode.generateTagPath(false);
                // Looks up all the current tag configurations in one batch. It throws unless one
                // configuration comes back for every metric, which aborts the rest of the NBIRTH
                // processing.
                Map<String, TagConfiguration> existingTagConfigurations =
                        getExistingTagConfigMap(metrics, edgeNodeTagPathPrefix, false, edgeNode.getEdgeNodeDescriptor());
                // Handle the remaining metrics
                for (Metric metric : metrics) {
                    String metricName = metric.getName();
                    String latchTag = setLatch(edgeNode, metricName);
                    boolean latchSet = latchTag != null;

                    // Store any historical events
                    try {
                        // With history storage on, a historical metric only feeds history and tag
                        // events and never creates or updates a live tag.
                        if (metric.isHistorical()) {
                            if (getSettingsAccessor().isStoreHistoricalEvents()) {
                                handleHistoricalMetric(edgeNode,
                                        metricName,
                                        metric,
                                        true,
                                        edgeNode.getEdgeNodeDescriptor()
                                );
                                waitForLatchRelease(latchSet, metricName, latchTag);
                                continue;
                            } else {
                                logger.debug("Not storing historical event on metric {} with value {} at time {}",
                                        metricName,
                                        metric.getValue(),
                                        metric.getTimestamp()
                                );
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.warn("Interrupted - early return", e);
                        return;
                    } catch (Exception e) {
                        logger.warn(StringUtils.join("Failed to handle historical metric ", metricName), e);
                        waitForLatchRelease(latchSet, metricName, latchTag);
                        continue;
                    }

                    // Handle Templates (UDTs)
                    switch (metric.getDataType().getType()) {
                        case "Template":
                            Template template = (Template) metric.getValue();

                            // It's not likely we'll get a single UDT definition here but let's handle it
                            if (template.isDefinition()) {
                                logger.error("Encountered unexpected UDT definition {}", metric.getName());
                                continue;
                            } else {
                                logger.debug("New UDT Instance {}", metricName);

                                // Extract and format the type info object from the Metric
                                Map<String, Object> typeInfo = createTypeInfo(metric, edgeNode.getEdgeNodeDescriptor());

                                // Create the new UDT INST tag
                                TagConfiguration tagConfig = SparkplugUtils.metricToTag(managedTagProviderName, edgeNode.generateTagPath(false), metric).getTagConfig();
                                // Transport properties such as the OPC item path, scan class and
                                // access rights are removed from the members before the instance
                                // is configured.
                                formatUdtMemberTags(tagConfig.getChildren());  // Remove unwanted properties from the UDT members

                                TagUtils.logTagConfig(tagConfig, "", logger, Level.TRACE);
                                logger.trace("Found {} UDT instance tags", tagConfig.getChildren().size());
                                logger.trace("\tAt timestamp: {}", metric.getTimestamp());
                                logger.trace("PATH UDT INST: {}", tagConfig.getPath().toStringFull());

                                EngineTagValue tagValue = edgeNode.configureUdtTag(
                                        new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                                .newTagConfiguration(tagConfig)
                                                .existingTagConfiguration(existingTagConfigurations.get(metricName))
                                                .alias(metric.getAlias())
                                                .quality(getQualityCode(metric))
                                                .timestamp(metric.getTimestamp())
                                                .bypassTimestampValidation(metric.isHistorical())
                                                .build()
                                );
                                tagValue.setTypeInfo(typeInfo);

                                // Handle registering the write handlers for the UDT members and sub UDT members
                                handleUdtMembers(edgeNode, metricName, tagConfig.getPath().getParentPath().toStringFull(), tagConfig, metric.getAlias(), new ArrayList<>());
                                // Member values are written after the instance exists, because the
                                // updates address the member tag paths.
                                updateUdtTag(edgeNode,
                                        edgeNode.generateTagPath(false),
                                        metricName,
                                        template,
                                        true,
                                        edgeNode.getEdgeNodeDescriptor()
                                );
                            }
                            break;
                        case "File":
                            handleFileMetric(edgeNode, metric);
                            break;
                        case "Unknown":
                            logger.warn("Unsupported metric data type {}", metric.getDataType());
                            break;
                        default:
                            // Extract and format the type info object from the Metric
                            Map<String, Object> typeInfo = createTypeInfo(metric, edgeNode.getEdgeNodeDescriptor());

                            // Create the new edge node metric tag
                            logger.debug("Adding new edge node metric: {} of type: {} with value {}",
                                    metricName,
                                    metric.getDataType(),
                                    metric.getValue()
                            );

                            // seq and bdSeq are stored as Int8 info tags. bdSeq is also
                            // remembered, so that a later NDEATH can be matched against the birth
                            // it ends.
                            if ("seq".equals(metricName) || "bdSeq".equals(metricName)) {
                                logger.debug("Initializing bdSeq tag for {} for Edge Node {}", metricName, edgeNode.getEdgeNodeDescriptor());
                                edgeNode.initTag(metricName, DataType.Int8, metric.getValue(), QualityCode.Good, true);
                                if (metricName.equals("bdSeq")) {
                                    logger.debug("Marking last bdSeq number as {} for {}", metric.getValue(), edgeNode.getEdgeNodeDescriptor());
                                    edgeNode.setLastBirthBdSeqNum(SparkplugUtils.convertSeqNumber(metric.getValue()));
                                }
                            } else {
                                logger.debug("Initializing NBIRTH metric {}", metricName);

                                // Metrics under 'Node Info' are marked as info metrics coming from
                                // the edge side.
                                boolean edgeSideInfoMetric =
                                        metric.getName() != null && metric.getName().startsWith("Node Info");

                                // Init the new Edge Node metric tag
                                EngineTagValue tagValue = edgeNode.initializeTag(
                                        new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                                .newTagConfiguration(SparkplugUtils.metricToTag(managedTagProviderName, edgeNode.generateTagPath(false), metric).getTagConfig())
                                                .existingTagConfiguration(existingTagConfigurations.get(metricName))
                                                .alias(metric.getAlias())
                                                .quality(getQualityCode(metric))
                                                .value(getIgnitionValue(metric))
                                                .dataType(SparkplugUtils.toIgnitionDataType(metric.getDataType(), metric.getMetaData()))
                                                .timestamp(metric.getTimestamp())
                                                .bypassTimestampValidation(metric.isHistorical())
                                                .isInfoMetric(false)
                                                .isEdgeSideInfoMetric(edgeSideInfoMetric)
                                                .build()
                                );
                                if (tagValue != null && typeInfo != null) {
                                    tagValue.setTypeInfo(typeInfo);
                                }
                            }
                            break;
                    }
                    waitForLatchRelease(latchSet, metricName, latchTag);
                }

                // Store the Transmission module version reported by the Edge Node
                String path = StringUtils.join(edgeNode.generateTagPath(false), "Node Info/Transmission Version");
                QualifiedValue moduleVersionValue = TagUtils.getTagValue(gatewayContext,
                        managedTagProviderName,
                        TagPathParser.parseSafe(managedTagProviderName, path)
                );
                logger.trace("Transmission Module Version obtained from the {} tag is {}", path, moduleVersionValue);

                ModuleVersion moduleVersion = null;
                // When the tag is missing or not Good quality, the version is stored as null and
                // quality codes are then used unconverted.
                if (moduleVersionValue.getQuality().getCode() == QualityCode.Good.getCode()
                        && moduleVersionValue.getValue() != null) {
                    moduleVersion = new ModuleVersion((String) moduleVersionValue.getValue());
                }
                logger.trace("Transmission Module Version for the {} node is {}", edgeNode.getId(), moduleVersion);
                edgeNodeModuleVersions.put(getEdgeNodeDescriptor(), moduleVersion);

                // Historical values collected while handling the birth are sent to their history
                // providers in one batch per provider. A failure is only logged.
                try {
                    for (String provider : basicScanclassHistorySets.keySet()) {
                        logger.info("Inserting {} historical tags to {}", basicScanclassHistorySets.get(provider).getDataCount(), provider);
                        gatewayContext.getHistoryManager().storeHistory(provider, basicScanclassHistorySets.get(provider));
                    }
                } catch (Exception e) {
                    logger.warn("Failed to insert historical tags", e);
                } finally {
                    basicScanclassHistorySets.clear();
                }
            } catch (Exception e) {
                logger.error("Failed to parse the NBIRTH payload", e);
                e.printStackTrace();
            }
        } else {
            logger.debug("payload is null");
        }
        // The node goes online and is registered again even when its payload was null or failed to
        // parse, so data messages that follow are accepted.
        edgeNode.incBirthMessageCount();
        edgeNode.setOnline(true);
        getEdgeNodesAccessor().addEdgeNode(getSimpleEdgeNodeId(), edgeNode);
    }

    /**
     * Handles a DBIRTH message
     *
     * @param deviceName the device name
     * @param context the {@link MessageContext}
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void handleDeviceBirth(String deviceName, MessageContext<SparkplugBPayload> context)
            throws Exception {
        long seqNum = context.getSeqNum();

        // Generate an engine compatible tag structure for the Device
        try {
            logger.debug("Processing DBIRTH from Edge Node {} with Seq# {}", getEdgeNodeDescriptor(), seqNum);

            // Get the Edge Node - if it doesn't exist or is offline request a rebirth
            SparkplugEdgeNode edgeNode = getEdgeNode();
            // A DBIRTH is valid only after its Edge Node has come online through an NBIRTH.
            // Otherwise a node rebirth is asked for, which also brings the device births again.
            if (edgeNode == null || !edgeNode.isOnline()) {
                logger.warn("Edge Node {} is offline but we got a DBIRTH from device {}, requesting Rebirth",
                        getEdgeNodeDescriptor(),
                        deviceName
                );
                requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                return;
            }

            try {
                // A DBIRTH must continue the node's sequence. A gap stops the birth before any
                // device is created.
                handleSeqNumberCheck(edgeNode, seqNum, true);
            } catch (SequenceNumberException e) {
                logger.error("Failed to handle sequence number check on DBIRTH: {}", e.getMessage());
                return;
            }
            edgeNode.setMessageSequenceNumber(seqNum);

            // The name 'Device Info' is reserved, so a device with that name is ignored. Its
            // sequence number has already been accepted above.
            if ("Device Info".equals(deviceName)) {
                logger.warn("Ignoring device named 'Device Info'");
                return;
            }

            // Get any existing device
            SparkplugDevice device = edgeNode.getDevice(deviceName);
            // An existing device is cleared and reused, so its counters and its place in the node
            // survive a rebirth.
            if (device != null) {
                // Clear all the static info tags if they exist - they will refreshed below
                device.clearAllTags();
                device.validateInfoTags();

                logger.debug("Setting Device {} to online", deviceName);
                device.incBirthMessageCount();
                device.setOnline(true);
            } else {
                logger.debug("Adding new Device {}", deviceName);

                device = new SparkplugDevice(
                        gatewayContext,
                        deviceName,
                        edgeNode,
                        this,
                        latchEnabled ? EngineSettings.getInstance().getSparkplugLatchTags(
                                getSimpleDeviceId(
                                        deviceName)) : null,
                        managedTagProvider,
                        managedTagProviderName,
                        blockPropChanges
                );

                logger.debug("Setting Device {} to online", deviceName);
                device.incBirthMessageCount();
                device.setOnline(true);
                edgeNode.addDevice(deviceName, device);
            }

            // Update the counters
            try {
                // The sequence was checked above. Passing false counts bytes and messages here
                // without checking the sequence again.
                onDeviceMessage(edgeNode, device, context, false);
            } catch (SequenceNumberException e) {
                logger.error("Error performing device checks", e);
                return;
            }

            String deviceTagPathPrefix = device.generateTagPath(false);
            List<Metric> metrics = context.getPayload().getMetrics();
            Map<String, TagConfiguration> existingTagConfigurations =
                    this.getExistingTagConfigMap(metrics, deviceTagPathPrefix, true, device.getDeviceDescriptor());

            for (Metric metric : metrics) {
                boolean latchSet = false;
                String metricName = metric.getName();
                // Lookup the name from the alias is missing
                if (metricName == null || metricName.trim().isEmpty()) {
                    Alias<Long> alias = new Alias<Long>(metric.getAlias());
                    try {
                        metricName = device.getNameFromAlias(alias);
                        if (metricName == null) {
                            logger.error("Failed to find the metric name from alias {} for Device={}/{} - requesting rebirth", alias, edgeNode.getEdgeNodeDescriptor(), device.getId());
                            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                            return;
                        } else {
                            logger.debug("Got metric name from alias {} for Device={}/{} ", metricName, edgeNode.getEdgeNodeDescriptor(), device.getId());
                        }
                    } catch (Exception e) {
                        logger.error("Failed to get metric name from alias {} for Device={}/{} - requesting rebirth", alias, edgeNode.getEdgeNodeDescriptor(), device.getId());
                        requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                        return;
                    }
                }

                String latchTag = null;
                if (latchEnabled && device.getLatchTags() != null && device.getLatchTags().containsKey(metricName)) {
                    latchTag = device.getLatchTags().get(metricName);
                    this.setLatch(metricName, latchTag);
                    latchSet = true;
                }
                // Store any historical events
                try {
                    if (metric.isHistorical()) {
                        if (getSettingsAccessor().isStoreHistoricalEvents()) {
                            this.handleHistoricalMetric(device,
                                    metricName,
                                    metric,
                                    true,
                                    device.getDeviceDescriptor()
                            );
                            waitForLatchRelease(latchSet, metricName, latchTag);
                            continue;
                        } else {
                            logger.debug("Not storing historical event on metric {} with value {} at time {}",
                                    metricName,
                                    metric.getValue(),
                                    metric.getTimestamp()
                            );
                        }
                    }
                } catch (InterruptedException e) {
                    logger.warn("Interrupted - early return", e);
                    return;
                } catch (Exception e) {
                    logger.warn(StringUtils.join("Failed to handle historical metric ", metricName), e);
                    waitForLatchRelease(latchSet, metricName, latchTag);
                    continue;
                }

                // Handle the metrics
                switch (metric.getDataType().getType()) {
                    case "Template":
                        logger.debug("Adding new UDT metric with name: {} of type {}", metricName, metric.getDataType());
                        Template template = (Template) metric.getValue();
                        // Device births may also carry UDT definitions. The same in-progress set
                        // guards them against concurrent creation.
                        if (template.isDefinition()) {
                            // Determine if we're already creating a new UDT definition
                            synchronized (udtDefBuilders) {
                                // Check to see if the UDT Definition currently exists
                                if (this.doesUtdDefAlreadyExist(metricName) || udtDefBuilders.contains(metricName)) {
                                    logger.debug("UDT Definition {} already exists, ignoring", metricName);
                                    waitForLatchRelease(latchSet, metricName, latchTag);
                                    continue;
                                }

                                logger.debug("Initializing DBIRTH UDT_DEF with name: {}", metricName);
                                udtDefBuilders.add(metricName);
                            }

                            // Create the UDT definition tag if it doesn't already exist
                            try {
                                this.handleUdtDefinition(metric);
                            } finally {
                                // We're done with this one
                                synchronized (udtDefBuilders) {
                                    udtDefBuilders.remove(metricName);
                                }
                            }
                        } else {
                            // Handle a UDT Instance Tag
                            logger.debug("Initializing DBIRTH UDT_INST with name: {}", metricName);

                            // Extract and format the type info object from the Metric
                            Map<String, Object> typeInfo = createTypeInfo(metric, device.getDeviceDescriptor());

                            // Create the new UDT INST tag
                            TagConfiguration tagConfig = SparkplugUtils.metricToTag(managedTagProviderName, device.generateTagPath(false), metric).getTagConfig();
                            formatUdtMemberTags(tagConfig.getChildren());

                            TagUtils.logTagConfig(tagConfig, "", logger, Level.TRACE);
                            logger.trace("Found {} UDT instance tags", tagConfig.getChildren().size());
                            logger.trace("\tAt timestamp: {}", metric.getTimestamp());
                            logger.trace("PATH UDT INST: {}", tagConfig.getPath().toStringFull());

                            EngineTagValue tagValue = device.configureUdtTag(
                                    new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                            .newTagConfiguration(tagConfig)
                                            .existingTagConfiguration(existingTagConfigurations.get(metricName))
                                            .alias(metric.getAlias())
                                            .quality(getQualityCode(metric))
                                            .timestamp(metric.getTimestamp())
                                            .bypassTimestampValidation(metric.isHistorical())
                                            .build()
                            );
                            tagValue.setTypeInfo(typeInfo);

                            // Register the UDT member write handlers and update the UDT member values
                            String basePath = TagUtils.trimRelativePath(tagConfig.getPath().toStringFull(), metricName);
                            this.handleUdtMembers(device, metricName, basePath, tagConfig, metric.getAlias(), new ArrayList<Pair<String, String>>());
                            this.updateUdtTag(device, device.generateTagPath(false), metricName, template, true,
                                    device.getDeviceDescriptor());
                        }
                        break;
                    case "File":
                        handleFileMetric(device, metric);
                        break;
                    case "Unknown":
                        logger.warn("Unsupported metric data type {}", metric.getDataType());
                        break;
                    default:
                        // Extract and format the type info object from the Metric
                        Map<String, Object> typeInfo = createTypeInfo(metric, device.getDeviceDescriptor());

                        // Create the new device metric tag
                        logger.debug("Adding new device metric: {} of type {}", metricName, metric.getDataType());
                        EngineTagValue tagValue = device.initializeTag(
                                new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                        .newTagConfiguration(SparkplugUtils.metricToTag(
                                                managedTagProviderName,
                                                device.generateTagPath(false),
                                                metric).getTagConfig())
                                        .existingTagConfiguration(existingTagConfigurations.get(metricName))
                                        .alias(metric.getAlias())
                                        .quality(getQualityCode(metric))
                                        .value(getIgnitionValue(metric))
                                        .dataType(SparkplugUtils.toIgnitionDataType(metric.getDataType(), metric.getMetaData()))
                                        .timestamp(metric.getTimestamp())
                                        .bypassTimestampValidation(metric.isHistorical())
                                        .build()
                        );
                        if (tagValue != null && typeInfo != null) {
                            tagValue.setTypeInfo(typeInfo);
                        }
                        break;
                }
                waitForLatchRelease(latchSet, metricName, latchTag);
            }

            // Flushes the history batches collected from this DBIRTH.
            try {
                for (String provider : basicScanclassHistorySets.keySet()) {
                    logger.info("Inserting {} historical tags to {}", basicScanclassHistorySets.get(provider).getDataCount(), provider);
                    gatewayContext.getHistoryManager().storeHistory(provider, basicScanclassHistorySets.get(provider));
                }
            } catch (Exception e) {
                logger.warn("Failed to insert historical tags", e);
            } finally {
                basicScanclassHistorySets.clear();
            }
        } catch (Exception e) {
            logger.error("Failed to parse the DBIRTH payload", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Handles returning a map of existing TagConfigurations
     *
     * @param metrics the metrics to check
     * @param tagPathPrefix the tag path prefix to check
     * @param storeToMetricCache whether to store to the metric cache
     * @param sparkplugDescriptor the {@link SparkplugDescriptor}
     */
    private Map<String, TagConfiguration> getExistingTagConfigMap(
            List<Metric> metrics, String tagPathPrefix, boolean storeToMetricCache,
            SparkplugDescriptor sparkplugDescriptor) throws Exception {
        // Converts each metric name in place and builds the tag path. The list order must match
        // the metrics list, because the results are paired by index.
        List<TagPath> tagPaths = new ArrayList<>();
        Map<String, TagConfiguration> existingTagConfigurations = new HashMap<>();
        for (Metric metric : metrics) {
            // Convert the metric name if an export or import record exists
            metric.setName(StringConversionUtils.convert(metric.getName(), getCharacterConversions(), storeToMetricCache,
            		sparkplugDescriptor));
            tagPaths.add(TagPathParser.parseSafe(
                    managedTagProviderName,
                    StringUtils.join(tagPathPrefix, "/", metric.getName())
            ));
        }

        List<TagConfiguration> existingTagConfigurationsList =
                TagUtils.getTagConfigurations(gatewayContext, managedTagProviderName, tagPaths);

        // Verify tag configurations were retrieved for every tag path, then map to their names and return
        if (existingTagConfigurationsList.size() == tagPaths.size()) {
            for (int i = 0; i < tagPaths.size(); i++) {
                existingTagConfigurations.put(metrics.get(i).getName(), existingTagConfigurationsList.get(i));
            }
        } else {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to get existing TagConfigurations");
        }

        return existingTagConfigurations;
    }

    /**
     * Sets the node latch tag for this metric when latching is on and the metric has one. Returns
     * the latch path, or null when no latch was set.
     */
    private String setLatch(SparkplugEdgeNode edgeNode, String metricName) {
        // Set the latch, if enabled
        String latchTag = null;
        if (latchEnabled && edgeNode.getLatchTags() != null && edgeNode.getLatchTags().containsKey(metricName)) {
            latchTag = edgeNode.getLatchTags().get(metricName);
            this.setLatch(metricName, latchTag);
        }

        return latchTag;
    }

    /**
     * Determines if a UDT Definition tag already exists for the supplied UDT definition name
     *
     * @param udtDefName the UDT definition name
     * @return true if the UDT Definition tag exists, false otherwise
     */
    private boolean doesUtdDefAlreadyExist(String udtDefName) {
        try {
            TagPath udtDefTagPath =
                    TagPathParser.parseSafe(managedTagProviderName, StringUtils.join("_types_", "/", udtDefName));
            logger.trace("Determining if UDT definition {} already exists", udtDefTagPath.toStringPartial());

            List<TagPath> paths = new ArrayList<TagPath>();
            paths.add(udtDefTagPath);
            // A single read of the type path under _types_. Anything but exactly one result, or a
            // Bad_NotFound quality, counts as not existing.
            List<QualifiedValue> udtDefsFound = TagUtils.readTags(gatewayContext, managedTagProviderName, paths);

            // Perform a sanity check - should return a BAD_NOT_FOUND status if the udt def is not found
            if (udtDefsFound == null || udtDefsFound.size() != 1
                    || udtDefsFound.get(0).getQuality().getCode() == QualityCode.Bad_NotFound.getCode()) {
                logger.trace("UDT definition {} doesn't already exist", udtDefTagPath.toStringPartial());
                return false;
            }

            logger.trace("UDT definition {} already exists", udtDefTagPath.toStringPartial());
            return true;
        } catch (Exception e) {
            logger.error("Error while attempting to find a UDT definition match for UDT {}", udtDefName, e);
            return false;
        }
    }

    /**
     * Handles converting the supplied metric to a tag configuration and configures it on the Ignition Tag Provider
     *
     * @param metric the metric
     * @throws Exception
     */
    private TagConfiguration handleUdtDefinition(Metric metric) throws Exception {
        logger.debug("Handling UDT definition for metric {}", metric.getName());

        // Convert the metric to the initial UDT Def tag configuration
        TagConfiguration tagConfig = SparkplugUtils.metricToTag(managedTagProviderName, "", metric).getTagConfig();
        formatUdtMemberTags(tagConfig.getChildren());

        TagUtils.logTagConfig(tagConfig, "", logger, Level.TRACE);
        logger.trace("PATH UDT DEF: {}", tagConfig.getPath().toStringFull());

        // Configure the result on the Ignition tag provider
        TagUtils.configureTag(gatewayContext, managedTagProviderName, tagConfig, false);

        if (logger.isTraceEnabled() && tagConfig.getChildren() != null) {
            logger.trace("Parent tag config: {} with {} children", tagConfig, tagConfig.getChildren().size());
            for (TagConfiguration childTagConfig : tagConfig.getChildren()) {
                logger.trace("\tChild tag config: {}", childTagConfig);
            }
        }

        return tagConfig;
    }

    /**
     * Removes unwanted properties from the leaf member tags of a UDT, recursing into folders and nested UDTs
     *
     * @param memberTags list of the tags which serve as members in the UDT def tag and UDT instance tag
     */
    private void formatUdtMemberTags(List<? extends TagConfiguration> memberTags) {
        // Recurses into folders and nested UDT instances. Leaf members, recognised by having a
        // value, lose their OPC, scan class and access properties.
        if (memberTags != null) {
            for (TagConfiguration tagConfig : memberTags) {
                Object value = tagConfig.getOrDefault(WellKnownTagProps.Value);
                TagObjectType type = tagConfig.getType();

                // Recurse for nested UDT tag members
                if (type != null && (type == TagObjectType.Folder || type == TagObjectType.UdtInstance)) {
                    formatUdtMemberTags(tagConfig.getChildren());
                }

                // Leaf tag - ensure tags are valid UDT members
                else if (value != null) {
                    // Remove unwanted properties
                    tagConfig.remove(new BasicProperty<String>("opcItemPath", String.class));
                    tagConfig.remove(new BasicProperty<String>("opcServer", String.class));
                    tagConfig.remove(new BasicProperty<String>("scanClass", String.class));
                    tagConfig.remove(new BasicProperty<Integer>("accessRights", Integer.class));
                }
            }
        }
    }

    /**
     * A helper method to get the relative path of the tag
     *
     * @param basePath the path prefix to omit
     * @param udtName the UDT name
     * @param unknownPath the path to convert into a relative path
     * @return the relative path
     */
    private String calculateRelativePath(String basePath, String udtName, String unknownPath) {
        logger.trace("Calculating the relative Path for unknownPath={}, basePath={}, udtName={}", unknownPath, basePath,
                udtName);

        // The prefix check ignores case. For example, base 'a/B' with path 'A/b/x' gives 'x', and
        // a path outside the base is joined as udtName/path.
        String relativePath = unknownPath.toLowerCase().startsWith(basePath.toLowerCase()) ? unknownPath.substring(
                basePath.length() + 1) : StringUtils.join(udtName, "/", unknownPath);
        logger.trace("Relative Path: {}", relativePath);
        return relativePath;
    }

    /**
     * Register an Sparkplug WriteHandler for every UDT Sub Tag
     *
     * @param handler the parent {@link SparkplugTagHandler}
     * @param name the sub tag name
     * @param path the device tag path prefix
     * @param tagConfig the control tag configuration
     * @param alias the alias
     * @param udtList the list of UDTs
     * @param subTags the child tags to handle
     */
    private void handleUdtSubTagMembers(SparkplugTagHandler handler, String name, String path,
            TagConfiguration tagConfig, Long alias, List<Pair<String, String>> udtList, List<? extends TagConfiguration> subTags) {
        // Each child is registered under its path relative to the base, so nested members get
        // names such as 'Udt/Folder/Member'.
        for (TagConfiguration subTagConfig : subTags) {
            String subTagPath = subTagConfig.getPath().toStringFull();
            logger.trace("\tSub Tag Path: {}", subTagPath);

            // Determine the child path for the permissive tag names
            String newTagName = calculateRelativePath(path, name, subTagPath);

            logger.trace("\tChild Tag Name: {}", newTagName);
            handleUdtMembers(handler, newTagName, path, subTagConfig, alias, udtList);
        }
    }

    /**
     * Register an Sparkplug WriteHandler for every UDT subtag / member
     *
     * @param handler the parent {@link SparkplugTagHandler}
     * @param name the sub tag name
     * @param path the device tag path prefix
     * @param tagConfig the control tag configuration
     * @param alias the alias
     * @param udtList the list of UDTs
     */
    private void handleUdtMembers(SparkplugTagHandler handler, String name, String path, TagConfiguration tagConfig,
            Long alias, List<Pair<String, String>> udtList) {
        logger.debug("Registering UDT WriteHandlers for {} with path={} and udtList={}", name, path, udtList);
        List<? extends TagConfiguration> subTags = tagConfig.getChildren();

        logger.trace("Found {} children in the UDT", subTags.size());
        if (!subTags.isEmpty()) {
            TagObjectType type = tagConfig.getType();
            // A child is treated as a UDT when its type says so or it carries a type ID. Its name
            // and type ID are added to a new copy of the list, so sibling branches do not share
            // entries.
            if ((type != null && type == TagObjectType.UdtInstance) || tagConfig.contains(WellKnownTagProps.TypeId)) {
                // Tag is a UDT, parse and recurse
                String typeId = tagConfig.get(WellKnownTagProps.TypeId);
                logger.trace("Tag is a UDT with name: {}, typeId: {}", name, typeId);
                List<Pair<String, String>> newUdtList = new ArrayList<>(udtList);
                newUdtList.add(Pair.of(name, typeId));

                handleUdtSubTagMembers(handler, name, path, tagConfig, alias, newUdtList, subTags);
            } else {
                // Tag is a folder, parse and recurse without any changes
                logger.trace("Tag is a Folder with name: {}", name);
                handleUdtSubTagMembers(handler, name, path, tagConfig, alias, udtList, subTags);
            }
        } else {
            // Initialize write handler for the current tag
            DataType type = tagConfig.getOrDefault(WellKnownTagProps.DataType);
            String fullPath = StringUtils.join(path, "/", name);
            logger.debug("Initializing write handler for name={}, alias={}, fullPath={}, type={}", name, alias, fullPath,
                    type);

            SparkplugWriteHandler writeHandler = (SparkplugWriteHandler) handler.initializeWriteHandler(name, alias,
                    fullPath, type);
            writeHandler.setTemplate(true);
            writeHandler.setTemplateList(udtList);
        }
    }

    /**
     * Handles a DDEATH message
     *
     * @param deviceName the Device ID
     * @param context the {@link MessageContext}
     * @throws Exception
     */
    @Override
    protected void handleDeviceDeath(String deviceName, MessageContext<SparkplugBPayload> context) throws Exception {
        logger.info("Processing Device DEATH from Edge Node {}", getEdgeNodeDescriptor());

        // Get the Edge Node
        SparkplugEdgeNode edgeNode = getEdgeNode();

        // If it doesn't exist drop the message
        if (edgeNode == null) {
            logger.warn("Received a DDEATH message from unknown Edge Node {} {}", getEdgeNodeDescriptor(),
                    "THIS MAY INDICATE A DEVICE WITH AN INPROPER " + "DEATH CERTIFICATE CONFIGURATION!");
            return;
        }

        logger.debug("Processing DEATH message for Device {}", deviceName);

        // Update the message counts and handle rebirth requests
        SparkplugDevice device = edgeNode.getDevice(deviceName);
        try {
            // Counting and the sequence check happen even for an unknown device. A sequence error
            // is only logged, and the device is still marked offline.
            onDeviceMessage(edgeNode, device, context, true);
        } catch (SequenceNumberException e) {
            logger.error("Failed to handle DDEATH message counts", e);
        }

        if (device != null) {
            device.incDeathMessageCount();
            device.setOnline(false);
        } else {
            logger.warn("Received DDEATH from unknown Device {}", deviceName);
        }
    }

    /**
     * Handles a NDATA message
     *
     * @param context the {@link MessageContext}
     * @throws Exception
     */
    @Override
    protected void handleNodeData(MessageContext<SparkplugBPayload> context, boolean checkSeq) throws Exception {
        SparkplugBPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();

        logger.debug("Handling node data for Edge Node {}", getEdgeNodeDescriptor());

        // NDATA is only taken from a node that is registered and online. Otherwise it asks for a
        // rebirth, which the throttle limits to one per five seconds.
        SparkplugEdgeNode edgeNode = getEdgeNodesAccessor().getEdgeNode(getSimpleEdgeNodeId());
        if (edgeNode == null || !edgeNode.isOnline()) {
            logger.warn("Received node data message for an edge node that didn't send a birth! {}", topic);
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }

        // Perform a latency check, if needed
        performLatencyCheck(edgeNode, payload);

        // Perform sequence number check
        try {
            handleSeqNumberCheck(edgeNode, seqNum, checkSeq);
        } catch(SequenceNumberException e) {
            logger.error("Failed to handle sequence number check on NDATA: {}", e.getMessage());
            return;
        }

        // The stored sequence moves forward only when it was checked, so unchecked messages do not
        // reset the expected next value.
        if (checkSeq) {
            edgeNode.setMessageSequenceNumber(seqNum);
        }

        // Increment number of bytes received
        edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);

        // Increment number of data messages received by this Edge Node
        edgeNode.incNumDataMessages();

        // Set each metric data
        for (Metric metric : payload.getMetrics()) {
            // Convert the metric name if an export or import record exists
            metric.setName(StringConversionUtils.convert(metric.getName(), getCharacterConversions(), false, null));

            boolean latchSet = false;
            String metricName = metric.getName();

            // Lookup the name from the alias is the name isn't set
            if (metricName == null || metricName.trim().isEmpty()) {
                Alias<Long> alias = new Alias<Long>(metric.getAlias());
                try {
                    metricName = edgeNode.getEngineTagProvider().getMetricName(alias);
                    if (metricName == null) {
                        logger.error("Failed to find the metric name from alias {} for EdgeNode={} - requesting rebirth",
                                alias, edgeNode.getEdgeNodeDescriptor());
                        requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                        return;
                    } else {
                        logger.debug("Got metric name from alias {} for EdgeNode={} ",
                                metricName, edgeNode.getEdgeNodeDescriptor());
                    }
                } catch (Exception e) {
                    logger.error("Failed to get metric name from alias {} for EdgeNode={} - requesting rebirth", alias,
                            edgeNode.getEdgeNodeDescriptor());
                    requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                    return;
                }
            }

            // Get the latch tag path, if latch's are enabled
            String latchTag = null;
            if (latchEnabled && edgeNode.getLatchTags() != null && edgeNode.getLatchTags().containsKey(metricName)) {
                latchTag = edgeNode.getLatchTags().get(metricName);
                setLatch(metricName, edgeNode.getLatchTags().get(metricName));
                latchSet = true;
            }

            // Store any historical events
            try {
                if (metric.isHistorical()) {
                    if (getSettingsAccessor().isStoreHistoricalEvents()) {
                        this.handleHistoricalMetric(edgeNode, metricName, metric, false, null);
                        waitForLatchRelease(latchSet, metricName, latchTag);
                        continue;
                    } else {
                        logger.debug("Not storing historical event on metric {} with value {} at time {}", metricName,
                                metric.getValue(), metric.getTimestamp());
                    }
                }
            } catch (Exception e) {
                logger.warn(StringUtils.join("Failed to handle historical metric ", metricName), e);
                try {
                    waitForLatchRelease(latchSet, metricName, latchTag);
                } catch (InterruptedException e1) {
                    logger.warn("Interrupted - early return", e1);
                    return;
                }
                continue;
            }

            // Sequence number metrics are not stored as tags here
            if (!"seq".equals(metricName) && !"bdSeq".equals(metricName)) {
                DataType ignitionDataType = SparkplugUtils.toIgnitionDataType(metric.getDataType(), metric.getMetaData());
                // Types with no Ignition equivalent are Templates, Files and unsupported types.
                // They are handled here and skip the plain tag update below.
                if (ignitionDataType == null) {
                    switch (metric.getDataType().getType()) {
                        case "Template":
                            Template template = (Template) metric.getValue();
                            if (template.isDefinition()) {
                                logger.error("UDT definitions not supported in NDATA payloads: {}", template);
                            } else {
                                // Request a rebirth if the UDT instance is unknown
                                if (!edgeNode.containsMetric(new EngineTagContext.EngineTagContextBuilder(metricName).alias(metric.getAlias()).build())) {
                                    requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                                    try {
                                        waitForLatchRelease(latchSet, metricName, latchTag);
                                    } catch (InterruptedException e1) {
                                        logger.warn("Interrupted", e1);
                                    }
                                    return;
                                }

                                logger.debug("Updating UDT Instance: {}", metricName);
                                updateUdtTag(edgeNode, edgeNode.generateTagPath(false), metricName, template,
                                        false, null);
                            }
                            break;
                        case "File":
                            handleFileMetric(edgeNode, metric);
                            break;
                        default:
                            logger.warn("Unknown/Unsupported data type: {}", metric.getDataType());
                            break;
                    }
                    try {
                        waitForLatchRelease(latchSet, metricName, latchTag);
                    } catch (InterruptedException e) {
                        logger.warn("Interrupted - early return", e);
                        return;
                    }
                    continue;
                }

                if (edgeNode instanceof SparkplugEdgeNode) {
                    try {
                        // Determine whether the tag enabled state changed
                        boolean tagEnabledChangeEvent = false;
                        boolean tagEnabled = true;
                        // An 'Enabled' property in a data metric is passed on as a change of the
                        // tag's enabled state.
                        if (metric != null && metric.getProperties() != null && metric.getProperties().get(
                                WellKnownTagProps.Enabled.toString()) != null) {
                            PropertyValue enabledProperty = metric.getProperties()
                                    .get(WellKnownTagProps.Enabled.toString());
                            if (enabledProperty != null) {
                                logger.debug("Enable change event for metric={}: {}", metricName,
                                        enabledProperty);
                                tagEnabledChangeEvent = true;
                                // The cast expects a Boolean. Another type would throw a
                                // ClassCastException that the UnknownMetricException handler below
                                // does not catch.
                                tagEnabled = (boolean) enabledProperty.getValue();
                            }
                        }

                        QualityCode qualityCode = getQualityCode(metric);
                        // A Bad_Stale metric keeps the tag's last value and only changes quality
                        // and timestamp, because a stale update carries no value of its own.
                        if (qualityCode.getCode() != QualityCode.Bad_Stale.getCode()) {
                            logger.trace("Updating Edge Node Tag: {}: {}", metricName, getIgnitionValue(metric));
                            edgeNode.updateTagValue(new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                    .enginePathPrefix(edgeNode.generateTagPath(false))
                                    .quality(qualityCode)
                                    .alias(metric.getAlias())
                                    .value(getIgnitionValue(metric))
                                    .dataType(ignitionDataType)
                                    .tagEnableChanged(tagEnabledChangeEvent)
                                    .tagEnabled(tagEnabled)
                                    .timestamp(metric.getTimestamp())
                                    .bypassTimestampValidation(metric.isHistorical())
                                    .build()
                            );
                        } else {
                            logger.trace("Got stale Edge Node Tag: {}", metricName);
                            ManagedTagProvider provider = managedTagProvider;
                            String path = StringUtils.join(
                                    edgeNode.generateTagPath(false), metricName
                            );
                            QualifiedValue tagValue = TagUtils.getTagValue(gatewayContext,
                                    managedTagProviderName,
                                    TagPathParser.parseSafe(
                                            managedTagProviderName,
                                            path
                                    )
                            );

                            provider.updateValue(path, tagValue.getValue(), QualityCode.Bad_Stale,
                                    metric.getTimestamp());
                        }
                    } catch (UnknownMetricException e) {
                        logger.warn(
                                "An unknown metric {} has been found from {}_{}, requesting rebirth: {}",
                                metricName, getGroupId(), getEdgeNodeDescriptor(), e.getMessage());
                        requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                        try {
                            waitForLatchRelease(latchSet, metricName, latchTag);
                        } catch (InterruptedException e1) {
                            logger.warn("Interrupted", e1);
                        }
                        return;
                    }
                } else {
                    logger.error("Invalid edge node type: {}", edgeNode.getClass());
                }
            }
            try {
                waitForLatchRelease(latchSet, metricName, latchTag);
            } catch (InterruptedException e) {
                logger.warn("Interrupted - early return", e);
                return;
            }

        }

        // Flushes the history batches collected from this message.
        try {
            for (String provider : basicScanclassHistorySets.keySet()) {
                logger.info("Inserting {} historical tags to {}", basicScanclassHistorySets.get(provider).getDataCount(), provider);
                gatewayContext.getHistoryManager().storeHistory(provider, basicScanclassHistorySets.get(provider));
            }
        } catch (Exception e) {
            logger.warn("Failed to insert historical tags", e);
        } finally {
            basicScanclassHistorySets.clear();
        }
    }

    /**
     * Handles a DDATA message
     *
     * @param deviceName the device name
     * @param context the {@link MessageContext}
     * @param checkSeq whether to check the sequence number
     * @throws Exception
     */
    @Override
    protected void handleDeviceData(String deviceName, MessageContext<SparkplugBPayload> context, boolean checkSeq)
            throws Exception {
        SparkplugBPayload payload = context.getPayload();
        String topic = context.getTopic();
        logger.debug("Handling device data for Edge Node {}, Device {}", getEdgeNodeDescriptor(), deviceName);

        SparkplugEdgeNode edgeNode = getEdgeNodesAccessor().getEdgeNode(getSimpleEdgeNodeId());
        if (edgeNode == null || !edgeNode.isOnline()) {
            if (edgeNode == null) {
                logger.warn("Received DDATA for NULL edge node that didn't send a birth: {}", topic);
            } else {
                logger.warn("Received DDATA for OFFLINE edge node that didn't send a birth: {}", topic);
            }
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }

        // Get the device, if it exists
        SparkplugDevice device = edgeNode.getDevice(deviceName);

        // Handle sequence number check and message counts increment
        try {
            onDeviceMessage(edgeNode, device, context, checkSeq);
        } catch (SequenceNumberException e) {
            logger.error("Failed to handle the DDATA message for {}", topic, e);
            return;
        }

        // Data before a DBIRTH cannot be mapped to tags, so the whole node is asked to rebirth.
        if (device == null) {
            logger.info("Sparkplug Device {} on Edge Node {} published data before publishing a device birth with seq number {}",
                    deviceName, getEdgeNodeDescriptor(), context.getPayload().getSeq());
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }

        // Set each metric data
        logger.trace("Payload Metrics: {}", payload.getMetrics());
        for (Metric metric : payload.getMetrics()) {
            // Convert the metric name if an export or import record exists
            metric.setName(StringConversionUtils.convert(metric.getName(), getCharacterConversions(), false, null));

            boolean latchSet = false;
            String metricName = metric.getName();

            // Get the metric value by checking the alias if it doesn't contain a name
            if (metricName == null || metricName.trim().isEmpty()) {
                Alias<Long> alias = new Alias<Long>(metric.getAlias());
                try {
                    metricName = device.getNameFromAlias(alias);
                    if (metricName == null) {
                        logger.error("Failed to find the metric name from alias {} for Device={}/{} - requesting rebirth", alias, edgeNode.getEdgeNodeDescriptor(), device.getId());
                        requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                        return;
                    } else {
                        logger.debug("Got metric name from alias {} for Device={}/{} ", metricName, edgeNode.getEdgeNodeDescriptor(), device.getId());
                    }
                } catch (Exception e) {
                    logger.error("Failed to get metric name from alias {} for Device={}/{} - requesting rebirth", alias, edgeNode.getEdgeNodeDescriptor(), device.getId());
                    requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                    return;
                }
            }

            // Get the latch tag path, if latch's are enabled
            String latchTag = null;
            if (latchEnabled && device.getLatchTags() != null && device.getLatchTags().containsKey(metricName)) {
                latchTag = device.getLatchTags().get(metricName);
                this.setLatch(metricName, latchTag);
                latchSet = true;
            }

            // Store any historical events
            try {
                if (metric.isHistorical()) {
                    if (getSettingsAccessor().isStoreHistoricalEvents()) {
                        this.handleHistoricalMetric(device, metricName, metric, false, null);
                        waitForLatchRelease(latchSet, metricName, latchTag);
                        continue;
                    } else {
                        logger.debug("Not storing historical event on metric {} with value {} at time {}", metricName,
                                metric.getValue(), metric.getTimestamp());
                    }
                }
            } catch (Exception e) {
                logger.warn(StringUtils.join("Failed to handle historical metric ", metricName), e);
                try {
                    waitForLatchRelease(latchSet, metricName, latchTag);
                } catch (InterruptedException e1) {
                    logger.warn("Interrupted - early return", e1);
                    return;
                }
                continue;
            }

            // Set the metric value based on it's data type
            DataType ignitionDataType = SparkplugUtils.toIgnitionDataType(metric.getDataType(),
                    metric.getMetaData());
            if (ignitionDataType == null) {
                switch (metric.getDataType().getType()) {
                    case "Template":
                        Template template = (Template) metric.getValue();
                        if (template.isDefinition()) {
                            logger.error("UDT definitions not supported in NDATA payloads: {}", template);
                        } else {
                            if (!device.containsMetric(new EngineTagContext.EngineTagContextBuilder<Long>(metricName).alias(metric.getAlias()).build())) {
                                requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                                try {
                                    waitForLatchRelease(latchSet, metricName, latchTag);
                                } catch (InterruptedException e1) {
                                    logger.warn("Interrupted", e1);
                                }
                                return;
                            }

                            logger.debug("Updating UDT Instance: {}", metricName);
                            updateUdtTag(device, device.generateTagPath(false), metricName, template, false, null);
                        }
                        break;
                    case "File":
                        handleFileMetric(device, metric);
                        break;
                    default:
                        logger.warn("Unknown/Unsupported data type: {}", metric.getDataType());
                        break;
                }
                try {
                    waitForLatchRelease(latchSet, metricName, latchTag);
                } catch (InterruptedException e) {
                    logger.warn("Interrupted - early return", e);
                    return;
                }
                continue;
            }

            if (device instanceof SparkplugDevice) {
                try {
                    // Determine whether the tag enabled state changed
                    boolean tagEnabledChangeEvent = false;
                    boolean tagEnabled = true;
                    if (metric != null && metric.getProperties() != null && metric.getProperties().get(
                            WellKnownTagProps.Enabled.toString()) != null) {
                        PropertyValue enabledProperty = metric.getProperties()
                                .get(WellKnownTagProps.Enabled.toString());
                        if (enabledProperty != null) {
                            logger.debug("Enable change event for metric={}: {}", metricName,
                                    enabledProperty);
                            tagEnabledChangeEvent = true;
                            tagEnabled = (boolean) enabledProperty.getValue();
                        }
                    }

                    QualityCode qualityCode = getQualityCode(metric);
                    if (qualityCode.getCode() != QualityCode.Bad_Stale.getCode()) {
                        logger.trace("Updating Device Tag: {}: {}", metricName, getIgnitionValue(metric));

                        device.updateTagValue(new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                .enginePathPrefix(device.generateTagPath(false))
                                .quality(qualityCode)
                                .alias(metric.getAlias())
                                .value(getIgnitionValue(metric))
                                .dataType(ignitionDataType)
                                .tagEnableChanged(tagEnabledChangeEvent)
                                .tagEnabled(tagEnabled)
                                .timestamp(metric.getTimestamp())
                                .bypassTimestampValidation(metric.isHistorical())
                                .build()
                        );
                    } else {
                        logger.trace("Got stale Device Tag: {}", metricName);
                        // Override the stale metric quality code with the last known value
                        ManagedTagProvider provider = managedTagProvider;
                        String path = StringUtils.join(
                                device.generateTagPath(false), metricName
                        );
                        QualifiedValue tagValue = TagUtils.getTagValue(gatewayContext,
                                managedTagProviderName,
                                TagPathParser.parseSafe(
                                        managedTagProviderName,
                                        path
                                )
                        );

                        // A tag the read returns as null becomes a stale tag with a null value.
                        if (tagValue == null) {
                            provider.updateValue(path, null, QualityCode.Bad_Stale,
                                    metric.getTimestamp());
                        } else {
                            provider.updateValue(path, tagValue.getValue(), QualityCode.Bad_Stale,
                                    metric.getTimestamp());
                        }
                    }
                } catch (UnknownMetricException e) {
                    logger.warn(
                            "An unknown metric {} has been found from {}_{}_{}, requesting rebirth: {}",
                            metricName, device.getGroupId(), device.getEdgeNodeId(), device.getId(),
                            e.getMessage());
                    requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                    try {
                        waitForLatchRelease(latchSet, metricName, latchTag);
                    } catch (InterruptedException e1) {
                        logger.warn("Interrupted", e1);
                    }
                    return;
                }
            } else {
                logger.error("Invalid device type: {}", device.getClass());
            }

            try {
                waitForLatchRelease(latchSet, metricName, latchTag);
            } catch (InterruptedException e) {
                logger.warn("Interrupted - early return", e);
                return;
            }
        }

        try {
            for (String provider : basicScanclassHistorySets.keySet()) {
                logger.info("Inserting {} historical tags to {}", basicScanclassHistorySets.get(provider).getDataCount(), provider);
                gatewayContext.getHistoryManager().storeHistory(provider, basicScanclassHistorySets.get(provider));
            }
        } catch (Exception e) {
            logger.warn("Failed to insert historical tags", e);
        } finally {
            basicScanclassHistorySets.clear();
        }
    }

    /**
     * Handles a DRECORD message
     *
     * @param deviceName the device name
     * @param context the {@link MessageContext}
     * @throws Exception
     */
    @Override
    protected void handleDeviceRecord(String deviceName, MessageContext<SparkplugBPayload> context) throws Exception {
        SparkplugEdgeNode edgeNode = getEdgeNode();
        long seqNum = context.getSeqNum();

        logger.debug("Processing DRECORD from Edge Node {} with Seq# {}", getEdgeNodeDescriptor(), seqNum);

        // Get the Edge Node - if it doesn't exist or is offline request a rebirth
        if (edgeNode == null || !edgeNode.isOnline()) {
            logger.warn("Edge Node {} is offline but we got a DBIRTH from device {}, requesting Rebirth",
                    getEdgeNodeDescriptor(), deviceName);
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }

        try {
            handleSeqNumberCheck(edgeNode, seqNum, true);
        } catch (SequenceNumberException e) {
            logger.error("Failed to handle sequence number check on DRECORD: {}", e.getMessage());
            return;
        }
        edgeNode.setMessageSequenceNumber(seqNum);

        // Notify the Engine Record Provider
        List<Record> records = RecordUtils.recordsFromPayload(context.getPayload());
        for (Record record : records) {
            recordProvider.notifyDeviceRecord(getGroupId(), getEdgeNodeId(), deviceName, record);
        }
    }

    /**
     * Handles a NRECORD message
     *
     * @param context the {@link MessageContext}
     * @throws Exception
     */
    @Override
    protected void handleNodeRecord(MessageContext<SparkplugBPayload> context) throws Exception {
        SparkplugEdgeNode edgeNode = getEdgeNode();
        long seqNum = context.getSeqNum();

        logger.debug("Processing NRECORD from Edge Node {} with Seq# {}", getEdgeNodeDescriptor(), seqNum);

        // Get the Edge Node - if it doesn't exist or is offline request a rebirth
        if (edgeNode == null || !edgeNode.isOnline()) {
            logger.warn("Edge Node {} is offline but we got a NRECORD from it, requesting Rebirth",
                    getEdgeNodeDescriptor());
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }

        try {
            handleSeqNumberCheck(edgeNode, seqNum, true);
        } catch (SequenceNumberException e) {
            logger.error("Failed to handle sequence number check on NRECORD: {}", e.getMessage());
            return;
        }
        edgeNode.setMessageSequenceNumber(seqNum);

        // Notify the Engine Record Provider
        List<Record> records = RecordUtils.recordsFromPayload(context.getPayload());
        for (Record record : records) {
            recordProvider.notifyEdgeNodeRecord(getGroupId(), getEdgeNodeId(), record);
        }
    }

    /**
     * Handles a file metric
     *
     * @param edgeNode the EdgeNode
     * @param metric the File metric
     */
    private void handleFileMetric(SparkplugEdgeNode edgeNode, Metric metric) {
        String fileAssemblerName = StringUtils.join(
                edgeNode.getEdgeNodeDescriptor().getDescriptorString(), "/", metric.getName()
        );
        // The key is the Edge Node descriptor plus the metric name, so each node file metric has
        // at most one transfer in progress. A new assembler takes its retry count and file times
        // from this first metric.
        FileAssembler fileAssembler = fileAssemblers.containsKey(fileAssemblerName) ? fileAssemblers.get(
                fileAssemblerName) : new FileAssembler(fileAssemblerName, metric, edgeNode);
        handleFileMetric(fileAssembler, metric);
    }

    /**
     * Handles a file metric
     *
     * @param device the Device
     * @param metric the File metric
     */
    private void handleFileMetric(SparkplugDevice device, Metric metric) {
        // Device transfers add the device ID to the key, so the same file metric name on different
        // devices is assembled separately.
        String fileAssemblerName = StringUtils.join(
                device.getSparkplugEdgeNode().getEdgeNodeDescriptor().getDescriptorString(),
                "/",
                device.getId(),
                "/",
                metric.getName()
        );
        FileAssembler fileAssembler = fileAssemblers.containsKey(fileAssemblerName) ? fileAssemblers.get(
                fileAssemblerName) : new FileAssembler(fileAssemblerName, metric, device.getSparkplugEdgeNode(),
                device.getId());
        handleFileMetric(fileAssembler, metric);
    }

    /**
     * Handles a file metric
     *
     * @param fileAssembler the FileAssembler
     * @param metric the File metric
     */
    private void handleFileMetric(FileAssembler fileAssembler, Metric metric) {
        // Process the incoming File metric
        if (EngineSettings.getInstance().getFilePolicy().equals(FilePolicy.Ignore)) {
            logger.warn("A file metric was received but the FilePolicy in the namespace is to ignore files");
            return;
        }

        FilePublishStatus filePublishStatus = fileAssembler.processMetric(metric);
        // Only CONTINUE keeps the assembler, and it is stored only then, so a single-part file or
        // a failed first message leaves nothing behind in the map.
        if (filePublishStatus == FilePublishStatus.CONTINUE) {
            // File reassembly in progress, store what's been received
            if (!fileAssemblers.containsKey(fileAssembler.getName())) {
                fileAssemblers.put(fileAssembler.getName(), fileAssembler);
            }
        } else {
            // Only a successful reassembly gets its file attributes or timestamp applied. Every
            // other outcome just drops the assembler.
            if (filePublishStatus == FilePublishStatus.SUCCESS) {
                // Successfully reassembled the file, now we need to finalize the assembly process
                fileAssembler.finalizeAssembly();
            }

            // No longer in process of being assembled, remove from the map
            if (fileAssemblers.containsKey(fileAssembler.getName())) {
                fileAssemblers.remove(fileAssembler.name);
            }
        }
    }

    /**
     * Handles updating the UDT members with new values
     *
     * @param handler the parent {@link SparkplugTagHandler}
     * @param pathPrefix the Device/Node path prefix
     * @param namePrefix the metric name prefix
     * @param template the template holding the member metrics
     * @param storeToMetricCache whether to store to the metric cache
     * @param sparkplugDescriptor the {@link SparkplugDescriptor}
     */
    private void updateUdtTag(SparkplugTagHandler handler, String pathPrefix, String namePrefix, Template template,
            boolean storeToMetricCache, SparkplugDescriptor sparkplugDescriptor) {
        ManagedTagProvider provider = managedTagProvider;

        // Member names are converted in place. Nested templates are walked recursively with the
        // name prefix growing, as in 'Udt/Inner'.
        for (Metric metric : template.getMetrics()) {
            // Convert the metric name if an export or import record exists
            metric.setName(StringConversionUtils.convert(metric.getName(), getCharacterConversions(),
                    storeToMetricCache, sparkplugDescriptor));

            if (metric.getDataType() == MetricDataType.Template) {
                String newNamePrefix = StringUtils.join(namePrefix, "/", metric.getName());
                updateUdtTag(handler, pathPrefix, newNamePrefix, (Template) metric.getValue(),
                        storeToMetricCache, sparkplugDescriptor);
            } else {
                // pathPrefix already ends with its separator, so no '/' is added after it.
                String path = StringUtils.join(pathPrefix, namePrefix, "/", metric.getName());
                QualityCode qualityCode = getQualityCode(metric);
                Object value = null;
                // A stale member keeps its last value and takes on the stale quality.
                if (QualityCode.Bad_Stale.equals(qualityCode)) {
                    value = TagUtils.getTagValue(
                            gatewayContext,
                            managedTagProviderName,
                            TagPathParser.parseSafe(
                                    managedTagProviderName,
                                    path
                            )
                    ).getValue();
                } else {
                    value = getIgnitionValue(metric);
                }

                logger.debug("Updating Template member with path: {}, and quality code: {}", path, qualityCode);
                provider.updateValue(path,
                        value,
                        qualityCode,
                        metric.getTimestamp()
                );
                String memberName = StringUtils.join(namePrefix, "/", metric.getName());
                DataType type = SparkplugUtils.toIgnitionDataType(metric.getDataType(), metric.getMetaData());
                TagValue tagValue = new EngineTagValue(
                        pathPrefix,
                        type,
                        new BasicQualifiedValue(
                                value,
                                qualityCode,
                                metric.getTimestamp()
                        ),
                        true
                );
                // Every member update also goes into the handler's metric cache under its path
                // relative to the UDT.
                handler.addMetricToCache(memberName,
                        tagValue
                );
            }
        }
    }

    /**
     * Gets the write handler associated with this type of MQTT Engine
     *
     * @param edgeNode the edge node
     * @param ignitionDataType the data type for the tag this write handler applies to
     * @param cmdTopic the node or device command topic path
     * @param metricName the metric name this write handler represents
     * @param tagPath the full tag path for the tag this write handler represents
     * @return the write handler instance
     */
    @Override
    public WriteHandler getWriteHandler(EngineEdgeNode<?, ?> edgeNode,
                                         DataType ignitionDataType,
                                         String cmdTopic,
                                         String metricName,
                                         String tagPath) {
        logger.trace("Getting WriteHandler for tag: {}", tagPath);
        return new SparkplugWriteHandler(edgeNode, ignitionDataType, cmdTopic, metricName,
                null, tagPath, this);
    }

    /**
     * Gets the write handler associated with this type of MQTT Engine
     *
     * @param edgeNode the edge node
     * @param ignitionDataType the data type for the tag this write handler applies to
     * @param cmdTopic the node or device command topic path
     * @param metricName the metric name this write handler represents
     * @param alias the tag alias
     * @param tagPath the full tag path for the tag this write handler represents
     * @return the write handler instance
     */
    public WriteHandler getWriteHandler(EngineEdgeNode<?, ?> edgeNode,
                                         DataType ignitionDataType, String cmdTopic,
                                         String metricName,
                                         Long alias,
                                         String tagPath) {
        logger.trace("Getting WriteHandler for tag: {}", tagPath);
        return new SparkplugWriteHandler(edgeNode, ignitionDataType, cmdTopic, metricName,
                alias, tagPath, this);
    }

    /**
     * Requests a Rebirth from a Sparkplug Edge Node / Device
     *
     * @param edgeNodeDescriptor the Edge Node Descriptor
     * @param edgeNode the edge node to request birth from
     */
    @Override
    public void requestRebirth(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugEdgeNode edgeNode) {
        // With auto rebirth blocked, no request is sent and the node is not marked offline.
        if (isBlockAutoRebirth) {
            logger.debug("Not sending auto Rebirth because blockAutoRebirth is set");
            return;
        }

        try {
            // Only send a rebirth request once every 5 seconds
            Timer rebirthDelayTimer = rebirthTimers.get(edgeNodeDescriptor);
            if (rebirthDelayTimer == null) {
                logger.info("Requesting Rebirth from {}", edgeNodeDescriptor);
                rebirthDelayTimer = new Timer();
                rebirthTimers.put(edgeNodeDescriptor, rebirthDelayTimer);
                rebirthDelayTimer.schedule(new RebirthDelayTask(edgeNodeDescriptor), 5000);

                SparkplugBPayload cmdPayload = new SparkplugBPayload.SparkplugBPayloadBuilder()
                        .setTimestamp(new Date())
                        .addMetric(new Metric.MetricBuilder(EnginePathGenerator.generateNodeControlTagName("Rebirth"),
                                MetricDataType.Boolean, true)
                                .createMetric())
                        .createPayload();
                String cmdTopic = EnginePathGenerator.generateNodeCmdTopic(
                        getNamespace(),
                        edgeNodeDescriptor.getGroupId(),
                        edgeNodeDescriptor.getEdgeNodeId()
                );

                // Check whether the Engine MQTT Server Name or Client ID were updated
                MqttServerName currentEngineMqttServerName = getEngineMqttServerName();
                MqttClientId currentEngineMqttClientId = getEngineMqttClientId();

                if (edgeNode != null) {
                    // The node is marked offline before the request, so its data is refused until
                    // a fresh NBIRTH arrives.
                    edgeNode.setOnline(false);

                    if (currentEngineMqttServerName != null && edgeNode.getMqttServerName() != null
                            && currentEngineMqttServerName.equals(edgeNode.getMqttServerName())) {
                        logger.debug("On Rebirth request - Current Engine MQTT Server is unchanged: {}",
                                currentEngineMqttServerName);
                    } else {
                        logger.info("On Rebirth request - MQTT Server has changed: new={}, old={}",
                                currentEngineMqttServerName, edgeNode.getMqttServerName());
                    }
                    if (currentEngineMqttClientId != null && edgeNode.getAssociatedHostAppMqttClientId() != null
                            && currentEngineMqttClientId.equals(edgeNode.getAssociatedHostAppMqttClientId())) {
                        logger.debug("On Rebirth request - Current Engine MQTT Client ID is unchanged: {}",
                                currentEngineMqttClientId);
                    } else {
                        logger.info("On Rebirth request - MQTT Client ID has changed: new={}, old={}",
                                currentEngineMqttClientId, edgeNode.getAssociatedHostAppMqttClientId());
                    }

                    // Make sure the latest properties are used for the edge node
                    edgeNode.setMqttServerName(currentEngineMqttServerName);
                    edgeNode.setAssociatedHostAppMqttClientId(currentEngineMqttClientId);

                    // Publish the rebirth request to the node command topic
                    int byteCount = publishCommand(currentEngineMqttServerName, currentEngineMqttClientId, cmdTopic,
                            cmdPayload);
                    edgeNode.incTotalBytesXmit(cmdTopic.length() + byteCount);
                } else {
                    // An unknown node still gets the request, but no counters are updated because
                    // there is no node object.
                    logger.debug("Current Engine MQTT Server Name for unknown Edge Node: {}",
                            currentEngineMqttServerName);
                    logger.debug("Current Engine MQTT Client ID for unknown Edge Node: {}",
                            currentEngineMqttClientId);

                    // Publish the rebirth request to the node command topic
                    publishCommand(currentEngineMqttServerName, currentEngineMqttClientId, cmdTopic, cmdPayload);
                }
            } else {
                logger.debug("Not requesting Rebirth since we have in the last 5 seconds");
            }
        } catch (Exception e) {
            logger.error("Failed to create Rebirth request", e);
        }
    }

    /**
     * Ends one throttle period. Cancelling the timer stops its thread, and removing the entry
     * allows the next request.
     */
    private class RebirthDelayTask extends TimerTask {
        private EdgeNodeDescriptor edgeNodeDescriptor;

        public RebirthDelayTask(EdgeNodeDescriptor edgeNodeDescriptor) {
            this.edgeNodeDescriptor = edgeNodeDescriptor;
        }

        @Override
        public void run() {
            if (rebirthTimers.get(edgeNodeDescriptor) != null) {
                rebirthTimers.get(edgeNodeDescriptor).cancel();
                rebirthTimers.remove(edgeNodeDescriptor);
            }
        }
    }

    /**
     * Handles counting device message stats and performing sequence number checks
     *
     * @param edgeNode the edge node
     * @param device the device where the message came from
     * @param context the {@link MessageContext}
     */
    private void onDeviceMessage(SparkplugEdgeNode edgeNode,
            SparkplugDevice device,
            MessageContext<SparkplugBPayload> context,
            boolean checkSeq) throws Exception {
        SparkplugBPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();

        performLatencyCheck(edgeNode, payload);
        // Throws SequenceNumberException for a sequence gap, and each caller decides whether that
        // stops the message.
        handleSeqNumberCheck(edgeNode, seqNum, checkSeq);

        if (checkSeq) {
            edgeNode.setMessageSequenceNumber(seqNum);
        }

        // Update the byte counts
        edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);

        edgeNode.incNumDataMessages();
        if (device != null) {
            device.incDataMessageCount();
            device.setSizeOfLastDataMessage(payloadLength);
        }
    }

    /**
     * A helper method to create the type info map for the metric
     *
     * @param metric the metric to extract the type info map from
     * @return the map of type info or null if it could not be retrieved
     */
    private Map<String, Object> createTypeInfo(Metric metric, SparkplugDescriptor sparkplugDescriptor) {
        try {
            Map<String, Object> typeInfo = new HashMap<String, Object>();
            // Templates get a map of member paths and values, DataSets get their column types, and
            // other types get null.
            switch (metric.getDataType().getType()) {
                case "Template":
                    logger.debug("Creating type info map for template: {}", metric.getName());
                    Map<String, Object> tags = new HashMap<String, Object>();
                    updateTemplateTypeInfo("", (Template) metric.getValue(), typeInfo, tags,
                            sparkplugDescriptor);
                    typeInfo.put("tags", tags);
                    break;
                case "DataSet":
                	DataSet ds = (DataSet) metric.getValue();
                	typeInfo.put("types", ds.getTypes());
                	break;
                default:
                    typeInfo = null;
            }
            return typeInfo;
        } catch (Exception e) {
            logger.error("Failed to get type info for metric {} with value {}", metric.getName(), metric.getValue());
            return null;
        }
    }

    /**
     * Updates the template type info
     *
     * @param pathPrefix the path prefix
     * @param template the template to get the child type infos from
     * @param typeInfo the type info map
     * @param tags the map of supported tags
     */
    private void updateTemplateTypeInfo(String pathPrefix, Template template, Map<String, Object> typeInfo,
            Map<String, Object> tags, SparkplugDescriptor sparkplugDescriptor) {
        for (Metric metric : template.getMetrics()) {
        	// Convert the metric name if an export or import record exists
        	metric.setName(StringConversionUtils.convert(metric.getName(), getCharacterConversions(), true,
        			sparkplugDescriptor));
        	
            switch (metric.getDataType().getType()) {
                case "Template":
                    // Nested members are prefixed by their parent names, as in 'Inner/Member'.
                    String newPathPrefix = pathPrefix + metric.getName() + "/";
                    updateTemplateTypeInfo(newPathPrefix, (Template) metric.getValue(), typeInfo, tags,
                            sparkplugDescriptor);
                    continue;
                case "DataSet":
                    Map<String, Object> types = new HashMap<String, Object>();
                    String path = pathPrefix + metric.getName();
                    logger.debug("Updating type info map for template metric: {}", path);
                    types.put("types", metric.getValue() == null ? null : ((DataSet) metric.getValue()).getTypes());
                    // A DataSet member falls through to the default case, so it is also added to
                    // the tags map.
                    typeInfo.put(pathPrefix + metric.getName(), types);
                default:
                    break;
            }
            String tag = pathPrefix + metric.getName();
            logger.trace("Added tag to Template Type Info Tag List {}", tag);
            tags.put(tag, metric.getValue());
        }
    }

    /**
     * Gets the Ignition value object associated with this metric
     *
     * @param metric the metric
     * @return the Ignition equivalent value
     */
    private Object getIgnitionValue(Metric metric) {
        try {
            switch (metric.getDataType().getType()) {
                case "DataSet":
                    return SparkplugUtils.convertToIgnitionDataset((DataSet) metric.getValue());
                default:
                    return metric.getValue();
            }
        } catch (Exception e) {
            logger.error("Failed to get the Ignition Value from the metric: {}", metric.getName(), e);
            return null;
        }
    }

    /**
     * Helper method to query for just the Transmission Module
     *
     * @param edgeNodeDescriptor the Edge Node descriptor to lookup the Transmission version
     * @return the Transmission Module version or null if not found
     */
    @Override
    protected String getTransmissionVersion(EdgeNodeDescriptor edgeNodeDescriptor) {
        ModuleVersion moduleVersion = getTransmissionModuleVersion();
        return moduleVersion == null ? null : moduleVersion.toString();
    }

    /*
     * A helper method for calculating data latency and setting it in Edge Node level
     */
    private void performLatencyCheck(SparkplugEdgeNode edgeNode, SparkplugBPayload payload) {
        if (payload != null && payload.getTimestamp() != null) {
            // The latency is the difference between this gateway's clock and the sender's
            // timestamp, so clock drift between the two shows up in the result.
            long latency = System.currentTimeMillis() - payload.getTimestamp().getTime();
            edgeNode.updateTag(EngineTag.DATA_LATENCY, latency, QualityCode.Good, true);
        }
    }

    /*
     * Gets the Transmission Server Module Version
     */
    private ModuleVersion getTransmissionModuleVersion() {
        return edgeNodeModuleVersions.get(getEdgeNodeDescriptor());
    }

    /**
     * Helper method to get the appropriate Ignition quality code based on the Transmission version
     *
     * @param metric the metric to get the quality code for
     * @return the quality code translated if a Transmission test module is used
     */
    private QualityCode getQualityCode(Metric metric) {
        QualityCode quality = SparkplugUtils.getIgnitionQualityCode(metric);

        // Transmission versions before 4 send legacy quality codes which need to be converted
        ModuleVersion moduleVersion = getTransmissionModuleVersion();
        // Senders below major version 4 send legacy quality codes, which are mapped to current
        // codes. A code with no mapping becomes Bad.
        if (moduleVersion != null && moduleVersion.getMajor() < 4) {
            try {
                quality = IgnitionQualityCodes.getInstance().getQuality(quality.getCode());
            } catch (Exception e) {
                // It is legacy but the quality value they sent isn't defined
                // Explicitly set quality to Bad
                quality = QualityCode.Bad;
                logger.debug("Failed to convert legacy quality code. Explicitly setting quality to {}", quality, e);
            }
        }

        return quality;
    }

    /**
     * Handles storing a historical metric into the Ignition historical database if history is enabled and the tag exists
     *
     * @param handler the parent {@link SparkplugTagHandler}
     * @param metricName the metric name
     * @param metric the metric object
     * @param storeToMetricCache whether to store to the metric cache
     * @param sparkplugDescriptor the {@link SparkplugDescriptor}
     * @throws Exception
     */
    private void handleHistoricalMetric(SparkplugTagHandler handler,
            String metricName,
            Metric metric,
            boolean storeToMetricCache,
            SparkplugDescriptor sparkplugDescriptor) throws Exception {
        logger.debug("Handling historical metric {}", metricName);

        // Ignore if the metric doesn't contain a timestamp
        if (metric.getTimestamp() == null) {
            logger.warn("Ignoring historical metric with no timestamp: {}", metricName);
            return;
        }

        // If the metric value is a UDT, handle UDT members
        if (metric.getDataType().equals(MetricDataType.Template)) {
            Template template = (Template) metric.getValue();
            for (Metric member : template.getMetrics()) {
                // Convert the metric name if an export or import record exists
                member.setName(StringConversionUtils.convert(member.getName(), getCharacterConversions(),
                        storeToMetricCache, sparkplugDescriptor));

                // Handle UDT member metric
                String memberName = StringUtils.join(metricName, "/", member.getName());
                this.handleHistoricalMetric(handler, memberName, member, storeToMetricCache, sparkplugDescriptor);
            }
        } else {
            TagConfiguration tagConfig = handler.getTagConfiguration(metricName);
            QualityCode quality = null;

            // Determine if it's an Edge Node
            if (handler instanceof SparkplugEdgeNode) {
                quality = getQualityCode(metric);
            }

            // Determine if it's a Device
            else if (handler instanceof SparkplugDevice) {
                quality = getQualityCode(metric);
            } else {
                logger.error("Invalid handler {} - not handling historical metric", handler);
                return;
            }

            Object value = getIgnitionValue(metric);
            Date timestamp = metric.getTimestamp();
            String fullTagPath = StringUtils.join(handler.generateTagPath(false), metricName);
            logger.trace("tagConfig: {}", tagConfig);
            logger.trace("quality: {}", quality);
            logger.trace("value: {}", value);
            logger.trace("timestamp: {}", timestamp);
            logger.trace("fullTagPath: {}", fullTagPath);
            // Only tags that exist and have history enabled are stored. A tag event is still sent
            // for every historical value.
            if (tagConfig != null && TagUtils.isHistoryEnabled(tagConfig)) {
                logger.debug("History is enabled on Metric {} with tag config: {}", metricName, tagConfig);
                this.addHistoricalTag(quality, value, timestamp, fullTagPath, tagConfig);
            }

            logger.debug("Sending historic tag event: {} :: {} :: {}",timestamp, fullTagPath, value);
            eventManager.sendTagEvent(fullTagPath, quality, value, timestamp);
        }
    }

    /**
     * Adds a historical tag to the Ignition historical database
     *
     * @param qualityCode the quality code
     * @param value the value
     * @param timestamp the timestamp
     * @param fullTagPath the full tag path
     * @param tagConfig the tag configuration
     * @throws Exception
     */
    private void addHistoricalTag(QualityCode qualityCode, Object value, Date timestamp,
            String fullTagPath, TagConfiguration tagConfig) throws Exception {
        DataTypeClass dataTypeClass = TagUtils.getDataTypeClass(value);
        // Float values are stored with analog compressed interpolation. Every other type is stored
        // as discrete.
        InterpolationMode interpolationMode = (dataTypeClass == DataTypeClass.Float) ?
                InterpolationMode.Analog_Compressed : InterpolationMode.Discrete;
        TimestampSource timestampSource = TimestampSource.Value;

        String primaryHistoryProvider = TagUtils.getPrimaryHistoryProvider(tagConfig, managedTagProviderName, gatewayContext);

        // Without a primary history provider the value is not stored at all.
        if (primaryHistoryProvider == null) {
            logger.warn("Failed to find primary history provider associated with tag {}",
                    tagConfig.getPath().toStringFull());
            return;
        }

        TagPath tagPath = TagPathParser.parseSafe(managedTagProviderName, fullTagPath);
        DataQuality dataQuality = DataQuality.getQualityFor(qualityCode);
        PackedHistoricalTagValue packedHistoricalTagValue = new PackedHistoricalTagValue(
                TagPathUtils.downgrade(tagPath),
                dataTypeClass,
                interpolationMode,
                timestampSource,
                new BasicTagValue(
                        value,
                        dataQuality,
                        timestamp
                )
        );

        // One batch per history provider, created on first use and reused by later messages
        // handled by this instance.
        BasicScanclassHistorySet set = basicScanclassHistorySets.computeIfAbsent(
                primaryHistoryProvider,
                key -> new BasicScanclassHistorySet("MQTT Engine", "_existing_", 0));
        logger.debug("Adding historic tag: {} :: {} :: {} :: {} :: {} :: {}",
                timestamp,
                fullTagPath, value,
                set.size(),
                set.getGatewayName(),
                set.getProviderName());
        set.add(packedHistoricalTagValue);
    }

    /**
     * Helper method to set the latch to true while waiting on a metric
     * @param metricName the name of the metric
     * @param latchTag the full tag path for the latch
     */
    private void setLatch(String metricName, String latchTag) {
        logger.trace("Setting latch {} to true - waiting on {}", latchTag, metricName);
        // The latch is set to true before the metric is applied, and whoever reads it is expected
        // to set it back to false.
        managedTagProvider.updateValue(latchTag, true, QualityCode.Good);
    }

    /*
     * Helper method to wait for the latch to go false
     */
    private void waitForLatchRelease(boolean latchSet, String metricName, String latchTag)
            throws InterruptedException {
        // Nothing to wait for when no latch was set for this metric.
        if (!latchSet) {
            return;
        }

        logger.trace("Waiting for latch {} to go false", latchTag);
        if (latchEnabled) {
            // Determine if we're waiting on a potential timeout
            if (latchTimeout > 0) {
                // Use a timeout
                int sleepCounter = 0;

                // Polls the latch every 5 ms until it goes false or about latchTimeout
                // milliseconds pass. For example, a timeout of 100 allows up to 20 polls.
                while (sleepCounter < latchTimeout) {
                    if (!(boolean) TagUtils.getTagValue(gatewayContext,
                            managedTagProviderName,
                            TagPathParser.parseSafe(managedTagProviderName, latchTag)).getValue()) {
                        break;
                    }
                    Thread.sleep(5);
                    sleepCounter += 5;
                }

                // If we time out, log a warning and reset the latch
                if (sleepCounter >= latchTimeout) {
                    logger.warn("Timeout waiting for latch {} on tag name {} - resetting the latch", latchTag,
                            metricName);
                    managedTagProvider.updateValue(latchTag, false, QualityCode.Good);
                }
            } else {
                // Don't use a timeout
                while ((boolean) TagUtils.getTagValue(gatewayContext,
                        managedTagProviderName,
                        TagPathParser.parseSafe(latchTag)).getValue()) {
                    Thread.sleep(5);
                }
            }

            // Natural sleep delay for cleaner offset
            Thread.sleep(5);
            logger.trace("Latch {} is now false - moving on", latchTag);
        }
    }

    /**
     * Helper class for handling single and multipart File metrics.
     */
    private class FileAssembler {

        /**
         * DATE_FORMAT is the suffix added to file names. DATE_FORMAT_MILLIS is the format of the
         * incoming file time properties.
         */
        private static final String DATE_FORMAT = "yyyyMMddHHmmss";
        private static final String DATE_FORMAT_MILLIS = "yyyyMMddHHmmss.SSS";
        /**
         * The number of times the last chunk may be resent in a row before the transfer fails,
         * unless the metric sets the numberRetries property.
         */
        private static final int DFLT_NUMBER_RETRIES = 3;

        /**
         * The name is derived from the Edge Node descriptor, the optional device ID and the name of the File metric
         */
        private String name;
        private String filename;
        private SparkplugEdgeNode sparkplugEdgeNode;
        /**
         * When this is non-null, acknowledgements go to the device command topic instead of the
         * node command topic.
         */
        private String deviceId; // Populated only for device File metrics
        /**
         * -1 means no seq 0 message has been handled yet.
         */
        private long lastSeqNumProcessed = -1;
        private boolean multipart;
        private String expectedMd5;
        private FileTime fileCreationTime;
        private FileTime fileLastAccessTime;
        private FileTime fileLastModifiedTime;
        /**
         * Holds the 'size' metadata from the seq 0 message, which for multipart transfers is the
         * number of data chunks, not bytes.
         */
        private long numberOfFileChunks; // File Metric 'size' metadata field. Only for multipart messages!
        private int numberRetries;
        private int retriesLeft;

        private FileAssembler(String name, Metric metric, SparkplugEdgeNode sparkplugEdgeNode) {
            this.name = name;
            this.sparkplugEdgeNode = sparkplugEdgeNode;

            PropertySet properties = metric.getProperties();

            // Set default parameter values
            numberRetries = DFLT_NUMBER_RETRIES;

            if (properties != null) {
                // The three time properties must use the format yyyyMMddHHmmss.SSS. A value that
                // does not parse is logged and left null, so that attribute is not set.
                if (properties.containsKey("fileCreationTime")) {
                    fileCreationTime =
                            dateTimestamp2FileTime((String) properties.get("fileCreationTime").getValue(), DATE_FORMAT_MILLIS);
                }
                if (properties.containsKey("fileLastAccessTime")) {
                    fileLastAccessTime =
                            dateTimestamp2FileTime((String) properties.get("fileLastAccessTime").getValue(), DATE_FORMAT_MILLIS);
                }
                if (properties.containsKey("fileLastModifiedTime")) {
                    fileLastModifiedTime =
                            dateTimestamp2FileTime((String) properties.get("fileLastModifiedTime").getValue(), DATE_FORMAT_MILLIS);
                }
                if (properties.containsKey("numberRetries")) {
                    // numberRetries comes from the first message of a transfer only, because the
                    // assembler is built once and then reused from the map for later chunks.
                    numberRetries = (Integer) properties.get("numberRetries").getValue();
                }
            }

            retriesLeft = numberRetries;
        }

        private FileAssembler(String name, Metric metric, SparkplugEdgeNode sparkplugEdgeNode, String deviceId) {
            this(name, metric, sparkplugEdgeNode);
            this.deviceId = deviceId;
        }

        /**
         * Returns the status for one File metric. CONTINUE means more chunks are expected. Every
         * other status ends this assembler's transfer, and the caller removes it from the shared
         * map.
         */
        private FilePublishStatus processMetric(Metric metric) {
            // Validate the File metric
            if (!isValidMetric(metric)) {
                return FilePublishStatus.INVALID_METRICS;
            }

            MetaData metaData = metric.getMetaData();

            // Upon receiving the first multipart message, determine if this is a multipart message
            if (metaData.getSeq() == 0 && metaData.isMultiPart()) {
                this.multipart = true;
            }

            // If multipart message, all messages which follow must also be multipart
            if (multipart && !metaData.isMultiPart()) {
                return FilePublishStatus.INVALID_METRICS;
            }

            FilePublishStatus fileAssemblerStatus = null;
            if (multipart) {
                fileAssemblerStatus = processFileMetricMultipart(metric);
                // Chunks after seq 0 are acknowledged only when the engine is configured as the
                // active file host. The seq 0 metadata message is never acknowledged here.
                if (metaData.getSeq() > 0 && FileHostTypeEnum.ACTIVE == EngineSettings.getInstance().getFileHostType()) {
                    publishAckCommand(metric, fileAssemblerStatus);
                }
                logger.trace("The FileAssemblerStatus is {}", fileAssemblerStatus);
                // If the status indicates error, delete the incomplete file
                if (fileAssemblerStatus != FilePublishStatus.CONTINUE && fileAssemblerStatus != FilePublishStatus.SUCCESS) {
                    String fullDstFilePath = formAbsoluteDstFilePath(formDstFolderPath(), true);
                    logger.trace("Deleting partial {} file", fullDstFilePath);
                    FileUtils.deleteQuietly(new File(fullDstFilePath));
                }
            } else {
                logger.debug("About to process non-multipart {} file metric", metaData.getFileName());
                fileAssemblerStatus = processFileMetric(metric);
                // NOTE: for a non-multipart message, the ACK is always published
                publishAckCommand(metric, fileAssemblerStatus);
            }

            return fileAssemblerStatus;
        }

        private String getName() {
            return name;
        }

        /**
         * Helper method. Processes a single (non-multipart) File metric and writes it to the file system.
         */
        private FilePublishStatus processFileMetric(Metric metric) {
            MetaData metaData = metric.getMetaData();

            filename = formDstFilename(metaData.getFileName());
            expectedMd5 = metaData.getMd5();

            org.eclipse.tahu.message.model.File fileValue = (org.eclipse.tahu.message.model.File) metric.getValue();
            byte[] fileData = fileValue.getBytes();

            // Validate in-transit integrity
            if (!isValidMd5Sum(fileData, metaData.getMd5())) {
                logger.debug("MD5_ERR on {}", filename);
                return FilePublishStatus.MD5_ERR;
            }

            // Write file to file system
            if (!writeToDstFile(fileData, false, false)) {
                logger.debug("FILE_WRITE_ERR on {}", filename);
                return FilePublishStatus.FILE_WRITE_ERR;
            }

            logger.trace("SUCCESS in processing file metric for {}", filename);
            return FilePublishStatus.SUCCESS;
        }

        private FilePublishStatus processFileMetricMultipart(Metric metric) {
            MetaData metaData = metric.getMetaData();

            // Seq 0 only records the destination name, the expected whole-file MD5 and the chunk
            // count, and writes nothing. It also resets lastSeqNumProcessed to 0, so the next
            // chunk must be 1.
            if (metaData.getSeq() == 0) {
                filename = formDstFilename(metaData.getFileName());
                expectedMd5 = metaData.getMd5();
                numberOfFileChunks = metaData.getSize();
                lastSeqNumProcessed = 0;
                logger.debug("Processing multipart file metrics :: Sequence Nnumber: 0, Total number of file chunks: {}",
                        numberOfFileChunks);
                return FilePublishStatus.CONTINUE;
            }

            logger.debug("Processing multipart file metrics :: Sequence Number: {}, Total number of file chunks: {}",
                    metaData.getSeq(), numberOfFileChunks);

            // In case of KeepExisting policy, the filename could have been changed (i.e. appended with ' (1)', ' (2)', etc.),
            // so metaData.getFileName() might not contain all parts of the filename stored in class member filename
            if (FileStoringPolicyEnum.KEEP_EXISTING_FILE == EngineSettings.getInstance().getFileStoringPolicy()) {
                int extInd = metaData.getFileName().lastIndexOf('.');
                // lastIndexOf('.') > 0 rather than >= 0, so a leading-dot name such as '.cfg' is
                // treated as having no extension.
                String metaDataFilenameNoExt = extInd > 0 ? metaData.getFileName().substring(0, extInd) :
                        metaData.getFileName();
                if (!filename.startsWith(metaDataFilenameNoExt)) {
                    return FilePublishStatus.INVALID_METRICS;
                }
            } else if (!filename.equals(metaData.getFileName())) {
                return FilePublishStatus.INVALID_METRICS;
            }

            // A chunk must carry exactly the next sequence number after the last one written. If
            // it repeats the last number, it is treated as a retransmission and accepted without
            // writing, but only while retries remain. For example, with lastSeqNumProcessed = 4,
            // seq 5 is written, seq 4 uses up one retry, and seq 6 or seq 3 fail with
            // SEQ_NUM_ERR_ENGINE.
            if (metaData.getSeq() != lastSeqNumProcessed + 1) {
                if (metaData.getSeq() == lastSeqNumProcessed) {
                    if (retriesLeft > 0) {
                        --retriesLeft;
                        // A retransmission of the last chunk - keep going
                        return FilePublishStatus.CONTINUE;
                    } else {
                        return FilePublishStatus.SEQ_NUM_ERR_ENGINE;
                    }
                } else {
                    return FilePublishStatus.SEQ_NUM_ERR_ENGINE;
                }
            }

            // A chunk in the right order restores the full retry budget, so the retry limit counts
            // repeats of one chunk in a row, not repeats across the whole transfer.
            retriesLeft = numberRetries;

            org.eclipse.tahu.message.model.File fileValue = (org.eclipse.tahu.message.model.File) metric.getValue();
            byte[] fileData = fileValue.getBytes();

            // Validate in-transit integrity
            if (!isValidMd5Sum(fileData, metaData.getMd5())) {
                return FilePublishStatus.PARTIAL_MD5_ERR;
            }

            // Write to file (for multipart messages, write to temp file on-the-go)
            if (!writeToDstFile(fileData, true, metaData.getSeq() > 1)) {
                return FilePublishStatus.FILE_WRITE_ERR;
            }

            FilePublishStatus filePublishStatus = null;
            // The file is complete when seq equals the 'size' value from the seq 0 message. For
            // example, size 3 means chunks 1, 2 and 3 carry data and chunk 3 triggers the final
            // MD5 check and rename. A seq above size is an error.
            if (metaData.getSeq() == numberOfFileChunks) {
                File partialDstFile = new File(formAbsoluteDstFilePath(true));
                String fullDstFilePath = formAbsoluteDstFilePath(false);

                // Validate MD5 sum on the fully reassembled file
                if (isValidMd5Sum(partialDstFile, expectedMd5)) {
                    // All the checks have passed so take the final step and move the .part file to the final name
                    File dstFile = new File(formAbsoluteDstFilePath(false));

                    // The final name appears only after the whole-file MD5 passes, so a file under
                    // its final name is always complete. If the rename fails, the .part file is
                    // kept and RENAME_ERR is returned.
                    if (partialDstFile.renameTo(dstFile)) {
                        filePublishStatus = FilePublishStatus.SUCCESS;
                    } else {
                        filePublishStatus = FilePublishStatus.RENAME_ERR;
                    }
                } else {
                    logger.error("MD5 sum error after reassembly of the {} file", fullDstFilePath);
                    filePublishStatus = FilePublishStatus.MD5_ERR;
                }
            } else if (metaData.getSeq() < numberOfFileChunks) {
                filePublishStatus = FilePublishStatus.CONTINUE;
            } else {
                filePublishStatus = FilePublishStatus.SEQ_NUM_ERR_ENGINE;
            }

            // Set last sequence number processed
            lastSeqNumProcessed = metaData.getSeq();

            return filePublishStatus;
        }

        private boolean publishAckCommand(Metric metric, FilePublishStatus filePublishStatus) {
            long seqNo = metric.getMetaData().getSeq();

            boolean ret = false;
            String cmdTopic =
                    deviceId != null ? EnginePathGenerator.generateDeviceCmdTopic(getNamespace(), getGroupId(), getEdgeNodeId(),
                            deviceId) : EnginePathGenerator.generateNodeCmdTopic(getNamespace(), getGroupId(), getEdgeNodeId());

            // The acknowledgement carries the chunk's seq number and the numeric status code, and
            // echoes the two file publishing properties when the metric had them, so the sender
            // can match it to the file.
            SparkplugBPayload cmdPayload = new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date()).createPayload();
            try {
                // Preserve 'filePublishingTagProvider' and 'filePublishingTagFolderPath' properties, if present in
                // the File metric
                PropertySet propertySet = new PropertySet();
                PropertySet fileMetricProperties = metric.getProperties();
                if (fileMetricProperties != null && fileMetricProperties.containsKey("filePublishingTagProvider")) {
                    PropertyValue fileMetricProperty = fileMetricProperties.get("filePublishingTagProvider");
                    propertySet.put("filePublishingTagProvider", fileMetricProperty);
                }
                if (fileMetricProperties != null && fileMetricProperties.containsKey("filePublishingTagFolderPath")) {
                    PropertyValue fileMetricProperty = fileMetricProperties.get("filePublishingTagFolderPath");
                    propertySet.put("filePublishingTagFolderPath", fileMetricProperty);
                }

                Metric cmdMetricSeqNum =
                        new Metric.MetricBuilder(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName(), MetricDataType.Int64, seqNo)
                                .createMetric();
                cmdMetricSeqNum.setProperties(propertySet);

                Metric cmdMetricStatusCode =
                        new Metric.MetricBuilder(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), MetricDataType.Int32,
                                filePublishStatus.getCode()).createMetric();
                cmdMetricStatusCode.setProperties(propertySet);

                cmdPayload.addMetric(cmdMetricSeqNum);
                cmdPayload.addMetric(cmdMetricStatusCode);

                logger.debug("Publishing file ACK to {}", cmdTopic);
                // Returns true only when the publish reports more than zero bytes sent. A
                // SparkplugInvalidTypeException while building the metrics gives false.
                if (SparkplugBPayloadHandler.this.publishCommand(
                        sparkplugEdgeNode.getMqttServerName(),
                        SparkplugBPayloadHandler.this.getEngineMqttClientId(),
                        cmdTopic,
                        cmdPayload) > 0) {
                    ret = true;
                }
            } catch (SparkplugInvalidTypeException e) {
                logger.error("Failed to publish ACK command", e);
            }
            return ret;
        }

        private boolean writeToDstFile(byte[] fileData, boolean isPartial, boolean append) {
            boolean ret = false;
            String fullDstFilePath = formAbsoluteDstFilePath(formDstFolderPath(), isPartial);

            // When not appending and existing files are replaced, delete the destination file first
            if (!append && FileStoringPolicyEnum.REPLACE_EXISTING_FILE == EngineSettings.getInstance().getFileStoringPolicy()) {
                FileUtils.deleteQuietly(new File(fullDstFilePath));
            }

            try {
                // writeByteArrayToFile also creates missing parent folders. An IOException is
                // reported as false, which the callers turn into FILE_WRITE_ERR.
                FileUtils.writeByteArrayToFile(new File(fullDstFilePath), fileData, append);
                ret = true;
            } catch (IOException e) {
                logger.error(StringUtils.join("Error writing file ", fullDstFilePath, " to file system"), e);
            }

            return ret;
        }

        /**
         * Helper method. Depending on the specified basic file attributes policy, either set specified basic file attributes
         * on final destination file, or apends date timestamp obtained basic file attributes to filename.
         * Should only be called after detination file has been successfully created!
         */
        private void finalizeAssembly() {
            // Must only run after the final file exists under its final name. Both steps work on
            // formAbsoluteDstFilePath(false), and a failure in either is logged and not reported
            // in the status.
            BasicFileAttributesPolicyEnum basicFileAttribPolicy = EngineSettings.getInstance().getBasicFileAttrPolicy();
            switch (basicFileAttribPolicy) {
                case APPEND_TO_FILENAME:
                    appendDateTimestampToFilename();
                    break;
                case UPDATE_FILE_ATTRIBUTES:
                    updateBasicFileAttributes();
                    break;
                // The attributes are set before the rename, because appendDateTimestampToFilename
                // moves the file and the attribute update looks it up by its original path.
                case APPEND_AND_UPDATE:
                    updateBasicFileAttributes();
                    appendDateTimestampToFilename();
                    break;
            }
        }

        private void appendDateTimestampToFilename() {
            String absoluteFilePathStr = formAbsoluteDstFilePath(false);
            try {
                Path absoluteFilePath = Paths.get(absoluteFilePathStr);
                String dateTimestamp = null;
                // The modification time sent in the metric properties is preferred. Without it,
                // the time the file was just written on disk is used instead.
                if (this.fileLastModifiedTime != null) {
                    dateTimestamp = fileTime2Timestamp(this.fileLastModifiedTime, DATE_FORMAT);
                } else {
                    BasicFileAttributes basicFileAttributes = Files.readAttributes(absoluteFilePath, BasicFileAttributes.class);
                    dateTimestamp = fileTime2Timestamp(basicFileAttributes.lastModifiedTime(), DATE_FORMAT);
                }

                // The timestamp is appended to the whole path, after the extension. For example,
                // 'log.txt' becomes 'log.txt20240101120000'.
                Path dstPath = Paths.get(StringUtils.join(absoluteFilePath, dateTimestamp));
                // Under REPLACE_EXISTING_FILE an earlier file with the same timestamped name is
                // overwritten. Otherwise Files.move throws FileAlreadyExistsException and the file
                // keeps its untimestamped name.
                if (FileStoringPolicyEnum.REPLACE_EXISTING_FILE == EngineSettings.getInstance().getFileStoringPolicy()) {
                    Files.move(absoluteFilePath, dstPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(absoluteFilePath, dstPath);
                }
            } catch (Exception e) {
                logger.error("Failed to append date/timestamp obtained from basic file attributes for {}", absoluteFilePathStr, e);
            }
        }

        private void updateBasicFileAttributes() {
            // setTimes leaves any time passed as null unchanged, so attributes that were not sent
            // keep their current values.
            if (this.fileCreationTime != null || this.fileLastAccessTime != null || this.fileLastModifiedTime != null) {
                try {
                    // BasicFileAttributeView.setTimes takes the times in the order last-modified,
                    // last-access, creation.
                    Files.getFileAttributeView(Paths.get(formAbsoluteDstFilePath(false)), BasicFileAttributeView.class)
                            .setTimes(this.fileLastModifiedTime, this.fileLastAccessTime, this.fileCreationTime);
                } catch (Exception e) {
                    logger.error("Failed to update basic file attributes", e);
                }
            }
        }

        /**
         * Helper method to form the system dependent destination folder file path. Should also create the folder if it
         * does not exist.
         * Note that this method MUST use the appropriate system dependent separator (e.g. "\" on windows, "/" on linux.)
         */
        private String formDstFolderPath() {
            String folderPath = null;
            // With topic tokens, each Edge Node gets its own folder and each device a subfolder
            // under it, so files with the same name from different sources do not collide.
            if (EngineSettings.getInstance().isAddTopicTokens()) {
                if (deviceId != null) {
                    folderPath = StringUtils.join(
                            EngineSettings.getInstance().getBaseFileDirectory(), FILE_SEPARATOR,
                            sparkplugEdgeNode.getEdgeNodeDescriptor().getDescriptorString(), FILE_SEPARATOR, deviceId);
                } else {
                    folderPath = StringUtils.join(EngineSettings.getInstance().getBaseFileDirectory(), FILE_SEPARATOR,
                            sparkplugEdgeNode.getEdgeNodeDescriptor().getDescriptorString());
                }
            } else {
                folderPath = EngineSettings.getInstance().getBaseFileDirectory();
            }

            try {
                // createDirectories does nothing when the folder already exists. A failure here is
                // only logged, so the error shows up later when the file write fails.
                Files.createDirectories(Paths.get(folderPath));
            } catch (Exception e) {
                logger.error("Failed to create destination folder '{}'", folderPath, e);
            }

            return folderPath;
        }

        /**
         * Helper method to form the final destination filename, depending on file storing policy
         */
        private String formDstFilename(String metaDataFilename) {
            // Only KEEP_EXISTING_FILE changes the name. Every other policy uses the name from the
            // metadata as is.
            if (FileStoringPolicyEnum.KEEP_EXISTING_FILE != EngineSettings.getInstance().getFileStoringPolicy()) {
                return metaDataFilename;
            }

            String ret = null;

            int fileExtInd = metaDataFilename.lastIndexOf('.');
            final String fileNameNoExt = fileExtInd > 0 ? metaDataFilename.substring(0, fileExtInd) : metaDataFilename;
            final String fileExt = fileExtInd > 0 ? metaDataFilename.substring(fileExtInd + 1) : "";
            String folderPath = formDstFolderPath();

            int fileNumber = -1;
            // The filter matches names in the destination folder that start with the base name and
            // have exactly the same extension. For example, for 'log.txt' it matches 'log.txt',
            // 'log (1).txt' and 'logger.txt', but not 'log.csv'.
            FilenameFilter filter = (dir, fname) -> {
                int ind = fname.lastIndexOf('.');
                String fileExt2 = ind > 0 ? fname.substring(ind + 1) : "";

                return fname.startsWith(fileNameNoExt) && fileExt.equals(fileExt2);
            };
            // The highest ' (n)' number among the matches decides the new name. A match without
            // parentheses counts as 0.
            for (File f : new File(folderPath).listFiles(filter)) {
                int fn = getFileNumber(f.getName());
                if (fn > fileNumber) {
                    fileNumber = fn;
                }
            }
            // For example, existing 'log.txt' and 'log (2).txt' give 'log (3).txt'. Only 'log.txt'
            // gives 'log (1).txt'. No match keeps 'log.txt'.
            if (fileNumber > 0) {
                // When the name has no extension, fileExt is empty, so the result ends with a bare
                // '.', as in 'notes (1).'.
                ret = String.format("%s (%d).%s", fileNameNoExt, fileNumber + 1, fileExt);
            } else if (fileNumber == 0) {
                ret = String.format("%s (%d).%s", fileNameNoExt, 1, fileExt);
            } else {
                ret = metaDataFilename;
            }
            return ret;
        }

        /**
         * Reads the number between the last '(' and the last ')'. A name with no such pair gives
         * 0. Text between them that is not a number makes Integer.parseInt throw
         * NumberFormatException.
         */
        private int getFileNumber(String fname) {
            int ret = 0;
            int ind1 = fname.lastIndexOf('(');
            int ind2 = fname.lastIndexOf(')');
            if (ind1 > 0 && ind2 > ind1) {
                ret = Integer.parseInt(fname.substring(ind1 + 1, ind2));
            }
            return ret;
        }

        /**
         * Helper method to form the absolute file path for the detination file. Note that this method MUST use
         * the appropriate system dependent separator (e.g. "\" on windows, "/" on linux.)
         */
        private String formAbsoluteDstFilePath(boolean isPartial) {
            // Building the path also creates the destination folder through formDstFolderPath, so
            // calling this has a side effect on the file system.
            return formAbsoluteDstFilePath(formDstFolderPath(), isPartial);
        }

        private String formAbsoluteDstFilePath(String folderPath, boolean isPartial) {
            // The partial file is the final name with '.part' added. For example, 'log.txt' is
            // assembled as 'log.txt.part'.
            return isPartial ? StringUtils.join(folderPath, FILE_SEPARATOR, filename, ".part") : StringUtils.join(folderPath,
                    FILE_SEPARATOR, filename);
        }

        private boolean isValidMd5Sum(byte[] fileData, String expectedMd5Sum) {
            boolean ret = true;

            // The MD5 sum is an optional metadata field, so only perform the validation if the expectedMd5Sum is
            // not null
            if (expectedMd5Sum != null) {
                String calculatedMd5Sum = FileValidationUtils.calculateMd5Sum(fileData);
                if (!expectedMd5Sum.equalsIgnoreCase(calculatedMd5Sum)) {
                    logger.error("Invalid MD5 sum");
                    ret = false;
                }
            }

            return ret;
        }

        private boolean isValidMd5Sum(File file, String expectedMd5Sum) {
            boolean ret = true;

            // The MD5 sum is an optional metadata field, so only perform the validation if the expectedMd5Sum is
            // not null
            if (expectedMd5Sum != null) {
                String calculatedMd5Sum = FileValidationUtils.calculateMd5Sum(file);
                if (!expectedMd5Sum.equalsIgnoreCase(calculatedMd5Sum)) {
                    logger.error("Invalid MD5 sum: filename={}. Calculated MD5 Sum: {}. Expected MD5 Sum: {}",
                            file.getAbsolutePath(), calculatedMd5Sum, expectedMd5Sum);
                    ret = false;
                } else {
                    logger.debug("MD5 sum match :: Calculated MD5 Sum: {}. Expected MD5 Sum: {}", calculatedMd5Sum, expectedMd5Sum);
                }
            }

            return ret;
        }

        private boolean isValidMetric(Metric metric) {
            if (metric == null) {
                logger.error("Invalid 'File' metric: null");
                return false;
            }

            MetaData metaData = metric.getMetaData();
            // Size and seq must not be negative, and a missing multipart flag or file name makes
            // the metric invalid before any of them is used.
            if (metaData == null || metaData.isMultiPart() == null || metaData.getFileName() == null
                    || metaData.getSeq() < 0 || metaData.getSize() < 0) {
                logger.error("Invalid 'File' metric: {}", metric);
                return false;
            }

            // The metadata file name is resolved against the destination folder and must stay
            // strictly inside it. This rejects names that climb out with '..' or point to an
            // absolute path, and names that resolve to the folder itself.
            if (!isWithinFolder(formDstFolderPath(), metaData.getFileName())) {
                logger.error("Invalid 'File' metric filename: {}", metaData.getFileName());
                return false;
            }

            logger.trace("Valid file metric for {}", metaData.getFileName());
            return true;
        }

        private boolean isWithinFolder(String folderPath, String fileName) {
            try {
                Path base = Paths.get(folderPath).toAbsolutePath().normalize();
                Path target = base.resolve(fileName).normalize();
                // Path.startsWith compares whole path elements, not characters, so a sibling
                // folder such as '/base2' is not taken as inside '/base'.
                return target.startsWith(base) && !target.equals(base);
            } catch (Exception e) {
                return false;
            }
        }

        private FileTime dateTimestamp2FileTime(String dateTimestamp, String dateTimestampFormat) {
            DateFormat dateFormat = new SimpleDateFormat(dateTimestampFormat);
            FileTime fileTime = null;
            try {
                fileTime = FileTime.fromMillis(dateFormat.parse(dateTimestamp).getTime());
            } catch (ParseException e) {
                logger.error("Failed ot create a 'FileTime' object from supplied timestamp: {}", dateTimestamp, e);
            }
            return fileTime;
        }

        private String fileTime2Timestamp(FileTime fileTime, String dateTimestampFormat) {
            DateFormat dateFormat = new SimpleDateFormat(dateTimestampFormat);
            return dateFormat.format(new Date(fileTime.toMillis()));
        }
    }
}
