// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.licensing;

/**
 * One named restriction of a licence.
 */
public interface LicenseRestriction {

    String getRestrictionName();

    String getRestrictionValue();
}
