package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.mqtt.common.model.TagTreeFormat;
import com.valsaria.mqtt.common.model.TagValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.util.Map;

import org.eclipse.tahu.message.model.SparkplugDescriptor;

/**
 * The value the engine holds for one tag under its path prefix, with the data type, the last
 * qualified value and, for UDT instances and typed metrics, the type info taken from the metric.
 * Engine tags are laid out in the default tag tree and are not tied to a descriptor.
 */
public class EngineTagValue implements TagValue {

	private final String tagPathPrefix;
	private final DataType dataType;
	/**
	 * Not final because updateValue and clearValue replace it. It may be null.
	 */
	private QualifiedValue qualifiedValue;
	private final boolean staleable;
	/**
	 * Null until setTypeInfo is called, since the constructor does not take it.
	 */
	private Map<String, Object> typeInfo;

	public EngineTagValue(String tagPathPrefix, DataType dataType, QualifiedValue qualifiedValue, boolean staleable) {
		this.tagPathPrefix = tagPathPrefix;
		this.dataType = dataType;
		this.qualifiedValue = qualifiedValue;
		this.staleable = staleable;
	}

	@Override
	public TagTreeFormat getTagTreeFormat() {
		return TagTreeFormat.DEFAULT;
	}

	@Override
	public SparkplugDescriptor getSparkplugDescriptor() {
		// Always null: engine tags are not tied to a descriptor, so callers must handle a missing
		// one.
		return null;
	}

	@Override
	public String getTagPathPrefix() {
		return tagPathPrefix;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public QualifiedValue getQualifiedValue() {
		return qualifiedValue;
	}

	@Override
	public void updateValue(QualifiedValue value) {
		this.qualifiedValue = value;
	}

	@Override
	public void clearValue() {
		// After this, getQualifiedValue returns null rather than a stale value.
		this.qualifiedValue = null;
	}

	@Override
	public boolean isStaleable() {
		return staleable;
	}

	public void setTypeInfo(Map<String, Object> typeInfo) {
		this.typeInfo = typeInfo;
	}

	@Override
	public String toString() {
		return "EngineTagValue [tagPathPrefix=" + tagPathPrefix + ", dataType=" + dataType + ", qualifiedValue="
				+ qualifiedValue + ", staleable=" + staleable + ", typeInfo=" + typeInfo + "]";
	}
}
