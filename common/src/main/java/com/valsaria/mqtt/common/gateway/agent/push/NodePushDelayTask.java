/*
 * Delay task for an edge node's own metrics. When it fires, it publishes them as NDATA on the
 * namespace, group and edge node topic, taking the node's single pending node push and clearing
 * that slot.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.model.PushPolicy;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Topic;

public class NodePushDelayTask extends PushDelayTask {
    /**
     * The same edge node instance given to the superclass, kept here to reach the pending node
     * push slot.
     */
    private final AgentEdgeNode agentEdgeNode;

    public NodePushDelayTask(Object pendingPushLock, Agent agent, AgentEdgeNode agentEdgeNode, String setName,
                             PushPolicy pushPolicy, EdgeNodeDescriptor edgeNodeDescriptor, String namespace) {
        super(pendingPushLock, agent, agentEdgeNode, setName, pushPolicy, edgeNodeDescriptor, namespace);
        this.agentEdgeNode = agentEdgeNode;
    }

    @Override
    protected Topic getTopic() {
        return new Topic(getNamespace(), getEdgeNodeDescriptor().getGroupId(), getEdgeNodeDescriptor().getEdgeNodeId(), MessageType.NDATA);
    }

    @Override
    protected PendingPush getPendingPush() {
        // The caller holds the pending push lock, so reading and clearing form one step for other
        // holders of that lock; the next node change therefore finds the slot empty and starts a
        // new pending push.
        PendingPush pendingPush = agentEdgeNode.getPendingNodePush();
        agentEdgeNode.setPendingNodePushNull();
        return pendingPush;
    }
}
