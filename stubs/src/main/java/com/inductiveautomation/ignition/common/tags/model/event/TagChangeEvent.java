// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model.event;

import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * A change of a subscribed tag.
 */
public interface TagChangeEvent {

    TagPath getTagPath();

    QualifiedValue getValue();

    /** Whether this is the first event of a subscription, carrying the current value. */
    boolean isInitial();
}
