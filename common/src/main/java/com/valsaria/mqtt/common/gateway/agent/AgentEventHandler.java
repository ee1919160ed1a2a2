/*
 * Declares the callbacks an agent uses to receive Sparkplug traffic and lifecycle changes, and the
 * queries it uses to read connection state and tag-provider naming. Incoming messages arrive as a
 * Topic and a SparkplugBPayload, either raw through onData or tagged with an agent name, a
 * PushPolicy and an event source. Removal and metric-map updates are reported per edge node, per
 * device or per SparkplugDescriptor.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;

public interface AgentEventHandler {
	
	/**
	 * Exclusions are grouped by edge node, with a list of DeviceDescriptors under each node.
	 */
	void onReady(Map<EdgeNodeDescriptor, List<DeviceDescriptor>> exclusions, String groupId, HistoryFlushType historyFlushType);
	
	void onData(Topic topic, SparkplugBPayload payload);

	/**
	 * Unlike the device and generic variants, the edge-node variant also receives the
	 * ActionTrigger and HistoryFlushType that caused the event.
	 */
	void handleEdgeNodeEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy policy, String eventSource, ActionTrigger trigger, HistoryFlushType flushType);

	void handleDeviceEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy policy, String eventSource);

	void handleEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy policy, String eventSource);

	/**
	 * isConnected and getConnectedStatusMessage take the same DecodedResource, so a caller can
	 * pair the flag with a readable status.
	 */
	boolean isConnected(DecodedResource<? extends PersistentResource> resource);

	String getConnectedStatusMessage(DecodedResource<? extends PersistentResource> resource);
	
	void onEdgeNodeRemoved(EdgeNodeDescriptor edgeNodeDescriptor);

	void onDeviceRemoved(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId);

	void onMetricMapUpdated(SparkplugDescriptor sparkplugDescriptor);
	
	ManagedTagProvider getManagedTagProvider();
	
	String getManagedTagProviderName();

	String getModuleInfoRootTagPrefix();

	String getModuleControlRootTagPrefix();

	String getModuleAgentTagPathToken();

	boolean allClientsConnected();
}
