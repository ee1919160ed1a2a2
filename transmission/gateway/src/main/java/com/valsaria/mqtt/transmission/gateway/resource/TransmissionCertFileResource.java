package com.valsaria.mqtt.transmission.gateway.resource;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

import java.util.Optional;

/**
 * A certificate or key file that MQTT Server resources name for their TLS connections. The file
 * contents are kept as a secret; the resource name identifies the file.
 */
public record TransmissionCertFileResource(
		@Description("The name of the uploaded certificate or key file") String fileName,
		@Description("The contents of the certificate or key file") SecretConfig fileContents) {

	/**
	 * Each key equals the record component name it stands for.
	 */
	public static final String KEY_FILE_NAME = "fileName";
	public static final String KEY_FILE_CONTENTS = "fileContents";

	public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "cert-file");
	/**
	 * No reference delegate is built for this type, so no rename of another resource rewrites
	 * fileName.
	 */
	public static final ResourceTypeMeta<TransmissionCertFileResource> META = ResourceTypeMeta.newBuilder(TransmissionCertFileResource.class)
		.resourceType(RESOURCE_TYPE)
		.categoryName("MQTT Transmission Certificate Files")
		.withValidator(new TransmissionCertFileResourceValidator())
		.buildRouteDelegate(routes -> routes
			.configSchema(TransmissionCertFileResource.class)
			.openApiGroupName("MQTT Transmission")
			.openApiTagName("mqtt-transmission-cert-file")
		)
		.build();

	/**
	 * Has no rules beyond the resource name, which the resource system itself requires, so every
	 * resource passes.
	 */
	public static class TransmissionCertFileResourceValidator implements ResourceValidator<TransmissionCertFileResource> {

		@Override
		public Optional<ValidationErrors> validate(TransmissionCertFileResource resource) {
			// Nothing is added to the builder, so buildIfNotEmpty returns an empty Optional every
			// time, even when fileName or fileContents is null.
			ValidationErrors.Builder builder = new ValidationErrors.Builder();

			return builder.buildIfNotEmpty();
		}
	}
}
