/*
 * Routes files resource events to a FilesResourceMonitor, which is created at initial load or on
 * the first event and dropped on shutdown. Add, update, remove, shutdown and the lazy getter are
 * synchronized on the handler, so creating the monitor and shutting it down cannot interleave. An
 * update unregisters the old name before registering the new resource. getEnumValue turns stored
 * file scan time unit strings back into TimeUnitWrapper constants.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.files.FilesResourceMonitor;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionFilesResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the files resource monitor in step with the files resources: each added or updated
 * resource is set up afresh with its tags and listeners, and a removed one is shut down.
 */
public class TransmissionFilesResourceHandler extends DefaultNamedResourceHandler<TransmissionFilesResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionFilesResourceHandler.class.getName());

	private final TransmissionSettings settings;
	/**
	 * Not final: it stays null until initial load or the first event, and is set back to null on
	 * shutdown so a later event builds a fresh monitor.
	 */
	private FilesResourceMonitor filesResourceMonitor;

	public TransmissionFilesResourceHandler(GatewayContext context, ResourceTypeMeta<TransmissionFilesResource> meta, TransmissionSettings settings) {
		super(context, meta, new TransmissionFilesResource.TransmissionFilesResourceValidator());
		this.settings = settings;
	}

	/**
	 * The monitor registers the handler's resources when it is first built.
	 */
	@Override
	protected void onInitialResources(List<DecodedResource<TransmissionFilesResource>> resources) {
		// The resource list is not passed on here, and the field is set directly rather than
		// through the synchronized getter.
		filesResourceMonitor = FilesResourceMonitor.getInstance(settings, this);
	}

	@Override
	protected synchronized void onResourceAdded(DecodedResource<TransmissionFilesResource> resource) {
		logger.debug("TransmissionFilesResource Added: {}", resource.name());
		getFilesResourceMonitor().register(resource);
	}

	@Override
	protected synchronized void onResourceUpdated(ModifiedResource<TransmissionFilesResource> modifiedResource) {
		DecodedResource<TransmissionFilesResource> resource = modifiedResource.newResource();
		logger.debug("TransmissionFilesResource Updated: {}", resource.name());
		// Unregistering the old name first stops its monitoring before the new resource registers,
		// so a rename never leaves both running.
		if (modifiedResource.oldResource() != null) {
			getFilesResourceMonitor().unregister(modifiedResource.oldResource().name());
		}
		getFilesResourceMonitor().register(resource);
	}

	@Override
	protected void onResourcesUpdated(List<DecodedResource<TransmissionFilesResource>> resources) {
	}

	@Override
	protected synchronized void onResourceRemoved(DecodedResource<TransmissionFilesResource> resource) {
		logger.debug("TransmissionFilesResource Removed: {}", resource.name());
		getFilesResourceMonitor().unregister(resource.name());
	}

	@Override
	public synchronized void shutdown() {
		// The null check covers a handler shut down before any monitor was built. The monitor is
		// stopped before the base handler shuts down.
		if (filesResourceMonitor != null) {
			filesResourceMonitor.shutdown();
			filesResourceMonitor = null;
		}
		super.shutdown();
	}

	/**
	 * The lazy creation covers events that arrive while the field is null, whether before initial
	 * load or after shutdown.
	 */
	private synchronized FilesResourceMonitor getFilesResourceMonitor() {
		if (filesResourceMonitor == null) {
			filesResourceMonitor = FilesResourceMonitor.getInstance(settings, this);
		}
		return filesResourceMonitor;
	}

	@Override
	public TransmissionFilesResource getDefaultResource() throws Exception {
		// Only the tag provider and tag folder get defaults, and the other eleven components are
		// null.
		return new TransmissionFilesResource(TransmissionFilesResource.DFLT_TAG_PROVIDER, TransmissionFilesResource.DFLT_TAG_FOLDER_PATH,
				null, null, null, null, null, null, null, null, null, null, null);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return TransmissionFilesResource.class.getRecordComponents();
	}

	@Override
	public Object getEnumValue(String field, Object value) {
		// The field key matches ignoring case, and valueOf throws IllegalArgumentException for a
		// name that is not a TimeUnitWrapper constant. A null value, or any other field, is logged
		// as an error and yields null.
		if (value != null && TransmissionFilesResource.KEY_FILE_SCAN_RATE_TIME_UNIT.equalsIgnoreCase(field)) {
			return TimeUnitWrapper.valueOf(value.toString());
		}
		logger.error("Error getting Enum value for {} with value {}", field, value);
		return null;
	}
}
