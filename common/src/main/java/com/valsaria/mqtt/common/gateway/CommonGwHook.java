/*
 * Base gateway module hook that is also observable, so a subclass can push an object to registered
 * observers through notify. Subclasses must report their managed tag provider and its name. They
 * inherit empty serializer, deserializer, expression-function, license-change and script-manager
 * callbacks. logLicenseInfo writes each platform and module license restriction to the debug log
 * and notes when a license or its restriction list is absent.
 */
package com.valsaria.mqtt.common.gateway;

import com.inductiveautomation.ignition.common.expressions.ExpressionFunctionManager;
import com.inductiveautomation.ignition.common.licensing.LicenseDetails;
import com.inductiveautomation.ignition.common.licensing.LicenseRestriction;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.inductiveautomation.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonGwHook extends GatewayObservable implements GatewayModuleHook {

    private static Logger logger = LoggerFactory.getLogger(CommonGwHook.class.getName());

    /**
     * Both are abstract so each subclass decides; CommonDriverModuleHook answers null for both.
     */
    public abstract ManagedTagProvider getTagProvider();

    public abstract String getTagProviderName();

    /**
     * licenseState must be non-null because it is dereferenced at once. The platform and module
     * blocks run independently, so a missing platform license still lets the module restrictions
     * be logged. CommonDriverModuleHook replaces this method with its own copy.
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

    @Override
    public void configureDeserializer(XMLDeserializer deserializer) {
        // Nothing to do
    }

    @Override
    public void configureSerializer(XMLSerializer serializer) {
        // Nothing to do
    }

    @Override
    public void configureFunctionFactory(ExpressionFunctionManager factory) {
        // Nothing to do
    }

    /**
     * License changes are ignored here unless a subclass overrides this method.
     */
    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        // Nothing to do
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Nothing to do
    }
}
