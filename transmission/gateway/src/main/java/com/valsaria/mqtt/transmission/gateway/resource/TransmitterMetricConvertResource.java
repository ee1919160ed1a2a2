/*
 * Describes one string-replacement rule that a transmitter applies to Sparkplug metric names, with
 * an order index, a source that is literal or regex, and a replacement. The namespace() method
 * exposes the owning transmitter's name, as NamespaceConvertResource requires. META registers the
 * rule as the "metric-convert" resource type and declares its transmitter field a reference to a
 * TransmitterResource. When that transmitter is renamed, the onUpdate callback rewrites the field
 * with ResourceUtils.updateField. The nested validator requires the order index, source and regex
 * flag, and logs any failures before returning them.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import static java.util.Map.entry;

import com.valsaria.mqtt.common.gateway.resource.NamespaceConvertResource;
import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Hidden;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record TransmitterMetricConvertResource(
		@Hidden @Description("The transmitter associated with this metric convert resource") String transmitter,
		@Description("The order index which specifies the order in which to execute the replacement") int orderIndex,
        @Description("The source string or regular expression (regex) in the Sparkplug Metric names to be replaced") String source,
        @Description("The replacement string that will be used to replace the source string in Ignition tags") String replacement,
        @Description("Set to true if the Source String is a 'regular expression'. Set to false if the Source String is an exact character string to match and replace (default).") boolean regex
	)
	implements NamespaceConvertResource
{
	private static final Logger logger = LoggerFactory.getLogger(TransmitterMetricConvertResource.class.getName());

	public static final String KEY_TRANSMITTER = "transmitter";
    public static final String KEY_ORDER_INDEX = "orderIndex";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_REPLACEMENT = "replacement";
	public static final String KEY_REGEX = "regex";

	public static final Boolean DEFAULT_REGEX = false;
    private static final Map<String, Object> DEFAULTS = Map.ofEntries(
            entry(KEY_REGEX, DEFAULT_REGEX));

	public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "metric-convert");
	/**
	 * The reference delegate links this rule to its transmitter by name, so renaming the
	 * transmitter updates the transmitter field instead of leaving the rule pointing at the old
	 * name.
	 */
	public static final ResourceTypeMeta<TransmitterMetricConvertResource> META = ResourceTypeMeta.newBuilder(TransmitterMetricConvertResource.class)
		.resourceType(RESOURCE_TYPE)
		.categoryName("Metric String Conversion")
		.withValidator(new TransmitterMetricConvertResourceValidator())
		.buildRouteDelegate(routes -> routes
			.configSchema(TransmitterMetricConvertResource.class)
			.openApiGroupName("MQTT Transmission")
			.openApiTagName("mqtt-transmission-metric-convert")
		)
		.buildReferenceDelegate(refs -> refs.referenceProperty(KEY_TRANSMITTER, refFinder -> refFinder
			.targetType(TransmitterResource.RESOURCE_TYPE)	
			.value(TransmitterMetricConvertResource::transmitter)
			.onUpdate((metricConvertResource, newName) -> ResourceUtils.updateField(metricConvertResource, KEY_TRANSMITTER, newName))
		))
		.build();

    /**
     * The constructor stores transmitter, orderIndex, source and replacement exactly as passed.
     */
    public TransmitterMetricConvertResource(String transmitter, int orderIndex, String source, String replacement, boolean regex)
	{
		this.transmitter = transmitter;
		this.orderIndex = orderIndex;
		this.source = source;
		this.replacement = replacement;
        this.regex = (Boolean) getFieldOrDefault(KEY_REGEX, regex);
	}

    /**
     * Returns fieldValue when it is non-null, otherwise the DEFAULTS entry for fieldName, and null
     * for a key that has no entry.
     */
    public static Object getFieldOrDefault(String fieldName, Object fieldValue)
	{
		return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
	}

	public static Object getFieldDefault(String fieldName)
	{
		return DEFAULTS.getOrDefault(fieldName, null);
	}

	/**
	 * The transmitter name serves as the namespace that groups this rule with the other rules of
	 * the same transmitter.
	 */
	@Override
	public String namespace() { return transmitter; }
	
	public static class TransmitterMetricConvertResourceValidator implements ResourceValidator<TransmitterMetricConvertResource>
	{
		@Override
		public Optional<ValidationErrors> validate(TransmitterMetricConvertResource resource)
		{
			ValidationErrors.Builder builder = new ValidationErrors.Builder();

			builder.requireNotNull(KEY_ORDER_INDEX, resource.orderIndex);
			// A null or empty source is rejected; replacement has no check, so an empty
			// replacement is accepted.
			builder.requireNotEmpty(KEY_SOURCE, resource.source);
            builder.requireNotNull(KEY_REGEX, resource.regex);
			
			// The Optional is built once, so the same errors are both logged and returned to the
			// caller.
			Optional<ValidationErrors> errors = builder.buildIfNotEmpty();
			// The warning is written only when at least one check failed; a valid resource logs
			// nothing.
			errors.ifPresent(e -> logger.warn("Transmitter Metric Convert validation errors: {}", ResourceUtils.formatValidationErrors(e)));
			return errors;
		}
	}
}
