/*
 * Declares what a gateway component offers for starting, stopping and restarting agents and their
 * services, and for restarting a single edge node. It also answers whether a refresh is cleared or
 * alarms are enabled. Agent-level actions carry an ActionTrigger giving their cause.
 */
package com.valsaria.mqtt.common.gateway.agent;

import java.util.Date;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public interface EndpointsManager {
    void startAgents(ActionTrigger actionTrigger);

    void stopAgents(ActionTrigger actionTrigger);

    void restartAgents(ActionTrigger actionTrigger, Date timeStamp);

    void startServices();

    void stopServices();

    void restartEdgeNode(String agentName,
                         EdgeNodeDescriptor edgeNodeDescriptor,
                         ActionTrigger actionTrigger,
                         Date metricMinStartTime,
                         Date metricMaxStartTime);

    boolean isRefreshCleared(Date metricMinStartTime);

    boolean isRefreshCleared(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Date metricMinStartTime);

    boolean isAlarmsEnabled(String agentName);

    void performAlarmRefresh(EdgeNodeDescriptor edgeNodeDescriptor);

    long getRedundancyTransitionActiveDelay();
}
