/*
 * Receives each incoming Sparkplug MQTT message, optionally rewrites the group, edge node and
 * device IDs in its topic through a character conversion map, parses the topic, decodes the
 * payload, and routes it by message type to abstract handlers that subclasses implement for a
 * payload type P. handlePayload stores the current server name, client ID, group ID and edge node
 * ID in fields before dispatch, so the getters and helpers used inside the handlers describe the
 * message being processed. Node deaths are handled here. Subclasses send commands back through
 * publishCommand, which queues them on the settings accessor.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.sparkplug.util.exception.SequenceNumberException;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EnginePayloadHandler;
import com.valsaria.mqtt.common.util.StringConversionCache;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.util.StringConversionUtils;
import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.util.TopicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * P is the decoded payload type; subclasses supply decoding, encoding and sequence-number
 * extraction for it.
 */
public abstract class SparkplugPayloadHandler<P> implements EnginePayloadHandler {

    private static Logger logger = LoggerFactory.getLogger(SparkplugPayloadHandler.class.getName());
    private final EngineSettingsAccessor settingsAccessor;
    /**
     * Registry of known edge nodes; node deaths and the protected getEdgeNode look nodes up here
     * by descriptor string.
     */
    private final EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodesAccessor;
    private String namespace;
    /**
     * Per-message state, overwritten by each handlePayload call, so it only reflects the message
     * most recently handled.
     */
    private String groupId;
    private String edgeNodeId;
    private MqttServerName engineMqttServerName;
    private MqttClientId engineMqttClientId;
    /**
     * Passed to StringConversionUtils.convert for topic IDs; a null or empty map turns the topic
     * rewrite off.
     */
    private final Map<Integer, NamespaceConvertRecord> characterConversions;

    public SparkplugPayloadHandler(
            String namespace, EngineSettingsAccessor settingsAccessor, EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodesAccessor,
            Map<Integer, NamespaceConvertRecord> characterConversions) {
        this.namespace = namespace;
        this.settingsAccessor = settingsAccessor;
        this.edgeNodesAccessor = edgeNodesAccessor;
        this.characterConversions = characterConversions;
    }

    public void handlePayload(
            String topicString, String[] splitTopic, MqttMessage message,
            MqttServerName engineMqttServerName, MqttClientId engineMqttClientId)
            throws Exception {
        setEngineMqttServerName(engineMqttServerName);
        setEngineMqttClientId(engineMqttClientId);
        // The rewrite needs at least the group, type and edge node parts; shorter topics go
        // straight to parsing unchanged.
        if (characterConversions != null && !characterConversions.isEmpty() && splitTopic.length >= 4) {
            String originalGroupId = null;
            String originalEdgeNodeId = null;
            String originalDeviceId = null;
            String convertedGroupId = null;
            String convertedEdgeNodeId = null;
            String convertedDeviceId = null;
            StringBuilder sb = new StringBuilder();
            // In the Sparkplug layout namespace/group/type/node[/device], index 1 is the group ID,
            // 3 the edge node ID and 4 the device ID; the builder joins the unconverted parts with
            // slashes.
            for (int i = 0; i < splitTopic.length; i++) {
                if (i == 1) {
                    originalGroupId = splitTopic[i];
                    convertedGroupId = StringConversionUtils.convert(splitTopic[i], getCharacterConversions(), false, null);
                } else if (i == 3) {
                    originalEdgeNodeId = splitTopic[i];
                    convertedEdgeNodeId = StringConversionUtils.convert(splitTopic[i], getCharacterConversions(), false, null);
                } else if (i == 4) {
                    originalDeviceId = splitTopic[i];
                    convertedDeviceId = StringConversionUtils.convert(splitTopic[i], getCharacterConversions(), false, null);
                }
                sb.append(splitTopic[i]);
                if (i != splitTopic.length - 1) {
                    sb.append("/");
                }
            }
            // Only 4- and 5-part topics are rebuilt with the converted IDs, carrying over index 0
            // and the message type at index 2; longer arrays keep their original parts.
            if (splitTopic.length == 4) {
                splitTopic = new String[]{splitTopic[0], convertedGroupId, splitTopic[2], convertedEdgeNodeId};
            } else if (splitTopic.length == 5) {
                splitTopic = new String[]{splitTopic[0], convertedGroupId, splitTopic[2], convertedEdgeNodeId, convertedDeviceId};
            }
            // On births the cache records which original descriptor each converted one came from;
            // a null converted device ID means a 4-part, node-level topic.
            if ("NBIRTH".equals(splitTopic[2]) || "DBIRTH".equals(splitTopic[2])) {
                if (convertedDeviceId == null) {
                    StringConversionCache.getInstance().setEdgeNodeId(
                            new EdgeNodeDescriptor(convertedGroupId, convertedEdgeNodeId),
                            new EdgeNodeDescriptor(originalGroupId, originalEdgeNodeId)
                    );
                } else {
                    StringConversionCache.getInstance().setDeviceId(
                            new DeviceDescriptor(convertedGroupId, convertedEdgeNodeId, convertedDeviceId),
                            new DeviceDescriptor(originalGroupId, originalEdgeNodeId, originalDeviceId)
                    );
                }
            }
            // topicString, which feeds the log lines and the message context, takes the joined
            // unconverted parts, while the parse below uses the converted array.
            topicString = sb.toString();
        }
        final Topic topic;
        try {
            // A malformed topic is logged and dropped without throwing, unlike handler failures
            // further down.
            topic = TopicUtil.parseTopic(SparkplugUtils.condenseTopic(splitTopic));
        } catch (SparkplugParsingException e) {
            logger.error("Error parsing topic", e);
            return;
        }
        final MessageType type = topic.getType();

        // Decode the payload
        P payload = decodePayload(message.getPayload());
        logger.trace("On topic={}: Incoming payload: {}", topic, payload);

        // Commands go from host to edge node, so one seen here is only logged; since this check
        // comes after decoding, a decode failure still throws.
        if (type.isCommand()) {
            logger.debug("Ignoring outbound command: {}", topicString);
            return;
        }

        // Stays null for NDEATH, which the context then records as -1.
        Long seqNum = null;
        // Every message other than NDEATH must carry a sequence number
        if (!type.equals(MessageType.NDEATH)) {
            // A null payload is tolerated only for NDEATH; any other type is dropped here.
            if (payload == null) {
                logger.error("Invalid payload (null): {}", topicString);
                return;
            }
            seqNum = getCurrentSequenceNumber(payload);
            if (seqNum == null) {
                logger.error("Invalid payload missing sequence number: {}", topicString);
                return;
            }
        }
        setGroupId(topic.getGroupId());
        // Payload size is 0 when the message body is null.
        final MessageContext<P> context = new MessageContext<>(topicString, message.getPayload() == null ? 0 : message.getPayload().length, payload, seqNum == null ? -1L : seqNum);
        logger.debug("Got Sparkplug message: {}", topicString);
        try {
            // Set before the switch so that getSimpleEdgeNodeId and getEdgeNodeDescriptor inside
            // every handler, including the NDEATH warning below, use this message's IDs.
            setEdgeNodeId(topic.getEdgeNodeId());
            switch (type) {
                case NBIRTH:
                    handleNodeBirth(context);
                    break;
                case DBIRTH:
                    handleDeviceBirth(topic.getDeviceId(), context);
                    break;
                case NDEATH:
                    logger.debug("Handling death on topic {} on MQTT Server {}", topicString, engineMqttServerName.getMqttServerName());
                    // -1 is kept when extraction throws, so a death without a bdSeq still reaches
                    // handleNodeDeath.
                    Long bdSeqNum = -1L;
                    try {
                        bdSeqNum = getCurrentBdSequenceNumber(payload);
                    } catch(Exception e) {
                        logger.warn("Sparkplug BD sequence number from {} is missing", getEdgeNodeDescriptor());
                    }
                    // The transmission version is looked up for the topic's node; a non-blank
                    // value turns the bdSeq check on in handleNodeDeath.
                    handleNodeDeath(engineMqttServerName, bdSeqNum, getTransmissionVersion(new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId())));
                    break;
                case DDEATH:
                    handleDeviceDeath(topic.getDeviceId(), context);
                    break;
                case NDATA:
                    // Data messages always pass checkSeq=true so subclasses can run
                    // handleSeqNumberCheck on them.
                    handleNodeData(context, true);
                    break;
                case DDATA:
                    handleDeviceData(topic.getDeviceId(), context, true);
                    break;
                case NRECORD:
                    handleNodeRecord(context);
                    break;
                case DRECORD:
                    handleDeviceRecord(topic.getDeviceId(), context);
                    break;
                // Reached by any message type without a case above.
                default:
                    logger.error("Incorrect Version of Topic Namespace being used with topic {}", topicString);
                    break;
            }
        } catch (Exception e) {
            logger.error("Failed to handle payload on topic: {} with payload={}", topic, payload, e);
            // Any handler failure is logged and rethrown wrapped with INVALID_ARGUMENT, so the
            // caller sees it.
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, e);
        }
    }

    protected Map<Integer, NamespaceConvertRecord> getCharacterConversions() {
        return characterConversions;
    }

    /**
     * Builds the lookup key with StringUtils.join from groupId, "_" and edgeNodeId; returns null
     * when the registry has no entry for that key.
     */
    public SparkplugEdgeNode getEdgeNode(String groupId, String edgeNodeId) {
        SparkplugEdgeNode edgeNode = null;
        String simpleEdgeNodeId = StringUtils.join(new String[]{groupId, "_", edgeNodeId});
        if (edgeNodesAccessor.getEdgeNodes().containsKey(simpleEdgeNodeId)) {
            edgeNode = edgeNodesAccessor.getEdgeNodes().get(simpleEdgeNodeId);
        }
        return edgeNode;
    }

    /**
     * Looks up the node for the current message's IDs and stamps it with the current server and
     * client, which publishCommand(edgeNode, ...) later reads to route commands back the same way.
     */
    protected SparkplugEdgeNode getEdgeNode() {
        SparkplugEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(getSimpleEdgeNodeId());
        if (edgeNode != null) {
            edgeNode.setMqttServerName(getEngineMqttServerName());
            edgeNode.setAssociatedHostAppMqttClientId(getEngineMqttClientId());
        }
        return edgeNode;
    }

    protected abstract P decodePayload(byte[] payloadBytes) throws Exception;

    protected abstract byte[] encodePayload(P payload) throws Exception;

    protected abstract String getTransmissionVersion(EdgeNodeDescriptor edgeNodeDescriptor);

    /**
     * Only called for NDEATH; an exception thrown here is caught and treated as bdSeq -1.
     */
    protected abstract Long getCurrentBdSequenceNumber(P payload) throws Exception;

    /**
     * A null return makes handlePayload drop every message other than NDEATH.
     */
    protected abstract Long getCurrentSequenceNumber(P payload) throws Exception;

    protected abstract void handleNodeBirth(MessageContext<P> context) throws Exception;

    protected abstract void handleDeviceBirth(String deviceId, MessageContext<P> context) throws Exception;

    protected abstract void handleDeviceDeath(String deviceId, MessageContext<P> context) throws Exception;

    /**
     * checkSeq is true on every call from handlePayload; handleSeqNumberCheck is the shared check.
     */
    protected abstract void handleNodeData(MessageContext<P> context, boolean checkSeq) throws Exception;

    protected abstract void handleDeviceData(String deviceId, MessageContext<P> context, boolean checkSeq) throws Exception;

    protected abstract void handleDeviceRecord(String deviceId, MessageContext<P> context) throws Exception;

    protected abstract void handleNodeRecord(MessageContext<P> context) throws Exception;

    /**
     * Marks the current node offline and counts the death only if the node is known, the bdSeq
     * check passes or is off, and the death arrived on the server the node is currently recorded
     * under. The check is on when the setting enables it or the transmission version is non-blank;
     * it then rejects a null bdSeq or one unequal to the node's last birth bdSeq, e.g. birth 3
     * with death 2 is ignored.
     */
    private void handleNodeDeath(MqttServerName mqttServerName, Long bdSeqNum, String transmissionVersion) throws Exception {
        logger.debug("Processing DEATH message from {}", getEdgeNodeId());
        String id = getSimpleEdgeNodeId();
        final SparkplugEdgeNode sparkplugEdgeNode = edgeNodesAccessor.getEdgeNode(id);
        if (sparkplugEdgeNode != null) {
            logger.trace("Found Edge Node {}", id);
            boolean enableBdSeqCheck = (settingsAccessor.isEnableBdSeqChecking() || (transmissionVersion != null && !transmissionVersion.trim().isEmpty()));
            if (enableBdSeqCheck && (bdSeqNum == null || sparkplugEdgeNode.getLastBirthBdSeqNum() != bdSeqNum)) {
                logger.warn("Ignoring LWT message for Edge Node {} on MQTT Server {} - LWT BD sequence number is invalid: expected:{}, got:{}",
                        id, mqttServerName, sparkplugEdgeNode.getLastBirthBdSeqNum(), bdSeqNum
                );
            } else if (!mqttServerName.equals(sparkplugEdgeNode.getMqttServerName())) {
                // Only mark the Edge Node offline if the DEATH arrived on the MQTT Server it is currently connected to
                logger.warn("Ignoring LWT message for Edge Node {} on MQTT Server {} - client not currently connected to that server",
                        id, mqttServerName
                );
            } else {
                logger.info("Handling LWT message for Edge Node {} on MQTT Server {}", id, sparkplugEdgeNode.getMqttServerName());
                sparkplugEdgeNode.incDeathMessageCount();
                sparkplugEdgeNode.setOnline(false);
            }
        } else {
            logger.warn("Received a DEATH message from unknown Edge Node {}", id);
        }
    }

    /**
     * Sends through the server and client stored on the node, then adds the topic's character
     * count plus the encoded length to its transmit counter, e.g. a 40-character topic and a
     * 100-byte payload add 140; on failure only the topic length is added.
     */
    protected void publishCommand(EngineEdgeNode<?, ?> edgeNode, String topic, P payload) {
        int payloadBytesPublished = publishCommand(
                edgeNode.getMqttServerName(),
                edgeNode.getAssociatedHostAppMqttClientId(),
                topic,
                payload
        );
        edgeNode.incTotalBytesXmit(topic.length() + payloadBytesPublished);
    }

    /**
     * Encodes the payload and queues an MqttCmd on the settings accessor; returns the encoded
     * length, or 0 when encoding or queuing throws.
     */
    protected int publishCommand(MqttServerName engineMqttServerName, MqttClientId engineMqttClientId, String topic, P payload) {
        logger.debug("Publishing Command on MQTT Server: {}, Client ID: {}", engineMqttServerName, engineMqttClientId);
        try {
            byte[] encodedPayload = encodePayload(payload);
            final MqttCmd cmd = new MqttCmd(topic, engineMqttServerName, engineMqttClientId, encodedPayload);
            logger.debug("Sparkplug Cmd Topic: {}", topic);
            settingsAccessor.addMqttCmd(cmd);
            return encodedPayload.length;
        } catch (Exception e) {
            logger.warn("Failed to send the command", e);
        }
        return 0;
    }

    protected MqttServerName getEngineMqttServerName() {
        return engineMqttServerName;
    }

    private void setEngineMqttServerName(MqttServerName engineMqttServerName) {
        this.engineMqttServerName = engineMqttServerName;
    }

    protected MqttClientId getEngineMqttClientId() {
        return engineMqttClientId;
    }

    private void setEngineMqttClientId(MqttClientId engineMqttClientId) {
        this.engineMqttClientId = engineMqttClientId;
    }

    protected String getGroupId() {
        return groupId;
    }

    protected void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    protected String getEdgeNodeId() {
        return edgeNodeId;
    }

    protected void setEdgeNodeId(String edgeNodeId) {
        this.edgeNodeId = edgeNodeId;
    }

    protected EdgeNodeDescriptor getEdgeNodeDescriptor() {
        return new EdgeNodeDescriptor(getGroupId(), getEdgeNodeId());
    }

    /**
     * Key used with edgeNodesAccessor.getEdgeNode, built from the group and edge node IDs of the
     * message being handled.
     */
    protected String getSimpleEdgeNodeId() {
        return new EdgeNodeDescriptor(getGroupId(), getEdgeNodeId()).getDescriptorString();
    }

    /**
     * Device key made by joining the edge node descriptor string, "/" and the device ID.
     */
    protected String getSimpleDeviceId(String deviceId) {
        return StringUtils.join(new String[]{
                new EdgeNodeDescriptor(getGroupId(), getEdgeNodeId()).getDescriptorString(),
                "/",
                deviceId
        });
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * Called by handleSeqNumberCheck when it finds a gap in sequence numbers.
     */
    protected abstract void requestRebirth(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugEdgeNode edgeNode);

    /**
     * Accepts a message only if its sequence number is exactly one past the stored one. E.g.
     * stored 10: incoming 11 passes and writes the seq tag, while incoming 13 marks the node
     * offline, requests a rebirth and throws with 11 as the expected value. Stored 255 becomes -1,
     * so 0 passes. With checkSeq false nothing is checked or written.
     */
    protected void handleSeqNumberCheck(SparkplugEdgeNode edgeNode, long incomingSeqNum, boolean checkSeq) throws SequenceNumberException {
        final long storedSeqNum = edgeNode.getMessageSequenceNumber();

        // Sequence numbers wrap around after 255
        long lastSeqNum = (storedSeqNum == 255) ? -1 : storedSeqNum;

        if (checkSeq && incomingSeqNum - lastSeqNum != 1) {
            edgeNode.setOnline(false);

            requestRebirth(getEdgeNodeDescriptor(), edgeNode);
            long expectedSeqNum = lastSeqNum + 1;
            throw new SequenceNumberException(edgeNode.getEdgeNodeDescriptor(), incomingSeqNum, expectedSeqNum);
        }

        // The seq tag is written with Good quality only after the gap check above has passed.
        if (checkSeq) {
            edgeNode.updateTag("seq", incomingSeqNum, QualityCode.Good, true);
        }
    }

    protected EngineSettingsAccessor getSettingsAccessor() {
        return settingsAccessor;
    }

    protected EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> getEdgeNodesAccessor() {
        return edgeNodesAccessor;
    }
}
