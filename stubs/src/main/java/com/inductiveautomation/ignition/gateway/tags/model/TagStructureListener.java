// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.model;

/**
 * Told of tags added, moved or removed in a tag provider.
 */
public interface TagStructureListener {

    void tagStructureChanged(TagStructureEvent event);
}
