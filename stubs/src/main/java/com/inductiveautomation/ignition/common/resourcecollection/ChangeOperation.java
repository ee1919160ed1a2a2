// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.resourcecollection;

import com.google.gson.JsonElement;

/**
 * A change to the configuration resources: a resource of a type, by name, with its configuration.
 */
public class ChangeOperation {

    private final ResourceType resourceType;
    private final String name;
    private final JsonElement config;

    public ChangeOperation(ResourceType resourceType, String name, JsonElement config) {
        this.resourceType = resourceType;
        this.name = name;
        this.config = config;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getName() {
        return name;
    }

    public JsonElement getConfig() {
        return config;
    }
}
