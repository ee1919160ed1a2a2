/*
 * Two host modes, ACTIVE and PASSIVE, as plain constants.
 */
package com.valsaria.mqtt.engine.gateway.record;

public enum FileHostTypeEnum {
	ACTIVE,
	PASSIVE
}
