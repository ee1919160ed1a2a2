// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

/**
 * A stored resource: its name, its decoded configuration, whether it is enabled and its
 * description.
 */
public record DecodedResource<R>(String name, R config, boolean enabled, String description) {
}
