/*
 * Subclasses EngineAbstractScriptModule with RecordingModule, whose *Impl methods record each
 * argument list. The module is registered with a StandinScriptManager under
 * system.valsaria.engine, and each function is called by its full name. The second test uses
 * reflection to check that every ScriptFunction-annotated method has a non-blank description from
 * PropertiesFileDocProvider, and that the names of these methods are exactly the method names of
 * EngineRPC.
 */
package com.valsaria.mqtt.engine.common;

import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.ignition.common.script.hints.ScriptFunction;
import org.junit.jupiter.api.Test;
import standin.StandinScriptManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class EngineAbstractScriptModuleTest {

    /** Keeps what reaches each *Impl method. */
    static class RecordingModule extends EngineAbstractScriptModule {
        /**
         * Each entry is an operation name followed by the arguments the Impl method received.
         */
        final List<List<Object>> calls = new ArrayList<>();
        /**
         * A fixed instance, so the test can check that readConfig returns this same list
         * unchanged.
         */
        final List<Map<String, Object>> configs = List.of(Map.of("name", "local"));
        /**
         * Null by default; once set, deleteConfigImpl records the call and then throws it.
         */
        Exception failure;

        @Override
        protected void publishImpl(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) {
            // The payload bytes are turned back into text so the recorded call can be compared as
            // "on".
            calls.add(Arrays.asList("publish", mqttServerName, topic, new String(payload, StandardCharsets.UTF_8), qos, retained));
        }

        @Override
        protected void createConfigImpl(String type, Map<String, Object> props) {
            calls.add(Arrays.asList("create", type, props));
        }

        @Override
        protected List<Map<String, Object>> readConfigImpl(String type) {
            calls.add(Arrays.asList("read", type));
            return configs;
        }

        @Override
        protected void updateConfigImpl(String type, Long id, String collisionPolicy, Map<String, Object> props) {
            calls.add(Arrays.asList("update", type, id, collisionPolicy, props));
        }

        @Override
        protected void deleteConfigImpl(String type, Long id) throws Exception {
            calls.add(Arrays.asList("delete", type, id));
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Test
    void scriptFunctionsHandTheirArgumentsToTheImplMethods() throws Exception {
        RecordingModule module = new RecordingModule();
        StandinScriptManager scripts = new StandinScriptManager();
        scripts.addScriptModule("system.valsaria.engine", module, new PropertiesFileDocProvider());
        Map<String, Object> props = Map.of("port", 1883);

        scripts.call("system.valsaria.engine.publish", List.of("Local Broker", "plant/line1", "on", 1, true));
        scripts.call("system.valsaria.engine.createConfig", List.of("server", props));
        Object read = scripts.call("system.valsaria.engine.readConfig", List.of("server"));
        scripts.call("system.valsaria.engine.updateConfig", List.of("server", 7L, "overwrite", props));
        // Arrays.asList is used because List.of rejects null elements; the null id must reach
        // deleteConfigImpl as null.
        scripts.call("system.valsaria.engine.deleteConfig", Arrays.asList("server", null));

        assertEquals(List.of(
                List.of("publish", "Local Broker", "plant/line1", "on", 1, true),
                List.of("create", "server", props),
                List.of("read", "server"),
                List.of("update", "server", 7L, "overwrite", props),
                Arrays.asList("delete", "server", null)), module.calls);
        // readConfig returns what readConfigImpl returned, the same instance.
        assertSame(module.configs, read);

        // what an *Impl method throws reaches the script caller untouched
        module.failure = new IllegalStateException("in use");
        // Called on the module directly, not through the script manager; the exception must come
        // out as the same instance.
        assertSame(module.failure, assertThrows(IllegalStateException.class, () -> module.deleteConfig("server", 3L)));
    }

    @Test
    void everyScriptFunctionHasItsDoc() {
        new RecordingModule(); // registers the doc bundle
        PropertiesFileDocProvider docs = new PropertiesFileDocProvider();
        Set<String> functions = new TreeSet<>();
        // getDeclaredMethods covers only the methods declared on the abstract class itself, which
        // is where the ScriptFunction annotations are looked for.
        for (Method method : EngineAbstractScriptModule.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(ScriptFunction.class)) {
                functions.add(method.getName());
                String doc = docs.getMethodDescription(method);
                assertTrue(doc != null && !doc.isBlank(), "no doc for " + method.getName());
            }
        }
        Set<String> operations = new TreeSet<>();
        // For an interface, getMethods returns its public abstract methods, including those of any
        // superinterfaces; Object's methods are not included.
        for (Method method : EngineRPC.class.getMethods()) {
            operations.add(method.getName());
        }
        // Both are sorted sets of names, so order does not matter and overloads count once; any
        // RPC operation without a script function, or the reverse, fails here.
        assertEquals(operations, functions, "every RPC operation is a documented script function");
    }
}
