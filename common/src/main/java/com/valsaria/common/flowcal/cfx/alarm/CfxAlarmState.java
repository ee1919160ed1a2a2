/*
 * Numbers the four alarm states 0-3 that an alarm record stores as a two-byte value beside its
 * alarm code.
 */
package com.valsaria.common.flowcal.cfx.alarm;

/**
 * The various alarm transaction states, assigned to transaction codes 0-5.
 */
public enum CfxAlarmState {

    ZERO(0), ONE(1), TWO(2), THREE(3);

    private final int value;
    
    private CfxAlarmState(int value) {
        this.value = value;
    }
    
    /**
     * Returns null for any number outside 0-3.
     */
    public static CfxAlarmState getInstance(int state) {
        CfxAlarmState ret = null;

        for (CfxAlarmState alarmState : CfxAlarmState.values()) {
            if (alarmState.value == state) {
                ret = alarmState;
                break;
            }
        }

        return ret;
    }
    
    public int getValue() {
        return value;
    }
    
}
