// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.browsing;

/**
 * Which nodes a browse returns.
 */
public class BrowseFilter {

    /** No filtering: every node. */
    public static final BrowseFilter NONE = new BrowseFilter();

    private boolean recursive;
    private String[] allowedTypes;

    public boolean isRecursive() {
        return recursive;
    }

    /** The object type names a browse returns, or null for every type. */
    public String[] getAllowedTypes() {
        return allowedTypes;
    }

    public BrowseFilter setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    /** Only nodes of these object type names. */
    public BrowseFilter setAllowedTypes(String[] allowedTypes) {
        this.allowedTypes = allowedTypes;
        return this;
    }
}
