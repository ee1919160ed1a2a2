// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags;

import com.inductiveautomation.ignition.common.sqltags.model.types.TagType;

/**
 * A tag definition of the legacy tag system.
 */
public class TagDefinition {

    private final String name;
    private final TagType type;

    public TagDefinition(String name, TagType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public TagType getType() {
        return type;
    }
}
