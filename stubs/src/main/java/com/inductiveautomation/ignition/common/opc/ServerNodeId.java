// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.opc;

/**
 * A node of an OPC server.
 */
public class ServerNodeId {

    private final String serverName;
    private final String nodeId;

    public ServerNodeId(String serverName, String nodeId) {
        this.serverName = serverName;
        this.nodeId = nodeId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        return serverName + ":" + nodeId;
    }
}
