// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.model;

/**
 * The edition of the gateway platform.
 */
public class PlatformEdition {

    /**
     * The edition is fixed to "standard" in this stub, so isEdge is never true; the real class
     * reports the edition of the running gateway.
     */
    private static volatile String edition = "standard";

    public static boolean isStandard() {
        return "standard".equals(edition);
    }

    public static boolean isEdge() {
        return "edge".equals(edition);
    }
}
