// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.opcua.server.api;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

/**
 * What the gateway gives an OPC UA device driver.
 */
public interface DeviceContext {

    /** The name of the device. */
    String getName();

    GatewayContext getGatewayContext();

    /** The OPC UA server the device's nodes live in. */
    OpcUaServer getServer();

    /** The node the device's nodes are placed under. */
    NodeId getRootNodeId();

    /** The id of the device's node with this name. */
    NodeId nodeId(String name);

    /** The browse name of the device's node with this name. */
    QualifiedName qualifiedName(String name);
}
