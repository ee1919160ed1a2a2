/*
 * Reacts to MQTT Server resource events for the shared Transmission settings and its clients
 * manager. At start, init only seeds a default resource when none exists. After that, the three
 * synchronized single-resource callbacks log the event and hand one trigger to
 * refreshTargetServers, which works on the settings' target server manager and reads no resource
 * itself. getDefaultResource and getEnumValue build typed values from constants and stored strings
 * for that resource type.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.util.SecretUtils;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.ClientIdentifierType;
import com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the target servers in step with the MQTT Server resources: each change stops the agents,
 * rebuilds the target servers and starts the agents again.
 */
public class TransmissionServerResourceHandler extends DefaultNamedResourceHandler<TransmissionServerResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionServerResourceHandler.class.getName());

	/**
	 * Kept only so the default resource can wrap its default passwords as embedded secrets.
	 */
	private final GatewayContext context;
	private final TransmissionSettings settings;
	private final ClientsManager clientsManager;

	public TransmissionServerResourceHandler(GatewayContext context, ResourceTypeMeta<TransmissionServerResource> meta, TransmissionSettings settings) {
		super(context, meta, new TransmissionServerResource.TransmissionServerResourceValidator());
		this.context = context;
		this.settings = settings;
		// Read from the settings once, at construction, so the settings must already hold its
		// clients manager when this handler is built.
		this.clientsManager = settings.getClientsManager();
	}

	/**
	 * With no resources, this creates the default MQTT Server in the default Server Set. Existing
	 * servers need nothing here: the hook builds the target servers once every handler is started.
	 */
	public void init() {
		List<DecodedResource<TransmissionServerResource>> servers = getResources();
		if (servers.isEmpty()) {
			logger.info("No MQTT Server resources exist - Creating default MQTT Server");
			try {
				// Blocking on get() makes init wait for the create to finish; any failure is
				// logged and swallowed, so startup carries on without a default server.
				create(TransmissionServerResource.DFLT_NAME, getDefaultResource()).get();
			} catch (Exception e) {
				logger.error("Error creating default TransmissionServerResource", e);
			}
		} else {
			logger.info("{} MQTT Server resource(s) already exist - Not creating default", servers.size());
		}
	}

	/**
	 * All three per-resource callbacks are synchronized on this handler, so one stop, rebuild and
	 * start sequence finishes before the next begins.
	 */
	@Override
	protected synchronized void onResourceAdded(DecodedResource<TransmissionServerResource> resource) {
		logger.info("TransmissionServerResource added: {} :: {}", resource.name(), resource.config().url());
		refreshTargetServers(ActionTrigger.RECORD_CREATED);
	}

	@Override
	protected synchronized void onResourceUpdated(ModifiedResource<TransmissionServerResource> modifiedResource) {
		// Only the new version is read, and only for logging: the refresh below takes just a
		// trigger.
		DecodedResource<TransmissionServerResource> resource = modifiedResource.newResource();
		logger.info("TransmissionServerResource updated: {} :: {}", resource.name(), resource.config().url());
		refreshTargetServers(ActionTrigger.RECORD_UPDATED);
	}

	/**
	 * Left empty, so a bulk update gets no handling in this handler.
	 */
	@Override
	protected void onResourcesUpdated(List<DecodedResource<TransmissionServerResource>> resources) {
	}

	@Override
	protected synchronized void onResourceRemoved(DecodedResource<TransmissionServerResource> resource) {
		logger.info("TransmissionServerResource deleted: {}", resource.name());
		refreshTargetServers(ActionTrigger.RECORD_DELETED);
	}

	@Override
	public TransmissionServerResource getDefaultResource() throws Exception {
		// Arguments are positional and must follow the record's component order; each null leaves
		// that optional field unset, and both passwords are stored as embedded secrets rather than
		// plain text.
		return new TransmissionServerResource(
				TransmissionServerResource.DFLT_URL,
				TransmissionServerResource.DFLT_MQTT_SERVER_CONNECTION_ENABLED,
				TransmissionServerResource.DFLT_SERVER_SET,
				null,
				TransmissionServerResource.DFLT_USERNAME,
				SecretUtils.createEmbeddedSecret(context, TransmissionServerResource.DFLT_PASSWORD),
				null,
				null,
				null,
				null,
				TransmissionServerResource.DFLT_HOSTNAME_VERIFICATION,
				null,
				TransmissionServerResource.DFLT_KEEP_ALIVE,
				null,
				TransmissionServerResource.DFLT_RECONNECT_DELAY,
				TransmissionServerResource.DFLT_SUBSCRIBE_TO_LEGACY_STATE_TOPIC,
				TransmissionServerResource.DFLT_DATA_FORMAT_TYPE_WRAPPER,
				null,
				TransmissionServerResource.DFLT_RPC_USERNAME,
				SecretUtils.createEmbeddedSecret(context, TransmissionServerResource.DFLT_RPC_PASSWORD),
				null,
				null,
				null,
				null,
				TransmissionServerResource.DFLT_RPC_HOSTNAME_VERIFICATION,
				null,
				TransmissionServerResource.DFLT_CLIENT_IDENTIFIER_TYPE);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		// Components come back in declaration order, the same order as the constructor arguments
		// above.
		return TransmissionServerResource.class.getRecordComponents();
	}

	/**
	 * The field name is matched ignoring case and the value converted through its toString with
	 * valueOf, which throws for a string that names no constant. A null value, or any field other
	 * than the two handled here, is logged as an error and gives null.
	 */
	@Override
	public Object getEnumValue(String field, Object value) {
		if (value != null) {
			if (TransmissionServerResource.KEY_DATA_FORMAT_TYPE_WRAPPER.equalsIgnoreCase(field)) {
				return DataFormatTypeWrapper.valueOf(value.toString());
			} else if (TransmissionServerResource.KEY_CLIENT_IDENTIFIER_TYPE.equalsIgnoreCase(field)) {
				return ClientIdentifierType.valueOf(value.toString());
			}
		}
		logger.error("Error getting Enum value for {} with value {}", field, value);
		return null;
	}

	/**
	 * Agents are stopped before the rebuild and started after it, each with the same trigger; an
	 * exception from the rebuild propagates before startAgents runs.
	 */
	private void refreshTargetServers(ActionTrigger actionTrigger) {
		clientsManager.stopAgents(actionTrigger);
		settings.getTargetServersManager().updateTargetServers();
		clientsManager.startAgents(actionTrigger);
	}
}
