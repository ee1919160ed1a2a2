// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;

import java.util.Arrays;
import java.util.List;

/**
 * A config menu entry built with {@link #builder()}; the terms are the words a menu search finds
 * it by.
 */
public class DefaultConfigTab implements IConfigTab {

    private ConfigCategory category;
    private String name;
    private String titleKey;
    private Class<? extends ConfigPanel> panelClass;
    private List<String> terms;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ConfigCategory getCategory() {
        return category;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Class<? extends ConfigPanel> getPanelClass() {
        return panelClass;
    }

    public List<String> getTerms() {
        return terms;
    }

    /**
     * Builds a {@link DefaultConfigTab}.
     */
    public static class Builder {

        private final DefaultConfigTab tab = new DefaultConfigTab();

        public Builder category(ConfigCategory category) {
            tab.category = category;
            return this;
        }

        public Builder name(String name) {
            tab.name = name;
            return this;
        }

        public Builder i18n(String titleKey) {
            tab.titleKey = titleKey;
            return this;
        }

        public Builder page(Class<? extends ConfigPanel> panelClass) {
            tab.panelClass = panelClass;
            return this;
        }

        public Builder terms(String... terms) {
            tab.terms = Arrays.asList(terms);
            return this;
        }

        public DefaultConfigTab build() {
            return tab;
        }
    }
}
