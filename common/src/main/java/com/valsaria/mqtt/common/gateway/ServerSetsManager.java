package com.valsaria.mqtt.common.gateway;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.mqtt.MqttServerName;

/**
 * Keeps server sets by name in a concurrent map, so reads from other threads are allowed while
 * sets change.
 */
public abstract class ServerSetsManager {
    private final GatewayContext gatewayContext;

    private final Map<String, ServerSetInfo> serverSetsMap;

    /**
     * Constructor
     *
     * @param gatewayContext the Gateway context
     */
    protected ServerSetsManager(GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
        this.serverSetsMap = new ConcurrentHashMap<>();
    }

    /**
     * @return the gateway context
     */
    protected GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    /**
     * @return an unmodifiable version of the server sets map
     */
    public Map<String, ServerSetInfo> getUnmodifiableServerSetsMap() {
        // A read-only view of the live map, not a snapshot, so later changes show through.
        return Collections.unmodifiableMap(serverSetsMap);
    }

    /**
     * @return the server sets map
     */
    protected Map<String, ServerSetInfo> getServerSetsMap() {
        return serverSetsMap;
    }

    /**
     * Method for deleting a Server Set
     *
     * @param serverSetName the server set to delete
     */
    public void deleteServerSet(String serverSetName) {
        // An unknown name is ignored.
        if (serverSetsMap.containsKey(serverSetName)) {
            ServerSetInfo serverSetInfo = serverSetsMap.get(serverSetName);
            // Only remove if the set is empty
            if (serverSetInfo.getMqttServerNames() == null || serverSetInfo.getMqttServerNames().isEmpty()) {
                serverSetsMap.remove(serverSetName);
            }
        }
    }

    /**
     * Method for clearing the target server lists
     */
    protected void clearTargetServers() {
        // Empties each set's server list but keeps the sets themselves. The lists are plain
        // ArrayLists, so this is not synchronised with readers.
        for (Map.Entry<String, ServerSetInfo> serverSetsMapEntry : serverSetsMap.entrySet()) {
            serverSetsMapEntry.getValue().getMqttServerNames().clear();
        }
    }

    /**
     * Method for getting the server set name for an MQTT Server
     *
     * @param mqttServerName the MQTT server name object
     * @return the server set name or null if not found
     */
    public String getServerSetName(MqttServerName mqttServerName) {
        return getServerSetName(mqttServerName.getMqttServerName());
    }

    /**
     * Method for getting the server set name for an MQTT Server
     *
     * @param mqttServerName the MQTT server name as a string
     * @return the server set name or null if not found
     */
    public String getServerSetName(String mqttServerName) {
        // Linear search that returns the first set containing the server. If a server is in
        // several sets, the result depends on map order.
        for (Map.Entry<String, ServerSetInfo> mapEntry : serverSetsMap.entrySet()) {
            for (MqttServerName serverName : mapEntry.getValue().getMqttServerNames()) {
                if (serverName.getMqttServerName().equals(mqttServerName)) {
                    return mapEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Method for getting the server set info
     *
     * @param serverSetName the server set name
     * @return the server info object or null if not found
     */
    public ServerSetInfo getServerSetInfo(String serverSetName) {
        // Returns null when the name is absent.
        ServerSetInfo serverSetInfo = null;

        if (serverSetsMap.containsKey(serverSetName)) {
            serverSetInfo = serverSetsMap.get(serverSetName);
        }

        return serverSetInfo;
    }

    /**
     * Class for Server Set info
     */
    public class ServerSetInfo {

        private final String name;
        private final String description;
        private final String primaryHostId;
        private final List<MqttServerName> mqttServerNames;

        public ServerSetInfo(String name, String description, String primaryHostId) {
            this.name = name;
            this.description = description;
            this.primaryHostId = primaryHostId;
            // Starts empty, and callers fill it by mutating the returned list.
            this.mqttServerNames = new ArrayList<MqttServerName>();
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getPrimaryHostId() {
            return primaryHostId;
        }

        public List<MqttServerName> getMqttServerNames() {
            return mqttServerNames;
        }
    }
}
