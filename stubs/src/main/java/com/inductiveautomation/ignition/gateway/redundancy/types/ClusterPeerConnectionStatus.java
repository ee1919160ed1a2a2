// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy.types;

/**
 * Whether the redundant peer is connected.
 */
public enum ClusterPeerConnectionStatus {
    /**
     * This stub declares no constants, so no status value can exist here; the gateway's enum has
     * them.
     */
    ;
}
