// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.model.values;

import java.util.Date;

/**
 * A plain qualified value.
 */
public class BasicQualifiedValue implements QualifiedValue {

    private Object value;
    private QualityCode quality;
    private Date timestamp;

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good);
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    /** A qualified value is returned as it is; any other object is wrapped with good quality. */
    public static QualifiedValue fromObject(Object value) {
        return value instanceof QualifiedValue ? (QualifiedValue) value : new BasicQualifiedValue(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "[" + value + ", " + quality + ", " + timestamp + "]";
    }
}
