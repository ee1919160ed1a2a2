/*
 * Bundles what is known about one discovered Sparkplug edge node: its descriptor, the agent and
 * agent group it belongs to, its tag browse description, and the tag provider name and tag path
 * where it appears. All fields are final and set once in the constructor, and each has only a
 * getter.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentGroup;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public class DiscoveredEdgeNodeContext {
    
    private final EdgeNodeDescriptor edgeNodeDescriptor;
    private final Agent agent;
    private final NodeDescription nodeDescription;
    private final String tagProviderName;
    private final TagPath tagPath;
    private final AgentGroup group;
    
    /**
     * Stores each argument as given, with no null checks. The referenced objects are shared, not
     * copied.
     */
    public DiscoveredEdgeNodeContext(EdgeNodeDescriptor edgeNodeDescriptor, Agent agent,
                                     NodeDescription nodeDescription, String tagProviderName,
                                     TagPath tagPath, AgentGroup group) {
        this.edgeNodeDescriptor = edgeNodeDescriptor;
        this.agent = agent;
        this.nodeDescription = nodeDescription;
        this.tagProviderName = tagProviderName;
        this.tagPath = tagPath;
        this.group = group;
    }
    
    public EdgeNodeDescriptor getEdgeNodeDescriptor() {
        return edgeNodeDescriptor;
    }
    
    public Agent getAgent() {
        return agent;
    }
    
    public NodeDescription getNodeDescription() {
        return nodeDescription;
    }
    
    public String getTagProviderName() {
        return tagProviderName;
    }
    
    public TagPath getTagPath() {
        return tagPath;
    }
    
    public AgentGroup getGroup() {
        return group;
    }
}
