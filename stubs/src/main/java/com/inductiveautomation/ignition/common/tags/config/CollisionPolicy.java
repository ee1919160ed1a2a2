// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config;

/**
 * What a save does when the tag exists already.
 */
public enum CollisionPolicy {
    Overwrite;
}
