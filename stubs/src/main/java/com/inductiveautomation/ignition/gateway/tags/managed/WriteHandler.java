// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.managed;

import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * Handles writes to a tag of a managed provider.
 */
public interface WriteHandler {

    /** Handles a write to a managed tag; the returned quality is the write's result. */
    QualityCode write(TagPath path, Object value);
}
