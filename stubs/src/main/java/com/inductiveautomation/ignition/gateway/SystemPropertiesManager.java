// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway;

/**
 * The system properties of the gateway.
 */
public interface SystemPropertiesManager {

    /** The name of this gateway. */
    String getSystemName();
}
