// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

import java.util.Objects;

/**
 * A plain property with a name, type and default value.
 */
public class BasicProperty<T> implements Property<T> {

    private String name;
    private Class<T> type;
    private T defaultValue;

    public BasicProperty() {
    }

    public BasicProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    /** Properties are the same when their names are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Property && Objects.equals(name, ((Property<?>) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
