// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

/**
 * The host's manager of configuration resources.
 */
public interface ConfigurationManager {

    ResourceTypeMetaRegistry getResourceTypeMetaRegistry();
}
