/*
 * Pairs each BED register type with its integer code and text label; the codes are the ones
 * BedRegister's getClearedValue switches on. fromString maps a text label back to its constant.
 */
package com.valsaria.mqtt.common.model.bed;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

public enum RegisterDataType {
	BOOLEAN(1, "BOOL"),
	UINT8(3, "UINT8"),
	SINT16(4, "SINT16"),
	UINT16(5, "UINT16"),
	SINT32(8, "SINT32"),
	UINT32(9, "UINT32"),
	REAL32(10, "REAL32"),
	REAL64(15, "REAL64"),
	STRING32(11, "STRING32"),
	STRING256(12, "STRING256"),
	SINT64(16, "SINT64"),
	UINT64(17, "UINT64");
	
	private int value;
	private String name;

	private RegisterDataType(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns the text label, which differs from name() for BOOLEAN: getName gives "BOOL" while
	 * name() gives "BOOLEAN".
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Matches exact, case-sensitive labels only, so "BOOL" works, but "BOOLEAN", "bool" or null
	 * throw a CirrusException with INVALID_ARGUMENT that names the text.
	 */
	public static RegisterDataType fromString(String text) throws CirrusException {
		if ("BOOL".equals(text)) {
			return BOOLEAN;
		}
		
		if ("REAL32".equals(text)) {
			return REAL32;
		}
		
		if ("REAL64".equals(text)) {
			return REAL64;
		}
		
		if ("SINT16".equals(text)) {
			return SINT16;
		}
		
		if ("SINT32".equals(text)) {
			return SINT32;
		}
		
		if ("SINT64".equals(text)) {
			return SINT64;
		}
		
		if ("STRING32".equals(text)) {
			return STRING32;
		}
		
		if ("STRING256".equals(text)) {
			return STRING256;
		}
		
		if ("UINT8".equals(text)) {
			return UINT8;
		}
		
		if ("UINT16".equals(text)) {
			return UINT16;
		}
		
		if ("UINT32".equals(text)) {
			return UINT32;
		}
		
		if ("UINT64".equals(text)) {
			return UINT64;
		}
		
		throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, StringUtils.join(new String[] {"Invalid Folder name in BED config: ", text}));
	}
}
