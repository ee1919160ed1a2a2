package com.valsaria.mqtt.transmission.common;

import java.util.List;
import java.util.Map;

/**
 * Config operations take a configType string that selects which set of entries they act on; update
 * and delete address one entry by its Long id.
 */
public interface TransmissionRPC {

	/**
	 * Create config entry
	 * @param configType
	 * @param strings
	 */
	void createConfig(String configType, Map<String, Object> strings) throws Exception;

	/**
	 * Read config entries based on string passed in
	 * @param configType
	 */
	List<Map<String, Object>> readConfig(String configType) throws Exception;

	/**
	 * Update config with id and pair values
	 * @param configType
	 * @param id
	 * @param attribute
	 * @param strings
	 */
	void updateConfig(String configType, Long id, String attribute, Map<String, Object> strings) throws Exception;

	/**
	 * Delete config based on id
	 * @param configType
	 * @param id
	 */
	void deleteConfig(String configType, Long id) throws Exception;

	/**
	 * Takes both a String payload and a byte array; qos and retain are passed through as given.
	 */
	void publish(String address, String payload, byte[] data, int qos, boolean retain) throws Exception;

	
	
}
