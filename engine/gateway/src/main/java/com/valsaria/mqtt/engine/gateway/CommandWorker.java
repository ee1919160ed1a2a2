/*
 * Forwards one queued Sparkplug command to a target MQTT client after applying the configured
 * blocking rules. run() reads the message type from the third topic segment. A blocked node
 * command passes only when handleRebirth leaves a rebirth metric in it or the payload carries a
 * filePublishing property. A blocked device command passes only in the latter case. publishCommand
 * then calls handleCharacterConversion to map the topic and metric names back to their original
 * form before publishing. Both rewriting steps replace the cmd field, so each later step reads the
 * rewritten command.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.util.StringConversionCache;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.tahu.message.PayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.util.TopicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandWorker implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(CommandWorker.class.getName());

    /**
     * The node and device blocking flags are set once in the constructor, and blockAllCmds
     * overrides both in run().
     */
    private boolean blockNodeCmds;
    private boolean blockDeviceCmds;
    private final boolean blockAllCmds;
    /**
     * When true, a rebirth metric is stripped like any other, so handleRebirth reports false and a
     * blocked NCMD goes out only as a file publishing ack.
     */
    private final boolean blockAutoRebirth;
    private CirrusClient targetClient;
    /**
     * Replaced rather than changed in place by handleRebirth and handleCharacterConversion; each
     * new MqttCmd carries over the server name, client id, QoS and retained flag.
     */
    private MqttCmd cmd;
    private EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodesAccessor;
    /**
     * Only checked for null or emptiness; the name mappings themselves are read from the
     * StringConversionCache singleton.
     */
    private final Map<Integer, NamespaceConvertRecord> characterConversions;

    public CommandWorker(boolean blockNodeCmds, boolean blockDeviceCmds, boolean blockAllCmds, boolean blockAutoRebirth, CirrusClient targetClient, MqttCmd cmd,
                         EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodesAccessor, Map<Integer, NamespaceConvertRecord> characterConversions) {
        this.blockNodeCmds = blockNodeCmds;
        this.blockDeviceCmds = blockDeviceCmds;
        this.blockAllCmds  = blockAllCmds;
        this.blockAutoRebirth = blockAutoRebirth;
        this.targetClient = targetClient;
        this.cmd = cmd;
        this.edgeNodesAccessor = edgeNodesAccessor;
        this.characterConversions = characterConversions;
    }

    @Override
    public void run() {
        try {
            if (blockAllCmds) {
                logger.debug("Configured to block all commands - not sending cmd: {}", cmd.getTopic());
            } else {
                logger.debug("Executing command on {}", cmd.getTopic());
                // A topic such as spBv1.0/G1/NCMD/E1 splits into four parts, with the group at
                // index 1, the message type at index 2 and the edge node at index 3; a DCMD adds
                // the device at index 4.
                String[] splitTopic = TopicUtil.getSplitTopic(cmd.getTopic());
                // handleRebirth runs before isFilePublishAckCommand. When it succeeds it has
                // already swapped in the stripped payload. When it returns false, cmd is
                // untouched, so the ack check decodes the original bytes.
                if (blockNodeCmds && splitTopic.length > 2 && splitTopic[2] != null && splitTopic[2].equals("NCMD")) {
                    // Blocked node commands are only published if they carry a rebirth (other metrics
                    // are stripped) or a file publishing ack.
                    if (handleRebirth(splitTopic) || isFilePublishAckCommand()) {
                        publishCommand(splitTopic);
                    } else {
                        logger.warn("This Gateway Instance is not enabled to publish node level commands. Edit MQTT Engine to enable +/+/NCMD/# publishes if required.");
                    }
                } else if (blockDeviceCmds && splitTopic.length > 2 && splitTopic[2] != null && splitTopic[2].equals("DCMD")) {
                	if (isFilePublishAckCommand()) {
                        publishCommand(splitTopic);
                	} else {
                        logger.warn("This Gateway Instance is not enabled to publish device level commands. Edit MQTT Engine to enable +/+/DCMD/# publishes if required.");
                	}
                } else {
                    // Unblocked command types, and any topic whose third segment is neither NCMD
                    // nor DCMD, are published with only character conversion applied.
                    publishCommand(splitTopic);
                }
            }
        } catch (Exception e) {
            // Decode failures and other exceptions from the checks end here, so a malformed
            // command is logged and dropped instead of reaching the thread that runs the worker.
            logger.error("Failed to execute the pending outgoing command on {}", cmd.getTopic(), e);
        }
    }

    /**
     * Decodes the payload and returns true at the first metric with a property whose name starts
     * with filePublishing. Metrics without a property set are skipped, and an empty metric list
     * gives false.
     */
    private boolean isFilePublishAckCommand() throws Exception {
    	// check to see for file publishing ack control command
		boolean isFilePublishAck = false;
		SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
		SparkplugBPayload payload = decoder.buildFromByteArray(cmd.getPayload(), null);

		for (Metric metric : payload.getMetrics()) {
			PropertySet properties = metric.getProperties();
			if (properties == null) {
				continue;
			}
			
			for (String propertyName : properties.keySet()) {
				if (propertyName.startsWith("filePublishing")) {
					isFilePublishAck = true;
					break;
				}
			}
			
			// The inner break only leaves the property loop, so this check is what also ends the
			// metric loop.
			if (isFilePublishAck) {
				break;
			}
		}
		
		return isFilePublishAck;
	}

	/**
	 * Removes every metric that is not the rebirth control from the decoded payload and reports
	 * whether a rebirth survived. Only in that case is cmd replaced with the re-encoded, stripped
	 * payload; otherwise cmd keeps its original bytes.
	 */
	private boolean handleRebirth(String[] splitTopic) throws Exception {
        // we need to know if the cmd is a rebirth
        boolean isRebirth = false;

        SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
        SparkplugBPayload payload = decoder.buildFromByteArray(cmd.getPayload(), null);

        Iterator<Metric> iterator = payload.getMetrics().iterator();

        while (iterator.hasNext()) {
            Metric metric = iterator.next();
            String metricName = metric.getName();
            // A metric sent by alias has no name, so the name is recovered from the edge node's
            // tag provider, first looked up by a key such as G1/E1.
            if (metricName == null || metricName.trim().isEmpty()) {
                Alias<Long> alias = new Alias<>(metric.getAlias());
                SparkplugEdgeNode sparkplugEdgeNode = edgeNodesAccessor.getEdgeNode(StringUtils.join(new String[] {splitTopic[1], "/", splitTopic[3]}));
                metricName = sparkplugEdgeNode != null ? sparkplugEdgeNode.getEngineTagProvider().getMetricName(alias) : null;
                logger.debug("Getting metric name from alias {}", metricName);
            }

            // If that lookup failed, the edge node map is tried with the key G1_E1 instead. When
            // no edge node or name is found, the loop continues before the removal step, so such a
            // metric stays in the payload.
            if (metricName == null || metricName.trim().isEmpty()) {
                Alias<Long> alias = new Alias<>(metric.getAlias());
                SparkplugEdgeNode sparkplugEdgeNode = edgeNodesAccessor.getEdgeNodes().get(StringUtils.join(new String[] {splitTopic[1], "_", splitTopic[3]}));
                if (sparkplugEdgeNode == null) {
                    logger.debug("Got null metric name for edge node {}", StringUtils.join(new String[] {splitTopic[1], "_", splitTopic[3]}));
                    continue;
                }

                metricName = sparkplugEdgeNode.getEngineTagProvider().getMetricName(alias);
                if (metricName == null || metricName.trim().isEmpty()) {
                    continue;
                }

                logger.debug("Got metric name from alias {}", metricName);
            }

            // we only remove rebirth if this flag is true
            if ("Node Control/Rebirth".equals(metricName) && !blockAutoRebirth) {
                logger.debug("This is a Rebirth metric - leaving in the payload");
                isRebirth = true;
                continue;
            }
            // Removal goes through the iterator so the payload's metric list can change while it
            // is walked.
            iterator.remove();
        }

        if (isRebirth) {
            // construct a new payload
            SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
            byte[] payloadBytes = encoder.getBytes(payload, false);
            cmd = new MqttCmd(cmd.getTopic(), cmd.getMqttServerName(), cmd.getMqttClientId(), payloadBytes, cmd.getQos(), cmd.getRetained());
            return true;
        }
        return false;
    }

    /**
     * Publishes only when a target client exists and reports itself connected; otherwise the
     * command is logged and dropped with no retry. Character conversion runs first, so the client
     * receives the rewritten topic and payload.
     */
    private void publishCommand(String[] splitTopic) {
        try {
            if (targetClient != null && targetClient.isConnected()) {
                // Perform any configured character conversions on the topic or metrics
                handleCharacterConversion(splitTopic);

                logger.debug("Publishing command on topic: {}", cmd.getTopic());
                // publish the command over the client
                targetClient.publish(cmd.getTopic(), cmd.getPayload(), cmd.getQos(), cmd.getRetained());
            } else {
                logger.error("Unable to publish message on topic {}, client is offline", cmd.getTopic());
            }

        } catch (Exception e) {
            logger.error("Error publishing Target Command with Client Id={} and on topic={}", cmd.getMqttClientId(), cmd.getTopic(), e);
        }
    }

    /**
     * Maps converted Sparkplug ids and metric names back to their originals through
     * StringConversionCache, and returns at once when no conversions are configured.
     */
    private void handleCharacterConversion(String[] splitTopic) throws Exception {
        if (characterConversions == null || characterConversions.isEmpty()) {
            return;
        }

        // First we need to determine if this is a NCMD or DCMD
        SparkplugDescriptor convertedSparkplugDescriptor = null;
        String adjustedTopic = null;
        // Only a four-part NCMD or a five-part DCMD is converted; any other shape returns before
        // the payload is decoded and leaves cmd unchanged.
        if (splitTopic.length == 4 && "NCMD".equals(splitTopic[2])) {
            convertedSparkplugDescriptor = new EdgeNodeDescriptor(splitTopic[1], splitTopic[3]);
            logger.debug("Using converted Sparkplug ID of {} to find the original topic for the NCMD", convertedSparkplugDescriptor);
            EdgeNodeDescriptor originalEdgeNodeDescriptor = StringConversionCache.getInstance().getEdgeNodeId((EdgeNodeDescriptor) convertedSparkplugDescriptor);
            // The original id is used only when every part is non-null; otherwise the topic is
            // rebuilt from the split parts. Either way the adjusted topic starts with spBv1.0.
            if (originalEdgeNodeDescriptor != null && originalEdgeNodeDescriptor.getGroupId() != null && originalEdgeNodeDescriptor.getEdgeNodeId() != null) {
                adjustedTopic = new Topic("spBv1.0", originalEdgeNodeDescriptor.getGroupId(), originalEdgeNodeDescriptor.getEdgeNodeId(), MessageType.NCMD).toString();
                logger.debug("Converted NCMD topic after applying character conversions: {}", adjustedTopic);
            } else {
                logger.trace("Not adjusting NCMD topic for {}", convertedSparkplugDescriptor);
                adjustedTopic = new Topic("spBv1.0", splitTopic[1], splitTopic[3], MessageType.NCMD).toString();
            }
        } else if (splitTopic.length == 5 && "DCMD".equals(splitTopic[2])) {
            convertedSparkplugDescriptor = new DeviceDescriptor(splitTopic[1], splitTopic[3], splitTopic[4]);
            logger.debug("Using converted Sparkplug ID of {} to find the original topic for the DCMD", convertedSparkplugDescriptor);
            DeviceDescriptor originalDeviceDescriptor = StringConversionCache.getInstance().getDeviceId((DeviceDescriptor) convertedSparkplugDescriptor);
            if (originalDeviceDescriptor != null && originalDeviceDescriptor.getGroupId() != null && originalDeviceDescriptor.getEdgeNodeId() != null && originalDeviceDescriptor.getDeviceId() != null) {
                adjustedTopic = new Topic("spBv1.0", originalDeviceDescriptor.getGroupId(), originalDeviceDescriptor.getEdgeNodeId(), originalDeviceDescriptor.getDeviceId(), MessageType.DCMD).toString();
                logger.debug("Converted DCMD topic after applying character conversions: {}", adjustedTopic);
            } else {
                logger.trace("Not adjusting DCMD topic for {}", convertedSparkplugDescriptor);
                adjustedTopic = new Topic("spBv1.0", splitTopic[1], splitTopic[3], splitTopic[4], MessageType.DCMD).toString();
            }
        } else {
            logger.trace("Ignoring non-cmd message on {}", Arrays.toString(splitTopic));
            return;
        }

        // Now adjust the metric names
        SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
        SparkplugBPayload payload = decoder.buildFromByteArray(cmd.getPayload(), null);

        Iterator<Metric> iterator = payload.getMetrics().iterator();
        // Timestamp, sequence, uuid and body are copied, so the rebuilt payload differs from the
        // received one only in metric names.
        SparkplugBPayload.SparkplugBPayloadBuilder adjustedPayloadBuilder = new SparkplugBPayload.SparkplugBPayloadBuilder()
                .setTimestamp(payload.getTimestamp())
                .setSeq(payload.getSeq())
                .setUuid(payload.getUuid())
                .setBody(payload.getBody());
        while (iterator.hasNext()) {
            Metric metric = iterator.next();
            // A null result means no conversion is recorded for this name, and the metric keeps
            // the name it arrived with.
            String adjustedMetricName = StringConversionCache.getInstance().getOriginalMetricName(convertedSparkplugDescriptor, metric.getName());
            if (adjustedMetricName != null) {
                logger.debug("Adjusted metric name from {} to {} based on character conversions", metric.getName(), adjustedMetricName);
                metric.setName(adjustedMetricName);
            }
            adjustedPayloadBuilder.addMetric(metric);
        }

        // construct a new payload
        SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
        byte[] adjustedPayloadBytes = encoder.getBytes(adjustedPayloadBuilder.createPayload(), false);
        // The new cmd carries the adjusted topic, which publishCommand reads right after this
        // method returns.
        cmd = new MqttCmd(adjustedTopic, cmd.getMqttServerName(), cmd.getMqttClientId(), adjustedPayloadBytes, cmd.getQos(), cmd.getRetained());
    }

}
