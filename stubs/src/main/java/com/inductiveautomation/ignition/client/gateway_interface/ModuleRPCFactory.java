// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.client.gateway_interface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds client-side RPC proxies of a gateway module. Each call is handed to the handler the host
 * registered for that module id, looked up when the call is made.
 */
public class ModuleRPCFactory {

    private static final Map<String, InvocationHandler> HANDLERS = new ConcurrentHashMap<>();

    /** Registers the handler that serves the RPC calls made to the module with this id. */
    public static void registerHandler(String moduleId, InvocationHandler handler) {
        HANDLERS.put(moduleId, handler);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String moduleId, Class<T> rpcInterface) {
        return (T) Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[] {rpcInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> rpcInterface.getName() + " proxy of " + moduleId;
                        };
                    }
                    // In Ignition the call goes to the gateway; this stub throws when no handler
                    // is registered for the module.
                    InvocationHandler handler = HANDLERS.get(moduleId);
                    if (handler == null) {
                        throw new IllegalStateException("No RPC handler registered for module " + moduleId);
                    }
                    return handler.invoke(proxy, method, args);
                });
    }
}
