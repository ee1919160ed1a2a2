/*
 * Adds a Color dataset column type, backed by java.awt.Color, registers it by name and resolves
 * its code -10000 ahead of the base lookup.
 */
package com.valsaria.tahu.message.model;

import org.eclipse.tahu.message.model.DataSetDataType;

public class CirrusDataSetDataType extends DataSetDataType {

	public static final CirrusDataSetDataType Color = new CirrusDataSetDataType("Color", -10000, java.awt.Color.class);

	static {
		types.put("Color", CirrusDataSetDataType.Color);
	}

	protected CirrusDataSetDataType(String type, int intValue, Class<?> clazz) {
		super(type, intValue, clazz);
	}

	public static DataSetDataType fromInteger(int i) {
		switch (i) {
		case -10000:
			return Color;
		default:
			// Any other code goes to the base lookup unchanged.
			return DataSetDataType.fromInteger(i);
		}
	}
}
