// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.rpc.proto;

import com.inductiveautomation.ignition.common.rpc.RpcSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Serializes RPC calls with Java serialization: a call is the interface name, method name,
 * parameter types and arguments; an outcome is the return value and the exception thrown, if any.
 */
public class ProtoRpcSerializer implements RpcSerializer {

    /**
     * A call is written as interface name, method name, parameter types and arguments; an outcome
     * is a pair of return value and throwable. handleCall tries implementations in order, skipping
     * those lacking the interface, and returns a method's own exception rather than its reflective
     * wrapper.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public byte[] writeCall(Method method, Object[] args) throws IOException {
        return write(new Object[] {method.getDeclaringClass().getName(), method.getName(),
                method.getParameterTypes(), args});
    }

    @Override
    public byte[] handleCall(byte[] call, Object... implementations) throws IOException {
        Object[] parts = (Object[]) read(call);
        for (Object implementation : implementations) {
            try {
                Class<?> rpcInterface = Class.forName((String) parts[0], false, implementation.getClass().getClassLoader());
                if (!rpcInterface.isInstance(implementation)) {
                    continue;
                }
                Method method = rpcInterface.getMethod((String) parts[1], (Class<?>[]) parts[2]);
                return write(new Object[] {method.invoke(implementation, (Object[]) parts[3]), null});
            } catch (ClassNotFoundException e) {
                continue;
            } catch (InvocationTargetException e) {
                return write(new Object[] {null, e.getCause()});
            } catch (ReflectiveOperationException e) {
                return write(new Object[] {null, e});
            }
        }
        return write(new Object[] {null, new IllegalStateException("No RPC implementation of " + parts[0])});
    }

    @Override
    public Object readResult(byte[] result) throws Exception {
        Object[] parts = (Object[]) read(result);
        if (parts[1] != null) {
            throw parts[1] instanceof Exception ? (Exception) parts[1] : new Exception((Throwable) parts[1]);
        }
        return parts[0];
    }

    private static byte[] write(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static Object read(byte[] data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** Builds the serializer; it takes no settings. */
    public static class Builder {

        public ProtoRpcSerializer build() {
            return new ProtoRpcSerializer();
        }
    }
}
