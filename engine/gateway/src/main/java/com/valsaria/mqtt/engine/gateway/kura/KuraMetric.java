/*
 * Holds one metric's latest value, its separate string form, a string timestamp, data type, name
 * and tag path, plus an update counter and an updated flag. Construction counts as the first
 * update. setValue and setStringValue each restamp the time, add one to the counter and raise the
 * flag; only setUpdated can lower it.
 */
package com.valsaria.mqtt.engine.gateway.kura;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

public class KuraMetric {
    private DataType dataType;
    private Object value;
    private String stringValue;
    private String timestamp;
    private String metricName;
    private long numUpdates;
    private boolean updated = false;
    private String tagPath;

    /**
     * numUpdates starts at 1 and updated at true, so a new metric reads as changed before any
     * setter runs; the caller's timestamp string is kept as given, not restamped.
     */
    public KuraMetric(String metricName, DataType dataType, Object value, String stringValue, String timestamp, String tagPath) {
        this.metricName = metricName;
        this.dataType = dataType;
        this.value = value;
        this.stringValue = stringValue;
        this.timestamp = timestamp;
        this.numUpdates = 1;
        this.tagPath = tagPath;
        this.updated = true;
    }

    public String getTagPath() {
        return this.tagPath;
    }

    /**
     * Address is another name for metricName; toString prints this same field as tagname.
     */
    public void setAddress(String metricName) {
        this.metricName = metricName;
    }

    public String getAddress() {
        return this.metricName;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The new timestamp is current epoch milliseconds as a decimal string, and stringValue is left
     * unchanged. Both setters share one counter, so a setValue and then a setStringValue after
     * construction give numUpdates 3.
     */
    public void setValue(Object value) {
        this.value = value;
        timestamp = Long.toString(System.currentTimeMillis());
        ++numUpdates;
        updated = true;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        timestamp = Long.toString(System.currentTimeMillis());
        ++numUpdates;
        updated = true;
    }

    public boolean getUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public long getNumUpdates() {
        return numUpdates;
    }

    /**
     * Zeroes the counter only; updated, value and timestamp are unchanged, and the next setter
     * call brings the count to 1.
     */
    public void resetMetrics() {
        this.numUpdates = 0;
    }

    /**
     * Restamps the time only; value, stringValue, counter and flag all keep their current state.
     */
    public void clearValue() {
        timestamp = Long.toString(System.currentTimeMillis());
    }

    @Override
    public String toString() {
        // The label value shows stringValue; the object value is not printed.
        return "KuraMetric [dataType=" + dataType + ", value=" + stringValue + ", timestamp=" + timestamp + ", tagname="
                + metricName + ", numUpdates=" + numUpdates + ", updated=" + updated + ", tagPath=" + tagPath + "]";
    }
}
