/*
 * Defines the stored configuration for publishing files over MQTT Transmission. It names the tag
 * provider and folder that hold the file control and information tags, the Sparkplug Group, Edge
 * Node and optional Device IDs used to publish, and the chunk size, pacing, acknowledgement and
 * retry limits. The canonical record constructor fills most missing values from the DEFAULTS map
 * through getFieldOrDefault, so a partly filled resource still carries usable numbers. META
 * registers the resource type with the gateway, exposes its schema on the configuration routes and
 * tracks the tag provider as a reference. It also attaches the nested validator, which gathers
 * field errors into a single ValidationErrors result.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualIntValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.IntRangeValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.MultiFieldValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagPathTokenValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagPathValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagProviderValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TopicTokenValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.ValidationRules;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.ContextState;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.api.TagProviderProfileConfig;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record TransmissionFilesResource(@Description("The name of the tag provider where the file control and information tags will be created") String tagProvider,
                                        @Description("The path to the Tag folder under the specified Tag Provider where the file control and information tags will be created") String tagFolderPath,
                                        @Description("Enable auto-publishing") Boolean enableAutoPublishing,
                                        @Description("The rate to scan the 'Files' directory specified in the 'Publish Files Path' tag for files to publish") Integer fileScanRate,
                                        @Description("Time Unit for the 'File Scan Rate' configuration parameter") TimeUnitWrapper fileScanRateTimeUnit,
                                        @Description("To publish files MQTT Transmission uses a configured Transmitter. The Group ID must match an existing Sparkplug Edge Node and cannot be null") String groupId,
                                        @Description("To publish files MQTT Transmission uses a configured Transmitter. The Edge Node ID must match an existing Sparkplug Edge Node and cannot be null") String edgeNodeId,
                                        @Description("To publish files MQTT Transmission uses a configured Transmitter. The Device ID that matches an existing Sparkplug Edge Node (Optional)") String deviceId,
                                        @Description("Number of bytes to transfer in one message") Integer messageSize,
                                        @Description("Message Pacing Period in milliseconds") Integer messagePacingPeriod,
                                        @Description("Message acknowledgement timeout in seconds") Integer messageAckTimeout,
                                        @Description("Number of retries to publish a file or a chunk of a file") Integer numberRetries,
                                        @Description("If checked, the metrics will contain basic file attributes (i.e. CreationTime, LastModifiedTime, and LastAccessTime).") Boolean submitBasicFileAttributes) {
    // Used only by the validator, to warn with the formatted errors when a resource fails
    // validation.
    private static Logger logger = LoggerFactory.getLogger(TransmissionFilesResource.class.getName());

    // Must equal the record component name, because it serves both as the reference property key
    // in META and as the DEFAULTS key for the tag provider.
    public static final String KEY_TAG_PROVIDER = "tagProvider";

    // The namespace and type name pair that identifies this resource among gateway configuration
    // resources; META binds the record to it.
    public static final ResourceType RESOURCE_TYPE = new ResourceType(
            "com.valsaria.mqtt.transmission.gateway",
            "file"
    );

    // Built once at class load, with one validator instance for this type. The reference delegate
    // declares tagProvider as pointing to a tag provider resource, read through the tagProvider
    // accessor. When that provider is renamed, onUpdate returns the record produced by
    // ResourceUtils.updateField with the new name, cast back to this type; the literal
    // "tagProvider" there must match the component name.
    public static final ResourceTypeMeta<TransmissionFilesResource> META = ResourceTypeMeta
        .newBuilder(TransmissionFilesResource.class)
        .resourceType(RESOURCE_TYPE)
        .categoryName("MQTT Transmission File Settings")
        .withValidator(new TransmissionFilesResourceValidator())
        .buildRouteDelegate(routes ->
            routes
                .configSchema(TransmissionFilesResource.class)
                .openApiGroupName("MQTT Transmission")
                .openApiTagName("mqtt-transmission-file")
        )
        .buildReferenceDelegate(refs ->
            refs.referenceProperty(
                KEY_TAG_PROVIDER,
                referenceFinder -> referenceFinder
                    .targetType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
                    .value(TransmissionFilesResource::tagProvider)
                    .onUpdate((original, newName) -> (TransmissionFilesResource) ResourceUtils.updateField(original, "tagProvider", newName))
            )
        )
        .build();

    // These keys repeat the record component names. They index DEFAULTS and label each field's
    // rules in the validator, so renaming a component means changing its key too.
    public static final String KEY_TAG_FOLDER_PATH = "tagFolderPath";

    public static final String KEY_DEVICE_ID = "deviceId";

    public static final String KEY_FILE_SCAN_RATE = "fileScanRate";

    public static final String KEY_FILE_SCAN_RATE_TIME_UNIT = "fileScanRateTimeUnit";

    public static final String KEY_MESSAGE_SIZE = "messageSize";

    public static final String KEY_MESSAGE_PACING_PERIOD = "messagePacingPeriod";

    public static final String KEY_MESSAGE_ACK_TIMEOUT = "messageAckTimeout";

    public static final String KEY_NUMBER_RETRIES = "numberRetries";

    public static final String KEY_ENABLE_AUTO_PUBLISHING = "enableAutoPublishing";

    public static final String KEY_GROUP_ID = "groupId";

    public static final String KEY_EDGE_NODE_ID = "edgeNodeId";

    public static final String KEY_SUBMIT_BASIC_FILE_ATTRIBUTES = "submitBasicFileAttributes";

    // Applied by the constructor when a component arrives null. For example, a null messageSize
    // becomes 1000, and a null fileScanRate with a null unit becomes 60 SECONDS.
    public static final boolean DFLT_ENABLE_AUTO_PUBLISHING = false;

    public static final String DFLT_GROUP_ID = "Group ID";

    public static final String DFLT_EDGE_NODE_ID = "Edge Node ID";

    public static final int DFLT_FILE_SCAN_RATE = 60;

    public static final TimeUnitWrapper DFLT_FILE_SCAN_RATE_TIME_UNIT = TimeUnitWrapper.SECONDS;

    public static final int DFLT_MESSAGE_SIZE = 1000;

    public static final int DFLT_PACING_PERIOD = 1000;

    public static final int DFLT_NUMBER_RETRIES = 3;

    public static final int DFLT_ACK_TOUT = 10;

    // These two sit in DEFAULTS, but the constructor does not apply them, so they are reached only
    // through getFieldDefault or getFieldOrDefault.
    public static final String DFLT_TAG_PROVIDER = "Tag Provider";

    public static final String DFLT_TAG_FOLDER_PATH = "Tag Folder Path";

    // Bounds checked by the validator. Only message size has an upper bound, 250,000,000 bytes;
    // pacing period, ack timeout and retries have only minimums of 100 ms, 1 s and 0.
    private static final int MIN_MESSAGE_SIZE = 100;

    private static final int MIN_PACING_PERIOD = 100;

    private static final int MIN_ACK_TOUT = 1;

    private static final int MIN_NUMBER_RETRIES = 0;

    private static final int MAX_MESSAGE_SIZE = 250_000_000;

    // The error texts are joined once at class load with the bound values embedded, so changing a
    // MIN or MAX constant also changes the message shown to the user.
    private static final String INVALID_MESSAGE_MSG = StringUtils.join("Invalid message size. Expected range: [",
            MIN_MESSAGE_SIZE, ",...,", MAX_MESSAGE_SIZE, "] bytes.");

    private static final String INVALID_PACING_PERIOD_MSG = StringUtils.join("Invalid pacing period. Expected to be greater" +
            " than or equal to ", MIN_PACING_PERIOD, " milliseconds.");

    private static final String INVALID_ACK_TOUT_MSG = StringUtils.join("Invalid sequence ACK timeout. Expected to be greater than or equal to ", MIN_ACK_TOUT, " seconds.");

    private static final String INVALID_NUMBER_RETRIES_MSG = StringUtils.join("Invalid number of retries. Expected to be greater than or equal to ",
            MIN_NUMBER_RETRIES, ".");


    // Map.ofEntries builds an immutable map and rejects duplicate keys or null values when the
    // class loads, so every default here must be non-null. Values are stored boxed, so each one's
    // runtime type must match the cast in the constructor; for example, the int 1000 is stored as
    // an Integer.
    private static final Map<String, Object> DEFAULTS = Map.ofEntries(
            Map.entry(KEY_FILE_SCAN_RATE, DFLT_FILE_SCAN_RATE),
            Map.entry(KEY_FILE_SCAN_RATE_TIME_UNIT, DFLT_FILE_SCAN_RATE_TIME_UNIT),
            Map.entry(KEY_GROUP_ID, DFLT_GROUP_ID),
            Map.entry(KEY_EDGE_NODE_ID, DFLT_EDGE_NODE_ID),
            Map.entry(KEY_MESSAGE_SIZE, DFLT_MESSAGE_SIZE),
            Map.entry(KEY_MESSAGE_PACING_PERIOD, DFLT_PACING_PERIOD),
            Map.entry(KEY_MESSAGE_ACK_TIMEOUT, DFLT_ACK_TOUT),
            Map.entry(KEY_NUMBER_RETRIES, DFLT_NUMBER_RETRIES),
            Map.entry(KEY_ENABLE_AUTO_PUBLISHING, DFLT_ENABLE_AUTO_PUBLISHING),
            Map.entry(KEY_TAG_PROVIDER, DFLT_TAG_PROVIDER),
            Map.entry(KEY_TAG_FOLDER_PATH, DFLT_TAG_FOLDER_PATH)
    );

    /**
     * Uses passed in field value or gets the appropriate field default
     * from the defaults of the {@link TransmissionFilesResource}.
     *
     * @param fieldName  The name of the field whose value or default you want
     * @param fieldValue The value, if it exists, you care to pass in
     * @return Returns the field value or default if the {@code fieldName}
     * passed in exists. Otherwise, return null
     */

    public static Object getFieldOrDefault(String fieldName,
                                           Object fieldValue) {
        // Only null triggers the default. getFieldOrDefault("messageSize", null) returns 1000,
        // getFieldOrDefault("messageSize", 500) returns 500, and a null value for a key absent
        // from DEFAULTS, such as "deviceId", returns null.
        return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
    }

    /**
     * Gets the default value of the field if present in
     * {@link TransmissionFilesResource#DEFAULTS}
     *
     * @param fieldName The name of the field whose value or default you want
     * @return Returns the default value of the {@code fieldName}
     * passed in. If the {@code fieldName} is not part of {@link TransmissionFilesResource#DEFAULTS}
     * return null
     */

    public static Object getFieldDefault(String fieldName) {
        return DEFAULTS.getOrDefault(fieldName, null);
    }

    // Canonical record constructor, so every instance passes through it. Each cast must match the
    // boxed type stored for its key in DEFAULTS, otherwise a ClassCastException is thrown.
    public TransmissionFilesResource(String tagProvider,
                                     String tagFolderPath,
                                     Boolean enableAutoPublishing,
                                     Integer fileScanRate,
                                     TimeUnitWrapper fileScanRateTimeUnit,
                                     String groupId,
                                     String edgeNodeId,
                                     String deviceId,
                                     Integer messageSize,
                                     Integer messagePacingPeriod,
                                     Integer messageAckTimeout,
                                     Integer numberRetries,
                                     Boolean submitBasicFileAttributes) {
        // Tag provider and folder path are stored as given, so a null or blank value survives
        // construction and is left for the validator's notBlank rules.
        this.tagProvider = tagProvider;
        this.tagFolderPath = tagFolderPath;
        this.enableAutoPublishing = (Boolean) getFieldOrDefault(KEY_ENABLE_AUTO_PUBLISHING, enableAutoPublishing);
        this.fileScanRate = (Integer) getFieldOrDefault(KEY_FILE_SCAN_RATE, fileScanRate);
        this.fileScanRateTimeUnit = (TimeUnitWrapper) getFieldOrDefault(KEY_FILE_SCAN_RATE_TIME_UNIT, fileScanRateTimeUnit);
        this.groupId = (String) getFieldOrDefault(KEY_GROUP_ID, groupId);
        this.edgeNodeId = (String) getFieldOrDefault(KEY_EDGE_NODE_ID, edgeNodeId);
        // Device ID is optional, has no DEFAULTS entry and stays null when not supplied.
        this.deviceId = deviceId;
        this.messageSize = (Integer) getFieldOrDefault(KEY_MESSAGE_SIZE, messageSize);
        this.messagePacingPeriod = (Integer) getFieldOrDefault(KEY_MESSAGE_PACING_PERIOD, messagePacingPeriod);
        this.messageAckTimeout = (Integer) getFieldOrDefault(KEY_MESSAGE_ACK_TIMEOUT, messageAckTimeout);
        this.numberRetries = (Integer) getFieldOrDefault(KEY_NUMBER_RETRIES, numberRetries);
        // Both null and false give false, so this component is never null.
        this.submitBasicFileAttributes = submitBasicFileAttributes != null && submitBasicFileAttributes;
    }

    // Registers rules for each field and applies them all to one builder rather than stopping at
    // the first problem. It then logs any errors and returns them; an empty Optional means the
    // resource passed.
    public static class TransmissionFilesResourceValidator implements ResourceValidator<TransmissionFilesResource> {

        @Override
        public Optional<ValidationErrors> validate(TransmissionFilesResource resource) {
            ValidationErrors.Builder builder = new ValidationErrors.Builder();

            // The time unit is the only field checked directly here. Its message lists every
            // TimeUnitWrapper constant so the user sees the accepted values.
            builder.checkField(resource.fileScanRateTimeUnit != null, "fileScanRateTimeUnit",
                    "Field fileScanRateTimeUnit is required and must be one of the following values: "
                            + Arrays.toString(TimeUnitWrapper.values()));

            // Make sure required fields are set
            MultiFieldValidator<String> stringValidator = new MultiFieldValidator<>();

            // The rules are kept in a variable so that the provider existence check can be added
            // conditionally below; notBlank applies in every gateway state.
            ValidationRules<String> tagProviderRules = new ValidationRules<String>()
                    .notBlank();

            // TagProviderValidator takes a GatewayContext, so it is added only when a context
            // exists and is RUNNING. Before that, only the blankness of the tag provider is
            // checked.
            GatewayContext context = TransmissionSettings.getInstance().getContext();
            if (context != null && context.getState() == ContextState.RUNNING) {
                tagProviderRules.withValidator(new TagProviderValidator(context));
            }
            stringValidator.addValidationRules(
                    TransmissionFilesResource.KEY_TAG_PROVIDER,
                    resource.tagProvider, tagProviderRules);

            stringValidator.addValidationRules(TransmissionFilesResource.KEY_TAG_FOLDER_PATH,
                    resource.tagFolderPath,
                    new ValidationRules<String>()
                            .notBlank()
                            .withValidator(new TagPathValidator(false, false, false)));

            // Group and Edge Node IDs get identical rules: non-blank, plus both the tag path token
            // check and the topic token check.
            stringValidator.addValidationRules(TransmissionFilesResource.KEY_GROUP_ID,
                    resource.groupId,
                    new ValidationRules<String>()
                            .notBlank()
                            .withValidator(new TagPathTokenValidator(false))
                            .withValidator(new TopicTokenValidator(true)));
            stringValidator.addValidationRules(TransmissionFilesResource.KEY_EDGE_NODE_ID,
                    resource.edgeNodeId,
                    new ValidationRules<String>()
                            .notBlank()
                            .withValidator(new TagPathTokenValidator(false))
                            .withValidator(new TopicTokenValidator(true)));
            // Device ID has no notBlank rule, matching its optional, possibly null value. Its
            // TagPathTokenValidator is given true, where the Group and Edge Node IDs pass false.
            stringValidator.addValidationRules(TransmissionFilesResource.KEY_DEVICE_ID,
                    resource.deviceId,
                    new ValidationRules<String>()
                            .withValidator(new TagPathTokenValidator(true))
                            .withValidator(new TopicTokenValidator(true)));

            // With MIN_MESSAGE_SIZE 100 and MAX_MESSAGE_SIZE 250,000,000, a messageSize of 99
            // fails and 1000 passes.
            MultiFieldValidator<Integer> intValidator = new MultiFieldValidator<>();
            intValidator.addValidationRules(KEY_MESSAGE_SIZE,
                    resource.messageSize,
                    new ValidationRules<Integer>()
                            .withValidator(new IntRangeValidator(MIN_MESSAGE_SIZE, MAX_MESSAGE_SIZE, INVALID_MESSAGE_MSG)));

            intValidator.addValidationRules(KEY_MESSAGE_PACING_PERIOD,
                    resource.messagePacingPeriod,
                    new ValidationRules<Integer>()
                            .withValidator(new GreaterEqualIntValidator(MIN_PACING_PERIOD, false, INVALID_PACING_PERIOD_MSG)));

            intValidator.addValidationRules(KEY_MESSAGE_ACK_TIMEOUT,
                    resource.messageAckTimeout,
                    new ValidationRules<Integer>()
                            .withValidator(new GreaterEqualIntValidator(MIN_ACK_TOUT, false, INVALID_ACK_TOUT_MSG)));

            // Zero retries is accepted, so 0 passes and -1 fails.
            intValidator.addValidationRules(KEY_NUMBER_RETRIES,
                    resource.numberRetries,
                    new ValidationRules<Integer>()
                            .withValidator(new GreaterEqualIntValidator(MIN_NUMBER_RETRIES, false, INVALID_NUMBER_RETRIES_MSG)));

            // The rules above are only registered until this point. Nothing is evaluated until
            // applyRules writes the string results, then the integer results, into the shared
            // builder.
            stringValidator.applyRules(builder);
            intValidator.applyRules(builder);

            // buildIfNotEmpty yields an empty Optional when no field failed, so the warning is
            // logged only for invalid resources.
            Optional<ValidationErrors> errors = builder.buildIfNotEmpty();
            errors.ifPresent(e -> logger.warn("Transmission Files validation errors: {}",
                    ResourceUtils.formatValidationErrors(e)));
            return errors;
        }
    }
}
