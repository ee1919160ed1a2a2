// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.rpc;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Turns RPC calls and their outcomes into bytes: the client writes a call and reads its result,
 * the gateway handles the call on its implementation and writes the outcome.
 */
public interface RpcSerializer {

    /** The call of an interface method with its arguments, as bytes. */
    byte[] writeCall(Method method, Object[] args) throws IOException;

    /**
     * Runs a call written by writeCall on the first implementation that implements the method's
     * interface, and returns its outcome (the return value or the exception thrown) as bytes.
     */
    byte[] handleCall(byte[] call, Object... implementations) throws IOException;

    /** The return value of an outcome written by handleCall, or the exception it carries, rethrown. */
    Object readResult(byte[] result) throws Exception;
}
