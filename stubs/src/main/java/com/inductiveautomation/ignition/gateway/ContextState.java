// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway;

/**
 * The run state of the gateway.
 */
public enum ContextState {
    RUNNING
}
