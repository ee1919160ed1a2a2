/*
 * Pending NDATA push for an edge node. It creates its NodePushDelayTask and a dedicated named
 * Timer, records the timer, then schedules the task to fire once after pacingPeriod milliseconds.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.model.PushPolicy;

import java.util.Timer;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

public class PendingNodePush extends PendingPush {
    private final EdgeNodeDescriptor edgeNodeDescriptor;

    public PendingNodePush(Object pendingPushLock, Agent agent, AgentEdgeNode agentEdgeNode, String setName,
                           PushPolicy pushPolicy, EdgeNodeDescriptor edgeNodeDescriptor, String namespace, long pacingPeriod) {
        super(new NodePushDelayTask(pendingPushLock, agent, agentEdgeNode, setName, pushPolicy, edgeNodeDescriptor, namespace));

        this.edgeNodeDescriptor = edgeNodeDescriptor;
        // The timer thread's name is built from a prefix, the edge node descriptor and the
        // creation time in milliseconds.
        String timerName = StringUtils.join(new Object[]{"PNP-", edgeNodeDescriptor, System.currentTimeMillis()});
        Timer timer = new Timer(timerName);

        // The timer is recorded before scheduling so that cancel and force find it even if the
        // task fires at once.
        setTimer(timer);
        timer.schedule(getTask(), pacingPeriod);
    }

    @Override
    protected SparkplugDescriptor getSparkplugDescriptor() {
        return edgeNodeDescriptor;
    }
}
