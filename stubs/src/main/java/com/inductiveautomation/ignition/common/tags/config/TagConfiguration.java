// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config;

import java.util.List;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * The configuration of a tag: its path, type, properties and children.
 */
public interface TagConfiguration extends BoundPropertySet {

    TagPath getPath();

    void setPath(TagPath path);

    String getName();

    TagObjectType getType();

    void setType(TagObjectType type);

    /** Whether this configuration was created new rather than read from a provider. */
    boolean isNew();

    /** Whether this configuration stands for a tag that was removed. */
    default boolean isRemoved() {
        return false;
    }

    List<TagConfiguration> getChildren();

    void addChild(TagConfiguration child);

    /** The tag's own properties, as a managed provider takes them. */
    BoundPropertySet getTagProperties();

    /** Extra properties beyond the tag's own, or null. */
    PropertySet getExtension();
}
