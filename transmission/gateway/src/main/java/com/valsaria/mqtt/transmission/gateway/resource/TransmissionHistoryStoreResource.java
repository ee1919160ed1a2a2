/*
 * Holds the gateway settings for the MQTT Transmission history store as an immutable record and
 * registers it with the Ignition configuration system. The canonical constructor swaps each null
 * component for an entry from a static defaults map. As a result, most numeric settings are never
 * null once built, while the store type, the rolling buffer flag and the H2 directory get no
 * default. The nested validator, attached through META, then checks the filled-in record. It
 * covers required fields, a directory that must exist for disk-backed stores, and a lower bound
 * for each numeric setting, and it gathers every failure into one error set keyed by field name.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.resource.validator.DirectoryExistsValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualIntValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualLongValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.ValidationContext;
import com.valsaria.mqtt.transmission.gateway.history.TransmissionHistoryStoreType;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Hidden;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The components are boxed so that an absent setting can arrive as null and be replaced by the
 * constructor below. The Description and Hidden annotations shape the generated config schema, and
 * Hidden components are left out of the documented API.
 */
public record TransmissionHistoryStoreResource(
        @Description("The Type of this History Store")
        TransmissionHistoryStoreType transmissionHistoryStoreType,

        @Hidden
        PartitionPeriodWrapper partitionPeriod,

        @Description("Maximum number of megabytes history can use before dropping the data")
        Integer historyMaxSize,

        @Hidden
        Integer trimmerTaskPeriodMultiplier,

        @Description("Maximum number of minutes to store history before dropping the data")
        Integer historyMaxAge,

        @Hidden
        Integer queryTimeout,

        @Description("Upon reestablishing communication, the maximum number of tags tags to publish at a time")
        Integer flushQuantity,

        @Description("Upon reestablishing communication, the period to wait in milliseconds between publishes in flushing messages")
        Long flushPeriod,

        @Description("Directory to store the H2 Database in. Applicable for Disk-backed history store only.")
        String h2dbDirectory,

        @Description("TCP Port to connect to H2 Database. Applicable for Disk-backed history store only.")
        Integer h2dbPort,

        @Description("The Max Metric size allowed in the Store and Forward DB. Applicable for Disk-backed history store only.")
        Integer dbMaxMetricSize,

        @Description("Store data in a rolling buffer to cover data loss in keep alive timeout scenario")
        Boolean rollingHistoryBufferEnabled,

        @Description("Interval at which to attempt to prune the rolling history buffer in seconds")
        Long rollingHistoryPruneInterval,

        @Description("The maximum age allowed of data in the rolling history buffer in seconds")
        Integer rollingHistoryMaxAge,

        @Description("The number of metrics to prune in a single block")
        Integer rollingHistoryPruneQuantity
) {

    private static Logger logger = LoggerFactory.getLogger(TransmissionHistoryStoreResource.class.getName());

    // Names this resource type by a module id and a type name, and META registers it under that
    // pair.
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "history-store");

    // Binds the record class to its resource type, a settings category, the validator that runs on
    // each resource, and a route delegate whose config schema is generated from the record's
    // components under one OpenAPI group and tag.
    public static final ResourceTypeMeta<TransmissionHistoryStoreResource> META =
            ResourceTypeMeta.newBuilder(TransmissionHistoryStoreResource.class)
                    .resourceType(RESOURCE_TYPE)
                    .categoryName("MQTT Transmission History Store Settings")
                    .withValidator(new TransmissionHistoryStoreResourceValidator())
                    .buildRouteDelegate(routes -> routes.configSchema(TransmissionHistoryStoreResource.class)
                            .openApiGroupName("MQTT Transmission")
                            .openApiTagName("mqtt-transmission-history-store")
                            .build()).build();

    // The key strings do two jobs: they look up entries in DEFAULTS and they name the field an
    // error is reported against. Renaming one changes both the default it receives and where its
    // error shows up.
    public static final String KEY_TRANSMISSION_HISTORY_STORE_TYPE = "transmissionHistoryStoreType";
    public static final String KEY_ROLLING_HISTORY_BUFFER_ENABLED = "rollingHistoryBufferEnabled";
    public static final String KEY_ROLLING_HISTORY_PRUNE_INTERVAL = "rollingHistoryPruneInterval";
    // This value is "rollingHistoryMaximumAge", while the component is named rollingHistoryMaxAge,
    // and the defaults lookup and the error key both use this string.
    public static final String KEY_ROLLING_HISTORY_MAXIMUM_AGE = "rollingHistoryMaximumAge";
    public static final String KEY_ROLLING_HISTORY_PRUNE_QUANTITY = "rollingHistoryPruneQuantity";
    public static final String KEY_PARTITION_PERIOD =  "partitionPeriod";
    public static final String KEY_HISTORY_MAX_SIZE = "historyMaxSize";
    public static final String KEY_TRIMMER_TASK_PERIOD_MULTIPLIER = "trimmerTaskPeriodMultiplier";
    public static final String KEY_HISTORY_MAX_AGE = "historyMaxAge";
    public static final String KEY_QUERY_TIMEOUT = "queryTimeout";
    public static final String KEY_FLUSH_QUANTITY = "flushQuantity";
    public static final String KEY_FLUSH_PERIOD = "flushPeriod";
    public static final String KEY_H2DB_DIRECTORY = "h2dbDirectory";
    public static final String KEY_H2DB_PORT = "h2dbPort";
    public static final String KEY_DB_MAX_METRIC_SIZE = "dbMaxMetricSize";

    public static final String DFLT_NAME = "Default In-Memory Store";
    // This is an enum reference rather than a compile-time constant, so it must be initialized
    // before DEFAULTS reads it; declaring it above DEFAULTS ensures that, since static fields
    // initialize in textual order.
    public static final PartitionPeriodWrapper DFLT_PARTITION_PERIOD = PartitionPeriodWrapper.HOUR;
    public static final int DFLT_TRIMMER_TASK_PERIOD_MULTIPLIER = 4;
    public static final int DFLT_QUERY_TOUT = 60;
    public static final int DFLT_HISTORY_MAX_SIZE = 500;
    // This is in minutes, so 44640 / 60 / 24 works out to 31 days of history.
    public static final int DFLT_HISTORY_MAX_AGE = 44640;
    public static final int DFLT_FLUSH_QUANTITY = 40000;
    // This is in milliseconds and sits above the validator's 100 ms minimum.
    public static final long DFLT_FLUSH_PERIOD = 200;
    public static final boolean DFLT_ROLLING_HISTORY_BUFFER_ENABLED = false;
    public static final int DFLT_ROLLING_HISTORY_MAX_AGE = 60;
    public static final long DFLT_ROLLING_HISTORY_PRUNE_INTERVAL = 60;
    public static final int DFLT_ROLLING_HISTORY_PRUNE_QUANTITY = 1000;
    public static final TransmissionHistoryStoreType DFLT_HISTORY_STORE_TYPE = TransmissionHistoryStoreType.IN_MEMORY;
    public static final int DFLT_H2DB_PORT = 9093;
    // 8 × 1024 × 1024 = 8388608, well above the 65535-byte minimum the validator enforces.
    public static final int DFLT_DB_MAX_METRIC_SIZE =  8388608; // 8 MiB

    // These minimums feed the rolling-history validators, and the message texts repeat the same
    // numbers, so a change to one should be matched in the other.
    public static final int MIN_ROLLING_HISTORY_MAX_AGE = 10;
    public static final long MIN_ROLLING_HISTORY_PRUNE_INTERVAL = 10;
    public static final int MIN_ROLLING_HISTORY_PRUNE_QUANTITY = 1;

    // Map.ofEntries builds an unmodifiable map and rejects null keys or values, so every constant
    // read here must already be set. The boxed type of each value must match the constructor's
    // cast, for example the long default for flushPeriod boxes to Long. The store type, the buffer
    // flag and the H2 directory have no entry, so a null for any of them stays null.
    private static final Map<String, Object> DEFAULTS = Map.ofEntries(
            Map.entry(KEY_PARTITION_PERIOD, DFLT_PARTITION_PERIOD),
            Map.entry(KEY_TRIMMER_TASK_PERIOD_MULTIPLIER, DFLT_TRIMMER_TASK_PERIOD_MULTIPLIER),
            Map.entry(KEY_QUERY_TIMEOUT, DFLT_QUERY_TOUT),
            Map.entry(KEY_HISTORY_MAX_SIZE, DFLT_HISTORY_MAX_SIZE),
            Map.entry(KEY_HISTORY_MAX_AGE, DFLT_HISTORY_MAX_AGE),
            Map.entry(KEY_FLUSH_QUANTITY, DFLT_FLUSH_QUANTITY),
            Map.entry(KEY_FLUSH_PERIOD, DFLT_FLUSH_PERIOD),
            Map.entry(KEY_H2DB_PORT, DFLT_H2DB_PORT),
            Map.entry(KEY_DB_MAX_METRIC_SIZE, DFLT_DB_MAX_METRIC_SIZE),
            Map.entry(KEY_ROLLING_HISTORY_PRUNE_INTERVAL, DFLT_ROLLING_HISTORY_PRUNE_INTERVAL),
            Map.entry(KEY_ROLLING_HISTORY_MAXIMUM_AGE, DFLT_ROLLING_HISTORY_MAX_AGE),
            Map.entry(KEY_ROLLING_HISTORY_PRUNE_QUANTITY, DFLT_ROLLING_HISTORY_PRUNE_QUANTITY)
    );

    public static final String INVALID_ENTRY_MSG = "Invalid entry for ";
    public static final String POSITIVE_NUMBER_EXPECTED_MSG = "A positive number is expected.";
    // Joins the shared prefix, the field label and the shared suffix into one message.
    public static final String INVALID_TCP_PORT_MSG = StringUtils.join(new String[]{INVALID_ENTRY_MSG, "'TCP Port'. ", POSITIVE_NUMBER_EXPECTED_MSG});
    public static final String INVALID_HISTORY_MAX_SIZE_MSG = "The History Maximum Size must be greater than or equal to 1 MB";
    public static final String INVALID_HISTORY_MAX_AGE_MSG = "The History Maximum Age must be greater than or equal to 1 minute";
    public static final String INVALID_QUERY_TIMEOUT_MSG = "The Query Timeout must be greater than or equal to 60 seconds";
    public static final String INVALID_FLUSH_QUANTITY_MSG = "The Flush Quantity must be greater than or equal to 1";
    public static final String INVALID_FLUSH_PERIOD_MSG = "The Flush Period must be greater than or equal to 100ms";
    public static final String INVALID_H2DB_DIRECTORY_MSG = "The H2DB Directory location must exist and must be a directory";
    public static final String INVALID_ROLLING_HISTORY_PRUNE_INTERVAL_MSG = "The Rolling History Prune Interval must be greater than or equal to 10 seconds";
    public static final String INVALID_ROLLING_HISTORY_MAX_AGE_MSG = "The Rolling History Maximum Age must be greater than or equal to 10 seconds";
    public static final String INVALID_ROLLING_HISTORY_PRUNE_QUANTITY_MSG = "The Rolling History Prune Quantity must be greater than or equal to 1";
    public static final String INVALID_DB_MAX_METRIC_SIZE = "The DB Max Metric Size must be greater than or equal to 65535 bytes.";

    // Every record instance goes through this canonical constructor, so the null-to-default swap
    // applies whether a resource is created in code or loaded from stored config.
    public TransmissionHistoryStoreResource(TransmissionHistoryStoreType transmissionHistoryStoreType,
                                 PartitionPeriodWrapper partitionPeriod,
                                 Integer historyMaxSize,
                                 Integer trimmerTaskPeriodMultiplier,
                                 Integer historyMaxAge,
                                 Integer queryTimeout,
                                 Integer flushQuantity,
                                 Long flushPeriod,
                                 String h2dbDirectory,
                                 Integer h2dbPort,
                                 Integer dbMaxMetricSize,
                                 Boolean rollingHistoryBufferEnabled,
                                 Long rollingHistoryPruneInterval,
                                 Integer rollingHistoryMaxAge,
                                 Integer rollingHistoryPruneQuantity) {
        // The store type is assigned as given with no default, so a null here reaches the
        // validator's required check.
        this.transmissionHistoryStoreType = transmissionHistoryStoreType;
        // Each cast relies on DEFAULTS holding a value of the component's type for that key. A
        // mismatched default would throw ClassCastException here, but only when the incoming value
        // is null.
        this.partitionPeriod = (PartitionPeriodWrapper) getFieldOrDefault(KEY_PARTITION_PERIOD, partitionPeriod);
        this.historyMaxSize = (Integer) getFieldOrDefault(KEY_HISTORY_MAX_SIZE, historyMaxSize);
        this.trimmerTaskPeriodMultiplier = (Integer) getFieldOrDefault(KEY_TRIMMER_TASK_PERIOD_MULTIPLIER, trimmerTaskPeriodMultiplier);
        this.historyMaxAge = (Integer) getFieldOrDefault(KEY_HISTORY_MAX_AGE, historyMaxAge);
        this.queryTimeout = (Integer) getFieldOrDefault(KEY_QUERY_TIMEOUT, queryTimeout);
        this.flushQuantity = (Integer) getFieldOrDefault(KEY_FLUSH_QUANTITY, flushQuantity);
        this.flushPeriod = (Long) getFieldOrDefault(KEY_FLUSH_PERIOD, flushPeriod);
        // DEFAULTS has no H2 directory entry, so a null directory stays null and only the
        // disk-backed validation objects to it.
        this.h2dbDirectory = (String) getFieldOrDefault(KEY_H2DB_DIRECTORY, h2dbDirectory);
        this.h2dbPort = (Integer) getFieldOrDefault(KEY_H2DB_PORT, h2dbPort);
        // This flag is taken as given with no default, which is why requireNotNull on it in the
        // validator can actually fail.
        this.rollingHistoryBufferEnabled = rollingHistoryBufferEnabled;
        this.rollingHistoryPruneInterval = (Long) getFieldOrDefault(KEY_ROLLING_HISTORY_PRUNE_INTERVAL, rollingHistoryPruneInterval);
        this.rollingHistoryMaxAge = (Integer) getFieldOrDefault(KEY_ROLLING_HISTORY_MAXIMUM_AGE, rollingHistoryMaxAge);
        this.rollingHistoryPruneQuantity = (Integer) getFieldOrDefault(KEY_ROLLING_HISTORY_PRUNE_QUANTITY, rollingHistoryPruneQuantity);
        this.dbMaxMetricSize = (Integer) getFieldOrDefault(KEY_DB_MAX_METRIC_SIZE, dbMaxMetricSize);

    }

    // It returns the caller's value when it is non-null and otherwise the map default. The result
    // is still null when the key has no entry, as with the H2 directory.
    public static Object getFieldOrDefault(String fieldName, Object fieldValue) {
        return (fieldValue != null) ? fieldValue : getFieldDefault(fieldName);
    }

    // Unknown keys give null instead of throwing, so a mistyped key silently yields no default.
    public static Object getFieldDefault(String fieldName) {
        return DEFAULTS.getOrDefault(fieldName, null);
    }

    // Checks run in order and each one adds to the same builder, so one call reports every problem
    // at once rather than stopping at the first.
    public static class TransmissionHistoryStoreResourceValidator implements ResourceValidator<TransmissionHistoryStoreResource> {
        @Override
        public Optional<ValidationErrors> validate(TransmissionHistoryStoreResource resource) {
            ValidationErrors.Builder errors = new ValidationErrors.Builder();

            // Without a type, neither store branch is chosen, and the message lists the allowed
            // enum values taken from values().
            errors.checkField(resource.transmissionHistoryStoreType != null, KEY_TRANSMISSION_HISTORY_STORE_TYPE, "Field " + KEY_TRANSMISSION_HISTORY_STORE_TYPE + " is required and must be one of the following values: " + Arrays.toString(TransmissionHistoryStoreType.values()));
            // Only disk-backed stores need a directory, so an in-memory store with no directory
            // passes.
            if(resource.transmissionHistoryStoreType == TransmissionHistoryStoreType.DISK_BACKED) {
                errors.requireNotBlank(KEY_H2DB_DIRECTORY, resource.h2dbDirectory);
                // The blank case is already reported by requireNotBlank just above, so this guard
                // keeps the directory-existence check from running on a missing path. A path of
                // spaces therefore gets a single error rather than two.
                if(resource.h2dbDirectory != null && !resource.h2dbDirectory.isBlank()) {
                    new DirectoryExistsValidator(INVALID_H2DB_DIRECTORY_MSG)
                            .validate(new ValidationContext(errors, resource.h2dbDirectory), KEY_H2DB_DIRECTORY);
                }
            }
            // The constructor has already filled in defaults for the fields checked here, so these
            // checks can fail only when a key is missing from DEFAULTS. The rolling buffer flag is
            // the exception, since it has no default.
            errors.requireNotNull(KEY_H2DB_PORT, resource.h2dbPort);
            errors.requireNotNull(KEY_PARTITION_PERIOD, resource.partitionPeriod);
            errors.requireNotNull(KEY_HISTORY_MAX_AGE, resource.historyMaxAge);
            errors.requireNotNull(KEY_QUERY_TIMEOUT, resource.queryTimeout);
            errors.requireNotNull(KEY_FLUSH_QUANTITY, resource.flushQuantity);
            errors.requireNotNull(KEY_FLUSH_PERIOD, resource.flushPeriod);
            errors.requireNotNull(KEY_ROLLING_HISTORY_BUFFER_ENABLED, resource.rollingHistoryBufferEnabled);

            // Each validator checks one value against a minimum and records its message under the
            // given key. For example, a historyMaxSize of 0 fails the minimum of 1 and adds the
            // max-size message.
            new GreaterEqualIntValidator(1, false, INVALID_HISTORY_MAX_SIZE_MSG)
                    .validate(new ValidationContext(errors, resource.historyMaxSize), KEY_HISTORY_MAX_SIZE);
            new GreaterEqualIntValidator(1, false, INVALID_HISTORY_MAX_AGE_MSG)
                    .validate(new ValidationContext(errors, resource.historyMaxAge), KEY_HISTORY_MAX_AGE);
            // The minimum equals DFLT_QUERY_TOUT, so the default of 60 passes exactly at the
            // boundary and 59 fails.
            new GreaterEqualIntValidator(60, false, INVALID_QUERY_TIMEOUT_MSG)
                    .validate(new ValidationContext(errors, resource.queryTimeout), KEY_QUERY_TIMEOUT);
            new GreaterEqualIntValidator(1, false, INVALID_FLUSH_QUANTITY_MSG)
                    .validate(new ValidationContext(errors, resource.flushQuantity), KEY_FLUSH_QUANTITY);
            // flushPeriod is a Long, so it needs the long variant, and 99 ms is rejected while 100
            // ms is accepted.
            new GreaterEqualLongValidator(100, INVALID_FLUSH_PERIOD_MSG)
                    .validate(new ValidationContext(errors, resource.flushPeriod), KEY_FLUSH_PERIOD);
            // The port only has a lower bound of 1 here, so 0 or a negative value gets the joined
            // TCP-port message.
            new GreaterEqualIntValidator(1, false, INVALID_TCP_PORT_MSG)
                    .validate(new ValidationContext(errors, resource.h2dbPort), KEY_H2DB_PORT);
            // This uses the same minimum that the message states in bytes, so 65534 fails and the
            // 8388608 default passes.
            new GreaterEqualIntValidator(65535, false, INVALID_DB_MAX_METRIC_SIZE)
                    .validate(new ValidationContext(errors, resource.dbMaxMetricSize), KEY_DB_MAX_METRIC_SIZE);

            // Rolling History Properties
            new GreaterEqualLongValidator(MIN_ROLLING_HISTORY_PRUNE_INTERVAL, INVALID_ROLLING_HISTORY_PRUNE_INTERVAL_MSG)
                    .validate(new ValidationContext(errors, resource.rollingHistoryPruneInterval), KEY_ROLLING_HISTORY_PRUNE_INTERVAL);
            // The minimums of 10 come from the MIN_ constants, and each default of 60 clears them.
            new GreaterEqualIntValidator(MIN_ROLLING_HISTORY_MAX_AGE, false, INVALID_ROLLING_HISTORY_MAX_AGE_MSG)
                    .validate(new ValidationContext(errors, resource.rollingHistoryMaxAge), KEY_ROLLING_HISTORY_MAXIMUM_AGE);
            new GreaterEqualIntValidator(MIN_ROLLING_HISTORY_PRUNE_QUANTITY, false, INVALID_ROLLING_HISTORY_PRUNE_QUANTITY_MSG)
                    .validate(new ValidationContext(errors, resource.rollingHistoryPruneQuantity), KEY_ROLLING_HISTORY_PRUNE_QUANTITY);

            // This returns an Optional, so a caller can treat an absent value as a resource that
            // passed every check.
            return errors.buildIfNotEmpty();
        }
    }
}
