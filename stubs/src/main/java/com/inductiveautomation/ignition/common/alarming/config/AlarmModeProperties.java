// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import com.inductiveautomation.ignition.common.config.Property;

/**
 * The properties that configure the alarm modes.
 */
public class AlarmModeProperties {

    private static final Property<?>[] PROPERTIES = {};

    /** The properties of the alarm modes. */
    public static Property<?>[] values() {
        return PROPERTIES.clone();
    }
}
