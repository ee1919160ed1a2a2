/*
 * Keeps one TransmissionClient per edge node key for a single transmitter, each running on its own
 * named thread. onReady creates clients for newly reported edge nodes, as Sparkplug or Bed clients
 * depending on publishBedFormat. It configures the shared history store for each node and its
 * devices, then starts and records the client's thread. onData routes incoming payloads to the
 * matching client. Once startup has set running, onReady adds clients; shutdown disconnects every
 * client in parallel, interrupts the threads and clears both maps. Starting, stopping, removing
 * and adding clients synchronize on eventLock, while shutdown and the lookup methods read the
 * concurrent maps without it.
 */
package com.valsaria.mqtt.transmission.gateway.sparkplug;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.agent.AgentEventHandler;
import com.valsaria.mqtt.common.gateway.record.CompressionType;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.NoOpHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionClientManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.bed.BedEdgeNodeId;
import com.valsaria.mqtt.transmission.gateway.bed.BedTransmissionClient;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkplugTransmissionClientManager implements AgentEventHandler, TransmissionClientManager {
    private static final Logger logger = LoggerFactory.getLogger(SparkplugTransmissionClientManager.class.getName());
    /**
     * setupHistoryStore repeats the whole configuration at most this many times. It stops at the
     * first attempt that throws nothing, so 3 failing attempts make it return false.
     */
    private static final int HISTORY_STORE_RETRY_COUNT = 3;
    /**
     * Thread count of the pool that shutdown uses to disconnect clients in parallel.
     */
    private static final int DISCONNECT_THREAD_COUNT = 50;
    /**
     * Measured in minutes, because shutdown passes TimeUnit.MINUTES together with this value.
     */
    private static final long DISCONNECT_TIMEOUT = 5l;
    //EdgeNodeDesc is composed of groupId and edgeNodeId
    private final Map<EdgeNodeDescriptor, TransmissionClient> transmissionClientMap = new ConcurrentHashMap<EdgeNodeDescriptor, TransmissionClient>();
    /**
     * Holds the thread running each client, under the same key as transmissionClientMap. Entries
     * are added through addTransmissionClientThread and dropped by removeTransmissionClientThread
     * or shutdown.
     */
    private final Map<EdgeNodeDescriptor, Thread> transmissionClientThreadMap = new ConcurrentHashMap<EdgeNodeDescriptor, Thread>();

    private final String transmitterName;
    /**
     * Not final so setPrimaryHostId can replace it. The value is handed to client constructors in
     * onReady, so only clients created after the change receive it.
     */
    private String primaryHostId;
    /**
     * A single store is shared by every client created in onReady, and setupHistoryStore
     * configures it per node and per device. setHistoryStore affects later setups and later
     * clients only.
     */
    private IHistoryStore historyStore;
    private final boolean enableStoreForwardByDefault;
    private final boolean inOrderHistory;
    private final CompressionType compressionType;
    private final boolean useAliases;
    private final boolean blockCommands;
    private AuditProfile auditProfile;
    private final boolean alarmEventEnabled;
    private final String alarmJournalName;
    private final long discoveryDelay;
    private final boolean publishBedFormat;
    /**
     * When non-null, onReady and onData key clients by BedEdgeNodeId(hcpId, groupId) instead of by
     * group and edge node. All edge nodes of one group then share one client, and each edge node
     * id becomes a channel on it.
     */
    private final String hcpId;
    private final int echoRequestTimeout;
    private final long rebirthDebounceDelay;
    private final long reconciliationWindow;
    private final boolean includeSparkplugDataTypes;
    private final boolean useCirrusEncoder;
    /**
     * Not final so setRandomizeServerConnections can change it. Like primaryHostId, it only
     * reaches clients built afterwards.
     */
    private boolean randomizeServerConnections;

    /**
     * Set through setBirthAccessor. setupHistoryStore dereferences it whenever the store is
     * enabled. If it is still null, every attempt throws, the error is logged, and setup returns
     * false after 3 tries.
     */
    private AgentAccessor agentAccessor;

    /**
     * Serializes client creation, start, stop and removal, so two paths never build or tear down a
     * client for the same key at once.
     */
    private final Object eventLock = new Object();
    /**
     * Volatile so that the false written by shutdown is seen by a thread running onReady. onReady
     * checks it under eventLock before touching the maps.
     */
    private volatile boolean running;

    /**
     * Only stores configuration. No client or thread exists until onReady reports edge nodes.
     */
    public SparkplugTransmissionClientManager(String transmitterName, String primaryHostId,
                                              IHistoryStore historyStore, boolean enableStoreForwardByDefault, boolean inOrderHistory, CompressionType compressionType,
                                              boolean useAliases, boolean blockCommands, AuditProfile auditProfile,
                                              boolean alarmEventEnabled, String alarmJournalName,
                                              long discoveryDelay, boolean publishBedFormat, String hcpId,
                                              int echoRequestTimeout, long rebirthDebounceDelay,
                                              long reconciliationWindow, boolean includeSparkplugDataTypes,
                                              boolean useCirrusEncoder, boolean randomizeServerConnections) {
        super();

        this.transmitterName = transmitterName;
        this.primaryHostId = primaryHostId;
        this.historyStore = historyStore;
        this.enableStoreForwardByDefault = enableStoreForwardByDefault;
        this.inOrderHistory = inOrderHistory;
        this.compressionType = compressionType;
        this.useAliases = useAliases;
        this.blockCommands = blockCommands;
        this.auditProfile = auditProfile;
        this.alarmEventEnabled = alarmEventEnabled;
        this.alarmJournalName = alarmJournalName;
        this.discoveryDelay = discoveryDelay;
        this.publishBedFormat = publishBedFormat;
        this.hcpId = hcpId;
        this.echoRequestTimeout = echoRequestTimeout;
        this.rebirthDebounceDelay = rebirthDebounceDelay;
        this.reconciliationWindow = reconciliationWindow;
        this.includeSparkplugDataTypes = includeSparkplugDataTypes;
        this.useCirrusEncoder = useCirrusEncoder;
        this.randomizeServerConnections = randomizeServerConnections;
    }

    @Override
    public void startup() {
        // Only sets the flag. onReady returns without adding anything until this has run.
        running = true;
    }

    @Override
    public void shutdown() {
        logger.info("{}: Shutting down...", transmitterName);
        // Cleared first so that any onReady arriving later returns at its running check instead of
        // adding clients while the maps are being emptied.
        running = false;
        ThreadPoolExecutor threadPoolExecutor = ThreadUtils.getNamedThreadPoolExecutor(DISCONNECT_THREAD_COUNT, "TransmissionClientShutdown");
        // Captured before the tasks run, so that a failed wait can report how many clients were
        // not disconnected.
        int requiredTaskCount = transmissionClientMap.size();
        for (TransmissionClient transmissionClient : transmissionClientMap.values()) {
            // Each client disconnects on a pool thread, so one slow disconnect does not hold up
            // the others.
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    transmissionClient.shutdown(true, false);
                }
            });
        }
        ThreadUtils.shutdownExecutor(threadPoolExecutor, DISCONNECT_TIMEOUT, TimeUnit.MINUTES);

        // If the pool did not finish, the shortfall is the required count minus completed tasks.
        // For example, 10 clients with 7 completed logs 3.
        if (!threadPoolExecutor.isShutdown()) {
            logger.error("Failed to shutdown all Transmission Clients. {} left not disconnected", requiredTaskCount - threadPoolExecutor.getCompletedTaskCount());
        }

        // Client threads are interrupted only after the disconnect attempts, whether or not those
        // finished.
        for (Thread thread : transmissionClientThreadMap.values()) {
            thread.interrupt();
            logger.debug("{} Thread should be dead", thread.getName());
        }

        //Clear this class's collections
        transmissionClientMap.clear();
        transmissionClientThreadMap.clear();

        logger.debug("TransmitterClients are shut down: transmissionClientMap.size()={}", transmissionClientMap.size());
    }

    public void setAuditProfile(AuditProfile auditProfile) {
        this.auditProfile = auditProfile;
    }

    // NOTE: When you have a TransmitterClientManager instantiated you don't
    // necessarily have a TransmitterClient instantiated
    @Override
    public boolean containsEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
        return transmissionClientMap.containsKey(edgeNodeDescriptor);
    }

    public void setBirthAccessor(AgentAccessor agentAccessor) {
        this.agentAccessor = agentAccessor;
    }

    @Override
    public Set<EdgeNodeDescriptor> getEdgeNodeDescriptors() {
        // The result is a read-only view backed by the concurrent map, so it reflects clients
        // added or removed after the call.
        return Collections.unmodifiableSet(transmissionClientMap.keySet());
    }

    // Initializes a known client and starts it on its own thread.
    @Override
    public void startClient(EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger actionTrigger, String serverSetName) {
        // Restarts an existing client. It re-initializes the client with the given trigger and
        // runs it on a new thread, and that thread replaces any thread stored for the node.
        // Nothing happens for an unknown node.
        synchronized (eventLock) {
            TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);

            if (transmissionClient != null) {
                logger.debug("Starting the Transmission Client for {}", edgeNodeDescriptor);
                transmissionClient.initialize(actionTrigger);
                Thread clientThread = new Thread(transmissionClient);
                clientThread.start();
                // serverSetName is used only to build the thread name.
                addTransmissionClientThread(edgeNodeDescriptor, clientThread, serverSetName);
            } else {
                logger.debug("Not starting the Transmission Client for {} - the client is null", edgeNodeDescriptor);
            }
        }
    }

    @Override
    public void stopClient(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (eventLock) {
            TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);

            if (transmissionClient != null) {
                // The client stays in transmissionClientMap, so startClient can restart it later.
                // Only its thread is interrupted and forgotten.
                transmissionClient.shutdown(false, true);
            }

            removeTransmissionClientThread(edgeNodeDescriptor);
        }
    }

    @Override
    public TransmissionClient getTransmissionClient(EdgeNodeDescriptor edgeNodeDescriptor) {
        return transmissionClientMap.get(edgeNodeDescriptor);
    }

    public void handleEdgeNodeEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy pushPolicy, String setName, ActionTrigger actionTrigger, HistoryFlushType historyFlushType) {
    }

    public void handleDeviceEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy pushPolicy, String setName) {
    }

    public void handleEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy pushPolicy, String setName) {
    }

    public boolean isConnected(DecodedResource<? extends PersistentResource> decodedResource) {
        return true;
    }

    public String getConnectedStatusMessage(DecodedResource<? extends PersistentResource> decodedResource) {
        return null;
    }

    /**
     * Clears the node's history store data, shuts the client down, interrupts its thread, notifies
     * the tag manager and finally drops the map entry. The next onReady for this node therefore
     * builds a fresh client. The thread removal and the tag manager call run even when no client
     * exists.
     */
    public void onEdgeNodeRemoved(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (eventLock) {
            TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);

            if (transmissionClient != null) {
                logger.debug("Cleaning up history store artifacts for the removed edge node '{}'", edgeNodeDescriptor.getDescriptorString());
                transmissionClient.getHistoryStore().removeEdgeNodeName(edgeNodeDescriptor);
                transmissionClient.shutdown(true, false);

                //De-reference and kill pub client - will be created again when the node is rediscovered
                transmissionClient = null;
            }

            removeTransmissionClientThread(edgeNodeDescriptor);
            TransmissionSettings.getInstance().getAgentTagManager().onEdgeNodeRemoved(transmitterName, edgeNodeDescriptor, -1);
            transmissionClientMap.remove(edgeNodeDescriptor);
        }
    }

    @Override
    public boolean isConnectedToPrimaryHost(EdgeNodeDescriptor edgeNodeDescriptor) {
        TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);

        if (transmissionClient != null) {
            return transmissionClient.isConnectedToPrimaryHost();
        }

        return false;
    }

    /**
     * Counts clients that are connected, connected to the primary host, and currently using
     * exactly the resource's URL. For example, with three such clients on URL A and one on URL B,
     * resource A yields 3.
     */
    @Override
    public int getConnectedNodeCount(TransmissionServerResource resource) {
        int connectedNodes = 0;
        Iterator<Map.Entry<EdgeNodeDescriptor, TransmissionClient>> entries = transmissionClientMap.entrySet().iterator();
        while (entries.hasNext()) {
            TransmissionClient transmissionClient = entries.next().getValue();
            // The URL is null-checked before equals, so a client with no current server is skipped
            // and not counted.
            if (transmissionClient != null && transmissionClient.isConnected() && transmissionClient.isConnectedToPrimaryHost()
                    && transmissionClient.getCurrentMqttServerUrl() != null && transmissionClient.getCurrentMqttServerUrl().equals(resource.url())) {
                connectedNodes++;
            }
        }
        return connectedNodes;
    }

    /**
     * Only the history store forgets the device; the edge node's client and thread keep running.
     */
    public void onDeviceRemoved(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        synchronized (eventLock) {
            TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);

            if (transmissionClient != null) {
                logger.debug("Cleaning up history store artifacts for the removed device '{}/{}'", edgeNodeDescriptor.getDescriptorString(), deviceId);
                transmissionClient.getHistoryStore().removeDeviceName(edgeNodeDescriptor, deviceId);
            }
        }
    }

    /**
     * Re-runs history store setup for the node or device whose metric map changed. The success
     * flag is ignored here; failures show only in the log.
     */
    public void onMetricMapUpdated(SparkplugDescriptor sparkplugDescriptor) {
        setupHistoryStore(sparkplugDescriptor);
    }

    public ManagedTagProvider getManagedTagProvider() {
        return TransmissionSettings.getInstance().getManagedTagProvider();
    }

    public String getManagedTagProviderName() {
        return TransmissionSettings.getInstance().getTransmissionTagProviderName();
    }

    public String getModuleInfoRootTagPrefix() {
        return "Transmission Info";
    }

    public String getModuleControlRootTagPrefix() {
        return "Transmission Control";
    }

    public String getModuleAgentTagPathToken() {
        return "Transmitters";
    }

    public void setPrimaryHostId(String primaryHostId) {
        this.primaryHostId = primaryHostId;
    }

    public void setRandomizeServerConnections(boolean randomizeServerConnections) {
        this.randomizeServerConnections = randomizeServerConnections;
    }

    @Override
    public IHistoryStore getHistoryStore() {
        return this.historyStore;
    }

    @Override
    public void setHistoryStore(IHistoryStore historyStore) {
        this.historyStore = historyStore;
    }

    /**
     * True only when a store is set, reports itself enabled, and is not a NoOpHistoryStore.
     */
    public boolean hasEnabledHistoryStore() {
        if ((this.historyStore != null) && this.historyStore.isEnabled() && !(historyStore instanceof NoOpHistoryStore)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleAlarms(EdgeNodeDescriptor edgeNodeDescriptor) throws Exception {
        // Does nothing for a node without a client. Exceptions thrown by the client's handleAlarms
        // reach the caller.
        TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);

        if (transmissionClient != null) {
            transmissionClient.handleAlarms();
        }
    }

    /**
     * @return the discoveryDelay
     */
    @Override
    public long getDiscoveryDelay() {
        return discoveryDelay;
    }

    /* Helpers */
    private boolean setupHistoryStore(SparkplugDescriptor sparkplugDescriptor) {
        boolean historyStoreSetUp = false;
        EdgeNodeDescriptor edgeNodeDescriptor = null;
        String deviceId = null;

        // A device descriptor is split into an edge node descriptor, rebuilt from its descriptor
        // string, and a device id. Any other descriptor is cast directly; that cast sits outside
        // the retry loop, so a failure there is not retried.
        if (DeviceDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {
            edgeNodeDescriptor = new EdgeNodeDescriptor(((DeviceDescriptor) sparkplugDescriptor).getEdgeNodeDescriptorString());
            deviceId = ((DeviceDescriptor) sparkplugDescriptor).getDeviceId();
        } else {
            edgeNodeDescriptor = (EdgeNodeDescriptor) sparkplugDescriptor;
        }

        for (int i = 0; i < HISTORY_STORE_RETRY_COUNT; i++) {
            try {
                if (historyStore != null && historyStore.isEnabled()) {
                    if (deviceId == null) {
                        logger.debug("Setting up History Store for {} with NodeAliasToMetricMap={}", edgeNodeDescriptor, agentAccessor.getAliasToMetricMaps(edgeNodeDescriptor));
                        historyStore.setEnableStoreForwardByDefault(enableStoreForwardByDefault);
                        // The alias and metric-to-alias maps come back keyed by descriptor. The
                        // node's own entry is looked up with the edge node descriptor itself,
                        // while device entries use a new DeviceDescriptor(node, deviceId).
                        historyStore.setNodeMetricContextMap(edgeNodeDescriptor, agentAccessor.getNodeMetricContextMap(edgeNodeDescriptor),
                                agentAccessor.useAliases(), agentAccessor.getAliasToMetricMaps(edgeNodeDescriptor).get(edgeNodeDescriptor),
                                agentAccessor.getMetricToAliasMaps(edgeNodeDescriptor).get(edgeNodeDescriptor));
                        historyStore.setUseCirrusEncoder(useCirrusEncoder);
                        historyStoreSetUp = true;
                    } else {
                        logger.debug("Setting up History Store for {}/{} with DeviceAliasToMetricMap={}", edgeNodeDescriptor, deviceId, agentAccessor.getAliasToMetricMaps(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)));
                        historyStore.setEnableStoreForwardByDefault(enableStoreForwardByDefault);
                        // The device metric context maps are keyed by the plain device id string,
                        // unlike the alias maps that are keyed by DeviceDescriptor.
                        historyStore.setDeviceMetricContextMap(edgeNodeDescriptor, deviceId, agentAccessor.getDeviceMetricContextMaps(edgeNodeDescriptor).get(deviceId),
                                agentAccessor.getAliasToMetricMaps(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)),
                                agentAccessor.getMetricToAliasMaps(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)));
                        historyStore.setUseCirrusEncoder(useCirrusEncoder);
                        historyStoreSetUp = true;
                    }
                } else {
                    logger.trace("History store is not enabled");
                    // A missing or disabled store counts as success, so onReady still goes on to
                    // register the devices.
                    historyStoreSetUp = true;
                }
                // Leaves the loop after the first attempt that throws nothing. Only an exception
                // leads to another try, and it follows at once without any delay.
                break;
            } catch (Exception e) {
                if (deviceId == null) {
                    logger.error("Failed to set up the history store for {}", edgeNodeDescriptor, e);
                } else {
                    logger.error("Failed to set up the history store for {} and device: {}", edgeNodeDescriptor, deviceId, e);
                }
            }
        }
        return historyStoreSetUp;
    }

    /**
     * True for an empty map, since no client is disconnected.
     */
    public boolean allClientsConnected() {
        for (TransmissionClient transmissionClient : transmissionClientMap.values()) {
            if (!transmissionClient.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds and starts a client for each reported edge node that has none yet. A null or empty
     * map only logs a warning.
     */
    public void onReady(Map<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeDescriptors, String setName, HistoryFlushType historyFlushType) {
        if (edgeNodeDescriptors == null || edgeNodeDescriptors.isEmpty()) {
            logger.warn("No Edge Nodes to add onReady()");
            return;
        }

        for (Map.Entry<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeEntries : edgeNodeDescriptors.entrySet()) {
            EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeEntries.getKey();
            String channelName = null;
            TransmissionClient transmissionClient = null;
            // In Bed mode, for example with hcpId H and group G, edge nodes N1 and N2 both map to
            // BedEdgeNodeId(H, G). N1 creates the client with channel N1, and N2 finds that client
            // and adds channel N2.
            if (hcpId != null) {
                channelName = edgeNodeDescriptor.getEdgeNodeId();
                edgeNodeDescriptor = new BedEdgeNodeId(hcpId, edgeNodeDescriptor.getGroupId());
            }

            synchronized (eventLock) {
                if (!running) {
                    // Returns rather than continues, so once shutdown has cleared running, the
                    // remaining edge nodes in this call are skipped too.
                    return;
                }
                transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);
                if (transmissionClient == null) {
                    logger.debug("Found new Edge Node: {}", edgeNodeDescriptor);
                    if (!publishBedFormat) {
                        transmissionClient = new SparkplugTransmissionClient(transmitterName, setName, primaryHostId, edgeNodeDescriptor, useAliases, blockCommands, auditProfile,
                                alarmEventEnabled, alarmJournalName, compressionType, historyStore, enableStoreForwardByDefault,
                                historyFlushType, rebirthDebounceDelay, reconciliationWindow, includeSparkplugDataTypes, useCirrusEncoder,
                                randomizeServerConnections, agentAccessor, ActionTrigger.INITIAL);
                    } else {
                        transmissionClient = new BedTransmissionClient(transmitterName, setName, primaryHostId, (BedEdgeNodeId) edgeNodeDescriptor, channelName, useAliases, blockCommands,
                                auditProfile, historyStore, enableStoreForwardByDefault, historyFlushType,
                                reconciliationWindow, randomizeServerConnections, agentAccessor, hcpId, echoRequestTimeout, ActionTrigger.INITIAL);
                    }

                    // The node is set up before its devices. Devices are added to the client and
                    // set up only when node setup succeeded; a failed device setup is logged and
                    // the loop moves on.
                    boolean historyStoreSetUp = setupHistoryStore(edgeNodeDescriptor);
                    if (!historyStoreSetUp) {
                        logger.error("History store setup FAILED for {} - MQTT store and forward is not initialized!", edgeNodeDescriptor);
                    } else {
                        List<DeviceDescriptor> deviceDescriptors = edgeNodeEntries.getValue();
                        if (deviceDescriptors != null && !deviceDescriptors.isEmpty()) {
                            for (DeviceDescriptor deviceDescriptor : deviceDescriptors) {
                                transmissionClient.addDeviceName(deviceDescriptor.getDeviceId());
                                historyStoreSetUp = setupHistoryStore(deviceDescriptor);
                                if (!historyStoreSetUp) {
                                    logger.error("History store setup FAILED for {} - MQTT store and forward is not initialized!", deviceDescriptor);
                                }
                            }
                        }
                    }
                    logger.info("Starting new TransmissionClient for {}, edgeNodeId={}", transmissionClient.getTransmitterName(), edgeNodeDescriptor);
                    // The thread starts before the client is put in the map. onData reads the map
                    // without eventLock, so payloads reach the client only after the put.
                    Thread clientThread = new Thread(transmissionClient);
                    clientThread.start();

                    transmissionClientMap.put(edgeNodeDescriptor, transmissionClient);
                    addTransmissionClientThread(edgeNodeDescriptor, clientThread, setName);
                } else if (hcpId != null) {
                    ((BedTransmissionClient) transmissionClient).addChannel(channelName);
                } else {
                    // An existing client outside Bed mode is left as is; the device list is not
                    // re-applied to it.
                    logger.debug("Client '{}' is already running", edgeNodeDescriptor);
                }
            }
        }
    }

    /**
     * Rebuilds the same key that onReady used, from the topic's group and edge node, or from hcpId
     * and group in Bed mode. Payloads for nodes without a client are dropped without logging.
     */
    public void onData(Topic topic, SparkplugBPayload payload) {
        EdgeNodeDescriptor edgeNodeDescriptor = null;
        if (hcpId != null) {
            edgeNodeDescriptor = new BedEdgeNodeId(hcpId, topic.getGroupId());
        } else {
            edgeNodeDescriptor = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());
        }

        TransmissionClient transmissionClient = transmissionClientMap.get(edgeNodeDescriptor);
        if (transmissionClient != null) {
            logger.trace("onPayload - publishing: {} with payload: {}", topic, payload);
            transmissionClient.publishPayload(topic, payload);
        }
    }


    private void addTransmissionClientThread(EdgeNodeDescriptor edgeNodeDescriptor, Thread clientThread, String setName) {
        // Java monitors are re-entrant, so callers that already hold eventLock do not block here.
        synchronized (eventLock) {
            // For a descriptor string D and set name S, the thread is named MT-Client-D-('S).
            clientThread.setName(StringUtils.join("MT-Client-", edgeNodeDescriptor.getDescriptorString(), "-('", setName, ")"));
            transmissionClientThreadMap.put(edgeNodeDescriptor, clientThread);
        }
    }

    private void removeTransmissionClientThread(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (eventLock) {
            // Does nothing when the node has no recorded thread.
            Thread thread = transmissionClientThreadMap.get(edgeNodeDescriptor);

            if (thread != null) {
                thread.interrupt();
                logger.debug("{} Thread should be dead", thread.getName());
                thread = null;
                transmissionClientThreadMap.remove(edgeNodeDescriptor);
            }
        }
    }
}
