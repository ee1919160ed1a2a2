/*
 * Tracks edge nodes of several container types in one store keyed by node class, and publishes
 * their online state and traffic totals as engine info tags. Callers get a typed accessor from
 * getEdgeNodeAccessor, which lazily creates the per-class map that the accessor then adds to,
 * reads and clears. init wires the tag structure and property change listeners, and shutdown
 * removes them. The other methods iterate a merged snapshot from getAllEdgeNodes to take nodes
 * offline, reset counters or total metrics. Every read and write of the store holds
 * allEdgeNodesLock, a single monitor that the accessor methods share.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.mqtt.common.model.Device;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.bed.BedEdgeNode;
import com.valsaria.mqtt.engine.gateway.bed.FieldUnitDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.common.BasicDataset;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeNodeManager {
    /**
     * Shared by all instances; each message includes the provider name or node id, so logs from
     * different managers can be told apart.
     */
    private static Logger logger = LoggerFactory.getLogger(EdgeNodeManager.class.getName());

    // Managed Tag Provider Name
    private final String managedTagProviderName;

    // Edge Node type to its map of Edge Nodes
    private final Map<Class<?>, Object> allEdgeNodes;

    // Local Engine Mapping for searching the structure
    private EngineTagStructureListener engineTagStructureListener;

    // Listener for property tag changes
    private EngineTagChangeListener engineTagChangeListener;

    // The Engine Lock Object
    private final Object allEdgeNodesLock = new Object();

    // Last Seen Online/Offline Edge Nodes
    private Map<String, Date> lastOnlineNodes = new HashMap<String, Date>();
    /**
     * Together with lastOnlineNodes, holds the "GroupID/EdgeNodeID" to timestamp map last written
     * to each dataset tag, so updateEdgeNodeMetrics rewrites a dataset only when the set of nodes
     * or their timestamps change.
     */
    private Map<String, Date> lastOfflineNodes = new HashMap<String, Date>();

    /**
     * Both fields are final and assigned once here. The store starts empty, and its per-class maps
     * appear only when getEdgeNodeAccessor is first called for a class.
     */
    public EdgeNodeManager(String managedTagProviderName) {
        synchronized (allEdgeNodesLock) {
            this.managedTagProviderName = managedTagProviderName;
            allEdgeNodes = new ConcurrentHashMap<>();
        }
    }

    /**
     * Must run before any accessor's addEdgeNode, because addEdgeNode dereferences
     * engineTagStructureListener, which is created here.
     */
    public void init(
        GatewayContext context,
        EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> sparkplugEdgeNodesAccessor,
        EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> bedEdgeNodesAccessor,
        boolean isEngine
    ) {
        // Add tag structure listener
        try {
            logger.info("Subscribing on TagStructureChangeEvents for {}", this.managedTagProviderName);
            // The structure listener gets both accessors and is later fed each group's map by
            // addEdgeNode, so it can resolve tag paths to live nodes.
            this.engineTagStructureListener = new EngineTagStructureListener(context, sparkplugEdgeNodesAccessor, bedEdgeNodesAccessor);
            context.getTagManager().addTagStructureListener(this.managedTagProviderName, this.engineTagStructureListener);

            // Subscribe to events for destination tag provider
            logger.info("Subscribing on property TagChangeEvents for {}", this.managedTagProviderName);
            engineTagChangeListener = new EngineTagChangeListener();
            // Subscribes to the modifiedProperties path for every tag under this provider;
            // shutdown builds the identical path string so that the unsubscribe matches this
            // subscription.
            context.getTagManager().subscribeAsync(TagPathParser.parseSafe(StringUtils.join("[", this.managedTagProviderName, "]*.modifiedProperties")), engineTagChangeListener);

            // Need to kick off some Engine Info Tags
            if (isEngine) {
                // Only an engine resets the last-seen maps and writes both node datasets as empty
                // tables, so the tags begin with zero rows. With both maps empty, the next metrics
                // pass writes a dataset only once a node exists.
                this.lastOnlineNodes = new HashMap<String, Date>();
                this.lastOfflineNodes = new HashMap<String, Date>();
                // Update Data Sets
                ModuleTagUtils.updateModuleTagValue(
                        EngineSettings.getInstance().getContext(),
                        EngineSettings.getInstance().getManagedTagProvider(),
                        this.managedTagProviderName, "Engine Info/Edge Nodes/Online Nodes", DataType.DataSet, getNodesDataset(this.lastOnlineNodes));
                ModuleTagUtils.updateModuleTagValue(
                        EngineSettings.getInstance().getContext(),
                        EngineSettings.getInstance().getManagedTagProvider(),
                        this.managedTagProviderName, "Engine Info/Edge Nodes/Offline Nodes", DataType.DataSet, getNodesDataset(this.lastOfflineNodes));
            }
        } catch (Exception e) {
            // Any failure in the steps above skips the rest. For example, if adding the structure
            // listener throws, the change subscription and the engine info datasets are never set
            // up.
            logger.error("Failed to subscribe to that tag change listener", e);
        }
    }

    /**
     * Reverses init: removes the structure listener and cancels the property subscription, then
     * clears both references. After this, addEdgeNode would hit a null listener until init runs
     * again.
     */
    public void shutdown(GatewayContext context) {
        try {
            logger.info("Unsubscribing on TagStructureChangeEvents for {}", this.managedTagProviderName);
            context.getTagManager().removeTagStructureListener(this.managedTagProviderName, this.engineTagStructureListener);
            this.engineTagStructureListener = null;

            // Unsubscribe to events for destination tag provider
            logger.info("Unsubscribing on property TagChangeEvents for {}", this.managedTagProviderName);
            context.getTagManager().unsubscribeAsync(TagPathParser.parseSafe(StringUtils.join("[", this.managedTagProviderName, "]*.modifiedProperties")), this.engineTagChangeListener);
            this.engineTagChangeListener = null;
        } catch (Exception e) {
            logger.error("Failed to unsubscribe to that tag change listener", e);
        }
    }

    /**
     * Set each online Edge Node connected via the given client's MQTT server to offline
     *
     * @param mqttClient the client whose MQTT server the Edge Nodes are staled for
     */
    public void disconnectAllEdgeNodes(CirrusClient mqttClient) {
        // Holds the store lock for the whole pass, so no node can be added or removed while nodes
        // are being staled.
        synchronized (allEdgeNodesLock) {
            logger.info("Disconnecting any Nodes currently connected to this MQTT Server! {}", allEdgeNodes.entrySet().size());
            // Iterates the merged snapshot from getAllEdgeNodes. Node objects are the live
            // instances, so setOnline and clearAllCause change real state.
            for (Map.Entry<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodeEntry : this.getAllEdgeNodes().entrySet()) {
                // Make sure the MQTT Client didn't reconnect while we were in here
                if ((mqttClient != null) && mqttClient.isConnected()) {
                    logger.info("MQTT Engine Client has reconnected to {} - bailing out on tag staling", mqttClient.getMqttServerName());
                    return;
                }

                AbstractEdgeNodeContainer<? extends Device<?>, ?> edgeNode = edgeNodeEntry.getValue();
                // The check above allows a null client, so a null client matches no server here.
                if ((mqttClient != null) && edgeNode.getMqttServerName().equals(mqttClient.getMqttServerName()) && edgeNode.isOnline()) {
                    logger.info("Staling tags for {} via server {}", edgeNode.getId(), edgeNode.getMqttServerName());
                    edgeNode.setOnline(false);
                    edgeNode.clearAllCause();
                }
            }
        }
    }

    /**
     * Takes offline every node whose server name string equals the given one, along with all of
     * its devices. Devices are handled before their node.
     */
    public void setAllEdgeNodesOffline(MqttServerName mqttServerName) {
        synchronized (allEdgeNodesLock) {
            final Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodes = getAllEdgeNodes();
            for (AbstractEdgeNodeContainer<? extends Device<?>, ?> edgeNode : edgeNodes.values()) {
                if (edgeNode.getMqttServerName().getMqttServerName().equals(mqttServerName.getMqttServerName())) {
                    // Update all the Sub Nodes/Devices
                    Map<String, ? extends Device<?>> devices = edgeNode.getAllDevices();
                    for (Device<?> device : devices.values()) {
                        // Skips a device that is already offline, so setOnline(false) runs only on
                        // a change of state. The debug line records each device that was skipped.
                        if (device.isOnline()) {
                            logger.trace("Setting device {}/{}/{} offline", device.getGroupId(), device.getEdgeNodeId(), device.getId());
                            device.setOnline(false);
                        } else {
                            logger.debug("Not setting device {}/{}/{} offline because it already is offline", device.getGroupId(), device.getEdgeNodeId(), device.getId());
                        }
                    }

                    // Take all edge nodes with this MQTT Server offline
                    if (edgeNode.isOnline()) {
                        logger.trace("Setting Edge Node {}/{} offline", edgeNode.getGroupId(), edgeNode.getId());
                        edgeNode.setOnline(false);
                    } else {
                        logger.debug("Not setting Edge Node {}/{} offline because it already is offline", edgeNode.getGroupId(), edgeNode.getId());
                    }
                }
            }
        }
    }

    /**
     * Calls resetMetrics on each node in the merged snapshot under the store lock. An empty store
     * returns at once.
     */
    public void resetMetrics() {
        synchronized (allEdgeNodesLock) {
            final Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodes = getAllEdgeNodes();
            if ((edgeNodes == null) || edgeNodes.isEmpty()) {
                return;
            } else {
                for (Map.Entry<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodeEntry : edgeNodes.entrySet()) {
                    AbstractEdgeNodeContainer<? extends Device<?>, ?> edgeNode = edgeNodeEntry.getValue();
                    edgeNode.resetMetrics();
                }
            }
        }
    }

    /**
     * Recomputes all engine info tags in one pass under the store lock. Each call starts from zero
     * totals, so the tags always show current values rather than increments.
     */
    public void updateEdgeNodeMetrics(ManagedTagProvider managedTagProvider, Map<MqttServerName, CirrusClient> cirrusClients) {
        synchronized (allEdgeNodesLock) {
            int numOfEdgeNodes = 0;
            int numberOfEdgeNodesOnline = 0;
            int numberOfEdgeNodesOffline = 0;

            int totalNumSubnodes = 0;
            int numSubnodesOnline = 0;
            int numSubnodesOffline = 0;

            long totalMessages = 0;
            long totalRecvd = 0;
            long totalXmit = 0;

            // Start at 0, so only a node with a positive timestamp can become the last node to
            // connect or disconnect. If none qualifies, the name tag is written as null.
            long lastConnectTimestamp = 0;
            long lastDisconnectTimestamp = 0;
            String lastNodeToConnect = null;
            String lastNodeToDisconnect = null;

            Map<String, Date> currentOfflineNodes = new HashMap<String, Date>();
            Map<String, Date> currentOnlineNodes = new HashMap<String, Date>();

            final Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodes = getAllEdgeNodes();
            // An empty store leaves every counter at zero and both maps empty. The tags below are
            // still written, and the dataset tags change only if the last maps were non-empty.
            if ((edgeNodes == null) || edgeNodes.isEmpty()) {
                // Do Nothing
            } else {
                numOfEdgeNodes = edgeNodes.size();
                for (Map.Entry<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodeEntry : edgeNodes.entrySet()) {
                    AbstractEdgeNodeContainer<? extends Device<?>, ?> edgeNode = edgeNodes.get(edgeNodeEntry.getKey());
                    String id = StringUtils.join(edgeNode.getGroupId(), "/", edgeNode.getId());
                    // Online status comes from checkOnline against the live client map, not from
                    // the stored flag. A node counts online only if that check passes.
                    if (edgeNode.checkOnline(cirrusClients)) {
                        currentOnlineNodes.put(id, new Date(edgeNode.getOnlineTimestamp()));
                        // Strict greater-than keeps the first node seen on a tie. For example, A
                        // at 100 then B at 250 gives B, while A and B both at 250 gives A.
                        if (edgeNode.getOnlineTimestamp() > lastConnectTimestamp) {
                            lastConnectTimestamp = edgeNode.getOnlineTimestamp();
                            lastNodeToConnect = id;
                        }
                        numberOfEdgeNodesOnline++;
                    } else {
                        // Builds the same "group/id" key as id above, so the offline map matches
                        // the online map's key format.
                        currentOfflineNodes.put(StringUtils.join(edgeNode.getGroupId(), "/", edgeNode.getId()), new Date(edgeNode.getOfflineTimestamp()));
                        if (edgeNode.getOfflineTimestamp() > lastDisconnectTimestamp) {
                            lastDisconnectTimestamp = edgeNode.getOfflineTimestamp();
                            lastNodeToDisconnect = id;
                        }
                        numberOfEdgeNodesOffline++;
                    }

                    // Device counts and traffic are summed over all nodes, whether online or
                    // offline. So a node that is offline still adds its byte totals.
                    totalNumSubnodes += edgeNode.getNumberDevices();
                    numSubnodesOnline += edgeNode.getNumberDevicesOnline();
                    numSubnodesOffline += edgeNode.getNumberDevicesOffline();

                    // Long sums are written as Int8 tags below, while the node and device counts
                    // stay int and are written as Int4.
                    totalMessages += edgeNode.getNumDataMessages();
                    totalRecvd += edgeNode.getTotalBytesRecvd();
                    totalXmit += edgeNode.getTotalBytesXmit();
                }
            }

            // Update Engine Metric Tags
            ModuleTagUtils.updateModuleTagValue(
                EngineSettings.getInstance().getContext(),
                EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Edge Nodes/NodeUnitCount", DataType.Int4, numOfEdgeNodes);
            ModuleTagUtils.updateModuleTagValue(
                EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Edge Nodes/NodesOnline", DataType.Int4, numberOfEdgeNodesOnline);
            ModuleTagUtils.updateModuleTagValue(
                EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Edge Nodes/NodesOffline", DataType.Int4, numberOfEdgeNodesOffline);

            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Devices/DeviceCount", DataType.Int4, totalNumSubnodes);
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Devices/DevicesOnline", DataType.Int4, numSubnodesOnline);
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Devices/DevicesOffline", DataType.Int4, numSubnodesOffline);
            logger.trace("Getting online nodes from {}", currentOnlineNodes);
            logger.trace("\tLast online nodes {}", this.lastOnlineNodes);
            // Map equality compares both keys and Date values. A node that reconnects with a new
            // timestamp therefore changes the map and triggers a rewrite, even when the set of
            // nodes is the same.
            if (!currentOnlineNodes.equals(this.lastOnlineNodes)) {
                logger.debug("\tUpdating online edge nodes to {}", currentOnlineNodes);
                ModuleTagUtils.updateModuleTagValue(
                        EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                    this.managedTagProviderName, "Engine Info/Edge Nodes/Online Nodes", DataType.DataSet, getNodesDataset(currentOnlineNodes));
                // Stored only after the tag is written, so the next pass compares against what the
                // tag now holds.
                this.lastOnlineNodes = currentOnlineNodes;
            }
            logger.trace("Getting offline nodes from {}", currentOfflineNodes);
            logger.trace("\tLast offline nodes {}", this.lastOfflineNodes);
            if (!currentOfflineNodes.equals(this.lastOfflineNodes)) {
                logger.debug("\tUpdating offline edge nodes to {}", currentOfflineNodes);
                ModuleTagUtils.updateModuleTagValue(
                        EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                    this.managedTagProviderName, "Engine Info/Edge Nodes/Offline Nodes", DataType.DataSet, getNodesDataset(currentOfflineNodes));
                this.lastOfflineNodes = currentOfflineNodes;
            }

            // Written on every pass, even when unchanged. A null here means no node had a positive
            // online timestamp.
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Edge Nodes/Last Node To Connect", DataType.String, lastNodeToConnect);
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Edge Nodes/Last Node To Disconnect", DataType.String, lastNodeToDisconnect);

            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Total Data Mesg Count", DataType.Int8, totalMessages);
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Total Bytes Recvd", DataType.Int8, totalRecvd);
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                this.managedTagProviderName, "Engine Info/Total Bytes Xmit", DataType.Int8, totalXmit);
        }
    }

    /**
     * Get all the edge nodes in this engine
     */
    @SuppressWarnings("unchecked")
    private Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> getAllEdgeNodes() {
        // Returns a fresh merged copy, so callers can iterate it while accessors change the
        // per-class maps. The nodes inside are shared references, not copies.
        synchronized (allEdgeNodesLock) {
            final Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> resultMap = new ConcurrentHashMap<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>();

            // Add all the maps for each type of Edge Node
            for (Object edgeNodeMap : allEdgeNodes.values()) {
                // The unchecked cast holds because the only values put into allEdgeNodes are the
                // per-class maps created in getEdgeNodeAccessor. If two classes use the same key,
                // whichever map is merged later overwrites the entry.
                resultMap.putAll((Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>) edgeNodeMap);
            }

            return Collections.unmodifiableMap(resultMap);
        }
    }

    /**
     * Return a {@link Dataset} from the Map of edge nodes
     */
    private Dataset getNodesDataset(Map<String, Date> edgeNodes) {
        // Builds a two-column table with one row per map entry. An empty map gives a table with
        // zero rows.
        Set<String> ids = edgeNodes.keySet();
        Collection<Date> dates = edgeNodes.values();

        String[] columns = new String[]{"GroupID/EdgeNodeID", "Date"};
        Class<?>[] types = new Class<?>[]{String.class, Date.class};
        // The data is column-major: the first array is the id column and the second is the date
        // column. For example, {"G1/E1": d1, "G2/E2": d2} gives 2 rows.
        Object[][] data = new Object[][]{ids.toArray(new String[ids.size()]), dates.toArray(new Date[dates.size()])};
        return new BasicDataset(columns, (Class[])types, data);
    }

    @SuppressWarnings("unchecked")
    public <P extends AbstractEdgeNodeContainer<D, A>, D extends Device<A>, A> EdgeNodeAccessor<P, D, A> getEdgeNodeAccessor(Class<P> p) {
        synchronized (allEdgeNodesLock) {
            final Map<String, P> edgeNodesMap;
            if (allEdgeNodes.containsKey(p)) {
                edgeNodesMap = (Map<String, P>) allEdgeNodes.get(p);
            } else {
                edgeNodesMap = new ConcurrentHashMap<String, P>();
                allEdgeNodes.put(p, edgeNodesMap);
            }

            // The anonymous accessor captures edgeNodesMap and p. Each of its methods that changes
            // or reads a single entry takes the manager's store lock, so it is serialized with the
            // manager's own passes.
            return new EdgeNodeAccessor<P, D, A>() {
                /**
                 * Return the managed Tag Provider that this accessor controls
                 */
                @Override
                public String getManagedTagProviderName() {
                    return managedTagProviderName;
                }

                /**
                 * Return all edge nodes as an unmodifiable map
                 */
                @Override
                public Map<String, P> getEdgeNodes() {
                    // Returns a read-only view of the live map without taking the lock. Later
                    // changes show through this view, and they cannot be written back through it.
                    return Collections.unmodifiableMap(edgeNodesMap);
                }

                /**
                 * Return a specific edge node by its key
                 */
                @Override
                public P getEdgeNode(String edgeNodeKey) {
                    synchronized (allEdgeNodesLock) {
                        return edgeNodesMap.get(edgeNodeKey);
                    }
                }

                /**
                 * Add an edge node
                 */
                @Override
                public void addEdgeNode(String edgeNodeKey, P edgeNode) {
                    synchronized (allEdgeNodesLock) {
                        try {
                            // split treats the delimiter as a regular expression and drops
                            // trailing empty strings. The key must yield exactly two tokens. For
                            // example, with delimiter "/", "G1/E1" is accepted, while "G1/E1/X"
                            // (three tokens) and "G1/" (one token) are rejected.
                            String[] tokens = edgeNodeKey.split(edgeNode.getedgeNodeKeyDelimiter());
                            if ((tokens == null) || (tokens.length != 2)) {
                                logger.error("Failed to add the invalid edgeNodeKey '{}' to the EdgeNodeAccessor", edgeNodeKey);
                                return;
                            }
                        } catch (Exception e) {
                            logger.error("Failed to add the invalid edgeNodeKey '{}' to the EdgeNodeAccessor", edgeNodeKey, e);
                            return;
                        }

                        logger.trace("Adding Edge Node to cache: {}", edgeNodeKey);
                        // Registers the group's map with the structure listener before the node is
                        // put, so the listener can resolve the group by the time the node exists.
                        engineTagStructureListener.addEdgeNodeMap(edgeNode.getGroupId(), p, (Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>) edgeNodesMap);
                        edgeNodesMap.put(edgeNodeKey, edgeNode);
                    }
                }

                /**
                 * Remove all edge nodes
                 */
                @Override
                public void removeAllEdgeNodes() {
                    synchronized (allEdgeNodesLock) {
                        // Empties only this class's map. Nodes of other classes stay in the store.
                        edgeNodesMap.clear();
                    }
                }

                /**
                 * Remove all edge nodes of a group
                 */
                @Override
                public void removeEdgeNodesByGroup(String groupId) {
                    synchronized (allEdgeNodesLock) {
                        edgeNodesMap.entrySet().forEach(edgeNodeEntry -> {
                            try {
                                // Appends the delimiter to the group id before the prefix test, so
                                // group "G1" matches "G1/E1" but not "G10/E1" (with "/" as the
                                // delimiter).
                                String groupIdToken = StringUtils.join(groupId, edgeNodeEntry.getValue().getedgeNodeKeyDelimiter());
                                if (edgeNodeEntry.getKey().startsWith(groupIdToken)) {
                                    logger.trace("Removing Edge Node from cache for group: {}", edgeNodeEntry.getKey());
                                    // Inside the lambda, "this" is the anonymous accessor, so this
                                    // calls its removeEdgeNode. The nested synchronized block
                                    // re-enters the lock already held, and removing from a
                                    // ConcurrentHashMap while iterating it does not throw.
                                    this.removeEdgeNode(edgeNodeEntry.getKey());
                                }
                            } catch (Exception e) {
                                logger.error("Failed to remove Edge Node:");
                            }
                        });
                    }
                }

                /**
                 * Remove an edge node
                 */
                @Override
                public void removeEdgeNode(String edgeNodeKey) {
                    synchronized (allEdgeNodesLock) {
                        logger.trace("Removing Edge Node from cache: {}", edgeNodeKey);
                        // Removing a key that is not present leaves the map unchanged.
                        edgeNodesMap.remove(edgeNodeKey);
                    }
                }
            };
        }
    }
}
