/*
 * Keeps history stores in step with the history store resources, using the ClientsManager taken
 * from settings at construction to build each store. Removal goes through
 * HistoryStore.removeHistoryStore, followed by deleteDatabase for a disk-backed store. init reads
 * getResources, so it needs the handler's resources loaded; it then either creates the default
 * resource or replays each existing one with ActionTrigger.INITIAL. getEnumValue maps stored
 * strings for the store type and partition period back to their enums.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.edge.history.DiskBackedHistoryStore;
import com.valsaria.mqtt.edge.history.HistoryStore;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.history.TransmissionHistoryStoreType;
import com.valsaria.mqtt.transmission.gateway.resource.PartitionPeriodWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionHistoryStoreResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the history stores in step with the history store resources. An added or updated resource
 * builds its store through the clients manager, which also moves the Transmitters using it onto
 * the new store; a removed one is disabled, and a disk-backed one has its database deleted.
 */
public class TransmissionHistoryStoreResourceHandler extends DefaultNamedResourceHandler<TransmissionHistoryStoreResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionHistoryStoreResourceHandler.class.getName());

	private final TransmissionSettings settings;
	private final ClientsManager clientsManager;

	public TransmissionHistoryStoreResourceHandler(GatewayContext context, ResourceTypeMeta<TransmissionHistoryStoreResource> meta, TransmissionSettings settings) {
		super(context, meta, new TransmissionHistoryStoreResource.TransmissionHistoryStoreResourceValidator());
		this.settings = settings;
		// The manager is fetched once and kept in a final field, so this handler keeps using it
		// even if settings later holds a different one.
		this.clientsManager = settings.getClientsManager();
	}

	/**
	 * With no resources, this creates the default in-memory history store. Otherwise a store is
	 * built for each existing resource, so Transmitters started later find theirs.
	 */
	public void init() {
		List<DecodedResource<TransmissionHistoryStoreResource>> historyStores = getResources();
		if (historyStores.isEmpty()) {
			logger.info("No History Store resources exist - Creating default History Store");
			try {
				// get() blocks until the create finishes, so any failure surfaces here and is
				// logged rather than left inside the future.
				create(TransmissionHistoryStoreResource.DFLT_NAME, getDefaultResource()).get();
			} catch (Exception e) {
				logger.error("Error creating default TransmissionHistoryStoreResource", e);
			}
		} else {
			logger.info("{} History Store resource(s) already exist - Not creating default", historyStores.size());
			// Each existing resource takes the same path as an added one, but with the INITIAL
			// trigger.
			historyStores.forEach(resource -> clientsManager.updateHistoryStore(resource, ActionTrigger.INITIAL));
		}
	}

	@Override
	protected void onResourceAdded(DecodedResource<TransmissionHistoryStoreResource> resource) {
		logger.debug("TransmissionHistoryStoreResource Added: {}", resource.name());
		clientsManager.updateHistoryStore(resource, ActionTrigger.RECORD_CREATED);
	}

	@Override
	protected void onResourceUpdated(ModifiedResource<TransmissionHistoryStoreResource> modifiedResource) {
		DecodedResource<TransmissionHistoryStoreResource> resource = modifiedResource.newResource();
		logger.debug("TransmissionHistoryStoreResource Updated: {}", resource.name());
		// Only the new resource is passed, tagged RECORD_UPDATED, along the same path used for
		// adds.
		clientsManager.updateHistoryStore(resource, ActionTrigger.RECORD_UPDATED);
	}

	@Override
	protected void onResourcesUpdated(List<DecodedResource<TransmissionHistoryStoreResource>> resources) {
	}

	@Override
	protected void onResourceRemoved(DecodedResource<TransmissionHistoryStoreResource> resource) {
		logger.debug("TransmissionHistoryStoreResource Removed: {}", resource.name());
		// The store is looked up before removeHistoryStore so its instance is still at hand for
		// deleting the database after it leaves settings.
		Optional<IHistoryStore> historyStore = settings.getHistoryStore(resource.name());
		HistoryStore.removeHistoryStore(settings, resource.name());
		// Only a DiskBackedHistoryStore has a database to delete. An in-memory store, or no store
		// under this name, ends with the removal above.
		historyStore.filter(DiskBackedHistoryStore.class::isInstance)
				.ifPresent(store -> ((DiskBackedHistoryStore) store).deleteDatabase());
	}

	@Override
	public TransmissionHistoryStoreResource getDefaultResource() throws Exception {
		// Only the store type and the rolling history buffer flag get defaults, and the other
		// thirteen components are null.
		return new TransmissionHistoryStoreResource(TransmissionHistoryStoreResource.DFLT_HISTORY_STORE_TYPE,
				null, null, null, null, null, null, null, null, null, null,
				TransmissionHistoryStoreResource.DFLT_ROLLING_HISTORY_BUFFER_ENABLED, null, null, null);
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return TransmissionHistoryStoreResource.class.getRecordComponents();
	}

	@Override
	public Object getEnumValue(String field, Object value) {
		// Both field keys match ignoring case, and valueOf throws IllegalArgumentException for an
		// unknown constant name. A null value, or any other field, is logged as an error and
		// yields null.
		if (value != null) {
			if (TransmissionHistoryStoreResource.KEY_TRANSMISSION_HISTORY_STORE_TYPE.equalsIgnoreCase(field)) {
				return TransmissionHistoryStoreType.valueOf(value.toString());
			} else if (TransmissionHistoryStoreResource.KEY_PARTITION_PERIOD.equalsIgnoreCase(field)) {
				return PartitionPeriodWrapper.valueOf(value.toString());
			}
		}
		logger.error("Error getting Enum value for {} with value {}", field, value);
		return null;
	}
}
