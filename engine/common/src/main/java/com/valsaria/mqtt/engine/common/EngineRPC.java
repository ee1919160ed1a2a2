/*
 * Declares the five calls the script layer offers: publishing a payload to a named MQTT server and
 * managing config entries by type and id. Every method may throw a checked Exception.
 */
package com.valsaria.mqtt.engine.common;

import java.util.List;
import java.util.Map;

public interface EngineRPC {
    public void publish(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception;
    public void createConfig(String type, Map<String, Object> props) throws Exception;
    public List<Map<String, Object>> readConfig(String type) throws Exception;
    public void updateConfig(String type, Long id, String collisionPolicy, Map<String, Object> props) throws Exception;
    public void deleteConfig(String type, Long id) throws Exception;
}
