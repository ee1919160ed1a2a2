/*
 * Periodically republishes the current value of every mapped tag as Sparkplug B data. run walks
 * groupMap from group to edge node to device. For each tag provider in a node's or device's
 * provider tag path map, it reads current values through TagUtils and hands them to pushPayload.
 * pushPayload builds one payload per provider and sends it through the shared AgentEventHandler
 * with the configured push policy and set name. Node metrics go out as NDATA and device metrics as
 * DDATA, both under the node's group and edge node ids. Each map is read while its owner's
 * provider tag path map lock is held, and the node's lock is released before its devices are
 * visited.
 */
package com.valsaria.mqtt.common.gateway.agent.periodic;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.mqtt.common.gateway.agent.AgentDevice;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.gateway.agent.AgentEventHandler;
import com.valsaria.mqtt.common.gateway.agent.AgentGroup;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run is a full pass over the groups and keeps no state between runs apart from the final
 * fields, so a scheduler can invoke it repeatedly.
 */
public class PeriodicPusher implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(PeriodicPusher.class.getName());

    private final GatewayContext gatewayContext;
    private final AgentEventHandler agentEventHandler;
    /**
     * Groups keyed by string; when null, run does nothing.
     */
    private final Map<String, AgentGroup> groupMap;
    private final PushPolicy pushPolicy;
    private final String setName;
    /**
     * convertUdts and optimizeUdts only matter in pushPayload: if either is true, every entry is
     * published as a plain metric, and only when both are false are UDT instances sent as UDT
     * metrics and their members dropped.
     */
    private final boolean convertUdts;
    private final boolean optimizeUdts;

    public PeriodicPusher(GatewayContext gatewayContext, AgentEventHandler agentEventHandler, Map<String, AgentGroup> groupMap,
                          PushPolicy pushPolicy, String setName, boolean convertUdts, boolean optimizeUdts) {
        this.gatewayContext = gatewayContext;
        this.agentEventHandler = agentEventHandler;
        this.groupMap = groupMap;
        this.pushPolicy = pushPolicy;
        this.setName = setName;
        this.convertUdts = convertUdts;
        this.optimizeUdts = optimizeUdts;
    }

    @Override
    public void run() {
        logger.trace("Periodic Push Executing");

        if (groupMap != null) {
            // For each Group
            for (AgentGroup agentGroup : groupMap.values()) {
                logger.trace("Found Group: {}", agentGroup.getGroupId());

                // For each Edge Node
                Map<String, AgentEdgeNode> edgeNodeMap = agentGroup.getNodeMap();
                if (edgeNodeMap != null) {
                    for (AgentEdgeNode agentEdgeNode : edgeNodeMap.values()) {
                        logger.trace("\tFound Edge Node: {}", agentEdgeNode.getEdgeNodeDescriptor());

                        // Extract the Edge Node's Tag Paths
                        synchronized (agentEdgeNode.getProviderTagPathMapLock()) {
                            Map<String, Map<TagPath, MetricContext>> edgeNodeTagPathMap = agentEdgeNode.getProviderTagPathMap();
                            logger.trace("\t\tEdge Node TagPathMap: {}", edgeNodeTagPathMap);
                            if (edgeNodeTagPathMap != null && edgeNodeTagPathMap.keySet() != null) {
                                for (String tagProvider : edgeNodeTagPathMap.keySet()) {
                                    // A provider with a null or empty path map is skipped, so no
                                    // NDATA message is built for it.
                                    if (edgeNodeTagPathMap.get(tagProvider) != null && edgeNodeTagPathMap.get(tagProvider).size() > 0) {
                                        // Both lists are copied from the same inner map under the
                                        // lock; pushPayload pairs tagPathList, metricContextList
                                        // and qualifiedValues by index, so index i in each must
                                        // describe the same tag.
                                        ArrayList<TagPath> tagPathList = new ArrayList<>(edgeNodeTagPathMap.get(tagProvider).keySet());
                                        ArrayList<MetricContext> metricContextList = new ArrayList<>(edgeNodeTagPathMap.get(tagProvider).values());

                                        // Fetch the current Tag values (this will contain current values and timestamp)
                                        List<QualifiedValue> qualifiedValues = TagUtils.getTagValues(gatewayContext, tagProvider, tagPathList);

                                        // Publish update
                                        Topic topic = new Topic("spBv1.0",
                                                agentEdgeNode.getEdgeNodeDescriptor().getGroupId(),
                                                agentEdgeNode.getEdgeNodeDescriptor().getEdgeNodeId(),
                                                MessageType.NDATA);
                                        // The edge node is passed twice: once as the publisher
                                        // that builds metrics and supplies the agent name, and
                                        // once as the MetricManager that decides UDT handling for
                                        // its own metrics.
                                        pushPayload(agentEdgeNode, topic, tagPathList, metricContextList, qualifiedValues, agentEdgeNode);
                                    }
                                }
                            }
                        }

                        // For each device
                        Map<String, AgentDevice> deviceMap = agentEdgeNode.getDevices();
                        // Devices are visited after the node's lock is released, and each device
                        // has its own lock, so the node snapshot and the device snapshots are not
                        // taken as one atomic step.
                        if (deviceMap != null) {
                            for (AgentDevice agentDevice : deviceMap.values()) {
                                logger.trace("\t\t\tFound Device: {}", agentDevice.getDeviceId());

                                // Extract the Device's Tag Paths
                                synchronized (agentDevice.getProviderTagPathMapLock()) {
                                    Map<String, Map<TagPath, MetricContext>> deviceTagPathMap = agentDevice.getProviderTagPathMap();
                                    logger.trace("\t\t\tDevice TagPathMap: {}", deviceTagPathMap);
                                    if (deviceTagPathMap != null && deviceTagPathMap.keySet() != null) {
                                        for (String tagProvider : deviceTagPathMap.keySet()) {
                                            if (deviceTagPathMap.get(tagProvider) != null && deviceTagPathMap.get(tagProvider).size() > 0) {
                                                ArrayList<TagPath> tagPathList = new ArrayList<>(deviceTagPathMap.get(tagProvider).keySet());
                                                ArrayList<MetricContext> metricContextList = new ArrayList<>(deviceTagPathMap.get(tagProvider).values());

                                                // Fetch the current Tag values (this will contain current values and timestamp)
                                                List<QualifiedValue> qualifiedValues = TagUtils.getTagValues(gatewayContext, tagProvider, tagPathList);

                                                // Publish update
                                                Topic topic = new Topic("spBv1.0",
                                                        agentEdgeNode.getEdgeNodeDescriptor().getGroupId(),
                                                        agentEdgeNode.getEdgeNodeDescriptor().getEdgeNodeId(),
                                                        agentDevice.getDeviceId(),
                                                        MessageType.DDATA);
                                                // Here the device is the MetricManager, while the
                                                // edge node still builds the metrics and supplies
                                                // the agent name.
                                                pushPayload(agentEdgeNode, topic, tagPathList, metricContextList, qualifiedValues, agentDevice);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one Sparkplug B payload from the parallel lists and publishes it; a failure on one
     * tag is logged and that tag is left out, so the remaining tags still go out.
     */
    private void pushPayload(AgentEdgeNode agentEdgeNode, Topic topic, ArrayList<TagPath> tagPathList,
                             ArrayList<MetricContext> metricContextList, List<QualifiedValue> qualifiedValues, MetricManager metricManager) {
        // Create a payload builder
        SparkplugBPayload.SparkplugBPayloadBuilder payloadBuilder = new SparkplugBPayload.SparkplugBPayloadBuilder();

        // Add metrics to the payload for each of the tags
        for (int i = 0; i < tagPathList.size(); i++) {
            // The try covers a single entry: if qualifiedValues is shorter than tagPathList,
            // get(i) throws, and only that entry is logged and skipped.
            try {
                // Extract values
                TagPath tagPath = tagPathList.get(i);
                MetricContext metricContext = metricContextList.get(i);
                QualifiedValue qv = qualifiedValues.get(i);

                // Add the metric depending on what we find and what settings we have
                if (!convertUdts && !optimizeUdts) {
                    if (metricManager.isUdtInstance(metricContext.getMetricName())) {
                        // Make sure we're always pushing the UDT reference if it's a UDT instance
                        logger.trace("Adding UDT instance to payload: {}", metricContext.getMetricName());
                        // The UDT metric is built from the instance reference the MetricManager
                        // holds for this metric name, together with the tag path at the same
                        // index.
                        payloadBuilder.addMetric(agentEdgeNode.getUdtMetric(metricManager,
                                metricManager.getUdtInstanceRef(metricContext.getMetricName()), tagPathList.get(i),
                                metricContext.getMetricName(), null, true));
                    } else if (metricManager.isUdtInstanceMember(metricContext.getMetricName())) {
                        // Make sure we're not adding instance members
                        logger.trace("Found UDT instance member - ignoring: {}", metricContext.getMetricName());
                    } else {
                        // Always add this metric because it isn't a UDT
                        logger.trace("Adding Tag to Payload: {}->{}", tagPath, qv);
                        // Plain metrics use the Ignition data type mapped from the metric's
                        // Sparkplug data type, and the freshly read qualified value.
                        payloadBuilder.addMetric(agentEdgeNode.getMetric(metricContext.getMetricName(),
                                SparkplugUtils.toIgnitionDataType(metricContext.getMetricDataType(), null),
                                qv, metricManager));
                    }
                } else {
                    // Always add a metric when we're not handling UDTs as UDTs
                    logger.trace("Adding Tag to Payload: {}->{}", tagPath, qv);
                    payloadBuilder.addMetric(agentEdgeNode.getMetric(metricContext.getMetricName(),
                            SparkplugUtils.toIgnitionDataType(metricContext.getMetricDataType(), null),
                            qv, metricManager));
                }
            } catch (Exception e) {
                logger.error("Failed to add metric for path {}", tagPathList.get(i), e);
            }
        }
        // No emptiness check is made here, so a provider whose entries were all skipped still
        // produces and sends a payload with no metrics.
        SparkplugBPayload payload = payloadBuilder.createPayload();

        // Publish the data
        try {
            logger.debug("Pushing Message on topic: {}", topic);
            // The payload timestamp is the send time, not the time the values were read.
            payload.setTimestamp(new Date());
            // handleEvent publishes under the agent's name with the configured policy and set
            // name; onData then receives the same payload, and it is skipped if handleEvent
            // throws.
            agentEventHandler.handleEvent(agentEdgeNode.getAgent().getName(), topic, payload, pushPolicy, setName);
            agentEventHandler.onData(topic, payload);
        } catch (Exception e) {
            logger.error("Failed to push message", e);
            if (payload == null) {
                logger.error("Payload is null");
            }
        } finally {
            logger.trace("Completed push on topic {}", topic);
        }
    }
}
