/*
 * Indexes Sparkplug tag information by full tag path string, matched ignoring case. For each
 * Sparkplug descriptor it also records the metric names of tags flagged as event tracers. addTag
 * fills both maps, and the getters read them by path string, by TagPath through its full string
 * form, or by descriptor.
 */
package com.valsaria.common.gateway;

import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkplugTagManager {

    private static Logger logger = LoggerFactory.getLogger(SparkplugTagManager.class.getName());

    private final Map<String, SparkplugTagInfo> tagMap = Collections.synchronizedMap(new CaseInsensitiveMap());
    /**
     * CaseInsensitiveMap compares keys by their lower-cased string form, so a descriptor key is
     * found through its toString value.
     */
    private final Map<SparkplugDescriptor, HashSet<String>> trackedMetricMap = Collections.synchronizedMap(new CaseInsensitiveMap());

    public SparkplugTagManager() {
        logger.info("New SparkplugTagManager: {}", this);
    }

    /**
     * Re-adding a path replaces its info, but metric names already placed in the tracer set stay
     * there.
     */
    public void addTag(String fullTagPathString, SparkplugTagInfo sparkplugTagInfo) {
        logger.trace("{} - {}: Adding tag: {} with info: {}", this, tagMap, fullTagPathString, sparkplugTagInfo);
        tagMap.put(fullTagPathString, sparkplugTagInfo);

        if (sparkplugTagInfo.isTagEventTracer()) {
            logger.trace("Adding tracer tag: {} for {}", fullTagPathString, sparkplugTagInfo.getSparkplugDescriptor());
            HashSet<String> trackedMetricSet = trackedMetricMap.computeIfAbsent(sparkplugTagInfo.getSparkplugDescriptor(), k -> new HashSet<>());
            trackedMetricSet.add(sparkplugTagInfo.getMetricName());
        }
    }

    public SparkplugTagInfo getSparkplugTagInfo(String fullTagPathString) {
        logger.trace("{} - {}: Trying to get tag: {}", this, tagMap, fullTagPathString);
        return tagMap.get(fullTagPathString);
    }

    /**
     * Uses toStringFull, so the key given to addTag must match the full string form of the path.
     */
    public SparkplugTagInfo getSparkplugTagInfo(TagPath fullTagPath) {
        logger.trace("{} - {}: Trying to get tag: {}", this, tagMap, fullTagPath.toStringFull());
        return tagMap.get(fullTagPath.toStringFull());
    }

    /**
     * Returns null for a descriptor with no tracer tags; otherwise it returns the live set that
     * addTag keeps adding to.
     */
    public HashSet<String> getTrackedMetrics(SparkplugDescriptor sparkplugDescriptor) {
        logger.trace("{} - {}: Getting Tracked Metrics: {}", this, tagMap, sparkplugDescriptor);
        return trackedMetricMap.get(sparkplugDescriptor);
    }
}
