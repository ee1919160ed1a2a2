package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the server sets, their primary host IDs and their connection settings in step with the
 * server set resources. A changed set stops the agents, rebuilds the server sets and target
 * servers, and starts the agents again.
 */
public class TransmissionServerSetResourceHandler extends DefaultNamedResourceHandler<TransmissionServerSetResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionServerSetResourceHandler.class.getName());

	private final TransmissionSettings settings;
	private final ClientsManager clientsManager;

	public TransmissionServerSetResourceHandler(GatewayContext context, ResourceTypeMeta<TransmissionServerSetResource> meta, TransmissionSettings settings) {
		super(context, meta, new TransmissionServerSetResource.TransmissionServerSetResourceValidator());
		this.settings = settings;
		// The clients manager is read once here, so settings must already hold it when this
		// handler is built.
		this.clientsManager = settings.getClientsManager();
	}

	/**
	 * With no resources, this creates the default server set. Otherwise each existing set is
	 * applied to the settings, so Transmitters started later find their primary host ID.
	 */
	public void init() {
		List<DecodedResource<TransmissionServerSetResource>> serverSets = getResources();
		if (serverSets.isEmpty()) {
			logger.info("No Server Set resources exist - Creating default Server Set");
			try {
				// get() waits for the create to finish. A failure is logged and init returns
				// normally.
				create(TransmissionServerSetResource.DFLT_NAME, getDefaultResource()).get();
			} catch (Exception e) {
				logger.error("Error creating default TransmissionServerSetResource", e);
			}
		} else {
			logger.info("{} Server Set resource(s) already exist - Not creating default", serverSets.size());
			serverSets.forEach(this::applyServerSet);
		}
	}

	@Override
	protected synchronized void onResourceAdded(DecodedResource<TransmissionServerSetResource> resource) {
		logger.debug("TransmissionServerSetResource Added: {}", resource.name());
		// An added set is applied without stopping agents or rebuilding the target servers.
		applyServerSet(resource);
	}

	/**
	 * Agents are stopped before the server sets and target servers are rebuilt, and the clients
	 * manager starts them again once the set's primary host ID is applied.
	 */
	@Override
	protected synchronized void onResourceUpdated(ModifiedResource<TransmissionServerSetResource> modifiedResource) {
		DecodedResource<TransmissionServerSetResource> resource = modifiedResource.newResource();
		logger.debug("TransmissionServerSetResource Updated: {}", resource.name());
		clientsManager.stopAgents(ActionTrigger.RECORD_UPDATED);
		// This runs while the agents are stopped. The server sets are rebuilt before the target
		// servers.
		settings.getServerSetsManager().updateTargetServers(true);
		settings.getTargetServersManager().updateTargetServers();
		clientsManager.updateServerSetResource(ActionTrigger.RECORD_UPDATED, resource);
	}

	/**
	 * Left empty: only the single-resource callbacks act on server set changes.
	 */
	@Override
	protected void onResourcesUpdated(List<DecodedResource<TransmissionServerSetResource>> resources) {
	}

	@Override
	protected synchronized void onResourceRemoved(DecodedResource<TransmissionServerSetResource> resource) {
		logger.debug("TransmissionServerSetResource Removed: {}", resource.name());
		// Removal only rebuilds the server sets. Agents are not stopped here, and the primary host
		// ID and randomize setting stored under this name are not touched.
		settings.getServerSetsManager().updateTargetServers(true);
	}

	@Override
	public TransmissionServerSetResource getDefaultResource() throws Exception {
		return new TransmissionServerSetResource(null,
				TransmissionServerSetResource.DFLT_RPC_CLIENT_ENABLED,
				TransmissionServerSetResource.DFLT_AUTO_RECONNECT_RPC_CLIENT,
				TransmissionServerSetResource.DFLT_RANDOMIZE_SERVER_CONNECTIONS);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return TransmissionServerSetResource.class.getRecordComponents();
	}

	/**
	 * Both settings are keyed by the resource name, and they are written before the set is added
	 * to the server sets manager.
	 */
	private void applyServerSet(DecodedResource<TransmissionServerSetResource> resource) {
		TransmissionServerSetResource config = resource.config();
		settings.setPrimaryHostId(resource.name(), config.primaryHostId());
		settings.setRandomizeServerConnections(resource.name(), config.randomizeServerConnections());
		settings.getServerSetsManager().addServerSet(resource);
	}
}
