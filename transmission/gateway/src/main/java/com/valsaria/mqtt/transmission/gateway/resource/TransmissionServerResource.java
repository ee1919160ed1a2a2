/*
 * Defines the stored configuration for one MQTT Transmission server connection as an immutable
 * record, with defaults for unset values, helpers that turn raw string settings into connection
 * objects, and its registration with the gateway's resource system. Defaults are applied once in
 * the compact constructor from a static map, so every instance already carries them when the
 * validator sees it. META ties the record to its resource type, JSON schema and OpenAPI grouping,
 * the validator, and the reference tracking that rewrites server set and certificate file names.
 * Validation and the cross-resource checks depend on the shared TransmissionSettings singleton;
 * when it has no context, only the checks on the record's own fields run.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualIntValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.GreaterEqualLongValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.MqttServerUriValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.ValidationContext;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.ClientIdentifierType;
import com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionCertFileResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.RandomStartupDelay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each component is one persisted setting; the Description annotations feed the generated config
 * schema. The connection settings come in two matching groups, one for the main MQTT connection
 * and an rpc-prefixed one for the RPC connection, each with its own client id, credentials,
 * certificate file names, hostname verification flag and ALPN list. Password components are
 * SecretConfig values, while key file components hold only a file resource name and are marked
 * NonSecret. clientIdentifierType is Hidden from the schema but is still stored and defaulted.
 */
public record TransmissionServerResource(@Description("The URL of the MQTT Server to connect to. Should be of the form tcp://mydomain.com:1883 or ssl://mydomain.com:8883") String url,
							   @Description("Enable this MQTT Server connection") Boolean mqttServerConnectionEnabled,
							   @Description("The Server Set this MQTT Server is associated with") String serverSet,
							   @Description("A manually configured MQTT Client ID for this MQTT connection. Do not use this " +
									   "setting unless it is an absolute requirement that a specific Client ID " +
									   "be used for connection to the MQTT server. If left blank one will be " +
									   "auto-generated. This should almost always be left blank.") String clientId,
							   @Description("The username for this MQTT connection if required by the MQTT Server (optional)") String username,
							   @Description("The password for this MQTT connection if required by the MQTT Server (optional)") SecretConfig password,
							   @Description("CA Certificate file currently in use") String caCertFile,
							   @Description("Client certificate file currently in use") String clientCertFile,
							   @Description("Client private key file currently in use") @NonSecret String clientPrivateKeyFile,
							   @Description("The password associated with the certificate's private key (optional)") SecretConfig clientKeyPassword,
							   @Description("Enable TLS Hostname Verification") Boolean hostnameVerification,
							   @Description("The TLS ALPN Extensions to use with this connection (optional)") String tlsAlpnExtensions,
							   @Description("The MQTT Client keep alive time (in seconds)") Integer keepAlive,
							   @Description("The Random Startup Delay in milliseconds of the form 'min-max' where min " +
									   "is the low end and max is the high end of the random range.") String randomStartupDelay,
							   @Description("Transmission Client's reconnect delay in milliseconds.") Long reconnectDelay,
							   @Description("If checked, the Transmission Client will subscribe to a legacy state topic (e.g. STATE/IamHost) for " +
									   "primary host ID notifications.") Boolean subscribeToLegacyStateTopic,
							   @Description("The format of the data to send.  This should almost always be Protobuf encoding") DataFormatTypeWrapper dataFormatTypeWrapper,
							   @Description("A manually configured MQTT Client ID for this RPC connection. Do not use this " +
									   "setting unless it is an absolute requirement that a specific Client ID " +
									   "be used for connection to the MQTT server. If left blank one will be " +
									   "auto-generated. This should almost always be left blank") String rpcClientId,
							   @Description("The username for RPC connection if required by the MQTT Server (optional)") String rpcUsername,
							   @Description("The password for RPC connection if required by the MQTT Server (optional)") SecretConfig rpcPassword,
							   @Description("CA Certificate file currently in use") String rpcCaCertFile,
							   @Description("Client certificate file currently in use") String rpcClientCertFile,
							   @Description("Client private key file currently in use") @NonSecret String rpcClientPrivateKeyFile,
							   @Description("The password associated with the certificate's private key (optional)") SecretConfig rpcClientKeyPassword,
							   @Description("Enable TLS Hostname Verification") Boolean rpcHostnameVerification,
							   @Description("The TLS ALPN Extensions to use with this connection (optional)") String rpcTlsAlpnExtensions,
							   @Description("The type of auto-generated client id") @Hidden ClientIdentifierType clientIdentifierType) {
	// Shared by the instance helpers, the static URL checks and the nested validator, so every
	// message from this type goes to a single logger name.
	private static final Logger logger = LoggerFactory.getLogger(TransmissionServerResource.class.getName());

	// Each key matches a record component name exactly; the keys are used as DEFAULTS lookups, as
	// field names in validation messages and as the field argument to ResourceUtils.updateField,
	// so renaming a component without its key breaks all three.
	public static final String KEY_URL = "url";
	public static final String KEY_MQTT_SERVER_CONNECTION_ENABLED = "mqttServerConnectionEnabled";
	public static final String KEY_SERVER_SET = "serverSet";
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_CA_CERT_FILE = "caCertFile";
	public static final String KEY_CLIENT_CERT_FILE = "clientCertFile";
	public static final String KEY_CLIENT_PRIVATE_KEY_FILE = "clientPrivateKeyFile";
	public static final String KEY_CLIENT_KEY_PASSWORD = "clientKeyPassword";
	public static final String KEY_HOSTNAME_VERIFICATION = "hostnameVerification";
	public static final String KEY_TLS_ALPN_EXTENSIONS = "tlsAlpnExtensions";
	public static final String KEY_KEEP_ALIVE = "keepAlive";
	public static final String KEY_RANDOM_STARTUP_DELAY = "randomStartupDelay";
	public static final String KEY_RECONNECT_DELAY = "reconnectDelay";
	public static final String KEY_SUBSCRIBE_TO_LEGACY_STATE_TOPIC = "subscribeToLegacyStateTopic";
	public static final String KEY_DATA_FORMAT_TYPE_WRAPPER = "dataFormatTypeWrapper";
	public static final String KEY_RPC_CLIENT_ID = "rpcClientId";
	public static final String KEY_RPC_USERNAME = "rpcUsername";
	public static final String KEY_RPC_PASSWORD = "rpcPassword";
	public static final String KEY_RPC_CA_CERT_FILE = "rpcCaCertFile";
	public static final String KEY_RPC_CLIENT_CERT_FILE = "rpcClientCertFile";
	public static final String KEY_RPC_CLIENT_PRIVATE_KEY_FILE = "rpcClientPrivateKeyFile";
	public static final String KEY_RPC_CLIENT_KEY_PASSWORD = "rpcClientKeyPassword";
	public static final String KEY_RPC_HOSTNAME_VERIFICATION = "rpcHostnameVerification";
	public static final String KEY_RPC_TLS_ALPN_EXTENSIONS = "rpcTlsAlpnExtensions";
	public static final String KEY_CLIENT_IDENTIFIER_TYPE = "clientIdentifierType";

	public static final String DFLT_NAME = "Chariot SCADA";
	public static final String DFLT_SERVER_SET = "Default";
	public static final DataFormatTypeWrapper DFLT_DATA_FORMAT_TYPE_WRAPPER = DataFormatTypeWrapper.Sparkplug_B_v1_0_Protobuf;
	public static final String DFLT_USERNAME = "admin";
	public static final String DFLT_PASSWORD = "changeme";
	public static final String DFLT_RPC_USERNAME = DFLT_USERNAME;
	public static final String DFLT_RPC_PASSWORD = DFLT_PASSWORD;
	public static final ClientIdentifierType DFLT_CLIENT_IDENTIFIER_TYPE = ClientIdentifierType.UUID;
	public static final Boolean DFLT_MQTT_SERVER_CONNECTION_ENABLED = true;
	public static final Boolean DFLT_HOSTNAME_VERIFICATION = true;
	public static final Integer DFLT_KEEP_ALIVE = 30;
	public static final Long DFLT_RECONNECT_DELAY = 1000L;
	public static final Boolean DFLT_SUBSCRIBE_TO_LEGACY_STATE_TOPIC = true;
	public static final Boolean DFLT_RPC_HOSTNAME_VERIFICATION = true;
	public static final String DFLT_URL = "tcp://localhost:1883";
			
	// Maps field keys to default values for getFieldDefault; keys with no entry resolve to null.
	private static final Map<String, Object> DEFAULTS;

	static {
		// Map.ofEntries builds an immutable map and rejects a repeated key by throwing during
		// class initialisation. url, username, password and the RPC credentials appear here but
		// the compact constructor never applies them, so they are reachable only through
		// getFieldDefault.
		DEFAULTS = Map.ofEntries(
				Map.entry(KEY_MQTT_SERVER_CONNECTION_ENABLED, DFLT_MQTT_SERVER_CONNECTION_ENABLED),
				Map.entry(KEY_HOSTNAME_VERIFICATION, DFLT_HOSTNAME_VERIFICATION),
				Map.entry(KEY_KEEP_ALIVE, DFLT_KEEP_ALIVE),
				Map.entry(KEY_RECONNECT_DELAY, DFLT_RECONNECT_DELAY),
				Map.entry(KEY_SUBSCRIBE_TO_LEGACY_STATE_TOPIC, DFLT_SUBSCRIBE_TO_LEGACY_STATE_TOPIC),
				Map.entry(KEY_DATA_FORMAT_TYPE_WRAPPER, DFLT_DATA_FORMAT_TYPE_WRAPPER),
				Map.entry(KEY_RPC_HOSTNAME_VERIFICATION, DFLT_RPC_HOSTNAME_VERIFICATION),
				Map.entry(KEY_URL, DFLT_URL),
				Map.entry(KEY_USERNAME, DFLT_USERNAME),
				Map.entry(KEY_PASSWORD, DFLT_PASSWORD),
				Map.entry(KEY_CLIENT_IDENTIFIER_TYPE, DFLT_CLIENT_IDENTIFIER_TYPE),
				Map.entry(KEY_RPC_USERNAME, DFLT_RPC_USERNAME),
				Map.entry(KEY_RPC_PASSWORD, DFLT_RPC_PASSWORD)
		);
	}

	// Missing values fall back to their defaults
	public TransmissionServerResource {
		// Only these eight fields are defaulted, and they are reassigned before the record fields
		// are set. A null url or serverSet therefore survives construction and is left for the
		// validator to reject. The casts hold because each DEFAULTS value has the component's
		// type, for example KEY_KEEP_ALIVE maps to an Integer.
		mqttServerConnectionEnabled = (Boolean) getFieldOrDefault(KEY_MQTT_SERVER_CONNECTION_ENABLED, mqttServerConnectionEnabled);
		hostnameVerification = (Boolean) getFieldOrDefault(KEY_HOSTNAME_VERIFICATION, hostnameVerification);
		keepAlive = (Integer) getFieldOrDefault(KEY_KEEP_ALIVE, keepAlive);
		reconnectDelay = (Long) getFieldOrDefault(KEY_RECONNECT_DELAY, reconnectDelay);
		subscribeToLegacyStateTopic = (Boolean) getFieldOrDefault(KEY_SUBSCRIBE_TO_LEGACY_STATE_TOPIC, subscribeToLegacyStateTopic);
		dataFormatTypeWrapper = (DataFormatTypeWrapper) getFieldOrDefault(KEY_DATA_FORMAT_TYPE_WRAPPER, dataFormatTypeWrapper);
		rpcHostnameVerification = (Boolean) getFieldOrDefault(KEY_RPC_HOSTNAME_VERIFICATION, rpcHostnameVerification);
		clientIdentifierType = (ClientIdentifierType) getFieldOrDefault(KEY_CLIENT_IDENTIFIER_TYPE, clientIdentifierType);
	}

	// Only null counts as missing, so a supplied value is kept even when out of range. For
	// example, keepAlive null becomes 30, while keepAlive 0 stays 0 and is later rejected by the
	// keep-alive check in the validator.
	public static Object getFieldOrDefault(String fieldName, Object fieldValue) {
		return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
	}

	// Returns null for any key without an entry, for example KEY_CLIENT_ID, so callers must accept
	// null as meaning no default.
	public static Object getFieldDefault(String fieldName) {
		return DEFAULTS.getOrDefault(fieldName, null);
	}

	// Returns null rather than an empty array when nothing is configured, so callers must check
	// for null. The split does not trim, so "h2, mqtt" yields "h2" and " mqtt" with the leading
	// space kept.
	public String[] getSplitTlsAlpnExtensions() {
		if (tlsAlpnExtensions == null || tlsAlpnExtensions.trim().isEmpty()) {
			return null;
		} else {
			return tlsAlpnExtensions.split(",");
		}
	}

	// The string is parsed by the Tahu RandomStartupDelay constructor; a TahuException is logged
	// and turned into a null return, so callers treat null as an unusable delay.
	public RandomStartupDelay getRandomStartupDelay() {
		try {
			return new RandomStartupDelay(randomStartupDelay);
		} catch (TahuException e) {
			logger.error("Invalid RandomStartupDelay", e);
		}

		return null;
	}

	// Reports whether another server resource in the same server set points at an equivalent URL.
	// The resource whose name matches is skipped, so re-saving a resource never conflicts with
	// itself. With no gateway context the check returns false without looking at any resources.
	// name and serverSet are dereferenced directly, so both must be non-null.
	public static boolean urlConflictExists(String name, String url, String serverSet) {
		if (TransmissionSettings.getInstance().getContext() == null) {
			return false;
		}
		List<DecodedResource<TransmissionServerResource>> existingRecords = TransmissionSettings.getInstance().getServerResourceHandler().getResources();
		for (DecodedResource<TransmissionServerResource> existingResource : existingRecords) {
			String existingName = existingResource.name();
			TransmissionServerResource existingConfig = existingResource.config();

			if (!name.equals(existingName)) {
				// Only resources in the same set are compared, so the same URL in two different
				// sets is allowed.
				if (serverSet.equals(existingConfig.serverSet()) && urlConflictExists(url, existingConfig.url())) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean urlConflictExists(String potentialNewUriStr, String existingUriStr) {
		try {
			URI potentialNewUri = new URI(potentialNewUriStr);
			URI existingUri = new URI(existingUriStr);

			// The scheme is taken as the raw text before "://" in each string, so it is compared
			// case-sensitively rather than through the parsed URI.
			boolean sameProtocol = potentialNewUriStr.substring(0, potentialNewUriStr.indexOf("://")).equals(existingUriStr.substring(0, existingUriStr.indexOf("://")));
			// getPort returns -1 when a URI has no explicit port, so two URLs that both omit the
			// port are treated as the same port.
			boolean samePort = potentialNewUri.getPort() == existingUri.getPort();

			if (sameProtocol && samePort) {
				if (potentialNewUri.getHost().equals(existingUri.getHost())) {
					return true;
				} else {
					// Reached only when the host strings differ; getByName can perform a blocking
					// DNS lookup on each call.
					InetAddress potentialNewInetAddress = InetAddress.getByName(potentialNewUri.getHost());
					InetAddress existingInetAddress = InetAddress.getByName(existingUri.getHost());

					String potentialNewInetAddressStr = potentialNewInetAddress.getHostAddress();
					String existingInetAddressStr = existingInetAddress.getHostAddress();

					if (potentialNewInetAddressStr.equals(existingInetAddressStr)) {
						return true;
					}
				}
			}
		} catch (UnknownHostException e) {
			// A host that cannot be resolved, or a URL that cannot be parsed, is logged and
			// reported as no conflict rather than as an error.
			logger.warn("Failed to resolve URL to IP address", e);
		} catch (URISyntaxException uriSyntaxException) {
			logger.warn("Failed to parse URL to URI", uriSyntaxException);
		}

		return false;
	}

	public static final Function<String, String> invalidUrlMessage = url -> String.format("Identical URLs (i.e. %s) are not allowed in Transmission Server resources on the same Set.", url);

	// The module id and type name together identify stored server resources; other resources refer
	// to this type through this constant.
	public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "server");

	// Assembled once at class load. Because it constructs the validator and reads other resources'
	// RESOURCE_TYPE constants, those types must be loadable when this class initialises.
	public static final ResourceTypeMeta<TransmissionServerResource> META = ResourceTypeMeta.newBuilder(TransmissionServerResource.class)
			.resourceType(RESOURCE_TYPE)
			.categoryName("MQTT Transmission Server Settings")
			.withValidator(new TransmissionServerResourceValidator())
			.buildRouteDelegate(routes -> {
				// Exposes the record's schema through the config routes, grouped and tagged for
				// OpenAPI under the MQTT Transmission names.
				routes.configSchema(TransmissionServerResource.class)
						.openApiGroupName("MQTT Transmission")
						.openApiTagName("mqtt-transmission-server");
			})
			.buildReferenceDelegate(refs -> {
				// Declares seven reference properties: the server set and the six certificate file
				// fields. Each one names a target resource type, extracts the referenced name from
				// this record and, on update, writes the new name into the matching field through
				// ResourceUtils.updateField. The result is cast back to this record type.
				refs.referenceProperty(KEY_SERVER_SET,
						refFinder -> refFinder
								.targetType(TransmissionServerSetResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::serverSet)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_SERVER_SET, newName))
				).referenceProperty(KEY_CA_CERT_FILE,
						refFinder -> refFinder
								.targetType(TransmissionCertFileResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::caCertFile)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_CA_CERT_FILE, newName))
				).referenceProperty(KEY_CLIENT_CERT_FILE,
						refFinder -> refFinder
								.targetType(TransmissionCertFileResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::clientCertFile)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_CLIENT_CERT_FILE, newName))
				).referenceProperty(KEY_CLIENT_PRIVATE_KEY_FILE,
						refFinder -> refFinder
								.targetType(TransmissionCertFileResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::clientPrivateKeyFile)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_CLIENT_PRIVATE_KEY_FILE, newName))
				).referenceProperty(KEY_RPC_CA_CERT_FILE,
						refFinder -> refFinder
								.targetType(TransmissionCertFileResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::rpcCaCertFile)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_RPC_CA_CERT_FILE, newName))
				).referenceProperty(KEY_RPC_CLIENT_CERT_FILE,
						refFinder -> refFinder
								.targetType(TransmissionCertFileResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::rpcClientCertFile)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_RPC_CLIENT_CERT_FILE, newName))
				).referenceProperty(KEY_RPC_CLIENT_PRIVATE_KEY_FILE,
						refFinder -> refFinder
								.targetType(TransmissionCertFileResource.RESOURCE_TYPE)
								.value(TransmissionServerResource::rpcClientPrivateKeyFile)
								.onUpdate((serverResource, newName) -> (TransmissionServerResource)ResourceUtils.updateField(serverResource, KEY_RPC_CLIENT_PRIVATE_KEY_FILE, newName))
				);
			})
			.build();

	// Checks run in a fixed order: required fields, URL form, numeric ranges, then existence of
	// the referenced resources. Every check adds to one builder, so a single call reports all
	// failures together instead of stopping at the first.
	public static class TransmissionServerResourceValidator implements ResourceValidator<TransmissionServerResource> {
		@Override
		public Optional<ValidationErrors> validate(TransmissionServerResource resource) {
			ValidationErrors.Builder builder = new ValidationErrors.Builder();

			// After the compact constructor has run, only url and serverSet can still be null
			// here, because the other five fields checked have defaults.
			builder.requireNotNull(KEY_DATA_FORMAT_TYPE_WRAPPER, resource.dataFormatTypeWrapper);
			builder.requireNotNull(KEY_URL, resource.url);
			builder.requireNotNull(KEY_SERVER_SET, resource.serverSet);
			builder.requireNotNull(KEY_MQTT_SERVER_CONNECTION_ENABLED, resource.mqttServerConnectionEnabled);
			builder.requireNotNull(KEY_HOSTNAME_VERIFICATION, resource.hostnameVerification);
			builder.requireNotNull(KEY_KEEP_ALIVE, resource.keepAlive);
			builder.requireNotNull(KEY_CLIENT_IDENTIFIER_TYPE, resource.clientIdentifierType);

			new MqttServerUriValidator().validate(
					new ValidationContext(builder, resource.url),
					KEY_URL);

			// A keep-alive below 5 seconds is rejected; the default of 30 passes.
			new GreaterEqualIntValidator(5, false, 
					"The MQTT Client Keep Alive must be greater than or equal to 5 seconds.").validate(
							new ValidationContext(builder, resource.keepAlive), 
							KEY_KEEP_ALIVE);

			// The bound is inclusive, so the default of 1000 ms passes and 999 fails.
			// reconnectDelay has no requireNotNull check of its own; it relies on the constructor
			// default.
			new GreaterEqualLongValidator(1000L, 
					"The Reconnect Delay must be greater than or equal to 1000 milliseconds.").validate(
							new ValidationContext(builder, resource.reconnectDelay), 
							KEY_RECONNECT_DELAY);

			// Without a gateway context, no referenced resource can be looked up, so the existence
			// checks are skipped entirely and only the field checks apply. The URL-conflict check
			// is not part of this validator.
			if (TransmissionSettings.getInstance().getContext() != null) {
				// An empty server set name only fails the not-null rule, not the existence check,
				// and a missing handler also skips the lookup.
				if (resource.serverSet != null && !resource.serverSet.isEmpty()) {
					TransmissionServerSetResourceHandler serverSetHandler = TransmissionSettings.getInstance().getServerSetResourceHandler();
					if (serverSetHandler != null) {
						if (serverSetHandler.findResource(resource.serverSet).isEmpty()) {
							builder.addFieldMessage(KEY_SERVER_SET, "Server Set '" + resource.serverSet + "' does not exist");
						}
					}
				}

				// All six certificate references resolve against the same certificate file
				// handler. Each one is checked only when it is non-empty, so blank certificate
				// fields are valid.
				TransmissionCertFileResourceHandler certHandler = TransmissionSettings.getInstance().getCertFileResourceHandler();
				if (certHandler != null) {
					if (resource.caCertFile != null && !resource.caCertFile.isEmpty()) {
						if (certHandler.findResource(resource.caCertFile).isEmpty()) {
							builder.addFieldMessage(KEY_CA_CERT_FILE, "Certificate File '" + resource.caCertFile + "' does not exist");
						}
					}

					if (resource.clientCertFile != null && !resource.clientCertFile.isEmpty()) {
						if (certHandler.findResource(resource.clientCertFile).isEmpty()) {
							builder.addFieldMessage(KEY_CLIENT_CERT_FILE, "Certificate File '" + resource.clientCertFile + "' does not exist");
						}
					}

					if (resource.clientPrivateKeyFile != null && !resource.clientPrivateKeyFile.isEmpty()) {
						if (certHandler.findResource(resource.clientPrivateKeyFile).isEmpty()) {
							builder.addFieldMessage(KEY_CLIENT_PRIVATE_KEY_FILE, "Certificate File '" + resource.clientPrivateKeyFile + "' does not exist");
						}
					}

					if (resource.rpcCaCertFile != null && !resource.rpcCaCertFile.isEmpty()) {
						if (certHandler.findResource(resource.rpcCaCertFile).isEmpty()) {
							builder.addFieldMessage(KEY_RPC_CA_CERT_FILE, "Certificate File '" + resource.rpcCaCertFile + "' does not exist");
						}
					}

					if (resource.rpcClientCertFile != null && !resource.rpcClientCertFile.isEmpty()) {
						if (certHandler.findResource(resource.rpcClientCertFile).isEmpty()) {
							builder.addFieldMessage(KEY_RPC_CLIENT_CERT_FILE, "Certificate File '" + resource.rpcClientCertFile + "' does not exist");
						}
					}

					if (resource.rpcClientPrivateKeyFile != null && !resource.rpcClientPrivateKeyFile.isEmpty()) {
						if (certHandler.findResource(resource.rpcClientPrivateKeyFile).isEmpty()) {
							builder.addFieldMessage(KEY_RPC_CLIENT_PRIVATE_KEY_FILE, "Certificate File '" + resource.rpcClientPrivateKeyFile + "' does not exist");
						}
					}
				}
			}

			// buildIfNotEmpty returns an empty Optional when no check added a message, which the
			// caller reads as a valid resource; any errors are also logged before being returned.
			Optional<ValidationErrors> errors = builder.buildIfNotEmpty();
			errors.ifPresent(e -> {
				logger.warn("Transmission Server validation errors: {}", ResourceUtils.formatValidationErrors(e));
			});
			return errors;
		}
	}
}
