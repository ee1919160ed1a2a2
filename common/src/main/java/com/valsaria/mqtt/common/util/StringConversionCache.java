package com.valsaria.mqtt.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-way mapping between Sparkplug names and their converted tag-path names, per edge node and
 * per device.
 */
public class StringConversionCache {
    private static Logger logger = LoggerFactory.getLogger(StringConversionCache.class.getName());

    private static StringConversionCache instance = null;

    // Converted EdgeNodeID is the key, value is the original EdgeNodeID (before transformation)
    private final Map<EdgeNodeDescriptor, EdgeNodeDescriptor> edgeNodeMap = new ConcurrentHashMap<>();

    // Converted DeviceID is the key, value is the original DeviceID (before transformation)
    private final Map<DeviceDescriptor, DeviceDescriptor> deviceMap = new ConcurrentHashMap<>();

    // EdgeNodeID or DeviceID is the key, inner key is the originalName and value is the transformed name
    private final Map<SparkplugDescriptor, Map<String, String>> originalMetricNameMap = new ConcurrentHashMap<SparkplugDescriptor, Map<String, String>>();

    // EdgeNodeID or DeviceID is the key, inner key is the transformed name and value is the originalName
    private final Map<SparkplugDescriptor, Map<String, String>> convertedMetricNameMap = new ConcurrentHashMap<SparkplugDescriptor, Map<String, String>>();

    private StringConversionCache() {
    }

    public static StringConversionCache getInstance() {
        // Lazy init with no locking, the same as in SimpleTagConfigCache.
        if (instance == null) {
            instance = new StringConversionCache();
        }
        return instance;
    }

    /*
     * ---------------------------------------------
     * Node Name conversion methods
     * ---------------------------------------------
     */

    public EdgeNodeDescriptor getEdgeNodeId(EdgeNodeDescriptor convertedEdgeNodeId) {
        // Keyed by the converted descriptor; returns null when no original was recorded for it.
        EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeMap.get(convertedEdgeNodeId);
        logger.debug("Getting 'real' Edge Node ID of {} for converted Edge Node ID of {}", edgeNodeDescriptor, convertedEdgeNodeId);
        return edgeNodeDescriptor;
    }

    /**
     * A later call for the same converted id replaces the earlier original.
     */
    public void setEdgeNodeId(EdgeNodeDescriptor convertedEdgeNodeId, EdgeNodeDescriptor originalEdgeNodeId) {
        logger.debug("Adding new Edge Node to the Map convertedEdgeNodeId={} -> originalEdgeNodeId={}", convertedEdgeNodeId, originalEdgeNodeId);
        edgeNodeMap.put(convertedEdgeNodeId, originalEdgeNodeId);
    }

    /*
     * ---------------------------------------------
     * Device Name conversion methods
     * ---------------------------------------------
     */

    public DeviceDescriptor getDeviceId(DeviceDescriptor convertedDeviceId) {
        DeviceDescriptor deviceDescriptor = deviceMap.get(convertedDeviceId);
        logger.debug("Getting 'real' Device ID of {} for converted Edge Node ID of {}", deviceDescriptor, convertedDeviceId);
        return deviceDescriptor;
    }

    public void setDeviceId(DeviceDescriptor convertedDeviceId, DeviceDescriptor originalDeviceId) {
        logger.debug("Adding new Device to the Map convertedDeviceId={} -> originalDeviceId={}", convertedDeviceId, originalDeviceId);
        deviceMap.put(convertedDeviceId, originalDeviceId);
    }

    /*
     * ---------------------------------------------
     * Metric name transformation methods
     * ---------------------------------------------
     */

    /**
     * This transforms from the original name in Sparkplug to the transformed name in Tag Path world. Used on a Sparkplug to Tag path translation.
     *
     * @param originalSparkplugDescriptor the original descriptor from Sparkplug
     * @param originalMetricName          the metric name in Sparkplug terminology
     * @return the metrics name in Tag Path world
     */
    public String getConvertedMetricName(SparkplugDescriptor originalSparkplugDescriptor, String originalMetricName) {
        // Returns null both when the descriptor is unknown and when the name is unknown for it.
        Map<String, String> singleMetricNameMap = originalMetricNameMap.get(originalSparkplugDescriptor);
        if (singleMetricNameMap != null) {
            String realMetricName = singleMetricNameMap.get(originalMetricName);
            logger.debug("Getting 'converted' Metric name from originalSparkplugDescriptor={} with originalMetricName={} -> realMetricName={}",
                    originalSparkplugDescriptor, originalMetricName, realMetricName);
            return realMetricName;
        }
        return null;
    }

    /**
     * This transforms from the converted name in Tag Path to the original name  in Sparkplug world. Used on a Tag path to Sparkplug translation.
     *
     * @param convertedSparkplugDescriptor the converted descriptor from Tag Path world
     * @param convertedMetricName          the metric name in Tag Path terminology
     * @return the metrics name in Sparkplug world
     */
    public String getOriginalMetricName(SparkplugDescriptor convertedSparkplugDescriptor, String convertedMetricName) {
        // Reverse of getConvertedMetricName; the two stay in step only through addMetric.
        Map<String, String> singleMetricNameMap = convertedMetricNameMap.get(convertedSparkplugDescriptor);
        if (singleMetricNameMap != null) {
            String realMetricName = singleMetricNameMap.get(convertedMetricName);
            logger.debug("Getting 'real' Metric name from convertedSparkplugDescriptor={} with convertedMetricName={} -> realMetricName={}",
                    convertedSparkplugDescriptor, convertedMetricName, realMetricName);
            return realMetricName;
        }
        return null;
    }

    /**
     * Both converted and original are represented by the convertedSparkplugDescriptor and are the same
     *
     * @param convertedSparkplugDescriptor the converted descriptor from Tag Path world
     * @param convertedMetricName the metric name in Tag Path terminology
     * @param originalMetricName the metrics name in Sparkplug world
     */
    public void addMetric(SparkplugDescriptor convertedSparkplugDescriptor, String convertedMetricName, String originalMetricName) {
        // Both maps are keyed by the same converted descriptor, so lookups in either direction
        // must pass that descriptor. The inner maps are plain HashMaps, so concurrent addMetric
        // calls for one descriptor are not synchronized on them.
        Map<String, String> singleOriginalMetricNameMap = originalMetricNameMap.computeIfAbsent(convertedSparkplugDescriptor, k -> new HashMap<>());
        Map<String, String> singleConvertedMetricNameMap = convertedMetricNameMap.computeIfAbsent(convertedSparkplugDescriptor, k -> new HashMap<>());

        logger.debug("Adding new Metric for convertedSparkplugDescriptor={} with convertedMetricName={} -> originalMetricName={}", convertedSparkplugDescriptor,
                convertedMetricName, originalMetricName);

        // Two originals that convert to the same name overwrite each other in the reverse map, and
        // the last one added wins in getOriginalMetricName.
        singleOriginalMetricNameMap.put(originalMetricName, convertedMetricName);
        singleConvertedMetricNameMap.put(convertedMetricName, originalMetricName);
    }

    /*
     * When the world resets we need to clear our caches
     */
    public void clearCache() {
        // Each map is cleared on its own, so a reader running at the same time can see one
        // direction emptied before the other.
        this.edgeNodeMap.clear();
        this.deviceMap.clear();
        this.originalMetricNameMap.clear();
        this.convertedMetricNameMap.clear();
    }
}
