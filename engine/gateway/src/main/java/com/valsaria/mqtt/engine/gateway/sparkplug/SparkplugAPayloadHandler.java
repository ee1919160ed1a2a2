/*
 * Decodes and encodes Sparkplug A payloads in the Kura protobuf format, turns node and device
 * births, deaths and data into managed tag changes, and turns tag writes into command payloads. A
 * node birth creates or revalidates the SparkplugEdgeNode, records seq 0 and creates position and
 * metric tags, each writable metric getting a write handler. Later node and device data needs that
 * node to be online and passes a latency check and a sequence check before tags are updated. Data
 * for a missing or offline node, or an unknown device metric, publishes a rebirth command,
 * throttled to once per five seconds per edge node descriptor through a static timer map that
 * every handler instance shares.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.sparkplug.util.exception.SequenceNumberException;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.common.util.PropertyMatcher;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.valsaria.mqtt.engine.gateway.model.EngineTagContext;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.kura.core.cloud.CloudPayloadEncoder;
import org.eclipse.kura.core.cloud.CloudPayloadProtoBufDecoderImpl;
import org.eclipse.kura.core.cloud.CloudPayloadProtoBufEncoderImpl;
import org.eclipse.kura.message.KuraPayload;
import org.eclipse.kura.message.KuraPosition;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specializes the generic Sparkplug handler for KuraPayload; the edge node identity (group, edge
 * node id, descriptor), the accessors, handleSeqNumberCheck and publishCommand used here come from
 * the base class.
 */
public class SparkplugAPayloadHandler extends SparkplugPayloadHandler<KuraPayload> {

    private static Logger logger = LoggerFactory.getLogger(SparkplugAPayloadHandler.class.getName());
    /**
     * Passed to the base class and also used directly by the write handlers built in addTag to
     * form the node command topic.
     */
    private static final String NAMESPACE = "spAv1.0";
    /**
     * Static, so the rebirth throttle for a descriptor is shared by all handler instances; an
     * entry is present only from the moment a rebirth is published until its 5000 ms task removes
     * it.
     */
    private static Map<EdgeNodeDescriptor, Timer> rebirthTimers = new HashMap<EdgeNodeDescriptor, Timer>();

    /**
     * When true, requestRebirth returns at once, so this handler never publishes a rebirth
     * command.
     */
    private final boolean isBlockAutoRebirth;
    private final ManagedTagProvider managedTagProvider;
    private final String managedTagProviderName;
    /**
     * Passed through to every SparkplugEdgeNode and SparkplugDevice this handler creates.
     */
    private final boolean blockPropChanges;

    /**
     * Fixes the namespace to the Sparkplug A value; the flags and the managed provider are kept
     * for the nodes and devices created later on birth and death messages.
     */
    public SparkplugAPayloadHandler(EngineSettingsAccessor settingsAccessor,
                                    EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice,Long> edgeNodesAccessor,
                                    boolean isBlockAutoRebirth, ManagedTagProvider managedTagProvider,
                                    String managedTagProviderName, PropertyMatcher propertyMatcher,
                                    boolean blockPropChanges) {
        super(NAMESPACE, settingsAccessor, edgeNodesAccessor, null);
        this.isBlockAutoRebirth = isBlockAutoRebirth;
        this.managedTagProvider = managedTagProvider;
        this.managedTagProviderName = managedTagProviderName;
        this.blockPropChanges = blockPropChanges;
    }

    @Override
    protected KuraPayload decodePayload(byte[] rawPayload) throws Exception {
        // Parses the raw bytes as a Kura protobuf payload; any decoding failure propagates to the
        // caller as the declared Exception.
        CloudPayloadProtoBufDecoderImpl decoder = new CloudPayloadProtoBufDecoderImpl(rawPayload);
        KuraPayload payload = decoder.buildFromByteArray();
        logger.trace("Decoded Sparkplug A JSON Payload: {}", payload.toJsonString());
        return payload;
    }

    @Override
    protected byte[] encodePayload(KuraPayload payload) throws Exception {
        // Serializes the payload to Kura protobuf bytes, the inverse of decodePayload.
        CloudPayloadEncoder encoder = new CloudPayloadProtoBufEncoderImpl(payload);
        logger.trace("Encoding Sparkplug B JSON Payload: {}", payload.toJsonString());
        return encoder.getBytes();
    }

    // Handle the birth message for an Edge Node.
    @Override
    protected void handleNodeBirth(MessageContext<KuraPayload> context) {
        // Topic, payload length and seq are read from the context up front because they are needed
        // whether the node is new or reused.
        KuraPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();
        logger.debug("Processing BIRTH from Edge Node {} with Seq# {}", getEdgeNodeDescriptor(), seqNum);

        // Get the existing edge node if it exists
        SparkplugEdgeNode edgeNode = getEdgeNode();
        // A first birth creates the node and registers it at once, so it is present in the
        // accessor even if the seq check below rejects the message; a known node only has its info
        // tags validated.
        if (edgeNode == null) {
            edgeNode = new SparkplugEdgeNode(getSettingsAccessor().getGatewayContext(),
                getEdgeNodeId(),
                getGroupId(),
                getEngineMqttServerName(),
                getEngineMqttClientId(),
                "Sparkplug A v1.0",
                this,
                null,
                managedTagProvider,
                managedTagProviderName,
                blockPropChanges);
            getEdgeNodesAccessor().addEdgeNode((getSimpleEdgeNodeId()), edgeNode);
        } else {
            edgeNode.validateInfoTags();
        }

            // Verify that the seq number is 0 for node Births
        if (seqNum != 0) {
            // A nonzero seq is logged and the birth is dropped; a node created above stays
            // registered but is not counted or marked online by this call.
            logger.error("Edge Node BIRTH messages must always have a seq number of zero! - Not processing Edge Node {}", edgeNode.getEdgeNodeDescriptor().toString());
            return;
        }

        // Seq is 0 here; it is stored as the node's current sequence number and mirrored into the
        // seq tag.
        edgeNode.setMessageSequenceNumber(seqNum);
        edgeNode.updateTag("seq", seqNum, QualityCode.Good, true);
        // Received bytes count the topic length plus the payload length, e.g. a 30-character topic
        // and a 200-byte payload add 230.
        edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);

        // A null payload still completes the birth: the node is counted and set online with no
        // position or metric tags.
        if (payload != null) {
            KuraPosition position = payload.getPosition();
            if (position != null) {
                // Position fields become tags under Position/ with fixed types, Float8 for
                // measurements, Int4 for satellites and status, DateTime for the timestamp; node
                // data messages later update the same paths.
                edgeNode.initTag("Position/Altitude", DataType.Float8, position.getAltitude());
                edgeNode.initTag("Position/Altitude", DataType.Float8, position.getAltitude());
                edgeNode.initTag("Position/Heading", DataType.Float8, position.getHeading());
                edgeNode.initTag("Position/Latitude", DataType.Float8, position.getLatitude());
                edgeNode.initTag("Position/Longitude", DataType.Float8, position.getLongitude());
                edgeNode.initTag("Position/Precision", DataType.Float8, position.getPrecision());
                edgeNode.initTag("Position/Satellites", DataType.Int4, position.getSatellites());
                edgeNode.initTag("Position/Speed", DataType.Float8, position.getSpeed());
                edgeNode.initTag("Position/Status", DataType.Int4, position.getStatus());
                edgeNode.initTag("Position/Timestamp", DataType.DateTime, position.getTimestamp());
            }
            // Metric tags are created only when the metrics map is present, and passing true also
            // attaches a write handler to each writable metric.
            if (payload.metrics() != null) {
                addTag(edgeNode, payload, true);
            }
        }
        // Only a birth that passed the seq check reaches this point to be counted and marked
        // online.
        edgeNode.incBirthMessageCount();
        edgeNode.setOnline(true);
        // Stores the node under its simple id whether it was created above or looked up.
        getEdgeNodesAccessor().addEdgeNode((getSimpleEdgeNodeId()), edgeNode);
    }

    /**
     * Runs the latency check, then maps each metric's boxed Java class to an Ignition DataType,
     * creates the tag with Good quality and, when setupCommandListeners is true, attaches a write
     * handler that converts written values and publishes them as a node command. Metrics whose
     * values are Date, Dataset, null or any other class get no tag and no handler.
     */
    private void addTag(SparkplugEdgeNode edgeNode, KuraPayload payload, boolean setupCommandListeners) {

        performLatencyCheck(edgeNode, payload);

        // A metric skipped by continue gets neither a tag nor a write handler; the remaining
        // metrics are still processed.
        Iterator<Map.Entry<String, Object>> it = payload.metrics().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            logger.trace("Processing metric {} with value {} and type {}", key, value, value == null ? null : value.getClass());

            // Get the correct datatype for the metric
            DataType ignitionDataType;
            // The type comes from the boxed value, e.g. an Integer 42 becomes Int4 and a Double
            // 3.5 becomes Float8.
            if (value instanceof Byte) {
                ignitionDataType = DataType.Int1;
            } else if (value instanceof Short) {
                ignitionDataType = DataType.Int2;
            } else if (value instanceof Integer) {
                ignitionDataType = DataType.Int4;
            } else if (value instanceof Long) {
                ignitionDataType = DataType.Int8;
            } else if (value instanceof Float) {
                ignitionDataType = DataType.Float4;
            } else if (value instanceof Double) {
                ignitionDataType = DataType.Float8;
            } else if (value instanceof Boolean) {
                ignitionDataType = DataType.Boolean;
            } else if (value instanceof String) {
                ignitionDataType = DataType.String;
            } else if (value instanceof Date) {
                // Date and Dataset metrics are logged and skipped, so a node birth creates no tag
                // for them.
                logger.warn("Dates not supported yet");
                ignitionDataType = DataType.DateTime;
                continue;
            } else if (value instanceof Dataset) {
                logger.warn("DataSets not supported yet");
                ignitionDataType = DataType.DataSet;
                continue;
            } else if (value instanceof String) {
                ignitionDataType = DataType.Text;
            } else {
                // A null metric value also lands here, logging a null class, and is skipped.
                logger.info("Unknown type: {}", value == null ? null : value.getClass());
                continue;
            }

            // Initialize the tag and register a write handler for all but the sequence metrics
            edgeNode.initTag(key, ignitionDataType, value, QualityCode.Good, (key.equals("seq") || key.equals("bdSeq")));
            // The last argument to initTag above is true only for seq and bdSeq; the birth's bdSeq
            // value is then kept on the node as its last birth bdSeq.
            if ("bdSeq".equals(key)) {
                // bdSeq may arrive as any boxed numeric type and is widened to a long here.
                edgeNode.setLastBirthBdSeqNum(((Number) value).longValue());
            }

            // Holds this handler under the base type so the anonymous WriteHandler can reach
            // publishCommand.
            final SparkplugPayloadHandler<KuraPayload> handler = this;
            // seq and bdSeq get no write handler, so writing to those tags never produces a
            // command.
            if (setupCommandListeners && !key.equals("seq") && !key.equals("bdSeq")) {
                edgeNode.registerWriteHandler(key, new WriteHandler() {

                    public QualityCode write(TagPath target, Object value) {

                        // Unwraps a qualified value so the conversions below work on the raw
                        // written object; no try/catch surrounds them, so a parse failure such as
                        // writing "abc" to an Int4 tag is thrown out of write.
                        final QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                        value = qv.getValue();

                        // Topic and tag path are built at each write from the current group and
                        // edge node id, while key and ignitionDataType stay as captured from the
                        // loop pass that registered this handler.
                        final String cmdTopic = EnginePathGenerator.generateNodeCmdTopic(NAMESPACE, getGroupId(), getEdgeNodeId());
                        final String finalTagPath = EnginePathGenerator.generateNodeTagPrefix(getGroupId(), getEdgeNodeId()) + key;
                        if (ignitionDataType == DataType.Int1) {
                            // Integer types parse through double and then truncate, e.g. "12.9"
                            // written to an Int1 tag is sent as 12; the narrowing cast wraps
                            // out-of-range values, e.g. 300 becomes 44.
                            value = (byte) ((int) Double.parseDouble(value.toString()));
                        } else if (ignitionDataType == DataType.Int2) {
                            value = (short) ((int) Double.parseDouble(value.toString()));
                        } else if (ignitionDataType == DataType.Int4) {
                            value = (int) Double.parseDouble(value.toString());
                        } else if (ignitionDataType == DataType.Int8) {
                            // Int8 tries three readings in order: a number, a date in the default
                            // Date.toString layout, then a date in the tag's configured
                            // FormatString.
                            try {
                                // Try treating it as a number first
                                value = (long) Double.parseDouble(value.toString());
                            } catch (NumberFormatException nfe) {
                                try {
                                    // Else try treating it as a date in the default format
                                    String formatString = "EEE MMM d HH:mm:ss z yyyy";
                                    logger.debug("DateTime FormatString: {}", formatString);
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);

                                    // Use the format string to parse the date
                                    Date date = simpleDateFormat.parse(value.toString());
                                    // A parsed date is sent as epoch milliseconds.
                                    value = date.getTime();
                                } catch (ParseException pe) {
                                    try {
                                        logger.debug("Caught NFE - checking for DateTime format");

                                        // Else try treating it as a date - assume tag configuration exists on this instance
                                        TagPath tagPath = TagPathParser.parseSafe(managedTagProviderName, finalTagPath);
                                        // Reads the tag's configuration from the MQTT Engine
                                        // provider to find its FormatString property.
                                        TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(EngineSettings.getInstance().getContext(), "MQTT Engine", tagPath);

                                        // Without a configuration or a format string the value
                                        // stays as written and is published unconverted.
                                        if (tagConfiguration == null) {
                                            logger.warn("Unable to find tag at path {}", tagPath);
                                        } else {
                                            // Get the format string
                                            String formatString = (String) tagConfiguration.getOrDefault(WellKnownTagProps.FormatString);
                                            if (formatString != null) {
                                                logger.debug("DateTime FormatString: {}", formatString);

                                                // Create a SimpleDateFormatter passing in the format string.
                                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);

                                                // Use the format string to parse the date
                                                Date date = simpleDateFormat.parse(value.toString());
                                                value = date.getTime();
                                            } else {
                                                logger.debug("DateTime FormatString is null");
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure in this last attempt is logged, and the
                                        // write goes on to publish the unconverted value.
                                        logger.warn("Failed to write to long value", e);
                                    }
                                }
                            }
                        } else if (ignitionDataType == DataType.Float4) {
                            value = Float.parseFloat(value.toString());
                        } else if (ignitionDataType == DataType.Float8) {
                            value = Double.parseDouble(value.toString());
                        } else if (ignitionDataType == DataType.Boolean) {
                            // Only the strings "1" and "0" are mapped; any other value, such as a
                            // Boolean true, is published as written.
                            if ("1".equals(value.toString())) {
                                value = true;
                            } else if ("0".equals(value.toString())) {
                                value = false;
                            }
                        } else if (ignitionDataType == DataType.String) {
                            value = value.toString();
                        } else if (ignitionDataType == DataType.DateTime) {
                            // DateTime and DataSet values are logged and published unconverted.
                            logger.warn("Not supported yet: {}", DataType.DateTime);
                        } else if (ignitionDataType == DataType.DataSet) {
                            logger.warn("Not supported yet: {}", DataType.DataSet);
                        } else if (ignitionDataType == DataType.Text) {
                            value = value.toString();
                        }

                        // The command holds one metric named after the tag key and timestamped
                        // now; the write reports Good once publishCommand returns.
                        KuraPayload cmdPayload = new KuraPayload();
                        cmdPayload.setTimestamp(new Date());
                        cmdPayload.addMetric(key, value);
                        handler.publishCommand(edgeNode, cmdTopic, cmdPayload);
                        return QualityCode.Good;
                    }
                }, false);
            }
        }
    }

    /**
     * Checks the node's sequence, marks the named device online (creating and adding it if new),
     * updates counters through onDeviceMessage, then initializes one device tag per metric. Any
     * exception is logged by the outer catch, which ends processing of the remaining metrics.
     */
    @Override
    protected void handleDeviceBirth(String deviceName, MessageContext<KuraPayload> context) {

        long seqNum = context.getSeqNum();

        try {
            logger.debug("Processing Device BIRTH from Edge Node {} with Seq# {}", getEdgeNodeDescriptor(), seqNum);

            // Get the existing edge node
            SparkplugEdgeNode edgeNode = getEdgeNode();

            try {
                // checkSeq is true here, so an out-of-sequence DBIRTH is rejected before any
                // device state changes.
                this.handleSeqNumberCheck(edgeNode, seqNum, true);
            } catch (SequenceNumberException e) {
                logger.error("Error handling DBIRTH sequence number check", e);
                return;
            }
            // The accepted seq is stored on the node before the device is touched.
            edgeNode.setMessageSequenceNumber(seqNum);

            // Process potential birth message from new devices
            SparkplugDevice device = edgeNode.getDevice(deviceName);
            // An existing device keeps its tags and only revalidates info tags before being
            // counted and set online.
            if (device != null) { // device already exists,
                device.validateInfoTags();
                logger.debug("Setting Device {} to online", deviceName);
                device.incBirthMessageCount();
                device.setOnline(true);
            } else { // new device
                logger.debug("Adding new Device {}", deviceName);
                // A new device gets the same provider settings as the node and is counted and set
                // online before it is added to the node.
                device = new SparkplugDevice(getSettingsAccessor().getGatewayContext(), deviceName, edgeNode, this, null, managedTagProvider, managedTagProviderName, blockPropChanges);
                logger.debug("Setting Device {} to online", deviceName);
                device.incBirthMessageCount();
                device.setOnline(true);
                edgeNode.addDevice(deviceName, device);
            }

            try {
                // With checkSeq false the sequence number is not stored a second time; the call
                // updates latency and the node and device counters.
                this.onDeviceMessage(edgeNode, device, context, false);
            } catch (SequenceNumberException e) {
                logger.error("Error on device birth", e);
                return;
            }

            KuraPayload payload = context.getPayload();
            // A birth without metrics leaves the device online with no tags from this message; a
            // null payload throws here and is caught below.
            for (String metricName : payload.metricNames()) {
                Object value = payload.getMetric(metricName);

                // Each metric gets a fresh builder carrying its name, value and the receive time
                // rather than the payload timestamp.
                EngineTagContext.EngineTagContextBuilder<Long> builder = new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                        .value(value).timestamp(new Date());

                // Each branch only sets the data type; the build passed to initializeTag below
                // produces the context actually used.
                if (value instanceof Byte) {
                    builder.dataType(DataType.Int1).build();
                } else if (value instanceof Short) {
                    builder.dataType(DataType.Int2).build();
                } else if (value instanceof Integer) {
                    builder.dataType(DataType.Int4).build();
                } else if (value instanceof Long) {
                    builder.dataType(DataType.Int8).build();
                } else if (value instanceof Float) {
                    builder.dataType(DataType.Float4).build();
                } else if (value instanceof Double) {
                    builder.dataType(DataType.Float8).build();
                } else if (value instanceof Boolean) {
                    builder.dataType(DataType.Boolean).build();
                } else if (value instanceof String) {
                    builder.dataType(DataType.String).build();
                } else if (value instanceof Date) {
                    builder.dataType(DataType.DateTime).build();
                } else if (value instanceof Dataset) {
                    builder.dataType(DataType.DataSet).build();
                } else if (value instanceof String) {
                    builder.dataType(DataType.Text).build();
                } else if (value != null) {
                    logger.info("Unknown metric type: {}", value.getClass());
                    continue;
                } else {
                    builder.dataType(DataType.String).build();
                }

                // An exception while creating a tag ends the loop and is logged by the outer
                // catch.
                device.initializeTag(builder.build());
            }
        } catch (Exception e) {
            logger.error("Failed to parse the birth payload", e);
        }
    }

    /**
     * Marks the device offline; a death for a device never seen here creates it first, offline,
     * with the size of this message recorded.
     */
    @Override
    protected void handleDeviceDeath(String deviceName, MessageContext<KuraPayload> context) {
        logger.info("Processing Device DEATH from Edge Node {}", getEdgeNodeDescriptor());

        // Get the existing edge node
        SparkplugEdgeNode edgeNode = getEdgeNode();
        // A death for an unknown edge node is logged and ignored, and no rebirth is requested.
        if (edgeNode == null) {
            logger.warn("Received a DDEATH message from unknown Edge Node {}", getEdgeNodeDescriptor());
            return;
        }

        logger.debug("Processing DEATH message for Device {}", deviceName);
        SparkplugDevice device = edgeNode.getDevice(deviceName);
        if (device != null) {
            device.setOnline(false);
        } else {
            logger.debug("Adding Device {}", deviceName);
            device = new SparkplugDevice(getSettingsAccessor().getGatewayContext(), deviceName, edgeNode, this, null, managedTagProvider, managedTagProviderName, blockPropChanges);
            edgeNode.addDevice(deviceName, device);
            device.setOnline(false);
            device.setSizeOfLastDataMessage(context.getPayloadLength());
        }
    }

    /**
     * Requires an online node, runs the latency and sequence checks, updates counters and position
     * tags, then writes every metric except seq and bdSeq to its existing tag.
     */
    @Override
    protected void handleNodeData(MessageContext<KuraPayload> context, boolean checkSeq) {

        KuraPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();
        logger.debug("Handling node data for Edge Node {}", getEdgeNodeDescriptor());

        SparkplugEdgeNode edgeNode = getEdgeNodesAccessor().getEdgeNode(getSimpleEdgeNodeId());
        // A missing or offline node means no valid birth was processed, so a rebirth is requested,
        // subject to the blocking flag and the five-second throttle, and the data is dropped.
        if (edgeNode == null || !edgeNode.isOnline()) {
            logger.debug("Received device data message on topic {} for an edge node that didn't send a birth");
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }

        // Latency is updated even when the sequence check below rejects the message.
        performLatencyCheck(edgeNode, payload);

        try {
            // checkSeq is passed through, and only when it is true is the new seq stored on the
            // node.
            handleSeqNumberCheck(edgeNode, seqNum, checkSeq);
        } catch (SequenceNumberException e) {
            logger.error("Error handling NDATA sequence number check", e);
            return;
        }

        if (checkSeq) {
            edgeNode.setMessageSequenceNumber(seqNum);
        }
        edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);
        edgeNode.incNumDataMessages();

        KuraPosition position = payload.getPosition();
        if (position != null) {
            // Position tags are updated by path with no data type given, relying on the node birth
            // having created them.
            edgeNode.updateTag("Position/Altitude", position.getAltitude(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Heading", position.getHeading(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Latitude", position.getLatitude(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Longitude", position.getLongitude(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Precision", position.getPrecision(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Satellites", position.getSatellites(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Speed", position.getSpeed(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Status", position.getStatus(), QualityCode.Good, false);
            edgeNode.updateTag("Position/Timestamp", position.getTimestamp(), QualityCode.Good, false);
        }

        // Metric values are written as received with Good quality; creating and typing tags is
        // left to the birth.
        Iterator<Map.Entry<String, Object>> metricsIt = payload.metrics().entrySet().iterator();
        while (metricsIt.hasNext()) {
            Map.Entry<String, Object> entry = metricsIt.next();
            if (entry.getKey().equals("seq") || entry.getKey().equals("bdSeq")) {
                continue; // skip the seq and bdSeq metrics
            }
            edgeNode.updateTag(entry.getKey(), entry.getValue(), QualityCode.Good, false);
        }
    }

    /**
     * Validates the parent node and sequence, requires a prior device birth, updates counters and
     * position tags, then updates each metric with a type derived from its Java class. An unknown
     * metric requests a rebirth and stops processing the rest of the payload.
     */
    @Override
    protected void handleDeviceData(String deviceName, MessageContext<KuraPayload> context, boolean checkSeq) {

        KuraPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();
        logger.debug("Handling device data for {} :: {} :: {}", getEdgeNodeDescriptor(), deviceName, getGroupId());

        SparkplugEdgeNode edgeNode = getEdgeNodesAccessor().getEdgeNode((getSimpleEdgeNodeId()));
        if ((edgeNode != null) && edgeNode.isOnline()) {

            // Perform latency check but don't update the seq tag since edge node seq and device seq are not the same thing
            performLatencyCheck(edgeNode, payload);

            // A rejected seq returns before the device lookup, so no counters change.
            try {
                handleSeqNumberCheck(edgeNode, seqNum, checkSeq);
            } catch (SequenceNumberException e) {
                logger.error("Error handling DDATA sequence number check", e);
                return;
            }

            SparkplugDevice device = edgeNode.getDevice(deviceName);
            // Data before a device birth is logged and dropped without a rebirth request, unlike
            // the missing-node case.
            if (device == null) {
                logger.info("Sparkplug Device {} published data before publishing a device birth", deviceName);
                return;
            }

            if (checkSeq) {
                edgeNode.setMessageSequenceNumber(seqNum);
            }
            edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);
            edgeNode.incNumDataMessages();
            device.incDataMessageCount();
            device.setSizeOfLastDataMessage(payloadLength);

            KuraPosition position = payload.getPosition();
            if (position != null) {
                // One receive time is shared by all position tags of this message, and each is
                // given the same type the node birth uses for that path.
                Date time = new Date();
                device.forceUpdateTagValues("Position/Altitude", position.getAltitude(), DataType.Float8, time);
                device.forceUpdateTagValues("Position/Heading", position.getHeading(), DataType.Float8, time);
                device.forceUpdateTagValues("Position/Latitude", position.getLatitude(), DataType.Float8, time);
                device.forceUpdateTagValues("Position/Longitude", position.getLongitude(), DataType.Float8, time);
                device.forceUpdateTagValues("Position/Precision", position.getPrecision(), DataType.Float8, time);
                device.forceUpdateTagValues("Position/Satellites", position.getSatellites(), DataType.Int4, time);
                device.forceUpdateTagValues("Position/Speed", position.getSpeed(), DataType.Float8, time);
                device.forceUpdateTagValues("Position/Status", position.getStatus(), DataType.Int4, time);
                device.forceUpdateTagValues("Position/Timestamp", position.getTimestamp(), DataType.DateTime, time);
            }

            Map<String, Object> metrics = payload.metrics();
            for (String metricName : metrics.keySet()) {
                Object value = metrics.get(metricName);
                // Only seq is skipped here; a bdSeq metric in device data is updated like any
                // other metric.
                if (metricName.equals("seq")) {
                    continue; // skip the seq metric
                }
                try {
                    if (device instanceof SparkplugDevice) {
                        EngineTagContext.EngineTagContextBuilder<Long> builder = new EngineTagContext.EngineTagContextBuilder<Long>(metricName)
                                .value(value).timestamp(new Date());

                        // The mapping matches the device birth, e.g. a Long 5 maps to Int8, so a
                        // metric keeps its type as long as the device sends the same boxed class.
                        if (value instanceof Byte) {
                            device.updateTagValue(builder.dataType(DataType.Int1).build());
                        } else if (value instanceof Short) {
                            device.updateTagValue(builder.dataType(DataType.Int2).build());
                        } else if (value instanceof Integer) {
                            device.updateTagValue(builder.dataType(DataType.Int4).build());
                        } else if (value instanceof Long) {
                            device.updateTagValue(builder.dataType(DataType.Int8).build());
                        } else if (value instanceof Float) {
                            device.updateTagValue(builder.dataType(DataType.Float4).build());
                        } else if (value instanceof Double) {
                            device.updateTagValue(builder.dataType(DataType.Float8).build());
                        } else if (value instanceof Boolean) {
                            device.updateTagValue(builder.dataType(DataType.Boolean).build());
                        } else if (value instanceof String) {
                            device.updateTagValue(builder.dataType(DataType.String).build());
                        } else if (value instanceof Date) {
                            device.updateTagValue(builder.dataType(DataType.DateTime).build());
                        } else if (value instanceof Dataset) {
                            device.updateTagValue(builder.dataType(DataType.DataSet).build());
                        } else if (value instanceof String) {
                            device.updateTagValue(builder.dataType(DataType.Text).build());
                        } else if (value == null) {
                            device.updateTagValue(builder.dataType(DataType.String).build());
                        } else {
                            logger.info("Unknown metric type: {}", value.getClass());
                        }
                    } else {
                        logger.error("Invalid device type");
                    }

                } catch (UnknownMetricException e) {
                    // An UnknownMetricException from updateTagValue requests a rebirth and
                    // returns, so metrics after it in the map are not applied.
                    logger.warn("An unknown metric {} has been found, requesting rebirth", metricName);
                    requestRebirth(getEdgeNodeDescriptor(), edgeNode);
                    return;
                }
            }
        } else {
            // Same handling as node data: a missing or offline node leads to a rebirth request and
            // the data is dropped.
            logger.debug("Received device data message on topic {} for an edge node that didn't send a birth");
            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            return;
        }
    }

    /**
     * Node record messages are accepted and ignored.
     */
    @Override
    protected void handleNodeRecord(MessageContext<KuraPayload> context) {
    }

    /**
     * Device record messages are accepted and ignored.
     */
    @Override
    protected void handleDeviceRecord(String deviceName, MessageContext<KuraPayload> context) {
    }

    /**
     * Accepts a Double or Integer bdSeq, truncating a Double through int, e.g. 7.9 gives 7L; any
     * other class, such as Long, throws ClassCastException, and a missing metric throws
     * NullPointerException, both to the caller.
     */
    @Override
    protected Long getCurrentBdSequenceNumber(KuraPayload payload) throws Exception {
        Object value = payload.getMetric("bdSeq");
        if (value instanceof Double) {
            return new Long(((Double)value).intValue());
        } else {
            return new Long((Integer)payload.getMetric("bdSeq"));
        }
    }

    /**
     * Same conversion as for bdSeq, applied to the seq metric, with the same exceptions for other
     * types or a missing metric.
     */
    @Override
    protected Long getCurrentSequenceNumber(KuraPayload payload) throws Exception {
        Object value = payload.getMetric("seq");
        if (value instanceof Double) {
            return new Long(((Double)value).intValue());
        } else {
            return new Long((Integer)payload.getMetric("seq"));
        }
    }

    /**
     * Shared bookkeeping for a device message: latency, sequence check and optional store, then
     * node byte and message counters and the device's message count and last size. A
     * SequenceNumberException from the check propagates before any counter changes.
     */
    private void onDeviceMessage(SparkplugEdgeNode edgeNode, SparkplugDevice device, MessageContext<KuraPayload> context, boolean checkSeq) throws SequenceNumberException {

        KuraPayload payload = context.getPayload();
        String topic = context.getTopic();
        int payloadLength = context.getPayloadLength();
        long seqNum = context.getSeqNum();

        performLatencyCheck(edgeNode, payload);
        handleSeqNumberCheck(edgeNode, seqNum, checkSeq);
        if (checkSeq) {
            edgeNode.setMessageSequenceNumber(seqNum);
        }

        edgeNode.incTotalBytesRecvd(topic.length() + payloadLength);
        edgeNode.incNumDataMessages();
        device.incDataMessageCount();
        device.setSizeOfLastDataMessage(payloadLength);
    }

    /**
     * Latency is the local clock minus the payload timestamp in milliseconds, e.g. sent at 1000
     * and received at 1250 gives 250, and clock skew can make it negative; a payload without a
     * timestamp leaves the tag unchanged.
     */
    private void performLatencyCheck(SparkplugEdgeNode edgeNode, KuraPayload payload) {

        if (payload != null && payload.getTimestamp() != null) {
            long latency = System.currentTimeMillis() - payload.getTimestamp().getTime();
            edgeNode.updateTag(EngineTag.DATA_LATENCY, latency, QualityCode.Good, true);
        }
    }

    /**
     * Builds a write handler whose metric name, topic, tag path and type are fixed when it is
     * created; its conversions follow the handler built in addTag.
     */
    @Override
    public WriteHandler getWriteHandler(EngineEdgeNode<?, ?> edgeNode, final DataType ignitionDataType,
                                        final String cmdTopic, final String metricName,
                                        final String finalTagPath) {

        final SparkplugPayloadHandler<KuraPayload> handler = this;
        return new WriteHandler() {

            public QualityCode write(TagPath target, Object value) {

                // Every failure, including a null written value reaching getClass below, is caught
                // and logged, and the write reports Bad.
                try {
                    final QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                    value = qv.getValue();

                    logger.debug("Handling write to tag: {}, value: {}, class: {}", target.toStringFull(), value, value.getClass());
                    if (ignitionDataType == DataType.Int1) {
                        // Same truncation as in addTag, e.g. "7.6" written to an Int2 tag is sent
                        // as short 7.
                        value = (byte) ((int)Double.parseDouble(value.toString()));
                    } else if (ignitionDataType == DataType.Int2) {
                        value = (short) ((int)Double.parseDouble(value.toString()));
                    } else if (ignitionDataType == DataType.Int4) {
                        value = (int) Double.parseDouble(value.toString());
                    } else if (ignitionDataType == DataType.Int8) {
                        // Fallback order for Int8 is a numeric parse, then the default date
                        // layout, then the tag's configured FormatString; if all fail the written
                        // value is published unchanged.
                        try {
                            value = (long) Double.parseDouble(value.toString());
                        } catch (NumberFormatException nfe) {
                            try {
                                // Create a SimpleDateFormatter with default, but allow it to be overridden
                                String formatString = "EEE MMM d HH:mm:ss z yyyy";
                                logger.debug("DateTime FormatString: {}", formatString);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);

                                // Use the format string to parse the date
                                Date date = simpleDateFormat.parse(value.toString());
                                value = date.getTime();
                            } catch (ParseException pe) {
                                try {
                                    logger.debug("Caught NFE - checking for DateTime format");

                                    // Else try treating it as a date
                                    TagPath tagPath = TagPathParser.parseSafe(managedTagProviderName, finalTagPath);
                                    // Unlike the addTag handler, the configuration lookup here
                                    // uses the provider name passed to the constructor.
                                    TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(EngineSettings.getInstance().getContext(), managedTagProviderName, tagPath);

                                    if (tagConfiguration == null) {
                                        logger.warn("Unable to find tag at path {}", tagPath);
                                    } else {
                                        // Get the format string
                                        String formatString = (String) tagConfiguration.getOrDefault(WellKnownTagProps.FormatString);
                                        if (formatString != null) {
                                            logger.debug("DateTime FormatString: {}", formatString);

                                            // Create a SimpleDateFormatter passing in the format string.
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);

                                            // Use the format string to parse the date
                                            Date date = simpleDateFormat.parse(value.toString());
                                            value = date.getTime();
                                        } else {
                                            logger.debug("DateTime FormatString is null");
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.warn("Failed to write to long value", e);
                                }
                            }
                        }
                    } else if (ignitionDataType == DataType.Float4) {
                        value = Float.parseFloat(value.toString());
                    } else if (ignitionDataType == DataType.Float8) {
                        value = Double.parseDouble(value.toString());
                    } else if (ignitionDataType == DataType.Boolean) {
                        // Any value other than "1" or "0" stays as the written object.
                        if ("1".equals(value.toString())) {
                            value = true;
                        } else if ("0".equals(value.toString())) {
                            value = false;
                        }
                    } else if (ignitionDataType == DataType.String) {
                        value = value.toString();
                    } else if (ignitionDataType == DataType.DateTime) {
                        logger.warn("Not supported yet: {}", DataType.DateTime);
                    } else if (ignitionDataType == DataType.DataSet) {
                        logger.warn("Not supported yet: {}", DataType.DataSet);
                    } else if (ignitionDataType == DataType.Text) {
                        value = value.toString();
                    }

                    // The single-metric command goes out through publishCommand for the edge node
                    // given when this handler was built.
                    KuraPayload cmdPayload = new KuraPayload();
                    cmdPayload.setTimestamp(new Date());
                    cmdPayload.addMetric(metricName, value);

                    handler.publishCommand(edgeNode, cmdTopic, cmdPayload);
                } catch (Throwable t) {
                    logger.error("Failed to handle write to tag: {}", target.toStringFull(), t);
                    return QualityCode.Bad;
                }
                // Good is returned once publishCommand has returned without throwing.
                return QualityCode.Good;
            }
        };
    }

    /**
     * Publishes a Rebirth control command at most once per edge node descriptor every five
     * seconds, unless auto rebirth is blocked. The first request puts a timer in the static map
     * whose task removes it after 5000 ms; requests while it is present are only logged.
     */
    @Override
    protected void requestRebirth(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugEdgeNode edgeNode) {
        if (isBlockAutoRebirth) {
            logger.debug("Not sending auto Rebirth because blockAutoRebirth is set");
            return;
        }

        Timer rebirthDelayTimer = rebirthTimers.get(edgeNodeDescriptor);
        if (rebirthDelayTimer == null) {
            logger.debug("Requesting Rebirth");
            // A new Timer runs its own non-daemon thread; RebirthDelayTask cancels it, which lets
            // that thread end.
            rebirthDelayTimer = new Timer();
            rebirthTimers.put(edgeNodeDescriptor, rebirthDelayTimer);
            rebirthDelayTimer.schedule(new RebirthDelayTask(edgeNodeDescriptor), 5000);

            KuraPayload cmdPayload = new KuraPayload();
            cmdPayload.setTimestamp(new Date());
            // The command carries one metric set to Boolean true, named by the node control tag
            // name for Rebirth.
            cmdPayload.addMetric(EnginePathGenerator.generateNodeControlTagName("Rebirth"), true);
            String cmdTopic = EnginePathGenerator.generateNodeCmdTopic(getNamespace(), getGroupId(), getEdgeNodeId());

            // Without a node object the command is published by the engine's server name and
            // client id instead.
            if (edgeNode == null) {
                publishCommand(getEngineMqttServerName(), getEngineMqttClientId(), cmdTopic, cmdPayload);
            } else {
                publishCommand(edgeNode, cmdTopic, cmdPayload);
            }

        } else {
            logger.debug("Not requesting Rebirth since we have in the last 5 seconds");
        }
    }

    /**
     * Clears the throttle entry for one descriptor after the delay, so the next rebirth request
     * for that node publishes again.
     */
    private class RebirthDelayTask extends TimerTask {

        private EdgeNodeDescriptor edgeNodeDescriptor;

        public RebirthDelayTask(EdgeNodeDescriptor edgeNodeDescriptor) {
            this.edgeNodeDescriptor = edgeNodeDescriptor;
        }

        @Override
        public void run() {
            // Cancelling the timer from its own task lets its thread end after this run returns,
            // and removing the entry makes the next lookup in requestRebirth return null.
            rebirthTimers.get(edgeNodeDescriptor).cancel();
            rebirthTimers.remove(edgeNodeDescriptor);
        }
    }

    /**
     * No transmission version is reported; null is returned for every descriptor.
     */
    @Override
    protected String getTransmissionVersion(EdgeNodeDescriptor edgeNodeDescriptor) {
        return null;
    }
}
