// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.client.gateway_interface;

import com.inductiveautomation.ignition.common.rpc.RpcSerializer;

/**
 * The client's connection to the gateway.
 */
public interface GatewayConnection {

    /**
     * A proxy of the RPC interface of the gateway module with this id. Calls stay in the process:
     * each is handed to the handler registered for the module through
     * {@link ModuleRPCFactory#registerHandler}, which serves it on the gateway side.
     */
    static <T> T getRpcInterface(RpcSerializer serializer, String moduleId, Class<T> rpcInterface) {
        // The serializer goes unused in this stub, while Ignition uses it to carry calls to the
        // gateway.
        return ModuleRPCFactory.create(moduleId, rpcInterface);
    }
}
