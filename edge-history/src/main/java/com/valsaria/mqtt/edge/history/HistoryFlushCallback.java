/*
 * Callback for the end of a history flush: overall completion, metrics or records completion per
 * Sparkplug descriptor, or failure with a reason.
 */
package com.valsaria.mqtt.edge.history;

import org.eclipse.tahu.message.model.SparkplugDescriptor;

public interface HistoryFlushCallback {
    void flushComplete();
    void flushMetricsComplete(SparkplugDescriptor sparkplugDescriptor);
    void flushRecordsComplete(SparkplugDescriptor sparkplugDescriptor);
    void flushFailed(String reason, Throwable t);
}
