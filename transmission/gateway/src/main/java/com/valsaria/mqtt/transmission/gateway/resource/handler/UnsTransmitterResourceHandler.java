/*
 * Maps UNS Transmitter resource events onto the clients manager, which owns the running UNS
 * Transmitters. Validation runs a cross-resource Group ID and Edge Node ID uniqueness check ahead
 * of the base validator. The initial load, additions and updates start a Transmitter only when its
 * resource is enabled. Updates and removals both go through removeTransmitter, which clears the
 * refresh flag and the agent's tags before the Transmitter itself is removed.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.resource.UnsTransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.util.TransmissionResourceUtils;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the UNS Transmitters in step with the UNS Transmitter resources, the same way the
 * Sparkplug Transmitter handler does for its resources.
 */
public class UnsTransmitterResourceHandler extends DefaultNamedResourceHandler<UnsTransmitterResource> {

	private static final Logger logger = LoggerFactory.getLogger(UnsTransmitterResourceHandler.class.getName());

	private final TransmissionSettings settings;
	private final ClientsManager clientsManager;

	public UnsTransmitterResourceHandler(GatewayContext context, ResourceTypeMeta<UnsTransmitterResource> meta, TransmissionSettings settings) {
		super(context, meta, new UnsTransmitterResource.UnsTransmitterResourceValidator());
		this.settings = settings;
		// Taken from the settings once, at construction, and used for every start and stop below.
		this.clientsManager = settings.getClientsManager();
	}

	@Override
	public void validate(String resourceName, UnsTransmitterResource resource) throws PushException {
		// The uniqueness check runs first, so a duplicate descriptor is rejected before the base
		// validator runs. The resource's own name is passed so its stored copy is skipped and
		// saving it again is not a collision.
		throwIfErrors(TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor(resourceName, resource, TransmitterType.UNS));
		super.validate(resourceName, resource);
	}

	@Override
	protected void onInitialResources(List<DecodedResource<UnsTransmitterResource>> resources) {
		for (DecodedResource<UnsTransmitterResource> resource : resources) {
			// Disabled resources are logged and left stopped; only a later enabling update starts
			// them.
			if (resource.enabled()) {
				clientsManager.addUnsTransmitter(resource, ActionTrigger.INITIAL);
			} else {
				logger.info("Not starting disabled UNS transmitter: {}", resource.name());
			}
		}
	}

	@Override
	protected synchronized void onResourceAdded(DecodedResource<UnsTransmitterResource> resource) {
		logger.debug("UnsTransmitterResource Added: {}", resource.name());
		// Unlike the initial load, a disabled new resource is skipped without a log line.
		if (resource.enabled()) {
			clientsManager.addUnsTransmitter(resource, ActionTrigger.RECORD_CREATED);
		}
	}

	/**
	 * An update always removes the running Transmitter and re-adds it only when the new
	 * configuration is enabled.
	 */
	@Override
	protected synchronized void onResourceUpdated(ModifiedResource<UnsTransmitterResource> modifiedResource) {
		DecodedResource<UnsTransmitterResource> resource = modifiedResource.newResource();
		logger.debug("UnsTransmitterResource Updated: {}", resource.name());
		// The remove runs whether or not a Transmitter is running, so turning a resource off is
		// handled by this same path.
		removeTransmitter(resource.name(), ActionTrigger.RECORD_UPDATED);
		if (resource.enabled()) {
			clientsManager.addUnsTransmitter(resource, ActionTrigger.RECORD_UPDATED);
		}
	}

	@Override
	protected void onResourcesUpdated(List<DecodedResource<UnsTransmitterResource>> resources) {
	}

	@Override
	protected synchronized void onResourceRemoved(DecodedResource<UnsTransmitterResource> resource) {
		logger.debug("UnsTransmitterResource Removed: {}", resource.name());
		removeTransmitter(resource.name(), ActionTrigger.RECORD_DELETED);
	}

	@Override
	public UnsTransmitterResource getDefaultResource() throws Exception {
		// A blank resource with all twenty-two components null; the count must match the record's
		// components.
		return new UnsTransmitterResource(null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return UnsTransmitterResource.class.getRecordComponents();
	}

	/**
	 * Order matters: the refresh flag and the agent's tags are cleared before the clients manager
	 * drops the Transmitter.
	 */
	private void removeTransmitter(String transmitterName, ActionTrigger actionTrigger) {
		clientsManager.clearTransmitterRefreshRequired(TransmitterType.UNS, transmitterName);
		settings.getAgentTagManager().onAgentRemoved(transmitterName);
		clientsManager.removeTransmitter(actionTrigger, TransmitterType.UNS, transmitterName);
	}
}
