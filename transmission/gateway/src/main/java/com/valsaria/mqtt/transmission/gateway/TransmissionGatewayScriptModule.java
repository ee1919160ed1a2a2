/*
 * Supplies implementations for the abstract script module's Impl hook methods, backed by a
 * TransmissionRPCHandler. The hooks publish MQTT messages and manage typed configurations. Each
 * hook passes its arguments straight to the matching handler method and returns the result, and
 * any exception reaches the caller unchanged.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.common.TransmissionAbstractScriptModule;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionGatewayScriptModule extends TransmissionAbstractScriptModule {

    private static final Logger logger = LoggerFactory.getLogger(TransmissionGatewayScriptModule.class.getName());

    /**
     * Every hook delegates to this handler, which is set once in the constructor.
     */
    private final TransmissionRPCHandler rpcHandler;

    public TransmissionGatewayScriptModule(TransmissionRPCHandler rpcHandler) {
        this.rpcHandler = rpcHandler;
    }

    @Override
    protected void publishImpl(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception {
        rpcHandler.publish(mqttServerName, topic, payload, qos, retained);
    }

    /**
     * Like the other hooks, this forwards the type, name, config map, enabled flag and description
     * unchanged and returns the handler's map.
     */
    protected Map<String, Object> createConfigImpl(String type, String name, Map<String, Object> config, boolean enabled, String description) throws Exception {
        return rpcHandler.createConfig(type, name, config, enabled, description);
    }

    @Override
    protected Map<String, Object> readConfigImpl(String type, String name) throws Exception {
        return rpcHandler.readConfig(type, name);
    }

    @Override
    protected List<String> getConfigNamesImpl(String type, boolean enabled) throws Exception {
        return rpcHandler.getConfigNames(type, enabled);
    }

    @Override
    protected boolean isConfigEnabledImpl(String type, String name) throws Exception {
        return rpcHandler.isConfigEnabled(type, name);
    }

    @Override
    protected boolean setConfigEnabledImpl(String type, String name, boolean enabled) throws Exception {
        return rpcHandler.setConfigEnabled(type, name, enabled);
    }

    @Override
    protected Map<String, Object> updateConfigImpl(String type, String name, String collisionPolicy, Map<String, Object> config) throws Exception {
        return rpcHandler.updateConfig(type, name, collisionPolicy, config);
    }

    @Override
    protected boolean deleteConfigImpl(String type, String name) throws Exception {
        return rpcHandler.deleteConfig(type, name);
    }
}
