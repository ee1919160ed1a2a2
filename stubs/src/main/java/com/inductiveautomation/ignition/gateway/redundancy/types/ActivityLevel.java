// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy.types;

/**
 * How active a redundancy node is.
 */
public enum ActivityLevel {
    /**
     * Only Active exists in this stub; the gateway's enum also has the inactive levels, such as
     * Cold and Warm.
     */
    Active
}
