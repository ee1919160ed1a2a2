/*
 * Publishes event-stream payloads as Sparkplug B DDATA or NDATA messages through a transmission
 * client looked up by group and edge node. The constructor fixes the topic once from the handler
 * config. Startup looks up the client and registers the handler in a shared registry, and handle
 * repeats that lookup while no client is held. For each event, handle builds a payload with a
 * single metric carrying the data, its content type, an MD5 sum of its serialized form, and a
 * JSON-style description of the stream, topic and event metadata. Shutdown unregisters the handler
 * and drops the client, so the next handle call looks it up again.
 */
package com.valsaria.mqtt.transmission.gateway.eventstream;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.eventstream.EventPayloadContentType;
import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamSparkplugHandlerConfig;
import com.valsaria.mqtt.common.util.FileValidationUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.eventstream.EventPayload;
import com.inductiveautomation.eventstream.HandlerDescriptor;
import com.inductiveautomation.eventstream.gateway.api.EventStreamContext;
import com.inductiveautomation.eventstream.gateway.api.EventStreamHandler;
import com.inductiveautomation.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.util.TopicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStreamSparkplugHandler implements EventStreamHandler {

    private static Logger logger = LoggerFactory.getLogger(EventStreamSparkplugHandler.class.getName());

    // The context of the event stream served by this handler
    private final EventStreamContext eventStreamContext;

    // The Sparkplug handler configuration
    private final EventStreamSparkplugHandlerConfig sparkplugHandlerConfig;

    // Plugin settings
    private final TransmissionSettings transmissionSettings;

    // Communication client used for Sparkplug Topic handling
    private TransmissionClient transmissionClient;

    // The Sparkplug topic the event stream publishes on
    private Topic topic;

    public EventStreamSparkplugHandler(EventStreamContext eventStreamContext,
                                       EventStreamSparkplugHandlerConfig sparkplugHandlerConfig) {
        this.eventStreamContext = eventStreamContext;
        this.sparkplugHandlerConfig = sparkplugHandlerConfig;

        // The shared settings singleton supplies the clients manager that onStartup uses to find
        // the transmission client.
        this.transmissionSettings = TransmissionSettings.getInstance();

        // Create the Sparkplug Topic associated with the device associated with the event stream
        logger.debug("Creating Sparkplug Handler for the {} event stream", getEventStreamName());
        // If parsing fails, only an error is logged and topic stays null, but the handler is still
        // constructed and returned.
        try {
            topic = formTopic();
        } catch (SparkplugParsingException e) {
            logger.error("Failed to form Sparkplug topic from {}", sparkplugHandlerConfig);
        }
    }

    /**
     * Sends each event in the batch as its own publish on the single topic built in the
     * constructor; whole-batch checks on the client run first.
     */
    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {

        // A missing client, from a failed startup lookup or after onShutdown, triggers the private
        // onStartup again before the batch is given up.
        if (transmissionClient == null) {
            // Retry obtaining the related Sparkplug Transmission Client
            onStartup();
            if (transmissionClient == null) {
                // Cannot do anything without a valid Sparkplug Transmission Client
                logger.error("{} no TransmissionClient found for Group {}, Edge Node {}, Device {}",
                        formFailureMessage(),
                        topic.getGroupId(), topic.getEdgeNodeId(), topic.getDeviceId());
                return;
            }
        }
        // When the client is not connected to the primary host, the whole batch is dropped with
        // one log line; nothing is queued for later.
        if (!transmissionClient.isConnectedToPrimaryHost()) {
            logger.error("{} transmission client is not conected to the primary host", formFailureMessage());
            return;
        }

        for (EventPayload eventPayload : events) {
            // In test mode nothing is built or published; one debug line is logged per event.
            if (testMode) {
                logger.debug("Not publishing, the '{}' stream is handling supplied event in TEST mode",
                        getEventStreamName());
            } else {
                try {
                    // A fresh payload is made per event and stamped with the current time at
                    // publish, not with any time taken from the event.
                    SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder()
                            .setTimestamp(new Date()).createPayload();

                    EventPayloadContentType eventPayloadDataType = EventPayloadContentType.getInstance(eventPayload);

                    // An unsupported event is logged and skipped, and the loop goes on with the
                    // next event.
                    if (EventPayloadContentType.UNSUPPORTED != eventPayloadDataType) {

                        payload.addMetric(formMetric(eventPayload, eventPayloadDataType));

                        transmissionClient.performPublish(
                                topic, payload, 0, false);

                        logger.debug("The '{}' stream has published an event on topic: {}",
                                getEventStreamName(), topic);

                    } else {
                        logger.error("{} unsupported EventPayload data type.", formFailureMessage());
                    }
                } catch (Exception e) {
                    // Catching per event means one failed cast, coercion or publish does not stop
                    // the remaining events in the batch.
                    logger.error("{}", formFailureMessage(), e);
                }
            }
        }
    }

    /**
     * The expression factory is not used; startup only resolves the client and registers this
     * handler.
     */
    @Override
    public void onStartup(EventStreamExpressionFactory expressionFactory) {
        logger.debug("Servicing Sparkplug Handler startup for the {} stream", getEventStreamName());
        onStartup();
    }

    @Override
    public void onShutdown() {
        logger.debug("Servicing Sparkplug Handler shutdown for the {} stream", getEventStreamName());
        // Clearing the client after unregistering makes a later handle call re-run the lookup,
        // which also registers the handler again.
        EventStreamHandlerRegistry.getInstance().unregisterHandler(this);
        transmissionClient = null;
    }

    public String getEventStreamName() {
        return eventStreamContext.path();
    }

    /**
     * A new DeviceDescriptor is built from the config on each call, including when deviceId is
     * blank and the topic is NDATA.
     */
    public SparkplugDescriptor getSparkplugDescriptor() {
        return new DeviceDescriptor(
                sparkplugHandlerConfig.groupId(), sparkplugHandlerConfig.edgeNodeId(),
                sparkplugHandlerConfig.deviceId());
    }

    public EventStreamSparkplugHandlerConfig getSparkplugHandlerConfig() {
        return sparkplugHandlerConfig;
    }

    public EventStreamContext getEventStreamContext() {
        return eventStreamContext;
    }

    public TransmissionSettings getTransmissionSettings() {
        return transmissionSettings;
    }

    public TransmissionClient getTransmissionClient() {
        return transmissionClient;
    }

    /**
     * The client is replaced only when it is missing or disconnected. Registration runs on every
     * call, whether or not the lookup found a client.
     */
    private void onStartup() {
        if (transmissionClient == null || !transmissionClient.isConnectedToPrimaryHost()) {
            // The lookup can leave the field null; handle checks for that after calling this
            // method.
            transmissionClient = transmissionSettings.getClientsManager().getTransmissionClient(
                    sparkplugHandlerConfig.groupId(), sparkplugHandlerConfig.edgeNodeId());
        }
        EventStreamHandlerRegistry.getInstance().registerHandler(this);
    }

    /**
     * With groupId "G", edgeNodeId "E" and deviceId "D", this gives "spBv1.0/G/DDATA/E/D". A null
     * or whitespace-only deviceId gives "spBv1.0/G/NDATA/E".
     */
    private Topic formTopic() throws SparkplugParsingException {
        String topicString;
        if (sparkplugHandlerConfig.deviceId() != null && !sparkplugHandlerConfig.deviceId().isBlank()) {
            topicString = StringUtils.join(new String[]{
                    "spBv1.0", "/", sparkplugHandlerConfig.groupId(), "/DDATA/",
                    sparkplugHandlerConfig.edgeNodeId(), "/", sparkplugHandlerConfig.deviceId()
            });
        } else {
            topicString = StringUtils.join(new String[]{
                    "spBv1.0", "/", sparkplugHandlerConfig.groupId(), "/NDATA/",
                    sparkplugHandlerConfig.edgeNodeId()
            });
        }
        // parseTopic turns the joined string into a Topic and throws SparkplugParsingException
        // when the string does not parse.
        return TopicUtil.parseTopic(topicString);
    }

    /**
     * Builds the metric description and metadata, then hands off to the three-argument overload,
     * which picks the metric type.
     */
    private Metric formMetric(EventPayload eventPayload,
                              EventPayloadContentType eventPayloadContentType) throws Exception {

        // Format the Metric description
        StringBuilder sb = new StringBuilder();
        // For stream "S", topic G/E/D and metadata {k=v}, this produces
        // {"event_stream_name":"S","prot":"Sparkplug","group_id":"G","edge_node_id":"E","device_id":"D","k":"v"}.
        // On an NDATA topic the device id appends as the text null.
        sb.append("{\"event_stream_name\":\"").append(getEventStreamName())
                .append("\",\"prot\":\"Sparkplug\",\"group_id\":\"").append(topic.getGroupId())
                .append("\",\"edge_node_id\":\"").append(topic.getEdgeNodeId())
                .append("\",\"device_id\":\"").append(topic.getDeviceId())
                .append("\"");
        Map<String, Object> eventPayloadMetadata = eventPayload.getMetadata();
        // Each metadata value is appended through its string form inside quotes, in the map's
        // iteration order.
        for (Map.Entry<String, Object> entry : eventPayloadMetadata.entrySet()) {
            sb.append(",\"").append(entry.getKey()).append("\":\"")
                    .append(entry.getValue()).append("\"");
        }
        sb.append("}");

        // Create Metric's metadata
        MetaData meta = new MetaData.MetaDataBuilder()
                .contentType(eventPayloadContentType.getValue())
                .md5(calculateMd5Sum(eventPayload, eventPayloadContentType))
                .description(sb.toString())
                .createMetaData();

        return formMetric(eventPayload, eventPayloadContentType, meta);
    }

    private Metric formMetric(EventPayload eventPayload,
                              EventPayloadContentType eventPayloadContentType,
                              MetaData meta) throws Exception {
        // STRING and JSON_OBJECT data both become String metrics, the JSON as its toString text.
        // BYTE_ARRAY data is coerced to the Int8Array class, and every metric is named
        // "EventPayload".
        return switch (eventPayloadContentType) {
            case STRING -> new Metric.MetricBuilder("EventPayload",
                    MetricDataType.String, (String) eventPayload.getData())
                    .metaData(meta).createMetric();
            case BYTE_ARRAY -> new Metric.MetricBuilder("EventPayload",
                    MetricDataType.Int8Array,
                    TypeUtilities.coerce(eventPayload.getData(), MetricDataType.Int8Array.getClazz()))
                    .metaData(meta).createMetric();
            case JSON_OBJECT -> new Metric.MetricBuilder("EventPayload",
                    MetricDataType.String, ((JsonObject) eventPayload.getData()).toString())
                    .metaData(meta).createMetric();
            // handle filters out UNSUPPORTED before calling this method, so this branch is reached
            // only by other callers or new enum values.
            default -> throw new IllegalArgumentException("Failed to form metric - unexpected value: "
                    + eventPayloadContentType);
        };
    }

    /**
     * Hashes the same serialized form the metric carries; getBytes uses the platform default
     * charset for string and JSON data.
     */
    private String calculateMd5Sum(EventPayload eventPayload,
                                   EventPayloadContentType eventPayloadContentType) {
        return switch (eventPayloadContentType) {
            case STRING -> FileValidationUtils.calculateMd5Sum(((String) eventPayload.getData()).getBytes());
            case BYTE_ARRAY -> FileValidationUtils.calculateMd5Sum((byte[]) eventPayload.getData());
            case JSON_OBJECT -> FileValidationUtils.calculateMd5Sum(
                    ((JsonObject) eventPayload.getData()).toString().getBytes());
            default -> throw new IllegalArgumentException("Failed to calculate MD5 sum - unexpected value: "
                    + eventPayloadContentType);
        };
    }

    /**
     * Shared prefix for error logs, for example "The 'S' stream failed to handle supplied event -
     * ".
     */
    private String formFailureMessage() {
        return "The '" + getEventStreamName() + "' stream failed to handle supplied event - ";
    }

    /**
     * Creates the factory used to build Sparkplug handlers.
     */
    public static EventStreamHandler.Factory createFactory() {
        // Each create call parses the JSON config into a handler config and builds a handler,
        // which forms its topic immediately.
        return new EventStreamHandler.Factory() {

            @Override
            public EventStreamHandler create(EventStreamContext context, JsonObject config) {
                return new EventStreamSparkplugHandler(context,
                        EventStreamSparkplugHandlerConfig.fromJson(config));
            }

            @Override
            public HandlerDescriptor getDescriptor() {
                // Supplies the handler type id, display name and description.
                return new HandlerDescriptor("com.valsaria.mqtt.transmission.gateway.sparkplug.handler",
                        "Sparkplug", "Event Stream Sparkplug Handler");
            }
        };
    }
}
