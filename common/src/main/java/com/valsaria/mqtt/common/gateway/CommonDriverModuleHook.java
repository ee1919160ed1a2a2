/*
 * Base gateway hook for driver modules that works out how many devices the module license allows
 * and has no tag provider of its own. getDeviceLimits(LicenseState) only looks at an activated
 * state that has a module license. It passes that license's restriction list to the LicenseDetails
 * overload, which picks out the "edition" and "devices" restrictions. The edition overload then
 * combines those values with the running platform edition to give a count. Every path that cannot
 * settle a limit yields -1, which the log reports as unlimited, and subclasses supply getModuleId
 * only to label that log line.
 */
package com.valsaria.mqtt.common.gateway;

import com.valsaria.common.efm.license.LicenseEdition;
import com.inductiveautomation.ignition.common.licensing.LicenseDetails;
import com.inductiveautomation.ignition.common.licensing.LicenseMode;
import com.inductiveautomation.ignition.common.licensing.LicenseRestriction;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.PlatformEdition;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonDriverModuleHook extends CommonGwHook implements GatewayModuleHook {

    private static Logger logger = LoggerFactory.getLogger(CommonDriverModuleHook.class.getName());

    protected abstract String getModuleId();

    /**
     * Overrides the CommonGwHook version with the same debug output, written through this class's
     * logger. licenseState is dereferenced at once, so it must be non-null.
     */
    protected void logLicenseInfo(LicenseState licenseState) {
        LicenseDetails platformLicenseDetails = licenseState.getPlatformLicense();
        if (platformLicenseDetails != null) {
            List<LicenseRestriction> licenseRestrictions = platformLicenseDetails.getLicenseDetails();
            if (licenseRestrictions != null && !licenseRestrictions.isEmpty()) {
                for (LicenseRestriction lr : licenseRestrictions) {
                    logger.debug("Platform License Restriction: {} == {}", lr.getRestrictionName(), lr.getRestrictionValue());
                }
            } else {
                logger.debug("Platform License restrictions are null or empty");
            }
        } else {
            logger.debug("Platform License is null");
        }

        LicenseDetails licenseDetails = licenseState.getModuleLicense();
        if (licenseDetails != null) {
            List<LicenseRestriction> licenseRestrictions = licenseDetails.getLicenseDetails();
            if (licenseRestrictions != null && !licenseRestrictions.isEmpty()) {
                for (LicenseRestriction lr : licenseRestrictions) {
                    logger.debug("Module License Restriction: {} == {}", lr.getRestrictionName(), lr.getRestrictionValue());
                }
            } else {
                logger.debug("Module License restrictions are null or empty");
            }
        } else {
            logger.debug("Module License is null");
        }
    }

    /**
     * Returns -1 for a null state, for any mode other than Activated (a trial included) and when
     * no module license is attached. Otherwise the count comes from the module license's
     * restrictions.
     */
    public int getDeviceLimits(LicenseState licenseState) {
        if (licenseState != null && licenseState.getLicenseMode() == LicenseMode.Activated) {
            LicenseDetails licenseDetails = licenseState.getModuleLicense();
            if(licenseDetails == null) {
                return -1;
            }
            return getDeviceLimits(licenseDetails);
        }
        return -1;
    }

    /**
     * Implements the abstract CommonGwHook method; a driver hook built on this class reports no
     * provider or provider name unless it overrides both.
     */
    public ManagedTagProvider getTagProvider() {
        // No tag provider
        return null;
    }

    public String getTagProviderName() {
        // No tag provider
        return null;
    }

    /**
     * Starts from STANDARD with no device count, and each matching restriction overwrites them, so
     * with duplicates the last one wins. The name "edition" is compared case-sensitively while
     * "devices" is not. An unrecognised edition value keeps the current edition. Example:
     * edition=custom with devices=25 gives CUSTOM and "25", which becomes 25, while
     * edition=standard with devices=25 ignores the 25.
     */
    private int getDeviceLimits(LicenseDetails licenseDetails) {
        // The maximum number of devices allowed for a custom license defaults to unlimited
        String customNumDevices = null;
        LicenseEdition licenseEdition = LicenseEdition.STANDARD;
        List<LicenseRestriction> licenseRestrictions = licenseDetails.getLicenseDetails();
        // A null list keeps the defaults, so the result then depends only on the platform edition,
        // as for a standard license.
        if (licenseRestrictions == null) {
            return getDeviceLimits(licenseEdition, customNumDevices);
        } else {
            for (LicenseRestriction licenseRestriction : licenseRestrictions) {
                if (licenseRestriction.getRestrictionName().equals("edition")) {
                    String sLicenseEdition = licenseRestriction.getRestrictionValue();
                    if ("standard".equalsIgnoreCase(sLicenseEdition)) {
                        licenseEdition = LicenseEdition.STANDARD;
                        logger.debug("License edition is {}", licenseEdition);
                    } else if ("custom".equalsIgnoreCase(sLicenseEdition)) {
                        licenseEdition = LicenseEdition.CUSTOM;
                        logger.debug("License edition is {}", licenseEdition);
                    } else {
                        logger.debug("Unsupported license edition: {}. Setting to default value: {}", sLicenseEdition, licenseEdition);
                    }
                } else if ("devices".equalsIgnoreCase(licenseRestriction.getRestrictionName())) {
                    customNumDevices = licenseRestriction.getRestrictionValue();
                    logger.debug("License should be custom and maximum device count is {}", customNumDevices);
                }
            }
            return getDeviceLimits(licenseEdition, customNumDevices);
        }
    }

    /**
     * Example: STANDARD gives 15 on a Standard platform, 2 on Edge and stays -1 on any other
     * platform. For CUSTOM the text must be digits with an optional leading minus: null or "abc"
     * stays -1, "-3" becomes -3, and a digit string beyond int range makes parseInt throw
     * NumberFormatException.
     */
    private int getDeviceLimits(LicenseEdition licenseEdition, String customNumDevices) {
        // Initialize to ‘unlimited’ device count as an impossible value
        int maxNumDevices = -1;

        if (licenseEdition == LicenseEdition.STANDARD) {
            if (PlatformEdition.isStandard()) {
                // A standard edition license for Ignition Standard allows 15 devices
                maxNumDevices = 15;
            } else if (PlatformEdition.isEdge()) {
                // A standard edition license for Ignition Edge allows two devices
                maxNumDevices = 2;
            }

        } else if (licenseEdition == LicenseEdition.CUSTOM) {
            // A custom license can allow an unlimited number of devices
            if (customNumDevices != null && customNumDevices.matches("-?\\d+")) {
                maxNumDevices = Integer.parseInt(customNumDevices);
            }
        }
        // Only -1 is printed as unlimited; any other value, other negatives included, is printed
        // as a number.
        logger.debug("Maximum number of devices allowed for the {} module: {}", getModuleId(), maxNumDevices == -1 ? "unlimited" : maxNumDevices);
        return maxNumDevices;
    }
}
