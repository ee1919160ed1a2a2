/*
 * Writes a tag configuration to the caller's logger at trace level: first its Name property, then
 * one line for each property value, with the given prefix.
 */
package com.valsaria.mqtt.common.util;

import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomTagConfigurationUtils {
    private static Logger logger = LoggerFactory.getLogger(CustomTagConfigurationUtils.class.getName());

    public static void logTagConfig(TagConfiguration tagConfig, String prefix, Logger logger) {
        // The whole dump is skipped unless trace is enabled on the logger passed in, so getValues
        // is called only when its output would be logged.
        if (logger.isTraceEnabled()) {
            logger.trace(prefix + "TagConfiguration: {}", (Object) tagConfig.getOrDefault(WellKnownTagProps.Name));
            List<PropertyValue> values = tagConfig.getValues();
            for (PropertyValue value : values) {
                logger.trace("{} {} :: {}", prefix, value.getProperty(), value.getValue());
            }
        }
    }
}
