// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * A named, typed property of a configuration.
 */
public interface Property<T> {

    String getName();

    Class<T> getType();

    default T getDefaultValue() {
        return null;
    }
}
