/*
 * Exposes the TransmissionFunctions operations by forwarding each call unchanged to a
 * TransmissionRPCHandler. These operations publish an MQTT message and create, read, list, enable,
 * update and delete named configurations by type. Every method returns the handler's result as is
 * and lets its exceptions propagate, so validation and behaviour live in the handler.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.common.TransmissionFunctions;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionFunctionsImpl implements TransmissionFunctions {

    private final Logger logger = LoggerFactory.getLogger(TransmissionFunctionsImpl.class.getName());

    /**
     * The target of every forwarded call; it is fixed at construction and never replaced.
     */
    private final TransmissionRPCHandler rpcHandler;

    /**
     * Package-private, so only code in this package can create an instance and supply its handler.
     */
    TransmissionFunctionsImpl(TransmissionRPCHandler rpcHandler) {
        this.rpcHandler = rpcHandler;
    }

    @Override
    public void publish(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception {
        rpcHandler.publish(mqttServerName, topic, payload, qos, retained);
    }

    @Override
    public Map<String, Object> createConfig(String type, String name, Map<String, Object> config, boolean enabled, String description) throws Exception {
        return rpcHandler.createConfig(type, name, config, enabled, description);
    }

    @Override
    public Map<String, Object> readConfig(String type, String name) throws Exception {
        return rpcHandler.readConfig(type, name);
    }

    @Override
    public List<String> getConfigNames(String type, boolean enabled) throws Exception {
        return rpcHandler.getConfigNames(type, enabled);
    }

    @Override
    public boolean isConfigEnabled(String type, String name) throws Exception {
        return rpcHandler.isConfigEnabled(type, name);
    }

    @Override
    public boolean setConfigEnabled(String type, String name, boolean enabled) throws Exception {
        return rpcHandler.setConfigEnabled(type, name, enabled);
    }

    @Override
    public Map<String, Object> updateConfig(String type, String name, String collisionPolicy, Map<String, Object> config) throws Exception {
        return rpcHandler.updateConfig(type, name, collisionPolicy, config);
    }

    @Override
    public boolean deleteConfig(String type, String name) throws Exception {
        return rpcHandler.deleteConfig(type, name);
    }
}
