// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A property set held in memory whose values may be bindings (BoundValue values).
 */
public class BasicBoundPropertySet extends BasicPropertySet implements BoundPropertySet {

    @Override
    public BoundValue getBoundValue(Property<?> property) {
        Object value = get(property);
        return value instanceof BoundValue ? (BoundValue) value : null;
    }

    @Override
    public Object getBoundOrDefault(Property<?> property) {
        BoundValue bound = getBoundValue(property);
        return bound != null ? bound : getOrDefault(property);
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        List<Property<?>> bound = new ArrayList<>();
        for (Property<?> property : getProperties()) {
            if (getBoundValue(property) != null) {
                bound.add(property);
            }
        }
        return bound;
    }
}
