package com.valsaria.mqtt.transmission.gateway.bed;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

// We extend Sparkplug's edge node ID to capture the HCP ID
public class BedEdgeNodeId extends EdgeNodeDescriptor {

	/**
	 * The HCP ID occupies the Sparkplug group ID slot.
	 */
	public BedEdgeNodeId(String hcpId, String edgeNodeName) {
		super(hcpId, edgeNodeName);
	}
	
	public String getHcpId() {
		return super.getGroupId();
	}

	/**
	 * Builds a descriptor whose group is this node's edge node ID and whose edge node is the
	 * channel name.
	 */
	public EdgeNodeDescriptor getSparkplugEdgeNodeId(String channelName) {
		return new EdgeNodeDescriptor(super.getEdgeNodeId(), channelName);
	}
}
