/*
 * Immutable pair of optional database field sizes for the message and metric columns of a history
 * store schema. Both are boxed Integers, so either may be null, and toString then prints "null".
 */
package com.valsaria.mqtt.edge.history.model;

/**
 * Stores the configuration for a transmission history store schema.
 */
public class SchemaConfig {
	/**
	 * May be null; no default is applied here.
	 */
	private final Integer dbFieldMessageSize;
	private final Integer dbFieldMetricSize;
	
	public SchemaConfig(Integer dbFieldMessageSize, Integer dbFieldMetricSize) {
		this.dbFieldMessageSize = dbFieldMessageSize;
		this.dbFieldMetricSize = dbFieldMetricSize;
	}

	public Integer getDbFieldMessageSize() {
		return dbFieldMessageSize;
	}

	public Integer getDbFieldMetricSize() {
		return dbFieldMetricSize;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SchemaConfig [dbFieldMessageSize=");
		builder.append(dbFieldMessageSize);
		builder.append(", dbFieldMetricSize=");
		builder.append(dbFieldMetricSize);
		builder.append("]");
		return builder.toString();
	}

}
