package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.common.gateway.ServerSetsManager;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class used to construct the server set information containers, keyed by server set name, together with
 * the MQTT Server names that belong to each server set.
 */
public class MTServerSetsManager extends ServerSetsManager {
    private static final Logger logger = LoggerFactory.getLogger(MTServerSetsManager.class.getName());

    public MTServerSetsManager(GatewayContext gatewayContext) {
        super(gatewayContext);
    }

    /**
     * Return true if a server set entry exists for the given server set name.
     *
     * @param serverSetName the server set name
     * @return true if a server set entry exists for the name
     */
    public boolean hasEntry(String serverSetName) {
        return getServerSetsMap().containsKey(serverSetName);
    }

    /**
     * Builds a server set entry with no MQTT server names and stores it under the resource name,
     * replacing any entry already held for that name, including its server names.
     */
    public void addServerSet(DecodedResource<TransmissionServerSetResource> serverSetResource) {
        TransmissionServerSetResource config = serverSetResource.config();
        ServerSetInfo serverSetInfo = new MTServerSetInfo(serverSetResource.name(),
                serverSetResource.description(),
                config.primaryHostId(),
                config.rpcClientEnabled(),
                config.autoReconnectRpcClient());
        getServerSetsMap().put(serverSetResource.name(), serverSetInfo);
    }

    /**
     * When clearServerSetsMap is true every server set entry is dropped; otherwise the entries are
     * kept and only their target servers are cleared. Either way the servers are then rebuilt from
     * the current server resources.
     */
    public void updateTargetServers(boolean clearServerSetsMap) {
        if (clearServerSetsMap) {
            getServerSetsMap().clear();
        } else {
            clearTargetServers();
        }
        List<DecodedResource<TransmissionServerResource>> serverResources = TransmissionSettings.getInstance()
                .getServerResourceHandler().getResources();
        updateTargetServers(serverResources);
    }

    /**
     * A null or empty list leaves the map as it is. Only servers with their connection enabled are
     * added, and a server whose server set cannot be found is skipped without logging.
     */
    public void updateTargetServers(List<DecodedResource<TransmissionServerResource>> serverResources) {
        if (serverResources == null || serverResources.isEmpty()) {
            return;
        }
        logger.debug("Number of server resources: {}", serverResources.size());
        for (DecodedResource<TransmissionServerResource> resource : serverResources) {
            TransmissionServerResource config = resource.config();
            if (config.mqttServerConnectionEnabled()) {
                logger.debug("Found target broker: {} :: {}", resource.name(), config.url());
                Optional<DecodedResource<TransmissionServerSetResource>> optionalServerSetResource =
                        TransmissionSettings.getInstance().getServerSetResourceHandler()
                                .findResource(config.serverSet());
                optionalServerSetResource.ifPresent(serverSetResource ->
                    updateTargetServers(serverSetResource, new MqttServerName(resource.name())));
            }
        }
    }

    /**
     * Creates the server set entry on first use, then adds the server name to it, so several
     * servers naming the same set share one entry.
     */
    public void updateTargetServers(DecodedResource<TransmissionServerSetResource> serverSetResource, MqttServerName mqttServerName) {
        TransmissionServerSetResource config = serverSetResource.config();
        getServerSetsMap().computeIfAbsent(serverSetResource.name(),
                k -> new MTServerSetInfo(serverSetResource.name(),
                        serverSetResource.description(),
                        config.primaryHostId(),
                        config.rpcClientEnabled(),
                        config.autoReconnectRpcClient()));
        // Whether adding the same server name twice keeps one or two entries depends on the
        // collection returned by getMqttServerNames.
        getServerSetsMap().get(serverSetResource.name()).getMqttServerNames().add(mqttServerName);
    }

    /**
     * Returns the primary host ID associated with the given MQTT Server Name.
     *
     * @param mqttServerName the given MQTT Server Name
     * @return the associated primary host ID or null if not found
     */
    public String getPrimaryHostId(MqttServerName mqttServerName) {
        String primaryHostId = null;
        for (Map.Entry<String, ServerSetInfo> mapEntry: getServerSetsMap().entrySet()) {
            // The inner break only leaves the server name loop, so this check stops the outer loop
            // once a match is found. A set whose primary host ID is null does not stop the search.
            if (primaryHostId != null) {
                break;
            }
            for (MqttServerName serverName: mapEntry.getValue().getMqttServerNames()) {
                if (serverName.equals(mqttServerName)) {
                    primaryHostId = mapEntry.getValue().getPrimaryHostId();
                    break;
                }
            }
        }
        return primaryHostId;
    }

    /**
     * Adds the RPC client settings of a server set to the common server set data. Both values are
     * fixed when the entry is built.
     */
    protected class MTServerSetInfo extends ServerSetInfo {
        /* Indicates if the RPC connection should be enabled for the associated Server Set */
        private final boolean rpcConnectionEnabled;
        /* Indicates whether the RPC client should auto-reconnect to the associated server */
        private final boolean autoReconnectRpcClient;

        public MTServerSetInfo(String name,
                               String description,
                               String primaryHostId,
                               boolean rpcConnectionEnabled,
                               boolean autoReconnectRpcClient) {
            super(name, description, primaryHostId);
            this.rpcConnectionEnabled = rpcConnectionEnabled;
            this.autoReconnectRpcClient = autoReconnectRpcClient;
        }

        /**
         * Indicates if the RPC connection should be enabled for the associated Server Set.
         *
         * @return true if the RPC connection should be enabled for the associated Server Set
         */
        public boolean isRpcConnectionEnabled() {
            return rpcConnectionEnabled;
        }

        /**
         * Returns true if the RPC client should auto-reconnect to the associated servers.
         *
         * @return true if the RPC client should auto-reconnect
         */
        public boolean isAutoReconnectRpcClient() {
            return autoReconnectRpcClient;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MTServerSetInfo: [");
            sb.append("name: ").append(getName());
            sb.append(", description: ").append(getDescription());
            sb.append(", primaryHostId: ").append(super.getPrimaryHostId());
            sb.append(", rpcConnectionEnabled? ").append(rpcConnectionEnabled);
            sb.append(", autoReconnectRpcClient? ").append(autoReconnectRpcClient);
            sb.append(", mqttServerNames: [");
            for (MqttServerName mqttServerName : getMqttServerNames()) {
                sb.append(mqttServerName).append(", ");
            }
            // Removes only the trailing space of the last ", " separator, leaving a comma. With no
            // server names it removes the '[' just appended instead, giving "mqttServerNames: ]]".
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]]");
            return sb.toString();
        }
    }
}
