/*
 * Holds the transmission module's gateway-wide state in one shared instance that is created
 * lazily: the gateway context, the tag provider, the managers, the resource handlers, the server
 * contexts for each server set, the cert file resources, the history stores and the metric
 * conversions for each transmitter. The static init methods and getInstance create the instance on
 * first use, and the init methods then store their arguments, so every caller reaches the same
 * object. Most members are plain accessors. The real logic filters enabled server contexts, keeps
 * metric conversions ordered by order index and rebuilds them from the metric convert resource
 * handler, and forwards metric updates to module tags through the context and tag provider, so
 * those must be set before any update arrives.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.common.gateway.RedundancyTracker;
import com.valsaria.mqtt.common.gateway.agent.AgentTagManager;
import com.valsaria.mqtt.common.gateway.agent.RefreshManager;
import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.edge.history.HistoryStoreCallback;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionCertFileResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.valsaria.mqtt.transmission.gateway.resource.handler.RecordGeneratorResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionCertFileResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionFilesResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionGeneralResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionHistoryStoreResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterMetricConvertResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.UnsTransmitterResourceHandler;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.MetricDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both callback interfaces so that this one shared object can be handed to code that
 * expects redundancy tracking or name-keyed history store access.
 */
public class TransmissionSettings implements RedundancyTracker, HistoryStoreCallback {
    
    private final static Logger logger = LoggerFactory.getLogger(TransmissionSettings.class.getName());
    
    /**
     * Stays null until the first init method or getInstance call. Creation is a plain null check
     * with no locking, so the first call should happen before concurrent use begins.
     */
    private static TransmissionSettings instance = null;
    private GatewayContext context;
    private MTServerSetsManager serverSetsManager;
    private TargetServersManager targetServersManager;
    private ClientsManager clientsManager;
    private ManagedTagProvider transmissionTagProvider;
    private String transmissionTagProviderName;
    private AgentTagManager agentTagManager;
    
    /**
     * Both flags start true, so the module counts as enabled and active until a setter says
     * otherwise.
     */
    private boolean enabled = true;
    private boolean active = true;
    
    /**
     * Keyed by server set name. A set that was never given an id has no entry, and getPrimaryHost
     * returns null for it.
     */
    private final Map<String, String> primaryHostIdMap = new HashMap<>();
    /**
     * Keyed by server set name. Values are stored as given, including null.
     */
    private Map<String, Boolean> randomizeServerConnectionsMap = new HashMap<>();
    /**
     * Maps each server set name to its contexts in insertion order. addServerContext creates each
     * list together with its first element, so no stored list is empty, and lists are only dropped
     * all at once by clearServerDefinitions.
     */
    private final Map<String, List<ServerContext>> serversMap = new HashMap<>();
    private final Map<String, TransmissionCertFileResource> certFileResourceMap = new HashMap<>();
    /**
     * Keyed by store name only. The id-keyed callback methods never touch this map.
     */
    private final Map<String, IHistoryStore> historyStoresMap = new HashMap<>();
    
    private boolean bedEnabled = false;
    
    private TransmissionCertFileResourceHandler certFileResourceHandler;
    private TransmissionGeneralResourceHandler generalResourceHandler;
    private TransmissionHistoryStoreResourceHandler historyStoreResourceHandler;
    private TransmissionServerResourceHandler serverResourceHandler;
    private TransmissionServerSetResourceHandler serverSetResourceHandler;
    private TransmitterResourceHandler transmitterResourceHandler;
    private UnsTransmitterResourceHandler unsTransmitterResourceHandler;
    private TransmissionFilesResourceHandler transmissionFilesResourceHandler;
    private RecordGeneratorResourceHandler recordGeneratorResourceHandler;
    private TransmitterMetricConvertResourceHandler metricConvertResourceHandler;
    
    //Audit Profile
    private AuditProfile auditProfile;
    
    //Redundancy Transition Active Delay
    private long redundancyTransitionActiveDelay;
    
    //Refresh and pass records to agents
    private final RefreshManager refreshManager = RefreshManager.getInstance();

    /**
     * Private, so the only instance is the one created by the static methods below.
     */
    private TransmissionSettings() {

    }
    
    /**
     * Creates the shared instance if needed and then stores the context. Calling it again replaces
     * the earlier context.
     */
    public static void initContext(GatewayContext context) {
        if (instance == null) {
            instance = new TransmissionSettings();
        }
        instance.setContext(context);
    }
    
    /**
     * Stores the managed provider and its name together; onMetricUpdate passes both to
     * ModuleTagUtils on every update.
     */
    public static void initTagProvider(ManagedTagProvider transmissionTagProvider, String transmissionTagProviderName) {
        if (instance == null) {
            instance = new TransmissionSettings();
        }
        instance.setTransmissionTagProvider(transmissionTagProvider);
        instance.setTransmissionTagProviderName(transmissionTagProviderName);
    }
    
    /**
     * This overload sets only the agent tag manager and leaves the managed provider and its name
     * as they were.
     */
    public static void initTagProvider(AgentTagManager agentTagManager) {
        if (instance == null) {
            instance = new TransmissionSettings();
        }
        instance.setAgentTagManager(agentTagManager);
    }

    /**
     * Returns the same object the init methods fill in. If it runs before them, the context,
     * provider and managers are still null.
     */
    public static TransmissionSettings getInstance() {
        if (instance == null) {
            instance = new TransmissionSettings();
        }
        return instance;
    }

    //Gateway Context
    public GatewayContext getContext() {
        return context;
    }

    public void setContext(GatewayContext context) {
        this.context = context;
    }

    //Server Sets Manager
    public MTServerSetsManager getServerSetsManager() {
        return serverSetsManager;
    }

    public void setServerSetsManager(MTServerSetsManager serverSetsManager) {
        this.serverSetsManager = serverSetsManager;
    }

    //Module Id
    public String getModuleId() {
        return "com.valsaria.mqtt.transmission.gateway";
    }

    //TargetServersManager
    public TargetServersManager getTargetServersManager() {
        return targetServersManager;
    }

    public void setTargetServersManager(TargetServersManager targetServersManager) {
        this.targetServersManager = targetServersManager;
    }

    //ClientsManager
    public ClientsManager getClientsManager() {
        return clientsManager;
    }

    public void setClientsManager(ClientsManager clientsManager) {
        this.clientsManager = clientsManager;
    }
    
    //Managed Tag Provider
    public ManagedTagProvider getManagedTagProvider() {
        return transmissionTagProvider;
    }

    public void setTransmissionTagProvider(ManagedTagProvider transmissionTagProvider) {
        this.transmissionTagProvider = transmissionTagProvider;
    }
    
    //Transmission Tag Provider Name
    public String getTransmissionTagProviderName() {
        return transmissionTagProviderName;
    }
    
    public void setTransmissionTagProviderName(String transmissionTagProviderName) {
        this.transmissionTagProviderName = transmissionTagProviderName;
    }
    
    //Agent Tag Manager
    public AgentTagManager getAgentTagManager() {
        return agentTagManager;
    }
    
    public void setAgentTagManager(AgentTagManager agentTagManager) {
        this.agentTagManager = agentTagManager;
    }

    //Server Definitions
    public boolean hasServerDefinitions() {
        // Because every list is created together with its first context, a true result means at
        // least one context is stored.
        return !serversMap.isEmpty();
    }
    
    public List<ServerContext> getServerDefinitions(String serverSetName) {
        // Returns the stored list itself rather than a copy, so the caller's changes show up in
        // serversMap. An unknown set name returns null rather than an empty list.
        return serversMap.get(serverSetName);
    }
    
    /**
     * Filters a copy of the stored list: null contexts, contexts without a definition, and contexts
     * whose MQTT connection is disabled are left out of the returned list, while serversMap keeps
     * them. An unknown set yields an immutable empty list.
     */
    public List<ServerContext> getEnabledServerDefinitions(String serverSetName) {
        if(serversMap.containsKey(serverSetName)) {
            List<ServerContext> serverContexts = new ArrayList<>(serversMap.get(serverSetName));
            Iterator<ServerContext> it = serverContexts.iterator();
            while(it.hasNext()) {
                ServerContext serverContext = it.next();
                // Example: a set stored as [A enabled, B with null definition, C with connection
                // disabled] comes back as [A], while the stored list keeps all three.
                if(serverContext == null || serverContext.getDefinition() == null || !serverContext.getDefinition().isMqttServerConnectionEnabled()) {
                    it.remove();
                }
            }
            return serverContexts;
        }
        return Collections.emptyList();
    }
    
    public List<ServerContext> getAllServerDefinitions() {
        List<ServerContext> result = new ArrayList<>();
        // Sets are visited in HashMap key order, which is not defined. Contexts stay in insertion
        // order within a set, but the order of sets can vary.
        for (String setName : serversMap.keySet()) {
            result.addAll(serversMap.get(setName));
        }
        return result;
    }
    
    public void clearServerDefinitions() {
        // Removes every set at once, after which hasServerDefinitions returns false and
        // getEnabledServerDefinitions returns an empty list for any name.
        serversMap.clear();
    }
    
    public void addServerContext(String serverSetName, ServerContext serverContext) {
        // A null context is logged at debug level and dropped, so this path never stores a null or
        // creates an empty list for the set.
        if(serverContext == null) {
            logger.debug("Not adding null ServerContext to Set={}", serverSetName);
            return;
        }
        // The list for a set name is created the first time a context is added under that name.
        if(!serversMap.containsKey(serverSetName)) {
            serversMap.put(serverSetName, new ArrayList<>());
        }
        serversMap.get(serverSetName).add(serverContext);
    }
    
    public Map<String, List<ServerContext>> getServersMap() {
        // A read-only view, not a copy. Later changes to serversMap show through it, and the lists
        // inside are the stored lists, so they can still be changed.
        return Collections.unmodifiableMap(serversMap);
    }
    
    //Cert File Resources
    public boolean hasCertFileResource(String certFileResourceName) {
        return certFileResourceMap.containsKey(certFileResourceName);
    }
    
    public TransmissionCertFileResource getCertFileResource(String certFileResourceName) {
        // A null name returns null without a lookup. Any other unknown name also returns null from
        // the HashMap.
        return certFileResourceName != null ? certFileResourceMap.get(certFileResourceName) : null;
    }
    
    public void addCertFileResource(String certFileResourceName, TransmissionCertFileResource certFileResource) {
        // Adding under an existing name replaces the earlier resource.
        certFileResourceMap.put(certFileResourceName, certFileResource);
    }
    
    public TransmissionCertFileResource removeCertFileResource(String certFileResourceName) {
        // Returns the removed resource, or null if the name was absent.
        return certFileResourceMap.remove(certFileResourceName);
    }

    //Transmission Enabled
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    //Transmission Role
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    //Primary Host Id
    public String getPrimaryHost(String setName) {
        return primaryHostIdMap.get(setName);
    }

    public void setPrimaryHostId(String setName, String primaryHostId) {
    	primaryHostIdMap.put(setName, primaryHostId);
    }

    //Randomize Server Connections
    public boolean isRandomizeServerConnections(String setName) {
        // A non-null value must have been stored for the set first, because the stored Boolean is
        // unboxed to the primitive return type.
        return randomizeServerConnectionsMap.get(setName);
    }

    public void setRandomizeServerConnections(String setName, Boolean randomizeServerConnections) {
        randomizeServerConnectionsMap.put(setName, randomizeServerConnections);
    }

    //BED Enabled
    public boolean isBedEnabled() {
        return bedEnabled;
    }

    public void setBedEnabled(boolean bedEnabled) {
        this.bedEnabled = bedEnabled;
    }

    //AuditProfile
    public AuditProfile getAuditProfile() {
        return auditProfile;
    }

    public void setAuditProfile(AuditProfile auditProfile) {
        this.auditProfile = auditProfile;
    }

    // RefreshManager
    public RefreshManager getRefreshManager() {
        return refreshManager;
    }

    public long getRedundancyTransitionActiveDelay() {
        // Holds whatever was last set and starts at 0. This class does no conversion or validation
        // of the value.
        return redundancyTransitionActiveDelay;
    }

    public void setRedundancyTransitionActiveDelay(long redundancyTransitionActiveDelay) {
        this.redundancyTransitionActiveDelay = redundancyTransitionActiveDelay;
    }

    //Transmitter Metric Conversions
    private final Map<String, TreeMap<Integer, NamespaceConvertResource>> masterCharacterConversionMap = new ConcurrentHashMap<String, TreeMap<Integer, NamespaceConvertResource>>();
    /**
     * The map declared above keeps, for each transmitter name, its conversions in a TreeMap keyed
     * by order index. This map points each convert resource name back to its transmitter. Both
     * outer maps are concurrent; the inner TreeMaps are not.
     */
    private final Map<String, String> convertResourceToTransmitter = new ConcurrentHashMap<String, String>();
    
    public Map<Integer, NamespaceConvertResource> getTransmitterMetricConversions(String transmitterName) {
        // Returns the live TreeMap, which iterates in ascending order index. An unknown
        // transmitter gets an immutable empty map.
        Map<Integer, NamespaceConvertResource> characterConversionMap = masterCharacterConversionMap.get(transmitterName);
        if(characterConversionMap != null) {
            logger.debug("Getting Transmitter Metric Conversions for {}: {}", transmitterName, characterConversionMap);
            return characterConversionMap;
        }
        logger.debug("Getting Transmitter Metric Conversions for {}: Empty", transmitterName);
        return Collections.emptyMap();
    }
    
    public void addTransmitterMetricConversion(String transmitterName, String metricConvertName, NamespaceConvertResource transmitterMetricConvertResource) {
        //Conversions are kept sorted by their order index
        TreeMap<Integer, NamespaceConvertResource> characterConversionMap = masterCharacterConversionMap.computeIfAbsent(transmitterName, k -> new TreeMap<Integer, NamespaceConvertResource>());
        // Logs the source and replacement of the resource being added, not its order index.
        logger.debug("Adding Transmitter Metric Conversions for {}: {} -> {}", 
                new Object[] { transmitterName, transmitterMetricConvertResource.source(), transmitterMetricConvertResource.replacement() });
        // Example: adding order indexes 5 and then 2 for one transmitter iterates as 2, 5. A later
        // resource with an index already present replaces the earlier one in the TreeMap, while
        // both resource names stay in the reverse map.
        characterConversionMap.put(transmitterMetricConvertResource.orderIndex(), transmitterMetricConvertResource);
        convertResourceToTransmitter.put(metricConvertName, transmitterName);
    }
    
    public void removeTransmitterMetricConversions(String transmitterName) {
        logger.debug("Removing all Transmitter Metric Conversions for {}", transmitterName);
        // Drops the transmitter's whole TreeMap, so any map handed out earlier by
        // getTransmitterMetricConversions is no longer the stored one.
        masterCharacterConversionMap.remove(transmitterName);
        // Removing through values() deletes the whole entry, so every resource name that points at
        // this transmitter leaves the reverse index.
        convertResourceToTransmitter.values().removeIf(value -> value.equals(transmitterName));
    }
    
    public String getTransmitterNameForConvertResource(String metricConvertName) {
        // Null for a resource name that was never added or whose transmitter's conversions were
        // removed.
        return convertResourceToTransmitter.get(metricConvertName);
    }
    
    /**
     * Rebuilds a transmitter's conversions in two steps: it removes them all, then re-adds the
     * matching records. Between the steps, readers see no conversions for that transmitter.
     */
    public void refreshTransmitterMetricConvertRecordsForTransmitter(String transmitterName) {
        logger.debug("Refreshing Transmitter Metric Conversion Records for Transmitter ID={}", transmitterName);
        
        //Clear out entries from old records for given transmitter
        removeTransmitterMetricConversions(transmitterName);
    
        //Reload the Transmitter Metric Converts from the Resource Records
        List<DecodedResource<TransmitterMetricConvertResource>> transmitterMetricConvertResources = getTransmitterMetricConvertRecords();
        // When the handler returns null, the removal above has already run, so the transmitter is
        // left with no conversions and only a warning is logged.
        if(transmitterMetricConvertResources != null) {
            //Add the Transmit Metric Converts that belong to the given transmitter
            for(DecodedResource<TransmitterMetricConvertResource> transmitterMetricConvertResource : transmitterMetricConvertResources) {
                // Only records whose transmitter field exactly equals the given name are added.
                // Records for other transmitters are skipped and their entries stay as they were.
                if(transmitterMetricConvertResource.config().transmitter().equals(transmitterName)) {
                    addTransmitterMetricConversion(transmitterName, transmitterMetricConvertResource.name(), transmitterMetricConvertResource.config());
                }
            }
        } else {           
            logger.warn("No Transmitter Metric convert records for Transmitter ID={}", transmitterName);
        }
    }
    
    /**
     * Reads from the handler set through setMetricConvertResourceHandler, which must be set before
     * any refresh runs.
     */
    private List<DecodedResource<TransmitterMetricConvertResource>> getTransmitterMetricConvertRecords() {
        //Get Transmitter Metric Convert Records. 
        return this.metricConvertResourceHandler.getResources();
    }
    
    // History Store
    @Override
    public boolean hasHistoryStore(Long historyStoreId) {
        // Each of the four id-keyed store methods throws UnsupportedOperationException. Only the
        // name-keyed methods below give access to stores.
        throw new UnsupportedOperationException();
    }

    @Override
    public IHistoryStore getHistoryStore(Long historyStoreId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addHistoryStore(long id, IHistoryStore historyStore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IHistoryStore removeHistoryStore(long id) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean hasHistoryStore(String name) {
        return historyStoresMap.containsKey(name);
    }
    
    @Override
    public Optional<IHistoryStore> getHistoryStore(String name) {
        // An absent name yields an empty Optional instead of null.
        return Optional.ofNullable(historyStoresMap.get(name));
    }
    
    @Override
    public void addHistoryStore(String name, IHistoryStore historyStore) {
        // Adding under an existing name replaces the earlier store.
        historyStoresMap.put(name, historyStore);
    }
    
    @Override
    public Optional<IHistoryStore> removeHistoryStore(String name) {
        // The Optional holds the removed store, or is empty if the name was absent.
        return Optional.ofNullable(historyStoresMap.remove(name));
    }
    
    /**
     * Update the module's "Metrics" subtree to reflect current states of fields.
     *
     * @param path The path leading to the metric
     * @param metricDataType The value type of the metric
     * @param value The value of the metric
     */
    public void onMetricUpdate(String path, MetricDataType metricDataType, Object value) {
        // A null value is logged as the text "null", so the trace call never dereferences it.
        logger.trace("Updating {} with {}", path, value == null ? "null" : value.toString());
        // The Tahu data type is mapped to an Ignition type by SparkplugUtils, with null as its
        // second argument. The context, provider and provider name all come from the shared state
        // and should be set before updates arrive.
        ModuleTagUtils.updateModuleTagValue(getContext(), getManagedTagProvider(), getTransmissionTagProviderName(), path, SparkplugUtils.toIgnitionDataType(metricDataType, null), value);
    }
    
    /**
     * Update the module's "Metrics" subtree to reflect current states of fields.
     *
     * @param path The path leading to the metric
     * @param metricDataType The value type of the metric
     * @param value The value of the metric
     * @param documentation A description of metric
     * @param engUnit The engineering units of the metric
     */
    public void onMetricUpdate(String path, MetricDataType metricDataType, Object value, String documentation, String engUnit) {
        logger.trace("Updating {} with {}", path, value == null ? "null" : value.toString());
        // Same as the overload above, but it also passes the documentation and engineering unit
        // through to the module tag.
        ModuleTagUtils.updateModuleTagValue(getContext(), getManagedTagProvider(), getTransmissionTagProviderName(), path, SparkplugUtils.toIgnitionDataType(metricDataType, null), value, documentation, engUnit);
    }
    
    /**
     * Message size updates are not tracked.
     *
     * @param size The size of the message in bytes
     */
    public void onMessageUpdate(int size) {
        
    }
    
    public void removeMetric(String path) {
        // Calls the provider stored through initTagProvider, so that provider must be set before a
        // metric is removed.
        this.transmissionTagProvider.removeTag(path);
    }

    //Resource Handlers
    public TransmissionCertFileResourceHandler getCertFileResourceHandler() {
        return certFileResourceHandler;
    }

    public void setCertFileResourceHandler(TransmissionCertFileResourceHandler certFileResourceHandler) {
        this.certFileResourceHandler = certFileResourceHandler;
    }
    
    public TransmissionGeneralResourceHandler getGeneralResourceHandler() {
        return generalResourceHandler;
    }

    public void setGeneralResourceHandler(TransmissionGeneralResourceHandler generalResourceHandler) {
        this.generalResourceHandler = generalResourceHandler;
    }
    
    public TransmissionHistoryStoreResourceHandler getHistoryStoreResourceHandler() {
        return historyStoreResourceHandler;
    }

    public void setHistoryStoreResourceHandler(TransmissionHistoryStoreResourceHandler historyStoreResourceHandler) {
        this.historyStoreResourceHandler = historyStoreResourceHandler;
    }

    public TransmissionServerResourceHandler getServerResourceHandler() {
        return serverResourceHandler;
    }

    public void setServerResourceHandler(TransmissionServerResourceHandler serverResourceHandler) {
        this.serverResourceHandler = serverResourceHandler;
    }

    public TransmissionServerSetResourceHandler getServerSetResourceHandler() {
        return serverSetResourceHandler;
    }

    public void setServerSetResourceHandler(TransmissionServerSetResourceHandler serverSetResourceHandler) {
        this.serverSetResourceHandler = serverSetResourceHandler;
    }

    public TransmitterResourceHandler getTransmitterResourceHandler() {
        return transmitterResourceHandler;
    }

    public void setTransmitterResourceHandler(TransmitterResourceHandler transmitterResourceHandler) {
        this.transmitterResourceHandler = transmitterResourceHandler;
    }
    
    public UnsTransmitterResourceHandler getUnsTransmitterResourceHandler() {
        return unsTransmitterResourceHandler;
    }

    public void setUnsTransmitterResourceHandler(UnsTransmitterResourceHandler unsTransmitterResourceHandler) {
        this.unsTransmitterResourceHandler = unsTransmitterResourceHandler;
    }

    public TransmissionFilesResourceHandler getFilesResourceHandler() {
        return this.transmissionFilesResourceHandler;
    }

    public void setFilesResourceHandler(TransmissionFilesResourceHandler transmissionFilesResourceHandler) {
        this.transmissionFilesResourceHandler = transmissionFilesResourceHandler;
    }
    
    /**
     * This is the handler whose resources refreshTransmitterMetricConvertRecordsForTransmitter
     * reloads.
     */
    public TransmitterMetricConvertResourceHandler getMetricConvertResourceHandler() {
        return this.metricConvertResourceHandler;
    }
    
    public void setMetricConvertResourceHandler(TransmitterMetricConvertResourceHandler metricConvertResourceHandler) {
        this.metricConvertResourceHandler = metricConvertResourceHandler;
    }
    
    public RecordGeneratorResourceHandler getRecordGeneratorResourceHandler() {
        return recordGeneratorResourceHandler;
    }
    
    public void setRecordGeneratorResourceHandler(RecordGeneratorResourceHandler handler) {
        this.recordGeneratorResourceHandler = handler;
    }
}
