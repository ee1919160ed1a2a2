/*
 * Creates, configures and writes atomic tags in a gateway managed tag provider, and records each
 * tag's data type and history settings in SimpleTagConfigCache so that later updates can skip the
 * provider lookup. The initialize methods parse the partial path and configure the tag through
 * configureModuleTag only when the provider reports no data type for it. They then write the value
 * with Good quality and cache a SimpleTagConfig. The updateModuleTagValue methods consult that
 * cache first and fall back to initializeModuleTag when the cached data type is missing or differs
 * from the requested one, so the first update of a tag also creates it.
 */
package com.valsaria.mqtt.common.util;

import com.inductiveautomation.ignition.common.config.BasicBoundPropertySet;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleTagUtils {
    private static Logger logger = LoggerFactory.getLogger(ModuleTagUtils.class.getName());

    /**
     * Shortest form: no documentation and no engineering unit, so a new tag is configured with its
     * data type alone.
     */
    public static void initializeModuleTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value) {
        initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, null, null);
    }

    /**
     * Adds documentation and leaves the engineering unit null.
     */
    public static void initializeModuleTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, String documentation) {
        initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, documentation, null);
    }

    /**
     * Full form that the other initializeModuleTag overloads and the update methods delegate to;
     * any exception from lookup, configuration, the value write or caching is caught and logged,
     * so callers never see a failure.
     */
    public static void initializeModuleTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, String documentation, String engUnit) {
        try {
            TagPath tagPath = TagPathParser.parseSafe(managedTagProviderName, partialTagPath);

            boolean tagExists = TagUtils.tagExists(gatewayContext, managedTagProviderName, tagPath);

            // This configuration is read before any configuring below, so for a tag created by
            // this call it is null, and that null later decides the cached history settings.
            TagConfiguration tagConfig = TagUtils.getTagConfiguration(gatewayContext, managedTagProviderName, tagPath);
            // Only configure the tag if it doesn't exist yet or has no data type
            if (tagExists && tagConfig != null && tagConfig.get(WellKnownTagProps.DataType) != null) {
                logger.debug("Not configuring the module tag: {} - tagExists={} and history={}", tagPath, tagExists, tagConfig != null ? tagConfig.get(WellKnownTagProps.HistoryEnabled) : "null tagConfig");
            }
            else {
                logger.debug("Configuring the module tag: {}", tagPath);
                // With neither documentation nor engineering unit the four-argument
                // configureModuleTag is used, which passes nulls on to the six-argument form.
                if ((documentation == null || documentation == "") && (engUnit == null || engUnit == "")) {
                    configureModuleTag(managedTagProvider, managedTagProviderName, partialTagPath, dataType);
                } else {
                    // At least one of the two is present; both are passed, and configureModuleTag
                    // drops whichever is null or empty.
                    configureModuleTag(managedTagProvider, managedTagProviderName, partialTagPath, dataType, documentation, engUnit);
                }
            }
            // A non-null value is always written with Good quality, whether or not the tag was
            // configured just now.
            if (value != null) {
                managedTagProvider.updateValue(partialTagPath, value, QualityCode.Good);
            } else {
                // For a null value the existence check is repeated, because the configuration step
                // above may have just created the tag; the null is written only to a tag that
                // exists by now.
                tagExists = TagUtils.tagExists(gatewayContext, managedTagProviderName, tagPath);
                if (tagExists) {
                    managedTagProvider.updateValue(partialTagPath, value, QualityCode.Good);
                } else {
                    logger.debug("Not writing null to unconfigured tag: {}", tagPath);
                }
            }

            // A tag configured during this call had a null tagConfig above, so it is cached with
            // history disabled and no history provider. The casts rely on these properties holding
            // a Boolean and a String, and a failing cast lands in the catch below.
            boolean historyEnabled = (tagConfig == null) ? false : (boolean) tagConfig.getOrDefault(WellKnownTagProps.HistoryEnabled);
            String historyProvider = tagConfig == null ? null : (String) tagConfig.getOrDefault(WellKnownTagProps.HistoryProvider);

            // Caching runs on every call that gets this far, so updateModuleTagValue can later
            // find the tag's data type without asking the provider.
            cacheTagConfiguration(managedTagProvider, managedTagProviderName, tagPath, dataType, historyEnabled, historyProvider);
        } catch (Exception e) {
            // A failure before the caching step adds no cache entry, so the next
            // updateModuleTagValue call for this path tries to initialize the tag again.
            logger.error("Failed to initialize module tag: {}", partialTagPath, e);
        }
    }
    /**
     * Writable variant without documentation or engineering units.
     */
    public static void initializeWritableModuleTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, WriteHandler writeHandler) {
        initializeWritableModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, null, null, writeHandler);
    }
    public static void initializeWritableModuleTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, String documentation, WriteHandler writeHandler) {
        initializeWritableModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, documentation, null, writeHandler);
    }
    /**
     * Full writable form: an already typed tag gets only a value write and a cache refresh, while
     * any other tag goes through initializeModuleTag; in both cases the write handler is
     * registered afterwards. The parsing and lookups here sit outside any try block, so their
     * exceptions reach the caller.
     */
    public static void initializeWritableModuleTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, String documentation, String engUnits, WriteHandler writeHandler) {

        TagPath tagPath = TagPathParser.parseSafe(managedTagProviderName, partialTagPath);
        boolean tagExists = TagUtils.tagExists(gatewayContext, managedTagProviderName, tagPath);

        TagConfiguration tagConfig = TagUtils.getTagConfiguration(gatewayContext, managedTagProviderName, tagPath);
        if (tagExists && tagConfig != null && tagConfig.get(WellKnownTagProps.DataType) != null) {
            logger.debug("Not configuring the writable module tag: {} - tagExists={} and history={}", tagPath, tagExists, tagConfig != null ? tagConfig.get(WellKnownTagProps.HistoryEnabled) : "null tagConfig");

            // Same value rule as initializeModuleTag: a non-null value is written, and null only
            // to a tag that exists.
            if (value != null) {
                managedTagProvider.updateValue(partialTagPath, value, QualityCode.Good);
            } else {
                tagExists = TagUtils.tagExists(gatewayContext, managedTagProviderName, tagPath);
                if (tagExists) {
                    managedTagProvider.updateValue(partialTagPath, value, QualityCode.Good);
                } else {
                    logger.debug("Not writing null to unconfigured tag: {}", tagPath);
                }
            }

            boolean historyEnabled = (tagConfig == null) ? false : (boolean) tagConfig.getOrDefault(WellKnownTagProps.HistoryEnabled);
            String historyProvider = tagConfig == null ? null : (String) tagConfig.getOrDefault(WellKnownTagProps.HistoryProvider);

            cacheTagConfiguration(managedTagProvider, managedTagProviderName, tagPath, dataType, historyEnabled, historyProvider);
        } else {
            logger.debug("Configuring the writable module tag: {}", tagPath);
            // initializeModuleTag repeats the existence and data type check, writes the value and
            // fills the cache itself.
            initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, documentation, engUnits);
        }

        // Registration follows both branches, so re-initializing an existing tag still attaches
        // the given handler; only a registration failure is caught here.
        try {
            managedTagProvider.registerWriteHandler(partialTagPath, writeHandler);
        } catch (Exception e) {
            logger.error("Failed to initialize writable module tag: {}", partialTagPath, e);
        }
    }
    /**
     * Overloads without an updateIfExists argument pass true, so a tag already cached with the
     * same data type always gets the new value.
     */
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value) {
        updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, true, null, null);
    }
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, String documentation) {
        updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, true, documentation, null);
    }
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, String documentation, String engUnit) {
        updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, true, documentation, engUnit);
    }
    /**
     * With updateIfExists false the call only creates: a tag already cached with the same data
     * type keeps its current value.
     */
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, boolean updateIfExists) {
        updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, updateIfExists, null, null);
    }
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, boolean updateIfExists, String documentation) {
        updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, updateIfExists, documentation, null);
    }
    /**
     * Full update form. It returns early if the named provider isn't registered with the tag
     * manager or the path doesn't parse, and otherwise either initializes the tag or writes the
     * value with Good quality, depending on the cache. For example, a tag cached as Int4 and
     * updated with dataType Float8 goes through initializeModuleTag, which reconfigures it only if
     * the provider reports no data type, and then caches a new entry with Float8.
     */
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, boolean updateIfExists, String documentation, String engUnit) {
        // A provider that isn't registered yet makes the update a no-op with a warning; nothing is
        // cached, so a later call retries.
        if (gatewayContext.getTagManager().getTagProvider(managedTagProviderName) == null) {
            logger.warn("Tag Provider {} not initialized yet - not updating tag: {}", managedTagProviderName, partialTagPath);
            return;
        }

        TagPath tagPath = null;
        try {
            // Strict parse, unlike the parseSafe used during initialization; a failure is logged
            // without the exception and the update is dropped.
            tagPath = TagPathParser.parse(managedTagProviderName, partialTagPath);
        } catch (Exception e) {
            logger.error("Failed to update module tag value for [{}]{}", managedTagProviderName, partialTagPath);
            return;
        }

        SimpleTagConfig simpleTagConfig = SimpleTagConfigCache.getInstance().getTagConfiguration(managedTagProviderName, tagPath);

        // The cache, not the provider, decides: a missing entry, a missing data type or a
        // different data type each route to initialization, which also writes the value.
        if (simpleTagConfig == null || simpleTagConfig.getDataType() == null || simpleTagConfig.getDataType() != dataType) {
            if (logger.isDebugEnabled()) {
                // Debug-only branch that only separates a type mismatch from a missing entry or
                // type in the log text.
                if (simpleTagConfig != null && simpleTagConfig.getDataType() != null) {
                    logger.debug("Configuring info tag: [{}]{} with mismatched datatypes: expected={}, actual={}", managedTagProviderName, partialTagPath, dataType, simpleTagConfig.getDataType());
                } else {
                    logger.debug("Configuring info tag: [{}]{} with {}", managedTagProviderName, partialTagPath, simpleTagConfig == null ? "null tagConfig" : "null datatype");
                }
            }
            // The value is written inside initializeModuleTag, so this branch does not write it
            // again.
            initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value, documentation, engUnit);
        } else if (updateIfExists) {
            try {
                logger.trace("Updating value for {}: {}", partialTagPath, value);
                managedTagProvider.updateValue(partialTagPath, value, QualityCode.Good);
            } catch (Exception e) {
                logger.error("Failed to update the module tag: {}", partialTagPath, e);
            }
        }
    }
    /**
     * Variant that writes with a quality code chosen by the caller, always updates a cached tag
     * and skips the check that the provider is registered. If the tag has to be initialized,
     * initializeModuleTag writes the value with Good quality, not the given code, and without
     * documentation or units.
     */
    public static void updateModuleTagValue(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, Object value, QualityCode qualityCode) {
        TagPath tagPath = null;
        try {
            tagPath = TagPathParser.parse(managedTagProviderName, partialTagPath);
        } catch (Exception e) {
            logger.error("Failed to update module tag value for [{}]{}", managedTagProviderName, partialTagPath);
            return;
        }

        SimpleTagConfig simpleTagConfig = SimpleTagConfigCache.getInstance().getTagConfiguration(managedTagProviderName, tagPath);

        if (simpleTagConfig == null || simpleTagConfig.getDataType() == null || simpleTagConfig.getDataType() != dataType) {
            if (logger.isDebugEnabled()) {
                if (simpleTagConfig != null && simpleTagConfig.getDataType() != null) {
                    logger.debug("Configuring info tag: [{}]{} with mismatched datatypes: expected={}, actual={}", managedTagProviderName, partialTagPath, dataType, simpleTagConfig.getDataType());
                } else {
                    logger.debug("Configuring info tag: [{}]{} with {}", managedTagProviderName, partialTagPath, simpleTagConfig == null ? "null tagConfig" : "null datatype");
                }
            }
            initializeModuleTag(gatewayContext, managedTagProvider, managedTagProviderName, partialTagPath, dataType, value);
        } else {
            try {
                logger.trace("Updating value for {}: {}", partialTagPath, value);
                managedTagProvider.updateValue(partialTagPath, value, qualityCode);
            } catch (Exception e) {
                logger.error("Failed to update the module tag: {}", partialTagPath, e);
            }
        }
    }

    /**
     * Configures the tag with its data type only.
     */
    private static void configureModuleTag(ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType) {
        configureModuleTag(managedTagProvider, managedTagProviderName, partialTagPath, dataType, null, null);
    }
    /**
     * Builds a property set that always holds the data type and gains documentation and
     * engineering unit only when they are given, then passes it to the provider. Failures are
     * logged, not thrown, so the caller goes on to the value write either way.
     */
    private static void configureModuleTag(ManagedTagProvider managedTagProvider, String managedTagProviderName, String partialTagPath, DataType dataType, String documentation, String engUnit) {
        try {
            BasicBoundPropertySet properties = new BasicBoundPropertySet();
            properties.set(new PropertyValue(WellKnownTagProps.DataType, dataType));
            if (documentation != null && documentation != "") {
                properties.set(new PropertyValue(WellKnownTagProps.Documentation, documentation));
            }
            if (engUnit != null && engUnit != "") {
                properties.set(new PropertyValue(WellKnownTagProps.EngUnit, engUnit));
            }
            managedTagProvider.configureTag(partialTagPath, properties);
        } catch (Exception e) {
            logger.error("Failed to configure module tag: {}", partialTagPath, e);
        }

    }

    /**
     * Builds a cache entry for an atomic tag marked as not new, stored under the provider name and
     * tag path.
     */
    private static void cacheTagConfiguration(ManagedTagProvider managedTagProvider, String managedTagProviderName, TagPath tagPath, DataType dataType, boolean historyEnabled, String historyProvider) {
        String partialTagPath = tagPath.toStringPartial();
        // The tag name is the last path segment
        String name = partialTagPath.contains("/") ? partialTagPath.substring(partialTagPath.lastIndexOf('/') + 1).trim() : partialTagPath;
        SimpleTagConfigCache.getInstance().addTagConfiguration(managedTagProviderName, tagPath, new SimpleTagConfig(managedTagProviderName, partialTagPath, name, TagObjectType.AtomicTag, dataType, false, historyEnabled, historyProvider));
    }
}
