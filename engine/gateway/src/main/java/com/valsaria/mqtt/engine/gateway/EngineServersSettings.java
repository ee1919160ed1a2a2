/*
 * Holds the engine's server definitions, live MQTT clients and namespace character conversion
 * tables, and drives the clients' lifecycle. Server records arrive through
 * initializeEngineServerRecords or addSetting, which first migrate legacy certificate files into
 * certificate records and then build one BrokerDefinition per server name. startMqttClients
 * creates a callback and client for each enabled definition, connects it directly or hands it to
 * the primary host control worker, and subscribes it to namespace and STATE topics. Shutdown
 * removes subscriptions, disconnects, marks edge nodes offline and clears the client references.
 * Status is published as tags under 'Engine Info/MQTT Clients/<server>/'.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.common.record.RecordProvider;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.valsaria.mqtt.engine.gateway.model.PrimaryHostControlContext;
import com.valsaria.mqtt.common.model.PrimaryHostControlTag;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceType;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;
import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

/**
 * Implements EngineSettingsAccessor, so callbacks and workers given this object can reach the
 * clients, conversion tables and flags held here. Definitions and records must be filled in
 * through the initialize, add and set methods before any client is started.
 */
public class EngineServersSettings implements EngineSettingsAccessor {
    private static Logger logger = org.slf4j.LoggerFactory.getLogger(EngineServersSettings.class.getName());
    /**
     * Applied through setMaxInflightMessages to every client created in startMqttClients and
     * addSetting, so each client may have up to 500 messages in flight.
     */
    private static int MAX_INFLIGHT_MESSAGES = 500;
    /**
     * Milliseconds that removeMqttClientSubscriptions sleeps after issuing a full unsubscribe, a
     * short pause before the caller goes on to disconnect.
     */
    private static final int UNSUBSCRIBE_QUIESE_TIME = 50;
    /**
     * Leading part of generated client IDs; the full shape is traced in
     * initializeEngineServerRecords.
     */
    private static final String CLIENT_ID_PREFIX = "ME";
    /**
     * One definition per configured server name, so a second record with the same name replaces
     * the first. Each definition also carries its live client once one is created, and that
     * reference is the source getMqttClients mirrors.
     */
    private final Map<MqttServerName, BrokerDefinition> brokerDefinitions = new HashMap<>();
    /**
     * Cache of the clients currently attached to definitions. getMqttClients rebuilds it on every
     * call and returns this same map instance rather than a copy.
     */
    private final Map<MqttServerName, CirrusClient> cirrusClients = new HashMap<>();
    private EngineGeneralRecord engineGeneralRecord;
    private EngineTagEventManager tagEventManager;
    private RecordProvider engineRecordProvider;
    private EdgeNodeManager edgeNodeManager;
    private ExecutorService executor;
    private ExecutorService primaryHostControlExecutor;
    private PrimaryHostControlWorker primaryHostControlWorker;
    /**
     * Reset and set while setupMqttClientSubscriptions walks the default namespaces, so it
     * reflects the last client set up. The STATE subscribe and unsubscribe code reads it to decide
     * whether the mixed-case State topics are also used.
     */
    private boolean elecsysNamespaceEnabled;
    /**
     * Token filter lists passed to NamespaceRecord.getSubscription for the matching namespace
     * type, and handed to each EngineCallback as they stand when that callback is built.
     */
    private List<Map<String, String>> elecsysTopicTokenFilters;
    private List<Map<String, String>> spaTopicTokenFilters;
    private List<Map<String, String>> spbTopicTokenFilters;
    /**
     * Command blocking flags passed to every CommandWorker built in addMqttCmd. By default node
     * and device commands are blocked and the all-commands block is off. isBlockAutoRebirth is
     * also passed to each EngineCallback.
     */
    private boolean blockNodeCmds = true;
    private boolean blockDeviceCmds = true;
    private boolean blockAllCmds = false;
    private boolean isBlockAutoRebirth = false;
    private String selectedDiagnosticsNode;
    /**
     * startMqttClient and startMqttClients do nothing unless both active and enabled are true.
     * active starts false, so setActive(true) is required before any client can start.
     */
    private boolean active = false;
    private boolean enabled = true;
    private boolean storeHistoricalEvents = true;
    private boolean enableBdSeqChecking = true;

    // Custom Namespaces
    private Map<Long,CustomNamespaceRecord> customNamespaces = new HashMap<>();

    // Conversions for each Namespace Record
    private final Map<Long, TreeMap<Integer,NamespaceConvertRecord>> masterDefaultCharacterConversionMap;
    /**
     * Both tables map a namespace record ID to a TreeMap keyed by each conversion record's order
     * index. Iteration therefore runs from lowest to highest index, and two records with the same
     * index keep only the last one added.
     */
    private final Map<Long, TreeMap<Integer,NamespaceConvertRecord>> masterCustomCharacterConversionMap;

    /**
     * Stores the collaborators and creates the two conversion tables. Broker definitions,
     * namespaces and flags are filled in later through the initialize, add and set methods.
     */
    public EngineServersSettings(ExecutorService executor, EdgeNodeManager edgeNodeManager, EngineTagEventManager tagEventManager, RecordProvider recordProvider){
        this.executor = executor;
        this.edgeNodeManager = edgeNodeManager;
        this.tagEventManager = tagEventManager;
        this.engineRecordProvider = recordProvider;

        this.masterDefaultCharacterConversionMap = new HashMap<Long, TreeMap<Integer, NamespaceConvertRecord>>();
        this.masterCustomCharacterConversionMap = new HashMap<Long, TreeMap<Integer, NamespaceConvertRecord>>();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void initializeEngineGeneralRecord(EngineGeneralRecord engineGeneralRecord) {
        this.engineGeneralRecord = engineGeneralRecord;
    }

    /**
     * Builds a BrokerDefinition for each server record without creating any client; clients are
     * made later by startMqttClients. A failure on one record is logged and the loop moves on to
     * the next, so the map can end up with fewer definitions than records.
     */
    public void initializeEngineServerRecords(List<EngineServerRecord> records) {
        // Build BrokerDefinitions
        for (EngineServerRecord record : records) {
            logger.debug("Broker found: {}", record.getUrl());

            // A null, empty or whitespace-only client ID counts as unset and causes an ID to be
            // generated. The flag travels into the definition and later decides whether custom
            // namespaces may subscribe at QoS 1.
            boolean autoGenerateClientId = record.getClientId() == null || record.getClientId().trim().isEmpty();
            // Generated IDs are the prefix, a hyphen and the first 18 characters of a random UUID
            // string. A UUID string starts with 8 hex digits, a hyphen, 4 digits, a hyphen and 4
            // digits, so the result looks like ME-1a2b3c4d-5e6f-7a8b, 21 characters. A new ID is
            // drawn each time a record is processed.
            final String clientId = autoGenerateClientId ? StringUtils.join(new String[]{CLIENT_ID_PREFIX, "-", UUID.randomUUID().toString().substring(0, 18)})
                    : record.getClientId();

            logger.debug("Client ID - {}", clientId);

            // Migration has to run before the certificate lookups below. It turns legacy uploaded
            // file paths into certificate records and loads them into EngineSettings, which is
            // where getCertFileRecord finds them.
            migrateRecord(record);

            EngineSettings settings = EngineSettings.getInstance();

            // Each certificate slot resolves its record ID through EngineSettings. A missing
            // record leaves the slot null, and stored text is turned into bytes with the platform
            // default charset.
            byte[] caCertFileContents = settings.getCertFileRecord(record.getCaCertFileId()) != null ? settings.getCertFileRecord(record.getCaCertFileId()).getFileContents().getBytes() : null;
            byte[] clientCertFileContents = settings.getCertFileRecord(record.getClientCertFileId()) != null ? settings.getCertFileRecord(record.getClientCertFileId()).getFileContents().getBytes() : null;
            byte[] clientPrivateKeyFileContents = settings.getCertFileRecord(record.getClientPrivateKeyFileId()) != null ? settings.getCertFileRecord(record.getClientPrivateKeyFileId()).getFileContents().getBytes() : null;
            String keyFilePassword = record.getClientKeyPassword();

            // Check the SSL/TLS Type of configuration
            // Valid configurations are no certificates, a CA certificate only, or both a client certificate AND a client private key
            if (((caCertFileContents == null) && (clientCertFileContents == null) && (clientPrivateKeyFileContents == null))
                    || ((caCertFileContents != null) && (clientCertFileContents == null) && (clientPrivateKeyFileContents == null))
                    || ((clientCertFileContents != null) && (clientPrivateKeyFileContents != null))) {
                // Three combinations are accepted: no material at all; a CA certificate alone; or
                // a client certificate together with a private key, with or without a CA. A client
                // certificate without its key, or a key with only a CA, matches none of them. The
                // outcome is only logged, and the definition is built either way.
                logger.debug("Certificate configuration appears valid");

            } else {
                logger.error("Certificate configuration is not valid for MQTT Server {}", record.getName());
            }

            BrokerDefinition bd;
            try {
                // Any exception while building the definition lands in the catch below and skips
                // only this record. The generated-ID flag is given both inside the MqttClientId
                // and as its own argument.
                bd = new BrokerDefinition(
                        record.getId(),
                        new MqttServerName(record.getName()),
                        new MqttServerUrl(record.getUrl()),
                        record.isMqttServerConnectionEnabled(),
                        new MqttClientId(clientId, autoGenerateClientId),
                        autoGenerateClientId,
                        record.getUsername(),
                        record.getPassword(),
                        "Ignition/Target1/AppId/DEATH/",
                        "MQTT Session Terminated",
                        record.isCleanSession(),
                        record.getKeepAlive(),
                        null,
                        null,
                        null,
                        caCertFileContents,
                        clientCertFileContents,
                        clientPrivateKeyFileContents,
                        keyFilePassword,
                        record.isHostnameVerificationEnabled(),
                        record.getSplitTlsAlpnExtensions(),
                        null,
                        record.getFilteredNamespaces()
                );

                // Keyed by server name, so a later record with the same name overwrites this
                // definition.
                brokerDefinitions.put(new MqttServerName(record.getName()), bd);

            } catch (Exception e) {
                logger.error("Failed to create BrokerDefinition for {}", record.getName(), e);
            }
        }
    }

    /**
     * Stores the record first and then rebuilds its conversion table from persistence, so the
     * table is ready as soon as the namespace is registered. Adding an ID that already exists
     * replaces the record and reloads its conversions.
     */
    public void addCustomNamespace(Long id, CustomNamespaceRecord record) {
        this.customNamespaces.put(id, record);
        refreshCustomNamespaceConvertRecordsForCustomNamespace(id);
    }

    /**
     * Drops the conversions before the record. Removing an unknown ID changes nothing beyond a
     * debug log.
     */
    public void removeCustomNamespace(Long id) {
        removeCustomNamespaceConversions(id);
        this.customNamespaces.remove(id);
    }

    /**
     * Returns null for an ID that was never added or has since been removed.
     */
    public CustomNamespaceRecord getCustomNamespace(Long id) { return this.customNamespaces.get(id); }

    @Override
    public List<CustomNamespaceRecord> getCustomNamespaceRecords() {
        return new ArrayList<>(this.customNamespaces.values());
    }

    @Override
    public Map<Integer,NamespaceConvertRecord> getDefaultNamespaceConversions(Long defaultNamespaceRecordId) {
        Map<Integer,NamespaceConvertRecord> characterConversionMap = masterDefaultCharacterConversionMap.get(defaultNamespaceRecordId);
        if (characterConversionMap != null) {
            logger.debug("Getting Default Namespace Conversions for {}: {}", defaultNamespaceRecordId, characterConversionMap);
            return characterConversionMap;
        } else {
            logger.debug("Getting Default Namespace Conversions for {}: Empty", defaultNamespaceRecordId);
            return Collections.emptyMap();
        }
    }

    /**
     * Creates the namespace's table on first use. Records added with order indexes 2, 0 and 1
     * iterate as 0, 1, 2, and a later record with index 1 replaces the earlier one.
     */
    public void addDefaultNamespaceConversion(Long defaultNamespaceRecordId, DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
        TreeMap<Integer, NamespaceConvertRecord> characterConversionMap = masterDefaultCharacterConversionMap.computeIfAbsent(defaultNamespaceRecordId, k -> new TreeMap<>());
        logger.debug("Adding Default Namespace Conversions for {}: {} -> {}", defaultNamespaceRecordId, defaultNamespaceConvertRecord.getSource(), defaultNamespaceConvertRecord.getReplacement());
        characterConversionMap.put(defaultNamespaceConvertRecord.getOrderIndex(), defaultNamespaceConvertRecord);
    }

    /**
     * Removes the whole table and returns it, or returns null when the namespace had none.
     */
    public Map<Integer,NamespaceConvertRecord> removeDefaultNamespaceConversions(Long defaultNamespaceRecordId) {
        logger.debug("Removing all Default Namespace Conversions for {}", defaultNamespaceRecordId);
        return masterDefaultCharacterConversionMap.remove(defaultNamespaceRecordId);
    }

    /**
     * Searches every table in turn for a conversion record with the given ID. It returns the
     * owning namespace ID of the first match, or -1 when no table holds that record.
     */
    public Long getDefaultNamespaceIdForConvertRecord(Long defaultNamespaceConvertRecordId) {
        if (masterDefaultCharacterConversionMap.values() != null) {
            for (Map.Entry<Long, TreeMap<Integer, NamespaceConvertRecord>> entry : masterDefaultCharacterConversionMap.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    for (NamespaceConvertRecord namespaceConvertRecord : entry.getValue().values()) {
                        if (namespaceConvertRecord.getId().equals(defaultNamespaceConvertRecordId)) {
                            logger.debug("Getting Default Namespace ID for Default Namespace Convert Record ID {}: {}", defaultNamespaceConvertRecordId, entry.getKey());
                            return entry.getKey();
                        }
                    }
                }
            }
        }
        return -1L;
    }

    /**
     * Rebuilds one namespace's table from persistence. The old table is dropped first so records
     * deleted in storage disappear, then each stored default conversion record whose namespace ID
     * matches is added back by order index. If the query returns null the table stays removed, and
     * getDefaultNamespaceConversions then returns an empty map.
     */
    public void refreshDefaultNamespaceConvertRecordsForDefaultNamespace(Long defaultNamespaceRecordId) {
        logger.debug("Refreshing Default Namespace Conversion Records for Default Namespace ID={}", defaultNamespaceRecordId);

        // Remove all the Default Convert Records for this Default Namespace Record
        removeDefaultNamespaceConversions(defaultNamespaceRecordId);

        // Get the list of keys that match the namespace ID and add those to the internal conversion map
        List<DefaultNamespaceConvertRecord> defaultNamespaceConvertRecords = getDefaultNamespaceConvertRecords();
        if (defaultNamespaceConvertRecords != null) {
            for (DefaultNamespaceConvertRecord defaultNamespaceConvertRecord : defaultNamespaceConvertRecords) {
                if (defaultNamespaceConvertRecord.getDefaultNamespaceId().equals(defaultNamespaceRecordId)) {
                    addDefaultNamespaceConversion(defaultNamespaceRecordId, defaultNamespaceConvertRecord);
                }
            }
        } else {
            logger.warn("No default namespace convert records for Default Namespace ID={}", defaultNamespaceRecordId);
        }
    }

    @Override
    public Map<Integer,NamespaceConvertRecord> getCustomNamespaceConversions(Long customNamespaceRecordId) {
        Map<Integer,NamespaceConvertRecord> characterConversionMap = masterCustomCharacterConversionMap.get(customNamespaceRecordId);
        if (characterConversionMap != null) {
            logger.debug("Getting Custom Namespace Conversions for {}: {}", customNamespaceRecordId, characterConversionMap);
            return characterConversionMap;
        } else {
            logger.debug("Getting Custom Namespace Conversions for {}: Empty", customNamespaceRecordId);
            return Collections.emptyMap();
        }
    }

    /**
     * Same as the default version: the table is created on first use, and a record with an order
     * index already present replaces the earlier one.
     */
    public void addCustomNamespaceConversion(Long customNamespaceRecordId, CustomNamespaceConvertRecord customNamespaceConvertRecord) {
        TreeMap<Integer,NamespaceConvertRecord> characterConversionMap = masterCustomCharacterConversionMap.computeIfAbsent(customNamespaceRecordId, k -> new TreeMap<>());
        logger.debug("Adding Custom Namespace Conversions for {}: {} -> {}", customNamespaceRecordId, customNamespaceConvertRecord.getSource(), customNamespaceConvertRecord.getReplacement());
        characterConversionMap.put(customNamespaceConvertRecord.getOrderIndex(), customNamespaceConvertRecord);
    }

    /**
     * Returns the removed table, or null when the custom namespace had none.
     */
    public Map<Integer,NamespaceConvertRecord> removeCustomNamespaceConversions(Long customNamespaceRecordId) {
        logger.debug("Removing all Custom Namespace Conversions for {}", customNamespaceRecordId);
        return masterCustomCharacterConversionMap.remove(customNamespaceRecordId);
    }

    /**
     * Same search as getDefaultNamespaceIdForConvertRecord over the custom tables, returning -1
     * when no table holds the record.
     */
    public Long getCustomNamespaceIdForConvertRecord(Long customNamespaceConvertRecordId) {
        if (masterCustomCharacterConversionMap.values() != null) {
            for (Map.Entry<Long, TreeMap<Integer, NamespaceConvertRecord>> entry : masterCustomCharacterConversionMap.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    for (NamespaceConvertRecord namespaceConvertRecord : entry.getValue().values()) {
                        if (namespaceConvertRecord.getId().equals(customNamespaceConvertRecordId)) {
                            logger.debug("Getting Custom Namespace ID for Custom Namespace Convert Record ID {}: {}", customNamespaceConvertRecordId, entry.getKey());
                            return entry.getKey();
                        }
                    }
                }
            }
        }
        return -1L;
    }

    /**
     * Same rebuild as the default version, matching on each stored record's custom namespace ID.
     * addCustomNamespace calls it, so registering a namespace always reloads its conversions.
     */
    public void refreshCustomNamespaceConvertRecordsForCustomNamespace(Long customNamespaceRecordId) {
        logger.debug("Refreshing Custom Namepsace Conversion Records for Custom Namespace ID={}", customNamespaceRecordId);

        // Remove all the Custom Convert Records for this Custom Namespace Record
        removeCustomNamespaceConversions(customNamespaceRecordId);

        // Get the list of keys that match the namespace ID and add those to the internal conversion map
        List<CustomNamespaceConvertRecord> customNamespaceConvertRecords = getCustomNamespaceConvertRecords();
        if (customNamespaceConvertRecords != null) {
            for (CustomNamespaceConvertRecord customNamespaceConvertRecord : customNamespaceConvertRecords) {
                if (customNamespaceConvertRecord.getCustomNamespaceId().equals(customNamespaceRecordId)) {
                    addCustomNamespaceConversion(customNamespaceRecordId, customNamespaceConvertRecord);
                }
            }
        } else {
            logger.warn("No custom namespace convert records for Custom Namespace ID={}", customNamespaceRecordId);
        }
    }

    public List<Map<String, String>> getElecsysTopicTokenFilters() {
        return elecsysTopicTokenFilters;
    }

    public void setElecsysTopicTokenFilters(List<Map<String, String>> elecsysTopicTokenFilters) {
        this.elecsysTopicTokenFilters = elecsysTopicTokenFilters;
    }

    public List<Map<String, String>> getSpaTopicTokenFilters() {
        return spaTopicTokenFilters;
    }

    public void setSpaTopicTokenFilters(List<Map<String, String>> spaTopicTokenFilters) {
        this.spaTopicTokenFilters = spaTopicTokenFilters;
    }

    public List<Map<String, String>> getSpbTopicTokenFilters() {
        return spbTopicTokenFilters;
    }

    public void setSpbTopicTokenFilters(List<Map<String, String>> spbTopicTokenFilters) {
        this.spbTopicTokenFilters = spbTopicTokenFilters;
    }

    /**
     * Booleans are passed to each CommandWorker by value, so this only affects workers created
     * after the call; workers already queued keep the value they were given.
     */
    public void setBlockNodeCmds(boolean blockNodeCmds) {
        this.blockNodeCmds = blockNodeCmds;
    }

    public void setBlockDeviceCmds(boolean blockDeviceCmds) {
        this.blockDeviceCmds = blockDeviceCmds;
    }

    public void setBlockAllCmds(boolean blockAllCmds) {
        this.blockAllCmds = blockAllCmds;
    }

    /**
     * Used for CommandWorkers and EngineCallbacks built after the call; values already handed to
     * existing callbacks or workers do not change.
     */
    public void setBlockAutoRebirth(boolean isBlockAutoRebirth) {
        this.isBlockAutoRebirth = isBlockAutoRebirth;
    }

    /**
     * Reads the context from the EngineSettings singleton on every call instead of holding its own
     * reference.
     */
    @Override
    public GatewayContext getGatewayContext() {
        return EngineSettings.getInstance().getContext();
    }

    @Override
    public void addMqttCmd(MqttCmd cmd) {
        try {
            CommandWorker commandWorker;

            // Both the definition and its client must exist. A definition whose client was cleared
            // at shutdown falls through to the broadcast branch.
            if (brokerDefinitions.get(cmd.getMqttServerName()) != null && brokerDefinitions.get(cmd.getMqttServerName()).getMqttClient() != null) {
                logger.debug("Attempting to execute command on topic: {} on Server: {}", cmd.getTopic(), cmd.getMqttServerName());
                CirrusClient targetClient = brokerDefinitions.get(cmd.getMqttServerName()).getMqttClient();

                commandWorker = new CommandWorker(
                        blockNodeCmds,
                        blockDeviceCmds,
                        blockAllCmds,
                        isBlockAutoRebirth,
                        targetClient,
                        cmd,
                        edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
                        getDefaultNamespaceConversions(EngineGwHook.NAMESPACE_SPARKPLUG_B_RECORD_ID)
                );
                executor.execute(commandWorker);

            } else {
                logger.debug("We may have lost the MQTT Server this edge node is connected to - " +
                        "Sending command on topic '{}' to all MQTT Servers", cmd.getTopic());
                // Each eligible server gets its own worker. If no definition qualifies, the
                // command is dropped with only debug logs.
                for (BrokerDefinition bd : brokerDefinitions.values()) {
                    CirrusClient targetClient = bd.getMqttClient();
                    if (bd.isMqttServerConnectionEnabled()) {
                        if (targetClient != null) {
                            logger.debug("Sending command on topic '{}' to {}", cmd.getTopic(), bd.getMqttServerName());
                            commandWorker = new CommandWorker(
                                    blockNodeCmds,
                                    blockDeviceCmds,
                                    blockAllCmds,
                                    isBlockAutoRebirth,
                                    targetClient,
                                    cmd,
                                    edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
                                    getDefaultNamespaceConversions(EngineGwHook.NAMESPACE_SPARKPLUG_B_RECORD_ID)
                            );
                            executor.execute(commandWorker);
                        } else {
                            logger.debug("MQTT Client for server definition '{}' is null - not sending command on topic '{}'", bd.getMqttServerName(), cmd.getTopic());
                        }
                    } else {
                        logger.debug("MQTT Client for server definition '{}' is not enabled - not sending command on topic '{}'", bd.getMqttServerName(), cmd.getTopic());
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions from building a worker or from the executor, such as a rejected task, are
            // logged and the command is not retried.
            logger.error("Failed to add Sparkplug CMD to the outgoing queue", e);
        }
    }

    @Override
    public Map<MqttServerName, CirrusClient> getMqttClients() {
        // Entries whose definition is gone or whose client was set to null are dropped, and the
        // current clients are added or overwritten.
        cirrusClients.keySet().removeIf(name -> brokerDefinitions.get(name) == null
                || brokerDefinitions.get(name).getMqttClient() == null);
        // Each client is stored under its definition's server name, the same name the definition
        // is keyed by in brokerDefinitions. Callers receive this shared map, so a callback given
        // it sees the results of later calls.
        for (BrokerDefinition brokerDefinition : brokerDefinitions.values()) {
            if (brokerDefinition.getMqttClient() != null) {
                logger.debug("Adding {} to MQTT Clients", brokerDefinition.getMqttServerName());
                cirrusClients.put(brokerDefinition.getMqttServerName(), brokerDefinition.getMqttClient());
            }
        }
        return cirrusClients;
    }

    /**
     * Attaches the client to an existing definition only; for an unknown server name it does
     * nothing.
     */
    private void addMqttClient(MqttServerName mqttServerName, CirrusClient cirrusClient) {
        if (brokerDefinitions.get(mqttServerName) != null) {
            logger.info("Adding MQTT Client '{}' for server name: {}", brokerDefinitions.get(mqttServerName).getClientId(), mqttServerName);
            brokerDefinitions.get(mqttServerName).setMqttClient(cirrusClient);
        }
    }

    /**
     * Detaches the client so the next getMqttClients call drops this server from the cache. The
     * client itself is not disconnected here.
     */
    private void removeMqttClient(MqttServerName mqttServerName) {
        if (brokerDefinitions.get(mqttServerName) != null) {
            logger.info("Removing MQTT Client '{}' for server name: {}", brokerDefinitions.get(mqttServerName).getClientId(), mqttServerName);
            brokerDefinitions.get(mqttServerName).setMqttClient(null);
        }
    }

    /**
     * Detaches every client but keeps all definitions, so startMqttClients can later build fresh
     * clients from them.
     */
    public void clearMqttClients() {
        for (BrokerDefinition brokerDefinition : brokerDefinitions.values()) {
            logger.info("Clearing MQTT Client for {}", brokerDefinition.getClientId());
            brokerDefinition.setMqttClient(null);
        }
    }

    /**
     * Returns false when the engine is disabled, the instance is not active, or any step throws.
     * With a primary host ID and a non-empty control tag list, the client is handed to the primary
     * host control worker under its client ID text instead of connecting here. Otherwise it
     * connects with auto reconnect on and subscribes straight away.
     */
    public boolean startMqttClient(CirrusClient cirrusClient, Set<String> filteredNamespaces) {
        if (!isEnabled()) {
            logger.info("Not starting MQTT Client {}. MQTT Engine is not enabled", cirrusClient.getClientId());
            return false;
        }

        if (!isActive()) {
            logger.info("Not starting MQTT Client {}. Redundant instance not active", cirrusClient.getClientId());
            return false;
        }

        try {
            String primaryHostId = EngineSettings.getInstance().getPrimaryHostId();
            ArrayList<PrimaryHostControlTag> phControlTags = EngineSettings.getInstance().getPrimaryHostControlTagList();

            if (primaryHostId != null
                    && !primaryHostId.trim().isEmpty()
                    && phControlTags != null
                    && !phControlTags.isEmpty()) {
                // Hand the connection off to the PrimaryHostControlWorker thread
                PrimaryHostControlContext phControlContext = new PrimaryHostControlContext(cirrusClient, phControlTags, filteredNamespaces);
                // The worker field is assigned in startMqttClients, so that method must have run
                // before a client is started down this branch; otherwise the call throws and the
                // catch returns false.
                primaryHostControlWorker.setGatewayContext(getGatewayContext());
                primaryHostControlWorker.addControlContext(cirrusClient.getClientId().toString(), phControlContext);
            } else {
                // Connect immediately and subscribe
                cirrusClient.setAutoReconnect(true);
                cirrusClient.connect();
                setupMqttClientSubscriptions(cirrusClient, filteredNamespaces);
            }

        } catch (Exception ex) {
            logger.error("Failed to start client {} connecting to {}", cirrusClient.getClientId(), cirrusClient.getMqttServerUrl(), ex);
            return false;
        }

        return true;
    }

    /**
     * Subscribes the client to each topic it should receive and records per-namespace enablement
     * in NamespaceSettings. It returns false as soon as a subscription is granted a QoS other than
     * the one requested, leaving earlier subscriptions in place. Only TahuException is caught, so
     * other runtime errors reach the caller.
     */
    public boolean setupMqttClientSubscriptions(CirrusClient cirrusClient, Set<String> filteredNamespaces) {
        try {
            NamespaceSettings namespaceSettings = NamespaceSettings.getInstance();
            // The shared NamespaceSettings are cleared and rebuilt on every call, so after several
            // clients they hold the outcome of the most recent one.
            namespaceSettings.clear();

            // Setup Default Namespaces
            elecsysNamespaceEnabled = false;
            // elecsysNamespaceEnabled was reset just above, so it ends up true only if this client
            // subscribes to an enabled, unfiltered namespace of type NamespaceType.Elecsys.
            for(NamespaceRecord namespace : getDefaultNamespaces()) {

                // Check for global enablement and filter-out rules
                if (namespace.getEnabled() && !filteredNamespaces.contains(namespace.getName())) {
                    // A default namespace is used only if it is enabled and its name is not in the
                    // server's filtered set. Disabled or filtered namespaces are still recorded as
                    // false, so later lookups get an explicit answer.
                    logger.debug("Default Namespace {} is enabled for {}", namespace.getName(), cirrusClient.getMqttServerName());

                    String[] topics = null;

                    // Each namespace type builds its subscription from its own token filter list,
                    // and other types pass null. The result is split on commas, so 'a/#,b/#' gives
                    // two subscriptions.
                    if (namespace.getNamespaceType() == NamespaceType.Elecsys) {
                        elecsysNamespaceEnabled = true;
                        topics = namespace.getSubscription(elecsysTopicTokenFilters).split(",");
                    } else if (namespace.getNamespaceType() == NamespaceType.SparkplugA) {
                        topics = namespace.getSubscription(spaTopicTokenFilters).split(",");
                    } else if (namespace.getNamespaceType() == NamespaceType.SparkplugB) {
                        topics = namespace.getSubscription(spbTopicTokenFilters).split(",");
                    } else {
                        topics = namespace.getSubscription(null).split(",");
                    }

                    for (String topic : topics) {
                        logger.debug("Subscribing on topic: {}", topic);
                        // QoS 0 is requested; any other granted value ends the whole setup with
                        // false.
                        int grantedQos = cirrusClient.subscribe(topic, 0);
                        if (grantedQos != 0) {
                            logger.error("Failed to subscribe to '{}'", topic);
                            return false;
                        }
                    }
                    // Recorded as enabled only after all of its topics succeed. An early return
                    // leaves this namespace and every later one missing from the freshly cleared
                    // settings.
                    namespaceSettings.put(namespace.getName(), true);
                } else {
                    logger.debug("Default Namespace {} either globally disabled or filtered out for {}", namespace.getName(), cirrusClient.getMqttServerName());
                    namespaceSettings.put(namespace.getName(), false);
                }

            }

            // Setup Custom Namespaces
            for(CustomNamespaceRecord customNamespace : getCustomNamespaces()) {
                // Custom namespaces are selected only by the server's filter set; no enabled flag
                // is checked here.
                if (!filteredNamespaces.contains(customNamespace.getName())) {
                    logger.debug("Custom Namespace {} is configured and enabled for {} ", customNamespace.getName(), cirrusClient.getMqttServerName());

                    // A custom namespace with no subscription string is skipped with an error log
                    // and does not fail the rest of the setup.
                    if (customNamespace.getSubscription() == null) {
                        logger.error("Failed to handle the custom namespace {}", customNamespace.getName() != null ? customNamespace.getName() : "un-named");
                        continue;
                    }

                    String[] topics = customNamespace.getSubscription().split(",");
                    for (String topic : topics) {
                        if (!customNamespace.getQoS1()) {
                            logger.debug("Subscribing on topic: {}", topic);
                            int grantedQos = cirrusClient.subscribe(topic, 0);
                            if (grantedQos != 0) {
                                logger.error("Failed to subscribe to '{}'", topic);
                                return false;
                            }
                        } else {
                            // The definition is looked up by this client's server name and has to
                            // exist, which holds for clients created from a definition by this
                            // class.
                            boolean autoGenerateClientId = getBrokerDefinition(cirrusClient.getMqttServerName()).autoGenerateClientId();
                            boolean isCleanSession = getBrokerDefinition(cirrusClient.getMqttServerName()).isCleanSession();

                            if(autoGenerateClientId) {
                                logger.warn("QoS1 is specified for a custom namespace but the Client ID is not set in the server configuration! Subscribing on topic: {} with QoS0", topic);
                                int grantedQos = cirrusClient.subscribe(topic, 0);
                                if (grantedQos != 0) {
                                    logger.error("Failed to subscribe to '{}'", topic);
                                    return false;
                                }
                            } else if(isCleanSession) {
                                logger.warn("QoS1 is specified for a custom namespace but 'clean session' is not set to false in the server configuration! Subscribing on topic: {} with QoS0", topic);
                                int grantedQos = cirrusClient.subscribe(topic, 0);
                                if (grantedQos != 0) {
                                    logger.error("Failed to subscribe to '{}'", topic);
                                    return false;
                                }
                            } else {
                                logger.debug("Subscribing on topic: {} with QoS1", topic);
                                int grantedQos = cirrusClient.subscribe(topic, 1);
                                if (grantedQos != 1) {
                                    logger.error("Failed to subscribe to '{}'", topic);
                                    return false;
                                }
                            }
                        }
                    }
                } else {
                    logger.debug("Custom Namespace {} is configured, but disabled for {}", customNamespace.getName(), cirrusClient.getMqttServerName());
                }
            }

            // Subscribe to the Primary Host if present
            String primaryHostId = EngineSettings.getInstance().getPrimaryHostId();
            // With a primary host ID set, the client subscribes at QoS 1 to STATE/<id>; ID 'host1'
            // gives 'STATE/host1'. The mixed-case State/<id> topic is added only when a
            // NamespaceType.Elecsys namespace was enabled above.
            if (primaryHostId != null && !primaryHostId.trim().isEmpty()) {
                String upperStateTopic = StringUtils.join(new String[]{"STATE", "/", primaryHostId});
                logger.debug("PrimaryHostId is set. Subscribing on {}", upperStateTopic);
                int grantedQos = cirrusClient.subscribe(upperStateTopic, 1);
                if (grantedQos != 1) {
                    logger.error("Failed to subscribe to '{}'", upperStateTopic);
                    return false;

                } else {
                    // If Elecsys Namespace is enabled, subscribe to mixed-case 'State'
                    if (elecsysNamespaceEnabled) {
                        String lowerStateTopic = StringUtils.join(new String[]{"State", "/", primaryHostId});
                        logger.debug("PrimaryHostId is set. Subscribing on {}", lowerStateTopic);
                        grantedQos = cirrusClient.subscribe(lowerStateTopic, 1);
                        if (grantedQos != 1) {
                            logger.error("Failed to subscribe to '{}'", lowerStateTopic);
                            return false;
                        }
                    }
                }
            }

            // DATE_ONLINE is stamped only after every subscription has succeeded, in a folder
            // named by the server name text.
            String clientPath = StringUtils.join(new String[]{"Engine Info/MQTT Clients/", cirrusClient.getMqttServerName().getMqttServerName(), "/"});
            updateClientTag(EngineSettings.getInstance().getManagedTagProvider(), clientPath, EngineTag.DATE_ONLINE, DataType.DateTime, new Date());

            logger.debug("MQTT Client {} successfully subscribed", cirrusClient.getClientId());
            return true;

        } catch (TahuException e) {
            logger.error(StringUtils.join(new Object[]{"MQTT Client ", cirrusClient.getClientId(), " failed to subscribe"}), e);
            return false;
        }
    }
    
    /**
     * Undoes the STATE subscriptions and, when unsubscribe is true, every topic the client
     * reports. It returns false if any step throws, and topics already unsubscribed stay that way.
     * With no primary host ID and primary host subscriptions enabled, the wildcard STATE/# (plus
     * State/# when the flag is set) is dropped, matching what startMqttClients subscribed.
     */
    public boolean removeMqttClientSubscriptions(CirrusClient cirrusClient, boolean unsubscribe) {
    	try {
            String primaryHostId = EngineSettings.getInstance().getPrimaryHostId();
    		if (primaryHostId == null || primaryHostId.trim().isEmpty()) {
    			if (EngineSettings.getInstance().getEnablePrimaryHostSubscriptions()) {
    				logger.debug("Unsubscribing from STATE/#");
    				cirrusClient.unsubscribe("STATE/#");

    				if (elecsysNamespaceEnabled) {
    					logger.debug("Unsubscribing from State/#");
    					cirrusClient.unsubscribe("State/#");
    				} else {
    					logger.debug("Elecsys Namespace is disabled - not unsubscribing from State/#");
    				}
    			}
    		}

            // The topic to drop is chosen from the prefix of the client's LWT topic; a client
            // built with a primary host ID in createCirrusClient is given STATE/<id> topics, so
            // STATE/<id> is unsubscribed. The Payload tag under that host's Primary Host State
            // folder is then set to OFFLINE.
            if (cirrusClient.getLwtTopic() != null) {
                if (cirrusClient.getLwtTopic().trim().startsWith("STATE/")) {
                    String upperStateTopic = StringUtils.join(new String[]{"STATE", "/", primaryHostId});
                    logger.debug("Unsubscribing from {}", upperStateTopic);
                    cirrusClient.unsubscribe(upperStateTopic);
                } else if (cirrusClient.getLwtTopic().trim().startsWith("State/")) {
                    String lowerStateTopic = StringUtils.join(new String[]{"State", "/", primaryHostId});
                    logger.debug("Unsubscribing from {}", lowerStateTopic);
                    cirrusClient.unsubscribe(lowerStateTopic);
                } else {
                    logger.error("Invalid LWT topic for {} of: {}", cirrusClient.getMqttServerName(), cirrusClient.getLwtTopic());
                }

                String clientTagPath = StringUtils.join(new Object[]{"Engine Info/MQTT Clients/", cirrusClient.getMqttServerName(), "/", EngineTag.PRIMARY_HOST_STATE, "/", primaryHostId, "/"});
                ModuleTagUtils.updateModuleTagValue(
                        EngineSettings.getInstance().getContext(),
                        EngineSettings.getInstance().getManagedTagProvider(),
                        EngineSettings.getInstance().getManagedTagProviderName(),
                        StringUtils.join(new String[]{clientTagPath, "Payload"}),
                        DataType.String,
                        "OFFLINE");

            } else {
                logger.debug("Not unsubscribing from STATE/<PrimaryHostId> because no primary host ID is defined");
            }

            if (unsubscribe) {
                // The topic names are copied first, so unsubscribing, which may change the
                // client's own subscription map, cannot disturb the loop.
                Map<String, Integer> subscriptions = cirrusClient.getSubscriptions();
                if (subscriptions != null) {
                    Set<String> subscriptionSet = new HashSet<>(subscriptions.keySet());
                    Iterator<String> itr = subscriptionSet.iterator();

                    while (itr.hasNext()) {
                        String topic = itr.next();
                        logger.debug("Unsubscribing from topic: {}", topic);
                        cirrusClient.unsubscribe(topic);
                    }
                }
                // Pauses after the full unsubscribe before the caller disconnects. An interrupt
                // here is caught below and turns the result into false.
                Thread.sleep(UNSUBSCRIBE_QUIESE_TIME);
            }
    	} catch (Exception e) {
            logger.error("Error unsubscribing from topics for client {}", cirrusClient.getClientId(), e);
            return false;
    	}
    	
    	return true;
    }

    @Override
    public EngineGeneralRecord getEngineGeneralRecord() {
        return engineGeneralRecord;
    }

    /**
     * Starts each enabled server's client, then sets up the latency period tag, the wildcard STATE
     * subscriptions and the per-client metric tags, in that order. Returns false when the engine
     * is disabled or inactive. It also returns false partway through if a wildcard STATE
     * subscription is granted the wrong QoS, which skips the remaining clients' STATE
     * subscriptions and all metric tags.
     */
    public boolean startMqttClients() {
        if (!isEnabled()) {
            logger.info("Not starting MQTT Clients. MQTT Engine is not enabled");
            return false;
        }

        if (!isActive()) {
            logger.info("Not starting MQTT Clients. Redundant instance not active");
            return false;
        }

        logger.debug("Starting up MQTT Clients");

        // Get Primary Host ID, if it exists
        String primaryHostId = EngineSettings.getInstance().getPrimaryHostId();

        // Get Sequence Reorder Manager
        SequenceReorderManager sequenceReorderManager = EngineSettings.getInstance().getSequenceReorderManager();

        // Get Tag Provider
        final ManagedTagProvider mqttTagProvider = EngineSettings.getInstance().getManagedTagProvider();

        // Launch Primary Host Control thread
        primaryHostControlExecutor = ThreadUtils.getNamedThreadPoolExecutor(1, "PrimaryHostControlWorker");
        // A single-thread named executor runs the primary host control worker. A new one is
        // created on each call, and it is launched before the client loop because startMqttClient
        // may hand clients to it.
        primaryHostControlWorker = new PrimaryHostControlWorker();
        primaryHostControlExecutor.execute(primaryHostControlWorker);

        // Create Callbacks and CirrusClients
        for(Map.Entry<MqttServerName, BrokerDefinition> entry : brokerDefinitions.entrySet()) {
            BrokerDefinition brokerDefinition = entry.getValue();

            // Definitions that are disabled or have no URL get no client and stay out of the
            // cache.
            if (brokerDefinition != null && brokerDefinition.isMqttServerConnectionEnabled()) {
                if(brokerDefinition.getUrl() != null) {
                    EngineCallback engineCallback = new EngineCallback(
                            this,
                            edgeNodeManager,
                            elecsysTopicTokenFilters,
                            spaTopicTokenFilters,
                            spbTopicTokenFilters,
                            brokerDefinition.getFilteredNamespaces(),
                            isBlockAutoRebirth,
                            sequenceReorderManager);

                        // The client is attached to its definition before the cache is refreshed
                        // and handed to the callback, so the callback's map already contains this
                        // client.
                        CirrusClient mqttClient = createCirrusClient(brokerDefinition, engineCallback, primaryHostId);
                        mqttClient.setMaxInflightMessages(MAX_INFLIGHT_MESSAGES);
                        brokerDefinition.setMqttClient(mqttClient);
                        addMqttClient(mqttClient.getMqttServerName(), mqttClient);
                        engineCallback.setMqttClients(getMqttClients());

                        // A true result means the start was issued or handed off; the connection
                        // and subscriptions may still be pending, for example when the control
                        // worker does the connect.
                        if (startMqttClient(mqttClient, brokerDefinition.getFilteredNamespaces())) {
                            logger.info("MQTT Client {} successfully started", mqttClient.getClientId());
                        }
                }
            }
        }

        logger.debug("MQTT Clients Started. Connection and subscriptions not verified yet");

        // Latency Check Period Tag
        if (!EngineSettings.getInstance().isFilteredInfoTag(EngineTag.LATENCY_CHECK_PERIOD)) {
            // Unless that info tag is filtered, the latency check period is published under the
            // clients folder and a write handler is registered to store new values through
            // EngineSettings.
            String clientsPath = "Engine Info/MQTT Clients/";
            updateClientTag(mqttTagProvider, clientsPath, EngineTag.LATENCY_CHECK_PERIOD, DataType.Int4, EngineSettings.getInstance().getLatencyCheckPeriod());
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(),
                    mqttTagProvider,
                    EngineSettings.getInstance().getManagedTagProviderName(),
                    clientsPath + EngineTag.LATENCY_CHECK_PERIOD,
                    DataType.Int4,
                    EngineSettings.getInstance().getLatencyCheckPeriod());

            // Written values are converted with TypeUtilities.toInteger, saved as the new period
            // and echoed back to the tag. The handler always reports Good quality.
            mqttTagProvider.registerWriteHandler(clientsPath + EngineTag.LATENCY_CHECK_PERIOD , new WriteHandler() {
                @Override
                public QualityCode write(TagPath target, Object value) {
                    QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                    value = qv.getValue();
                    int newLatencyTimeout;

                    newLatencyTimeout = TypeUtilities.toInteger(value);
                    EngineSettings.getInstance().setLatencyCheckPeriod(newLatencyTimeout);

                    mqttTagProvider.updateValue(target.toStringPartial(), value, QualityCode.Good);
                    return QualityCode.Good;
                }
            });
        }

        // STATE Subscription - START
        // Subscribe to Primary Host STATE Topic only if Primary Host ID is empty
        if (primaryHostId == null || primaryHostId.trim().isEmpty()) {
            // Wildcard STATE subscriptions apply only when no primary host ID is set; with one
            // set, setupMqttClientSubscriptions has already subscribed to the specific STATE/<id>
            // topic.
            boolean enablePrimaryHostSubscriptions = EngineSettings.getInstance().getEnablePrimaryHostSubscriptions();
            if (enablePrimaryHostSubscriptions) {
                // Each cached client gets STATE/# at QoS 1, plus State/# when a
                // NamespaceType.Elecsys namespace was enabled for the last client set up. A
                // TahuException is logged and the next step continues.
                Map<MqttServerName, CirrusClient> targetMqttClientsByMqttServerName = getMqttClients();

                if (targetMqttClientsByMqttServerName != null && !targetMqttClientsByMqttServerName.isEmpty()) {
                    for (Map.Entry<MqttServerName, CirrusClient> entry : targetMqttClientsByMqttServerName.entrySet()) {
                        final CirrusClient cirrusClient = targetMqttClientsByMqttServerName.get(entry.getKey());
                        
                        try {
                            logger.debug("PrimaryHostId is not set, but 'enablePrimaryHostSubscriptions' is enabled. Subscribing on STATE/#");
                            int grantedQos = cirrusClient.subscribe("STATE/#", 1);
                            if (grantedQos != 1) {
                                logger.error("Failed to subscribe to 'STATE/#'");
                                return false;
                            }
                        } catch (TahuException e) {
                            logger.error("Error Subscribing to 'STATE/' when 'enablePrimaryHostSubscriptions' was enabled", e);
                        }

                        try {
                            if (elecsysNamespaceEnabled) {
                                logger.debug("PrimaryHostId is not set, but 'enablePrimaryHostSubscriptions' is enabled. Subscribing on State/#");
                                int grantedQos = cirrusClient.subscribe("State/#", 1);
                                if (grantedQos != 1) {
                                    logger.error("Failed to subscribe to 'State/#'");
                                    return false;
                                }
                            }
                        } catch (TahuException e) {
                            logger.error("Error Subscribing to 'State/' when 'enablePrimaryHostSubscriptions' was enabled", e);
                        }
                    }
                }
            } else {
                // Attempt to remove the tags folder
                Map<MqttServerName, CirrusClient> targetMqttClientsByMqttServerName = getMqttClients();
                if (targetMqttClientsByMqttServerName != null && !targetMqttClientsByMqttServerName.isEmpty()) {
                    for (Map.Entry<MqttServerName, CirrusClient> entry : targetMqttClientsByMqttServerName.entrySet()) {
                        final CirrusClient mqttClient = targetMqttClientsByMqttServerName.get(entry.getKey());
                        
                        try {
                            mqttTagProvider.removeTag(StringUtils.join(new Object[]{"Engine Info/MQTT Clients/", mqttClient.getMqttServerName(), "/", EngineTag.PRIMARY_HOST_STATE}));
                        } catch (Exception e) {
                            logger.error("Error removing the 'Primary Host State' Tag folder when 'enablePrimaryHostSubscriptions' was disabled", e);
                        }
                    }
                }
            }
        }
        // STATE Subscription - END

        // Broker Metrics Tag Creation - START
        final Map<MqttServerName, CirrusClient> targetMqttClientsByName = getMqttClients();
        // Initial metric tags and the per-client latency check handler are set up for every client
        // now in the cache.
        if (targetMqttClientsByName != null && !targetMqttClientsByName.isEmpty()) {
            for (Map.Entry<MqttServerName, CirrusClient> entry : targetMqttClientsByName.entrySet()) {
                if (entry.getValue() != null) {
                    CirrusClient mqttClient = entry.getValue();
                        addMQTTClientMetricTags(mqttClient);
                }
            }
        }
        // Broker Metrics Tag Creation - END

        return true;
    }

    /**
     * Creates a CirrusClient with optional STATE message support for PrimaryHostId
     *
     * @return CirrusClient
     */
    private CirrusClient createCirrusClient(BrokerDefinition brokerDefinition, EngineCallback engineCallback, String primaryHostId) {
        // With a non-blank primary host ID, the client gets two topic, payload and flag groups,
        // both on STATE/<id>, one carrying ONLINE and the other OFFLINE;
        // removeMqttClientSubscriptions later reads that STATE/ prefix from the LWT topic. A null
        // or blank ID uses the shorter constructor without them.
        if (primaryHostId != null && !primaryHostId.trim().isEmpty()) {
            logger.info("Creating CirrusClient with primaryHostId {}", primaryHostId);

            return new CirrusClient(
                    brokerDefinition.getClientId(),
                    brokerDefinition.getMqttServerName(),
                    brokerDefinition.getUrl(),
                    brokerDefinition.getUsername(),
                    brokerDefinition.getPassword(),
                    brokerDefinition.isCleanSession(),
                    brokerDefinition.getKeepalive(),
                    engineCallback,
                    null,
                    "STATE/" + primaryHostId,
                    "ONLINE".getBytes(),
                    true,
                    "STATE/" + primaryHostId,
                    "OFFLINE".getBytes(),
                    true,
                    brokerDefinition.getCaFileContents(),
                    brokerDefinition.getClientCertContents(),
                    brokerDefinition.getClientPrivateKeyContents(),
                    brokerDefinition.getKeyPassword(),
                    brokerDefinition.isHostnameVerificationEnabled(),
                    brokerDefinition.getAlpnExtensions()
            );

        } else {
            logger.info("Creating CirrusClient without primaryHostId");

            return new CirrusClient(
                    brokerDefinition.getClientId(),
                    brokerDefinition.getMqttServerName(),
                    brokerDefinition.getUrl(),
                    brokerDefinition.getUsername(),
                    brokerDefinition.getPassword(),
                    brokerDefinition.isCleanSession(),
                    brokerDefinition.getKeepalive(),
                    engineCallback,
                    null,
                    brokerDefinition.getCaFileContents(),
                    brokerDefinition.getClientCertContents(),
                    brokerDefinition.getClientPrivateKeyContents(),
                    brokerDefinition.getKeyPassword(),
                    brokerDefinition.isHostnameVerificationEnabled(),
                    brokerDefinition.getAlpnExtensions()
            );
        }
    }

    /**
     * Shuts down every cached client, catching Throwable per client so one failure does not stop
     * the rest, then stops the control worker and clears each definition's client. The worker and
     * its executor are stopped only when at least one client was cached. Always returns true.
     */
    public boolean shutdownMqttClients(boolean unsubscribe) {
        Collection<CirrusClient> clients = Collections.unmodifiableCollection(getMqttClients().values());
        if (clients != null && !clients.isEmpty()) {
            // shutdown existing nodes
            for (CirrusClient client : clients) {
                MqttClientId mqttClientId = client.getClientId();
                try {
                    shutdownMqttClient(client, unsubscribe);
                } catch (Throwable t) {
                    logger.error(StringUtils.join(new Object[]{"Error while shutting down MQTT client ", mqttClientId}), t);
                }
            }

            if (primaryHostControlExecutor != null) {
                ThreadUtils.shutdownExecutorNow(primaryHostControlExecutor);
            }

            if (primaryHostControlWorker != null) {
                primaryHostControlWorker.stopThread();
            }
        }

        // Runs even when no clients were cached. The definitions remain, so a later
        // startMqttClients can rebuild clients from them.
        clearMqttClients();

        return true;
    }

    /**
     * Shuts one client down in a fixed order: stamp DATE_OFFLINE if still connected, remove
     * subscriptions, drop its control worker context, turn off auto reconnect, disconnect, shut
     * down its callback, and mark the server's edge nodes offline. Any exception is logged and
     * skips the later steps; a null client only logs at trace level.
     */
    public void shutdownMqttClient(CirrusClient cirrusClient, boolean unsubscribe) {
        ManagedTagProvider provider = EngineSettings.getInstance().getManagedTagProvider();

        if (cirrusClient != null) {
            String connectionId = new StringBuilder().append(cirrusClient.getMqttServerUrl())
                    .append(" :: ").append(cirrusClient.getClientId()).toString();

            try {
                MqttServerName mqttServerName = cirrusClient.getMqttServerName();

                // The offline time is written only while connected, so a client that never
                // connected leaves DATE_OFFLINE untouched.
                if (cirrusClient.isConnected()) {
                    String clientPath = StringUtils.join(new String[]{"Engine Info/MQTT Clients/", mqttServerName.getMqttServerName(), "/"});
                    updateClientTag(provider, clientPath, EngineTag.DATE_OFFLINE, DataType.DateTime, new Date());
                }

                removeMqttClientSubscriptions(cirrusClient, unsubscribe);

                // Remove control thread context
                if (primaryHostControlWorker != null) {
                    primaryHostControlWorker.removeControlContext(cirrusClient.getClientId().toString());
                }

                // The callback has to be an EngineCallback, as it is for every client created
                // here. It is fetched before the disconnect and shut down only after the
                // disconnect returns.
                EngineCallback callback = (EngineCallback) cirrusClient.getCallback();
                // Auto reconnect is switched off before the disconnect so the client does not
                // start reconnecting afterwards.
                cirrusClient.setAutoReconnect(false);

                logger.info("Attempting disconnect {}", connectionId);
                cirrusClient.disconnect(0L, 1L, false, true);

                logger.info("Successfully disconnected {}", connectionId);
                callback.shutdown();

                edgeNodeManager.setAllEdgeNodesOffline(mqttServerName);

            } catch (Exception e) {
                logger.error(StringUtils.join(new String[]{"Error shutting down ", connectionId}), e);
            }

        } else {
            logger.trace("Cannot shutdown null client");
        }
    }

    /**
     * Registers or replaces one server definition, keyed by record name. When createClient is true
     * and the record is enabled, it also builds, tags and starts that client straight away. Unlike
     * initializeEngineServerRecords it does not check the certificate combination, and any error
     * is logged rather than thrown.
     */
    public void addSetting(EngineServerRecord record, boolean createClient) {
        String primaryHostId = EngineSettings.getInstance().getPrimaryHostId();
        SequenceReorderManager sequenceReorderManager = EngineSettings.getInstance().getSequenceReorderManager();

        // Setup BrokerDefinition
        String mqttClientId;
        boolean autoGenerateClientId;
        // Blank IDs are generated as in initializeEngineServerRecords, so every call draws a fresh
        // ID.
        if (record.getClientId() == null || record.getClientId().trim().isEmpty()) {
            mqttClientId = StringUtils.join(new String[]{CLIENT_ID_PREFIX, "-", UUID.randomUUID().toString().substring(0, 18)});
            autoGenerateClientId = true;
        } else {
            mqttClientId = record.getClientId();
            autoGenerateClientId = false;
        }

        // Migration runs first so the certificate records it creates can be found just below.
        migrateRecord(record);

        EngineSettings settings = EngineSettings.getInstance();

        byte[] caCertFileContents = settings.getCertFileRecord(record.getCaCertFileId()) != null ? settings.getCertFileRecord(record.getCaCertFileId()).getFileContents().getBytes() : null;
        byte[] clientCertFileContents = settings.getCertFileRecord(record.getClientCertFileId()) != null ? settings.getCertFileRecord(record.getClientCertFileId()).getFileContents().getBytes() : null;
        byte[] clientPrivateKeyFileContents = settings.getCertFileRecord(record.getClientPrivateKeyFileId()) != null ? settings.getCertFileRecord(record.getClientPrivateKeyFileId()).getFileContents().getBytes() : null;
        String keyFilePassword = record.getClientKeyPassword();

        try {
            BrokerDefinition brokerDefinition = new BrokerDefinition(
                    record.getId(),
                    new MqttServerName(record.getName()),
                    new MqttServerUrl(record.getUrl()),
                    record.isMqttServerConnectionEnabled(),
                    new MqttClientId(mqttClientId, autoGenerateClientId),
                    autoGenerateClientId,
                    record.getUsername(),
                    record.getPassword(),
                    "Ignition/Target1/AppId/DEATH/",
                    "MQTT Session Terminated",
                    record.isCleanSession(),
                    record.getKeepAlive(),
                    null,
                    null,
                    null,
                    caCertFileContents,
                    clientCertFileContents,
                    clientPrivateKeyFileContents,
                    keyFilePassword,
                    record.isHostnameVerificationEnabled(),
                    record.getSplitTlsAlpnExtensions(),
                    null,
                    record.getFilteredNamespaces()
            );

            // Replaces any existing definition with the same name.
            brokerDefinitions.put(new MqttServerName(record.getName()), brokerDefinition);

            if (createClient) {
                if (record.isMqttServerConnectionEnabled()) {
                    logger.info("Creating new MQTT Client {} to {}", brokerDefinition.getClientId(), brokerDefinition.getMqttServerName());
                    EngineCallback engineCallback = new EngineCallback(
                            this,
                            edgeNodeManager,
                            elecsysTopicTokenFilters,
                            spaTopicTokenFilters,
                            spbTopicTokenFilters,
                            record.getFilteredNamespaces(),
                            isBlockAutoRebirth,
                            sequenceReorderManager);
                    // Same client build as startMqttClients, except that metric tags are written
                    // before the start. The primary host control worker must already exist if a
                    // primary host ID is set.
                    CirrusClient cirrusClient = createCirrusClient(brokerDefinition, engineCallback, primaryHostId);
                    cirrusClient.setMaxInflightMessages(MAX_INFLIGHT_MESSAGES);
                    addMqttClient(cirrusClient.getMqttServerName(), cirrusClient);
                    brokerDefinition.setMqttClient(cirrusClient);
                    engineCallback.setMqttClients(getMqttClients());
                    addMQTTClientMetricTags(cirrusClient);
                    startMqttClient(cirrusClient, record.getFilteredNamespaces());
                }
            }
        } catch (Exception e) {
            logger.error("Failed to create BrokerDefinition and start the client for {}", record.getName(), e);
        }
    }

    /**
     * Removes every definition created from the given record ID, shutting down and detaching its
     * client if one is running and, when deleteInfoTags is true, deleting that client's metric
     * tags. Names are collected first and removed after the loop, because changing
     * brokerDefinitions while iterating its values would throw.
     */
    public void removeSetting(Long ignitionRecordId, boolean unsubscribe, boolean deleteInfoTags) {
        logger.info("Attempting to remove Engine Server Setting: {}", ignitionRecordId);

        List<MqttServerName> mqttServerNamesToRemove = new ArrayList<>();
        for(BrokerDefinition brokerDefinition : brokerDefinitions.values()) {
            if (brokerDefinition != null) {
                logger.info("Checking BD record: {}", brokerDefinition.getIgnitionRecordId());
                // A record ID with no matching definition removes nothing; several matching
                // definitions are all removed.
                if (brokerDefinition.getIgnitionRecordId().equals(ignitionRecordId)) {
                    logger.info("Found match to remove: {} :: {}", ignitionRecordId, brokerDefinition.getClientId());
                    CirrusClient mqttClient = brokerDefinition.getMqttClient();
                    if (mqttClient != null) {
                        logger.info("The {} MQTT Client is running - shutting down", brokerDefinition.getClientId());
                        shutdownMqttClient(mqttClient, unsubscribe);

                        if (deleteInfoTags) {
                            deleteMQTTClientMetricTags(mqttClient);
                        }

                        removeMqttClient(brokerDefinition.getMqttServerName());
                    } else {
                        logger.info("The {} MQTT Client is not running", brokerDefinition.getClientId());
                    }

                    mqttServerNamesToRemove.add(brokerDefinition.getMqttServerName());
                } else {
                    logger.debug("\tNot a BD match");
                }
            } else {
                logger.error("Found null BD record");
            }
        }

        for (MqttServerName mqttServerName : mqttServerNamesToRemove) {
            brokerDefinitions.remove(mqttServerName);
        }
    }

    /**
     * Returns null for an unknown server name.
     */
    public BrokerDefinition getBrokerDefinition(MqttServerName mqttServerName) {
        return brokerDefinitions.get(mqttServerName);
    }

    private List<NamespaceRecord> getDefaultNamespaces () {
        // Each of these four helpers fetches every stored record of one type through the gateway
        // persistence interface, with a query that sets no condition.
        SQuery<NamespaceRecord> query = new SQuery(NamespaceRecord.META);
        return EngineSettings.getInstance().getContext().getPersistenceInterface().query(query);
    }

    private List<DefaultNamespaceConvertRecord> getDefaultNamespaceConvertRecords () {
        SQuery<DefaultNamespaceConvertRecord> query = new SQuery(DefaultNamespaceConvertRecord.META);
        return EngineSettings.getInstance().getContext().getPersistenceInterface().query(query);
    }

    private List<CustomNamespaceRecord> getCustomNamespaces () {
        SQuery<CustomNamespaceRecord> query = new SQuery(CustomNamespaceRecord.META);
        return EngineSettings.getInstance().getContext().getPersistenceInterface().query(query);
    }

    private List<CustomNamespaceConvertRecord> getCustomNamespaceConvertRecords () {
        SQuery<CustomNamespaceConvertRecord> query = new SQuery(CustomNamespaceConvertRecord.META);
        return EngineSettings.getInstance().getContext().getPersistenceInterface().query(query);
    }

    private void updateClientTag(ManagedTagProvider provider, String clientPath, String tagName, DataType dataType, Object value) {
        // Writes one tag at clientPath plus tagName through ModuleTagUtils unless EngineSettings
        // filters that info tag name. The tag provider used is the one from EngineSettings.
        if (!EngineSettings.getInstance().isFilteredInfoTag(tagName)) {

            String path = StringUtils.join(new String[]{clientPath, tagName});

            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(),
                    EngineSettings.getInstance().getManagedTagProvider(),
                    EngineSettings.getInstance().getManagedTagProviderName(),
                    path, dataType, value);
        }
    }

    private void addMQTTClientMetricTags(CirrusClient mqttClient) {
        // Publishes starting values for a client's status tags: its URL and client ID, offline,
        // empty online and offline dates, zero nodes and message rate, and -1 for both latencies.
        // Unless filtered, it also turns latency checking off on the client and registers a write
        // handler for the per-client enable tag.
        logger.debug("Adding MQTT Client - ClientId: {}", mqttClient.getClientId());
        logger.debug("Adding MQTT Client - MQTT Server Name: {}", mqttClient.getMqttServerName());

        ManagedTagProvider provider = EngineSettings.getInstance().getManagedTagProvider();
        // The folder is 'Engine Info/MQTT Clients/<server name>/', built from the server name's
        // string form.
        String clientPath = StringUtils.join(new Object[]{"Engine Info/MQTT Clients/", mqttClient.getMqttServerName(), "/"});

        updateClientTag(provider, clientPath, EngineTag.SERVER_URL, DataType.String, mqttClient.getMqttServerUrl().toString());
        updateClientTag(provider, clientPath, EngineTag.CLIENT_ID, DataType.String, mqttClient.getClientId().toString());
        updateClientTag(provider, clientPath, EngineTag.ONLINE, DataType.Boolean, false);
        updateClientTag(provider, clientPath, EngineTag.DATE_ONLINE, DataType.DateTime, null);
        updateClientTag(provider, clientPath, EngineTag.DATE_OFFLINE, DataType.DateTime, null);
        updateClientTag(provider, clientPath, EngineTag.CONNECTED_NODES, DataType.Int4, 0);
        updateClientTag(provider, clientPath, EngineTag.MESSAGES_PER_SECOND, DataType.Float4, 0);
        updateClientTag(provider, clientPath, EngineTag.SERVER_LATENCY, DataType.Int8, -1);
        updateClientTag(provider, clientPath, EngineTag.PROCESSING_LATENCY, DataType.Int8, -1);

        if (!EngineSettings.getInstance().isFilteredInfoTag(EngineTag.ENABLE_LATENCY_CHECK)) {
            boolean defaultState = false;

            mqttClient.setDoLatencyCheck(defaultState);
            // The tag starts at 0 under a Boolean type, matching the handler's starting state of
            // false.
            updateClientTag(provider, clientPath, EngineTag.ENABLE_LATENCY_CHECK, DataType.Boolean, 0);

            // Each client registers its own handler, and each handler remembers the last written
            // state, so it subscribes or unsubscribes only on a change; writing true twice
            // subscribes once.
            provider.registerWriteHandler(clientPath + EngineTag.ENABLE_LATENCY_CHECK, new WriteHandler() {
                private boolean state = defaultState;

                @Override
                public QualityCode write(TagPath target, Object value) {

                    QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                    value = qv.getValue();

                    logger.debug("path = {}", target.toStringPartial());
                    // Element 2 of the split path is taken as the client folder name and compared
                    // with each cached server name.
                    String[] splitString = TagUtils.getSplitPath(target.toStringPartial());
                    String clientName = splitString[2];
                    logger.debug("Client = {}", clientName);

                    final boolean newState = TypeUtilities.toBool(value);
                    final boolean stateChanged = (state != newState);

                    state = newState;

                    final Map<MqttServerName, CirrusClient> targetMqttClientsByName = getMqttClients();
                    if (targetMqttClientsByName != null && !targetMqttClientsByName.isEmpty()) {
                        for (Map.Entry<MqttServerName, CirrusClient> entry : targetMqttClientsByName.entrySet()) {
                            CirrusClient mqttClient = entry.getValue();
                            logger.debug("Looked up ClientName = {}", mqttClient.getMqttServerName());
                            // Folder and server name are matched with dots in the server name
                            // replaced by underscores, and the loop stops at the first match.
                            if (fromTagPathEquals(clientName, mqttClient.getMqttServerName().toString())) {
                                if (stateChanged) {
                                    logger.debug(" State = {}", state);
                                    try {
                                        if (state == true) {
                                            logger.debug("Subscribing on SM/#");
                                            // Enabling subscribes to SM/<client ID>/# at QoS 0 and
                                            // disabling unsubscribes the same filter. The client's
                                            // latency flag follows the new state even when the
                                            // subscribe fails.
                                            int grantedQos = mqttClient.subscribe("SM/" + mqttClient.getClientId() + "/#", 0);
                                            if (grantedQos != 0) {
                                                logger.error("Failed to subscribe to 'SM' messages");
                                            }

                                        } else {
                                            logger.debug("Unsubscribing on SM/#");
                                            mqttClient.unsubscribe("SM/" + mqttClient.getClientId() + "/#");
                                        }
                                    } catch (TahuException e) {
                                        logger.error("Error Subscribing OR Unsubscribing from {}", EngineTag.ENABLE_LATENCY_CHECK, e);
                                    }

                                    mqttClient.setDoLatencyCheck(state);
                                }
                                break;
                            }
                        }
                    }

                    // The written value is echoed back with Good quality whether or not a client
                    // matched.
                    provider.updateValue(target.toStringPartial(), value, QualityCode.Good);
                    return QualityCode.Good;
                }
            });
        }
    }

    /**
     * Replaces each dot in the server name with an underscore before comparing, so a server named
     * 'line.1' matches the folder 'line_1'.
     */
    private boolean fromTagPathEquals(String fromTagPath, String value) {
        return fromTagPath.equals(value.replace(".", "_"));
    }

    private void deleteMQTTClientMetricTags(CirrusClient mqttClient) {
        // Removes each status tag, then the client's folder itself. removeSetting calls it only
        // after the client has been shut down.
        ManagedTagProvider mqttTagProvider = EngineSettings.getInstance().getManagedTagProvider();
        String clientFolder = StringUtils.join(new Object[]{"Engine Info/MQTT Clients/", mqttClient.getMqttServerName()});
        String clientPath = StringUtils.join(new String[]{clientFolder, "/"});

        mqttTagProvider.removeTag(clientPath + EngineTag.SERVER_URL);
        mqttTagProvider.removeTag(clientPath + EngineTag.CLIENT_ID);
        mqttTagProvider.removeTag(clientPath + EngineTag.ONLINE);
        mqttTagProvider.removeTag(clientPath + EngineTag.DATE_ONLINE);
        mqttTagProvider.removeTag(clientPath + EngineTag.DATE_OFFLINE);
        mqttTagProvider.removeTag(clientPath + EngineTag.CONNECTED_NODES);
        mqttTagProvider.removeTag(clientPath + EngineTag.SERVER_LATENCY);
        mqttTagProvider.removeTag(clientPath + EngineTag.PROCESSING_LATENCY);
        mqttTagProvider.removeTag(clientPath + EngineTag.ENABLE_LATENCY_CHECK);

        mqttTagProvider.removeTag(clientFolder);
    }

    @Override
    public String getSelectedDiagnosticsNode() {
        return selectedDiagnosticsNode;
    }

    protected void setSelectedDiagnosticsNode(String selectedDiagnosticsNode) {
        this.selectedDiagnosticsNode = selectedDiagnosticsNode;
    }

    @Override
    public EngineTagEventManager getTagEventManager() {
        return tagEventManager;
    }

    @Override
    public boolean isStoreHistoricalEvents() {
        return storeHistoricalEvents;
    }

    protected void setStoreHistoricalEvents(boolean storeHistoricalEvents) {
        this.storeHistoricalEvents = storeHistoricalEvents;
    }

    @Override
    public boolean isEnableBdSeqChecking() {
        return enableBdSeqChecking;
    }

    protected void setEnableBdSeqChecking(boolean enableBdSeqChecking) {
        this.enableBdSeqChecking = enableBdSeqChecking;
    }

    @Override
    public RecordProvider getEngineRecordProvider() {
        return engineRecordProvider;
    }

    // Migration Code
    private void migrateRecord(EngineServerRecord record) {
        // STEP 1 - Do we need to Migrate the Fields
        if (record.getCertFileUpload() != null && !record.getCertFileUpload().isEmpty()) {

            // Migration runs only while the record still has a legacy upload list. Each
            // ';'-separated file name is routed by suffix: ca.pem fills the CA slot, cert.pem the
            // client certificate slot and private.key the client key slot, so
            // 'srv-ca.pem;cl-cert.pem;cl-private.key' yields three certificate records. Names with
            // other endings are ignored.
            String userLibDir = getGatewayContext().getSystemManager().getUserLibDir().toString();
            String[] splitCertFiles = record.getCertFileUpload().split(";");
            for (String certFileName : splitCertFiles) {
                if (certFileName.endsWith("ca.pem")) {
                    String caCertFilePath = StringUtils.join(new String[]{userLibDir, "/mqttengine/", record.getName(), "/", certFileName});
                    logger.debug("Target Server CA Cert Path: {}", caCertFilePath);

                    try {
                        byte[] data = FileUtils.readFileToByteArray(new File(caCertFilePath));

                        // The new certificate record stores the file's text, decoded with the
                        // platform default charset, and is saved with an ADD notification so its
                        // generated ID can be copied into the server record.
                        final EngineCertFileRecord certFileRecord = (EngineCertFileRecord) getGatewayContext().getPersistenceInterface().createNew(EngineCertFileRecord.META);

                        certFileRecord.setName(certFileName);
                        certFileRecord.setFileName(certFileName);
                        certFileRecord.setFileContents(new String(data));
                        PersistenceUtils.saveAndNotify(certFileRecord, RecordOperation.ADD, getGatewayContext());

                        long certFileRecordId = certFileRecord.getId();
                        record.setCaCertFileId(certFileRecordId);

                    } catch (Exception e) {
                        logger.error("Failed to migrate CA cert file");
                    }

                } else if (certFileName.endsWith("cert.pem")) {
                    String clientCertFilePath = StringUtils.join(new String[]{userLibDir, "/mqttengine/", record.getName(), "/", certFileName});
                    logger.debug("Target Server Client Cert Path: {}", clientCertFilePath);

                    try {
                        byte[] data = FileUtils.readFileToByteArray(new File(clientCertFilePath));

                        final EngineCertFileRecord certFileRecord = (EngineCertFileRecord) getGatewayContext().getPersistenceInterface().createNew(EngineCertFileRecord.META);

                        certFileRecord.setName(certFileName);
                        certFileRecord.setFileName(certFileName);
                        certFileRecord.setFileContents(new String(data));
                        PersistenceUtils.saveAndNotify(certFileRecord, RecordOperation.ADD, getGatewayContext());

                        long certFileRecordId = certFileRecord.getId();
                        record.setClientCertFileId(certFileRecordId);

                    } catch (Exception e) {
                        logger.error("Failed to migrate CA cert file");
                    }

                } else if (certFileName.endsWith("private.key")) {
                    String clientPrivateKeyFilePath = StringUtils.join(new String[]{userLibDir, "/mqttengine/", record.getName(), "/", certFileName});
                    logger.debug("Target Server Client Private Key Path: {}", clientPrivateKeyFilePath);

                    try {
                        byte[] data = FileUtils.readFileToByteArray(new File(clientPrivateKeyFilePath));

                        final EngineCertFileRecord certFileRecord = (EngineCertFileRecord) getGatewayContext().getPersistenceInterface().createNew(EngineCertFileRecord.META);

                        certFileRecord.setName(certFileName);
                        certFileRecord.setFileName(certFileName);
                        certFileRecord.setFileContents(new String(data));
                        PersistenceUtils.saveAndNotify(certFileRecord, RecordOperation.ADD, getGatewayContext());

                        long certFileRecordId = certFileRecord.getId();
                        record.setClientPrivateKeyFileId(certFileRecordId);

                    } catch (Exception e) {
                        logger.error("Failed to migrate CA cert file");
                    }
                }
            }

            // Delete the path details from the record
            record.setCertFileUpload(null);
            // Clearing the legacy fields and saving the record with an UPDATE notification makes
            // later calls skip migration for this record.
            record.setCertFileList(null);

            PersistenceUtils.saveAndNotify(record, RecordOperation.UPDATE, getGatewayContext());

            // Get the certificate files into the map
            logger.debug("Getting the Engine Certificate File Records and adding them to the map");
            // Every stored certificate record, not only the new ones, is loaded into the
            // EngineSettings map, which getCertFileRecord reads as soon as migration returns.
            SQuery<EngineCertFileRecord> certFileQuery = new SQuery(EngineCertFileRecord.META);
            List<EngineCertFileRecord> certFileRecords = getGatewayContext().getPersistenceInterface().query(certFileQuery);
            for (EngineCertFileRecord certFileRecord : certFileRecords) {
                logger.debug("Adding certificate file {} with ID {}", certFileRecord.getFileName(), certFileRecord.getId());
                EngineSettings.getInstance().addCertFileRecord(certFileRecord.getId(), certFileRecord);
            }
        }
    }
}
