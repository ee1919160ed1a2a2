/*
 * Turns license state changes into calls on a LicenseStateCallback, logs license details at debug
 * and trace level, and answers whether a module may run. handleStateChange logs both states and
 * traces the new one through logLicenseState. It then classifies the new mode as expired trial,
 * active trial, activated or invalid and calls exactly one callback method. Activated is split by
 * whether the previous state was an unexpired trial. isLicensed reads the state from the
 * GatewayContext itself rather than taking one as an argument.
 */
package com.valsaria.mqtt.common.gateway;

import com.inductiveautomation.ignition.common.licensing.LicenseDetails;
import com.inductiveautomation.ignition.common.licensing.LicenseMode;
import com.inductiveautomation.ignition.common.licensing.LicenseRestriction;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseStateUtils {
    private static Logger logger = LoggerFactory.getLogger(LicenseStateUtils.class.getName());


    /**
     * newLicenseState and callback must be non-null. oldLicenseState may be null and only chooses
     * between the two activated callbacks. Example: an unexpired Trial followed by Activated gives
     * licenseStateActiveTrialToActive, while an expired Trial followed by Activated gives
     * licenseStateActivated.
     */
    public static void handleStateChange(LicenseState newLicenseState, LicenseState oldLicenseState, LicenseStateCallback callback) {
        // The guard skips these getter calls when debug logging is off; the lines only log.
        if (logger.isDebugEnabled()) {
            logger.debug("New License state (License Mode): {}", newLicenseState.getLicenseMode());
            logger.debug("New License state (Module License): {}", newLicenseState.getModuleLicense());
            logger.debug("New License state (Platform License): {}", newLicenseState.getPlatformLicense());
            logger.debug("New License state (Trial Expiration): {}", newLicenseState.getTrialExpirationDate());
            if (oldLicenseState != null) {
                logger.debug("Old License state (License Mode): {}", oldLicenseState.getLicenseMode());
                logger.debug("Old License state (Module License): {}", oldLicenseState.getModuleLicense());
                logger.debug("Old License state (Platform License): {}", oldLicenseState.getPlatformLicense());
                logger.debug("Old License state (Trial Expiration): {}", oldLicenseState.getTrialExpirationDate());
            }
        }

        LicenseStateUtils.logLicenseState(newLicenseState);

        // Modes other than Trial and Activated, Free included, fall through to
        // licenseStateInvalid.
        if (newLicenseState.getLicenseMode() == LicenseMode.Trial) {
            if (newLicenseState.isTrialExpired()) {
                logger.info("Trial license is expired");
                callback.licenseStateTrialExpired();
            } else {
                logger.info("Trial license is active");
                callback.licenseStateTrialActive();
            }
        } else if (newLicenseState.getLicenseMode() == LicenseMode.Activated) {
            if (oldLicenseState != null &&
                    oldLicenseState.getLicenseMode() == LicenseMode.Trial && !oldLicenseState.isTrialExpired()) {
                logger.info("License is active trial to activated");
                callback.licenseStateActiveTrialToActive();
            } else {
                logger.info("License is activated");
                callback.licenseStateActivated();
            }
        } else {
            logger.info("License is not valid");
            callback.licenseStateInvalid();
        }
    }

    /**
     * Writes only at trace level, so it produces nothing unless trace is enabled. A null platform
     * or module license, or a null or empty restriction list, is logged rather than failing, but
     * licenseState itself must be non-null.
     */
    public static void logLicenseState(LicenseState licenseState) {
        logger.trace("License State - Mode: {}", licenseState.getLicenseMode());

        LicenseDetails platformLicenseDetails = licenseState.getPlatformLicense();
        if (platformLicenseDetails != null) {
            List<LicenseRestriction> licenseRestrictions = platformLicenseDetails.getLicenseDetails();
            if (licenseRestrictions != null && !licenseRestrictions.isEmpty()) {
                for (LicenseRestriction lr : licenseRestrictions) {
                    logger.trace("Platform License Restriction: {} == {}", lr.getRestrictionName(), lr.getRestrictionValue());
                }
            } else {
                logger.trace("Platform License restrictions are null or empty");
            }
        } else {
            logger.trace("Platform License is null");
        }

        LicenseDetails licenseDetails = licenseState.getModuleLicense();
        if (licenseDetails != null) {
            List<LicenseRestriction> licenseRestrictions = licenseDetails.getLicenseDetails();
            if (licenseRestrictions != null && !licenseRestrictions.isEmpty()) {
                for (LicenseRestriction lr : licenseRestrictions) {
                    logger.trace("Module License Restriction: {} == {}", lr.getRestrictionName(), lr.getRestrictionValue());
                }
            } else {
                logger.trace("Module License restrictions are null or empty");
            }
        } else {
            logger.trace("Module License is null");
        }
    }

    /**
     * Activated and Free both count as licensed, and any other mode than these and Trial returns
     * false.
     */
    public static boolean isLicensed(GatewayContext gatewayContext, String moduleId) {
        LicenseState licenseState = gatewayContext.getLicenseState(moduleId);

        if (licenseState.getLicenseMode() == LicenseMode.Activated) {
            return true;
        } else if (licenseState.getLicenseMode() == LicenseMode.Trial) {
            // A trial needs both an unexpired state and positive demo time from the license
            // manager, so either one running out ends it.
            return !licenseState.isTrialExpired() && gatewayContext.getLicenseManager().getDemoTimeRemaining() > 0;
        } else if (licenseState.getLicenseMode() == LicenseMode.Free) {
            return true;
        }
        return false;
    }
}
