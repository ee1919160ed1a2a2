/*
 * Mirrors certificate file resources into the TransmissionSettings singleton, keyed by resource
 * name, using only its add and remove calls. Initial load adds every resource. An add adds one, an
 * update removes the old name and then adds the new resource, and a removal deletes by name. The
 * batch update callback does nothing, and the default resource has both fields null.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionCertFileResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the settings' certificate file resources, by name, from the certificate file resources;
 * the target servers read their certificates from there when they are next rebuilt.
 */
public class TransmissionCertFileResourceHandler extends DefaultNamedResourceHandler<TransmissionCertFileResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionCertFileResourceHandler.class.getName());

	public TransmissionCertFileResourceHandler(GatewayContext context, ResourceTypeMeta<TransmissionCertFileResource> meta) {
		// The handler gets its own validator instance, with the same rules META registers.
		super(context, meta, new TransmissionCertFileResource.TransmissionCertFileResourceValidator());
	}

	@Override
	protected void onInitialResources(List<DecodedResource<TransmissionCertFileResource>> resources) {
		// Goes through the singleton rather than a settings field, adding each resource under its
		// name in list order.
		resources.forEach(resource -> TransmissionSettings.getInstance().addCertFileResource(resource.name(), resource.config()));
	}

	@Override
	protected void onResourceAdded(DecodedResource<TransmissionCertFileResource> resource) {
		logger.debug("TransmissionCertFileResource Added: {}", resource.name());
		TransmissionSettings.getInstance().addCertFileResource(resource.name(), resource.config());
	}

	@Override
	protected void onResourceUpdated(ModifiedResource<TransmissionCertFileResource> modifiedResource) {
		DecodedResource<TransmissionCertFileResource> resource = modifiedResource.newResource();
		logger.debug("TransmissionCertFileResource Updated: {}", resource.name());
		// Removing the old name first means a renamed file leaves no entry under its former name.
		// When the name is unchanged, the remove and add together replace the entry.
		if (modifiedResource.oldResource() != null) {
			TransmissionSettings.getInstance().removeCertFileResource(modifiedResource.oldResource().name());
		}
		TransmissionSettings.getInstance().addCertFileResource(resource.name(), resource.config());
	}

	/**
	 * Batch updates are ignored, so only the per-resource callbacks change the settings.
	 */
	@Override
	protected void onResourcesUpdated(List<DecodedResource<TransmissionCertFileResource>> resources) {
	}

	@Override
	protected void onResourceRemoved(DecodedResource<TransmissionCertFileResource> resource) {
		logger.debug("TransmissionCertFileResource Removed: {}", resource.name());
		TransmissionSettings.getInstance().removeCertFileResource(resource.name());
	}

	@Override
	public TransmissionCertFileResource getDefaultResource() throws Exception {
		// A new certificate file starts with no file name and no contents.
		return new TransmissionCertFileResource(null, null);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return TransmissionCertFileResource.class.getRecordComponents();
	}
}
