// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.managed;

/**
 * The configuration of a managed tag provider, set up by name and setters.
 */
public class ProviderConfiguration extends ManagedTagProviderConfiguration {

    public ProviderConfiguration(String name) {
        setName(name);
    }
}
