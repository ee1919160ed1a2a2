/*
 * Receives alarm lifecycle callbacks from the gateway and forwards each event as a Sparkplug
 * metric through every registered Agent. Each callback chooses an event type and a timestamp and
 * calls handleEvent. For each agent, handleEvent resolves the alarm's tag path to Sparkplug info,
 * finds the matching edge node, and then, while holding that node's tag event lock, adjusts the
 * acknowledging user and pushes the metric to a device or to the node itself. Agents are kept in a
 * concurrent map by name through addAgent and removeAgent. Events that arrive while the map is
 * empty are dropped.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.gateway.agent.TagPathInfo;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.util.AlarmUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.alarming.AlarmEvent;
import com.inductiveautomation.ignition.common.alarming.AlarmListener;
import com.inductiveautomation.ignition.common.alarming.AlarmState;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.Metric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAlarmListener implements AlarmListener {

    private static Logger logger = LoggerFactory.getLogger(AgentAlarmListener.class.getName());

    private GatewayContext gatewayContext;
    /**
     * Keyed by Agent.getName(), so adding a second agent with the same name replaces the first.
     */
    private Map<String, Agent> agentMap;

    AgentAlarmListener(GatewayContext gatewayContext) {
        agentMap = new ConcurrentHashMap<>();
        this.gatewayContext = gatewayContext;
    }

    @Override
    public void onAcknowledge(AlarmEvent event) {
        logger.debug("onAcknowledge: {}", event);
        handleEvent(AlarmEventType.Ackowledge, event, event.getAckData().getTimestamp());
    }

    @Override
    public void onActive(AlarmEvent event) {
        logger.debug("onActive: {}", event);
        handleEvent(AlarmEventType.Active, event, event.getActiveData().getTimestamp());
    }

    @Override
    public void onClear(AlarmEvent event) {
        logger.debug("onClear: {}", event);
        handleEvent(AlarmEventType.Clear, event, event.getClearedData().getTimestamp());
    }

    @Override
    public void onShelved(AlarmEvent event) {
        logger.debug("onShelved: {}", event);
        // Shelving reads no event timestamp here, so the current wall-clock time is used instead.
        handleEvent(AlarmEventType.Shelved, event, new Date().getTime());
    }

    private void handleEvent(AlarmEventType alarmEventType, AlarmEvent event, long timestamp) {

        // Returns before logging or resolving anything, so no work is done while no agent is
        // registered.
        if (agentMap.isEmpty()) {
            logger.trace("Ignoring Alarm event {} {}, no listening agents", event.getName(), timestamp);
            return;
        }

        logEvent(alarmEventType, event);

        // Iterates over a copy of the keys so that agents can be added or removed concurrently. An
        // agent removed after the copy was taken comes back as null and is skipped.
        Set<String> agentNames = new HashSet<>(agentMap.keySet());
        for (String agentName : agentNames) {
            Agent agent = agentMap.get(agentName);
            if (agent == null) {
                continue;
            }

            // The try sits inside the loop, so a failure for one agent is logged and the remaining
            // agents still receive the event.
            try {
                TagPath tagPath = AlarmUtils.getTagPath(event);
                logger.debug("Handling alarm event on path : {} with alarmEvent.class={}", tagPath, event.getClass());
                TagPathInfo tagPathInfo = agent.getTagPathInfo(tagPath);
                String path = TagUtils.getProcessedPath(tagPathInfo.getEventTagPath());

                SparkplugTagInfo sparkplugTagInfo = agent.getInfo(path, false);

                if (sparkplugTagInfo.getEdgeNodeDescriptor() != null) {

                    AgentEdgeNode agentEdgeNode = agent.getAgentEdgeNode(sparkplugTagInfo.getEdgeNodeDescriptor());
                    if (agentEdgeNode != null) {
                        // Holding the edge node's tag event lock serialises this alarm push with
                        // other tag-event work that synchronises on the same lock.
                        synchronized (agentEdgeNode.getTagEventLock()) {

                            // Check whether this is a remote ack or not
                            PropertyValue propValToSet = null;
                            // The ack user is only rewritten for active, acknowledged alarms that
                            // carry ack data. A user whose text contains "@" is left unchanged.
                            // Otherwise "@" and this gateway's system name are appended; for
                            // example, admin on a gateway named GW1 becomes admin@GW1. The ack
                            // data of the shared event is modified in place, so agents later in
                            // the loop see the "@" form and leave it unchanged.
                            if (event.getAckData() != null && event.getState() == AlarmState.ActiveAcked) {
                                for (PropertyValue propVal : event.getAckData().getValues()) {
                                    if ("ackUser".equals(propVal.getProperty().getName())) {
                                        QualifiedPath ackUser = (QualifiedPath) propVal.getValue();
                                        boolean remoteAck = ackUser.toString().contains("@");
                                        propValToSet = remoteAck ? PropertyValue.of(propVal.getProperty(), ackUser) : PropertyValue.of(propVal.getProperty(), QualifiedPath.parse(StringUtils.join(new String[]{ackUser.toString(), "@", gatewayContext.getSystemPropertiesManager().getSystemName()})));
                                        break;
                                    }
                                }
                                if (propValToSet != null) {
                                    event.getAckData().set(propValToSet);
                                }
                            }

                            Metric metric = AlarmUtils.alarmEventToMetric(gatewayContext, sparkplugTagInfo.getSparkplugDescriptor(), sparkplugTagInfo.getMetricName(), timestamp, alarmEventType, event, false);
                            logger.debug("Pushing alarm event to {} on metric_name={} with event={}", sparkplugTagInfo.getSparkplugDescriptor(), metric.getName(), metric.getValue());

                            // A non-empty device id sends the metric as a device metric; a null or
                            // empty id sends it as a node metric.
                            if (sparkplugTagInfo.getDeviceId() != null && !sparkplugTagInfo.getDeviceId().isEmpty()) {
                                // Push the alarm metric
                                agentEdgeNode.pushDeviceMetric(sparkplugTagInfo.getDeviceId(), metric);
                            } else {
                                // Push the alarm metric out
                                agentEdgeNode.pushNodeMetric(metric);
                            }
                        }
                    } else {
                        logger.error("Failed to find the Agent Edge Node associated with the alarm path: {}", tagPath);
                    }
                } else {
                    logger.error("Failed to find Edge Node Descriptor associated with the alarm path: {}", tagPath);
                }
            } catch (Exception e) {
                logger.error("Failed to handle the event", e);
            }
        }
    }

    public void removeAgent(String name) {
        agentMap.remove(name);
    }

    public Agent getAgent(String name) {
        return agentMap.get(name);
    }

    public void addAgent(Agent agent) {
        agentMap.put(agent.getName(), agent);
    }

    private void logEvent(AlarmEventType alarmEventType, AlarmEvent event) {
        // Everything is guarded by the debug check, so none of these getters run when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Got {} event: {}", alarmEventType, event);
            Collection<Property<?>> props = event.getProperties();
            if (props != null) {
                for (Property<?> prop : props) {
                    logger.debug("Prop: {}", prop);
                }
            } else {
                logger.debug("Props is null");
            }
            logger.debug("getDisplayPathOrSource: {}", event.getDisplayPathOrSource());
            logger.debug("getLabel: {}", event.getLabel());
            logger.debug("getName: {}", event.getName());
            logger.debug("getNotes: {}", event.getNotes());

            logger.debug("getAckData: {}", event.getAckData());
            logger.debug("getActiveData: {}", event.getActiveData());
            if (event.getActiveData() != null) {
                logger.debug("getActiveData - Extension: {}", event.getActiveData().getExtension());

                Collection<Property<?>> activeDataProps = event.getActiveData().getProperties();
                if (activeDataProps != null) {
                    for (Property<?> activeDataProp : activeDataProps) {
                        logger.debug("ActiveData Prop: {}", activeDataProp);
                    }
                } else {
                    logger.debug("ActiveData Props is NULL");
                }
            }
            logger.debug("getClearedData: {}", event.getClearedData());

            logger.debug("getCount: {}", event.getCount());
            logger.debug("getDisplayPath: {}", event.getDisplayPath());

            logger.debug("getExtension: {}", event.getExtension());

            logger.debug("getId: {}", event.getId());
            logger.debug("getLastEventState: {}", event.getLastEventState());

            logger.debug("getPriority: {}", event.getPriority());
            logger.debug("source: {}", event.getSource());
            logger.debug("getState: {}", event.getState());

            if (event.getValues() != null) {
                for (PropertyValue value : event.getValues()) {
                    logger.debug("getValues - value - {}: {}", value.getProperty().getName(), value.getValue());
                }
            }
        }
    }
}
