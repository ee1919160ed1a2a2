// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

import java.util.Collection;

/**
 * A property set whose values may be bindings.
 */
public interface BoundPropertySet extends PropertySet {

    /** The binding of the property, or null when it is not bound. */
    BoundValue getBoundValue(Property<?> property);

    /** The binding of the property, else its value or default. */
    Object getBoundOrDefault(Property<?> property);

    /** A copy of the properties that are bound. */
    Collection<Property<?>> getBoundProperties();
}
