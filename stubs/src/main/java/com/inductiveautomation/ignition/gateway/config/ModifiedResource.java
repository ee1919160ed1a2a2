// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

/**
 * A changed resource: the stored resource after the change and before it (null when it is new).
 */
public record ModifiedResource<R>(DecodedResource<R> newResource, DecodedResource<R> oldResource) {
}
