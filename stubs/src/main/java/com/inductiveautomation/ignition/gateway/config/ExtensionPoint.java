// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

/**
 * A kind of pluggable resource a module offers to the host.
 */
public interface ExtensionPoint<T> {
}
