/*
 * Keeps the MQTT transmission clients of each edge node in three concurrent maps, keyed by
 * EdgeNodeDescriptor: the client lists, the runner threads for those clients, and a round-robin
 * index. onReady builds mqttClientCount UnsTransmissionClient instances for each new edge node. It
 * configures the shared history store for the node and its devices, starts one thread per client
 * and records both lists. startClient, stopClient, onEdgeNodeRemoved and shutdown restart, stop or
 * tear down those clients. onData spreads device-level messages over a node's clients in turn.
 * startup must set running before onReady creates anything, and every method except shutdown and
 * the read-only queries synchronizes on eventLock.
 */
package com.valsaria.mqtt.transmission.gateway.uns;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.agent.AgentEventHandler;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.NoOpHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionClientManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.valsaria.mqtt.transmission.gateway.uns.model.UnsPublishContext;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the agent's event handler and the transmission client manager; several of its
 * event callbacks and status methods are empty or return fixed values.
 */
public class UnsTransmissionClientManager
  implements AgentEventHandler, TransmissionClientManager {
  private static final Logger logger = LoggerFactory.getLogger(UnsTransmissionClientManager.class.getName());
  
  /**
   * Number of attempts setupHistoryStore makes before it returns false.
   */
  private static final int HISTORY_STORE_RETRY_COUNT = 3;
  
  private static final int DISCONNECT_THREAD_COUNT = 50;
  
  /**
   * Minutes shutdown waits for the disconnect pool to finish.
   */
  private static final long DISCONNECT_TIMEOUT = 5L;
  
  /**
   * Once onReady has filled a node's list it holds mqttClientCount clients. getTransmissionClient
   * and getConnectedNodeCount look only at element 0.
   */
  private final Map<EdgeNodeDescriptor, List<TransmissionClient>> transmissionClientMap = new ConcurrentHashMap<>();

  /**
   * Kept in the same order as the client list, so stopClient and onEdgeNodeRemoved can pair client
   * i with thread i.
   */
  private final Map<EdgeNodeDescriptor, List<Thread>> transmissionClientThreadMap = new ConcurrentHashMap<>();

  /**
   * Created lazily by onData on a node's first message and read there to pick the next client.
   */
  private final Map<EdgeNodeDescriptor, AtomicInteger> clientIndices = new ConcurrentHashMap<>();

  private final String transmitterName;

  /**
   * Passed to every client that onData's clients come from and configured by setupHistoryStore;
   * setHistoryStore can replace it.
   */
  private IHistoryStore historyStore;

  private final boolean enableStoreForwardByDefault;

  private final boolean inOrderHistory;

  private final long discoveryDelay;

  private final boolean includeSparkplugDataTypes;

  private final boolean randomizeServerConnections;

  private final boolean useTopicPrefixToken;

  /**
   * Number of clients onReady creates per edge node, and the value at which onData's index wraps
   * back to zero.
   */
  private final int mqttClientCount;

  private final UnsPublishContext unsPublishContext;

  private AgentAccessor agentAccessor;

  /**
   * Serializes client creation, restart, stop and removal, and the index update in onData.
   */
  private final Object eventLock = new Object();

  /**
   * Volatile so that onReady, which checks it under eventLock, sees shutdown's false even though
   * shutdown does not take the lock.
   */
  private volatile boolean running;

  /**
   * Only stores the settings; no client or thread exists until onReady runs.
   */
  public UnsTransmissionClientManager(String transmitterName,
                                               String primaryHostId,
                                               IHistoryStore historyStore,
                                               boolean enableStoreForwardByDefault,
                                               boolean inOrderHistory,
                                               long discoveryDelay,
                                               boolean includeSparkplugDataTypes,
                                               boolean randomizeServerConnections,
                                               UnsPublishContext unsPublishContext,
                                               boolean useTopicPrefixToken,
                                               int mqttClientCount) {
    this.transmitterName = transmitterName;
    this.historyStore = historyStore;
    this.enableStoreForwardByDefault = enableStoreForwardByDefault;
    this.inOrderHistory = inOrderHistory;
    this.discoveryDelay = discoveryDelay;
    this.includeSparkplugDataTypes = includeSparkplugDataTypes;
    this.randomizeServerConnections = randomizeServerConnections;
    this.unsPublishContext = unsPublishContext;
    this.useTopicPrefixToken = useTopicPrefixToken;
    this.mqttClientCount = mqttClientCount;
  }
  
  @Override
  public void startup() {
    // onReady returns at once while this is false, so nothing is created before startup.
    this.running = true;
  }
  
  @Override
  public void shutdown() {
    logger.info("{}: Shutting down...", this.transmitterName);
    // Cleared first so that an onReady still looping stops at its next edge node instead of adding
    // clients that are about to be cleared.
    this.running = false;
    // There are DISCONNECT_THREAD_COUNT (50) pool threads, so that many clients can
    // disconnect in parallel. Each client gets its own task.
    final ThreadPoolExecutor threadPoolExecutor = ThreadUtils.getNamedThreadPoolExecutor(DISCONNECT_THREAD_COUNT, "TransmissionClientShutdown");
    // One per map entry, that is per edge node. It is used only for the leftover count in the
    // error log below.
    final int requiredTaskCount = this.transmissionClientMap.size();
    Iterator<List<TransmissionClient>> transmissionClientsIt = this.transmissionClientMap.values().iterator();
    while (transmissionClientsIt.hasNext()) {
      List<TransmissionClient> transmissionClients = transmissionClientsIt.next();
      if (transmissionClients != null)
        for (final TransmissionClient transmissionClient : transmissionClients) {
          threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                  // stopClient passes these two flags the other way round; onEdgeNodeRemoved uses
                  // the same pair as here.
                  transmissionClient.shutdown(true, false);
                }
              });
        }  
    } 
    // Waits up to DISCONNECT_TIMEOUT (five) minutes for the queued disconnects.
    ThreadUtils.shutdownExecutor(threadPoolExecutor, DISCONNECT_TIMEOUT, TimeUnit.MINUTES);
    if (!threadPoolExecutor.isShutdown()) {
      logger.error("Failed to shutdown all Transmission Clients. {} left not disconnected", 
          Long.valueOf(requiredTaskCount - threadPoolExecutor.getCompletedTaskCount()));
    }
    // Threads are interrupted only after the clients have had the chance to disconnect.
    Iterator<List<Thread>> threadIt = this.transmissionClientThreadMap.values().iterator();
    while (threadIt.hasNext()) {
      List<Thread> threads = threadIt.next();
      if (threads != null)
        for (Thread thread : threads) {
          thread.interrupt();
          logger.debug("{} Thread should be dead", thread.getName());
        }  
    } 
    // Emptying both maps makes getEdgeNodeDescriptors return an empty set, and a later onReady
    // builds fresh clients. clientIndices is left as it is.
    this.transmissionClientMap.clear();
    this.transmissionClientThreadMap.clear();
    logger.debug("TransmitterClients are shut down: transmissionClientMap.size()={}", 
        Integer.valueOf(this.transmissionClientMap.size()));
  }
  
  /**
   * Must be set before onReady or an enabled history store setup, since both read agentAccessor; a
   * null accessor there throws, which setupHistoryStore's retry loop catches.
   */
  public void setBirthAccessor(AgentAccessor agentAccessor) {
    this.agentAccessor = agentAccessor;
  }
  
  @Override
  public Set<EdgeNodeDescriptor> getEdgeNodeDescriptors() {
    // Read-only view over the live key set, so it reflects nodes added or removed afterwards.
    return Collections.unmodifiableSet(this.transmissionClientMap.keySet());
  }
  
  @Override
  public boolean containsEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
    return this.transmissionClientMap.keySet().contains(edgeNodeDescriptor);
  }
  
  @Override
  public void startClient(EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger actionTrigger, String serverSetName) {
    synchronized (this.eventLock) {
      List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
      if (transmissionClients != null) {
        List<Thread> clientThreads = new ArrayList<>();
        for (TransmissionClient transmissionClient : transmissionClients) {
          transmissionClient.initialize(actionTrigger);
          Thread clientThread = new Thread(transmissionClient);
          // Every client of one node gets the same thread name.
          clientThread.setName(StringUtils.join(new String[] { "MT-Client-", edgeNodeDescriptor
                  .getDescriptorString(), "-('", serverSetName, ")" }));
          clientThread.start();
          clientThreads.add(clientThread);
        } 
        List<Thread> threads = this.transmissionClientThreadMap.computeIfAbsent(edgeNodeDescriptor, k -> new ArrayList<>());
        threads.addAll(clientThreads);
      } 
    } 
  }
  
  @Override
  public void stopClient(EdgeNodeDescriptor edgeNodeDescriptor) {
    synchronized (this.eventLock) {
      List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
      List<Thread> threads = this.transmissionClientThreadMap.get(edgeNodeDescriptor);
      if (transmissionClients != null && threads != null && transmissionClients
        .size() == threads.size()) {
        for (int i = 0; i < transmissionClients.size(); i++) {
          TransmissionClient transmissionClient = transmissionClients.get(i);
          transmissionClient.shutdown(false, true);
          Thread thread = threads.get(i);
          if (thread != null) {
            thread.interrupt();
            logger.debug("{} Thread should be dead", thread.getName());
            thread = null;
          } 
        } 
        this.transmissionClientThreadMap.remove(edgeNodeDescriptor);
      } 
    } 
  }
  
  @Override
  public TransmissionClient getTransmissionClient(EdgeNodeDescriptor edgeNodeDescriptor) {
    List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
    if (transmissionClients == null || transmissionClients.isEmpty())
      return null; 
    return transmissionClients.get(0);
  }
  
  /**
   * Left empty in this manager, like the two handlers below and handleAlarms.
   */
  public void handleEdgeNodeEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy pushPolicy, String serverSetName, ActionTrigger actionTrigger, HistoryFlushType historyFlushType) {}
  
  public void handleDeviceEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy pushPolicy, String serverSetName) {}
  
  public void handleEvent(String agentName, Topic topic, SparkplugBPayload payload, PushPolicy pushPolicy, String serverSetName) {}
  
  @Override
  public void handleAlarms(EdgeNodeDescriptor edgeNodeDescriptor) {}
  
  /**
   * Always reports connected, whatever the resource.
   */
  public boolean isConnected(DecodedResource<? extends PersistentResource> decodedResource) {
    return true;
  }
  
  /**
   * No status message is provided.
   */
  public String getConnectedStatusMessage(DecodedResource<? extends PersistentResource> decodedResource) {
    return null;
  }
  
  @Override
  public boolean isConnectedToPrimaryHost(EdgeNodeDescriptor edgeNodeDescriptor) {
    return true;
  }
  
  @Override
  public int getConnectedNodeCount(TransmissionServerResource resource) {
    int connectedNodes = 0;
    Iterator<Map.Entry<EdgeNodeDescriptor, List<TransmissionClient>>> entries = this.transmissionClientMap.entrySet().iterator();
    Map.Entry<EdgeNodeDescriptor, List<TransmissionClient>> entry;
    while (entries.hasNext()) {
      entry = entries.next();
      List<TransmissionClient> clientList = entry.getValue();
      if (clientList != null && !clientList.isEmpty()) {
        TransmissionClient transmissionClient = clientList.get(0);
        if (transmissionClient != null && transmissionClient.isConnected() &&
          transmissionClient.isConnectedToPrimaryHost() &&
          transmissionClient.getCurrentMqttServerUrl() != null && transmissionClient
          .getCurrentMqttServerUrl().equals(resource.url()))
          connectedNodes++; 
      } 
    } 
    return connectedNodes;
  }
  
  /**
   * Uses the same equal-length pairing rule as stopClient and does nothing when the lists are
   * missing or differ in size. Each client first has the node removed from its history store and
   * is then shut down. Afterwards the thread map entry goes, the agent tag manager is told with
   * -1, and the client map entry goes last.
   */
  public void onEdgeNodeRemoved(EdgeNodeDescriptor edgeNodeDescriptor) {
    synchronized (this.eventLock) {
      List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
      List<Thread> threads = this.transmissionClientThreadMap.get(edgeNodeDescriptor);
      if (transmissionClients != null && threads != null && transmissionClients
        .size() == threads.size()) {
        logger.debug("Cleaning up history store artifacts for the removed edge node '{}'", edgeNodeDescriptor
            .getDescriptorString());
        for (int i = 0; i < transmissionClients.size(); i++) {
          TransmissionClient transmissionClient = transmissionClients.get(i);
          transmissionClient.getHistoryStore().removeEdgeNodeName(edgeNodeDescriptor);
          transmissionClient.shutdown(true, false);
          transmissionClient = null;
          Thread thread = threads.get(i);
          if (thread != null) {
            thread.interrupt();
            logger.debug("{} Thread should be dead", thread.getName());
            thread = null;
          } 
        } 
        this.transmissionClientThreadMap.remove(edgeNodeDescriptor);
        TransmissionSettings.getInstance().getAgentTagManager()
          .onEdgeNodeRemoved(this.transmitterName, edgeNodeDescriptor, -1);
        // Removed last, so containsEdgeNode keeps reporting the node until the tag manager has
        // been notified.
        this.transmissionClientMap.remove(edgeNodeDescriptor);
      } 
    } 
  }
  
  public void onDeviceRemoved(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
    // Only removes the device from each client's history store; null clients are skipped and no
    // thread or map entry is touched.
    synchronized (this.eventLock) {
      List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
      if (transmissionClients != null)
        for (TransmissionClient transmissionClient : transmissionClients) {
          if (transmissionClient != null) {
            logger.debug("Cleaning up history store artifacts for the removed device '{}/{}'", edgeNodeDescriptor
                .getDescriptorString(), deviceId);
            transmissionClient.getHistoryStore().removeDeviceName(edgeNodeDescriptor, deviceId);
          } 
        }  
    } 
  }
  
  public void onMetricMapUpdated(SparkplugDescriptor sparkplugDescriptor) {
    // Runs for node and device descriptors alike whenever the agent reports a new metric map; the
    // success flag is discarded.
    setupHistoryStore(sparkplugDescriptor);
  }
  
  public ManagedTagProvider getManagedTagProvider() {
    return TransmissionSettings.getInstance().getManagedTagProvider();
  }
  
  public String getManagedTagProviderName() {
    return TransmissionSettings.getInstance().getTransmissionTagProviderName();
  }
  
  public String getModuleInfoRootTagPrefix() {
    // Fixed tag path names for this manager.
    return "Transmission Info";
  }
  
  public String getModuleControlRootTagPrefix() {
    return "Transmission Control";
  }
  
  public String getModuleAgentTagPathToken() {
    return "Transmitters";
  }
  
  @Override
  public IHistoryStore getHistoryStore() {
    return this.historyStore;
  }
  
  @Override
  public void setHistoryStore(IHistoryStore historyStore) {
    this.historyStore = historyStore;
  }
  
  public boolean hasEnabledHistoryStore() {
    // A NoOpHistoryStore counts as disabled even when its isEnabled returns true.
    if (this.historyStore == null || !this.historyStore.isEnabled() || this.historyStore instanceof NoOpHistoryStore)
      return false; 
    return true;
  }
  
  @Override
  public long getDiscoveryDelay() {
    return this.discoveryDelay;
  }
  
  /**
   * A DeviceDescriptor is split into its edge node, rebuilt from the descriptor string, and its
   * device id; any other descriptor is taken as the edge node itself. Node setup passes the node
   * context map and the alias maps keyed by the node. Device setup looks the maps up by a new
   * DeviceDescriptor for the pair, so those keys must compare equal to the agent's own.
   */
  private boolean setupHistoryStore(SparkplugDescriptor sparkplugDescriptor) {
    boolean historyStoreSetUp = false;
    EdgeNodeDescriptor edgeNodeDescriptor = null;
    String deviceId = null;
    // isAssignableFrom also matches subclasses of DeviceDescriptor.
    if (DeviceDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {
      edgeNodeDescriptor = new EdgeNodeDescriptor(((DeviceDescriptor)sparkplugDescriptor).getEdgeNodeDescriptorString());
      deviceId = ((DeviceDescriptor)sparkplugDescriptor).getDeviceId();
    } else {
      edgeNodeDescriptor = (EdgeNodeDescriptor)sparkplugDescriptor;
    } 
    // Up to HISTORY_STORE_RETRY_COUNT (three) attempts. The first attempt that succeeds,
    // or that finds the store disabled or null, breaks out of the loop. A disabled or missing
    // store still counts as set up, so the caller logs no failure for it.
    for (int i = 0; i < HISTORY_STORE_RETRY_COUNT; i++) {
      try {
        if (this.historyStore != null && this.historyStore.isEnabled()) {
          if (deviceId == null) {
            logger.debug("Setting up History Store for {} with NodeAliasToMetricMap={}", edgeNodeDescriptor, this.agentAccessor
                .getAliasToMetricMaps(edgeNodeDescriptor));
            this.historyStore.setEnableStoreForwardByDefault(this.enableStoreForwardByDefault);
            this.historyStore.setNodeMetricContextMap(edgeNodeDescriptor, this.agentAccessor
                .getNodeMetricContextMap(edgeNodeDescriptor), this.agentAccessor
                .useAliases(), this.agentAccessor
                .getAliasToMetricMaps(edgeNodeDescriptor).get(edgeNodeDescriptor), this.agentAccessor
                .getMetricToAliasMaps(edgeNodeDescriptor).get(edgeNodeDescriptor));
            this.historyStore.setUseCirrusEncoder(false);
            historyStoreSetUp = true;
            break;
          } 
          logger.debug("Setting up History Store for {}/{} with DeviceAliasToMetricMap={}", new Object[] { edgeNodeDescriptor, deviceId, this.agentAccessor
                .getAliasToMetricMaps(edgeNodeDescriptor)
                .get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) });
          this.historyStore.setEnableStoreForwardByDefault(this.enableStoreForwardByDefault);
          this.historyStore.setDeviceMetricContextMap(edgeNodeDescriptor, deviceId, this.agentAccessor
              .getDeviceMetricContextMaps(edgeNodeDescriptor).get(deviceId), this.agentAccessor
              .getAliasToMetricMaps(edgeNodeDescriptor)
              .get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)), this.agentAccessor
              .getMetricToAliasMaps(edgeNodeDescriptor)
              .get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)));
          this.historyStore.setUseCirrusEncoder(false);
          historyStoreSetUp = true;
          break;
        } 
        logger.trace("History store is not enabled");
        historyStoreSetUp = true;
        break;
      } catch (Exception e) {
        if (deviceId == null) {
          logger.error("Failed to set up the history store for {}", edgeNodeDescriptor, e);
          continue;
        } 
        logger.error("Failed to set up the history store for {} and device: {}", new Object[] { edgeNodeDescriptor, deviceId, e });
      } 
    } 
    return historyStoreSetUp;
  }
  
  /**
   * Checks every client of every node and returns true when there are no clients at all.
   */
  public boolean allClientsConnected() {
    for (List<TransmissionClient> transmissionClients : this.transmissionClientMap.values()) {
      if (transmissionClients != null)
        for (TransmissionClient transmissionClient : transmissionClients) {
          if (!transmissionClient.isConnected())
            return false; 
        }  
    } 
    return true;
  }
  
  /**
   * A null or empty map logs a warning and returns. Nodes that already have clients are skipped.
   * The lock is taken per node, so other events can run between nodes.
   */
  public void onReady(Map<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeDescriptors, String serverSetName, HistoryFlushType historyFlushType) {
    if (edgeNodeDescriptors == null || edgeNodeDescriptors.isEmpty()) {
      logger.warn("No Edge Nodes to add onReady()");
      return;
    } 
    for (Map.Entry<EdgeNodeDescriptor, List<DeviceDescriptor>> edgeNodeEntries : edgeNodeDescriptors.entrySet()) {
      EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeEntries.getKey();
      synchronized (this.eventLock) {
        // A shutdown during the loop stops the remaining nodes; nodes handled earlier keep their
        // started clients.
        if (!this.running)
          return; 
        List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
        // Reuses any existing thread list, so new threads are appended after threads recorded
        // earlier for this node.
        List<Thread> threads = this.transmissionClientThreadMap.computeIfAbsent(edgeNodeDescriptor, k -> new ArrayList<>());
        if (transmissionClients != null && !transmissionClients.isEmpty()) {
          logger.debug("Client '{}' is already running", edgeNodeDescriptor);
          continue;
        } 
        transmissionClients = new ArrayList<>();
        logger.debug("Found new Edge Node: {}", edgeNodeDescriptor);
        for (int i = 0; i < this.mqttClientCount; i++) {
          TransmissionClient transmissionClient = new UnsTransmissionClient(this.transmitterName, serverSetName, edgeNodeDescriptor, false, true, null, this.historyStore, this.enableStoreForwardByDefault, historyFlushType, 0L, this.includeSparkplugDataTypes, this.randomizeServerConnections, this.agentAccessor, -1, ActionTrigger.INITIAL, this.unsPublishContext, this.useTopicPrefixToken);
          transmissionClients.add(transmissionClient);
          // Runs once per client, so with mqttClientCount of 3 the node and each of its devices
          // are configured three times against the same store.
          boolean historyStoreSetUp = setupHistoryStore(edgeNodeDescriptor);
          if (!historyStoreSetUp) {
            // When node setup fails, no device names are added to this client, but the client is
            // still started below.
            logger.error("History store setup FAILED for {} - MQTT store and forward is not initialized!", edgeNodeDescriptor);
          } else {
            List<DeviceDescriptor> deviceDescriptors = edgeNodeEntries.getValue();
            if (deviceDescriptors != null && !deviceDescriptors.isEmpty())
              for (DeviceDescriptor deviceDescriptor : deviceDescriptors) {
                // The device name is added to the client before the device's history store setup
                // runs.
                transmissionClient.addDeviceName(deviceDescriptor.getDeviceId());
                historyStoreSetUp = setupHistoryStore(deviceDescriptor);
                if (!historyStoreSetUp)
                  logger.error("History store setup FAILED for {} - MQTT store and forward is not initialized!", deviceDescriptor); 
              }  
          } 
          logger.info("Starting new TransmissionClient for {}, edgeNodeId={}", transmissionClient
              .getTransmitterName(), edgeNodeDescriptor);
          Thread clientThread = new Thread(transmissionClient);
          clientThread.start();
          clientThread.setName(StringUtils.join(new String[] { "MT-Client-", edgeNodeDescriptor
                  .getDescriptorString(), "-('", serverSetName, ")" }));
          threads.add(clientThread);
        } 
        // Stored only after every client has started, so lock-free readers such as
        // containsEdgeNode and getTransmissionClient see the node only with its full list.
        this.transmissionClientMap.put(edgeNodeDescriptor, transmissionClients);
        this.transmissionClientThreadMap.put(edgeNodeDescriptor, threads);
      } 
    } 
  }
  
  /**
   * Node-level topics, which have no device id, return at once. The client list is read before the
   * lock is taken, and only the index update is locked.
   */
  public void onData(Topic topic, SparkplugBPayload payload) {
    if (topic.getDeviceId() == null)
      return; 
    EdgeNodeDescriptor edgeNodeDescriptor = null;
    edgeNodeDescriptor = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());
    List<TransmissionClient> transmissionClients = this.transmissionClientMap.get(edgeNodeDescriptor);
    int currentIndexValue = 0;
    // Round-robin over the edge node's MQTT clients
    synchronized (this.eventLock) {
      // Example with mqttClientCount 3: successive calls read 0, 1 and 2. When the increment after
      // 2 reaches 3, the index is reset, so the fourth call reads 0 again.
      AtomicInteger index = this.clientIndices.computeIfAbsent(edgeNodeDescriptor, k -> new AtomicInteger(0));
      currentIndexValue = index.get();
      int nextIndexVal = index.incrementAndGet();
      if (nextIndexVal == this.mqttClientCount)
        index.set(0); 
    } 
    // A node that onReady has not yet built has no list, and the message is dropped.
    TransmissionClient transmissionClient = transmissionClients != null ? transmissionClients.get(currentIndexValue) : null;
    if (transmissionClient == null) {
      logger.trace("Not initialized yet - ignoring message on {}", topic);
      return;
    } 
    if (transmissionClients != null) {
      if (logger.isTraceEnabled()) {
        logger.trace("onData - publishing on {} with UNS payload and clientIndex={}: {}",
            new Object[] { topic, Integer.valueOf(currentIndexValue), payload });
      } else {
        logger.debug("onData - publishing on {} with clientIndex={}", topic, Integer.valueOf(currentIndexValue));
      } 
      // The payload goes unchanged to the chosen client, which does its own publishing.
      transmissionClient.publishPayload(topic, payload);
    } 
  }
}
