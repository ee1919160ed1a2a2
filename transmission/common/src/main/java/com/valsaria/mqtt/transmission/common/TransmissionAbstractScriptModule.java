/*
 * Registers a message bundle once when the class loads, then routes the script-facing publish call
 * into a subclass-supplied publishImpl. The call passes all five arguments through unchanged, so a
 * concrete subclass decides how the server name is resolved and how qos and retained are applied,
 * and any exception it throws reaches the caller.
 */
package com.valsaria.mqtt.transmission.common;

import com.valsaria.mqtt.common.gateway.CommonAbstractScriptModule;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.script.hints.ScriptArg;

public abstract class TransmissionAbstractScriptModule extends CommonAbstractScriptModule implements TransmissionFunctions {
    static {
        // The bundle is keyed by the simple class name and is loaded through this class's loader
        // from a path made by turning the dots of the qualified name into slashes, e.g.
        // com/valsaria/mqtt/transmission/common/TransmissionAbstractScriptModule.
        BundleUtil.get().addBundle(
                TransmissionAbstractScriptModule.class.getSimpleName(),
                TransmissionAbstractScriptModule.class.getClassLoader(),
                TransmissionAbstractScriptModule.class.getName().replace('.', '/'));
    }

    @Override
    public void publish(@ScriptArg(value = "mqttServerName") String mqttServerName,
                        @ScriptArg(value = "topic") String topic,
                        @ScriptArg(value = "payload") byte[] payload,
                        @ScriptArg(value = "qos") int qos,
                        @ScriptArg(value = "retained") boolean retained) throws Exception {
        publishImpl(mqttServerName, topic, payload, qos, retained);

    }

    protected abstract void publishImpl(String mqttServerName,
                                        String topic,
                                        byte[] payload,
                                        int qos,
                                        boolean retained) throws Exception;

}
