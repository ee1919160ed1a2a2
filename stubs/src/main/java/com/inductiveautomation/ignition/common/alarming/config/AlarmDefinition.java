// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertySet;

/**
 * The definition of one alarm of a tag.
 */
public interface AlarmDefinition extends PropertySet {

    String getName();

    /** The binding of the property, or null when it is not bound. */
    BoundAlarmProperty getBoundProperty(Property<?> property);
}
