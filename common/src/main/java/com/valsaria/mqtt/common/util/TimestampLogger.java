/*
 * Provides debug-level logging helpers that record the current epoch milliseconds next to a
 * timestamp being set on a Sparkplug BIRTH payload or on a single metric.
 */
package com.valsaria.mqtt.common.util;

import java.util.Date;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampLogger {
    private static Logger logger = LoggerFactory.getLogger(TimestampLogger.class.getName());

    public enum MetricType {
        NON_UDT,
        UDT_PARENT,
        UDT_MEMBER,
        UNKNOWN
    }

    public static void logDebug(String methodName, SparkplugBPayload payload, Date timestamp) {
        logger.debug("{}: Now: '{}': Setting BIRTH timestamp to {}", methodName, new Date().getTime(), timestamp);
    }

    /**
     * The metric may be null and is then logged as "null", but newTimestamp must not be null
     * because getTime is called on it.
     */
    public static void logDebug(String methodName, Metric metric, MetricType metricType, Date newTimestamp) {
        logger.debug("{}: Now '{}': Updating timestamp for {} {} to {}: {}", methodName, new Date().getTime(), metricType,
                metric != null ? metric.getName() : "null", newTimestamp.getTime(), metric);
    }
}
