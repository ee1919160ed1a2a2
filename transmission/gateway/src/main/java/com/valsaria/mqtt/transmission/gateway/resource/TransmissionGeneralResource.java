/*
 * Defines the singleton general configuration for MQTT Transmission: whether it is enabled, an
 * optional audit profile and a hidden redundancy transition delay. The canonical constructor
 * substitutes defaults for a null enable flag or a null delay through getFieldOrDefault. META
 * registers the type as a singleton whose default value comes from getDefaultConfig, and it tracks
 * the audit profile as a reference so that a renamed profile is written back into the resource.
 * The attached validator registers no rules.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.audit.AuditProfileType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Hidden;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record TransmissionGeneralResource(@Description("Whether or not Transmission is enabled") Boolean enableTransmission,
                                          @Description("The optional Ignition Audit Profile to use") String auditProfile,
                                          @Hidden Long redundancyTransitionActiveDelay) {

    private static final Logger logger = LoggerFactory.getLogger(TransmissionGeneralResource.class.getName());

    public static final String KEY_ENABLE_TRANSMISSION = "enableTransmission";

    public static final String KEY_AUDIT_PROFILE = "auditProfile";

    public static final String KEY_REDUNDANCY_TRANSITION_ACTIVE_DELAY =
            "redundancyTransitionActiveDelay";

    public static final Boolean DFLT_ENABLE_TRANSMISSION = true;

    public static final Long DFLT_REDUNDANCY_TRANSITION_ACTIVE_DELAY = 3000L;


    /**
     * Only the enable flag and the delay have defaults here. auditProfile has no entry, so a null
     * audit profile stays null.
     */
    private static final Map<String, Object> DEFAULTS = Map.ofEntries(
            Map.entry(KEY_REDUNDANCY_TRANSITION_ACTIVE_DELAY, DFLT_REDUNDANCY_TRANSITION_ACTIVE_DELAY),
            Map.entry(KEY_ENABLE_TRANSMISSION, DFLT_ENABLE_TRANSMISSION)
    );

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
            "com.valsaria.mqtt.transmission.gateway",
            "general"
    );

    /**
     * singleton() declares one instance of this resource type, and defaultConfig supplies its
     * initial value. The reference delegate rewrites auditProfile through
     * ResourceUtils.updateField, keyed by KEY_AUDIT_PROFILE, when the referenced audit profile is
     * renamed.
     */
    public static final ResourceTypeMeta<TransmissionGeneralResource> META = ResourceTypeMeta
            .newBuilder(TransmissionGeneralResource.class)
            .resourceType(RESOURCE_TYPE)
            .categoryName("MQTT Transmission General Settings")
            .withValidator(new TransmissionGeneralResourceValidator())
            .buildRouteDelegate(routes ->
                    routes
                            .configSchema(TransmissionGeneralResource.class)
                            .openApiGroupName("MQTT Transmission")
                            .openApiTagName("mqtt-transmission-general")
            )
            .buildReferenceDelegate(refs ->
                    refs.referenceProperty(
                            KEY_AUDIT_PROFILE,
                            referenceFinder -> referenceFinder
                                    .targetType(AuditProfileType.RESOURCE_TYPE)
                                    .value(TransmissionGeneralResource::auditProfile)
                                    .onUpdate((original, newName) -> (TransmissionGeneralResource) ResourceUtils.updateField(original, KEY_AUDIT_PROFILE, newName))
                    )
            )
            .defaultConfig(TransmissionGeneralResource::getDefaultConfig)
            .singleton()
            .build();


    /**
     * Gives transmission enabled, no audit profile and a delay of 3000. The literal true has the
     * same value as DFLT_ENABLE_TRANSMISSION.
     */
    public static TransmissionGeneralResource getDefaultConfig() {
        return new TransmissionGeneralResource(
                true, // enabled
                null,
                DFLT_REDUNDANCY_TRANSITION_ACTIVE_DELAY
        );
    }

    public static Object getFieldOrDefault(String fieldName,
                                           Object fieldValue) {
        // For example, a null redundancyTransitionActiveDelay gives 3000L and a null
        // enableTransmission gives true; any non-null value is returned unchanged.
        return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
    }

    public static Object getFieldDefault(String fieldName) {
        return DEFAULTS.getOrDefault(fieldName, null);
    }

    /**
     * Canonical constructor, so every instance, including the default config, passes through these
     * substitutions. The Long cast matches the boxed 3000L stored in DEFAULTS.
     */
    public TransmissionGeneralResource(Boolean enableTransmission,
                                       String auditProfile,
                                       Long redundancyTransitionActiveDelay) {
        this.enableTransmission = (Boolean) getFieldOrDefault(KEY_ENABLE_TRANSMISSION, enableTransmission);
        this.auditProfile = auditProfile;
        this.redundancyTransitionActiveDelay =
                (Long) getFieldOrDefault(KEY_REDUNDANCY_TRANSITION_ACTIVE_DELAY, redundancyTransitionActiveDelay);
    }


    /**
     * No rules are added before the builder is built, so no validation errors are reported for a
     * general resource.
     */
    public static class TransmissionGeneralResourceValidator implements ResourceValidator<TransmissionGeneralResource> {

        @Override
        public Optional<ValidationErrors> validate(TransmissionGeneralResource resource) {

            ValidationErrors.Builder builder = new ValidationErrors.Builder();

            return builder.buildIfNotEmpty();
        }
    }

}
