/*
 * Defines what a Sparkplug tag object provides to the Ignition tag system: its configuration for a
 * device URL name, its tag path, a write handler built for one metric, and a per-name metric value
 * cache.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.mqtt.common.model.TagValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

public interface SparkplugTagHandler {

    TagConfiguration getTagConfiguration(String deviceUrlName);

    String generateTagPath(boolean forceAddFullPath);

    WriteHandler initializeWriteHandler(String writeMapKey, Long id, String metricName, DataType dataType);

    void addMetricToCache(String metricName, TagValue tagValue);
}
