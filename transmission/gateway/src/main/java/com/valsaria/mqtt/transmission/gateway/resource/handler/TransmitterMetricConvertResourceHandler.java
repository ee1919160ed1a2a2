package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each Transmitter's metric name conversions in step with the metric convert resources. A
 * change rebuilds the conversions of the Transmitter it belongs to and restarts that Transmitter,
 * which reads its conversions when it is built.
 */
public class TransmitterMetricConvertResourceHandler extends DefaultNamedResourceHandler<TransmitterMetricConvertResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmitterMetricConvertResourceHandler.class.getName());

	private final TransmissionSettings settings;
	private final ClientsManager clientsManager;

	public TransmitterMetricConvertResourceHandler(GatewayContext context, ResourceTypeMeta<TransmitterMetricConvertResource> meta, TransmissionSettings settings) {
		super(context, meta, new TransmitterMetricConvertResource.TransmitterMetricConvertResourceValidator());
		this.settings = settings;
		this.clientsManager = settings.getClientsManager();
	}

	/**
	 * Runs before the Transmitters are started, so each of them is built with its conversions.
	 */
	@Override
	protected void onInitialResources(List<DecodedResource<TransmitterMetricConvertResource>> resources) {
		// Conversions are only recorded here, keyed by Transmitter name and resource name. Nothing
		// is restarted.
		resources.forEach(resource -> settings.addTransmitterMetricConversion(resource.config().transmitter(), resource.name(), resource.config()));
	}

	@Override
	protected synchronized void onResourceAdded(DecodedResource<TransmitterMetricConvertResource> resource) {
		logger.debug("TransmitterMetricConvertResource Added: {}", resource.name());
		refreshTransmitter(resource.config().transmitter());
	}

	/**
	 * The Transmitter the conversion belonged to is looked up before the rebuild, so a conversion
	 * moved to another Transmitter refreshes both.
	 */
	@Override
	protected synchronized void onResourceUpdated(ModifiedResource<TransmitterMetricConvertResource> modifiedResource) {
		DecodedResource<TransmitterMetricConvertResource> resource = modifiedResource.newResource();
		logger.debug("TransmitterMetricConvertResource Updated: {}", resource.name());
		String previousTransmitter = settings.getTransmitterNameForConvertResource(resource.name());
		// A null previous name means no conversion was tracked under this resource name, so only
		// the new Transmitter is refreshed. An unchanged name is refreshed once.
		if (previousTransmitter != null && !previousTransmitter.equals(resource.config().transmitter())) {
			refreshTransmitter(previousTransmitter);
		}
		refreshTransmitter(resource.config().transmitter());
	}

	@Override
	protected void onResourcesUpdated(List<DecodedResource<TransmitterMetricConvertResource>> resources) {
	}

	@Override
	protected synchronized void onResourceRemoved(DecodedResource<TransmitterMetricConvertResource> resource) {
		logger.debug("TransmitterMetricConvertResource Removed: {}", resource.name());
		String transmitterName = settings.getTransmitterNameForConvertResource(resource.name());
		// The name tracked in settings is preferred. The removed resource's own transmitter field
		// is used only when settings has none.
		refreshTransmitter(transmitterName != null ? transmitterName : resource.config().transmitter());
	}

	@Override
	public TransmitterMetricConvertResource getDefaultResource() throws Exception {
		return new TransmitterMetricConvertResource(null, 0, null, null, TransmitterMetricConvertResource.DEFAULT_REGEX);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return TransmitterMetricConvertResource.class.getRecordComponents();
	}

	/**
	 * Rebuilds the conversions from the resources, then re-adds the Transmitter of that name (if
	 * it is a configured Sparkplug Transmitter) so it runs with them.
	 */
	private void refreshTransmitter(String transmitterName) {
		// A conversion with no transmitter name refreshes nothing.
		if (transmitterName == null) {
			return;
		}
		// Conversions are rebuilt before the restart, because the Transmitter reads them when it
		// is built.
		settings.refreshTransmitterMetricConvertRecordsForTransmitter(transmitterName);
		TransmitterResourceHandler transmitterResourceHandler = settings.getTransmitterResourceHandler();
		// With no Transmitter handler set, only the conversions are rebuilt and no Transmitter
		// restarts.
		if (transmitterResourceHandler != null) {
			// A name with no Transmitter resource gets its conversions rebuilt, but nothing
			// restarts.
			transmitterResourceHandler.findResource(transmitterName).ifPresent(transmitter -> {
				logger.debug("Restarting Transmitter '{}' with its new metric conversions", transmitterName);
				// The teardown order matches a Transmitter update: clear the refresh flag, remove
				// the agent tags, remove the Transmitter, then add it back.
				clientsManager.clearTransmitterRefreshRequired(TransmitterType.SPARKPLUG_B, transmitterName);
				settings.getAgentTagManager().onAgentRemoved(transmitterName);
				clientsManager.removeTransmitter(ActionTrigger.RECORD_UPDATED, TransmitterType.SPARKPLUG_B, transmitterName);
				clientsManager.addSparkplugTransmitter(transmitter, ActionTrigger.RECORD_UPDATED);
			});
		}
	}
}
