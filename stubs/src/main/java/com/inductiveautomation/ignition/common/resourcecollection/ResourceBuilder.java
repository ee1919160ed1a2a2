// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.resourcecollection;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes and documentation of a resource being created or changed.
 */
public class ResourceBuilder {

    private final Map<String, Object> attributes = new HashMap<>();
    private String documentation;

    public ResourceBuilder putAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public ResourceBuilder setDocumentation(String documentation) {
        this.documentation = documentation;
        return this;
    }

    public String getDocumentation() {
        return documentation;
    }
}
