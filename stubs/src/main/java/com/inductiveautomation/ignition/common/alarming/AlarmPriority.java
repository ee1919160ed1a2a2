// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

/**
 * The priority of an alarm.
 */
public enum AlarmPriority {
    /**
     * This stub defines no priorities, unlike Ignition, whose enum runs from Diagnostic to High.
     */
    ;
}
