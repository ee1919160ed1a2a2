/*
 * Declares how transmission clients are managed per edge node. The manager as a whole starts up
 * and shuts down, while individual clients, looked up by EdgeNodeDescriptor, can be started,
 * stopped and queried for alarms and primary-host connection. It also receives agent events
 * through AgentEventHandler.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentEventHandler;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;

import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public interface TransmissionClientManager extends AgentEventHandler {

    void startup();

    void shutdown();

    Set<EdgeNodeDescriptor> getEdgeNodeDescriptors();

    boolean containsEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor);

    void startClient(EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger trigger, String triggeredBy);

    void stopClient(EdgeNodeDescriptor edgeNodeDescriptor);

    TransmissionClient getTransmissionClient(EdgeNodeDescriptor edgeNodeDescriptor);

    IHistoryStore getHistoryStore();

    void setHistoryStore(IHistoryStore historyStore);

    void handleAlarms(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

    boolean isConnectedToPrimaryHost(EdgeNodeDescriptor edgeNodeDescriptor);

    int getConnectedNodeCount(TransmissionServerResource serverResource);

    long getDiscoveryDelay();
}
