/*
 * Drops incoming Sparkplug metrics that repeat a metric in the stored node or device birth
 * payload. Callers store births through the add methods, keyed by edge node descriptor and, for
 * devices, also by device ID. The filter methods then look up the birth metric of the same name
 * and return null when value and timestamp both match, or the metric unchanged otherwise. A later
 * birth for the same key replaces the earlier one.
 */
package com.valsaria.mqtt.edge.history;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BirthDupFilter {

    private static Logger logger = LoggerFactory.getLogger(BirthDupFilter.class.getName());

    private static BirthDupFilter instance = null;

    /**
     * Latest node birth payload per edge node.
     */
    private final Map<EdgeNodeDescriptor, SparkplugBPayloadMap> nodeBirthMap;
    /**
     * Per edge node, the latest device birth payload keyed by device ID.
     */
    private final Map<EdgeNodeDescriptor, Map<String, SparkplugBPayloadMap>> deviceBirthMap;

    /**
     * One monitor shared by every add and filter method, so no filter runs while a birth is being
     * stored.
     */
    private final Object lock = new Object();

    private BirthDupFilter() {
        this.nodeBirthMap = new ConcurrentHashMap<>();
        this.deviceBirthMap = new ConcurrentHashMap<>();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static BirthDupFilter getInstance() {
        if (instance == null) {
            instance = new BirthDupFilter();
        }
        return instance;
    }

    public void addEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayloadMap edgeNodeBirth) {
        synchronized (lock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding Edge Node BIRTH for {}: {}", edgeNodeDescriptor, edgeNodeBirth);
            }
            this.nodeBirthMap.put(edgeNodeDescriptor, edgeNodeBirth);
        }
    }

    public void addDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayloadMap deviceBirth) {
        synchronized (lock) {
            logger.debug("Adding Device BIRTH for {}/{}: {}", edgeNodeDescriptor, deviceId, deviceBirth);
            // Creates the inner map the first time a device birth arrives for that edge node.
            Map<String, SparkplugBPayloadMap> deviceBirths = this.deviceBirthMap.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());
            deviceBirths.put(deviceId, deviceBirth);
        }
    }

    /**
     * With no stored birth or no metric of that name, the metric passes through. Example: birth
     * value 5 at time T drops an incoming 5 at T but keeps 6 at T.
     */
    public Metric filterMetric(EdgeNodeDescriptor edgeNodeDescriptor, String metricName, Metric metric) {
        synchronized (lock) {
            SparkplugBPayloadMap nBirthPayload = this.nodeBirthMap.get(edgeNodeDescriptor);
            if (nBirthPayload != null) {
                Metric birthMetric = nBirthPayload.getMetric(metricName);
                // Value and timestamp are compared with Objects.equals, which matches on equal
                // contents, not on reference identity.
                if (birthMetric != null && Objects.equals(birthMetric.getValue(), metric.getValue()) && Objects.equals(birthMetric.getTimestamp(), metric.getTimestamp())) {
                    logger.debug("Filtered NBIRTH metric from {}: {}", edgeNodeDescriptor, metric);
                    return null;
                }
            }
            return metric;
        }
    }

    /**
     * Same test as the node variant, but both the edge node and the device ID must have a stored
     * birth.
     */
    public Metric filterMetric(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, String metricName, Metric metric) {
        synchronized (lock) {
            Map<String, SparkplugBPayloadMap> dBirthPayloads = this.deviceBirthMap.get(edgeNodeDescriptor);
            if (dBirthPayloads != null) {
                SparkplugBPayloadMap dBirthPayload = dBirthPayloads.get(deviceId);
                if (dBirthPayload != null) {
                    Metric birthMetric = dBirthPayload.getMetric(metricName);
                    if (birthMetric != null && Objects.equals(birthMetric.getValue(), metric.getValue()) && Objects.equals(birthMetric.getTimestamp(), metric.getTimestamp())) {
                        logger.debug("Filtered DBIRTH metric from {}/{}: {}", edgeNodeDescriptor, deviceId, metric);
                        return null;
                    }
                }
            }
            return metric;
        }
    }

}
