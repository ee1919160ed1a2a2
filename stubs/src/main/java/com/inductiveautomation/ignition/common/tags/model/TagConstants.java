// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model;

import java.util.Collections;
import com.inductiveautomation.ignition.common.tags.paths.BasicTagPath;

/**
 * Constants of the tag system.
 */
public class TagConstants {

    /** The folder holding UDT definitions. */
    public static final TagPath UDT_ROOT_PATH = new BasicTagPath("", Collections.singletonList("_types_"));

    /** Whether the path lies in the UDT definitions folder. */
    public static boolean isTypePath(TagPath path) {
        String partial = path.toStringPartial();
        return partial.equals(UDT_ROOT_PATH.toStringPartial())
                || partial.startsWith(UDT_ROOT_PATH.toStringPartial() + "/");
    }
}
