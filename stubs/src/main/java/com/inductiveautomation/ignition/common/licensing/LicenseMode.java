// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.licensing;

/**
 * How a module runs: activated, free or in trial.
 */
public enum LicenseMode {
    Activated, Free, Trial;
}
