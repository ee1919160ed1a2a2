/*
 * Exposes create, read, update and delete of distributor configuration, keyed by a type string, as
 * Ignition script functions. Each public method passes its arguments unchanged to a protected
 * abstract Impl method, and returns any result unchanged, so all behaviour lives in the subclass.
 * A static block runs once when the class loads and registers the class's resource bundle.
 */
package com.valsaria.mqtt.distributor.common;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.script.hints.ScriptArg;
import com.inductiveautomation.ignition.common.script.hints.ScriptFunction;

import java.util.List;
import java.util.Map;

/**
 * Script functions for managing distributor configuration. Each call is
 * forwarded to the matching implementation method of the subclass.
 */
public abstract class DistributorAbstractScriptModule implements DistributorRPC {

    static {
        // The bundle key is the simple class name, which matches the docBundlePrefix on every
        // script function below; the resource path is the full class name with dots turned into
        // slashes.
        BundleUtil.get().addBundle(DistributorAbstractScriptModule.class.getSimpleName(), DistributorAbstractScriptModule.class.getClassLoader(), DistributorAbstractScriptModule.class.getName().replace('.', '/'));
    }

    @ScriptFunction(docBundlePrefix = "DistributorAbstractScriptModule")
    @Override
    public void createConfig(@ScriptArg("type") String type, @ScriptArg("props") Map<String, Object> props) throws Exception {
        createConfigImpl(type, props);
    }

    @ScriptFunction(docBundlePrefix = "DistributorAbstractScriptModule")
    @Override
    public List<Map<String,Object>> readConfig(@ScriptArg("type") String type) throws Exception {
        return readConfigImpl(type);
    }

    @ScriptFunction(docBundlePrefix = "DistributorAbstractScriptModule")
    @Override
    public void updateConfig(@ScriptArg("type") String type, @ScriptArg("id") Long id,
                             @ScriptArg("collisionPolicy") String collisionPolicy,
                             @ScriptArg("props") Map<String, Object> props) throws Exception {
        // Arguments are passed on as given, including null id or collisionPolicy, so any checks
        // belong in updateConfigImpl.
        updateConfigImpl(type, id, collisionPolicy, props);
    }

    @ScriptFunction(docBundlePrefix = "DistributorAbstractScriptModule")
    @Override
    public void deleteConfig(@ScriptArg("type") String type, @ScriptArg("id") Long id) throws Exception {
        deleteConfigImpl(type, id);
    }

    /**
     * Subclasses supply these four methods, and any exception they throw reaches the script caller
     * unchanged through the throws Exception clauses.
     */
    protected abstract void createConfigImpl(String type, Map<String, Object> props) throws Exception;
    protected abstract List<Map<String,Object>> readConfigImpl(String type) throws Exception;
    protected abstract void updateConfigImpl(String type, Long id, String collisionPolicy,
                                             Map<String, Object> props) throws Exception;
    protected abstract void deleteConfigImpl(String type, Long id) throws Exception;
}
