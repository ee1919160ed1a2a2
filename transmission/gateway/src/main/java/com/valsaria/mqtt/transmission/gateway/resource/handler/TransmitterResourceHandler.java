/*
 * Manages the lifecycle of Sparkplug B transmitter configuration resources in the gateway. It
 * validates them, builds and starts a client manager and transmitter for each enabled resource at
 * startup, and tears down and rebuilds transmitters as resources are added, updated or removed.
 * Running transmitters are registered in a shared ClientsManager taken from TransmissionSettings,
 * keyed by transmitter type and resource name. When init() finds no resources, it seeds quickstart
 * tags on a background thread and creates an example transmitter bound to the first server set.
 * Removing a resource also deletes the metric conversion resources that name it.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.common.gateway.resource.util.SecretUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.Transmitter;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.CompressionTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.util.TransmissionResourceUtils;
import com.valsaria.mqtt.transmission.gateway.sparkplug.SparkplugTransmissionClientManager;
import com.inductiveautomation.ignition.common.model.PlatformEdition;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource handler for named TransmitterResource records, with validation supplied by
 * TransmitterResource's own validator through the base class.
 */
public class TransmitterResourceHandler extends DefaultNamedResourceHandler<TransmitterResource> {

    private static final Logger logger = LoggerFactory.getLogger(TransmitterResourceHandler.class.getName());

    /**
     * Used to resolve secrets, look up the edge system properties record and read or write tags.
     */
    private final GatewayContext context;
    /**
     * Source of server set lookups (primary host, randomization), history stores, the audit
     * profile, the agent tag manager and the server set handler.
     */
    private final TransmissionSettings settings;
    /**
     * Cached from settings at construction, so all add and remove calls here go to the same
     * manager instance.
     */
    private final ClientsManager clientsManager;

    /**
     * Value of the read-only README string tag that the quickstart writes beside the example tag.
     */
    private static final String QUICKSTART_TEXT =
            "This folder contains tags tied to an MQTT Transmission 'Transmitter' configuration. " +
            "Any tags added directly under the 'MQTT Tags' folder will be published to the configured MQTT Server. " +
            "Additional information about how to modify this configuration to represent different tag structures " +
            "can be found here: https://docs.vendor.example/display/CLD80/MQTT+Transmission+Transmitters+and+Tag+Trees";

    /**
     * Read by the quickstart thread after each failed save, including the last one, so six
     * failures add up to 6 × 5000 = 30000 ms of sleeping.
     */
    int RETRY_WAIT_TIME = 5000; // How long to wait in between retries in ms

    public TransmitterResourceHandler(
        GatewayContext context,
        ResourceTypeMeta<TransmitterResource> meta,
        TransmissionSettings settings) {
        // The validator passed here runs during super.validate, after the uniqueness check in
        // validate below.
        super(context, meta, new TransmitterResource.TransmitterResourceValidator());
        this.context = context;
        this.settings = settings;
        // Read once here, so a later change to the manager held by settings is not seen by this
        // handler.
        this.clientsManager = settings.getClientsManager();
    }

    @Override
    public void validate(String resourceName, TransmitterResource resource) throws PushException {
        // Validate to ensure edge node descriptor is unique if creating a Sparkplug Transmitter
        throwIfErrors(TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor(resourceName, resource, TransmitterType.SPARKPLUG_B));
        super.validate(resourceName, resource);
    }

    /**
     * Builds a running transmitter directly for each enabled resource at startup. The client
     * manager is created and started first and handed to the Transmitter, and then the Transmitter
     * is set back on it as the birth accessor, so the two hold references to each other.
     */
    protected void onInitialResources(List<DecodedResource<TransmitterResource>> resources) {
        for (DecodedResource<TransmitterResource> res : resources) {
            // The config record supplies every per-transmitter setting; server set and history
            // store are stored by name and resolved through settings below.
            TransmitterResource config = res.config();
            if (res.enabled()) {
                logger.debug(
                    "Transmitter History Store Name for Transmitter {} is {}",
                    res.name(),
                    config.historyStore());
                logger.debug("Server Set Name for Transmitter {} is {}", res.name(), config.serverSet());
                // The primary host lookup is repeated in the constructor call below, so each call
                // resolves it from the current server set name.
                logger.debug(
                    "Primary Host Name for Transmitter {} is {}",
                    res.name(),
                    settings.getPrimaryHost(config.serverSet()));

                // The hashing password is kept as a secret reference in the resource and resolved
                // to plain text here; an absent secret becomes null and is passed that way to the
                // Transmitter.
                SecretConfig secretConfig = config.securityContextHashingPassword();
                String securityContextHashingPassword =
                        SecretUtils.getSecretPlainText(context, secretConfig).orElse(null);

                // This must first occur before the transmitter is constructed
                SparkplugTransmissionClientManager tcm = new SparkplugTransmissionClientManager(
                    res.name(),
                    settings.getPrimaryHost(config.serverSet()),
                    settings.getHistoryStore(config.historyStore()).orElse(null),
                    config.enableStoreForwardByDefault(),
                    config.inOrderHistory(),
                    CompressionTypeWrapper.toCompressionType(config.compressionTypeWrapper()),
                    config.aliasedTags(),
                    config.blockCommands(),
                    settings.getAuditProfile(),
                    config.alarmEventEnable(),
                    config.alarmJournalName(),
                    config.discoveryDelay(),
                    config.publishBed(),
                    config.hcpId(),
                    config.echoRequestTimeout(),
                    config.rebirthDebounceDelay(),
                    config.reconciliationWindow(),
                    config.includeSparkplugDataTypes(),
                    config.useCirrusEncoder(),
                    settings.isRandomizeServerConnections(config.serverSet()));

                // Started before the Transmitter exists, because the Transmitter constructor
                // receives this running manager.
                tcm.startup();

                // Derived from the config before construction so the flush mode is fixed for the
                // life of this transmitter.
                HistoryFlushType historyFlushType = TransmissionResourceUtils.getHistoryFlushType(config);
                Transmitter<SparkplugTransmissionClientManager> transmitter = null;
                try {
                    transmitter = new Transmitter<>(
                        res.name(),
                        config.getTagPaths(),
                        config.tagPacingPeriod(),
                        config.groupId(),
                        config.edgeNodeId(),
                        config.deviceId(),
                        config.serverSet(),
                        config.aliasedTags(),
                        TransmissionSettings.getInstance().getTransmitterMetricConversions(res.name()),
                        config.convertUdts(),
                        config.deviceLevelUdtsAsDevices(),
                        config.publishUdtDefinitions(),
                        config.optimizeUdts(),
                        tcm,
                        config.filteredProperties(),
                        config.validateSecurityContext(),
                        HashingAlgorithmRecordEnumWrapper.toHashingAlgorithm(config.securityContextHashingAlgorithm()),
                        securityContextHashingPassword,
                        config.alarmEventEnable(),
                        config.birthSettleDelay(),
                        historyFlushType,
                        config.sendAllProps());
                } catch (CirrusException e) {
                    logger.error("Failed to initialize Transmitter '{}'", res.name(), e);
                    // The manager was already started, so it is shut down here to avoid leaving a
                    // started manager with no Transmitter attached.
                    tcm.shutdown();
                    // This skips only this resource. Resources later in the list are still
                    // initialized after a failure.
                    continue;
                }

                // Done only after construction succeeds, because the failure path above skips this
                // resource.
                tcm.setBirthAccessor(transmitter);

                // Registration under the resource name makes this transmitter the one later found
                // by removeTransmitter and clearTransmitterRefreshRequired for that name.
                clientsManager.putClient(TransmitterType.SPARKPLUG_B, res.name(), transmitter);
            } else {
                // A disabled resource gets no manager, no transmitter and no registration.
                logger.info("Not starting disabled transmitter: {}", res.name());
            }
        }
    }

    /**
     * Holds the handler's lock, the same lock as resourceUpdated, so an add and an update cannot
     * interleave.
     */
    protected synchronized void onResourceAdded(DecodedResource<TransmitterResource> resource) {
        logger.debug("TransmitterResource Added: " + resource.name());
        TransmitterResource config = resource.config();

        // Disabled resources are ignored here, and they are started only when a later update
        // arrives with the resource enabled.
        if (resource.enabled()) { // Only add an enabled resource
            clientsManager.addSparkplugTransmitter(resource, ActionTrigger.RECORD_CREATED);
        }
    }

    /**
     * Related metric conversion resources are deleted before the transmitter is stopped. A failed
     * delete raises an unchecked exception out of this method, so the removal calls that follow do
     * not run.
     */
    protected void onResourceRemoved(DecodedResource<TransmitterResource> previousConfig) {
        // Delete related resources
        deleteTransmitterRelatedResources(previousConfig.name());

        // Shutdown and remove from clients list
        String transmitterName = previousConfig.name();
        logger.debug("TransmitterResource Removed: " + transmitterName);
        TransmitterResource config = previousConfig.config();

        // Remove transmitter from client list
        clientsManager.clearTransmitterRefreshRequired(TransmitterType.SPARKPLUG_B, transmitterName);
        settings.getAgentTagManager().onAgentRemoved(transmitterName);
        clientsManager.removeTransmitter(ActionTrigger.RECORD_DELETED, TransmitterType.SPARKPLUG_B, transmitterName);
    }

    /**
     * Bulk updates do nothing here, so update handling relies on the per-resource
     * onResourceUpdated callback.
     */
    protected void onResourcesUpdated(List<DecodedResource<TransmitterResource>> resources) {
    }

    protected void onResourceUpdated(ModifiedResource<TransmitterResource> modifiedResource) {
        // Only the new state is used, because resourceUpdated rebuilds the transmitter from
        // scratch rather than comparing it with the old config.
        DecodedResource<TransmitterResource> modified = modifiedResource.newResource();
        resourceUpdated(modified);
    }

    @Override
    public TransmitterResource getDefaultResource() throws Exception {
        // The default has no tag path, group id or edge node id. It still picks up the current tag
        // provider name and the first server set.
        return getTransmitterResource(null, null, null);
    }

    /**
     * Exposes the record's components so callers can work through the TransmitterResource fields
     * by reflection.
     */
    public RecordComponent[] getRecordComponents() {
        return TransmitterResource.class.getRecordComponents();
    }

    /**
     * Maps a record field name, matched case-insensitively, to its wrapper enum by constant name.
     * For example, field "compressionTypeWrapper" with a value whose toString() is a constant name
     * returns that CompressionTypeWrapper constant. A string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    public Object getEnumValue(String recordField, Object value) {
        if (value != null) {
            if ("compressionTypeWrapper".equalsIgnoreCase(recordField)) {
                return CompressionTypeWrapper.valueOf(value.toString());
            } else if ("securityContextHashingAlgorithm".equalsIgnoreCase(recordField)) {
                return HashingAlgorithmRecordEnumWrapper.valueOf(value.toString());
            }
        }

        // Reached when the value is null or the field is neither of the two enum fields; the
        // result is then null.
        logger.error("Error getting Enum value for {} with value {}", recordField, value);
        return null;
    }

    /**
     * Every update stops and removes the existing transmitter, then re-adds it only if the new
     * state is enabled. Any field change therefore restarts the transmitter, and a change to
     * disabled just stops it.
     */
    private synchronized void resourceUpdated(DecodedResource<TransmitterResource> resource) {
        String transmitterName = resource.name();
        logger.debug("TransmitterResource Updated: " + resource.name());
        // Holds the new enabled flag of the resource, not a comparison with its previous state.
        boolean transmitterEnableStatusChanged = resource.enabled();
        TransmitterResource config = resource.config();

        // Teardown runs unconditionally, so updating a resource that was disabled before also
        // passes through these removal calls.
        clientsManager.clearTransmitterRefreshRequired(TransmitterType.SPARKPLUG_B, transmitterName);
        settings.getAgentTagManager().onAgentRemoved(transmitterName);
        clientsManager.removeTransmitter(ActionTrigger.RECORD_UPDATED, TransmitterType.SPARKPLUG_B, transmitterName);

        if (transmitterEnableStatusChanged) { // Transmitter is enabled
            clientsManager.addSparkplugTransmitter(resource, ActionTrigger.RECORD_UPDATED);
        }
    }

    /**
     * Returns "default" off the edge edition. On edge it returns "edge" unless the edge system
     * properties record with id 0 names a provider, in which case that name wins.
     */
    private String getDefaultTagProviderName(GatewayContext context) {
        String providerName = "default";
        // Check if running on Edge
        if (PlatformEdition.isEdge()) {
            providerName = "edge";
            // Try to find the name of the tag provider
            try {
                EdgeSystemPropertiesRecord edgeSystemProperties = context.getPersistenceInterface().find(EdgeSystemPropertiesRecord.META,0L);
                // Either a missing record or a missing name keeps the "edge" fallback.
                if ( (edgeSystemProperties != null) && (edgeSystemProperties.getEdgeTagProviderName() != null) ) {
                    providerName = edgeSystemProperties.getEdgeTagProviderName();
                }
            } catch (Exception e) {
                // The stack trace is logged only at trace level, and debug gets just the message.
                if (logger.isTraceEnabled()) {
                    logger.trace("Failed to find edge tag provider name - defaulting to 'edge'", e);
                } else {
                    logger.debug("Failed to find edge tag provider name - defaulting to 'edge'");
                }
            }
        }
        logger.debug("Tag Provider name: {}", providerName);
        return providerName;
    }

    /**
     * With no resources, seeds the quickstart tags and the example transmitter. Otherwise it
     * registers every existing resource, enabled or not, through the clients manager with the
     * INITIAL trigger.
     */
    public void init() {
        // Check if any resources exist, and if they don't then create the default One.
        List<DecodedResource<TransmitterResource>> transmitters = getResources();

        if (transmitters.isEmpty()) {
            logger.info("No Transmitter resources exist - Creating default " +
                "Transmitter and configuring Transmission quickstart");

            // Create base folder and readme tag
            String providerName = getDefaultTagProviderName(context);
            // Returns immediately because the tag work runs on its own thread, so the transmitter
            // below can be created before the tags exist.
            configureTransmissionQuickstart(providerName);

            // Create sparkplug transmitter resource
            createInitialTransmitter();

        } else { // Resources already exist
            logger.info("{} Transmitter resource(s) already exist - Not creating default",
                    transmitters.size());
            for ( DecodedResource<TransmitterResource> resource : transmitters ) {
                clientsManager.addSparkplugTransmitter(resource, ActionTrigger.INITIAL);
            }
        }
    }

    /**
     * Creates an Int4 example tag and a README string tag under "MQTT Tags/PLC 1" off the calling
     * thread. Nothing is written if the example tag already exists, and that case is logged as a
     * warning rather than an error.
     */
    private void configureTransmissionQuickstart(String providerName) {
        // Run on a separate thread
        new Thread() {
            @Override
            public void run() {

                boolean success = false;

                // Create base folder, example tag with value, and readme tag
                String tagPathStr = "MQTT Tags/PLC 1/Example Tag";
                // This check runs once before the retry loop, so an example tag that appears
                // during retries is still saved by configureTag on the next attempt.
                boolean exampleAlreadyExists =
                        TagUtils.tagExists(context, providerName, TagPathParser.parseSafe(providerName, tagPathStr));
                if ( !exampleAlreadyExists ) { // If it doesn't exist already then add the quickstart

                    TagConfiguration config = BasicTagConfiguration.createNew(TagPathParser.parseSafe(providerName, tagPathStr));

                    // Configure default tag values
                    config.set(WellKnownTagProps.DataType, DataType.Int4);
                    config.set(WellKnownTagProps.Value, new BasicQualifiedValue(1));
                    config.set(WellKnownTagProps.AccessRights, AccessRightsType.Read_Write);

                    // Retry saving on failure
                    int maxNumRetries = 6; // Will make about 6 attempts max

                    // Each attempt saves the example tag again before the README. A failure on the
                    // README therefore repeats the example save on the next attempt.
                    for (int i = 0; i < maxNumRetries; i++) {
                        try {
                            // The final true argument is passed on each save; what it controls is
                            // decided inside TagUtils.
                            TagUtils.configureTag(context, providerName, config, true);

                            // Add README tag
                            boolean readmeAlreadyExists = TagUtils.tagExists(
                                    context,
                                    providerName,
                                    TagPathParser.parseSafe(providerName,"MQTT Tags/PLC 1/MQTT Quickstart"));
                            // The README is written only when absent, so an edited README survives
                            // a restart that reruns the quickstart.
                            if ( !readmeAlreadyExists ) { // If it doesn't exist already then add the quickstart
                                TagConfiguration quickstartConfig = BasicTagConfiguration.createNew(TagPathParser.parseSafe(providerName,"MQTT Tags/PLC 1/MQTT Quickstart"));
                                quickstartConfig.set(WellKnownTagProps.DataType, DataType.String);
                                quickstartConfig.set(WellKnownTagProps.Value, new BasicQualifiedValue(QUICKSTART_TEXT));
                                quickstartConfig.set(WellKnownTagProps.AccessRights, AccessRightsType.Read_Only);
                                TagUtils.configureTag(context, providerName, quickstartConfig, true);
                            }

                            // Don't retry if successful
                            success = true;
                            break;
                        } catch (Exception e) {
                            logger.error("Failed to configure default tag", e);
                            try {
                                // A failed sleep is only logged, and the loop goes on to its next
                                // attempt with no wait.
                                Thread.sleep(RETRY_WAIT_TIME);
                            } catch (InterruptedException ie) {
                                logger.error("Failed to sleep", ie);
                            }
                        }
                    }
                }

                // Log success or failure
                if ( !success ) {
                    // success stays false both when the example tag already existed and when every
                    // attempt failed; exampleAlreadyExists tells the two cases apart.
                    if ( exampleAlreadyExists ) {
                        logger.warn("Failed to configure Transmission quickstart: " +
                                "tag '{}' already exists", tagPathStr);
                    } else {
                        logger.error("Failed to configure Transmission quickstart");
                    }
                } else { // Success
                    logger.info("Created the Example Transmitter tags");
                }

            }
        }.start();
    }

    /**
     * Builds a resource from TransmitterResource defaults, the detected tag provider and the given
     * tag path, group and edge node ids. The server set is the first one the server set handler
     * returns, or null when none exist.
     */
    public TransmitterResource getTransmitterResource(String tagPath, String groupId, String edgeNodeId) throws Exception {
        String tagProviderName = getDefaultTagProviderName(context);

        // Get the first Server Set, or default to null
        List<DecodedResource<TransmissionServerSetResource>> serverSets =
                settings.getServerSetResourceHandler().getResources();
        String setName;
        // A null or empty list both lead to a null server set, which createInitialTransmitter uses
        // as its signal to skip creation.
        if ((serverSets == null) || serverSets.isEmpty()) {
            logger.warn("No Server Set available to attach to - Setting Server Set to null");
            setName = null;
        } else {
            setName = serverSets.get(0).name();
        }

        // The arguments are positional and must follow the TransmitterResource record component
        // order, so adding or reordering a component means updating this call.
        return new TransmitterResource(
            tagProviderName,
            tagPath,
            TransmitterResource.DEFAULT_TAG_PACING_PERIOD,
            setName,
            TransmitterResource.DEFAULT_DISCOVERY_DELAY,
            null,
                TransmitterResource.DEFAULT_ENABLE_STORE_FORWARD_BY_DEFAULT,
                TransmitterResource.DEFAULT_IN_ORDER_HISTORY,
                TransmitterResource.DEFAULT_ALARM_EVENT_ENABLE,
                null,
                TransmitterResource.DEFAULT_ALIASED_TAGS,
                TransmitterResource.DEFAULT_COMPRESSION_TYPE_WRAPPER,
                TransmitterResource.DEFAULT_CONVERT_UDTS,
                TransmitterResource.DEFAULT_DEVICE_LEVEL_UDTS_AS_DEVICES,
                TransmitterResource.DEFAULT_PUBLISH_UDT_DEFINITIONS,
                TransmitterResource.DEFAULT_OPTIMIZE_UDTS,
                TransmitterResource.DEFAULT_BLOCK_COMMANDS,
                TransmitterResource.DEFAULT_VALIDATE_SECURITY_CONTEXT,
                null,
                null,
                TransmitterResource.DEFAULT_PUBLISH_BED,
                null,
                TransmitterResource.DEFAULT_ECHO_REQUEST_TIMEOUT,
                groupId,
                edgeNodeId,
                null,
            "accessRights;clampMode;deadband;deadbandMode;formatString;historicalDeadband;historicalDeadbandMode;historicalDeadbandStyle;historyEnabled;historyMaxAge;historyMaxAgeUnits;historyProvider;historySampleRate;historySampleRateUnits;historyTagGroup;historyTimeDeadband;historyTimeDeadbandUnits;opcItemPath;opcServer;permissionModel;rawHigh;rawLow;sampleMode;scaleFactor;scaleMode;scaledHigh;scaledLow;tagGroup;valueSource;expression;expressionType;ConfiguredTagPath;eventScripts;readPermissions;writePermissions;eventScripts;parentEnabled;sourceTagPath",
            TransmitterResource.DEFAULT_REBIRTH_DEBOUNCE_DELAY,
                TransmitterResource.DEFAULT_INCLUDE_SPARKPLUG_DATA_TYPES,
                TransmitterResource.DEFAULT_USE_CIRRUS_ENCODER,
            TransmitterResource.DEFAULT_BIRTH_SETTLE_DELAY,
            null,
                TransmitterResource.DEFAULT_SEND_ALL_PROPS,
                TransmitterResource.DEFAULT_RECONCILIATION_WINDOW
        );
    }

    /**
     * Creates the example transmitter only when a server set exists, using the "MQTT Tags" path
     * and group "My MQTT Group".
     */
    private void createInitialTransmitter() {
        try {
            TransmitterResource defaultResource = getTransmitterResource("MQTT Tags", "My MQTT Group", TransmitterResource.INITIAL_EDGE_NODE_ID);
            if (defaultResource.serverSet() == null) {
                logger.warn("No Server Set available to attach to - not creating the Example Transmitter");
            }
            else {
                // get() blocks until the create finishes, so a failed create surfaces here and is
                // logged by the catch below.
                create("Example Transmitter", defaultResource).get();
            }
        } catch (Exception e) {
            logger.error("Error creating default TransmitterResource", e);
        }
    }

    /**
     * Finds metric conversion resources whose transmitter field equals this name and deletes each
     * one by its own resource name.
     */
    private void deleteTransmitterRelatedResources(String transmitterName) {
        logger.debug("Deleting resources related to Transmitter '{}'", transmitterName);

        // Delete corresponding TransmitterMetricConvertResource
        TransmitterMetricConvertResourceHandler metricConvertResourceHandler =
                TransmissionSettings.getInstance().getMetricConvertResourceHandler();
        List<DecodedResource<TransmitterMetricConvertResource>> metricConvertResourcesList =
                ResourceUtils.getFilteredResources(
                        res -> res.config().transmitter().equals(transmitterName),
                        metricConvertResourceHandler);
        metricConvertResourcesList.forEach(
                resource -> {
                    try {
                        logger.debug("Deleting TransmitterMetricConvertResource '{}' that's related to Transmitter '{}'",
                                resource.name(), transmitterName);
                        metricConvertResourceHandler.delete(resource.name());
                    } catch (PushException e) {
                        // The PushException is rethrown unchecked, which ends forEach at the first
                        // failure and leaves any remaining matches undeleted.
                        throw new RuntimeException(e);
                    }
                });
    }
}
