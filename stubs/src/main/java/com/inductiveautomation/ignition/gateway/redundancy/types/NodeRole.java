// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy.types;

/**
 * The role of this node in a redundant pair.
 */
public enum NodeRole {
    Independent, Backup;
}
