/*
 * Exposes MQTT publishing and create, read, update and delete of config entries, keyed by a type
 * string, as script functions. Each public method passes its arguments unchanged to a matching
 * protected abstract Impl method, so subclasses supply the behavior. The script annotations and
 * the doc-bundle registration stay in this class, so subclasses do not repeat them.
 */
package com.valsaria.mqtt.engine.common;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.script.hints.ScriptArg;
import com.inductiveautomation.ignition.common.script.hints.ScriptFunction;

import java.util.List;
import java.util.Map;

public abstract class EngineAbstractScriptModule implements EngineRPC {
    // Registers the resource bundle that supplies the script function docs
    static {
        // The bundle key is the simple class name, which matches every docBundlePrefix below. The
        // bundle path comes from the qualified name, giving
        // com/valsaria/mqtt/engine/common/EngineAbstractScriptModule. This static block runs once,
        // when the class is loaded.
        BundleUtil.get().addBundle(
                EngineAbstractScriptModule.class.getSimpleName(),
                EngineAbstractScriptModule.class.getClassLoader(),
                EngineAbstractScriptModule.class.getName().replace('.', '/')
        );
    }

    /**
     * Exceptions from publishImpl propagate to the script caller without being wrapped.
     */
    @Override
    @ScriptFunction(docBundlePrefix = "EngineAbstractScriptModule")
    public void publish(@ScriptArg("mqttServerName") String mqttServerName, @ScriptArg("topic") String topic, @ScriptArg("payload") byte[] payload, @ScriptArg("qos") int qos, @ScriptArg("retained") boolean retained) throws Exception {
        publishImpl(mqttServerName, topic, payload, qos, retained);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "EngineAbstractScriptModule")
    public void createConfig(@ScriptArg("type") String type, @ScriptArg("props") Map<String, Object> props) throws Exception {
        createConfigImpl(type, props);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "EngineAbstractScriptModule")
    public List<Map<String, Object>> readConfig(@ScriptArg("type") String type) throws Exception {
        return readConfigImpl(type);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "EngineAbstractScriptModule")
    public void updateConfig(@ScriptArg("type") String type, @ScriptArg("id") Long id, @ScriptArg("collisionPolicy") String collisionPolicy, @ScriptArg("props") Map<String, Object> props) throws Exception {
        updateConfigImpl(type, id, collisionPolicy, props);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "EngineAbstractScriptModule")
    public void deleteConfig(@ScriptArg("type") String type, @ScriptArg("id") Long id) throws Exception {
        deleteConfigImpl(type, id);
    }

    /**
     * The hooks take the same arguments in the same order as the public methods.
     */
    protected abstract void publishImpl(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception;
    protected abstract void createConfigImpl(String type, Map<String, Object> props) throws Exception;
    protected abstract List<Map<String, Object>> readConfigImpl(String type) throws Exception;
    protected abstract void updateConfigImpl(String type, Long id, String collisionPolicy, Map<String, Object> props) throws Exception;
    protected abstract void deleteConfigImpl(String type, Long id) throws Exception;
}
