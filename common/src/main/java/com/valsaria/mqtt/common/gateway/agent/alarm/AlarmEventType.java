/*
 * Kinds of alarm transition used to label and timestamp alarm metrics.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

public enum AlarmEventType {
	Ackowledge,
	AckAndClear,
	Active,
	Clear,
	Shelved
}
