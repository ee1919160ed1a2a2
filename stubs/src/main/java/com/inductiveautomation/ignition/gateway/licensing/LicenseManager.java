// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.licensing;

/**
 * The licence manager of the gateway.
 */
public interface LicenseManager {

    /** The trial time left, in milliseconds. */
    long getDemoTimeRemaining();
}
