/*
 * Delay task for one device. When it fires, it publishes that device's accumulated metrics as
 * DDATA on a topic built from the namespace, the edge node's group and edge node ids, and the
 * device id, and it takes its pending push from the edge node's pending device pushes by device
 * id.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.model.PushPolicy;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicePushDelayTask extends PushDelayTask {
    private static Logger logger = LoggerFactory.getLogger(DevicePushDelayTask.class.getName());

    private final String deviceId;

    public DevicePushDelayTask(Object pendingPushLock, Agent agent, AgentEdgeNode agentEdgeNode, String setName,
                               PushPolicy pushPolicy, EdgeNodeDescriptor edgeNodeDescriptor, String namespace, String deviceId) {
        super(pendingPushLock, agent, agentEdgeNode, setName, pushPolicy, edgeNodeDescriptor, namespace);
        this.deviceId = deviceId;
    }

    @Override
    protected Topic getTopic() {
        return new Topic(getNamespace(), getEdgeNodeDescriptor().getGroupId(), getEdgeNodeDescriptor().getEdgeNodeId(), deviceId, MessageType.DDATA);
    }

    @Override
    protected PendingPush getPendingPush() {
        // Called by PushDelayTask while it holds the pending push lock, so the lookup by device id
        // through removePendingTask cannot interleave with other holders of that lock.
        return getAgentEdgeNode().getPendingDevicePushes().removePendingTask(deviceId);
    }
}
