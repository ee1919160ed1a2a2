/*
 * Tracks which Sparkplug edge nodes still need a refresh and mirrors that state into two module
 * tags, Refresh Required and Discover Edge Nodes Required. addRefresh records a node with a flag
 * saying whether it is new and raises the tags. removeRefresh drops one node, or every node in a
 * transmitter's client map, and recomputes the tags from what remains. clear empties everything
 * and lowers both tags. Map changes and tag writes happen under one lock, so the tags match the
 * map after each call.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshManager {

    private static Logger logger = LoggerFactory.getLogger(RefreshManager.class.getName());

    private static RefreshManager instance = null;

    /**
     * Maps each pending edge node to true when it was new and so needs discovery. A repeated add
     * for the same node overwrites its earlier flag.
     */
    private final Map<EdgeNodeDescriptor, Boolean> edgeNodes = new ConcurrentHashMap<EdgeNodeDescriptor, Boolean>();

    //Lock object for synchronization
    private final Object lock = new Object();

    private RefreshManager() {};

    public static RefreshManager getInstance() {
        if(instance == null) {
            instance = new RefreshManager();
        }
        return instance;
    }

    // adds a edge node refresh request and whether or not a new edge node was detected requiring Node discovery to occur
    public void addRefresh(EdgeNodeDescriptor edgeNodeDescriptor, Boolean isNewEdgeNode) {

        synchronized (lock) {

            logger.debug("Adding refresh for {}", edgeNodeDescriptor);
            edgeNodes.put(edgeNodeDescriptor, isNewEdgeNode);

            // set the refresh required tag
            logger.debug("Setting 'Refresh Required' to true");
            ModuleTagUtils.updateModuleTagValue(
                    TransmissionSettings.getInstance().getContext(),
                    TransmissionSettings.getInstance().getTransmissionTagProvider(),
                    "MQTT Transmission", "Transmission Info/Refresh Required",
                    DataType.Boolean, true
            );

            // The discovery tag is only raised here, never lowered, so a false flag leaves an
            // earlier true tag standing until removeRefresh or clear recomputes it. Unboxing a
            // null isNewEdgeNode throws NullPointerException.
            if (isNewEdgeNode){
                // set the discover edge nodes required tag
                logger.debug("Setting 'Discover Edge Nodes Required' to true");
                ModuleTagUtils.updateModuleTagValue(
                        TransmissionSettings.getInstance().getContext(),
                        TransmissionSettings.getInstance().getTransmissionTagProvider(),
                        "MQTT Transmission", "Transmission Control/Discover Edge Nodes Required",
                        DataType.Boolean, true
                );
            }
        }
    }

    // removes the refresh flags of the edge nodes associated with the given transmitter
    public void removeRefresh(Transmitter transmitter) {
        try {
            // Each link of the chain is null-checked, so a missing transmitter, client manager or
            // client map only logs at debug.
            if (transmitter != null && transmitter.getTransmissionClientManager() != null
                && transmitter.getTransmissionClientManager().getTransmissionClientMap() != null) {

                Map<EdgeNodeDescriptor, TransmissionClient> clientMap = transmitter.getTransmissionClientManager().getTransmissionClientMap();
                
                // Each node goes through the single-node overload, which takes the lock and
                // rewrites the tags per node; three nodes mean three tag recomputations.
                for (EdgeNodeDescriptor edgeNodeDescriptor : clientMap.keySet()) {
                    removeRefresh(edgeNodeDescriptor);
                }              
            } else {
                logger.debug("Not removing refresh flags for transmitter {}", transmitter != null ? transmitter.getTransmitterName() : "null");
            }
            
        } catch (Exception e) {
            // Any exception is caught and logged here, so nodes removed before the failure stay
            // removed.
            logger.error("Failed to remove refresh for transmitter: {}", transmitter.getTransmitterName());
        }
    }
    
    public void removeRefresh(EdgeNodeDescriptor edgeNodeDescriptor) {

        synchronized (lock) {
            logger.debug("Removing refresh for {}", edgeNodeDescriptor);
            edgeNodes.remove(edgeNodeDescriptor);

            // Determine if the refresh flags should be set to false;
            if (!edgeNodes.isEmpty()) {
        
                // determine if any pending refresh still requires edge node discovery
                boolean discoverRequired = false;
                // The scan stops at the first node still flagged as new. For example, removing n1
                // from {n1=true, n2=false} leaves only n2=false, so discovery is lowered while
                // entries still remain.
                for (Map.Entry<EdgeNodeDescriptor, Boolean> entry : edgeNodes.entrySet()) {
                    logger.trace("Refresh required for {} and isNewEdgeNode={}", entry.getKey(), entry.getValue());
                    if (entry.getValue()) {
                        discoverRequired = true;
                        break;
                    }
                }
        
                // Only the discovery tag is rewritten in this branch; Refresh Required keeps its
                // value because entries are still pending.
                if (discoverRequired) {
                    logger.debug("Setting 'Discover Edge Nodes Required' to true");
                    ModuleTagUtils.updateModuleTagValue(
                            TransmissionSettings.getInstance().getContext(),
                            TransmissionSettings.getInstance().getTransmissionTagProvider(),
                            "MQTT Transmission", "Transmission Control/Discover Edge Nodes Required",
                            DataType.Boolean, true
                    );
                } else {
                    logger.debug("Setting 'Discover Edge Nodes Required' to false");
                    ModuleTagUtils.updateModuleTagValue(
                            TransmissionSettings.getInstance().getContext(),
                            TransmissionSettings.getInstance().getTransmissionTagProvider(),
                            "MQTT Transmission", "Transmission Control/Discover Edge Nodes Required",
                            DataType.Boolean, false
                    );
                }
    
            } else {
                // With nothing pending, both tags are lowered. Removing an unknown node while the
                // map is already empty also lands here.
                logger.debug("Setting 'Refresh Required' and 'Discover Edge Nodes Required' to false");
                ModuleTagUtils.updateModuleTagValue(
                        TransmissionSettings.getInstance().getContext(),
                        TransmissionSettings.getInstance().getTransmissionTagProvider(),
                        "MQTT Transmission", "Transmission Info/Refresh Required",
                        DataType.Boolean, false
                );
    
                ModuleTagUtils.updateModuleTagValue(
                        TransmissionSettings.getInstance().getContext(),
                        TransmissionSettings.getInstance().getTransmissionTagProvider(),
                        "MQTT Transmission", "Transmission Control/Discover Edge Nodes Required",
                        DataType.Boolean, false
                );
            }
        }
    }

    /**
     * Drops every pending refresh at once and lowers both tags, whatever the map held.
     */
    public void clear() {

        synchronized (lock) {
            logger.debug("Clearing the refresh manager");
            edgeNodes.clear();
            ModuleTagUtils.updateModuleTagValue(
                TransmissionSettings.getInstance().getContext(),
                TransmissionSettings.getInstance().getTransmissionTagProvider(),
                "MQTT Transmission", "Transmission Info/Refresh Required",
                DataType.Boolean, false
            );
            ModuleTagUtils.updateModuleTagValue(
                    TransmissionSettings.getInstance().getContext(),
                    TransmissionSettings.getInstance().getTransmissionTagProvider(),
                    "MQTT Transmission", "Transmission Control/Discover Edge Nodes Required",
                    DataType.Boolean, false
            );
        }
    }
}
