// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

/**
 * A top-level group of the gateway's config menu.
 */
public class ConfigCategory {

    private final String name;
    private final String titleKey;
    private final int order;

    public ConfigCategory(String name, String titleKey, int order) {
        this.name = name;
        this.titleKey = titleKey;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getOrder() {
        return order;
    }
}
