/*
 * Declares what an agent offers the gateway side: its name and tag providers, Sparkplug birth and
 * death messages for an edge node and its devices, metric context and alias maps, handling of
 * incoming metric writes, and startup and shutdown state. Most methods take an EdgeNodeDescriptor
 * to select the edge node, and many declare throws Exception, so callers must handle failure from
 * the implementation. The birth-message methods also take an ActionTrigger, a HistoryFlushType and
 * an includeAliases flag. refreshRequired and removeRefreshRequired act on the same
 * EdgeNodeDescriptor key.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.edge.EdgeNodeMetricMaps;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

public interface AgentAccessor {
	
	String getName();
	
	Set<String> getTagProviderNames();

	Set<String> getDeviceIds(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception; 

	Message getNodeBirthMessage(ActionTrigger trigger, HistoryFlushType flushType, boolean includeAliases, EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

	long getLastBdSeq(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

	Message getNodeDeathMessage(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

	/**
	 * The node birth and death methods return a single Message, while these device methods return
	 * a map of Messages keyed by String.
	 */
	Map<String, Message> getDeviceBirthMessages(ActionTrigger trigger, HistoryFlushType flushType, boolean includeAliases, EdgeNodeDescriptor edgeNodeDescriptor);

	Map<String, Message> getDeviceDeathMessages(EdgeNodeDescriptor edgeNodeDescriptor);
	
	AgentTagChangeListener getAgentTagChangeListener();

	MetricManager getMetricManager(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws Exception;

	Map<String, MetricContext> getNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

	Map<String, Map<String, MetricContext>> getDeviceMetricContextMaps(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

	boolean useAliases();
	
	boolean useStringAliases();
	
	Map<Integer, NamespaceConvertResource> getCharacterConversions();
	
	void setCharacterConversions(Map<Integer, NamespaceConvertResource> claracterConversions);

	/**
	 * The outer map is keyed by SparkplugDescriptor and maps a Long alias to a String;
	 * getMetricToAliasMaps holds the opposite direction, with Alias<Long> values.
	 */
	Map<SparkplugDescriptor, Map<Long, String>> getAliasToMetricMaps(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;

	Map<SparkplugDescriptor, Map<String, Alias<Long>>> getMetricToAliasMaps(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception;
	
	/**
	 * The device variant takes a deviceId in addition to nodeId, and both variants carry the
	 * AuditProfile and principal for the write.
	 */
	void handleDeviceMetricWrites(AuditProfile auditProfile, String principal, String nodeId, String deviceId, List<Metric> metrics) throws Exception;

	void handleEdgeNodeMetricWrites(AuditProfile auditProfile, String principal, String nodeId, List<Metric> metrics) throws Exception;
	
	void refreshRequired(TagPath folderPath, EdgeNodeDescriptor edgeNodeDescriptor);
	
	void removeRefreshRequired(EdgeNodeDescriptor edgeNodeDescriptor);
	
	boolean isShutdown();
	
	boolean isAgentPopulationComplete();

	boolean isStartupInProgress();

	long getTotalStartupDelay();
	
	EdgeNodeMetricMaps getEdgeNodeMetricMaps();
	
	long getPacingPeriod();
	
	Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> registerEventHandler();
	
	SparkplugTagInfo getInfo(String node, boolean topicOnly);
	
	TagPathInfo getTagPathInfo(TagPath tagPath);
}
