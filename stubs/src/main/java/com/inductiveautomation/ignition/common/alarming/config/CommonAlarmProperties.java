// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

/**
 * The properties every alarm definition has.
 */
public class CommonAlarmProperties {

    private static final AlarmProperty<?>[] PROPERTIES = {};

    /** The properties every alarm has. */
    public static AlarmProperty<?>[] values() {
        return PROPERTIES.clone();
    }
}
