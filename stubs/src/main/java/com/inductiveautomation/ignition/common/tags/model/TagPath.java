// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model;

import com.inductiveautomation.ignition.common.config.Property;

/**
 * The path of a tag in a tag provider.
 */
public interface TagPath {

    /** The tag provider name. */
    String getSource();

    /** The path with its provider, e.g. "[default]Folder/Tag". */
    String toStringFull();

    /** The path without its provider, e.g. "Folder/Tag". */
    String toStringPartial();

    String getLastPathComponent();

    /** The name of the item the path leads to: its last component. */
    default String getItemName() {
        return getLastPathComponent();
    }

    /** The property the path points at; a plain tag path points at none. */
    default Property<?> getProperty() {
        return null;
    }

    TagPath getParentPath();

    TagPath getChildPath(String name);

    boolean isAncestorOf(TagPath other);
}
