/*
 * Maintains the module's Ignition managed tags: module-level info and control tags, and per-agent,
 * per-edge-node info tags that count published messages and bytes. Agents and edge nodes are
 * tracked in a three-level map (agent name, then EdgeNodeDescriptor, then multi-client index).
 * Changes to the map happen under one lock, while the publish path and the periodic stat task read
 * it without that lock. Write handlers on control tags drive refreshes, discovery, alarm refreshes
 * and metric resets through EndpointsManager, RefreshManager and DiscoveredEdgeNodeCache. initTags
 * sets up the module tags, startup begins a two-second stat loop, and onEdgeNodeAdded must
 * register a context before the per-client tag and metric methods can find it.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.agent.model.AgentTagManagerEdgeContext;
import com.valsaria.mqtt.common.gateway.agent.model.InfoTagTracker;
import com.valsaria.mqtt.common.model.DiscoveredEdgeNodeContext;
import com.valsaria.mqtt.common.model.ModuleStatTracker;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the two abstract hooks below for client-specific tags. Everything else,
 * including the map bookkeeping and all refresh handling, lives here.
 */
public abstract class AgentTagManager {
    private static Logger logger = LoggerFactory.getLogger(AgentTagManager.class.getName());

    /**
     * Each %s is filled once in the constructor with either the control or the info root prefix.
     * The choice of prefix differs per tag, so the resulting paths do not all sit under one
     * folder.
     */
    public static final String REFRESH_PATH_FORMAT = "%s/Refresh";
    public static final String REFRESH_REQUIRED_PATH_FORMAT = "%s/Refresh Required";
    public static final String DISCOVER_EDGE_NODES_PATH_FORMAT = "%s/Discover Edge Nodes";
    public static final String DISCOVER_EDGE_NODES_REQUIRED_PATH_FORMAT = "%s/Discover Edge Nodes Required";
    public static final String AGENTS_PATH_FORMAT = "%s/%s";
    private static final String LAST_REFRESH_PATH_FORMAT = "%s/Last Refresh";
    public static final String REFRESH_ALARMS_PATH_FORMAT = "%s/Refresh Alarms";
    private static final String MODULE_VERSION_PATH_FORMAT = "%s/Version";
    private static final String REDUNDANCY_ROLE_PATH_FORMAT = "%s/Redundancy Role";
    private static final String REDUNDANCY_STATE_PATH_FORMAT = "%s/Redundancy State";
    /**
     * These three formats are not filled in here. InfoMetricRunnable hands them unchanged to
     * ModuleStatTracker.updateCounts together with the live map.
     */
    private static final String TAG_COUNT_PATH_FORMAT = "Transmission Info/Transmitters/%s/Edge Nodes/%s/%s/Tag Count";
    private static final String TAGS_PER_SECOND_COUNT_PATH_FORMAT = "Transmission Info/Transmitters/%s/Edge Nodes/%s/%s/Tags Per Second";
    private static final String IN_FLIGHT_PERMITS_FREE_PATH_FORMAT = "Transmission Info/Transmitters/%s/Edge Nodes/%s/%s/MQTT Client-%s/In-flight Permits Free";
    private static final String MODULE_VERSION_DOCUMENTATION = "The version of the module currently installed";
    private static final String REFRESH_TRANSMISSION_CONTROL_DOCUMENTATION = "A writeable tag to request a module refresh. This will force all Edge Nodes to disconnect and reconnect resulting in the sending of NDEATH, NBIRTH and DBIRTH messages";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. This is the upper bound for the polling loops in
     * performGlobalRefresh and in the per-edge-node refresh handler. It is measured from the
     * restart request, so it includes the initial 3 second sleep.
     */
    public static final long REFRESH_UNCLICK_TOUT = 30 * 60 * 1000; //30 minutes in milliseconds

    /**
     * The value is in seconds. It is used as both the initial delay and the period of the stat
     * task, and it is also passed to updateCounts.
     */
    private static final int LOOP_INTERVAL = 2;

    private final GatewayContext gatewayContext;
    private final ManagedTagProvider managedTagProvider;
    private final String managedTagProviderName;
    private final EndpointsManager endpointsManager;

    private final String moduleInfoRootTagPrefix;

    /**
     * The keys are agent name, then edge node, then multi-client index; an index of -1 marks the
     * non-multi-client entry that gets the refresh and tracking tags. Every context in one inner
     * map shares a single InfoTagTracker. ConcurrentHashMap is used at every level so that the
     * lock-free readers never hit a ConcurrentModificationException. Those readers can still
     * observe an add or remove that is only half done.
     */
    private final Map<String, Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>>> transMap;
    /**
     * Guards the compound check-then-modify sequences on transMap and the tag creation done while
     * they run. updateAgentInfoTags, its helpers and InfoMetricRunnable do not take it.
     */
    private final Object transmitterMapLock;

    private final String refreshPath;
    private final String refreshRequiredPath;
    private final String discoverEdgeNodesPath;
    private final String discoverEdgeNodesRequiredPath;
    private final String agentsPath;
    private final String lastRefreshPath;
    private final String refreshAlarmsPath;
    private final String moduleVersionPath;
    private final String redundancyRolePath;
    private final String redundancyStatePath;
    /**
     * Replaced on every startup and set to null by shutdown, so it is null whenever the stat loop
     * is not running.
     */
    private ScheduledExecutorService tagTrackerExecutor;

    /**
     * There is a single timestamp per manager, not one per edge node. The once-per-second throttle
     * on the total tags is therefore shared by every agent, edge node and client. A value of -1
     * means no tag write has happened yet.
     */
    private long lastTotalBytesTransmittedUpdate;
    private long lastTotalMessagesTransmittedUpdate;

    /**
     * Only the three abstract-facing values and the derived paths are kept.
     * moduleControlRootTagPrefix and agentTagPathToken are used solely to build paths here.
     */
    protected AgentTagManager(GatewayContext gatewayContext,
                              ManagedTagProvider managedTagProvider,
                              String managedTagProviderName,
                              EndpointsManager endpointsManager,
                              String moduleInfoRootTagPrefix,
                              String moduleControlRootTagPrefix,
                              String agentTagPathToken) {
        this.gatewayContext = gatewayContext;
        this.managedTagProvider = managedTagProvider;
        this.managedTagProviderName = managedTagProviderName;
        this.endpointsManager = endpointsManager;

        this.moduleInfoRootTagPrefix = moduleInfoRootTagPrefix;

        transMap = new ConcurrentHashMap<>();
        transmitterMapLock = new Object();

        // Refresh, Discover Edge Nodes, Discover Edge Nodes Required, Last Refresh and Refresh
        // Alarms go under the control prefix. Refresh Required, the agents folder, Version and the
        // redundancy tags go under the info prefix. For example, a control prefix of "Control"
        // yields "Control/Refresh".
        refreshPath = String.format(REFRESH_PATH_FORMAT, moduleControlRootTagPrefix);
        refreshRequiredPath = String.format(REFRESH_REQUIRED_PATH_FORMAT, moduleInfoRootTagPrefix);
        discoverEdgeNodesPath = String.format(DISCOVER_EDGE_NODES_PATH_FORMAT, moduleControlRootTagPrefix);
        discoverEdgeNodesRequiredPath = String.format(DISCOVER_EDGE_NODES_REQUIRED_PATH_FORMAT, moduleControlRootTagPrefix);
        // This agents folder is the root for per-agent tag removal in removeAgentInfo and for the
        // Refresh Required paths rebuilt in clearAllAgentRefreshRequiredTags.
        agentsPath = String.format(AGENTS_PATH_FORMAT, moduleInfoRootTagPrefix, agentTagPathToken);
        lastRefreshPath = String.format(LAST_REFRESH_PATH_FORMAT, moduleControlRootTagPrefix);
        refreshAlarmsPath = String.format(REFRESH_ALARMS_PATH_FORMAT, moduleControlRootTagPrefix);
        moduleVersionPath = String.format(MODULE_VERSION_PATH_FORMAT, moduleInfoRootTagPrefix);
        redundancyRolePath = String.format(REDUNDANCY_ROLE_PATH_FORMAT, moduleInfoRootTagPrefix);
        redundancyStatePath = String.format(REDUNDANCY_STATE_PATH_FORMAT, moduleInfoRootTagPrefix);

        // The -1 sentinel makes the first increment after construction always write its tag,
        // whatever the clock says.
        lastTotalBytesTransmittedUpdate = -1;
        lastTotalMessagesTransmittedUpdate = -1;
    }

    /**
     * Called from addMQTTClientMetricTags while transmitterMapLock is held, after the four
     * standard client tags are written. It only runs when a non-null client tag prefix was found
     * for the agent, edge node and index.
     */
    public abstract void handleCustomTags(String clientTagPrefix, AgentTagCallback agentTagCallback, CirrusClient cirrusClient, String primaryHostId, Integer multiClientIndex);
    /**
     * Called after every publish from updateAgentInfoTags, without the lock. Any exception it
     * throws is caught there and logged only at debug level, so the publish path is not
     * interrupted.
     */
    public abstract void updateDynamicTags(String clientTagPrefix, CirrusClient cirrusClient);

    /**
     * shutdown runs first so that calling startup twice never leaves an older executor running
     * alongside the new one. The first stat run happens LOOP_INTERVAL seconds after this call.
     */
    public void startup() {
        shutdown();
        logger.trace("Starting the tag tracker");
        tagTrackerExecutor = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("TagInfoTracker");
        tagTrackerExecutor.scheduleAtFixedRate(
                new AgentTagManager.InfoMetricRunnable(),
                LOOP_INTERVAL,
                LOOP_INTERVAL,
                TimeUnit.SECONDS);
    }

    /**
     * Works when startup was never called. shutdownNow interrupts a stat run that is in progress
     * and cancels the ones still scheduled.
     */
    public void shutdown() {
        if (tagTrackerExecutor != null) {
            tagTrackerExecutor.shutdownNow();
        }
        logger.trace("Stopping the tag tracker");
        tagTrackerExecutor = null;
    }

    /**
     * The module version and both redundancy values are read once here and are not updated
     * anywhere else in this class. Last Refresh is stamped with the current time on every init,
     * even though no refresh has run yet.
     */
    public void initTags(String moduleId) {
        // update the module version
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, moduleVersionPath, DataType.String, gatewayContext.getModuleManager().getModule(moduleId).getInfo().getVersion().toString(), MODULE_VERSION_DOCUMENTATION);

        // update the redundancy role of the Ignition system
        RedundancyManager manager = gatewayContext.getRedundancyManager();
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, redundancyRolePath, DataType.String, manager.getSettings().getNodeRole().toString(), "The redundancy configuration of the Ignition system that the module is installed on. Options are Independent, Master and Backup");
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, redundancyStatePath, DataType.String, manager.getCurrentState().getActivityLevel().toString(), "The redundancy status of the Ignition system that the module is installed on. Options are Active or Cold");

        // update the time of last refresh
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, lastRefreshPath, DataType.DateTime, new Date(), "The time at which the last Edge Node refresh request was completed");

        // The global Refresh Required flag is cleared on every init. Edge nodes flagged before a
        // restart therefore start out unflagged here.
        logger.debug("Setting global Refresh Required to false");
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, refreshRequiredPath, DataType.Boolean, false, "A tag indicating the new tags have been identified by the module for this Edge Node and a refresh is required.");

        // Add global Refresh tag writeable (writeHandler) tag
        ModuleTagUtils.initializeWritableModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, refreshPath, DataType.Boolean, false, REFRESH_TRANSMISSION_CONTROL_DOCUMENTATION, new WriteHandler() {
            @Override
            public QualityCode write(TagPath tp, Object val) {
                // The written object is normalised through a QualifiedValue so the check below
                // compares a plain value.
                QualifiedValue qv = BasicQualifiedValue.fromObject(val);
                val = qv.getValue();

                // The comparison uses the exact string "true", so Boolean true and the string
                // "true" match, while "True" or 1 do not. Any other value only logs the warning
                // and changes nothing.
                if ("true".equals(val.toString())) {
                    // The tag is latched to true while the refresh runs. performGlobalRefresh sets
                    // it back to false on its own thread, so this handler returns Good at once.
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshPath, DataType.Boolean, val);
                    performGlobalRefresh();
                } else {
                    logger.warn("Can not refresh transmission while a refresh is already occurring");
                }
                return QualityCode.Good;
            }
        });

        // Both tags are created as plain module tags. Discover Edge Nodes only becomes writable
        // through the handler registered next.
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, discoverEdgeNodesRequiredPath, DataType.Boolean, false, "A tag indicating there are new Edge Nodes present on the gateway that have not birthed yet and a Discover Edge Nodes request is required");
        ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, discoverEdgeNodesPath, DataType.Boolean, false, "A writeable tag to request the BIRTH sequence for any new Edge Nodes to be published and the info tags created in the Module Info folder.");

        // Add global Discover Edge Nodes tag writeable (writeHandler) tag
        managedTagProvider.registerWriteHandler(discoverEdgeNodesPath, new WriteHandler() {
            @Override
            public QualityCode write(TagPath tp, Object val) {
                QualifiedValue qv = BasicQualifiedValue.fromObject(val);
                val = qv.getValue();

                if ("true".equals(val.toString())) {
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, discoverEdgeNodesPath, DataType.Boolean, val);
                    logger.debug("Updated transmission Discover Edge Nodes value: {} :: {}", tp, val);

                    // Send the birth messages for all the discovered Edge Nodes
                    Collection<DiscoveredEdgeNodeContext> discoveredEdgeNodes = DiscoveredEdgeNodeCache.getInstance().removeAllDiscoveredEdgeNodes();
                    if (discoveredEdgeNodes != null && !discoveredEdgeNodes.isEmpty()) {
                        for (DiscoveredEdgeNodeContext discoveredEdgeNodeContext : discoveredEdgeNodes) {
                            // Each node has its own try, so one failing node does not stop the
                            // rest. A node's refresh entry is only removed after populateEdgeNode
                            // returns normally.
                            try {
                                logger.info("Discovered Edge Node {}", discoveredEdgeNodeContext.getEdgeNodeDescriptor());
                                Agent agent = discoveredEdgeNodeContext.getAgent();
                                agent.populateEdgeNode(discoveredEdgeNodeContext.getNodeDescription(), discoveredEdgeNodeContext.getTagProviderName(), discoveredEdgeNodeContext.getTagPath(), discoveredEdgeNodeContext.getGroup(), ActionTrigger.DISCOVERED_EDGE_NODE, null, HistoryFlushType.UNKNOWN);
                                // Both required-tag paths are handed to RefreshManager so it can
                                // update the global flags once this node no longer needs a
                                // refresh.
                                RefreshManager.getInstance().removeRefresh(gatewayContext, managedTagProvider, managedTagProviderName, refreshRequiredPath, discoverEdgeNodesRequiredPath, discoveredEdgeNodeContext.getEdgeNodeDescriptor());
                            } catch (Exception e) {
                                logger.error("Failed to discover Edge Node {}", discoveredEdgeNodeContext.getEdgeNodeDescriptor());
                            }
                        }
                    } else {
                        logger.info("No Discovered Edge Nodes");
                    }
                } else {
                    logger.warn("Can not discover Edge Nodes transmission while a discover is already occurring");
                }

                // Change the value back to false
                ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, discoverEdgeNodesPath, DataType.Boolean, false);

                return QualityCode.Good;
            }
        });
    }

    /**
     * Returns false if the agent, edge node or index is missing. Because the tracker is shared,
     * every index of one edge node reports the same flag, which only the index -1 tag can change.
     */
    public boolean isTagTrackingEnabled(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex) {
        synchronized (transmitterMapLock) {
            Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> edgeNodeContexts = transMap.get(agentName);
            if ((edgeNodeContexts == null) || (!edgeNodeContexts.containsKey(edgeNodeDescriptor)) || (!edgeNodeContexts.get(edgeNodeDescriptor).containsKey(multiClientIndex))) {
                return false;
            } else {
                return edgeNodeContexts.get(edgeNodeDescriptor).get(multiClientIndex).getInfoTagTracker().isEnableTagTracking();
            }
        }
    }

    /**
     * Drops the agent's whole subtree from the map and asynchronously deletes its info folder.
     * Both steps run under the lock so no add for the same agent can interleave.
     */
    public void onAgentRemoved(String agentName) {
        synchronized (transmitterMapLock) {
            logger.debug("Agent Removed: {}", agentName);
            transMap.remove(agentName);
            removeAgentInfo(agentName);
        }
    }

    /**
     * Must run before addMQTTClientMetricTags or updateAgentInfoTags for the same key, because
     * those only find what is put into the map here. The info tags are created while the lock is
     * held.
     */
    public void onEdgeNodeAdded(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, AgentTagCallback agentTagCallback, Integer multiClientIndex, String infoTagPrefix, String clientTagPrefix) {
        synchronized (transmitterMapLock) {
            logger.debug("Edge Node Added: '{}' infoTagPrefix={} clientTagPrefix={}", edgeNodeDescriptor, infoTagPrefix, clientTagPrefix);
            Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> edgeNodeContexts = transMap.computeIfAbsent(agentName, k -> new ConcurrentHashMap<>());
            Map<Integer, AgentTagManagerEdgeContext> contexts = edgeNodeContexts.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());

            InfoTagTracker infoTagTracker = null;
            // The first client of an edge node creates the tracker; later clients reuse it. For
            // example, adding index -1 and then index 0 gives both contexts one tracker, so their
            // byte and message totals combine.
            if (contexts.isEmpty()) {
                // The first client for this key
                infoTagTracker = new InfoTagTracker(edgeNodeDescriptor);
            } else {
                // Subsequent clients will reuse the first client's InfoTagTracker
                Set<Integer> indices = contexts.keySet();
                // Any existing entry works here, since every context placed in this inner map
                // carries the same tracker.
                infoTagTracker = contexts.get(indices.toArray()[0]).getInfoTagTracker();
            }
            // Re-adding an index replaces its context but keeps the shared tracker. The map was
            // not empty, so no new tracker is made.
            contexts.put(multiClientIndex, new AgentTagManagerEdgeContext(edgeNodeDescriptor, infoTagTracker, infoTagPrefix, clientTagPrefix, agentTagCallback, multiClientIndex));

            logger.debug("Adding Edge Node on Agent={} and Edge Node={}", agentName, edgeNodeDescriptor);
            addEdgeNodeInfoTags(agentName, edgeNodeDescriptor, multiClientIndex);
        }
    }

    /**
     * Only the index entry is removed. The descriptor key and a possibly empty inner map stay
     * behind, so a later add for this edge node starts a fresh tracker.
     */
    public void onEdgeNodeRemoved(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex) {
        synchronized (transmitterMapLock) {
            logger.debug("Edge Node Removed: {}", edgeNodeDescriptor);
            Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> edgeNodeContexts = transMap.get(agentName);
            if ((edgeNodeContexts != null) && (edgeNodeContexts.containsKey(edgeNodeDescriptor))) {
                edgeNodeContexts.get(edgeNodeDescriptor).remove(multiClientIndex);
            }
            // The refresh entry and the whole edge node info folder are removed on every call,
            // even when other client indices of the same edge node are still registered.
            RefreshManager.getInstance().removeRefresh(gatewayContext, managedTagProvider, managedTagProviderName, refreshRequiredPath, discoverEdgeNodesRequiredPath, edgeNodeDescriptor);
            removeAgentInfo(agentName, edgeNodeDescriptor); // This can get called multiple times if there are multiple connections to an MQTT Server
            Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> edgeNodeMap = transMap.get(agentName);
            if ((edgeNodeMap != null) && (edgeNodeMap.containsKey(edgeNodeDescriptor))) {
                edgeNodeMap.get(edgeNodeDescriptor).remove(multiClientIndex);
            }
        }
    }

    /**
     * Read-only access for subclasses implementing the hooks. None of these values change after
     * construction.
     */
    protected GatewayContext getGatewayContext() { return gatewayContext; }
    protected ManagedTagProvider getManagedTagProvider() { return managedTagProvider; }
    protected String getManagedTagProviderName() { return managedTagProviderName; }
    protected String getModuleInfoRootTagPrefix() { return moduleInfoRootTagPrefix; }

    //---- Start region for adding MQTT Client Metric Tags ----

    /**
     * Add MQTT Client Metric Tags.
     * These tags provide metrics for the MQTT client.
     */
    public void addMQTTClientMetricTags(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, AgentTagCallback agentTagCallback, CirrusClient cirrusClient, String primaryHostId) {
        // Everything, including the subclass hook, runs under the lock. Any exception is caught
        // and logged, so a failure does not reach the caller.
        synchronized (transmitterMapLock) {
            try {
                logger.debug("Adding MQTT client metric tags for agentName={}, edgeNodeDescriptor={}, and multiClientIndex={}", agentName, edgeNodeDescriptor, multiClientIndex);
                String clientTagPrefix = null;
                // Each && short-circuits, so the assignment to clientTagPrefix only happens once
                // the agent, edge node and index lookups all succeed. A null prefix also leads to
                // the warning branch.
                if ( (transMap.get(agentName) != null) &&
                     (transMap.get(agentName).get(edgeNodeDescriptor) != null) &&
                     (transMap.get(agentName).get(edgeNodeDescriptor).get(multiClientIndex) != null) &&
                     ((clientTagPrefix = transMap.get(agentName).get(edgeNodeDescriptor).get(multiClientIndex).getClientTagPrefix()) != null) ) {
                    // Starts the client at offline, with an "Unknown" status and both timestamps
                    // empty. This happens each time the tags are added, overwriting any earlier
                    // state.
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[]{clientTagPrefix, "Online"}), DataType.Boolean, false, "A read-only tag showing the online status of the MQTT Client");
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[]{clientTagPrefix, "Connection Status"}), DataType.String, "Unknown", "A read-only tag showing the connection status of the MQTT Client");
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[]{clientTagPrefix, "Online DateTime"}), DataType.DateTime, null, false, "The last time at which the MQTT Client successfully connected");
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[]{clientTagPrefix, "Offline DateTime"}), DataType.DateTime, null, false, "The last time at which the MQTT Client successfully disconnected");

                    // Handle any custom tags that need to be created for the operation
                    handleCustomTags(clientTagPrefix, agentTagCallback, cirrusClient, primaryHostId, multiClientIndex);
                } else {
                    logger.warn("Unable to find the client tag prefix for agentName={} and edgeNodeDescriptor={}", agentName, edgeNodeDescriptor);
                }
            } catch (Exception e) {
                logger.error("Failed to configure Transmission MQTT Client Info Tags: {}", e);
            }
        }
    }

    /**
     * When the Agent has published a message, update the info tags that track this information.
     * @param messageSize the size of the message published
     */
    public void updateAgentInfoTags(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, CirrusClient cirrusClient, long messageSize, long messageCount) {
        // The order is largest message, then bytes, then a message count of one, then dynamic
        // tags. Each helper returns early with a warning if no context exists for the key, so
        // calls made before onEdgeNodeAdded change nothing.
        logger.debug("Just published a message of {} bytes", messageSize);
        updateLargestMessage(agentName, edgeNodeDescriptor, multiClientIndex, messageSize);
        incTotalBytesTransmitted(agentName, edgeNodeDescriptor, multiClientIndex, messageSize);
        incTotalMessagesTransmitted(agentName, edgeNodeDescriptor, multiClientIndex, 1);

        // Update the dynamic tags
        try {
            String clientTagPrefix = null;
            // The same chained lookup as in addMQTTClientMetricTags, but without the lock. A
            // concurrent removal can make a later get return null, which the catch below absorbs.
            if ( (transMap.get(agentName) != null) &&
                 (transMap.get(agentName).get(edgeNodeDescriptor) != null) &&
                 (transMap.get(agentName).get(edgeNodeDescriptor).get(multiClientIndex) != null) &&
                 ((clientTagPrefix = transMap.get(agentName).get(edgeNodeDescriptor).get(multiClientIndex).getClientTagPrefix()) != null) ) {
                updateDynamicTags(clientTagPrefix, cirrusClient);
            }
        } catch (Exception e) {
            logger.debug("Failed to update dynamic tags for {}", cirrusClient.getClientId());
        }
    }

    //---- End region for MQTT Client Metric Tags ----

    public void clearAllAgentRefreshRequiredTags() {
        // The whole scan runs under the lock, so the map cannot change between finding an edge
        // node and writing its tag.
        synchronized (transmitterMapLock) {
            for (Map.Entry<String, Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>>> transmitters : transMap.entrySet()) {
                for (Map.Entry<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> entry : transmitters.getValue().entrySet()) {
                    EdgeNodeDescriptor edgeNodeDescriptor = entry.getKey();
                    Map<Integer, AgentTagManagerEdgeContext> contextMap = entry.getValue();
                    // Only edge nodes whose context map holds exactly one entry, under key -1,
                    // qualify. For example, {-1} qualifies, {-1, 0} does not and {0} does not. The
                    // literal -1 is autoboxed to the Integer key.
                    if ( (contextMap != null) && (contextMap.size() == 1) && (contextMap.get(-1) != null) ) {
                        logger.debug("Clearing all Agent Refresh Required Tags: {}", edgeNodeDescriptor);
                        // This path uses the descriptor's toString. removeAgentInfo instead builds
                        // edge node paths from the group id and edge node id.
                        String refreshEdgeNodeRequiredTagPath = agentsPath + "/" + transmitters.getKey() + "/Edge Nodes/" + edgeNodeDescriptor.toString() + "/" + "Refresh Required";
                        logger.trace("Clearing {} tag to false", refreshEdgeNodeRequiredTagPath);
                        ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshEdgeNodeRequiredTagPath, DataType.Boolean, false);
                    }
                }
            }
        }
    }

    /**
     * Returns at once; each call starts its own single-thread executor for the refresh. The
     * sequence is: restart all agents with the REFRESH trigger and a timestamp, wait 3 s, then
     * poll isRefreshCleared for that timestamp every 500 ms.
     */
    public void performGlobalRefresh() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                logger.info("Refreshing all Edge Nodes");

                // Stop all the Edge Nodes with the refresh trigger, then restart them
                Date refreshTimestamp = new Date();
                endpointsManager.restartAgents(ActionTrigger.REFRESH, refreshTimestamp);

                // Restart timer
                long startTimer = System.currentTimeMillis();
                boolean restartSuccessful = false;

                // No need to restart if exiting immediately when interrupted.
                boolean proceed = true;

                // This catch does not restore the interrupt flag. After an interrupt the loop
                // still runs once: it checks isRefreshCleared, sleeps 500 ms if needed, then
                // breaks because proceed is false.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    proceed = false;
                }

                // Wait for restart to finish
                while (!((System.currentTimeMillis() - startTimer) >= REFRESH_UNCLICK_TOUT)) {
                    boolean allRefreshesCleared = endpointsManager.isRefreshCleared(refreshTimestamp);
                    if (allRefreshesCleared) {
                        restartSuccessful = true;
                        proceed = false;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            proceed = false;
                        }
                    }

                    if (!proceed) {
                        logger.info("Completed Global Refresh");
                        break;
                    }
                }

                // Reset the refresh control param
                ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshPath, DataType.Boolean, false);

                // Update the refresh statuses
                if(restartSuccessful) {
                    logger.debug("Updating the global refresh tags");
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshRequiredPath, DataType.Boolean, false);
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, lastRefreshPath, DataType.DateTime, new Date());
                    // Pending discovered edge nodes are dropped without being populated, since the
                    // global restart has already rebuilt every agent.
                    DiscoveredEdgeNodeCache.getInstance().removeAllDiscoveredEdgeNodes();
                    RefreshManager.getInstance().clear(gatewayContext, managedTagProvider, managedTagProviderName, refreshRequiredPath, discoverEdgeNodesRequiredPath);
                    logger.debug("Clearing all Transmission individual transmitter refresh required tags");
                    clearAllAgentRefreshRequiredTags();
                }
            }
        });
    }

    /**
     * The async removal's result is not awaited, so the tags may still exist when this returns.
     * Parse or provider failures are logged rather than thrown.
     */
    private void removeAgentInfo(String agentName) {
        String tagPathString = StringUtils.join(new String[]{agentsPath, "/", agentName});
        try {
            logger.debug("Removing info tags at {}", tagPathString);
            TagPath tagPath = TagPathParser.parse(managedTagProviderName, tagPathString);
            gatewayContext.getTagManager().getTagProvider(managedTagProviderName).removeTagConfigsAsync(List.of(tagPath));
        } catch (Exception e) {
            logger.warn("Failed to remove tags at {}", tagPathString, e);
        }
    }

    /**
     * Deletes agentsPath/agentName/Edge Nodes/groupId/edgeNodeId, so every client index under that
     * edge node loses its info tags together.
     */
    private void removeAgentInfo(String agentName, EdgeNodeDescriptor edgeNodeDescriptor) {
        String tagPathString = StringUtils.join(new String[]{agentsPath, "/", agentName, "/Edge Nodes/", edgeNodeDescriptor.getGroupId(), "/", edgeNodeDescriptor.getEdgeNodeId()});
        try {
            logger.debug("Removing info tags at {}", tagPathString);
            TagPath tagPath = TagPathParser.parse(managedTagProviderName, tagPathString);
            gatewayContext.getTagManager().getTagProvider(managedTagProviderName).removeTagConfigsAsync(List.of(tagPath));
        } catch (Exception e) {
            logger.warn("Failed to remove tags at {}", tagPathString, e);
        }
    }

    /**
     * Expects the context for this key to exist already, as onEdgeNodeAdded guarantees by adding
     * it first. The -1 index gets the refresh, alarm and tag-tracking controls; every index gets
     * the metric tags and the Reset Metrics tag.
     */
    private void addEdgeNodeInfoTags(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex) {
        try {
            logger.debug("Adding Edge Node Info tags for {}", edgeNodeDescriptor);
            InfoTagTracker infoTagTracker = getInfoTagTracker(agentName, edgeNodeDescriptor, multiClientIndex);
            String infoTagPrefix = getInfoTagPrefix(agentName, edgeNodeDescriptor, multiClientIndex);
            if ((infoTagTracker == null) || (infoTagPrefix == null)) {
                logger.warn("Failed to add Edge Node Info Tags for the {} - {}: infoTagTracker={}, infoTagPrefix={}", agentName, edgeNodeDescriptor, infoTagTracker, infoTagPrefix);
                return;
            }

            // Only add these info tags for the non-multi client edge nodes
            if (multiClientIndex.equals(-1)) {
                // Refresh the Edge Node
                String lastRefreshEdgeNodeTagPath = StringUtils.join(new String[]{infoTagPrefix, "Last Refresh"});
                logger.debug("Initializing {} tag to null", lastRefreshEdgeNodeTagPath);
                // The initial value is null, so an existing Last Refresh tag keeps its value.
                // Refresh Required below is given FALSE, so it is reset on every add.
                initInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, "Last Refresh", DataType.DateTime, null, "The time at which the last Edge Node refresh request was completed", null);

                String refreshEdgeNodeRequiredTagPath = StringUtils.join(new String[]{infoTagPrefix, "Refresh Required"});
                logger.debug("Initializing {} tag to false", refreshEdgeNodeRequiredTagPath);
                initInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, "Refresh Required", DataType.Boolean, new BasicQualifiedValue(Boolean.FALSE), "A tag indicating the new tags have been identified by the module for this Edge Node and a refresh is required.", null);

                String refreshEdgeNodeTagPath = StringUtils.join(new String[]{infoTagPrefix, "Refresh Edge Node"});
                logger.trace("Initializing '{}' Tag: {}", "Refresh Edge Node", refreshEdgeNodeTagPath);
                ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, refreshEdgeNodeTagPath, DataType.Boolean, false, "A writeable tag to request a refresh of the Edge Node. This will force the Edge Node to disconnect and reconnect resulting in the sending of NDEATH, NBIRTH and DBIRTH messages");
                managedTagProvider.registerWriteHandler(refreshEdgeNodeTagPath, new WriteHandler() {
                    @Override
                    public QualityCode write(TagPath tp, Object val) {
                        QualifiedValue qv = BasicQualifiedValue.fromObject(val);
                        val = qv.getValue();

                        // As in the global handler, only the exact string "true" starts a refresh.
                        // Anything else logs and returns Good.
                        if ("true".equals(val.toString())) {
                            ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshEdgeNodeTagPath, DataType.Boolean, val);
                            logger.trace("Updated transmission state value: {} :: {}", tp, val);

                            // Run the refresh in a new thread as the Edge Node refresh can take some time
                            Executors.newSingleThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("Refreshing Edge Node: {}", edgeNodeDescriptor);

                                    // Stop the Edge Node with the refresh trigger, then restart it
                                    Date refreshTimestamp = new Date();
                                    endpointsManager.restartEdgeNode(agentName, edgeNodeDescriptor, ActionTrigger.REFRESH, null, refreshTimestamp);

                                    // Restart timer
                                    long startTimer = System.currentTimeMillis();
                                    boolean restartSuccessful = false;

                                    // No need to restart if exiting immediately when interrupted.
                                    boolean proceed = true;

                                    // Unlike the global refresh, this restores the interrupt flag.
                                    // The loop's first Thread.sleep(500) then throws immediately,
                                    // leaving one isRefreshCleared check before the loop breaks.
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        proceed = false;
                                        Thread.currentThread().interrupt();
                                    }

                                    // Wait for restart to finish
                                    while (!((System.currentTimeMillis() - startTimer) >= REFRESH_UNCLICK_TOUT)) {
                                        boolean allRefreshesCleared = endpointsManager.isRefreshCleared(agentName, edgeNodeDescriptor, refreshTimestamp);
                                        if (allRefreshesCleared) {
                                            restartSuccessful = true;
                                            proceed = false;
                                        } else {
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                proceed = false;
                                                Thread.currentThread().interrupt();
                                            }
                                        }

                                        if (!proceed) {
                                            logger.info("Completed Refresh for {}", edgeNodeDescriptor);
                                            break;
                                        }
                                    }

                                    logger.debug("Updating the refresh tags for {}", edgeNodeDescriptor);
                                    // The Refresh Edge Node tag is unlatched whatever the outcome.
                                    // Only a confirmed clear resets Refresh Required, stamps Last
                                    // Refresh and removes the RefreshManager entry.
                                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshEdgeNodeTagPath, DataType.Boolean, false);

                                    if (restartSuccessful) {
                                        ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshEdgeNodeRequiredTagPath, DataType.Boolean, false);
                                        ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, lastRefreshEdgeNodeTagPath, DataType.DateTime, new Date());
                                        RefreshManager.getInstance().removeRefresh(gatewayContext, managedTagProvider, managedTagProviderName, refreshRequiredPath, discoverEdgeNodesRequiredPath, edgeNodeDescriptor);
                                    } else {
                                        logger.warn("Not resetting {} to false - refresh failed", refreshEdgeNodeRequiredTagPath);
                                    }
                                }
                            });
                        } else {
                            logger.warn("Can not refresh transmission while a refresh is already occurring");
                        }
                        return QualityCode.Good;
                    }
                });

                // Only add the Refresh Alarms tag when alarms are enabled for the agent
                if (endpointsManager.isAlarmsEnabled(agentName)) {
                    // This local shadows the refreshAlarmsPath field. It is a per-edge-node path
                    // under the info prefix, not the module-level control path.
                    String refreshAlarmsPath = StringUtils.join(new String[]{infoTagPrefix, "Refresh Alarms"});
                    logger.trace("Initializing '{}' Tag: {}", "Refresh Alarms", refreshAlarmsPath);
                    ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, refreshAlarmsPath, DataType.Boolean, false, "A writeable tag to request a full alarm refresh. This will force all Edge Nodes to publish all current alarms");

                    // The alarm refresh runs synchronously inside the tag write. The tag is set
                    // true, performAlarmRefresh is called, and the tag is set back to false.
                    managedTagProvider.registerWriteHandler(refreshAlarmsPath, new WriteHandler() {
                        @Override
                        public QualityCode write(TagPath tp, Object val) {
                            QualifiedValue qv = BasicQualifiedValue.fromObject(val);
                            val = qv.getValue();

                            if ("true".equals(val.toString())) {
                                ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshAlarmsPath, DataType.Boolean, val);
                                endpointsManager.performAlarmRefresh(edgeNodeDescriptor);
                                ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, refreshAlarmsPath, DataType.Boolean, false);
                            } else {
                                logger.warn("Can not refresh alarms while a refresh is already occurring");
                            }
                            return QualityCode.Good;
                        }
                    });
                }
            }

            // Add 'Largest Mesg Xmit' tag
            Long largestMessage = initLongInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, "Largest Mesg Xmit", DataType.Int8, new BasicQualifiedValue(0L), "The largest message size in bytes sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag", "bytes");
            // The tracker may be shared with other client indices. These setters reset the
            // counters for all of them, not only for this index.
            infoTagTracker.setLargestMessage(largestMessage);

            // Add 'Largest Mesg Xmit Timestamp' tag
            initInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, "Largest Mesg Xmit Timestamp", DataType.DateTime, new BasicQualifiedValue(null), "The time at which the largest message was sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag", null);

            // Add 'Total Mesg Xmit' tag
            Long totalMessages = initLongInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, "Total Mesg Xmit", DataType.Int8, new BasicQualifiedValue(0L), "The number of messages sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag", null);
            infoTagTracker.setTotalMessagesTransmitted(totalMessages);

            // Add 'Total Bytes Xmit' tag
            Long totalBytes = initLongInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, "Total Bytes Xmit", DataType.Int8, new BasicQualifiedValue(0L), "The number of bytes sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag", "bytes");
            infoTagTracker.setTotalBytesTransmitted(totalBytes);

            // Add 'Reset Metrics' tag
            String tagPath = StringUtils.join(new String[] {infoTagPrefix, "Reset Metrics"});
            logger.trace("Initializing '{}' Tag: {}", "Reset Metrics", tagPath);
            TagUtils.configureTag(gatewayContext, managedTagProvider, managedTagProviderName, tagPath, DataType.Boolean, false, AccessRightsType.Read_Write, "A writable tag to reset the metrics for this Edge Node");
            managedTagProvider.registerWriteHandler(tagPath, new WriteHandler() {
                // The written value is ignored, so any write, even false, resets the metrics. The
                // shared tracker's counters are cleared for every index, but only this prefix's
                // tags are rewritten, and the Reset tag is set back to false.
                @Override
                public QualityCode write(TagPath tp, Object val) {
                    logger.debug("Resetting Edge Node Info Tag Metrics for {}", edgeNodeDescriptor);
                    infoTagTracker.setLargestMessage(0L);
                    infoTagTracker.setTotalBytesTransmitted(0L);
                    infoTagTracker.setTotalMessagesTransmitted(0L);
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Total Mesg Xmit"}), DataType.Int8, 0);
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Total Bytes Xmit"}), DataType.Int8, 0);
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Largest Mesg Xmit"}), DataType.Int8, 0);
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Largest Mesg Xmit Timestamp"}), DataType.DateTime, null);
                    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, tp.toStringPartial(), DataType.Boolean, false);
                    return QualityCode.Good;
                }
            });

            // Add 'Enable Tag Tracking' and 'Tags Per Second' tags - only for the non-multi-client tags
            if (multiClientIndex.equals(-1)) {
                tagPath = StringUtils.join(new String[] {infoTagPrefix, "Enable Tag Tracking"});
                logger.trace("Initializing '{}' Tag: {}", "Enable Tag Tracking", tagPath);
                ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, tagPath, DataType.Boolean, false, "Writable tag to control whether or not to update Tags Per Second");
                // The written value is converted with TypeUtilities.toBool, and the raw value is
                // echoed back to the tag with Good quality. The tag stays at whatever was written.
                managedTagProvider.registerWriteHandler(tagPath, new WriteHandler() {
                    @Override
                    public QualityCode write(TagPath tp, Object val) {
                        QualifiedValue qv = BasicQualifiedValue.fromObject(val);
                        val = qv.getValue();

                        boolean enabled = TypeUtilities.toBool(val);
                        logger.debug("Setting tag tracking to {} for {}", enabled, edgeNodeDescriptor);
                        infoTagTracker.setEnableTagTracking(enabled);
                        managedTagProvider.updateValue(tp.toStringPartial(), val, QualityCode.Good);
                        return QualityCode.Good;
                    }
                });

                // Check if we should enable tag tracking at startup
                List<QualifiedValue> qvs = TagUtils.readTags(gatewayContext, managedTagProviderName, List.of(TagPathParser.parse(tagPath)));
                if ((qvs != null) && (qvs.size() == 1)) {
                   if ((qvs.get(0).getValue() == Boolean.TRUE) && (qvs.get(0).getQuality() == QualityCode.Good)) {
                       logger.debug("Enabling tag tracking at startup for {}", edgeNodeDescriptor);
                       infoTagTracker.setEnableTagTracking(true);
                   } else {
                       infoTagTracker.setEnableTagTracking(false);
                   }
                } else {
                    logger.warn("Failed to read the {} tag", tagPath);
                    infoTagTracker.setEnableTagTracking(false);
                }

                tagPath = StringUtils.join(new String[] {infoTagPrefix, "Tags Per Second"});
                ModuleTagUtils.initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, tagPath, DataType.Int8, 0L, "The number of tags changes published per second with the value updated every two seconds");
            }
        } catch (InterruptedException ie) {
            logger.error("Failed to configure Agent Edge Node Info Tags", ie);
        } catch (Exception e) {
            logger.error("Failed to configure Agent Edge Node Info Tags", e);
        }
    }

    /**
     * Creates the info tag if it doesn't exist yet, sets the initial value if one is given
     * and returns the initial value.
     */
    private Object initInfoTag(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, String tagName, DataType dataType, QualifiedValue initialValue, String documentation, String engUnit) throws Exception {
        // The lookup chain is not null-checked. A missing context throws, which
        // addEdgeNodeInfoTags catches, since it is the only caller shown and it checks the context
        // first.
        String infoTagPrefix = transMap.get(agentName).get(edgeNodeDescriptor).get(multiClientIndex).getInfoTagPrefix();
        String fullTagName = StringUtils.join(new String[] {infoTagPrefix, tagName});
        // An existing tag is not reconfigured, so its type, access and documentation stay as they
        // were. Only a non-null initial value is written to it.
        if (!tagExists(managedTagProviderName, fullTagName)) {
            logger.debug("Creating info tag: {}{}", infoTagPrefix, tagName);
            TagUtils.configureTag(gatewayContext, managedTagProvider, managedTagProviderName, fullTagName, dataType, (initialValue == null) ? null : initialValue.getValue(), AccessRightsType.Read_Only, documentation, engUnit);
            if (initialValue != null) {
                TagUtils.setTagValue(gatewayContext, managedTagProviderName, fullTagName, initialValue);
            }
            // Both branches return the supplied initial value, or null, and never the tag's
            // current value.
            return (initialValue == null) ? null : initialValue.getValue();
        } else {
            logger.trace("Getting tag value for: {}{}", infoTagPrefix, tagName);
            if (initialValue != null) {
                TagUtils.setTagValue(gatewayContext, managedTagProviderName, fullTagName, initialValue);
            }
            return (initialValue == null) ? null : initialValue.getValue();
        }
    }

    /**
     * Converts through toString, so a null result becomes 0 and a non-numeric value throws
     * NumberFormatException to the caller.
     */
    private Long initLongInfoTag(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, String tagName, DataType dataType, QualifiedValue initialValue, String documentation, String engUnit) throws Exception {
        Object infoTagValue = initInfoTag(agentName, edgeNodeDescriptor, multiClientIndex, tagName, dataType, initialValue, documentation, engUnit);
        if (infoTagValue != null) {
            return Long.valueOf(infoTagValue.toString());
        } else {
            return 0L;
        }
    }

    /**
     * The comparison is strictly less-than. For example, with a largest of 500, a 500-byte message
     * changes nothing, while a 600-byte one sets 600 and stamps the current time. This write is
     * not throttled.
     */
    private void updateLargestMessage(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, long messageSize) {
        InfoTagTracker infoTagTracker = getInfoTagTracker(agentName, edgeNodeDescriptor, multiClientIndex);
        String infoTagPrefix = getInfoTagPrefix(agentName, edgeNodeDescriptor, multiClientIndex);
        if ((infoTagTracker == null) || (infoTagPrefix == null)) {
            logger.warn("Failed to update 'Largest Mesg Xmit' tags for the {} - {}: infoTagTracker={}, infoTagPrefix={}", agentName, edgeNodeDescriptor, infoTagTracker, infoTagPrefix);
            return;
        }

        if (infoTagTracker.getLargestMessage() < messageSize) {
            infoTagTracker.setLargestMessage(messageSize);
            ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Largest Mesg Xmit"}), DataType.Int8, messageSize);
            ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Largest Mesg Xmit Timestamp"}), DataType.DateTime, new Date());
        }
    }

    private void incTotalBytesTransmitted(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, long byteCount) {
        InfoTagTracker infoTagTracker = getInfoTagTracker(agentName, edgeNodeDescriptor, multiClientIndex);
        String infoTagPrefix = getInfoTagPrefix(agentName, edgeNodeDescriptor, multiClientIndex);
        if ((infoTagTracker == null) || (infoTagPrefix == null)) {
            logger.warn("Failed to increment the 'Total Bytes Xmit' tag for the {} - {}: infoTagTracker={}, infoTagPrefix={}", agentName, edgeNodeDescriptor, infoTagTracker, infoTagPrefix);
            return;
        }

        // Avoid updating the tag too frequently - only update it at most once per second
        long newTotal = infoTagTracker.incTotalBytesTransmitted(byteCount);
        long now = new Date().getTime();
        // This uses wall-clock time. If the clock moves backwards, the difference is negative and
        // tag writes pause until it catches up.
        if ((lastTotalBytesTransmittedUpdate == -1) || ((now - lastTotalBytesTransmittedUpdate) >= 1000)) {
            lastTotalBytesTransmittedUpdate = now;
            ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Total Bytes Xmit"}), DataType.Int8, newTotal);
        }
    }

    private void incTotalMessagesTransmitted(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex, long messageCount) {
        InfoTagTracker infoTagTracker = getInfoTagTracker(agentName, edgeNodeDescriptor, multiClientIndex);
        String infoTagPrefix = getInfoTagPrefix(agentName, edgeNodeDescriptor, multiClientIndex);
        if ((infoTagTracker == null) || (infoTagPrefix == null)) {
            logger.warn("Failed to increment the 'Total Mesg Xmit' tag for the {} - {}: infoTagTracker={}, infoTagPrefix={}", agentName, edgeNodeDescriptor, infoTagTracker, infoTagPrefix);
            return;
        }

        // Avoid updating the tag too frequently - only update it at most once per second
        long newTotal = infoTagTracker.incTotalMessagesTransmitted(messageCount);
        long now = new Date().getTime();
        // Same throttle as the byte total, using its own timestamp. The two tags can therefore be
        // written on different publishes.
        if ((lastTotalMessagesTransmittedUpdate == -1) || ((now - lastTotalMessagesTransmittedUpdate) >= 1000)) {
            lastTotalMessagesTransmittedUpdate = now;
            ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, StringUtils.join(new String[] {infoTagPrefix, "Total Mesg Xmit"}), DataType.Int8, newTotal);
        }
    }

    //-----------------------------------------------------------------------------------
    //----------  Start Region for Private Helper Methods to AgentTagManager  ------------
    //-----------------------------------------------------------------------------------

    private boolean tagExists(String tagProviderName, String partialTagPath) {
        // Resolves the partial path against the given provider before checking whether the tag
        // exists.
        return TagUtils.tagExists(gatewayContext, tagProviderName, TagPathParser.parseSafe(tagProviderName, partialTagPath));
    }

    /**
     * Returns null if any of the three levels is missing. It runs without the lock on every
     * publish and logs at debug level on each call.
     */
    private InfoTagTracker getInfoTagTracker(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex) {
        // Quick sanity check that the transmitterName is part of the map
        if ( (agentName == null) || (transMap == null) || (!transMap.containsKey(agentName)) ) {
            logger.debug("{}", (transMap == null) ? "The transmitterMap is null" : "The transmitterMap doesn't contain the transmitter name");
            return null;
        }

        // Quick sanity check that we have the edgeNodeDescriptor in the map
        Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> txTagManagerEdgeContextMap = transMap.get(agentName);
        if ( (edgeNodeDescriptor == null) || (!txTagManagerEdgeContextMap.containsKey(edgeNodeDescriptor)) || (!txTagManagerEdgeContextMap.get(edgeNodeDescriptor).containsKey(multiClientIndex)) ) {
            logger.debug("{}", (edgeNodeDescriptor == null) ? "The edgeNodeDescriptor is null" : "The txTagManagerEdgeContextMap doesn't contain the edgeNodeDescriptor");
            return null;
        }

        InfoTagTracker infoTagTracker = txTagManagerEdgeContextMap.get(edgeNodeDescriptor).get(multiClientIndex).getInfoTagTracker();
        logger.debug("Returning getInfoTagTracker={} for agentName={} and edgeNodeDescriptor={}", infoTagTracker, agentName, edgeNodeDescriptor);
        return infoTagTracker;
    }

    /**
     * Follows the same lookup and null rules as getInfoTagTracker, returning the context's info
     * tag prefix instead of its tracker.
     */
    private String getInfoTagPrefix(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Integer multiClientIndex) {
        // Quick sanity check that the transmitterName is part of the map
        if ( (agentName == null) || (transMap == null) || (!transMap.containsKey(agentName)) ) {
            logger.debug("{}", (transMap == null) ? "The transmitterMap is null" : "The transmitterMap doesn't contain the transmitter name");
            return null;
        }

        // Quick sanity check that we have the edgeNodeDescriptor in the map
        Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> txTagManagerEdgeContextMap = transMap.get(agentName);
        if ( (edgeNodeDescriptor == null) || (!txTagManagerEdgeContextMap.containsKey(edgeNodeDescriptor)) || (!txTagManagerEdgeContextMap.get(edgeNodeDescriptor).containsKey(multiClientIndex)) ) {
            logger.debug("{}", (edgeNodeDescriptor == null) ? "The edgeNodeDescriptor is null" : "The txTagManagerEdgeContextMap doesn't contain the edgeNodeDescriptor");
            return null;
        }

        String infoTagPrefix = txTagManagerEdgeContextMap.get(edgeNodeDescriptor).get(multiClientIndex).getInfoTagPrefix();
        logger.debug("Returning getInfoTagPrefix={} for agentName={} and edgeNodeDescriptor={}", infoTagPrefix, agentName, edgeNodeDescriptor);
        return infoTagPrefix;
    }

    /**
     * As an inner class, it reads this manager's transMap directly. It passes the live map without
     * the lock, so updateCounts iterates it while edge nodes may be added or removed.
     */
    private class InfoMetricRunnable implements Runnable {
        private final ModuleStatTracker moduleStatTracker = ModuleStatTracker.getInstance();

        @Override
        public void run() {
            // If updateCounts throws, the scheduled executor suppresses all later runs until
            // startup is called again.
            moduleStatTracker.updateCounts(gatewayContext, managedTagProvider, managedTagProviderName, transMap, TAG_COUNT_PATH_FORMAT, TAGS_PER_SECOND_COUNT_PATH_FORMAT, IN_FLIGHT_PERMITS_FREE_PATH_FORMAT, LOOP_INTERVAL);
        }
    }
}
