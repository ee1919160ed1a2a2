package com.valsaria.tahu.message.model;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * Base of the custom metric data types beyond Tahu's, as CirrusPropertyDataType is for property types.
 */
public class CirrusMetricDataType extends MetricDataType {

	/**
	 * Protected, so types are only made by subclasses; the name, the int value and the Java class
	 * go unchanged to MetricDataType.
	 */
	protected CirrusMetricDataType(String name, int intValue, Class<?> clazz) {
		super(name, intValue, clazz);
	}
}
