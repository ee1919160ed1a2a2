/*
 * Tests DistributorAbstractScriptModule through a subclass that records each call to its
 * implementation methods. One test registers that subclass under system.valsaria.distributor on a
 * StandinScriptManager and calls each function by name. It checks how the arguments are converted
 * and that the read result comes back as is. The other test checks that every script-function
 * method has a non-blank description from the properties doc provider, and that their count equals
 * the method count of DistributorRPC.
 */
package com.valsaria.mqtt.distributor.common;

import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.ignition.common.script.hints.ScriptFunction;
import org.junit.jupiter.api.Test;
import standin.StandinScriptManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The distributor's script functions as a script caller reaches them, and their docs.
 */
class DistributorAbstractScriptModuleTest {

    /** Records each *Impl call as its name followed by its arguments. */
    static class RecordingModule extends DistributorAbstractScriptModule {
        final List<List<Object>> calls = new ArrayList<>();
        /**
         * A fixed list, so the read test can check that the same object comes back.
         */
        final List<Map<String, Object>> configs = List.of(Map.of("Name", "Default"));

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
        protected void deleteConfigImpl(String type, Long id) {
            calls.add(Arrays.asList("delete", type, id));
        }
    }

    @Test
    void scriptFunctionsHandTheirArgumentsToTheImplMethods() throws Exception {
        RecordingModule module = new RecordingModule();
        StandinScriptManager manager = new StandinScriptManager();
        manager.addScriptModule("system.valsaria.distributor", module, new PropertiesFileDocProvider());
        Map<String, Object> props = Map.of("Username", "bob");

        manager.call("system.valsaria.distributor.createConfig", List.of("Users", props));
        Object read = manager.call("system.valsaria.distributor.readConfig", List.of("Users"));
        // Integer 7 is recorded as 7L, so the script layer converts the id to Long before
        // updateConfigImpl runs.
        manager.call("system.valsaria.distributor.updateConfig", Arrays.asList("Users", 7, "Overwrite", props));
        // A null id passes through unchanged, which is why the expected calls use Arrays.asList
        // rather than List.of.
        manager.call("system.valsaria.distributor.deleteConfig", Arrays.asList("Users", null));

        assertSame(module.configs, read);
        assertEquals(List.of(
                Arrays.asList("create", "Users", props),
                Arrays.asList("read", "Users"),
                Arrays.asList("update", "Users", 7L, "Overwrite", props),
                Arrays.asList("delete", "Users", null)), module.calls);
    }

    @Test
    void everyScriptFunctionHasItsDoc() {
        PropertiesFileDocProvider docs = new PropertiesFileDocProvider();
        List<String> functions = new ArrayList<>();
        // getMethods includes inherited public methods, so annotated ones declared on the abstract
        // module are found through the subclass.
        for (Method method : new RecordingModule().getClass().getMethods()) {
            if (method.isAnnotationPresent(ScriptFunction.class)) {
                functions.add(method.getName());
                String doc = docs.getMethodDescription(method);
                assertTrue(doc != null && !doc.isBlank(), "no doc for " + method.getName());
            }
        }
        // Ties the number of script functions to DistributorRPC's method count and passes the
        // names as the failure message; a function added on one side only breaks this.
        assertEquals(DistributorRPC.class.getMethods().length, functions.size(), functions.toString());
    }
}
