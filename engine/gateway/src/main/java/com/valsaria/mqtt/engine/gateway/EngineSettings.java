/*
 * Holds the engine's configuration in one lazily created, process-wide instance, reached through
 * getInstance or the static init methods, which create it if needed. Most members store a value
 * for other engine code to read. setLatchTagMaps and setPrimaryHostControlTagList are the
 * exception: they parse ';'-separated definition strings into the maps and list this object holds.
 * setLatchTagMaps also pushes the parsed latch maps onto live Sparkplug edge nodes and devices
 * through the EdgeNodeManager, so initEdgeNodeManager must run before latch tags are set.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.common.util.PropertyMatcher;
import com.valsaria.mqtt.engine.gateway.model.CustomProperties;
import com.valsaria.mqtt.common.model.PrimaryHostControlTag;
import com.valsaria.mqtt.engine.gateway.record.BasicFileAttributesPolicyEnum;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.valsaria.mqtt.engine.gateway.record.FileHostTypeEnum;
import com.valsaria.mqtt.engine.gateway.record.FilePolicy;
import com.valsaria.mqtt.engine.gateway.record.FileStoringPolicyEnum;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This object is used to set and store the simple configuration settings of the Engine.
 */
public class EngineSettings {
    private static Logger logger = LoggerFactory.getLogger(EngineSettings.class.getName());

    /**
     * Created on the first call to getInstance or initTagProvider and never cleared by this class,
     * so every caller shares the same settings.
     */
    private static EngineSettings instance = null;

    private GatewayContext context;

    private ManagedTagProvider managedTagProvider;
    private String managedTagProviderName;
    private boolean primaryHostEnabled;
    private String primaryHostId;
    /**
     * Defaults to 2 until setLatencyCheckPeriod is called.
     */
    private int latencyCheckPeriod = 2;
    private FilePolicy filePolicy;
    private FileHostTypeEnum fileHostType;
    private String baseFileDirectory;
    private boolean addTopicTokens;
    private FileStoringPolicyEnum fileStoringPolicy;
    private BasicFileAttributesPolicyEnum basicFileAttrPolicy;
    private boolean enableLatching;
    private long latchTimeout;
    private PropertyMatcher propertyMatcher;
    private boolean enablePrimaryHostSubsubscriptions;
    private boolean validateNewerMetricTimestamps;
    private CustomProperties customProperties;
    private Set<String> filteredInfoTags;
    /**
     * Certificate file records keyed by record id; hasCertFileRecords reports whether this map is
     * non-empty.
     */
    private Map<Long, EngineCertFileRecord> certFileRecordMap = new HashMap<>();
    /**
     * Maps each trigger tag path, as written in the latch definition, to its latch tag path under
     * "Engine Info/Latches/".
     */
    private Map<String, String> latchTagMap = new HashMap<>();
    /**
     * Keys are "group/edge" for edge node metrics or "group/edge/device" for device metrics. Each
     * inner map goes from metric name to latch tag path and is handed by reference to the matching
     * edge node or device.
     */
    private Map<String, HashMap<String, String>> sparkplugLatchTagMap = new HashMap<>();
    /**
     * Emptied and refilled on each call to setPrimaryHostControlTagList.
     */
    private ArrayList<PrimaryHostControlTag> primaryHostControlTags = new ArrayList<>();
    private boolean blockTagPropertyChanges = false;
    private SequenceReorderManager sequenceReorderManager;

    private EngineServersSettings engineServersSettings;
    private EngineClientsMonitor engineClientsMonitor;

    private LicenseStateAccessor licenseStateAccessor;

    private EdgeNodeManager edgeNodeManager;

    private EngineSettings() {
    }

    /**
     * Goes through getInstance, so a context can be set before any other init call.
     */
    public static void initContext(GatewayContext context) {
        getInstance().setContext(context);
    }

    /**
     * Creates the instance itself if needed, as getInstance does, so call order among the init
     * methods does not matter for creation.
     */
    public static void initTagProvider(ManagedTagProvider mqttTagProvider, String name) {
        if (instance == null) {
            instance = new EngineSettings();
        }

        instance.setManagedTagProvider(mqttTagProvider, name);
    }

    public static void initEdgeNodeManager(EdgeNodeManager edgeNodeManager) {
        getInstance().setEdgeNodeManager(edgeNodeManager);
    }

    public static EngineSettings getInstance() {
        if (instance == null) {
            instance = new EngineSettings();
        }

        return instance;
    }

    public GatewayContext getContext() {
        return context;
    }

    public void setContext(GatewayContext context) {
        this.context = context;
    }

    public ManagedTagProvider getManagedTagProvider() {
        return this.managedTagProvider;
    }

    public String getManagedTagProviderName() {
        return this.managedTagProviderName;
    }

    public void setManagedTagProvider(ManagedTagProvider managedTagProvider, String name) {
        this.managedTagProvider = managedTagProvider;
        this.managedTagProviderName = name;
    }

    public EdgeNodeManager getEdgeNodeManager() {
        return edgeNodeManager;
    }

    public void setEdgeNodeManager(EdgeNodeManager edgeNodeManager) {
        this.edgeNodeManager = edgeNodeManager;
    }

    public void setPrimaryHostEnabled(boolean primaryHostEnabled) {
        this.primaryHostEnabled = primaryHostEnabled;
    }

    /**
     * Returns null whenever primary host is disabled, even if an id has been stored, so callers
     * can treat null as "no primary host".
     */
    public String getPrimaryHostId() {
        if (primaryHostEnabled) {
            return primaryHostId;
        }

        return null;
    }

    public void setPrimaryHostId(String primaryHostId) {
        this.primaryHostId = primaryHostId;
    }

    public int getLatencyCheckPeriod() {
        return latencyCheckPeriod;
    }

    public void setLatencyCheckPeriod(int latencyCheckPeriod) {
        this.latencyCheckPeriod = latencyCheckPeriod;
    }

    public EngineServersSettings getEngineServersSettings() {
        return engineServersSettings;
    }

    public void setEngineServersSettings(EngineServersSettings engineServersSettings) {
        this.engineServersSettings = engineServersSettings;
    }

    public EngineClientsMonitor getEngineClientsMonitor() {
        return engineClientsMonitor;
    }

    public void setEngineClientsMonitor(EngineClientsMonitor engineClientsMonitor) {
        this.engineClientsMonitor = engineClientsMonitor;
    }

    public LicenseStateAccessor getLicenseStateAccessor() {
        return licenseStateAccessor;
    }

    public void setLicenseStateAccessor(LicenseStateAccessor licenseStateAccessor) {
        this.licenseStateAccessor = licenseStateAccessor;
    }

    public FilePolicy getFilePolicy() {
        return filePolicy;
    }

    protected void setFilePolicy(FilePolicy filePolicy) {
        this.filePolicy = filePolicy;
    }

    public FileHostTypeEnum getFileHostType() {
        return fileHostType;
    }

    public void setFileHostType(FileHostTypeEnum fileHostType) {
        this.fileHostType = fileHostType;
    }

    public String getBaseFileDirectory() {
        return baseFileDirectory;
    }

    protected void setBaseFileDirectory(String baseFileDirectory) {
        this.baseFileDirectory = baseFileDirectory;
    }

    public boolean isAddTopicTokens() {
        return addTopicTokens;
    }

    public void setAddTopicTokens(boolean addTopicTokens) {
        this.addTopicTokens = addTopicTokens;
    }

    public FileStoringPolicyEnum getFileStoringPolicy() {
        return fileStoringPolicy;
    }

    protected void setFileStoringPolicy(FileStoringPolicyEnum fileStoringPolicy) {
        this.fileStoringPolicy = fileStoringPolicy;
    }

    public BasicFileAttributesPolicyEnum getBasicFileAttrPolicy() {
        return basicFileAttrPolicy;
    }

    protected void setBasicFileAttrPolicy(BasicFileAttributesPolicyEnum basicFileAttrPolicy) {
        this.basicFileAttrPolicy = basicFileAttrPolicy;
    }

    public boolean isBlockTagPropertyChanges() {
        return blockTagPropertyChanges;
    }

    protected void setBlockTagPropertyChanges(boolean blockTagPropertyChanges) {
        this.blockTagPropertyChanges = blockTagPropertyChanges;
    }

    public boolean isEnableLatching() {
        return enableLatching;
    }

    public void setEnableLatching(boolean enableLatching) {
        this.enableLatching = enableLatching;
    }

    public long getLatchTimeout() {
        return latchTimeout;
    }

    public void setLatchTimeout(long latchTimeout) {
        this.latchTimeout = latchTimeout;
    }

    public PropertyMatcher getPropertyMatcher() {
        return propertyMatcher;
    }

    /**
     * Stores the parsed matcher rather than the string; how an empty or bad filter is handled is
     * up to PropertyMatcher.parseOrDefault.
     */
    public void setPropertyMatcher(String filterString) {
        this.propertyMatcher = PropertyMatcher.parseOrDefault(filterString);
    }

    public boolean getEnablePrimaryHostSubscriptions() {
        return enablePrimaryHostSubsubscriptions;
    }

    public void setEnablePrimaryHostSubscriptions(boolean enableSubscriptions) {
        this.enablePrimaryHostSubsubscriptions = enableSubscriptions;
    }

    /**
     * Reordering has no flag of its own: setting a SequenceReorderManager turns it on, and setting
     * null turns it off.
     */
    public boolean isEnableSequenceReordering() {
        return sequenceReorderManager != null;
    }

    public SequenceReorderManager getSequenceReorderManager() {
        return sequenceReorderManager;
    }

    public void setSequenceReorderManager(SequenceReorderManager sequenceReorderManager) {
        this.sequenceReorderManager = sequenceReorderManager;
    }

    public boolean getMetricTimestampValidation() {
        return validateNewerMetricTimestamps;
    }

    public void setMetricTimestampValidation(boolean validateNewerMetricTimestamps) {
        this.validateNewerMetricTimestamps = validateNewerMetricTimestamps;
    }

    public CustomProperties getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(CustomProperties customProperties) {
        this.customProperties = customProperties;
    }

    public boolean hasCertFileRecords() {
        return !certFileRecordMap.isEmpty();
    }

    public boolean hasCertFileRecord(Long certFileRecordId) {
        return certFileRecordMap.containsKey(certFileRecordId);
    }

    public EngineCertFileRecord getCertFileRecord(Long certFileRecordId) {
        // A null id returns null without touching the map.
        return certFileRecordId != null ? certFileRecordMap.get(certFileRecordId) : null;
    }

    public void addCertFileRecord(Long certFileRecordId, EngineCertFileRecord certFileRecord) {
        certFileRecordMap.put(certFileRecordId, certFileRecord);
    }

    public EngineCertFileRecord removeCertFileRecord(Long certFileRecordId) {
        return certFileRecordMap.remove(certFileRecordId);
    }

    /**
     * Returns the live map, not a copy, so a later setLatchTagMaps call clears what callers hold.
     */
    public Map<String, String> getLatchTags() {
        return latchTagMap;
    }

    /**
     * An unknown id gets a fresh empty map that is not stored, so entries put into it are lost.
     */
    public Map<String, String> getSparkplugLatchTags(String completeEdgeOrDeviceId) {
        if (sparkplugLatchTagMap.containsKey(completeEdgeOrDeviceId)) {
            return sparkplugLatchTagMap.get(completeEdgeOrDeviceId);
        }

        return new HashMap<>();
    }

    /**
     * Returns the current map object; setLatchTagMaps replaces it with a new one, so references
     * taken earlier keep the old definitions.
     */
    public Map<String, HashMap<String, String>> getSparkplugLatchTags() {
        return sparkplugLatchTagMap;
    }

    /**
     * Runs in three steps: clear the plain latch map, detach latch maps from live nodes and
     * devices named by the old keys, then parse the new string. For "G/E/M1,L1;G/E/D/F/M2,L2",
     * latchTagMap gets G/E/M1 -> Engine Info/Latches/L1 and G/E/D/F/M2 -> Engine Info/Latches/L2.
     * sparkplugLatchTagMap gets "G/E" -> {M1 -> Engine Info/Latches/L1} and "G/E/D" -> {F/M2 ->
     * Engine Info/Latches/L2}.
     */
    public void setLatchTagMaps(String commaSeparatedLatchTagList) {
        // Clear the latch tag map
        this.latchTagMap.clear();

        // Needs edgeNodeManager set through initEdgeNodeManager; if it is null, this throws
        // NullPointerException after latchTagMap has already been cleared.
        final EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> edgeNodeAccessor =
                edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class);

        //Remove the latch definitions from the existing Sparkplug Edge Nodes and Devices if applicable
        sparkplugLatchTagMap.entrySet().stream().forEach(latchDefinition -> {
            String simpleId = latchDefinition.getKey();
            // The number of key segments tells which kind of target the key names: two for an edge
            // node, three for a device.
            String[] splitSimpleId = simpleId.split("/");
            // Check if edge node
            if (splitSimpleId.length == 2) {
                SparkplugEdgeNode edgeNode = edgeNodeAccessor.getEdgeNode(simpleId);
                if (edgeNode != null) {
                    logger.trace("Removing edge node {} to clear latch definitions", simpleId);
                    edgeNode.setLatchTags(null);
                } else {
                    logger.trace("Not removing edge node {} to clear latch definitions", simpleId);
                }
            } else if (splitSimpleId.length == 3) {
                // Rebuilds "group/edge" from the device key so the parent edge node can be looked
                // up.
                String simpleEdgeId = StringUtils.join(new String[] { splitSimpleId[0], "/", splitSimpleId[1] });
                String deviceId = splitSimpleId[2];
                SparkplugEdgeNode edgeNode = edgeNodeAccessor.getEdgeNode(simpleEdgeId);
                if (edgeNode != null && edgeNode.getDevice(deviceId) != null) {
                    logger.trace("Removing device {} to clear latch definitions", latchDefinition);
                    edgeNode.getDevice(deviceId).setLatchTags(null);
                } else {
                    logger.trace("Not removing device {} to clear latch definitions", simpleId);
                }
            } else {
                // Keys with any other segment count cannot be matched to a node and are only
                // logged.
                logger.error("Failed to remove latchDefinition: {}", latchDefinition);
            }
        });

        // Replaced rather than cleared, so inner maps still held by nodes that were not found
        // above keep their old contents.
        sparkplugLatchTagMap = new HashMap<>();

        // With null or empty input, both maps stay empty and any nodes found above are left with
        // no latch tags.
        if (commaSeparatedLatchTagList == null || commaSeparatedLatchTagList.isEmpty()) {
            return;
        }

        // Definitions are separated by ';' and fields by ','. An entry without a comma or without a
        // trigger tag is skipped.
        String[] splitLatchDefinitions = commaSeparatedLatchTagList.trim().split(";");
        // Empty segments, such as from ";;" or a leading ';', are skipped.
        for (String latchDefinition : splitLatchDefinitions) {
            if (latchDefinition == null || latchDefinition.isEmpty()) {
                continue;
            }

            String[] splitLatchDefinition = latchDefinition.trim().split(",");

            // A definition is used only if it has a non-empty trigger and at least a second field;
            // any fields after the second are ignored.
            String triggerTag = splitLatchDefinition[0].trim();
            if (triggerTag == null || triggerTag.isEmpty() || splitLatchDefinition.length < 2) {
                continue;
            }

            // The latch tag path is the second field, trimmed, placed under "Engine
            // Info/Latches/".
            String latchTag = StringUtils.join(new String[] { "Engine Info/Latches/", splitLatchDefinition[1].trim() });

            // Store regular tag latches
            latchTagMap.put(triggerTag, latchTag);

            // Every valid entry is already in latchTagMap at this point, including those that fail
            // the Sparkplug path checks below.
            String[] splitTagPath = triggerTag.trim().split("/");

            // Check if edge node specific
            if (splitTagPath.length == 3) {
                String simpleEdgeNodeId = StringUtils.join(new String[] { splitTagPath[0], "/", splitTagPath[1] });
                // computeIfAbsent lets several metrics on the same edge node share one inner map,
                // and that same map is passed to the node each time, so it builds up across
                // entries.
                HashMap<String, String> hashMap = sparkplugLatchTagMap.computeIfAbsent(simpleEdgeNodeId, k -> new HashMap<>());
                hashMap.put(splitTagPath[2].trim(), latchTag);

                // Update the associated edge node
                SparkplugEdgeNode edgeNode = edgeNodeAccessor.getEdgeNode(simpleEdgeNodeId);
                if (edgeNode != null) {
                    edgeNode.setLatchTags(hashMap);
                }
            } else if (splitTagPath.length > 3) {
                String simpleEdgeNodeId = StringUtils.join(new String[] { splitTagPath[0], "/", splitTagPath[1] });
                String simpleDeviceId = StringUtils.join(new String[] { simpleEdgeNodeId, "/", splitTagPath[2] });
                String deviceId = splitTagPath[2];
                HashMap<String, String> hashMap = sparkplugLatchTagMap.computeIfAbsent(simpleDeviceId, k -> new HashMap<>());
                // A limit of 4 keeps slashes inside the metric name in the last element.
                String[] metricName = triggerTag.split("/", 4);
                hashMap.put(metricName[3].trim(), latchTag);

                // Update the associated device
                SparkplugEdgeNode edgeNode = edgeNodeAccessor.getEdgeNode(simpleEdgeNodeId);
                // If the edge node or device does not exist yet, the map is only kept here;
                // nothing in this method pushes it to the device later.
                if (edgeNode != null && edgeNode.getDevice(deviceId) != null) {
                    edgeNode.getDevice(deviceId).setLatchTags(hashMap);
                }
            } else {
                // Paths with one or two segments stay only in the plain latchTagMap.
                logger.debug("Failed to parse the latch tag list on latch definition {}. Not adding as a Sparkplug Latch Tag", latchDefinition);
                continue;
            }
        }
    }

    public ArrayList<PrimaryHostControlTag> getPrimaryHostControlTagList() {
        return primaryHostControlTags;
    }

    /**
     * Each non-empty ';'-separated entry must be "path,type,value" with no trimming. An entry with
     * fewer than three fields throws ArrayIndexOutOfBoundsException, leaving the list with only
     * the entries parsed before it.
     */
    public void setPrimaryHostControlTagList(String commaSeparatedPrimaryHostControlTagList) {
        // Clear the control tag list
        this.primaryHostControlTags.clear();

        if (commaSeparatedPrimaryHostControlTagList == null || commaSeparatedPrimaryHostControlTagList.isEmpty()) {
            return;
        }

        String[] splitLatchDefinitions = commaSeparatedPrimaryHostControlTagList.split(";");
        for (String latchDefinition : splitLatchDefinitions) {
            if (latchDefinition == null || latchDefinition.isEmpty()) {
                continue;
            }

            String[] splitLatchDefinition = latchDefinition.split(",");

            String tagPath = splitLatchDefinition[0];
            String tagDataType = splitLatchDefinition[1];
            String tagValue = splitLatchDefinition[2];
            primaryHostControlTags.add(new PrimaryHostControlTag(
                    tagPath,
                    PrimaryHostControlTag.DisplayDataType.getDataType(tagDataType),
                    tagValue));
        }
    }

    public Set<String> getFilteredInfoTags() {
        return this.filteredInfoTags;
    }

    public void setFilteredInfoTags(Set<String> filteredInfoTags) {
        this.filteredInfoTags = filteredInfoTags;
    }

    /**
     * Determine if the given info tag is in the set of filtered info tags
     *
     * @param tagName - The raw tag name of the info tag
     * @return True if the tag is a filtered info tag, false otherwise
     */
    public boolean isFilteredInfoTag(String tagName) {
        // A null set means no info tag is filtered.
        if (this.filteredInfoTags != null && this.filteredInfoTags.contains(tagName)) {
            return true;
        }

        return false;
    }
}
