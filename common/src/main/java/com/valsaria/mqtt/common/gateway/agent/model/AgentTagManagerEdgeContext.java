/*
 * Bundles the per-edge-node state that the agent tag manager passes around: the Sparkplug edge
 * node descriptor, its InfoTagTracker, the prefixes for info and client tags, the AgentTagCallback
 * and a multi-client index. All fields are final and set in the constructor, so an instance does
 * not change after it is created.
 */
package com.valsaria.mqtt.common.gateway.agent.model;

import com.valsaria.mqtt.common.gateway.agent.AgentTagCallback;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public class AgentTagManagerEdgeContext {
	/**
	 * This field has no getter; it is exposed only through toString.
	 */
	private final EdgeNodeDescriptor edgeNodeDescriptor;
	private final InfoTagTracker infoTagTracker;
	private final String infoTagPrefix;
	private final String clientTagPrefix;
	private final AgentTagCallback agentTagCallback;
	/**
	 * This is a boxed Integer, so a caller may pass null here, and code that unboxes the getter's
	 * result has to allow for that.
	 */
	private final Integer multiClientIndex;
	
	public AgentTagManagerEdgeContext(EdgeNodeDescriptor edgeNodeDescriptor, InfoTagTracker infoTagTracker, String infoTagPrefix, String clientTagPrefix, AgentTagCallback agentTagCallback, Integer multiClientIndex) {
		this.edgeNodeDescriptor = edgeNodeDescriptor;
		this.infoTagTracker = infoTagTracker;
		this.infoTagPrefix = infoTagPrefix;
		this.clientTagPrefix = clientTagPrefix;
		this.agentTagCallback = agentTagCallback;
		this.multiClientIndex = multiClientIndex;
	}

	public InfoTagTracker getInfoTagTracker() {
		return infoTagTracker;
	}

	public String getInfoTagPrefix() {
		return infoTagPrefix;
	}

	public String getClientTagPrefix() {
		return clientTagPrefix;
	}

	public AgentTagCallback getAgentTagCallback() {
		return agentTagCallback;
	}

	public Integer getMultiClientIndex() {
		return multiClientIndex;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AgentTagManagerEdgeContext [edgeNodeDescriptor=");
		builder.append(edgeNodeDescriptor);
		builder.append(", infoTagTracker=");
		builder.append(infoTagTracker);
		builder.append(", infoTagPrefix=");
		builder.append(infoTagPrefix);
		builder.append(", clientTagPrefix=");
		builder.append(clientTagPrefix);
		builder.append(", agentTagCallback=");
		builder.append(agentTagCallback);
		builder.append(", multiClientIndex=");
		builder.append(multiClientIndex);
		builder.append("]");
		return builder.toString();
	}
	
}
