// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

/**
 * How an alarm decides it is active.
 */
public enum AlarmMode {
    AboveValue, AnyChange, BadQuality, BelowValue, BetweenValues, Bit, Equality, Inequality, OnCondition, OutOfEngRange, OutsideValues;
}
