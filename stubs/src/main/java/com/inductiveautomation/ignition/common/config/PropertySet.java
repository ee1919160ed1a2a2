// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

import java.util.Collection;
import java.util.List;

/**
 * A set of property values.
 */
public interface PropertySet extends Iterable<PropertyValue> {

    /** The value set for the property, or null. */
    <T> T get(Property<T> property);

    /** The value set for the property, else the property's default. */
    <T> T getOrDefault(Property<T> property);

    <T> void set(Property<T> property, T value);

    void set(PropertyValue<?> propertyValue);

    boolean contains(Property<?> property);

    void remove(Property<?> property);

    /** A copy of the properties that have values. */
    Collection<Property<?>> getProperties();

    /** A copy of the property values. */
    List<PropertyValue> getValues();

    int getCount();
}
