/*
 * Lists three tag tree layouts; BedRegister always reports DEFAULT.
 */
package com.valsaria.mqtt.common.model;

public enum TagTreeFormat {
	DEFAULT,
	SHARED,
	UNS
}
