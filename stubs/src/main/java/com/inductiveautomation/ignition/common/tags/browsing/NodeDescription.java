// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.browsing;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * A tag node found by a browse.
 */
public class NodeDescription {

    private final TagPath fullPath;
    private final TagObjectType objectType;
    private final DataType dataType;

    public NodeDescription(TagPath fullPath, TagObjectType objectType) {
        this(fullPath, objectType, null);
    }

    public NodeDescription(TagPath fullPath, TagObjectType objectType, DataType dataType) {
        this.fullPath = fullPath;
        this.objectType = objectType;
        this.dataType = dataType;
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public String getName() {
        return fullPath.getLastPathComponent();
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return fullPath + " (" + objectType + ")";
    }
}
