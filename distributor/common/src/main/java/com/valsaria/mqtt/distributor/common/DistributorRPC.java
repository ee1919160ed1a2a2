/*
 * Declares the four distributor configuration operations: create, read all for a type, and update
 * or delete one entry by id.
 */
package com.valsaria.mqtt.distributor.common;

import java.util.List;
import java.util.Map;

public interface DistributorRPC {

    void createConfig(String type, Map<String, Object> props) throws Exception;

    List<Map<String,Object>> readConfig(String type) throws Exception;

    void updateConfig(String type, Long id, String collisionPolicy, Map<String, Object> props) throws Exception;

    void deleteConfig(String type, Long id) throws Exception;
}
