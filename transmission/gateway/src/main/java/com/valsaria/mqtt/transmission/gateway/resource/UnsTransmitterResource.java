/*
 * Defines the stored settings of a UNS transmitter as an immutable record and registers it as a
 * gateway resource type through META. The constructor replaces each null setting with its entry in
 * DEFAULTS. Tag provider, tag path, server set and history store have no entry, so a null there
 * stays null. META attaches the nested validator, the route schema and three reference properties,
 * which tie serverSet, historyStore and tagProvider to other resources by name. The validator
 * checks required fields and ranges first; only when TransmissionSettings has a context does it
 * also look up the named server set and history store through their handlers.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualLongValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TagPathValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.ValidationContext;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionHistoryStoreResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;
import com.valsaria.mqtt.transmission.gateway.uns.model.UnsPublishContext;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.inductiveautomation.ignition.gateway.tags.api.TagProviderProfileConfig;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Map.entry;

public record UnsTransmitterResource
		(@Description("Send all properties, including non-default properties, in .props messages") Boolean sendAllProps,
		 @Description("The Name of the tag provider") String tagProvider,
		 @Description("A path to the root folder where the tag tree starts (optional)") String tagPath,
		 @Hidden Long tagPacingPeriod,
		 @Description("The MQTT Server Set to use with this Transmitter") String serverSet,
		 @Description("The Discovery Delay in milliseconds. This is useful when using MQTT Engine as the tag provider") Long discoveryDelay,
		 @Description("The MQTT Quality of Service to use for 'properties' messages") Integer propsQos,
		 @Description("Whether or not to set the MQTT retain flag to true for 'properties' messages") Boolean propsRetain,
		 @Description("The MQTT Quality of Service to use for 'data' messages") Integer dataQos,
		 @Description("Whether or not to set the MQTT retain flag to true for 'data' messages") Boolean dataRetain,
		 @Description("The MQTT Transmission History Store to use with this Transmitter") String historyStore,
		 @Description("Whether or not store and forward should be enabled by default on all tags. The custom tag property 'StoreAndForward' can be used to override this default.") Boolean enableStoreForwardByDefault,
		 @Description("Flush history in-order (synchronously) before live data resumes") @Hidden Boolean inOrderHistory,
		 @Description("Converts UDT members to normal Tags before publishing") @Hidden Boolean convertUdts,
		 @Description("If selected, treat 'device level UDTs as Sparkplug devices'. Convert UDTs must be true.") @Hidden Boolean deviceLevelUdtsAsDevices,
		 @Description("Publish UDT Definitions in BIRTH") @Hidden Boolean publishUdtDefinitions,
		 @Description("Optimizes UDT payload sizes in NDATA and DDATA payloads") @Hidden Boolean optimizeUdts,
		 @Description("A semicolon delimited list of Tag properties to filter/block from being published") String filteredProperties,
		 @Description("Whether or not to include Sparkplug DataTypes for Metrics in Sparkplug DATA payloads") @Hidden Boolean includeSparkplugDataTypes,
		 @Hidden Long birthSettleDelay,
		 @Description("Whether or not to include the 'topic token prefix' (unsAv1.0) as the first MQTT topic token. Note it is highly recommended that this be included (i.e. set to true) so future changes to the topic and/or payload structure can be accounted for.") @NonSecret Boolean useTopicPrefixToken,
		 @Hidden Integer transmitterMqttClientCount

		) implements ITransmitterResource

{
	// Used only by the validator, to log a warning when a resource fails validation.
	private static final Logger logger = LoggerFactory.getLogger(UnsTransmitterResource.class.getName());
	// Each key equals a record component name and serves three roles: DEFAULTS lookups, validation
	// field names and reference property names; KEY_TRANSMISSION_MQTT_CLIENT_COUNT is spelled
	// differently from its component, but its value matches transmitterMqttClientCount.
	public static final String KEY_SEND_ALL_PROPS = "sendAllProps";
	public static final String KEY_TAG_PROVIDER = "tagProvider";
	public static final String KEY_TAG_PATH = "tagPath";
	public static final String KEY_TAG_PACING_PERIOD = "tagPacingPeriod";
	public static final String KEY_SERVER_SET = "serverSet";
	public static final String KEY_DISCOVERY_DELAY = "discoveryDelay";
	public static final String KEY_PROPS_QOS = "propsQos";
	public static final String KEY_PROPS_RETAIN = "propsRetain";
	public static final String KEY_DATA_QOS = "dataQos";
	public static final String KEY_DATA_RETAIN = "dataRetain";
	public static final String KEY_HISTORY_STORE = "historyStore";
	public static final String KEY_ENABLE_STORE_FORWARD_BY_DEFAULT = "enableStoreForwardByDefault";
	public static final String KEY_IN_ORDER_HISTORY = "inOrderHistory";
	public static final String KEY_CONVERT_UDTS =  "convertUdts";
	public static final String KEY_DEVICE_LEVEL_UDTS_AS_DEVICES = "deviceLevelUdtsAsDevices";
	public static final String KEY_PUBLISH_UDT_DEFINITIONS = "publishUdtDefinitions";
	public static final String KEY_OPTIMIZE_UDTS = "optimizeUdts";
	public static final String KEY_FILTERED_PROPERTIES = "filteredProperties";
	public static final String KEY_INCLUDE_SPARKPLUG_DATA_TYPES = "includeSparkplugDataTypes";
	public static final String KEY_BIRTH_SETTLE_DELAY = "birthSettleDelay";
	public static final String KEY_USE_TOPIC_PREFIX_TOKEN = "useTopicPrefixToken";
	public static final String KEY_TRANSMISSION_MQTT_CLIENT_COUNT = "transmitterMqttClientCount";

	// Fallback values that the constructor applies when the matching argument is null; each must
	// have the boxed type of its component, because the constructor casts the looked-up Object to
	// that type.
	public static final Boolean DFLT_SEND_ALL_PROPS = false;
	public static final Long DFLT_TAG_PACING_PERIOD = 100L;
	public static final Long DFLT_DISCOVERY_DELAY = 0L;
	public static final Integer DFLT_PROPS_QOS = 1;
	public static final Boolean DFLT_PROPS_RETAIN = true;
	public static final Integer DFLT_DATA_QOS = 0;
	public static final Boolean DFLT_DATA_RETAIN = true;
	public static final Boolean DFLT_ENABLE_STORE_FORWARD_BY_DEFAULT = true;
	public static final Boolean DFLT_IN_ORDER_HISTORY = true;
	public static final Boolean DFLT_CONVERT_UDTS = true;
	public static final Boolean DFLT_DEVICE_LEVEL_UDTS_AS_DEVICES = false;
	public static final Boolean DFLT_PUBLISH_UDT_DEFINITIONS = true;
	public static final Boolean DFLT_OPTIMIZE_UDTS = true;
	// Semicolon-delimited tag property names to block. Any non-null filteredProperties, even an
	// empty one, replaces this whole list rather than adding to it, because the constructor only
	// checks for null.
	public static final String DFLT_FILTERED_PROPERTIES = "accessRights;clampMode;deadband;deadbandMode;formatString;historicalDeadband;historicalDeadbandMode;historicalDeadbandStyle;historyEnabled;historyMaxAge;historyMaxAgeUnits;historyProvider;historySampleRate;historySampleRateUnits;historyTagGroup;historyTimeDeadband;historyTimeDeadbandUnits;opcItemPath;opcServer;permissionModel;rawHigh;rawLow;sampleMode;scaleFactor;scaleMode;scaledHigh;scaledLow;tagGroup;valueSource;expression;expressionType;ConfiguredTagPath;eventScripts;readPermissions;writePermissions;eventScripts;parentEnabled;sourceTagPath";
	public static final Boolean DFLT_INCLUDE_SPARKPLUG_DATA_TYPES = true;
	public static final Long DFLT_BIRTH_SETTLE_DELAY = 0L;
	public static final Boolean DFLT_USE_TOPIC_PREFIX_TOKEN = true;
	public static final Integer DFLT_TRANSMISSION_MQTT_CLIENT_COUNT = 1;



	// Map.ofEntries builds an unmodifiable map and throws at class initialization if a key
	// repeats, so each key has at most one default. Keys left out, such as tagProvider, resolve to
	// null.
	private static final Map<String, Object> DEFAULTS = Map.ofEntries(
			entry(KEY_SEND_ALL_PROPS, DFLT_SEND_ALL_PROPS),
			entry(KEY_TAG_PACING_PERIOD, DFLT_TAG_PACING_PERIOD),
			entry(KEY_DISCOVERY_DELAY, DFLT_DISCOVERY_DELAY),
			entry(KEY_PROPS_QOS, DFLT_PROPS_QOS),
			entry(KEY_PROPS_RETAIN, DFLT_PROPS_RETAIN),
			entry(KEY_DATA_QOS, DFLT_DATA_QOS),
			entry(KEY_DATA_RETAIN, DFLT_DATA_RETAIN),
			entry(KEY_ENABLE_STORE_FORWARD_BY_DEFAULT, DFLT_ENABLE_STORE_FORWARD_BY_DEFAULT),
			entry(KEY_IN_ORDER_HISTORY, DFLT_IN_ORDER_HISTORY),
			entry(KEY_CONVERT_UDTS, DFLT_CONVERT_UDTS),
			entry(KEY_DEVICE_LEVEL_UDTS_AS_DEVICES, DFLT_DEVICE_LEVEL_UDTS_AS_DEVICES),
			entry(KEY_PUBLISH_UDT_DEFINITIONS, DFLT_PUBLISH_UDT_DEFINITIONS),
			entry(KEY_OPTIMIZE_UDTS, DFLT_OPTIMIZE_UDTS),
			entry(KEY_FILTERED_PROPERTIES, DFLT_FILTERED_PROPERTIES),
			entry(KEY_INCLUDE_SPARKPLUG_DATA_TYPES, DFLT_INCLUDE_SPARKPLUG_DATA_TYPES),
			entry(KEY_BIRTH_SETTLE_DELAY, DFLT_BIRTH_SETTLE_DELAY),
			entry(KEY_USE_TOPIC_PREFIX_TOKEN, DFLT_USE_TOPIC_PREFIX_TOKEN),
			entry(KEY_TRANSMISSION_MQTT_CLIENT_COUNT, DFLT_TRANSMISSION_MQTT_CLIENT_COUNT)
	);

	// Module id plus type name that the gateway uses to identify stored UNS transmitter resources;
	// the reference delegates of other resource types would point at this pair.
	public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "uns-transmitter");

	// Each referenceProperty names its target type, reads the current name with the accessor in
	// value, and in onUpdate hands the resource and a new name to ResourceUtils.updateField under
	// the same key, keeping the field in line with the referenced resource's name.
	public static final ResourceTypeMeta<UnsTransmitterResource> META = ResourceTypeMeta.newBuilder(UnsTransmitterResource.class)
			.resourceType(RESOURCE_TYPE)
			.categoryName("MQTT Transmission UNS Transmitter Settings")
			.withValidator(new UnsTransmitterResourceValidator())
			.buildRouteDelegate((routes) -> routes.configSchema(UnsTransmitterResource.class)
					.openApiGroupName("MQTT Transmission")
					.openApiTagName("mqtt-transmission-uns-transmitter"))
			.buildReferenceDelegate((refs) -> refs
					.referenceProperty(
							KEY_SERVER_SET, (refFinder) -> refFinder.targetType(TransmissionServerSetResource.RESOURCE_TYPE)
									.value(UnsTransmitterResource::serverSet)
									.onUpdate((unsTransmitterResource, newName) -> ResourceUtils.updateField(unsTransmitterResource, KEY_SERVER_SET, newName)))
					.referenceProperty(
							KEY_HISTORY_STORE, (refFinder) -> refFinder.targetType(TransmissionHistoryStoreResource.RESOURCE_TYPE)
									.value(UnsTransmitterResource::historyStore)
									.onUpdate((unsTransmitterResource, newName) -> ResourceUtils.updateField(unsTransmitterResource, KEY_HISTORY_STORE, newName)))
					.referenceProperty(
							KEY_TAG_PROVIDER, (refFinder) -> refFinder.targetType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
									.value(UnsTransmitterResource::tagProvider)
									.onUpdate((unsTransmitterResource, newName) -> ResourceUtils.updateField(unsTransmitterResource, KEY_TAG_PROVIDER, newName)))
			).build();

	// Canonical constructor; null settings fall back to their defaults
	public UnsTransmitterResource(Boolean sendAllProps,
								  String tagProvider,
								  String tagPath,
								  Long tagPacingPeriod,
								  String serverSet,
								  Long discoveryDelay,
								  Integer propsQos,
								  Boolean propsRetain,
								  Integer dataQos,
								  Boolean dataRetain,
						   		  String historyStore,
								  Boolean enableStoreForwardByDefault,
								  Boolean inOrderHistory,
								  Boolean convertUdts,
								  Boolean deviceLevelUdtsAsDevices,
								  Boolean publishUdtDefinitions,
								  Boolean optimizeUdts,
								  String filteredProperties,
								  Boolean includeSparkplugDataTypes,
								  Long birthSettleDelay,
								  Boolean useTopicPrefixToken,
								  Integer transmitterMqttClientCount
	) {
		// getFieldOrDefault returns Object, hence the casts. Example: a null tagPacingPeriod
		// resolves to DFLT_TAG_PACING_PERIOD, 100L, and the cast to Long succeeds. A default
		// declared with the wrong boxed type would throw ClassCastException here, so any resource
		// built with that setting null would fail.
		this.sendAllProps = (Boolean) getFieldOrDefault(KEY_SEND_ALL_PROPS,sendAllProps);
		// Tag provider, tag path and server set have no default and are kept as given, possibly
		// null; the validator reports a blank tag provider or server set.
		this.tagProvider = tagProvider;
		this.tagPath = tagPath;
		this.tagPacingPeriod = (Long) getFieldOrDefault(KEY_TAG_PACING_PERIOD, tagPacingPeriod);
		this.serverSet = serverSet;
		this.discoveryDelay = (Long) getFieldOrDefault(KEY_DISCOVERY_DELAY, discoveryDelay);
		this.propsQos = (Integer) getFieldOrDefault(KEY_PROPS_QOS, propsQos);
		this.propsRetain = (Boolean) getFieldOrDefault(KEY_PROPS_RETAIN, propsRetain);
		this.dataQos = (Integer) getFieldOrDefault(KEY_DATA_QOS, dataQos);
		this.dataRetain = (Boolean) getFieldOrDefault(KEY_DATA_RETAIN, dataRetain);
		// History store is optional: a null or empty value is kept, and the validator only checks
		// existence when a name is present.
		this.historyStore = historyStore;
		this.enableStoreForwardByDefault = (Boolean) getFieldOrDefault(KEY_ENABLE_STORE_FORWARD_BY_DEFAULT, enableStoreForwardByDefault);
		this.inOrderHistory = (Boolean) getFieldOrDefault(KEY_IN_ORDER_HISTORY, inOrderHistory);
		this.convertUdts = (Boolean) getFieldOrDefault(KEY_CONVERT_UDTS, convertUdts);
		this.deviceLevelUdtsAsDevices = (Boolean) getFieldOrDefault(KEY_DEVICE_LEVEL_UDTS_AS_DEVICES, deviceLevelUdtsAsDevices);
		this.publishUdtDefinitions = (Boolean) getFieldOrDefault(KEY_PUBLISH_UDT_DEFINITIONS, publishUdtDefinitions);
		this.optimizeUdts = (Boolean)getFieldOrDefault(KEY_OPTIMIZE_UDTS, optimizeUdts);
		this.filteredProperties = (String) getFieldOrDefault(KEY_FILTERED_PROPERTIES, filteredProperties);
		this.includeSparkplugDataTypes = (Boolean) getFieldOrDefault(KEY_INCLUDE_SPARKPLUG_DATA_TYPES, includeSparkplugDataTypes);
		this.birthSettleDelay = (Long) getFieldOrDefault(KEY_BIRTH_SETTLE_DELAY, birthSettleDelay);
		this.useTopicPrefixToken = (Boolean)getFieldOrDefault(KEY_USE_TOPIC_PREFIX_TOKEN, useTopicPrefixToken);
		this.transmitterMqttClientCount = (Integer)getFieldOrDefault(KEY_TRANSMISSION_MQTT_CLIENT_COUNT, transmitterMqttClientCount);
	}

	// Returns the given value unless it is null, in which case the key's default is used. Example:
	// ("dataQos", null) gives 0, ("dataQos", 2) gives 2, and ("tagPath", null) gives null because
	// tagPath has no default.
	public static Object getFieldOrDefault(String fieldName, Object fieldValue) {
		return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
	}

	// getOrDefault with null behaves like get here, so a key without an entry, or a key that is
	// not a field at all, yields null rather than an exception.
	public static Object getFieldDefault(String fieldName) {
		return DEFAULTS.getOrDefault(fieldName, null);
	}


	// Builds a new context on every call from the two QoS and two retain settings, props first and
	// then data. Built through the constructor, all four are non-null, since each has a default.
	public UnsPublishContext getUnsPublishContext()
	{
		return new UnsPublishContext(
				this.propsQos, this.propsRetain, this.dataQos, this.dataRetain);
	}


	// Fixed value; no component or setting feeds into it, so every UNS transmitter returns the
	// same group id.
	@Override
	public String groupId()
	{
		return "CLS_UNS_GROUP";
	}

	// Fixed value that, like groupId, ignores the resource's settings.
	@Override
	public String edgeNodeId()
	{
		return "";
	}

	// Fixed device id shared by every UNS transmitter resource, independent of configuration.
	public String deviceId()
	{
		return "CLS_UNS_DEVICE";
	}


	// Holds no state, so the single instance that META registers can check any number of
	// resources.
	public static class UnsTransmitterResourceValidator implements ResourceValidator<UnsTransmitterResource> {

		@Override
		public Optional<ValidationErrors> validate(UnsTransmitterResource resource) {
			// One builder gathers every message, so a resource with several faults gets all of
			// them reported in one pass instead of stopping at the first.
			ValidationErrors.Builder builder = new ValidationErrors.Builder();
			// Required fields
			builder.requireNotBlank(KEY_TAG_PROVIDER, resource.tagProvider());
			// tagPacingPeriod is read through the field here and through the accessor below; both
			// give the same value. Tag provider and server set must be non-blank, and the other
			// listed settings must be non-null.
			builder.requireNotNull(KEY_TAG_PACING_PERIOD, resource.tagPacingPeriod);
			builder.requireNotBlank(KEY_SERVER_SET, resource.serverSet());
			builder.requireNotNull(KEY_PROPS_QOS, resource.propsQos());
			builder.requireNotNull(KEY_PROPS_RETAIN, resource.propsRetain());
			builder.requireNotNull(KEY_DATA_QOS, resource.dataQos());
			builder.requireNotNull(KEY_DATA_RETAIN, resource.dataRetain());
			builder.requireNotNull(KEY_INCLUDE_SPARKPLUG_DATA_TYPES, resource.includeSparkplugDataTypes());
			builder.requireNotNull(KEY_BIRTH_SETTLE_DELAY, resource.birthSettleDelay());
			builder.requireNotNull(KEY_SEND_ALL_PROPS, resource.sendAllProps());

			// Writes any tag path problems into the shared builder under KEY_TAG_PATH through the
			// ValidationContext wrapper, alongside the required-field messages.
			new TagPathValidator(true, true, true).validate(new ValidationContext(builder, resource.tagPath()), KEY_TAG_PATH);
			// Lower bound of 1 inclusive: a pacing period of 0 or less adds the message, 1 passes,
			// and the default of 100 passes.
			new GreaterEqualLongValidator(1L, "The tag pacing period must be greater than 0").validate(new ValidationContext(builder, resource.tagPacingPeriod()), KEY_TAG_PACING_PERIOD);

			// Without a context the existence lookups are skipped, and validation rests only on
			// the field checks above.
			if (TransmissionSettings.getInstance().getContext() != null) {
				// An empty or null server set is already reported by requireNotBlank, so the
				// lookup runs only for a real name, which avoids a second message on the same
				// field. If no handler is available, the check is skipped without a message.
				if (resource.serverSet() != null && !resource.serverSet().isEmpty()) {
					TransmissionServerSetResourceHandler serverSetHandler = TransmissionSettings.getInstance().getServerSetResourceHandler();
					if (serverSetHandler != null) {
						// An empty Optional from findResource means no server set with that exact
						// name is known, so the name is reported back in the message.
						if (serverSetHandler.findResource(resource.serverSet()).isEmpty()) {
							builder.addFieldMessage(KEY_SERVER_SET, "Server Set '" + resource.serverSet() + "' does not exist");
						}
					}
				}

				// The history store is optional: the lookup runs only when a name is given, and as
				// with the server set a missing handler skips it.
				if (resource.historyStore() != null && !resource.historyStore().isEmpty()) {
					TransmissionHistoryStoreResourceHandler historyStoreHandler = TransmissionSettings.getInstance().getHistoryStoreResourceHandler();
					if (historyStoreHandler != null) {
						if (historyStoreHandler.findResource(resource.historyStore()).isEmpty()) {
							builder.addFieldMessage(KEY_HISTORY_STORE, "History Store '" + resource.historyStore() + "' does not exist");
						}
					}
				}
			}

			// An empty Optional signals a valid resource; one holding errors means the resource is
			// rejected with all gathered messages.
			Optional<ValidationErrors> errors = builder.buildIfNotEmpty();
			// The warning only records the failure in the log; the same errors are still returned
			// to the caller, which decides what happens to the resource.
			errors.ifPresent(e -> logger.warn("UNS Transmitter validation errors: {}", ResourceUtils.formatValidationErrors(e)));

			return errors;
		}
	}
}
