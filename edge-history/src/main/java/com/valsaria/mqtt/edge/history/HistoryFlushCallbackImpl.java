/*
 * Logs each flush callback with a source label and forwards it to an overridable empty hook;
 * success and failure both reach onFlushComplete, told apart by its boolean, so subclasses
 * override only the hooks they need.
 */
package com.valsaria.mqtt.edge.history;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryFlushCallbackImpl implements HistoryFlushCallback {

    private static Logger logger = LoggerFactory.getLogger(HistoryFlushCallbackImpl.class.getName());

    private String source;

    public HistoryFlushCallbackImpl(String source) {
        this.source = source;
    }

    @Override
    public void flushComplete() {
        logger.trace("[{}] History Flush Complete", source);
        onFlushComplete(true);
    }

    @Override
    public void flushMetricsComplete(SparkplugDescriptor sparkplugDescriptor) {
        logger.trace("[{}] History Metrics Flush Complete for {}", source, sparkplugDescriptor);
        onFlushMetricsComplete(sparkplugDescriptor);
    }

    @Override
    public void flushRecordsComplete(SparkplugDescriptor sparkplugDescriptor) {
        logger.trace("[{}] History Records Flush Complete for {}", source, sparkplugDescriptor);
        onFlushRecordsComplete(sparkplugDescriptor);
    }

    @Override
    public void flushFailed(String message, Throwable throwable) {
        // The message alone is logged at error level; a non-null throwable is printed to standard
        // error rather than passed to the logger.
        logger.error("[{}] History Flush Failed: {}", source, message);
        if (throwable != null) {
            throwable.printStackTrace();
        }
        onFlushComplete(false);
    }

    /**
     * Empty by default; receives true from flushComplete and false from flushFailed.
     */
    protected void onFlushComplete(boolean success) {
    }

    protected void onFlushMetricsComplete(SparkplugDescriptor sparkplugDescriptor) {
    }

    protected void onFlushRecordsComplete(SparkplugDescriptor sparkplugDescriptor) {
    }
}
