// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * Tag path helpers.
 */
public class TagPathUtils {

    /**
     * The path in the form the history system takes; here the path itself.
     */
    public static TagPath downgrade(TagPath path) {
        return path;
    }
}
