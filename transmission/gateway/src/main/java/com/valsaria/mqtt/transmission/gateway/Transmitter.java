/*
 * Turns the generic agent into a transmission agent that carries a client manager of a chosen type
 * and a history flush type. The constructor forwards most settings to the Agent constructor with
 * several fixed choices, and it also keeps the client manager typed as T, so callers get it back
 * without casting. Startup and shutdown wrap the agent's own lifecycle: the client starts after
 * the agent and stops before it.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.crypto.HashingAlgorithm;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.model.AgentType;
import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;
import com.valsaria.mqtt.common.model.PushTrigger;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transmitter<T extends TransmissionClientManager> extends Agent {
    
    private static Logger logger = LoggerFactory.getLogger(Transmitter.class.getName());
    
    /**
     * Passed to the Agent constructor in its auto-discover position, so every transmitter is built
     * with that option off.
     */
    private static final boolean AUTO_DISCOVER_FALSE = false;
    
    /**
     * Transmission-specific properties
     */
    private final T transmissionClientManager;
    private final HistoryFlushType historyFlushType;
    
    public Transmitter(String transmitterName,
            List<TagPath> configuredTagPaths,
            long tagPacingPeriod,
            String configuredGroupId,
            String configuredEdgeNodeId,
            String configuredDeviceId,
            String setName,
            Boolean aliasedTags,
            Map<Integer, NamespaceConvertResource> characterConversions,
            Boolean convertUdts,
            Boolean deviceLevelUdtsAsDevices,
            Boolean publishUdtDefinitions,
            Boolean optimizeUdts,
            T transmissionClientManager,
            String filteredProps,
            boolean validateWrites,
            HashingAlgorithm hashingAlgorithm,
            String hashingPassword,
            boolean alarmEventEnable,
            long birthSettleDelay,
            HistoryFlushType historyFlushType,
            boolean sendAllProps) throws CirrusException {
        
        // The push trigger is fixed to EVENT_DRIVEN and the last two arguments to false. The
        // client manager is passed to Agent here and is also kept below under its own type.
        super(
                AgentType.TRANSMISSION, 
                transmitterName,
                configuredTagPaths,
                PushTrigger.EVENT_DRIVEN,
                tagPacingPeriod,
                configuredGroupId,
                configuredEdgeNodeId,
                configuredDeviceId,
                aliasedTags, 
                characterConversions,
                convertUdts, 
                deviceLevelUdtsAsDevices, 
                publishUdtDefinitions, 
                optimizeUdts,
                transmissionClientManager,
                AUTO_DISCOVER_FALSE,
                null,
                setName,
                filteredProps,
                validateWrites,
                hashingAlgorithm,
                hashingPassword,
                alarmEventEnable,
                birthSettleDelay,
                sendAllProps,
                false,
                false);
        
        this.transmissionClientManager = transmissionClientManager;
        // Stored only for the getter. startup receives its own flush type argument and forwards
        // that one to Agent.
        this.historyFlushType = historyFlushType;
    }
    
    public String getTransmitterName() {
        return this.getName();
    }
    
    public T getTransmissionClientManager() {
        return this.transmissionClientManager;
    }
    
    public HistoryFlushType getHistoryFlushType() {
        return this.historyFlushType;
    }
    
    /**
     * Agent startup runs first and the client starts after it. Both lifecycle methods are
     * synchronized, so startup and shutdown on the same transmitter cannot interleave.
     */
    @Override
    public synchronized void startup(GatewayContext gatewayContext, long totalStartupDelay, ActionTrigger actionTrigger, Date onlineTimestamp, HistoryFlushType historyFlushType) {
        super.startup(gatewayContext, totalStartupDelay, actionTrigger, onlineTimestamp, historyFlushType);
        //Start Transmission Client
        transmissionClientManager.startup();
    }
    
    /**
     * This is the reverse of startup: the client is stopped before the agent itself shuts down.
     */
    @Override
    public synchronized void shutdown(GatewayContext context, ActionTrigger actionTrigger) {
        //Stop Transmission Client
        transmissionClientManager.shutdown();
        super.shutdown(context, actionTrigger);
    }
    
}
