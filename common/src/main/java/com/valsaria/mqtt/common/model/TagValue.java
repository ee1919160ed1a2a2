/*
 * Defines the read and update contract for a tag value: its tree format, Sparkplug descriptor,
 * path prefix, data type and qualified value, plus clearing and a staleable flag.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import org.eclipse.tahu.message.model.SparkplugDescriptor;

public interface TagValue {
    public TagTreeFormat getTagTreeFormat();
    public SparkplugDescriptor getSparkplugDescriptor();
    public String getTagPathPrefix();
    public DataType getDataType();
    public QualifiedValue getQualifiedValue();
    public void updateValue(QualifiedValue value);
    public void clearValue();
    public boolean isStaleable();
}
