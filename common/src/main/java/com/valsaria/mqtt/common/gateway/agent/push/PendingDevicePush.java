/*
 * Pending DDATA push for one device. Constructing it creates its DevicePushDelayTask and a
 * dedicated Timer, then schedules the task to fire once after pacingPeriod milliseconds. Metrics
 * are collected into the payload in the meantime.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.model.PushPolicy;

import java.util.Timer;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

public class PendingDevicePush extends PendingPush {
    private final SparkplugDescriptor deviceDescriptor;

    public PendingDevicePush(Object pendingPushLock, Agent agent, AgentEdgeNode agentEdgeNode, String setName,
                             PushPolicy pushPolicy, EdgeNodeDescriptor edgeNodeDescriptor, String namespace, String deviceId, long pacingPeriod) {
        super(new DevicePushDelayTask(pendingPushLock, agent, agentEdgeNode, setName, pushPolicy, edgeNodeDescriptor, namespace, deviceId));

        this.deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);

        // The timer thread's name combines a prefix, the edge node descriptor, the device id and
        // the creation time in milliseconds.
        String timerName = StringUtils.join(new Object[]{"PDP-", edgeNodeDescriptor, "-", deviceId, "-", System.currentTimeMillis()});
        Timer timer = new Timer(timerName);

        // The timer is recorded before scheduling because the task's cleanup goes through
        // PendingPush.cancel, which calls timer.cancel; with a pacingPeriod of 0, the task may run
        // before this constructor returns.
        setTimer(timer);
        // A negative pacingPeriod makes Timer.schedule throw IllegalArgumentException, so
        // construction fails.
        timer.schedule(getTask(), pacingPeriod);
    }

    @Override
    protected SparkplugDescriptor getSparkplugDescriptor() {
        return deviceDescriptor;
    }
}
