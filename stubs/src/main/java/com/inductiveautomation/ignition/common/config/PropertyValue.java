// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * A property with its value.
 */
public class PropertyValue<T> {

    private final Property<T> property;
    private final T value;

    public PropertyValue(Property<T> property, T value) {
        this.property = property;
        this.value = value;
    }

    public static <T> PropertyValue<T> of(Property<T> property, T value) {
        return new PropertyValue<>(property, value);
    }

    public Property<T> getProperty() {
        return property;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + "=" + value;
    }
}
