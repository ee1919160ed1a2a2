/*
 * Implements the client side of the engine's script functions by passing each call, unchanged, to
 * the gateway through one shared RPC proxy. Checks and results come from the gateway, and any
 * exception it raises is thrown on to the caller.
 */
package com.valsaria.mqtt.engine.client;

import com.valsaria.mqtt.engine.common.EngineAbstractScriptModule;
import com.valsaria.mqtt.engine.common.EngineRPC;
import com.inductiveautomation.ignition.client.gateway_interface.ModuleRPCFactory;

import java.util.List;
import java.util.Map;

public class ClientScriptModule extends EngineAbstractScriptModule {

    /**
     * Built once per instance from the gateway module id and the shared interface, so this id must
     * match the gateway module's id for calls to reach it.
     */
    private final EngineRPC rpc = ModuleRPCFactory.create(
            "com.valsaria.mqtt.engine.gateway",
            EngineRPC.class
    );

    @Override
    protected void publishImpl(String mqttServerName, String topic, byte[] payload, int qos, boolean retained)
            throws Exception {
        rpc.publish(mqttServerName, topic, payload, qos, retained);
    }

    @Override
    protected void createConfigImpl(String configType, Map<String, Object> configData) throws Exception {
        rpc.createConfig(configType, configData);
    }

    @Override
    protected List<Map<String, Object>> readConfigImpl(String configType) throws Exception {
        return rpc.readConfig(configType);
    }

    @Override
    protected void updateConfigImpl(String configType, Long id, String collisionPolicy, Map<String, Object> configData) throws Exception {
        // A null id or policy is forwarded as given, since this side does no checking of its own.
        rpc.updateConfig(configType, id, collisionPolicy, configData);
    }

    @Override
    protected void deleteConfigImpl(String configType, Long id) throws Exception {
        rpc.deleteConfig(configType, id);
    }

}
