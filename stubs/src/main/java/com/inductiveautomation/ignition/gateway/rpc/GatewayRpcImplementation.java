// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.rpc;

import com.inductiveautomation.ignition.common.rpc.RpcSerializer;

import java.io.IOException;

/**
 * A gateway hook's answer to client RPC calls: the serializer the calls arrive in and the
 * implementations that run them.
 */
public class GatewayRpcImplementation {

    private final RpcSerializer serializer;
    private final Object[] implementations;

    private GatewayRpcImplementation(RpcSerializer serializer, Object[] implementations) {
        this.serializer = serializer;
        this.implementations = implementations;
    }

    public static GatewayRpcImplementation of(RpcSerializer serializer, Object... implementations) {
        return new GatewayRpcImplementation(serializer, implementations);
    }

    /** Runs a serialized call on the implementations and returns its serialized outcome. */
    public byte[] handleCall(byte[] call) throws IOException {
        return serializer.handleCall(call, implementations);
    }
}
