// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * A bound property set layered over the set it inherits from.
 */
public interface BoundExtendedPropertySet extends BoundPropertySet {

    /** The values set on this level. */
    PropertySet getLocal();

    /** The values inherited from the parent level. */
    PropertySet getParent();
}
