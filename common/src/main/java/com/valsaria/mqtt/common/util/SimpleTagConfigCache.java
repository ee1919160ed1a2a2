package com.valsaria.mqtt.common.util;

import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of tag configurations, keyed first by tag provider name and then by the tag path's partial
 * string, so the same partial path under two providers never collides.
 */
public class SimpleTagConfigCache {
    private static Logger logger = LoggerFactory.getLogger(SimpleTagConfigCache.class.getName());

    private static SimpleTagConfigCache instance = null;

    // The key is the tag provider name and the value is a map of partial tag path -> tag config
    private final ConcurrentHashMap<String, Map<String, SimpleTagConfig>> tagConfigurationMap = new ConcurrentHashMap<>();

    private SimpleTagConfigCache() {
    }

    public static SimpleTagConfigCache getInstance() {
        // Lazy init with no locking: two threads calling this at once can each build an instance,
        // and the caches they fill then diverge.
        if (instance == null) {
            instance = new SimpleTagConfigCache();
        }
        return instance;
    }

    // This should always be the SimpleTagConfig so we can tell if it is New or not
    public SimpleTagConfig getTagConfiguration(String tagProviderName, TagPath tagPath) {
        try {
            if (tagProviderName != null && tagPath != null) {
                // Lookup is by toStringPartial(), so the provider part of tagPath plays no part
                // here; only tagProviderName picks the inner map.
                Map<String, SimpleTagConfig> providerTagConfigMap = tagConfigurationMap.get(tagProviderName);
                if (providerTagConfigMap != null) {
                    SimpleTagConfig simpleTagConfig = providerTagConfigMap.get(tagPath.toStringPartial());
                    if (simpleTagConfig != null) {
                        // We found a match
                        return simpleTagConfig;
                    }
                }
            }

            // If we get here we were unable to find one for this tag
            logger.debug("getTagConfiguration - Failed to find [{}]{} in the tag config cache", tagProviderName,
                   tagPath != null ? tagPath.toStringPartial() : null);
            // A miss, a null provider name and a null path all give the same null result, so
            // callers cannot tell them apart.
            return null;
        } catch (Exception e) {
            // Any exception thrown during lookup is logged at debug and reported as a miss rather
            // than thrown to the caller.
            logger.debug("getTagConfiguration - Failed to find [{}]{} in the tag config cache", tagProviderName,
                   tagPath != null ? tagPath.toStringPartial() : null, e);
            return null;
        }
    }

    /*
     * Get the tag configurations we have in the cache based on the TagProvider name and the list of tag paths
     *
     * If we don't have an exact match this will return null for all
     */
    public List<SimpleTagConfig> getTagConfigurations(String tagProviderName, List<TagPath> tagPaths) {
        try {
            if (tagProviderName != null && tagPaths != null) {
                // Stays null unless the provider has a map, so an unknown provider returns null
                // instead of an empty list.
                List<SimpleTagConfig> simpleTagConfigs = null;
                Map<String, SimpleTagConfig> providerTagConfigMap = tagConfigurationMap.get(tagProviderName);
                if (providerTagConfigMap != null) {
                    // An empty tagPaths list with a known provider returns an empty list, not
                    // null.
                    simpleTagConfigs = new ArrayList<SimpleTagConfig>();
                    for (TagPath tagPath : tagPaths) {
                        SimpleTagConfig simpleTagConfig = providerTagConfigMap.get(tagPath.toStringPartial());
                        if (simpleTagConfig != null) {
                            simpleTagConfigs.add(simpleTagConfig);
                        } else {
                            // If we get here we were unable to find one for this tag so we return null for all
                            logger.debug("getTagConfigurations - Failed to find [{}]{} in the tag config cache - returning null for all configs", tagProviderName,
                                    tagPath.toStringPartial());
                            // All or nothing: one miss discards the hits found so far, so the
                            // result either matches tagPaths index for index or is null.
                            return null;
                        }
                    }
                    // This returns the list of configs from the cache which is guaranteed to be same size and in same order as list in the tag paths
                    return simpleTagConfigs;
                }
            }

            logger.debug("getTagConfigurations - Failed to find [{}]::{} in the tag config cache", tagProviderName,
                    tagPaths);
            return null;
        } catch (Exception e) {
            logger.debug("getTagConfigurations - Failed to find [{}]::{} in the tag config cache", tagProviderName,
                    tagPaths, e);
            return null;
        }
    }

    /**
     * No null checks here: a null provider name makes computeIfAbsent throw, and a null tagPath or
     * config throws when dereferenced.
     */
    public void addTagConfiguration(String tagProviderName, TagPath tagPath, SimpleTagConfig simpleTagConfig) {
        // The provider's inner map is created before the isNew check, so adding only new tags
        // still leaves an empty map behind for that provider.
        Map<String, SimpleTagConfig> providerTagConfigMap = tagConfigurationMap.computeIfAbsent(tagProviderName, k -> new ConcurrentHashMap<String, SimpleTagConfig>());
        // New configs are never cached, so a later lookup for them misses and goes back to the
        // source.
        if (simpleTagConfig.isNew()) {
            // Don't add new tags to the cache
            logger.debug("addTagConfiguration - NOT adding [{}]{} to the tag config cache as it is new", tagProviderName,
                    tagPath.toStringPartial());
        } else {
            logger.debug("addTagConfiguration - Adding [{}]{} to the tag config cache", tagProviderName,
                    tagPath.toStringPartial());
            // Replaces any config already cached under the same partial path.
            providerTagConfigMap.put(tagPath.toStringPartial(), simpleTagConfig);
        }
     }

    // Add the list of tag configurations to the cache for a specific TagProvider name
    public void addTagConfigurations(String tagProviderName, List<SimpleTagConfig> simpleTagConfigs) {
        try {
            if(tagProviderName != null && simpleTagConfigs != null) {
                // computeIfAbsent never returns null here, so the null check below always passes.
                Map<String, SimpleTagConfig> providerTagConfigMap = tagConfigurationMap.computeIfAbsent(tagProviderName, k -> new ConcurrentHashMap<String, SimpleTagConfig>());
                if(providerTagConfigMap != null) {
                    for (SimpleTagConfig simpleTagConfig : simpleTagConfigs) {
                        if (simpleTagConfig.isNew()) {
                            // Don't add new tags to the cache
                            logger.debug("addTagConfigurations - NOT adding [{}]{} to the tag config cache as it is new", tagProviderName,
                                    simpleTagConfig.toStringPartial());
                        } else {
                            // Not new so we add it to the cache
                            logger.debug("addTagConfigurations - Adding [{}]{} to the tag config cache", tagProviderName,
                                    simpleTagConfig.toStringPartial());
                            // The key comes from the config's own partial path, unlike
                            // addTagConfiguration, which takes it from a separate TagPath.
                            providerTagConfigMap.put(simpleTagConfig.toStringPartial(), simpleTagConfig);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // A failure partway leaves the configs already put in the cache; the rest of the list
            // is skipped.
            logger.debug("addTagConfigurations - Failed to find [{}]::{} in the tag config cache", tagProviderName,
                    simpleTagConfigs, e);
        }
    }

    // Returns the SimpleTagConfig removed
    public SimpleTagConfig removeTagConfiguration(TagPath tagPath) {
        // The provider is taken from the path's source, so a path with no source removes nothing
        // and returns null.
        String tagProviderName = tagPath != null ? tagPath.getSource() : null;
        if (tagProviderName != null && tagPath != null) {
            Map<String, SimpleTagConfig> providerTagConfigMap = tagConfigurationMap.get(tagProviderName);
            if (providerTagConfigMap != null) {
                // Remove the entry matching the partial path given
                logger.debug("Removing [{}]{} from the tag config cache", tagProviderName, tagPath.toStringPartial());
                return providerTagConfigMap.remove(tagPath.toStringPartial());
            }
        }
        return null;
    }
}
