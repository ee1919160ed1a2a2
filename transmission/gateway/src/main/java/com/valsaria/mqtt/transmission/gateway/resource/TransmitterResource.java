/*
 * Holds the settings of one MQTT transmitter as an immutable record, fills absent values from a
 * fixed defaults table when it is built, and checks a finished record before the gateway accepts
 * it. Every construction passes through the canonical constructor, which swaps null components for
 * entries of DEFAULTS, so the validator and the reference callbacks see those components already
 * populated. META registers the type with the gateway: its validator, its REST schema names, and
 * four properties that point at other named resources. TransmitterResourceValidator collects every
 * problem into one builder and returns them together rather than stopping at the first error.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualIntValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualLongValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagPathTokenValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagPathValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagProviderValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TopicTokenValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.ValidationContext;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.CompressionTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionHistoryStoreResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.ContextState;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;
import com.inductiveautomation.ignition.gateway.tags.api.TagProviderProfileConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record TransmitterResource(
        @Description("The Name of the tag provider")
        String tagProvider,
        @Description("A path to the root folder where the tag tree starts (optional)")
        String tagPath,
        @Description("The waiting period in milliseconds after an initial tag change event before publishing all changed tags")
        Long tagPacingPeriod,
        @Description("The MQTT Server Set to use with this Transmitter")
        String serverSet,
        @Description("The Discovery Delay in milliseconds. This is useful when using MQTT Engine as the tag provider")
        Long discoveryDelay,
        @Description("The MQTT Transmission History Store to use with this Transmitter")
        String historyStore,
        @Description("Whether or not store and forward should be enabled by default on all tags. The custom tag property 'StoreAndForward' can be used to override this default.")
        Boolean enableStoreForwardByDefault,
        @Description("Flush history in-order (synchronously) before live data resumes")
        Boolean inOrderHistory,
        @Description("Whether or not to publish alarm events on tags via MQTT")
        Boolean alarmEventEnable,
        @Description("The pre-configured alarm journal name to use for alarm reconciliation")
        String alarmJournalName,
        @Description("Use aliases for tag names to optimize payload sizes when publishing data. Not supported when publishing UDTs")
        Boolean aliasedTags,
        @Description("The algorithm to use for compressing payloads before publishing")
        CompressionTypeWrapper compressionTypeWrapper,
        @Description("Converts UDT members to normal Tags before publishing")
        Boolean convertUdts,
        @Description("If selected, treat 'device level UDTs as Sparkplug devices'. Convert UDTs must be true.")
        Boolean deviceLevelUdtsAsDevices,
        @Description("Publish UDT Definitions in BIRTH")
        Boolean publishUdtDefinitions,
        @Description("Optimizes UDT payload sizes in NDATA and DDATA payloads")
        Boolean optimizeUdts,
        @Description("Block incoming commands (writes) to Edge Node and Device Tags")
        Boolean blockCommands,
        @Description("Whether or not to validate the Security Context in write commands")
        Boolean validateSecurityContext,
        @Description("The hashing algorithm to use when decrypting the Security Context (i.e. SHA_1, SHA_224, SHA_256, SHA_384, SHA_512).")
        HashingAlgorithmRecordEnumWrapper securityContextHashingAlgorithm,
        @Description("The hashing password to use when decrypting the Security Context")
        SecretConfig securityContextHashingPassword,
        @Description("Publish data using BED format instead of Sparkplug format")
        Boolean publishBed,
        @Description("The HCP ID of the Transmitter for BED publishing")
        String hcpId,
        @Description("The Echo Request Timeout of the Transmitter for BED publishing - set to zero to disable")
        Integer echoRequestTimeout,
        @Description("An ID representing a logical grouping of Edge Nodes and Devices (optional)")
        String groupId,
        @Description("An ID representing an Edge or Network (EoN) Node (optional)")
        String edgeNodeId,
        @Description("An ID representing a Device (optional)")
        String deviceId,
        @Description("A semicolon delimited list of Tag properties to filter/block from being published")
        String filteredProperties,
        @Description("The amount of time to delay before processing Rebirth NCMD requests after one has been processed (in milliseconds)")
        Long rebirthDebounceDelay,
        @Description("Whether or not to include Sparkplug DataTypes for Metrics in Sparkplug DATA payloads")
        Boolean includeSparkplugDataTypes,
        @Description("Whether to se the Cirrus Link Encoder which will use special encoding for non-Sparkplug supported PropertyDataTypes")
        Boolean useCirrusEncoder,
        @Description("The amount of time to wait after setting the BIRTH timestamp before grabbing the cached BIRTH payloads")
        @Hidden
        Long birthSettleDelay,
        @Hidden
        String calculatedSparkplugIds,
        @Description("Send all properties, including non-default properties, in Sparkplug BIRTH messages")
        @Hidden
        Boolean sendAllProps,
        @Description("The reconciliation window in milliseconds")
        Long reconciliationWindow
) implements ITransmitterResource {
    // Used only by the validator, at debug level when cross-resource checks are skipped and at
    // warn level when errors are found.
    private static final Logger logger = LoggerFactory.getLogger(TransmitterResource.class.getName());

    // Each key equals its component's name, and the same strings serve as DEFAULTS lookup keys,
    // validation field names and reference property names, so renaming a component means changing
    // its key here too.
    public static final String KEY_TAG_PROVIDER = "tagProvider";
    public static final String KEY_TAG_PATH = "tagPath";
    public static final String KEY_TAG_PACING_PERIOD = "tagPacingPeriod";
    public static final String KEY_SERVER_SET = "serverSet";
    public static final String KEY_DISCOVERY_DELAY = "discoveryDelay";
    public static final String KEY_HISTORY_STORE = "historyStore";
    public static final String KEY_ENABLE_STORE_FORWARD_BY_DEFAULT = "enableStoreForwardByDefault";
    public static final String KEY_IN_ORDER_HISTORY = "inOrderHistory";
    public static final String KEY_ALARM_EVENT_ENABLE = "alarmEventEnable";
    public static final String KEY_ALARM_JOURNAL_NAME = "alarmJournalName";
    public static final String KEY_ALIASED_TAGS = "aliasedTags";
    public static final String KEY_COMPRESSION_TYPE_WRAPPER = "compressionTypeWrapper";
    public static final String KEY_CONVERT_UDTS = "convertUdts";
    public static final String KEY_DEVICE_LEVEL_UDTS_AS_DEVICES = "deviceLevelUdtsAsDevices";
    public static final String KEY_PUBLISH_UDT_DEFINITIONS = "publishUdtDefinitions";
    public static final String KEY_OPTIMIZE_UDTS = "optimizeUdts";
    public static final String KEY_BLOCK_COMMANDS = "blockCommands";
    public static final String KEY_VALIDATE_SECURITY_CONTEXT = "validateSecurityContext";
    public static final String KEY_SECURITY_CONTEXT_HASHING_ALGORITHM = "securityContextHashingAlgorithm";
    public static final String KEY_SECURITY_CONTEXT_HASHING_PASSWORD = "securityContextHashingPassword";
    public static final String KEY_PUBLISH_BED = "publishBed";
    public static final String KEY_HCP_ID = "hcpId";
    public static final String KEY_ECHO_REQUEST_TIMEOUT = "echoRequestTimeout";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_EDGE_NODE_ID = "edgeNodeId";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_FILTERED_PROPERTIES = "filteredProperties";
    public static final String KEY_REBIRTH_DEBOUNCE_DELAY = "rebirthDebounceDelay";
    public static final String KEY_INCLUDE_SPARKPLUG_DATA_TYPES = "includeSparkplugDataTypes";
    public static final String KEY_USE_CIRRUS_ENCODER = "useCirrusEncoder";
    public static final String KEY_BIRTH_SETTLE_DELAY = "birthSettleDelay";
    public static final String KEY_CALCULATED_SPARKPLUG_IDS = "calculatedSparkplugIds";
    public static final String KEY_SEND_ALL_PROPS = "sendAllProps";
    public static final String KEY_RECONCILIATION_WINDOW = "reconciliationWindow";
    // Each default's boxed type must match its component's type exactly, because the constructor
    // casts the looked-up Object straight to that type; a Long default on an Integer component
    // would throw ClassCastException during construction.
    public static final Long DEFAULT_TAG_PACING_PERIOD = 1000L;
    public static final Long DEFAULT_DISCOVERY_DELAY = 0L;
    public static final Boolean DEFAULT_ENABLE_STORE_FORWARD_BY_DEFAULT = true;
    public static final Boolean DEFAULT_IN_ORDER_HISTORY = false;
    public static final Boolean DEFAULT_ALARM_EVENT_ENABLE = false;
    public static final Boolean DEFAULT_ALIASED_TAGS = false;
    public static final CompressionTypeWrapper DEFAULT_COMPRESSION_TYPE_WRAPPER = CompressionTypeWrapper.NONE;
    public static final Boolean DEFAULT_CONVERT_UDTS = true;
    public static final Boolean DEFAULT_DEVICE_LEVEL_UDTS_AS_DEVICES = false;
    public static final Boolean DEFAULT_PUBLISH_UDT_DEFINITIONS = false;
    public static final Boolean DEFAULT_OPTIMIZE_UDTS = false;
    public static final Boolean DEFAULT_BLOCK_COMMANDS = false;
    public static final Boolean DEFAULT_VALIDATE_SECURITY_CONTEXT = false;
    public static final Boolean DEFAULT_PUBLISH_BED = false;
    // Unlike the other defaults this one is negative; the validator's error message names 0 as the
    // value that disables the echo request.
    public static final Integer DEFAULT_ECHO_REQUEST_TIMEOUT = -1;
    // A single semicolon-delimited string, the same form the filteredProperties component takes; a
    // user value replaces it entirely rather than being merged with it.
    public static final String DEFAULT_FILTERED_PROPERTIES = "accessRights;clampMode;deadband;deadbandMode;formatString;historicalDeadband;historicalDeadbandMode;historicalDeadbandStyle;historyEnabled;historyMaxAge;historyMaxAgeUnits;historyProvider;historySampleRate;historySampleRateUnits;historyTagGroup;historyTimeDeadband;historyTimeDeadbandUnits;opcItemPath;opcServer;permissionModel;rawHigh;rawLow;sampleMode;scaleFactor;scaleMode;scaledHigh;scaledLow;tagGroup;valueSource;expression;expressionType;ConfiguredTagPath;eventScripts;readPermissions;writePermissions;eventScripts;parentEnabled;sourceTagPath";
    public static final Long DEFAULT_REBIRTH_DEBOUNCE_DELAY = 5000L;
    public static final Boolean DEFAULT_INCLUDE_SPARKPLUG_DATA_TYPES = true;
    public static final Boolean DEFAULT_USE_CIRRUS_ENCODER = true;
    public static final Long DEFAULT_BIRTH_SETTLE_DELAY = 0L;
    public static final Boolean DEFAULT_SEND_ALL_PROPS = false;
    // Not part of DEFAULTS, so the constructor never applies it; a null tagProvider stays null and
    // fails the validator's not-null check.
    public static final String DEFAULT_TAG_PROVIDER_NAME = "default";
    public static final Long DEFAULT_RECONCILIATION_WINDOW = 5000L;
    // Also absent from DEFAULTS, so a null securityContextHashingAlgorithm is stored as null by
    // the constructor.
    public static final HashingAlgorithmRecordEnumWrapper DEFAULT_HASHING_ALGORITHM = HashingAlgorithmRecordEnumWrapper.SHA_256;

    // INITIAL_ values are starting suggestions for a new transmitter and, unlike the DEFAULT_
    // values, are not applied by the constructor.
    public static final String INITIAL_TAG_PATH = "MQTT Tags";
    public static final String INITIAL_NAME = "Example Transmitter";
    public static final String INITIAL_GROUP_ID = "My MQTT Group";
    // Evaluated once at class load, so every use in one JVM run sees the same suffix: the first
    // six characters of a random UUID, for example "Edge Node 3f2a9c".
    public static final String INITIAL_EDGE_NODE_ID = StringUtils.join(new String[]{"Edge Node ", UUID.randomUUID().toString().substring(0, 6)});

    // Lookup table behind getFieldDefault. Map.ofEntries builds an unmodifiable map and throws at
    // class initialisation on a null value or a repeated key, so each entry needs a distinct key
    // and a non-null default.
    private static final Map<String, Object> DEFAULTS = Map.ofEntries(
            Map.entry(KEY_TAG_PACING_PERIOD, DEFAULT_TAG_PACING_PERIOD),
            Map.entry(KEY_DISCOVERY_DELAY, DEFAULT_DISCOVERY_DELAY),
            Map.entry(KEY_ENABLE_STORE_FORWARD_BY_DEFAULT, DEFAULT_ENABLE_STORE_FORWARD_BY_DEFAULT),
            Map.entry(KEY_IN_ORDER_HISTORY, DEFAULT_IN_ORDER_HISTORY),
            Map.entry(KEY_ALARM_EVENT_ENABLE, DEFAULT_ALARM_EVENT_ENABLE),
            Map.entry(KEY_ALIASED_TAGS, DEFAULT_ALIASED_TAGS),
            Map.entry(KEY_COMPRESSION_TYPE_WRAPPER, DEFAULT_COMPRESSION_TYPE_WRAPPER),
            Map.entry(KEY_CONVERT_UDTS, DEFAULT_CONVERT_UDTS),
            Map.entry(KEY_DEVICE_LEVEL_UDTS_AS_DEVICES, DEFAULT_DEVICE_LEVEL_UDTS_AS_DEVICES),
            Map.entry(KEY_PUBLISH_UDT_DEFINITIONS, DEFAULT_PUBLISH_UDT_DEFINITIONS),
            Map.entry(KEY_OPTIMIZE_UDTS, DEFAULT_OPTIMIZE_UDTS),
            Map.entry(KEY_BLOCK_COMMANDS, DEFAULT_BLOCK_COMMANDS),
            Map.entry(KEY_VALIDATE_SECURITY_CONTEXT, DEFAULT_VALIDATE_SECURITY_CONTEXT),
            Map.entry(KEY_PUBLISH_BED, DEFAULT_PUBLISH_BED),
            Map.entry(KEY_ECHO_REQUEST_TIMEOUT, DEFAULT_ECHO_REQUEST_TIMEOUT),
            Map.entry(KEY_FILTERED_PROPERTIES, DEFAULT_FILTERED_PROPERTIES),
            Map.entry(KEY_REBIRTH_DEBOUNCE_DELAY, DEFAULT_REBIRTH_DEBOUNCE_DELAY),
            Map.entry(KEY_INCLUDE_SPARKPLUG_DATA_TYPES, DEFAULT_INCLUDE_SPARKPLUG_DATA_TYPES),
            Map.entry(KEY_USE_CIRRUS_ENCODER, DEFAULT_USE_CIRRUS_ENCODER),
            Map.entry(KEY_BIRTH_SETTLE_DELAY, DEFAULT_BIRTH_SETTLE_DELAY),
            Map.entry(KEY_SEND_ALL_PROPS, DEFAULT_SEND_ALL_PROPS),
            Map.entry(KEY_RECONCILIATION_WINDOW, DEFAULT_RECONCILIATION_WINDOW)
    );

    // Target type for the alarm journal reference; the owner "ignition" places it in the
    // platform's namespace rather than this module's.
    private static final ResourceType ALARM_JOURNAL_RESOURCE_TYPE = new ResourceType("ignition", "alarm-journal");

    // Identifies transmitter resources to the gateway configuration system; the server set and
    // history store resource types are referenced from their own classes.
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "transmitter");

    // Ties the record class to its resource type, validator, OpenAPI schema grouping and
    // references. For each of the four reference properties, value() tells the gateway which name
    // this transmitter points at, and onUpdate runs when the target is renamed: it passes the
    // record, the key and the new name to ResourceUtils.updateField and casts the result back to
    // TransmitterResource. Because the key string selects the field, each reference key must stay
    // equal to its component name.
    public static final ResourceTypeMeta<TransmitterResource> META = ResourceTypeMeta.newBuilder(TransmitterResource.class)
            .resourceType(RESOURCE_TYPE)
            .categoryName("MQTT Transmission Transmitter Settings")
            .withValidator(new TransmitterResourceValidator())
            .buildRouteDelegate(routes -> routes
                    .configSchema(TransmitterResource.class)
                    .openApiGroupName("MQTT Transmission")
                    .openApiTagName("mqtt-transmission-transmitter"))
            .buildReferenceDelegate(refs -> refs
                    .referenceProperty(KEY_SERVER_SET, refFinder -> refFinder
                            .targetType(TransmissionServerSetResource.RESOURCE_TYPE)
                            .value(TransmitterResource::serverSet)
                            .onUpdate((transmitterResource, newName) -> (TransmitterResource) ResourceUtils.updateField(transmitterResource, KEY_SERVER_SET, newName)))
                    .referenceProperty(KEY_HISTORY_STORE, refFinder -> refFinder
                            .targetType(TransmissionHistoryStoreResource.RESOURCE_TYPE)
                            .value(TransmitterResource::historyStore)
                            .onUpdate((transmitterResource, newName) -> (TransmitterResource) ResourceUtils.updateField(transmitterResource, KEY_HISTORY_STORE, newName)))
                    .referenceProperty(KEY_TAG_PROVIDER, refFinder -> refFinder
                            .targetType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
                            .value(TransmitterResource::tagProvider)
                            .onUpdate((transmitterResource, newName) -> (TransmitterResource) ResourceUtils.updateField(transmitterResource, KEY_TAG_PROVIDER, newName)))
                    .referenceProperty(KEY_ALARM_JOURNAL_NAME, refFinder -> refFinder
                            .targetType(ALARM_JOURNAL_RESOURCE_TYPE)
                            .value(TransmitterResource::alarmJournalName)
                            .onUpdate((transmitterResource, newName) -> (TransmitterResource) ResourceUtils.updateField(transmitterResource, KEY_ALARM_JOURNAL_NAME, newName)))
            )
            .build();

    // Null-coalescing step used by the constructor: a non-null value wins, otherwise the table
    // default is returned. For example ("tagPacingPeriod", null) gives 1000L, ("tagPacingPeriod",
    // 250L) gives 250L, and ("tagPath", null) gives null because tagPath has no entry.
    public static Object getFieldOrDefault(String fieldName, Object fieldValue) {
        return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
    }

    // Returns null for any key not in DEFAULTS, including unknown names, so callers cannot tell
    // "no default" apart from "misspelt key".
    public static Object getFieldDefault(String fieldName) {
        return DEFAULTS.getOrDefault(fieldName, null);
    }

    // Explicit canonical constructor, so every path that creates the record, including
    // deserialisation and the reference onUpdate callbacks, runs this defaulting. Components
    // present in DEFAULTS are never null afterwards; all other components keep the argument as
    // given.
    public TransmitterResource(
            String tagProvider,
            String tagPath,
            Long tagPacingPeriod,
            String serverSet,
            Long discoveryDelay,
            String historyStore,
            Boolean enableStoreForwardByDefault,
            Boolean inOrderHistory,
            Boolean alarmEventEnable,
            String alarmJournalName,
            Boolean aliasedTags,
            CompressionTypeWrapper compressionTypeWrapper,
            Boolean convertUdts,
            Boolean deviceLevelUdtsAsDevices,
            Boolean publishUdtDefinitions,
            Boolean optimizeUdts,
            Boolean blockCommands,
            Boolean validateSecurityContext,
            HashingAlgorithmRecordEnumWrapper securityContextHashingAlgorithm,
            SecretConfig securityContextHashingPassword,
            Boolean publishBed,
            String hcpId,
            Integer echoRequestTimeout,
            String groupId,
            String edgeNodeId,
            String deviceId,
            String filteredProperties,
            Long rebirthDebounceDelay,
            Boolean includeSparkplugDataTypes,
            Boolean useCirrusEncoder,
            Long birthSettleDelay,
            String calculatedSparkplugIds,
            Boolean sendAllProps,
            Long reconciliationWindow
    ) {
        // Reference names and path strings are stored as given with no trimming; blank or unknown
        // values are left for the validator to report.
        this.tagProvider = tagProvider;
        this.tagPath = tagPath;
        // The cast relies on DEFAULTS holding a Long for this key; a null argument becomes 1000L
        // here.
        this.tagPacingPeriod = (Long) getFieldOrDefault(KEY_TAG_PACING_PERIOD, tagPacingPeriod);
        this.serverSet = serverSet;
        this.discoveryDelay = (Long) getFieldOrDefault(KEY_DISCOVERY_DELAY, discoveryDelay);
        this.historyStore = historyStore;
        this.enableStoreForwardByDefault = (Boolean) getFieldOrDefault(KEY_ENABLE_STORE_FORWARD_BY_DEFAULT, enableStoreForwardByDefault);
        this.inOrderHistory = (Boolean) getFieldOrDefault(KEY_IN_ORDER_HISTORY, inOrderHistory);
        this.alarmEventEnable = (Boolean) getFieldOrDefault(KEY_ALARM_EVENT_ENABLE, alarmEventEnable);
        this.alarmJournalName = alarmJournalName;
        this.aliasedTags = (Boolean) getFieldOrDefault(KEY_ALIASED_TAGS, aliasedTags);
        this.compressionTypeWrapper = (CompressionTypeWrapper) getFieldOrDefault(KEY_COMPRESSION_TYPE_WRAPPER, compressionTypeWrapper);
        this.convertUdts = (Boolean) getFieldOrDefault(KEY_CONVERT_UDTS, convertUdts);
        this.deviceLevelUdtsAsDevices = (Boolean) getFieldOrDefault(KEY_DEVICE_LEVEL_UDTS_AS_DEVICES, deviceLevelUdtsAsDevices);
        this.publishUdtDefinitions = (Boolean) getFieldOrDefault(KEY_PUBLISH_UDT_DEFINITIONS, publishUdtDefinitions);
        this.optimizeUdts = (Boolean) getFieldOrDefault(KEY_OPTIMIZE_UDTS, optimizeUdts);
        this.blockCommands = (Boolean) getFieldOrDefault(KEY_BLOCK_COMMANDS, blockCommands);
        this.validateSecurityContext = (Boolean) getFieldOrDefault(KEY_VALIDATE_SECURITY_CONTEXT, validateSecurityContext);
        // Neither the algorithm nor the password is defaulted, so both may be null even when
        // validateSecurityContext is true; the validator does not check them.
        this.securityContextHashingAlgorithm = securityContextHashingAlgorithm;
        this.securityContextHashingPassword = securityContextHashingPassword;
        this.publishBed = (Boolean) getFieldOrDefault(KEY_PUBLISH_BED, publishBed);
        this.hcpId = hcpId;
        // A null timeout becomes -1, while an explicit value, including 0, is kept unchanged.
        this.echoRequestTimeout = (Integer) getFieldOrDefault(KEY_ECHO_REQUEST_TIMEOUT, echoRequestTimeout);
        this.groupId = groupId;
        this.edgeNodeId = edgeNodeId;
        this.deviceId = deviceId;
        // Only null triggers the default; an empty string is non-null and is stored as an empty
        // filter list.
        this.filteredProperties = (String) getFieldOrDefault(KEY_FILTERED_PROPERTIES, filteredProperties);
        this.rebirthDebounceDelay = (Long) getFieldOrDefault(KEY_REBIRTH_DEBOUNCE_DELAY, rebirthDebounceDelay);
        this.includeSparkplugDataTypes = (Boolean) getFieldOrDefault(KEY_INCLUDE_SPARKPLUG_DATA_TYPES, includeSparkplugDataTypes);
        this.useCirrusEncoder = (Boolean) getFieldOrDefault(KEY_USE_CIRRUS_ENCODER, useCirrusEncoder);
        this.birthSettleDelay = (Long) getFieldOrDefault(KEY_BIRTH_SETTLE_DELAY, birthSettleDelay);
        // Stored as supplied with no default and not checked by the validator.
        this.calculatedSparkplugIds = calculatedSparkplugIds;
        this.sendAllProps = (Boolean) getFieldOrDefault(KEY_SEND_ALL_PROPS, sendAllProps);
        // Last defaulted component; a null reconciliation window becomes 5000L, which meets the
        // validator's minimum of 1000.
        this.reconciliationWindow = (Long) getFieldOrDefault(KEY_RECONCILIATION_WINDOW,reconciliationWindow);
    }

    // Stateless check registered through META. Every rule adds to one builder instead of returning
    // early, so a single call reports all problems at once; the gateway-dependent checks run only
    // while the gateway context is RUNNING.
    public static class TransmitterResourceValidator implements ResourceValidator<TransmitterResource> {
        @Override
        public Optional<ValidationErrors> validate(TransmitterResource resource) {
            // Shared by the inline checks and by every ValidationContext below, so messages from
            // all sources accumulate in one place.
            ValidationErrors.Builder builder = new ValidationErrors.Builder();
            // Require a TagProvider
            builder.requireNotNull(KEY_TAG_PROVIDER, resource.tagProvider);

            // Require a TagPacingPeriod
            builder.requireNotNull(KEY_TAG_PACING_PERIOD, resource.tagPacingPeriod);

            // Require a Rebirth Debounce Delay
            builder.requireNotNull(KEY_REBIRTH_DEBOUNCE_DELAY, resource.rebirthDebounceDelay);

            // Require a Include Sparkplug Data Types setting
            builder.requireNotNull(KEY_INCLUDE_SPARKPLUG_DATA_TYPES, resource.includeSparkplugDataTypes);

            // Require a BIRTH Settle Delay setting
            builder.requireNotNull(KEY_BIRTH_SETTLE_DELAY, resource.birthSettleDelay);

            // Require a Send All Props setting
            builder.requireNotNull(KEY_SEND_ALL_PROPS, resource.sendAllProps);

            // Require a Compression Type
            builder.requireNotNull(KEY_COMPRESSION_TYPE_WRAPPER, resource.compressionTypeWrapper);

            // Require Group ID if Edge Node is set
            builder.checkField(resource.edgeNodeId == null || resource.edgeNodeId.isBlank()
                    || resource.groupId != null && !resource.groupId.isBlank(), KEY_GROUP_ID,
                    "GroupId is required when EdgeNodeId is set");

            // Cannot use aliases when publishing UDTs
            builder.check(resource.convertUdts || !resource.aliasedTags, "Aliased tags are not supported when publishing UDTs");

            // Require Edge Node ID if device ID is set
            builder.checkField(resource.deviceId == null || resource.deviceId.isBlank()
                    || resource.edgeNodeId != null && !resource.edgeNodeId.isBlank(), KEY_EDGE_NODE_ID,
                    "EdgeNodeId is required when DeviceId is set");

            // Aliasing cannot be enabled if Store and Forward is enabled
            builder.check(!resource.aliasedTags || resource.historyStore == null,
                    "Aliasing must not be enabled if store and forward is enabled");

            // Validate the base path
            new TagPathValidator(true, true, true)
                    .validate(new ValidationContext(builder, resource.tagPath), KEY_TAG_PATH);
            // Validate the Sparkplug ID tokens
            new TagPathTokenValidator(true)
                    .validate(new ValidationContext(builder, resource.groupId), KEY_GROUP_ID);
            // Each Sparkplug ID is checked twice, once as a tag path token and once as a topic
            // token, because the same value is used in both places; each failing validator adds
            // its own message under the same field key.
            new TopicTokenValidator(true)
                    .validate(new ValidationContext(builder, resource.groupId), KEY_GROUP_ID);
            // The edge node ID goes through the same pair of token checks as the group ID, with
            // its messages filed under the edge node key.
            new TagPathTokenValidator(true)
                    .validate(new ValidationContext(builder, resource.edgeNodeId), KEY_EDGE_NODE_ID);
            new TopicTokenValidator(true)
                    .validate(new ValidationContext(builder, resource.edgeNodeId), KEY_EDGE_NODE_ID);
            // The device ID gets the same pair of token checks, with its messages filed under the
            // device key.
            new TagPathTokenValidator(true)
                    .validate(new ValidationContext(builder, resource.deviceId), KEY_DEVICE_ID);
            new TopicTokenValidator(true)
                    .validate(new ValidationContext(builder, resource.deviceId), KEY_DEVICE_ID);
            // Tag Pacing Period
            new GreaterEqualLongValidator(1L, "The tag pacing period must be greater than 0")
                    .validate(new ValidationContext(builder, resource.tagPacingPeriod), KEY_TAG_PACING_PERIOD);

            // Echo request timeout
            new GreaterEqualIntValidator(10, true, "To disable set the 'Echo Request Timeout' to 0." +
                    " If enabled, it must be greater than or equal to 10 seconds")
                    .validate(new ValidationContext(builder, resource.echoRequestTimeout), KEY_ECHO_REQUEST_TIMEOUT);

            // Reconciliation window
            new GreaterEqualLongValidator(1000L, "The Reconciliation Window must be greater than or equal to 1000 milliseconds")
                    .validate(new ValidationContext(builder, resource.reconciliationWindow), KEY_RECONCILIATION_WINDOW);

            // Rebirth Debounce Delay
            new GreaterEqualLongValidator(5000L, "The Rebirth Debounce Delay must be greater than or equal to 5000 milliseconds")
                    .validate(new ValidationContext(builder, resource.rebirthDebounceDelay), KEY_REBIRTH_DEBOUNCE_DELAY);

            // Cross-resource checks need live gateway state; the settings singleton may have no
            // context yet, for example while the module is still starting.
            GatewayContext context = TransmissionSettings.getInstance().getContext();
            // When the context is null or not RUNNING, the whole block of existence checks is
            // skipped, so a record naming a missing provider, journal, server set or history store
            // passes here and only the rules above apply.
            if (context != null && context.getState() == ContextState.RUNNING) {
                new TagProviderValidator(context)
                        .validate(new ValidationContext(builder, resource.tagProvider), KEY_TAG_PROVIDER);

                // Uses isEmpty, not isBlank, so a name made only of spaces is still looked up and
                // reported as missing. An empty or null name skips the check, which leaves the
                // journal optional.
                if (resource.alarmJournalName != null && !resource.alarmJournalName.isEmpty()) {
                    // The check is an exact, case-sensitive List.contains against the journal
                    // profile names the alarm manager reports at this moment.
                    List<String> journals = context.getAlarmManager().getAvailableJournalProfiles();
                    if (!journals.contains(resource.alarmJournalName)) {
                        builder.addFieldMessage(KEY_ALARM_JOURNAL_NAME, "Alarm Journal '" + resource.alarmJournalName + "' does not exist");
                    }
                }

                // Only a non-empty server set name is checked, so an unset server set passes
                // validation.
                if (resource.serverSet != null && !resource.serverSet.isEmpty()) {
                    TransmissionServerSetResourceHandler serverSetHandler = TransmissionSettings.getInstance().getServerSetResourceHandler();
                    // When the handler is null the name is accepted without any lookup; an error
                    // is added only when a handler exists and finds no resource by that name.
                    if (serverSetHandler != null && serverSetHandler.findResource(resource.serverSet).isEmpty()) {
                        builder.addFieldMessage(KEY_SERVER_SET, "Server Set '" + resource.serverSet + "' does not exist");
                    }
                }

                // Same pattern as the server set check: an empty or null history store name skips
                // the lookup, and a missing handler accepts the name without checking it.
                if (resource.historyStore != null && !resource.historyStore.isEmpty()) {
                    TransmissionHistoryStoreResourceHandler historyStoreHandler = TransmissionSettings.getInstance().getHistoryStoreResourceHandler();
                    if (historyStoreHandler != null && historyStoreHandler.findResource(resource.historyStore).isEmpty()) {
                        builder.addFieldMessage(KEY_HISTORY_STORE, "History Store '" + resource.historyStore + "' does not exist");
                    }
                }
            } else {
                // Logs why the existence checks were skipped without failing validation; the state
                // is printed as "N/A" when there is no context.
                logger.debug("Skipping cross-resource validation - context={}, state={}",
                        context != null ? "present" : "null",
                        context != null ? context.getState() : "N/A");
            }

            // Returns Optional.empty() when no messages were added, which callers read as a valid
            // record, and otherwise the full set of collected errors.
            Optional<ValidationErrors> errors = builder.buildIfNotEmpty();
            // Logs every error at warn level before returning, so each rejected save also leaves a
            // log entry; the errors are still returned to the caller unchanged.
            errors.ifPresent(e -> logger.warn("Transmitter validation errors: {}", ResourceUtils.formatValidationErrors(e)));
            return errors;
        }
    }
}
