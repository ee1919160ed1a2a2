// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.licensing;

/**
 * The licence details of one module.
 */
public interface ModuleLicense extends LicenseDetails {
}
