// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * A descriptive property of a configuration.
 */
public class BasicConfigurationProperty<T> extends BasicDescriptiveProperty<T> {

    public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, String descriptionKey,
            Class<T> type, T defaultValue) {
        super(name, displayNameKey, categoryKey, descriptionKey, type, defaultValue);
    }
}
