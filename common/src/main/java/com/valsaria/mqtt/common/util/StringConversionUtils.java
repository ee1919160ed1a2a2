package com.valsaria.mqtt.common.util;

import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;

import java.util.Map;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringConversionUtils {
    private static Logger logger = LoggerFactory.getLogger(StringConversionUtils.class.getName());

    /**
     * Applies every conversion to the string in the order the map's values iterate, each step
     * working on the result of the one before.
     */
    public static String applyConversion(String originalString,
                                         Map<Integer, NamespaceConvertResource> namespaceConvertResources,
                                         boolean storeToMetricCache,
                                         SparkplugDescriptor sparkplugDescriptor) {
        // If configuration is null or empty or the string is null or empty we can just return the original
        if (originalString == null || originalString.isEmpty()) {
            return originalString;
        }
        if (namespaceConvertResources == null || namespaceConvertResources.isEmpty()) {
            return originalString;
        }

        String convertedString = null;

        // Check the cache only if we have a sparkplug descriptor to use
        if (sparkplugDescriptor != null) {
            // A cached result is returned before any conversion runs, so changed conversion
            // settings have no effect until clearCache runs.
            convertedString = StringConversionCache.getInstance().getConvertedMetricName(sparkplugDescriptor, originalString);
        }

        // If the cache has a conversion then return it and exit fast
        if (convertedString != null) {
            return convertedString;
        }

        // At this point we need to do a conversion or return the original

        // We copy the original to a converted string for manipulation
        convertedString = originalString;

        // Apply all the transforms
        if (namespaceConvertResources != null && !namespaceConvertResources.isEmpty()
                && namespaceConvertResources.values() != null) {
            // With regex set, source is a regex and replacement may use group references such as
            // $1. Without it, both are plain text. For example, source "/" with replacement "_"
            // turns "a/b" into "a_b".
            for (NamespaceConvertResource namespaceConvertResource : namespaceConvertResources.values()) {
                if (namespaceConvertResource.regex()) {
                    // The source is a regex so we use replaceAll
                    logger.debug("String conversion (regex) for {}: {} -> {}",
                            originalString, namespaceConvertResource.source(), namespaceConvertResource.replacement());
                    convertedString = convertedString.replaceAll(namespaceConvertResource.source(),
                            namespaceConvertResource.replacement());
                    logger.trace("Replaced '{}' regex in original string '{}' with '{}'. The new string is {}",
                            namespaceConvertResource.source(), originalString, namespaceConvertResource.replacement(), convertedString);
                } else {
                    // The source is not a regex so we use a literal replace
                    logger.debug("String conversion for {}: {} -> {}",
                            originalString, namespaceConvertResource.source(), namespaceConvertResource.replacement());
                    convertedString = convertedString.replace(namespaceConvertResource.source(),
                            namespaceConvertResource.replacement());
                    logger.trace("Replaced '{}' strings in original string '{}' with '{}'. The new string is {}",
                            namespaceConvertResource.source(), originalString, namespaceConvertResource.replacement(), convertedString);
                }
            }
        }

        // Store it to cache only if we have a sparkplug descriptor to use AND we were told to store conversions
        if (sparkplugDescriptor != null && storeToMetricCache) {
            // The mapping is stored even when no conversion changed the string, so the original
            // maps to itself.
            StringConversionCache.getInstance().addMetric(sparkplugDescriptor, convertedString, originalString);
        }

        return convertedString;
    }

    /**
     * Get the original name from the cache if there is a converted one.
     * Returns null if there is no original for the converted name in the cache.
     *
     * @param sparkplugDescriptor - the node or device descriptor
     * @param convertedString     - the converted name
     * @return the original name, or null if none is cached
     */
    public static String getOriginal(SparkplugDescriptor sparkplugDescriptor, String convertedString) {
        // Returns null when the name was never stored, including when the conversion ran with
        // storeToMetricCache false.
        return StringConversionCache.getInstance().getOriginalMetricName(sparkplugDescriptor, convertedString);
    }
}
