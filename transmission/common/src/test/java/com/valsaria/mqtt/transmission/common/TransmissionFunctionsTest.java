/*
 * Checks that TransmissionFunctions calls survive serialization between client and gateway. A
 * dynamic proxy plays the gateway implementation and records the arguments it receives. roundTrip
 * writes a call with TransmissionFunctions.SERIALIZER, hands the bytes to a
 * GatewayRpcImplementation wrapping the proxy, and reads the outcome. Arguments, results and a
 * thrown exception therefore all pass through the same serializer in both directions.
 */
package com.valsaria.mqtt.transmission.common;

import com.inductiveautomation.ignition.gateway.rpc.GatewayRpcImplementation;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A TransmissionFunctions call written by the client with {@link TransmissionFunctions#SERIALIZER}
 * reaches the gateway's implementation with its arguments, and its result or error comes back.
 */
class TransmissionFunctionsTest {

    @Test
    void callAndResultSurviveTheRoundTrip() throws Exception {
        List<Object> received = new ArrayList<>();
        Map<String, Object> resource = Map.of("name", "Main Broker", "settings", Map.of("port", 1883, "tls", false));
        // Answers by method name: publish and createConfig record their arguments, getConfigNames
        // returns a fixed list, and any other function throws, which is how the readConfig call
        // below produces its error.
        TransmissionFunctions gatewaySide = (TransmissionFunctions) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {TransmissionFunctions.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The payload arrives as a byte array and is decoded as UTF-8 so the
                        // received list compares by content.
                        case "publish" -> received.addAll(List.of(args[0], args[1],
                                new String((byte[]) args[2], StandardCharsets.UTF_8), args[3], args[4]));
                        case "createConfig" -> received.addAll(List.of(args));
                        case "getConfigNames" -> {
                            return List.of("Main Broker", "Backup");
                        }
                        default -> throw new IllegalArgumentException("Unknown resource type: nope");
                    }
                    return resource;
                });
        GatewayRpcImplementation gateway = GatewayRpcImplementation.of(TransmissionFunctions.SERIALIZER, gatewaySide);

        assertNull(roundTrip(gateway, "publish", "Main Broker", "plant/line1", "on".getBytes(StandardCharsets.UTF_8), 1, true));
        assertEquals(resource, roundTrip(gateway, "createConfig", "server", "Main Broker", resource, false, "Demo"));
        assertEquals(List.of("Main Broker", "Backup"), roundTrip(gateway, "getConfigNames", "server", true));
        // The publish arguments come first, then the createConfig ones, showing that each call
        // reached the proxy intact and in order, including the nested settings map.
        assertEquals(List.of("Main Broker", "plant/line1", "on", 1, true, "server", "Main Broker", resource, false, "Demo"),
                received);

        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> roundTrip(gateway, "readConfig", "nope", "Main Broker"));
        // The message must survive the round trip too, not only the exception type.
        assertEquals("Unknown resource type: nope", error.getMessage());
    }

    /** The client writes the call, the gateway runs it, the client reads the outcome. */
    private static Object roundTrip(GatewayRpcImplementation gateway, String name, Object... args) throws Exception {
        // Functions are matched by name only, so the first method with that name in the getMethods
        // result is the one used.
        for (Method method : TransmissionFunctions.class.getMethods()) {
            if (method.getName().equals(name)) {
                byte[] outcome = gateway.handleCall(TransmissionFunctions.SERIALIZER.writeCall(method, args));
                return TransmissionFunctions.SERIALIZER.readResult(outcome);
            }
        }
        throw new AssertionError("no function " + name);
    }
}
