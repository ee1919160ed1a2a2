/*
 * Adds DataSet, Array and Document property types, each carried as a String, and resolves their
 * integer codes before deferring to the base PropertyDataType lookup.
 */
package com.valsaria.tahu.message.model;

import org.eclipse.tahu.message.model.PropertyDataType;

public class CirrusPropertyDataType extends PropertyDataType {

	public static final CirrusPropertyDataType DataSet = new CirrusPropertyDataType("DataSet", 16, String.class);
	public static final CirrusPropertyDataType Array = new CirrusPropertyDataType("Array", -10001, String.class);
	public static final CirrusPropertyDataType Document = new CirrusPropertyDataType("Document", -10002, String.class);

	// These names are registered against the plain String property type
	static {
		// Lookups by name therefore return PropertyDataType.String, while fromInteger returns the
		// Cirrus constants declared above.
		types.put("DataSet", PropertyDataType.String);
		types.put("Array", PropertyDataType.String);
		types.put("Document", PropertyDataType.String);
	}

	protected CirrusPropertyDataType(String name, int intValue, Class<?> clazz) {
		super(name, intValue, clazz);
	}

	public static PropertyDataType fromInteger(int i) {
		switch (i) {
		// Code 16 is matched before delegation, so it always resolves to DataSet here.
		case 16:
			return DataSet;
		case -10001:
			return Array;
		case -10002:
			return Document;
		default:
			return PropertyDataType.fromInteger(i);
		}
	}
}
