// Stand-in for the licence server client: it always refuses.
package com.license4j;

import java.util.Date;

/**
 * A validated licence as the validator hands it back: it keeps the licence string and public key
 * it was given, is never valid and never activated, and carries no licence data.
 */
public class License {

    private final String licenseString;
    private final String publicKey;

    License(String licenseString, String publicKey) {
        this.licenseString = licenseString;
        this.publicKey = publicKey;
    }

    public ValidationStatus getValidationStatus() {
        return ValidationStatus.LICENSE_INVALID;
    }

    public ActivationStatus getActivationStatus() {
        return ActivationStatus.ACTIVATION_REQUIRED;
    }

    public String getLicenseString() {
        return licenseString;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getFloatingLicenseServerVersion() {
        return null;
    }

    public int getLicenseActivationDaysRemaining(Date date) {
        return 0;
    }

    public int getLicenseActivationPeriod(Date date) {
        return 0;
    }

    public String getManualActivationRequestString() {
        return null;
    }

    public String getManualDeactivationRequestString() {
        return null;
    }

    public int getUseCountAllowed() {
        return 0;
    }

    public long getUseTimeCurrent() {
        return 0L;
    }

    public String[] getUsedModificationKeys() {
        return new String[0];
    }

    public long getUseTimeLimitAllowed() {
        return 0L;
    }

    public String getLicenseKey() {
        return null;
    }

    public String getLicenseText() {
        return null;
    }

    public String getModificationStatus() {
        return null;
    }
}
