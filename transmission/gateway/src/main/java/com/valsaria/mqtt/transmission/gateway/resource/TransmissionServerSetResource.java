/*
 * Holds the configuration of one MQTT Transmission server set: a primary host ID and three Boolean
 * switches for the RPC client and for server selection. The constructor replaces any null Boolean
 * with its false default from the DEFAULTS map through getFieldOrDefault, while primaryHostId is
 * stored as given. META registers the record as the "server-set" resource type and attaches a
 * route delegate that builds a config schema and OpenAPI grouping from the record. It also
 * attaches the nested validator, which checks primaryHostId with two token validators and reports
 * the errors it collects.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import static java.util.Map.entry;

import com.valsaria.mqtt.common.gateway.resource.validator.TagPathTokenValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.TopicTokenValidator;
import com.valsaria.mqtt.common.gateway.resource.validator.ValidationContext;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Record holding all Server Set configuration data.
 */
public record TransmissionServerSetResource(

		@Description("Primary Host ID of the backend application the MQTT clients in MQTT Transmission should remain connected to (optional)") String primaryHostId,
		@Description("The RPC MQTT Client is used for publishing from Ignition Python scripts.") Boolean rpcClientEnabled,
		@Description("If checked, the RPC client will automatically reconnect to the server. If not checked, it will try to reconnect at publish time.") Boolean autoReconnectRpcClient,
		@Description("Whether or not to randomly connect to each server in the set. If true, the server to connect to will be randomly selected. Otherwise, it connects to the next server in the list") Boolean randomizeServerConnections

	)

{

    private static final Logger logger = LoggerFactory.getLogger(TransmissionServerSetResource.class.getName());

	public static final String KEY_PRIMARY_HOST_ID = "primaryHostId";

    /**
     * Each key string equals the matching record component name; the keys index DEFAULTS and also
     * name the field in validation errors.
     */
    public static final String KEY_RPC_CLIENT_ENABLED = "rpcClientEnabled"; 
    public static final String KEY_AUTO_RECONNECT_RPC_CLIENT = "autoReconnectRpcClient"; 
    public static final String KEY_RANDOMIZE_SERVER_CONNECTIONS = "randomizeServerConnections";

	public static final String DFLT_NAME = "Default";
	public static final Boolean DFLT_RPC_CLIENT_ENABLED = false;
	public static final Boolean DFLT_AUTO_RECONNECT_RPC_CLIENT = false;
	public static final Boolean DFLT_RANDOMIZE_SERVER_CONNECTIONS = false;

	// Values substituted for fields that are passed in as null
	private static final Map<String, Object> DEFAULTS = Map.ofEntries(
		entry(KEY_RPC_CLIENT_ENABLED, DFLT_RPC_CLIENT_ENABLED),
		entry(KEY_AUTO_RECONNECT_RPC_CLIENT, DFLT_AUTO_RECONNECT_RPC_CLIENT),
		entry(KEY_RANDOMIZE_SERVER_CONNECTIONS, DFLT_RANDOMIZE_SERVER_CONNECTIONS)
	);

	/**
	 * The first argument places this type under the transmission gateway module and the second
	 * names the type.
	 */
	public static final ResourceType RESOURCE_TYPE = new ResourceType("com.valsaria.mqtt.transmission.gateway", "server-set");
	public static final ResourceTypeMeta<TransmissionServerSetResource> META = ResourceTypeMeta.newBuilder(TransmissionServerSetResource.class)
		.resourceType(RESOURCE_TYPE)
		.categoryName("MQTT Transmission Server Set Settings")
		.withValidator(new TransmissionServerSetResourceValidator())
		.buildRouteDelegate(routes -> routes
			.configSchema(TransmissionServerSetResource.class)
			.openApiGroupName("MQTT Transmission")
			.openApiTagName("mqtt-transmission-server-set")
		)
		.build();

	
    /**
     * Every instance is built through this canonical constructor, so the three Boolean components
     * are never null afterwards, while primaryHostId may still be null.
     */
    public TransmissionServerSetResource(String primaryHostId, Boolean rpcClientEnabled, Boolean autoReconnectRpcClient, Boolean randomizeServerConnections)
	{
		this.primaryHostId = primaryHostId;
        // The cast is needed because getFieldOrDefault returns Object; for example, null becomes
        // Boolean false from DEFAULTS and TRUE is kept as is.
        this.rpcClientEnabled = (Boolean) getFieldOrDefault(KEY_RPC_CLIENT_ENABLED, rpcClientEnabled);
        this.autoReconnectRpcClient = (Boolean) getFieldOrDefault(KEY_AUTO_RECONNECT_RPC_CLIENT, autoReconnectRpcClient);
        this.randomizeServerConnections = (Boolean) getFieldOrDefault(KEY_RANDOMIZE_SERVER_CONNECTIONS, randomizeServerConnections);
	}

	/**
	 * Returns fieldValue when it is non-null and otherwise the default for fieldName; a key
	 * without a DEFAULTS entry and a null value give null.
	 */
	public static Object getFieldOrDefault(String fieldName, Object fieldValue)
	{
		return fieldValue != null ? fieldValue : getFieldDefault(fieldName);
	}

	public static Object getFieldDefault(String fieldName)
	{
		// primaryHostId has no entry, so its default here is null.
		return DEFAULTS.getOrDefault(fieldName, null);
	}


		
	public static class TransmissionServerSetResourceValidator implements ResourceValidator<TransmissionServerSetResource>
	{
		@Override
		public Optional<ValidationErrors> validate(TransmissionServerSetResource resource)
		{
			ValidationErrors.Builder builder = new ValidationErrors.Builder();
			// Both validators write into the same builder under the same key, so one invalid host
			// ID can yield errors from both the tag path check and the topic check.
			new TagPathTokenValidator(true).validate(new ValidationContext(builder, resource.primaryHostId), KEY_PRIMARY_HOST_ID);
			new TopicTokenValidator(true).validate(new ValidationContext(builder, resource.primaryHostId), KEY_PRIMARY_HOST_ID);
			// Returns an empty Optional when neither validator added an error.
			return builder.buildIfNotEmpty();
		}
	}
}
