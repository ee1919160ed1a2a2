// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import java.util.Optional;

/**
 * Checks a resource before it is stored; an empty result means it is valid.
 */
@FunctionalInterface
public interface ResourceValidator<R> {

    Optional<ValidationErrors> validate(R resource);
}
