package com.valsaria.common.flowcal.cfx;

/**
 * Terminator field.
 * This enum class represents defined fields in the terminator section of the CFX file.
 */
public enum CfxTerminatorField {

	/**
	 * Each constant holds its byte offset in the terminator, data type, byte size and default
	 * value; the offset plus size of one field is the offset of the next, e.g. HOST_ID 0x08 + 0x11
	 * = 0x19.
	 */
	VERIFIER(0x00, CfxDataType.ALPHA, 0x08, "FLOWCAL"), 						// positions: 0x00-0x08
	HOST_ID(0x08, CfxDataType.ALPHA_Z, 0x11, ""), 								// positions: 0x08-0x19
	HOST_TAG(0x19, CfxDataType.ALPHA_Z, 0x11, ""), 								// positions: 0x19-0x2A
	METER_CONFIG_PRESENT(0x2A, CfxDataType.ALPHA, 0x01, "N"), 					// positions: 0x2A-0x2B
	METER_CONFIG_START(0x2B, CfxDataType.INTEGER, 0x04, null), 					// positions: 0x2B-0x2F
	USER_DEFINED_ATTR_PRESENT(0x2F, CfxDataType.ALPHA, 0x01, "N"),  			// positions: 0x2F-0x30
	USER_DEFINED_ATTR_START(0x30, CfxDataType.INTEGER, 0x04, null), 			// positions: 0x30-0x34
	/**
	 * Starts at 0x35, not at 0x34 where the previous field ends, so byte 0x34 belongs to no field.
	 */
	USER_DEFINED_CHARACTERISTICS_PRESENT(0x35, CfxDataType.ALPHA, 0x01, "N"), 	// positions: 0x35-0x36
	USER_DEFINED_CHARACTERISTICS_START(0x36, CfxDataType.INTEGER, 0x04, null), 	// positions: 0x36-0x3A
	METER_EVENT_COUNT(0x3A, CfxDataType.INTEGER, 0x04, 0), 						// positions: 0x3A-0x3E
	METER_EVENT_START(0x3E, CfxDataType.INTEGER, 0x04, null), 					// positions: 0x3E-0x42
	METER_ALARM_COUNT(0x42, CfxDataType.INTEGER, 0x04, 0), 						// positions: 0x42-0x46
	METER_ALARM_START(0x46, CfxDataType.INTEGER, 0x04, null), 					// positions: 0x46-0x4A
	PERIODIC_HISTORY_COUNT(0x4A, CfxDataType.INTEGER, 0x04, 0),					// positions: 0x4A-0x4E
	PERIODIC_HISTORY_START(0x4E, CfxDataType.INTEGER, 0x04, null), 				// positions: 0x4E-0x52
	/**
	 * Two bytes wide, so the default is boxed as a Short rather than an Integer.
	 */
	PERIODIC_HISTORY_TYPE(0x52, CfxDataType.INTEGER, 0x02, (short)1), 			// positions: 0x52-0x54
	HISTORY_START_TIME(0x54, CfxDataType.TIME, 0x04, null), 					// positions: 0x54-0x58
	HISTORY_END_TIME(0x58, CfxDataType.TIME, 0x04, null), 						// positions: 0x58-0x5C
	DAILY_HISTORY_COUNT(0x5C, CfxDataType.INTEGER, 0x04, 0), 					// positions: 0x5C-0x60
	DAILY_HISTORY_START(0x60, CfxDataType.INTEGER, 0x04, null), 				// positions: 0x60-0x64
	ULTRASONIC_HISTORY_COUNT(0x64, CfxDataType.INTEGER, 0x04, 0), 				// positions: 0x64-0x68
	ULTRASONIC_HISTORY_START(0x68, CfxDataType.INTEGER, 0x04, null), 			// positions: 0x68-0x6C
	LIQUID_PRODUCT_COUNT(0x6C, CfxDataType.INTEGER, 0x04, 0), 					// positions: 0x6C-0x70
	LIQUID_PRODUCT_START(0x70, CfxDataType.INTEGER, 0x04, null), 				// positions: 0x70-0x74
	BATCH_REPORT_COUNT(0x74, CfxDataType.INTEGER, 0x04, 0),						// positions: 0x74-0x78
	BATCH_REPORT_START(0x78, CfxDataType.INTEGER, 0x04, null), 					// positions: 0x78-0x7C
	BATCH_CUSTOM_DATA_COUNT(0x7C, CfxDataType.INTEGER, 0x04, 0),				// positions: 0x7C-0x80
	BATCH_CUSTOM_DATA_START(0x80, CfxDataType.INTEGER, 0x04, null), 			// positions: 0x80-0x84
	ALTERNATE_HISTORY_COUNT(0x84, CfxDataType.INTEGER, 0x04, 0), 				// positions: 0x84-0x88
	ALTERNATE_HISTORY_START(0x88, CfxDataType.INTEGER, 0x04, null), 			// positions: 0x88-0x8C
	BATCH_STRING_DATA_COUNT(0x8C, CfxDataType.INTEGER, 0x04, 0), 				// positions: 0x8C-0x90
	BATCH_STRING_DATA_START(0x90, CfxDataType.INTEGER, 0x04, null), 			// positions: 0x90-0x94
	/**
	 * The bytes from 0x94 to 0xBC belong to no field here; this field starts at 0xBD.
	 */
	PERIODIC_HISTORY_LIQUID_VOLUME_PRESENT(0xBD, CfxDataType.ALPHA, 0x01, "N"), // positions: 0xBD-0xBE
	PERIODIC_HISTORY_LIQUID_MASS_PRESENT(0xBE, CfxDataType.ALPHA, 0x01, "N"), 	// positions: 0xBE-0xBF
	ALTERNATE_HISTORY_LIQUID_VOLUME_PRESENT(0xBF, CfxDataType.ALPHA, 0x01, "N"),// positions: 0xBF-0xC0
	ALTERNATE_HISTORY_LIQUID_MASS_PRESENT(0xC0, CfxDataType.ALPHA, 0x01, "N"), 	// positions: 0xC0-0xC1
	BATCH_REPORT_LIQUID_VOLUME_PRESENT(0xC1, CfxDataType.ALPHA, 0x01, "N"), 	// positions: 0xC1-0xC2
	BATCH_REPORT_LIQUID_MASS_PRESENT(0xC2, CfxDataType.ALPHA, 0x01, "N"); 		// positions: 0xC2-0xC3


	private final int offset;
	private final CfxDataType dataType;
	private final int size;
	private final Object dfltValue;

	/**
	 * The default is an Object whose runtime class follows the data type and size: String for
	 * ALPHA, Integer for 4-byte INTEGER, Short for 2-byte INTEGER, or null.
	 */
	private CfxTerminatorField(int offset, CfxDataType dataType, int size, Object dfltValue) {
		this.offset = offset;
		this.dataType = dataType;
		this.size = size;
		this.dfltValue = dfltValue;
	}

	public int getOffset() {
		return offset;
	}

	public CfxDataType getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	public Object getDfltValue() {
		return dfltValue;
	}

	/**
	 * Returns the field that starts exactly at the given offset, or null when the offset falls
	 * inside a field or in a gap.
	 */
	public static CfxTerminatorField getInstance(int fieldOffset) {
		CfxTerminatorField ret = null;

		for (CfxTerminatorField value : CfxTerminatorField.values()) {
			if (value.getOffset() == fieldOffset) {
				ret = value;
				break;
			}
		}

		return ret;
	}

}
