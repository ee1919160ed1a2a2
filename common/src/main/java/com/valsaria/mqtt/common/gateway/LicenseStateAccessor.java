/*
 * Holds a replaceable LicenseState and reports whether it counts as active, meaning an unexpired
 * trial or an activated license. A null state, before setLicenseState is called, is never active.
 */
package com.valsaria.mqtt.common.gateway;

import com.inductiveautomation.ignition.common.licensing.LicenseMode;
import com.inductiveautomation.ignition.common.licensing.LicenseState;

public class LicenseStateAccessor {

    private LicenseState state;

    public LicenseStateAccessor() {

    }

    public boolean isLicenseActive() {
        return state != null &&
                ((state.getLicenseMode() == LicenseMode.Trial && !state.isTrialExpired()) ||
                        state.getLicenseMode() == LicenseMode.Activated);
    }

    public LicenseState getLicenseState() { return state; }

    public void setLicenseState(LicenseState state) {
        this.state = state;
    }
}
