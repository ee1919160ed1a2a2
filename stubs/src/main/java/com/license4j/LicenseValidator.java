// Stand-in for the licence server client: it always refuses.
package com.license4j;

import java.util.Date;

/**
 * Validates licence strings. This stand-in has no licence server behind it: every licence comes
 * back invalid and not activated.
 */
public class LicenseValidator {

    public static License validate(String licenseString, String publicKey, String productId, String edition,
            String version, Date releaseDate, Date validationDate) {
        // Product, edition, version and dates are ignored here.
        return new License(licenseString, publicKey);
    }

    public static License validateWithCustomHardwareID(String licenseString, String publicKey, String productId,
            String edition, String version, String hardwareId, Date releaseDate, Date validationDate) {
        return new License(licenseString, publicKey);
    }
}
