/*
 * Declares create, read, list, enable-state, update and delete operations on named configurations
 * grouped by a type string. Results come back as property maps, name lists or boolean flags, and
 * each method may throw any exception.
 */
package com.valsaria.mqtt.common.gateway;

import java.util.List;
import java.util.Map;

public interface CommonFunctions {


  Map<String, Object> createConfig(String configType, String configName, Map<String, Object> properties, boolean enabled, String description) throws Exception;

  Map<String, Object> readConfig(String configType, String configName) throws Exception;

  List<String> getConfigNames(String configType, boolean includeDisabled) throws Exception;

  boolean isConfigEnabled(String configType, String configName) throws Exception;

  boolean setConfigEnabled(String configType, String configName, boolean enabled) throws Exception;

  Map<String, Object> updateConfig(String configType, String configName, String newName, Map<String, Object> properties) throws Exception;

  boolean deleteConfig(String configType, String configName) throws Exception;
}
