// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import com.inductiveautomation.ignition.common.config.BasicPropertySet;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertyValue;

/**
 * An alarm definition held in memory.
 */
public class BasicAlarmDefinition extends BasicPropertySet implements AlarmDefinition {

    /** The value of its "name" property. */
    @Override
    public String getName() {
        for (PropertyValue pv : getValues()) {
            if ("name".equals(pv.getProperty().getName())) {
                return String.valueOf(pv.getValue());
            }
        }
        return null;
    }

    /** Bound properties hold a BoundAlarmProperty as their value. */
    @Override
    public BoundAlarmProperty getBoundProperty(Property<?> property) {
        Object value = get(property);
        return value instanceof BoundAlarmProperty ? (BoundAlarmProperty) value : null;
    }
}
