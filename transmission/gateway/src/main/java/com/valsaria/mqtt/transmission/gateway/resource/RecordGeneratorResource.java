/*
 * Declares the record generator resource type, its field keys and defaults, and the validator that
 * checks it. META ties RESOURCE_TYPE, the validator and this record's config schema together. Each
 * KEY_ constant equals its record component's name, so the keys serve both as field names in
 * validation errors and as lookup keys into DEFAULTS. The validator checks only five string fields
 * for blankness. The device ID, publish tag path and signature fields are never checked.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import static java.util.Map.entry;

import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for one record generator: the tag folder whose tags make up a record, the Sparkplug
 * IDs it is published under, the 'Publish' trigger tag and the optional digital signature. The
 * constructor fills overridePublishTag, enableSignature and hashingAlgorithm from DEFAULTS when
 * they are null.
 */
public record RecordGeneratorResource(
		@Description("The name of the tag provider holding the record's tags") String tagProvider,
		@Description("The path to the tag folder whose tags make up the record") String tagFolderPath,
		@Description("The type of the record") String recordType,
		@Description("The Sparkplug Group ID to publish the record under") String groupId,
		@Description("The Sparkplug Edge Node ID to publish the record under") String edgeNodeId,
		@Description("The Sparkplug Device ID to publish the record under (optional)") String deviceId,
		@Description("Use the 'Publish Tag Path' instead of a 'Publish' tag in the record's tag folder") Boolean overridePublishTag,
		@Description("The full path of the tag that triggers publishing the record (optional)") String publishTagPath,
		@Description("Add a digital signature to each published record") Boolean enableSignature,
		@Description("The hashing algorithm used for the digital signature (i.e. SHA_1, SHA_224, SHA_256, SHA_384, SHA_512)") HashingAlgorithmRecordEnumWrapper hashingAlgorithm,
		@Description("The password used for the digital signature") SecretConfig signaturePassword) {

	/**
	 * Used only by the validator, to log failed validations.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RecordGeneratorResource.class.getName());

	/**
	 * Each key must stay equal to its component name, because validation errors are reported under
	 * it and DEFAULTS is looked up by it.
	 */
	public static final String KEY_TAG_PROVIDER = "tagProvider";
	public static final String KEY_TAG_FOLDER_PATH = "tagFolderPath";
	public static final String KEY_RECORD_TYPE = "recordType";
	public static final String KEY_GROUP_ID = "groupId";
	public static final String KEY_EDGE_NODE_ID = "edgeNodeId";
	public static final String KEY_DEVICE_ID = "deviceId";
	public static final String KEY_OVERRIDE_PUBLISH_TAG = "overridePublishTag";
	public static final String KEY_PUBLISH_TAG_PATH = "publishTagPath";
	public static final String KEY_ENABLE_SIGNATURE = "enableSignature";
	public static final String KEY_HASHING_ALGORITHM = "hashingAlgorithm";
	public static final String KEY_SIGNATURE_PASSWORD = "signaturePassword";

	/**
	 * The defaults are boxed to match the Boolean components, which can arrive as null.
	 */
	public static final Boolean DFLT_OVERRIDE_PUBLISH_TAG = false;
	public static final Boolean DFLT_ENABLE_SIGNATURE = false;
	public static final HashingAlgorithmRecordEnumWrapper DFLT_HASHING_ALGORITHM = HashingAlgorithmRecordEnumWrapper.SHA_256;

	/**
	 * Map.ofEntries builds an immutable map that rejects null keys and values. Only the three
	 * optional components have an entry here.
	 */
	private static final Map<String, Object> DEFAULTS = Map.ofEntries(
		entry(KEY_OVERRIDE_PUBLISH_TAG, DFLT_OVERRIDE_PUBLISH_TAG),
		entry(KEY_ENABLE_SIGNATURE, DFLT_ENABLE_SIGNATURE),
		entry(KEY_HASHING_ALGORITHM, DFLT_HASHING_ALGORITHM)
	);

	/**
	 * The type is identified by the module id plus 'record'. META below registers that identity
	 * together with the validator and the schema.
	 */
	public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "record");
	public static final ResourceTypeMeta<RecordGeneratorResource> META = ResourceTypeMeta.newBuilder(RecordGeneratorResource.class)
		.resourceType(RESOURCE_TYPE)
		.categoryName("MQTT Transmission Record Generators")
		.withValidator(new RecordGeneratorResourceValidator())
		.buildRouteDelegate(routes -> routes
			.configSchema(RecordGeneratorResource.class)
			.openApiGroupName("MQTT Transmission")
			.openApiTagName("mqtt-transmission-record")
		)
		.build();

	/**
	 * Example: passing null for overridePublishTag, enableSignature and hashingAlgorithm yields
	 * false, false and SHA_256. The other fields are stored exactly as given, nulls included.
	 */
	public RecordGeneratorResource(String tagProvider, String tagFolderPath, String recordType, String groupId, String edgeNodeId,
			String deviceId, Boolean overridePublishTag, String publishTagPath, Boolean enableSignature,
			HashingAlgorithmRecordEnumWrapper hashingAlgorithm, SecretConfig signaturePassword)
	{
		this.tagProvider = tagProvider;
		this.tagFolderPath = tagFolderPath;
		this.recordType = recordType;
		this.groupId = groupId;
		this.edgeNodeId = edgeNodeId;
		this.deviceId = deviceId;
		// The cast holds because DEFAULTS stores a Boolean under this key, and a non-null argument
		// is already a Boolean.
		this.overridePublishTag = (Boolean) getFieldOrDefault(KEY_OVERRIDE_PUBLISH_TAG, overridePublishTag);
		this.publishTagPath = publishTagPath;
		this.enableSignature = (Boolean) getFieldOrDefault(KEY_ENABLE_SIGNATURE, enableSignature);
		this.hashingAlgorithm = (HashingAlgorithmRecordEnumWrapper) getFieldOrDefault(KEY_HASHING_ALGORITHM, hashingAlgorithm);
		this.signaturePassword = signaturePassword;
	}

	/**
	 * Only null is replaced, so an explicit false is kept as false and not overwritten by the
	 * default.
	 */
	public static Object getFieldOrDefault(String fieldName, Object fieldValue)
	{
		return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
	}

	public static Object getFieldDefault(String fieldName)
	{
		// Any field without a DEFAULTS entry, such as tagProvider, returns null instead of
		// throwing.
		return DEFAULTS.getOrDefault(fieldName, null);
	}

	/**
	 * Requires the fields the record generator record marks mandatory: the tag provider, tag
	 * folder, record type, Group ID and Edge Node ID.
	 */
	public static class RecordGeneratorResourceValidator implements ResourceValidator<RecordGeneratorResource>
	{
		@Override
		public Optional<ValidationErrors> validate(RecordGeneratorResource resource)
		{
			// All five checks feed one builder, so a single call reports every blank field at once
			// rather than stopping at the first.
			ValidationErrors.Builder builder = new ValidationErrors.Builder();

			builder.requireNotBlank(KEY_TAG_PROVIDER, resource.tagProvider);
			builder.requireNotBlank(KEY_TAG_FOLDER_PATH, resource.tagFolderPath);
			builder.requireNotBlank(KEY_RECORD_TYPE, resource.recordType);
			builder.requireNotBlank(KEY_GROUP_ID, resource.groupId);
			builder.requireNotBlank(KEY_EDGE_NODE_ID, resource.edgeNodeId);

			// An empty Optional means every check passed. Only a failing resource is logged, using
			// the formatted error list.
			Optional<ValidationErrors> errors = builder.buildIfNotEmpty();
			errors.ifPresent(e -> logger.warn("Record Generator validation errors: {}", ResourceUtils.formatValidationErrors(e)));
			return errors;
		}
	}
}
