// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.browsing;

import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * A tag node named in a tag structure event.
 */
public class NodeBrowseInfo {

    private final NodeDescription description;

    public NodeBrowseInfo(NodeDescription description) {
        this.description = description;
    }

    public NodeDescription getDescription() {
        return description;
    }

    public TagPath getFullPath() {
        return description.getFullPath();
    }

    public String getName() {
        return description.getName();
    }

    public TagObjectType getObjectType() {
        return description.getObjectType();
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
