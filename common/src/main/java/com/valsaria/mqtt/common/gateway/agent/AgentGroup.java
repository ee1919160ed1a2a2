/*
 * Groups agent edge nodes under one group id and records the tag paths configured for the group.
 * Nodes are held in a plain map by node id, and the protected mutators add, remove and stop them.
 * Public readers receive unmodifiable views.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentGroup {
	private final String groupId;
	private List<TagPath> configuredTagPaths;
	private final TagPath pathToGroup;
	private final Map<String, AgentEdgeNode> nodeMap;

	protected AgentGroup(String groupId, List<TagPath> configuredPathsToGroup, TagPath pathToNode) {
		this.groupId = groupId;
		this.configuredTagPaths = configuredPathsToGroup;
		this.pathToGroup = pathToNode;
		nodeMap = new HashMap<>();
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * The view is read-only but live, so later addNode and removeNode calls show through it.
	 */
	protected Collection<AgentEdgeNode> getNodes() {
		return Collections.unmodifiableCollection(nodeMap.values());
	}

	public Map<String, AgentEdgeNode> getNodeMap() {
		return Collections.unmodifiableMap(nodeMap);
	}

	protected boolean hasNode(String nodeId) {
		return nodeMap.containsKey(nodeId);
	}

	protected AgentEdgeNode getNode(String nodeId) {
		return nodeMap.get(nodeId);
	}

	protected AgentEdgeNode removeNode(String nodeId) {
		return nodeMap.remove(nodeId);
	}

	protected void addNode(String nodeId, AgentEdgeNode node, TagPath pathToNode) {
		nodeMap.put(nodeId, node);
	}

	/**
	 * Each node is stopped, but all of them stay in the map.
	 */
	protected void stop() {
		for (AgentEdgeNode node : nodeMap.values()) {
			node.stop();
		}
	}
	
	protected List<TagPath> getConfiguredPaths() {
		return configuredTagPaths;
	}
	
	protected TagPath getPathToGroup() {
		return pathToGroup;
	}
	
	/**
	 * The constructor stored the caller's list without a copy, so this add changes that list. It
	 * fails if the list is null or unmodifiable.
	 */
	protected void addConfiguredTagPath(TagPath configuredTagPath) {
		configuredTagPaths.add(configuredTagPath);
	}
}
