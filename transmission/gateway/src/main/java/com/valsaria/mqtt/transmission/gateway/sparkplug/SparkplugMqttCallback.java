/*
 * Works as the MQTT callback of a Sparkplug Transmission client. messageArrived only queues a
 * MessageArrivedWorker on the inherited executor, and the worker picks a branch from the topic's
 * shape and segment count. Command payloads go through handleCommand, which can resolve aliases,
 * takes out control metrics and file acknowledgements, and batches the rest as writes. The client,
 * the block-commands flag and the audit profile live in the base class and are shared by every
 * worker.
 */
package com.valsaria.mqtt.transmission.gateway.sparkplug;

import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.transmission.gateway.TransmissionMqttCallback;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.files.FilePublishTaskManager;
import com.valsaria.mqtt.transmission.gateway.files.FilePublisherTaskDescriptor;
import com.valsaria.mqtt.transmission.gateway.files.FilesResource;
import com.valsaria.mqtt.transmission.gateway.files.FilesResourceMonitor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.StatePayload;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes incoming STATE messages of the primary host to the client, and NCMD/DCMD commands to the
 * agent as metric writes. The Node and Device Control metrics (Rebirth, Next Server) act on the
 * client itself, and file publishing acknowledgements go to the running file publisher. An NDEATH
 * of this edge node's current session, received while online, is corrected with a rebirth.
 */
public class SparkplugMqttCallback extends TransmissionMqttCallback {

    private static Logger logger = LoggerFactory.getLogger(SparkplugMqttCallback.class.getName());

    /**
     * Names are compared exactly and case-sensitively; the two Node Control names act only on NCMD
     * and the Device Control name only on DCMD.
     */
    private static final String NODE_CONTROL_REBIRTH = "Node Control/Rebirth";
    private static final String NODE_CONTROL_NEXT_SERVER = "Node Control/Next Server";
    private static final String DEVICE_CONTROL_REBIRTH = "Device Control/Rebirth";
    /**
     * A metric counts as a file acknowledgement only when it carries both of these property keys.
     */
    private static final String FILE_PUBLISHING_TAG_PROVIDER = "filePublishingTagProvider";
    private static final String FILE_PUBLISHING_TAG_FOLDER_PATH = "filePublishingTagFolderPath";

    /**
     * Typed reference to the same client the base class holds, used here for its edge node
     * descriptor.
     */
    private final SparkplugTransmissionClient sparkplugTransmissionClient;
    private final String alarmJournalName;
    /**
     * When true, command metrics that arrive without a name are resolved through the agent's alias
     * maps.
     */
    private final boolean useAliases;

    public SparkplugMqttCallback(GatewayContext context, SparkplugTransmissionClient sparkplugTransmissionClient, boolean blockCommands,
            AuditProfile auditProfile, String alarmJournalName, boolean useAliases) {
        // The block flag and audit profile are read back through isBlockCommands and
        // getAuditProfile.
        super(context, sparkplugTransmissionClient, blockCommands, auditProfile);
        this.sparkplugTransmissionClient = sparkplugTransmissionClient;
        this.alarmJournalName = alarmJournalName;
        this.useAliases = useAliases;
    }

    @Override
    public void messageArrived(final MqttServerName mqttServerName, final MqttServerUrl serverUrl,
            final MqttClientId clientId, final String topic, final MqttMessage message) {

        logger.debug("Message arrived on client: {}, topic: {}, server: {}", clientId, topic, serverUrl);
        // Handling runs on the executor, so the MQTT callback thread returns immediately.
        getExecutor().execute(new MessageArrivedWorker(mqttServerName, serverUrl, clientId, topic, message));
        // The queue size is checked after the enqueue, and more than five waiting tasks only logs
        // warnings and a pool description; the message is still queued, with no throttling.
        if (getExecutor().getQueue().size() > 5) {
            logger.warn("Active workers in message arrive queue is {}", getExecutor().getQueue().size());
            logger.warn(ThreadUtils.getThreadPoolDescription(getExecutor()));
        }
    }

    private class MessageArrivedWorker implements Runnable {

        private final MqttServerName mqttServerName;
        private final MqttServerUrl serverUrl;
        private final MqttClientId clientId;
        private final String topic;
        private final MqttMessage message;

        public MessageArrivedWorker(final MqttServerName mqttServerName, final MqttServerUrl serverUrl,
                final MqttClientId clientId, final String topic, final MqttMessage message) {
            this.mqttServerName = mqttServerName;
            this.serverUrl = serverUrl;
            this.clientId = clientId;
            this.topic = topic;
            this.message = message;
        }

        public void run() {
            try {
                // String.split drops trailing empty strings; for example, spBv1.0/G1/DCMD/E1/D1
                // gives five parts: group G1, edge node E1, device D1.
                String[] splitTopic = topic.split("/");
                byte[] payload = message.getPayload();
                /*
                 * Legacy STATE messages are of the form:
                 * topic = STATE/hostId
                 */
                if (topic.startsWith("STATE") && (splitTopic.length == 2)) {
                    logger.info("Got STATE message: {} :: {}", topic, new String(payload));
                    getTransmissionClient().handleLegacyStateMessage(splitTopic[1], new String(payload));
                }
                /*
                 * JSON STATE messages are of the form:
                 * topic = spBv1.0/STATE/hostId
                 */
                else if (topic.startsWith("spBv1.0/STATE") && (splitTopic.length == 3)) {
                    String stringPayload = new String(payload);
                    logger.info("Got JSON STATE message: {} :: {}", topic, stringPayload);
                    // A new mapper is built for each message; a parse failure lands in the catch
                    // below and the message is dropped.
                    StatePayload statePayload = new ObjectMapper().readValue(stringPayload, StatePayload.class);
                    getTransmissionClient().handleStateMessage(mqttServerName, splitTopic[2], statePayload);
                }
                /*
                 * Commands are of the form:
                 * topic = spBv1.0/groupId/NCMD/edgeNodeId or spBv1.0/groupId/DCMD/edgeNodeId/deviceId
                 */
                else if (splitTopic.length == 4 && "NCMD".equals(splitTopic[2])) {
                    // NCMD passes a null device ID, which handleCommand uses to tell node commands
                    // from device commands.
                    handleCommand(splitTopic[1], splitTopic[3], null, CirrusSparkplugUtil.decodePayload(payload));
                } else if (splitTopic.length == 5 && "DCMD".equals(splitTopic[2])) {
                    handleCommand(splitTopic[1], splitTopic[3], splitTopic[4], CirrusSparkplugUtil.decodePayload(payload));
                } else if (splitTopic.length == 4 && "NDEATH".equals(splitTopic[2])) {
                    // The group and edge node IDs from the topic are not passed on; only the
                    // payload's bdSeq decides.
                    handleNodeDeath(CirrusSparkplugUtil.decodePayload(payload));
                } else {
                    logger.debug("Ignoring message on topic {}", topic);
                }
            } catch (Exception e) {
                // Any decode or handling failure is logged and that one message is dropped; the
                // pool thread goes on to the next task.
                logger.error("Failed to handle callback on topic: {}", topic, e);
            }
        }
    }

    /**
     * Control metrics and file acknowledgements are taken out of the payload; everything else is
     * written to the edge node's or device's tags as one batch, unless commands are blocked.
     */
    private void handleCommand(String groupId, String edgeNodeId, String deviceId, SparkplugBPayload payload) throws Exception {
        EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, edgeNodeId);
        Map<Long, String> aliasMap = null;
        if (useAliases) {
            SparkplugDescriptor sparkplugDescriptor = deviceId == null ? edgeNodeDescriptor
                    : new DeviceDescriptor(edgeNodeDescriptor, deviceId);
            // A DCMD uses the device's alias map and an NCMD the edge node's; when no map exists
            // for that descriptor, aliasMap stays null and unnamed metrics keep no name.
            aliasMap = getTransmissionClient().getAgentAccessor().getAliasToMetricMaps(edgeNodeDescriptor).get(sparkplugDescriptor);
        }

        List<Metric> writes = new ArrayList<>();
        for (Metric metric : payload.getMetrics()) {
            String metricName = metric.getName();
            // A present name always wins. For example, a metric with no name and alias 7, where
            // the map holds 7 as Node Control/Rebirth, is treated as a rebirth request.
            if ((metricName == null || metricName.isEmpty()) && aliasMap != null && metric.getAlias() != null) {
                metricName = aliasMap.get(metric.getAlias());
            }

            if (isFileAck(metric)) {
                // The resolved name is set so handleFileAck can compare it with the
                // sequence-number metric name.
                metric.setName(metricName);
                handleFileAck(metric);
            } else if (deviceId == null && NODE_CONTROL_REBIRTH.equals(metricName)) {
                // Only a Boolean true acts; false or a non-Boolean value is consumed here and is
                // not written to a tag.
                if (Boolean.TRUE.equals(metric.getValue())) {
                    logger.info("Received a Rebirth request for {}", edgeNodeDescriptor);
                    getTransmissionClient().sendBirth(ActionTrigger.REBIRTH, true);
                }
            } else if (deviceId == null && NODE_CONTROL_NEXT_SERVER.equals(metricName)) {
                if (Boolean.TRUE.equals(metric.getValue())) {
                    logger.info("Received a Next Server request for {}", edgeNodeDescriptor);
                    disconnectEdgeNodeClient();
                }
            } else if (deviceId != null && DEVICE_CONTROL_REBIRTH.equals(metricName)) {
                if (Boolean.TRUE.equals(metric.getValue())) {
                    logger.info("Received a Rebirth request for {}/{}", edgeNodeDescriptor, deviceId);
                    getTransmissionClient().sendDeviceBirth(deviceId, ActionTrigger.REBIRTH);
                }
            } else {
                writes.add(metric);
            }
        }

        // When every metric was a control metric or acknowledgement, nothing is written and no
        // block warning is logged.
        if (writes.isEmpty()) {
            return;
        }
        // Blocking applies only to tag writes: control metrics and file acknowledgements above
        // have already been acted on.
        if (isBlockCommands()) {
            logger.warn("Commands are blocked - not writing {} metric(s) to {}{}", writes.size(), edgeNodeDescriptor,
                    deviceId != null ? "/" + deviceId : "");
        } else if (deviceId == null) {
            getTransmissionClient().getAgentAccessor().handleEdgeNodeMetricWrites(getAuditProfile(), groupId, edgeNodeId, writes);
        } else {
            getTransmissionClient().getAgentAccessor().handleDeviceMetricWrites(getAuditProfile(), groupId, edgeNodeId, deviceId, writes);
        }
    }

    private boolean isFileAck(Metric metric) {
        PropertySet properties = metric.getProperties();
        // Both keys must be present; a metric without properties is never treated as an
        // acknowledgement.
        return properties != null && properties.containsKey(FILE_PUBLISHING_TAG_PROVIDER)
                && properties.containsKey(FILE_PUBLISHING_TAG_FOLDER_PATH);
    }

    /**
     * The acknowledged sequence number goes to the file publisher of the files resource whose tag
     * provider and folder the acknowledgement names; the status code is only logged.
     */
    private void handleFileAck(Metric metric) {
        PropertySet properties = metric.getProperties();
        // String.valueOf turns a null property value into the text null, which then matches no
        // files resource.
        String tagProvider = String.valueOf(properties.get(FILE_PUBLISHING_TAG_PROVIDER).getValue());
        String tagFolderPath = String.valueOf(properties.get(FILE_PUBLISHING_TAG_FOLDER_PATH).getValue());
        // Only the last-sequence-published metric is forwarded; any other file publishing metric
        // is logged at debug and ignored.
        if (!FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName().equals(metric.getName())) {
            logger.debug("File publishing {} for [{}]{}: {}", metric.getName(), tagProvider, tagFolderPath, metric.getValue());
            return;
        }

        TransmissionSettings settings = TransmissionSettings.getInstance();
        // The first files resource with the same tag provider and folder path wins, and the method
        // returns after it.
        for (FilesResource filesResource : FilesResourceMonitor.getInstance(settings, settings.getFilesResourceHandler()).getFileResources().values()) {
            if (filesResource.getTagProviderName().equals(tagProvider) && filesResource.getTagFolderPath().equals(tagFolderPath)) {
                FilePublisherTaskDescriptor taskDescriptor = FilePublishTaskManager.getInstance().getTaskDescriptor(filesResource.getName());
                if (taskDescriptor != null) {
                    logger.trace("File publishing ACK for {}: {}", filesResource.getName(), metric.getValue());
                    // The value must be a Number; any other type throws here and is logged by the
                    // worker's catch.
                    taskDescriptor.getFilePublisher().setLastSeqNumberAcked(((Number) metric.getValue()).longValue());
                } else {
                    logger.debug("No file publisher is running for {} - ignoring the ACK", filesResource.getName());
                }
                return;
            }
        }
        // Reached only when no files resource matched both the provider and the folder path.
        logger.warn("No files resource for [{}]{} - ignoring the file publishing ACK", tagProvider, tagFolderPath);
    }

    /**
     * Only an NDEATH carrying the bdSeq of the present session counts: it marks this edge node
     * offline at the host although it is still connected, so a new birth is sent.
     */
    private void handleNodeDeath(SparkplugBPayload payload) throws Exception {
        Metric bdSeq = null;
        // If the payload holds several bdSeq metrics, the last one is kept.
        for (Metric metric : payload.getMetrics()) {
            if ("bdSeq".equals(metric.getName())) {
                bdSeq = metric;
            }
        }
        // A missing or non-numeric bdSeq means the NDEATH is ignored.
        if (bdSeq == null || !(bdSeq.getValue() instanceof Number)) {
            return;
        }
        long deathBdSeq = ((Number) bdSeq.getValue()).longValue();
        // Both conditions must hold. For example, with the last sent bdSeq at 4, an NDEATH
        // carrying 3 is from an earlier session and is ignored, while 4 triggers a birth.
        if (getTransmissionClient().isConnected() && deathBdSeq == getTransmissionClient().getLastBdSeq()) {
            logger.warn("Received an NDEATH for the current session of {} (bdSeq={}) while online - sending a new birth",
                    sparkplugTransmissionClient.getEdgeNodeDescriptor(), deathBdSeq);
            // Sent with its own trigger so it can be told apart from a requested rebirth, using
            // the same true flag.
            getTransmissionClient().sendBirth(ActionTrigger.NDEATH_CORRECTION, true);
        }
    }
}
