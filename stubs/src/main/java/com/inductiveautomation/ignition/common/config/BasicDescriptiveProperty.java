// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * A property with bundle keys for its display name, category and description.
 */
public class BasicDescriptiveProperty<T> extends BasicProperty<T> {

    private String displayNameKey;
    private String categoryKey;
    private String descriptionKey;

    public BasicDescriptiveProperty(String name, String displayNameKey, String categoryKey, String descriptionKey,
            Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
        this.displayNameKey = displayNameKey;
        this.categoryKey = categoryKey;
        this.descriptionKey = descriptionKey;
    }
}
