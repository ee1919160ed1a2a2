// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

/**
 * The state of an alarm: active or clear, acknowledged or not.
 */
public enum AlarmState {
    ActiveAcked, ActiveUnacked, ClearUnacked, ClearAcked;
}
