// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.managed;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a managed tag provider.
 */
public class ManagedTagProviderConfiguration {

    private String name;
    private boolean allowTagDeletion;
    private boolean allowTagCustomization;
    private boolean persistTags;
    private boolean persistValues;
    private final Map<Integer, Boolean> attributes = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAllowTagDeletion() {
        return allowTagDeletion;
    }

    public void setAllowTagDeletion(boolean allowTagDeletion) {
        this.allowTagDeletion = allowTagDeletion;
    }

    public boolean isAllowTagCustomization() {
        return allowTagCustomization;
    }

    public void setAllowTagCustomization(boolean allowTagCustomization) {
        this.allowTagCustomization = allowTagCustomization;
    }

    public boolean isPersistTags() {
        return persistTags;
    }

    public void setPersistTags(boolean persistTags) {
        this.persistTags = persistTags;
    }

    public boolean isPersistValues() {
        return persistValues;
    }

    public void setPersistValues(boolean persistValues) {
        this.persistValues = persistValues;
    }

    /** Whether the provider attribute with this flag is on; an attribute never set is off. */
    public boolean getAttribute(int flag) {
        return attributes.getOrDefault(flag, false);
    }

    public void setAttribute(int flag, boolean on) {
        attributes.put(flag, on);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /** Builds a managed provider configuration. */
    public static class Builder {
        private final String name;
        private boolean allowTagDeletion;
        private boolean allowTagCustomization;
        private boolean persistTags = true;
        private final Map<Integer, Boolean> attributes = new HashMap<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder allowTagDeletion(boolean allow) {
            this.allowTagDeletion = allow;
            return this;
        }

        public Builder allowTagCustomization(boolean allow) {
            this.allowTagCustomization = allow;
            return this;
        }

        public Builder persistTags(boolean persist) {
            this.persistTags = persist;
            return this;
        }

        public Builder setAttribute(int attribute, boolean value) {
            attributes.put(attribute, value);
            return this;
        }

        public ManagedTagProviderConfiguration build() {
            ManagedTagProviderConfiguration config = new ManagedTagProviderConfiguration();
            config.setName(name);
            config.setAllowTagDeletion(allowTagDeletion);
            config.setAllowTagCustomization(allowTagCustomization);
            config.setPersistTags(persistTags);
            attributes.forEach(config::setAttribute);
            return config;
        }
    }
}
