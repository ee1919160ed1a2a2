/*
 * Carries one metric sample's name, Sparkplug data type, raw value, timestamp and integer quality
 * code. The constructor sets every field once, and the getters only read them back. toString
 * produces a one-line text form of all five fields.
 */
package com.valsaria.mqtt.transmission.gateway.uns.model;

import java.util.Date;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * Metric value model used by the UNS (Unified Namespace) subsystem.
 */
public class MetricValue
{
    private final String name;
    private final MetricDataType dataType;
    /**
     * The value is held as a plain Object and is never checked against dataType, so callers must
     * cast it according to getDataType().
     */
    private final Object value;
    private final Date timestamp;
    private final int qualityCode;

    public MetricValue(String name, MetricDataType dataType, Object value, Date timestamp, int qualityCode)
    {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
        // The Date reference is stored as passed, and a null timestamp is accepted.
        this.timestamp = timestamp;
        this.qualityCode = qualityCode;
    }

    public String getName()
    {
        return name;
    }

    public MetricDataType getDataType()
    {
        return dataType;
    }

    /**
     * Raw value object.
     */
    public Object getValue()
    {
        return value;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public int getQualityCode()
    {
        return qualityCode;
    }

    @Override
    public String toString()
    {
        // String concatenation renders any null field as the text "null" instead of throwing.
        return "MetricValue [" +
                "name=" + name +
                ", dataType=" + dataType +
                ", value=" + value +
                ", timestamp=" + timestamp +
                ", qualityCode=" + qualityCode + "]";
    }
}
