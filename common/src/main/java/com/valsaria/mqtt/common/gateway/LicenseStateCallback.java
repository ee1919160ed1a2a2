/*
 * Lists the five outcomes LicenseStateUtils.handleStateChange reports, one method each.
 */
package com.valsaria.mqtt.common.gateway;

public interface LicenseStateCallback {
    void licenseStateActivated();
    void licenseStateActiveTrialToActive();
    void licenseStateTrialActive();
    void licenseStateTrialExpired();
    void licenseStateInvalid();
}
