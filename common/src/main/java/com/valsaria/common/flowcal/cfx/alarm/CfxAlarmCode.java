/*
 * Maps the numeric alarm codes stored in CFX alarm records to named constants, each with a
 * description and the set of alarm states allowed with it. getInstance turns a stored code back
 * into a constant, and isValidState checks whether a state may be paired with a code.
 */
package com.valsaria.common.flowcal.cfx.alarm;

import java.util.EnumSet;
import java.util.Set;

/**
 * Various Alarm Codes.
 * Each code carries a description and the set of alarm states valid for it.
 */
public enum CfxAlarmCode {

	ZERO(0x0, "Differential Pressure", EnumSet.of(CfxAlarmState.ZERO, CfxAlarmState.ONE, CfxAlarmState.TWO, CfxAlarmState.THREE)),
	ONE(0x1, "Static Pressure", EnumSet.of(CfxAlarmState.ZERO, CfxAlarmState.ONE, CfxAlarmState.TWO, CfxAlarmState.THREE)),
	TWO(0x2, "Temperature", EnumSet.of(CfxAlarmState.ZERO, CfxAlarmState.ONE, CfxAlarmState.TWO, CfxAlarmState.THREE)),
	THREE(0x3, "Low Flow Cutoff", EnumSet.of(CfxAlarmState.ZERO, CfxAlarmState.ONE)),
	FOUR(0x4, "Back Flow", EnumSet.of(CfxAlarmState.ZERO, CfxAlarmState.ONE)),
	FIVE(0x5, "Low Battery", EnumSet.of(CfxAlarmState.ZERO, CfxAlarmState.ONE)),
	/**
	 * Code 0x63 (99) has an empty state set, so isValidState returns false for every state and a
	 * numeric flowcal alarm record can never be built with it.
	 */
	NINETY_NINE(0x63, "User Defined", EnumSet.noneOf(CfxAlarmState.class));

	private final int value;
	private final String alarmDescription;
	private final EnumSet<CfxAlarmState> validAlarmStates;

	private CfxAlarmCode(int value, String alarmDescription, EnumSet<CfxAlarmState> validAlarmStates) {
		this.value = value;
		this.alarmDescription = alarmDescription;
		this.validAlarmStates = validAlarmStates;
	}

	/**
	 * Scans the constants and returns null when none carries the code. For example,
	 * getInstance(0x63) gives NINETY_NINE, while getInstance(6) gives null.
	 */
	public static CfxAlarmCode getInstance(int code) {
		CfxAlarmCode ret = null;

		for (CfxAlarmCode alarmCode : CfxAlarmCode.values()) {
			if (alarmCode.value == code) {
				ret = alarmCode;
				break;
			}
		}

		return ret;
	}

	public boolean isValidState(CfxAlarmState state) {
		return validAlarmStates.contains(state);
	}

	public int getValue() {
		return value;
	}

	public String getAlarmDescription() {
		return alarmDescription;
	}
	
	/**
	 * The returned set is the constant's own field, so any change to it also changes what
	 * isValidState accepts.
	 */
	public Set<CfxAlarmState> getValidAlarmStates() {
		return validAlarmStates;
	}

}
