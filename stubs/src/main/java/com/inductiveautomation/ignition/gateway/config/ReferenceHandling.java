// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

/**
 * What a delete does about other resources that refer to the deleted one.
 */
public enum ReferenceHandling {
    IGNORE
}
