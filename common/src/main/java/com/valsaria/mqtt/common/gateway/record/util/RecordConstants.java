package com.valsaria.mqtt.common.gateway.record.util;

public class RecordConstants {

	private RecordConstants() {
	}

	/** The ID that is set before it has been saved. */
	public static final long ZERO_ID = 0L;
	
	/** The first ID reserved for a generated record. */
	public static final long FIRST_GENERATED_ID = 1L;

}
