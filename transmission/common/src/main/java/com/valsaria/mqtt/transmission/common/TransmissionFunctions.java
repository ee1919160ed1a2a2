package com.valsaria.mqtt.transmission.common;

import com.inductiveautomation.ignition.common.rpc.RpcInterface;
import com.inductiveautomation.ignition.common.rpc.RpcSerializer;
import com.inductiveautomation.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.List;
import java.util.Map;

/**
 * RPC contract. The package id ties calls to this module, so it must match MODULE_ID on both ends,
 * and changing a method signature breaks callers built against the old one.
 */
@RpcInterface(packageId = TransmissionConstants.MODULE_ID)
public interface TransmissionFunctions {
    /**
     * One shared protobuf serializer for these calls. Arguments and return values such as
     * Map<String, Object> must be types it can encode.
     */
    RpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder().build();

    /**
     * Publish data to an existing MQTT server by its configuration name.
     * @param mqttServerName name of the MQTT server configuration to publish data to
     * @param topic topic to publish data under
     * @param payload byte array data to send via MQTT
     * @param qos value 0, 1, or 2 for the QOS of the MQTT topic
     * @param retained indicate if the MQTT topic is to be set for Retain=true or Retain=false
     * @throws Exception indicates a failure.
     */
    void publish(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception;

    /**
     * Create a new configuration resource for MQTT Transmission
     * @param resourceType The configuration resource type that you wish to create
     * @param resourceName The name of the resource to be used for this new resource
     * @param resourceJson A map representation of this specific resource configuration settings
     * @param overwrite value indicating if you are overwriting an existing resource
     * @param projectName The name of the Ignition project that the resource should be placed within
     * @return A map representation of the newly created resource
     * @throws Exception indicates a failure.
     */
    Map<String, Object> createConfig(String resourceType, String resourceName, Map<String, Object> resourceJson, boolean overwrite, String projectName) throws Exception;

    /**
     * Read one of the configuration resources.
     * @param resourceType The configuration resource type that you wish to read
     * @param resourceName The name of the specific resource to load.
     * @return map representation of the requested resource.
     * @throws Exception indicates a failure.
     */
    Map<String, Object> readConfig(String resourceType, String resourceName) throws Exception;

    /**
     * Get the list of configuration resource names for a specific resource type.
     * @param resourceType The configuration resource type that you wish to get the names for
     * @param includeDisabled If true the names for disabled configurations will be in the list.
     * @return list of configuration names for the resource type
     * @throws Exception indicates a failure.
     */
    List<String> getConfigNames(String resourceType, boolean includeDisabled) throws Exception;

    /**
     * Gets the enabled state for the configuration of the resource.
     * @param resourceType The configuration resource type that you wish to query for the enabled state
     * @param resourceName The name of the resource you wish to query
     * @return boolean value reflecting the enabled state of the resource
     * @throws Exception indicates a failure.
     */
    boolean isConfigEnabled(String resourceType, String resourceName) throws Exception;

    /**
     * Sets the enabled state for the configuration of the specific resource.
     * @param resourceType The configuration resource type that you wish to set the enabled state for.
     * @param resourceName The name of the resource you wish to set the enabled state for.
     * @param enable The new state to set for the resource.
     * @return boolean result of the operation
     * @throws Exception indicates a failure.
     */
    boolean setConfigEnabled(String resourceType, String resourceName, boolean enable) throws Exception;

    /**
     * Updates an existing resource configuration.
     * @param resourceType The configuration resource type that you wish to update.
     * @param resourceName The name of the specific resource you wish to update.
     * @param resourceSaveName The name of the resource to save the configuration to.
     * @param resourceJson The new configuration to save for the resource
     * @return the map representation of the newly updated configuration
     * @throws Exception indicates a failure.
     */
    Map<String, Object> updateConfig(String resourceType, String resourceName, String resourceSaveName, Map<String, Object> resourceJson) throws Exception;

    /**
     * Deletes an existing resource.
     * @param resourceType The configuration resource type that you wish to delete.
     * @param resourceName The name of the specific resource you wish to delete.
     * @return boolean value indicating that the resource was deleted.
     * @throws Exception indicates a failure.
     */
    boolean deleteConfig(String resourceType, String resourceName) throws Exception;
}
