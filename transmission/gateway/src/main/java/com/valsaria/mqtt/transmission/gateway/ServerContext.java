/*
 * Holds one MQTT server's connection settings in final fields: the broker definition, a second
 * broker definition used for RPC with its enable and auto-reconnect flags, startup and reconnect
 * delays, the payload data format and whether to subscribe to the legacy state topic. Every field
 * is set once in the constructor, which substitutes a default data format when none is given.
 * After that, the getters and toString only read the stored values.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.mqtt.common.gateway.record.DataFormatType;

/**
 * Encapsulates an MQTT server configuration.
 *
 */
public class ServerContext {
    private final DataFormatType dataFormatType;
    private final BrokerDefinition definition;
    private final BrokerDefinition rpcDefinition;
    private final boolean rpcClientEnabled;
    private final boolean rpcClientAutoReconnect;
    private final long randomStartupDelay;
    private final long reconnectDelay;
    private final boolean subscribeToLegacyStateTopic;

    /**
     * Protected, so only subclasses or classes in this package can build one; apart from the data
     * format, arguments are stored exactly as given with no null or range checks, so a null
     * definition or a negative delay passes through unchanged.
     */
    protected ServerContext(DataFormatType dataFormatType,
                            BrokerDefinition definition,
                            BrokerDefinition rpcDefinition,
                            boolean rpcClientEnabled,
                            boolean rpcClientAutoReconnect,
                            long randomStartupDelay,
                            long reconnectDelay,
                            boolean subscribeToLegacyStateTopic) {
        // A null format falls back to Sparkplug B v1.0 Protobuf, so getDataFormatType never
        // returns null.
        if (dataFormatType == null) {
            this.dataFormatType = DataFormatType.Sparkplug_B_v1_0_Protobuf;
        } else {
            this.dataFormatType = dataFormatType;
        }
        this.definition = definition;
        this.rpcDefinition = rpcDefinition;
        this.rpcClientEnabled = rpcClientEnabled;
        this.rpcClientAutoReconnect = rpcClientAutoReconnect;
        this.randomStartupDelay = randomStartupDelay;
        this.reconnectDelay = reconnectDelay;
        this.subscribeToLegacyStateTopic = subscribeToLegacyStateTopic;
    }

    public DataFormatType getDataFormatType() {
        return dataFormatType;
    }

    public BrokerDefinition getDefinition() {
        return definition;
    }

    public BrokerDefinition getRpcDefinition() {
        return rpcDefinition;
    }

    public boolean isRpcClientEnabled() {
        return rpcClientEnabled;
    }

    public boolean isRpcClientAutoReconnect() {
        return rpcClientAutoReconnect;
    }

    public long getRandomStartupDelay() {
        return randomStartupDelay;
    }

    public long getReconnectDelay() {
        return reconnectDelay;
    }

    public boolean isSubscribeToLegacyStateTopic() {
        return subscribeToLegacyStateTopic;
    }

    /**
     * Lists every field in declaration order; each broker definition is rendered by its own
     * toString, and a null one prints as the text null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ServerContext [dataFormatType=");
        builder.append(dataFormatType);
        builder.append(", definition=");
        builder.append(definition);
        builder.append(", rpcDefinition=");
        builder.append(rpcDefinition);
        builder.append(", rpcClientEnabled=");
        builder.append(rpcClientEnabled);
        builder.append(", rpcClientAutoReconnect=");
        builder.append(rpcClientAutoReconnect);
        builder.append(", randomStartupDelay=");
        builder.append(randomStartupDelay);
        builder.append(", reconnectDelay=");
        builder.append(reconnectDelay);
        builder.append(", subscribeToLegacyStateTopic=");
        builder.append(subscribeToLegacyStateTopic);
        builder.append("]");
        return builder.toString();
    }
}
