package com.valsaria.mqtt.common.sparkplug;

import org.eclipse.tahu.SparkplugException;

/**
 * Raised when a metric name has no known mapping; the offending name is kept so callers can report
 * or skip it.
 */
public class UnknownMetricException extends SparkplugException {

    private String metricName;

    /**
     * Constructor
     * 
     * @param metricName The name of the unknown metric
     */
    public UnknownMetricException(String metricName) {
        super("Unknown metric " + metricName);
        this.metricName = metricName;
    }

    /**
     * Returns the metric name
     * 
     * @return the name of the unknown metric
     */
    public String getMetric() {
        return metricName;
    }
}
