// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import com.inductiveautomation.ignition.common.config.Property;

/**
 * A property of an alarm definition.
 */
public interface AlarmProperty<T> extends Property<T> {
}
