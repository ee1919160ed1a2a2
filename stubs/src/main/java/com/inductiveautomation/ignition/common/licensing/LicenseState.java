// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.licensing;

import java.util.Date;

/**
 * The licence state of a module, handed to its hooks by the host.
 */
public class LicenseState {

    private ModuleLicense moduleLicense;

    /** The module's own licence, or null when it has none. */
    public ModuleLicense getModuleLicense() {
        return moduleLicense;
    }

    public void setModuleLicense(ModuleLicense moduleLicense) {
        this.moduleLicense = moduleLicense;
    }

    private LicenseMode licenseMode;
    private LicenseDetails platformLicense;
    private Date trialExpirationDate;
    private boolean trialExpired;

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    public void setLicenseMode(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    /** The licence of the gateway platform, or null when it has none. */
    public LicenseDetails getPlatformLicense() {
        return platformLicense;
    }

    public void setPlatformLicense(LicenseDetails platformLicense) {
        this.platformLicense = platformLicense;
    }

    public Date getTrialExpirationDate() {
        return trialExpirationDate;
    }

    public void setTrialExpirationDate(Date trialExpirationDate) {
        this.trialExpirationDate = trialExpirationDate;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    public void setTrialExpired(boolean trialExpired) {
        this.trialExpired = trialExpired;
    }
}
