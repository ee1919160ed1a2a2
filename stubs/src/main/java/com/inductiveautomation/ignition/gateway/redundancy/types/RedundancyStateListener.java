// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy.types;

/**
 * Told of every change of the redundancy state.
 */
public interface RedundancyStateListener {

    void redundancyStateChanged(RedundancyState state);

    /** Told when the connection to the redundant peer changes. */
    void redundancyConnStatusChanged(ClusterPeerConnectionStatus status);
}
