// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.model;

import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import com.inductiveautomation.ignition.common.tags.browsing.NodeBrowseInfo;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * Tags added, moved or removed in a tag provider.
 */
public interface TagStructureEvent {

    List<NodeBrowseInfo> getAddedTags();

    /** Each moved tag as its old path and its new node. */
    List<Pair<TagPath, NodeBrowseInfo>> getMovedTags();

    List<TagPath> getRemovedTags();

    /** The nodes of the removed tags, in the order of getRemovedTags. */
    List<NodeBrowseInfo> getRemovedTagsInfo();
}
