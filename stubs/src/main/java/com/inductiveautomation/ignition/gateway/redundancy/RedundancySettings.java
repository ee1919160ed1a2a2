// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy;

import com.inductiveautomation.ignition.gateway.redundancy.types.NodeRole;

/**
 * The redundancy settings of this gateway node.
 */
public class RedundancySettings {

    private final NodeRole nodeRole;

    public RedundancySettings(NodeRole nodeRole) {
        this.nodeRole = nodeRole;
    }

    public NodeRole getNodeRole() {
        return nodeRole;
    }
}
