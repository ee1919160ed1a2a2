/*
 * Implements the transmission scripting functions on the client by forwarding each call to the
 * gateway through a shared RPC proxy. Each overridden protected hook passes its arguments, in the
 * same order, to the matching TransmissionFunctions method and returns that result unchanged.
 * Nothing but the proxy is held, and exceptions from the remote call reach the caller.
 */
package com.valsaria.mqtt.transmission.client;

import com.valsaria.mqtt.transmission.common.TransmissionAbstractScriptModule;
import com.valsaria.mqtt.transmission.common.TransmissionFunctions;
import com.inductiveautomation.ignition.client.gateway_interface.GatewayConnection;

import java.util.List;
import java.util.Map;

public class ClientScriptModule extends TransmissionAbstractScriptModule {

    /**
     * Created once when the class loads and shared by every instance. Calls go to the gateway
     * module with this id, and arguments are encoded with the interface's serializer.
     */
    private static final TransmissionFunctions RPC = GatewayConnection.<TransmissionFunctions>getRpcInterface(
            TransmissionFunctions.SERIALIZER, "com.valsaria.mqtt.transmission.gateway", TransmissionFunctions.class);

    @Override
    protected void publishImpl(String mqttServerName, String topicString, byte[] payload, int publishQos,
            boolean retained) throws Exception {
        // Returns nothing, so a failed publish shows up only as a thrown exception.
        RPC.publish(mqttServerName, topicString, payload, publishQos, retained);
    }

    @Override
    protected Map<String, Object> createConfigImpl(String resourceType, String name, Map<String, Object> properties,
            boolean bypassValidation, String collisionPolicy) throws Exception {
        return RPC.createConfig(resourceType, name, properties, bypassValidation, collisionPolicy);
    }

    @Override
    protected Map<String, Object> updateConfigImpl(String resourceType, String name, String collisionPolicy,
            Map<String, Object> properties) throws Exception {
        // Unlike createConfig, collisionPolicy comes before properties here, matching the RPC
        // signature.
        return RPC.updateConfig(resourceType, name, collisionPolicy, properties);
    }

    @Override
    protected boolean deleteConfigImpl(String type, String name) throws Exception {
        return RPC.deleteConfig(type, name);
    }

    @Override
    protected Map<String, Object> readConfigImpl(String type, String name) throws Exception {
        return RPC.readConfig(type, name);
    }

    @Override
    protected List<String> getConfigNamesImpl(String type, boolean includeFailed) throws Exception {
        return RPC.getConfigNames(type, includeFailed);
    }

    @Override
    protected boolean isConfigEnabledImpl(String type, String name) throws Exception {
        return RPC.isConfigEnabled(type, name);
    }

    @Override
    protected boolean setConfigEnabledImpl(String resourceType, String name, boolean enabled) throws Exception {
        return RPC.setConfigEnabled(resourceType, name, enabled);
    }
}
