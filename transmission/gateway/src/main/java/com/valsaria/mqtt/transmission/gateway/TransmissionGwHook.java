/*
 * Wires the MQTT Transmission module into the gateway lifecycle and exposes its HTTP, script and
 * RPC entry points. setup builds the shared TransmissionSettings singleton, the server and client
 * managers, the redundancy listener, the web pages and the resource types. startup, which needs
 * setup's context in settings, registers the record listener and tag provider, then creates one
 * handler per resource type, stores each in settings and starts them in a fixed order before
 * applying the general resource and the license. License changes, at startup and later, start or
 * stop transmitters through ClientsManager. shutdown unwinds listeners, history stores, handlers,
 * agents and the tag provider in turn.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.record.RecordService;
import com.valsaria.common.util.OsUtils;
import com.valsaria.mqtt.common.gateway.CirrusRedundancyStateListener;
import com.valsaria.mqtt.common.gateway.CommonGwHook;
import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.common.gateway.LicenseStateCallback;
import com.valsaria.mqtt.common.gateway.LicenseStateUtils;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.eventstream.EventStreamUtils;
import com.valsaria.mqtt.common.gateway.record.migration.DefaultNamedRecordMigrationStrategy;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.HistoryStore;
import com.valsaria.mqtt.transmission.gateway.eventstream.EventStreamHandlerRegistry;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionCertFileRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionFilesRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionGeneralRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionHistoryStoreRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterMetricConvertRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.valsaria.mqtt.transmission.gateway.record.UnsTransmitterRecord;
import com.valsaria.mqtt.transmission.gateway.record.listener.TransmissionRecordListener;
import com.valsaria.mqtt.transmission.gateway.record.migration.RecordGeneratorRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmissionCertFileRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmissionFilesRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmissionGeneralRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmissionHistoryStoreRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmissionServerRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmissionServerSetRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.record.migration.TransmitterRecordEncodingDelegate;
import com.valsaria.mqtt.transmission.gateway.resource.RecordGeneratorResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionCertFileResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionFilesResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionGeneralResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionHistoryStoreResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.UnsTransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.handler.RecordGeneratorResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionCertFileResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionFilesResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionGeneralResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionHistoryStoreResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterMetricConvertResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.UnsTransmitterResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.util.TransmissionResourceUtils;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.licensing.LicenseRestriction;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.config.ConfigurationManager;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ExtensionPoint;
import com.inductiveautomation.ignition.gateway.config.JsonResourceCodec;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.inductiveautomation.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.inductiveautomation.ignition.gateway.config.migration.SingletonRecordMigrationStrategy;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.PermissionType;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.inductiveautomation.ignition.gateway.rpc.GatewayRpcImplementation;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.inductiveautomation.ignition.gateway.web.systemjs.SystemJsModule;

import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway hook for the module; nearly all runtime state lives in the TransmissionSettings
 * singleton, and this class mostly holds references needed to tear it down again.
 */
public class TransmissionGwHook extends CommonGwHook
{
	private static final Logger logger = LoggerFactory.getLogger(TransmissionGwHook.class.getName());
	
	/**
	 * Used as the id of the SystemJsModule that serves both UI pages.
	 */
	public static final String MODULE_ID = "com.valsaria.mqtt.transmission.gateway";
	public static final String SPARKPLUG_NAMESPACE = "spBv1.0";
	public static final String BED_NAMESPACE = "RBE";
	/**
	 * One name shared by the managed tag provider, the redundancy listener and getTagProviderName.
	 */
	public static final String PROVIDER_NAME = "MQTT Transmission";
	/**
	 * Root tag prefix handed to both the redundancy listener and the TransmitterTagManager, so
	 * both write under the same info branch.
	 */
	public static final String TRANSMISSION_INFO_ROOT_TAG_PREFIX = "Transmission Info";
	/**
	 * Root tag prefix for control tags, passed only to the TransmitterTagManager.
	 */
	public static final String TRANSMISSION_CONTROL_ROOT_TAG_PREFIX = "Transmission Control";
	/**
	 * Path token passed to the TransmitterTagManager for the transmitters branch of the tag tree.
	 */
	public static final String TRANSMITTERS_TAG_PATH_TOKEN = "Transmitters";

	/**
	 * Module ids given to registerListener in startup; the TransmissionRecordListener only hears
	 * from the providers listed here.
	 */
	private static final String[] RECORD_PROVIDERS = {
			"com.valsaria.emersonroc",
			"com.valsaria.efm.abbtotalflow",
			"com.valsaria.test.module.gateway"
			// Add here any other record providers (modules) that you wish to include in the record listener
	};
	/**
	 * Kept so shutdown can remove the same instance from the redundancy manager; stays null if
	 * setup failed before creating it.
	 */
	private RedundancyStateListener redundancyStateListener;
	/**
	 * The singleton instance, also reached through TransmissionSettings.getInstance() elsewhere;
	 * managers and handlers find each other through its setters and getters.
	 */
	private TransmissionSettings settings;
	private TargetServersManager serversManager;
	private ClientsManager clientsManager;
	private TransmissionRPCHandler rpcHandler;
	private ConfigurationManager configManager;
	/**
	 * Shared with ClientsManager at construction, so it sees each license update made in startup
	 * and notifyLicenseStateChanged.
	 */
	private final LicenseStateAccessor licenseStateAccessor = new LicenseStateAccessor();
	/**
	 * Id returned by registerListener in startup, needed by shutdown to unregister the same
	 * listener.
	 */
	private UUID recordListenerId;
	private RecordService recordService;
	
	public TransmissionGwHook() {}

	/**
	 * Failures are caught and only logged, so an exception part way leaves later fields null and
	 * later registrations undone; startup still runs afterwards.
	 */
	@Override
	public void setup(GatewayContext context) {
		try
		{
			settings = TransmissionSettings.getInstance();
			// The context must be in settings first: startup and shutdown read it back from there
			// rather than from a field.
			settings.setContext(context);
			settings.setServerSetsManager(new MTServerSetsManager(context));
			configManager = context.getConfigurationManager();
			  
			// Each manager is stored in settings right after it is built, so objects built later,
			// and the resource handlers in startup, can reach it through settings.
			serversManager = new TargetServersManager(settings);
			settings.setTargetServersManager(serversManager);
			  
			clientsManager = new ClientsManager(context, settings, licenseStateAccessor);
			settings.setClientsManager(clientsManager);
			  
			// This handler is shared by the script module and the RPC implementation registered
			// later.
			rpcHandler = new TransmissionRPCHandler(context, clientsManager, settings);
			  
			RedundancyManager redundancyManager = context.getRedundancyManager();
			// The listener is seeded with the current activity level so it starts from the
			// gateway's actual redundancy state.
			ActivityLevel currentActivityLevel = redundancyManager.getCurrentState().getActivityLevel();
			redundancyStateListener = new CirrusRedundancyStateListener(context, PROVIDER_NAME, clientsManager, settings, TRANSMISSION_INFO_ROOT_TAG_PREFIX, currentActivityLevel);
			context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);
			// Only the Active level marks the module active; for example a backup node at any
			// other level starts with active set to false.
			settings.setActive(redundancyManager.getCurrentState().getActivityLevel().equals(ActivityLevel.Active));
			
			logger.debug("Transmission setup");
			// An empty array is passed, so no persistent record tables are named here.
			context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[0]);


			// Both pages mount the same script bundle, told apart only by path and component name.
			SystemJsModule jsModule = new SystemJsModule(MODULE_ID,
                    "/res/mqtt-transmission/transmissionModule.js");
            // Register the Settings and History Store pages
            context.getWebResourceManager().getNavigationModel().getConnections()
                .addCategory("transmissionui", cat -> cat.label("MQTT Transmission")
                .addPage("Settings", page -> page.position(10)
                    .mount("/mqtt-transmission", "MQTTTransmission", jsModule))
                .addPage("History Store", page -> page.position(20)
                    .mount("/mqtt-transmission-history", "HistoryStores", jsModule))
            );

			// Handlers are only registered when the event stream module is present; shutdown
			// checks the same condition before unregistering.
			if (EventStreamUtils.eventStreamLoaded(context)) {
	          EventStreamHandlerRegistry.registerHandlers(context);
	        } 

            // Add module specific string resources to the bundle
            // So that translations can happen for us in different languages
            BundleUtil.get().addBundle("MQTTTransmission", getClass(), "MQTTTransmission");
	
            // Register the Config Objects with the Config Service
            configManager.getResourceTypeMetaRegistry().register(TransmissionFilesResource.META);
            // Each META registered in setup gets a matching handler built in startup, ten in all,
            // with the general resource handled last.
            configManager.getResourceTypeMetaRegistry().register(TransmissionServerResource.META);
            configManager.getResourceTypeMetaRegistry().register(TransmissionServerSetResource.META);
            configManager.getResourceTypeMetaRegistry().register(TransmissionHistoryStoreResource.META);
            configManager.getResourceTypeMetaRegistry().register(TransmitterResource.META);
            configManager.getResourceTypeMetaRegistry().register(UnsTransmitterResource.META);
            configManager.getResourceTypeMetaRegistry().register(RecordGeneratorResource.META);
            configManager.getResourceTypeMetaRegistry().register(TransmissionCertFileResource.META);
            configManager.getResourceTypeMetaRegistry().register(TransmitterMetricConvertResource.META);
            configManager.getResourceTypeMetaRegistry().register(TransmissionGeneralResource.META);
        } catch (Exception e) {
            // Logged only; the hook goes on to startup even if setup failed.
            logger.error("Error setting up MQTTTransmission module", e);
        }
	}

	/**
	 * The license is stored before anything else so ClientsManager sees it before any agent can
	 * start; the context comes from settings, so setup must have run.
	 */
	@Override
    public void startup(LicenseState licenseState) {
        licenseStateAccessor.setLicenseState(licenseState);
        GatewayContext context = settings.getContext();

        try {
        	// The record service listener is registered before the tag provider and handlers
        	// exist, so records may reach TransmissionRecordListener early.
        	recordService = RecordService.getService(context);
        	recordListenerId = recordService.registerListener(new TransmissionRecordListener(settings), RECORD_PROVIDERS);
                
            // Inner try: a tag provider failure is logged but the rest of startup still runs.
            try {
            	logger.debug("Starting the MQTT Transmission TagProvider");
                // Get or create the managed tag provider
                ManagedTagProviderConfiguration configuration = ManagedTagProviderConfiguration
                        .builder(PROVIDER_NAME)
                        .allowTagDeletion(true)
                        .allowTagCustomization(true)
                        .persistTags(false)
                        .setAttribute(512, false)
                        .setAttribute(128, false)
                        .setAttribute(64, true)
                        .build();

                ManagedTagProvider managedTagProvider = TagUtils.getOrCreateManagedTagProvider(context.getTagManager(),
                        configuration);
                TransmissionSettings.initTagProvider(managedTagProvider, PROVIDER_NAME);

                // The tag manager gets the same info prefix as the redundancy listener plus the
                // control prefix and transmitters token.
                settings.setAgentTagManager(new TransmitterTagManager(context, managedTagProvider, PROVIDER_NAME, clientsManager, 
                        TRANSMISSION_INFO_ROOT_TAG_PREFIX, TRANSMISSION_CONTROL_ROOT_TAG_PREFIX, TRANSMITTERS_TAG_PATH_TOKEN));

            } catch (Exception e) {
                logger.error("Error starting up tag provider", e);
            }
            // Runs outside the inner try, so it relies on setAgentTagManager above having
            // succeeded; a failure here falls to the outer catch and skips all later steps.
            settings.getAgentTagManager().initTags(settings.getModuleId());
            
            // Startup the Config Objects
            TransmissionFilesResourceHandler transmissionFilesResourceHandler = new TransmissionFilesResourceHandler(context, TransmissionFilesResource.META, settings);
            // Every handler is built and stored in settings before any is started, so during
            // startup each can reach the others through settings whatever the start order.
            settings.setFilesResourceHandler(transmissionFilesResourceHandler);
            
            TransmissionServerSetResourceHandler serverSetResourceHandler = new TransmissionServerSetResourceHandler(context, TransmissionServerSetResource.META, settings);
            settings.setServerSetResourceHandler(serverSetResourceHandler);
            
            TransmissionServerResourceHandler serverResourceHandler = new TransmissionServerResourceHandler(context, TransmissionServerResource.META, settings);
            settings.setServerResourceHandler(serverResourceHandler);
            
            TransmissionHistoryStoreResourceHandler historyStoreResourceHandler = new TransmissionHistoryStoreResourceHandler(context, TransmissionHistoryStoreResource.META, settings);
            settings.setHistoryStoreResourceHandler(historyStoreResourceHandler);

            TransmitterMetricConvertResourceHandler metricConvertResourceHandler = new TransmitterMetricConvertResourceHandler(context, TransmitterMetricConvertResource.META, settings);
            settings.setMetricConvertResourceHandler(metricConvertResourceHandler);
            
            TransmitterResourceHandler transmitterResourceHandler = new TransmitterResourceHandler(context, TransmitterResource.META, settings);
            settings.setTransmitterResourceHandler(transmitterResourceHandler);
            
            UnsTransmitterResourceHandler unsTransmitterResourceHandler = new UnsTransmitterResourceHandler(context, UnsTransmitterResource.META, settings);
            settings.setUnsTransmitterResourceHandler(unsTransmitterResourceHandler);
            
            RecordGeneratorResourceHandler generatorResourceHandler = new RecordGeneratorResourceHandler(context, RecordGeneratorResource.META, settings);
            settings.setRecordGeneratorResourceHandler(generatorResourceHandler);
            
            // The cert file handler is the only one built without settings.
            TransmissionCertFileResourceHandler certFileResourceHandler = new TransmissionCertFileResourceHandler(context, TransmissionCertFileResource.META);
            settings.setCertFileResourceHandler(certFileResourceHandler);
            
            logger.debug("Starting TransmissionFilesResourceHandler");
            // Start order: files, server sets, servers, history stores, metric converts,
            // transmitters, UNS transmitters, record generators, cert files. Server sets start
            // before servers, and transmitters after servers, history stores and metric converts.
            transmissionFilesResourceHandler.startup();
            
            logger.debug("Starting TransmissionServerSetResourceHandler");
            // Server sets, servers, history stores and transmitters get init() after startup();
            // the other handlers only get startup().
            serverSetResourceHandler.startup();
            serverSetResourceHandler.init();
            
            logger.debug("Starting TransmissionServerResourceHandler");
            serverResourceHandler.startup();
            serverResourceHandler.init();
            
            logger.debug("Starting TransmissionHistoryStoreResourceHandler");
            historyStoreResourceHandler.startup();
            historyStoreResourceHandler.init();

            logger.debug("Starting TransmitterMetricConvertResourceHandler");
            metricConvertResourceHandler.startup();
            
            logger.debug("Starting TransmitterResourceHandler");
            transmitterResourceHandler.startup();
            transmitterResourceHandler.init();

            logger.debug("Starting UnsTransmitterResourceHandler");
            unsTransmitterResourceHandler.startup();

            logger.debug("Starting RecordGeneratorResourceHandler");
            generatorResourceHandler.startup();

            logger.debug("Starting TransmissionCertFileResourceHandler");
            certFileResourceHandler.startup();

            // Start up the General Resource Handler and initialize the settings based on that
            TransmissionGeneralResourceHandler generalResourceHandler = new TransmissionGeneralResourceHandler(settings, clientsManager, context, TransmissionGeneralResource.META);
			// Built last of all handlers and, unlike the others, given the ClientsManager.
			settings.setGeneralResourceHandler(generalResourceHandler);
			logger.info("Starting TransmissionGeneralResourceHandler");
			// Logged at info level, unlike the other handler starts, which log at debug.
			generalResourceHandler.startup();

			// A null resource leaves enabled, the audit profile and the redundancy delay at
			// whatever settings already held.
			TransmissionGeneralResource generalResource = (TransmissionGeneralResource) generalResourceHandler.getResource();
			if(generalResource != null) {
				// The enabled flag is read from the general resource only once here.
				settings.setEnabled(generalResource.enableTransmission());

				// Each path ends with an audit profile set: the looked-up profile when the name
				// resolves, otherwise null, including when the lookup throws.
				try {
					if(generalResource.auditProfile() != null) {
						AuditProfile auditProfile = context.getAuditManager().getProfile(generalResource.auditProfile());
						if (auditProfile != null) {
							logger.debug("Setting AuditProfile: {}", auditProfile);
							settings.setAuditProfile(auditProfile);
						} else {
							logger.debug("No AuditProfile with Name={}", generalResource.auditProfile());
							settings.setAuditProfile(null);
						}
					} else {
						logger.debug("No AuditProfileRecord");
						settings.setAuditProfile(null);
					}
				} catch (Exception e) {
					logger.error("Failed to set the auditProfile", e);
					settings.setAuditProfile(null);
				}

				// Pull in the GlobalConfig
	      		settings.setRedundancyTransitionActiveDelay(generalResource.redundancyTransitionActiveDelay());
			}

			// Called only after all handlers have loaded their resources, so the server list is
			// built from the stored configuration.
			serversManager.updateTargetServers();

			// Make sure the bundle is available
            if (!BundleUtil.get().isKeyPresent("MQTTTransmission")) {
				// setup adds this bundle and shutdown's finally removes it, so it is added again
				// here only when the key is missing.
				logger.info("Adding MQTT Transmission bundle");
				BundleUtil.get().addBundle("MQTTTransmission", getClass(), "MQTTTransmission");
			}

			// Let the handler know that startup is complete
			generalResourceHandler.setTransmissionStartupComplete(true);

			// Check if the BED capability is enabled.
			// Then set the Transmitter specific BED enabled settings
			handleStateChange(licenseState, null);

        } catch (Exception ex) {
            // An exception anywhere above skips every remaining step, including marking startup
            // complete and the license handling, so no transmitters are started from here.
            logger.error("Error during startup", ex);           
        }
    }   
    
    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }
    
    /* 
	 *  If the license was updated, a new license was installed or the existing was removed
	 *  See if we need to stop or start any Agents
	 */
	private void handleStateChange(LicenseState newLicenseState, LicenseState oldLicenseState) {
		// Called from startup with a null old state and from notifyLicenseStateChanged with the
		// previous one; a null new state only stops transmitters.
		if(newLicenseState != null) {
			// Each level of the license is checked for null, and an empty detail list skips the
			// scan.
			if(newLicenseState.getModuleLicense() != null && (newLicenseState.getModuleLicense().getLicenseDetails() != null) && !newLicenseState.getModuleLicense().getLicenseDetails().isEmpty()) {
				for(LicenseRestriction licenseRestriction : newLicenseState.getModuleLicense().getLicenseDetails()) {
					// Only the exact name "bed_enabled" with the value "true" counts; this method
					// only ever sets the flag to true, so a missing or false restriction leaves
					// any earlier value in place.
					if(licenseRestriction.getRestrictionName().equals("bed_enabled") && licenseRestriction.getRestrictionValue().equals("true")) {
						logger.trace("License has BED enabled");
						settings.setBedEnabled(true);
						// The flag is also set statically on TransmitterRecord, separate from the
						// settings flag.
						TransmitterRecord.setBedEnabled(true);
					}
				}
			}

			// LicenseStateUtils compares the new and old states and invokes one of these
			// callbacks; each maps to a start or stop with its own ActionTrigger.
			LicenseStateUtils.handleStateChange(newLicenseState, oldLicenseState, new LicenseStateCallback() {
				@Override
				public void licenseStateActivated() {
					// Stops before starting, so agents running under the previous state are
					// restarted, both with the LICENSE_ACTIVATED trigger.
					stopTransmitters(ActionTrigger.LICENSE_ACTIVATED);
					startTransmitters(ActionTrigger.LICENSE_ACTIVATED);
				}

				// Moving from trial to full license leaves running agents as they are.
				@Override
				public void licenseStateActiveTrialToActive() {
					// Nothing is needed here
				}

				@Override
				public void licenseStateTrialActive() {
					// Only starts; nothing is stopped first on entering a trial.
					startTransmitters(ActionTrigger.LICENSE_TRIAL_ACTIVATED);
				}

				@Override
				public void licenseStateTrialExpired() {
					// An expired trial stops agents but does not start them again.
					stopTransmitters(ActionTrigger.LICENSE_TRIAL_EXPIRED);
				}

				@Override
				public void licenseStateInvalid() {
					// An invalid license stops agents with its own trigger.
					stopTransmitters(ActionTrigger.LICENSE_INVALID);
				}
			});
		} else {
			logger.debug("License is null");
			stopTransmitters(ActionTrigger.LICENSE_NULL);
		}
	}

	/**
	 * Thin wrappers so every start and stop goes through ClientsManager with a trigger saying why.
	 */
	private void stopTransmitters(ActionTrigger actionTrigger) {
		logger.info("Stopping Transmitters");
		clientsManager.stopAgents(actionTrigger);
	}

	/**
	 * Public, unlike stopTransmitters.
	 */
	public void startTransmitters(ActionTrigger actionTrigger) {
		logger.info("Starting Transmitters");
		clientsManager.startAgents(actionTrigger);
	}
	
	/**
	 * Teardown order: record listener, history stores, record generator and files handlers, event
	 * stream handlers, agents, redundancy listener, tag manager, tag provider, then agents again.
	 * Any exception ends the sequence early, but the finally block still removes the bundle.
	 */
	public void shutdown() {
		// The provider and context are read before the try so they are available to each step.
		ManagedTagProvider provider = settings.getManagedTagProvider();
		GatewayContext context = settings.getContext();
		logger.info("Transmission shutdown");
		try {
			// The record listener is only unregistered when setup stored a context.
			if(context != null) {
				recordService.unregisterListener(recordListenerId);
				recordService.shutdown();
			}
			logger.debug("Getting the History Store Resources and removing them from the map");
			// Each history store is removed by name from the registry kept in the settings
			// singleton; a resource without a name is skipped.
			List<DecodedResource<TransmissionHistoryStoreResource>> resources = settings.getHistoryStoreResourceHandler().getResources();
			for(DecodedResource<TransmissionHistoryStoreResource> resource : resources) {
				logger.debug("Removing History Store ({})", resource.name());
				if(resource.name() != null)
					HistoryStore.removeHistoryStore(TransmissionSettings.getInstance(), resource.name());
			}
			// Call the shutdown on the handlers
			RecordGeneratorResourceHandler recordsResourceHandler = settings.getRecordGeneratorResourceHandler();
			// Only the record generator and files handlers get an explicit shutdown here; the
			// other handlers are not told directly.
			if(recordsResourceHandler != null) {
				recordsResourceHandler.shutdownHandler();
			}
			
			TransmissionFilesResourceHandler transmissionFilesResourceHandler = settings.getFilesResourceHandler();
			if(transmissionFilesResourceHandler != null) {
				transmissionFilesResourceHandler.shutdown();
			}

        	// Mirrors the check in setup, so handlers are only unregistered when the event stream
        	// module is loaded.
        	if (EventStreamUtils.eventStreamLoaded(context)) {
				EventStreamHandlerRegistry.unregisterHandlers(context);
			} 
			
			// Agents are stopped with the IGNITION trigger before the redundancy listener and tag
			// provider are torn down.
			if(clientsManager != null) {
				clientsManager.stopAgents(ActionTrigger.IGNITION);
			}

			if(redundancyStateListener != null) {
				// Removes the exact instance added in setup.
				context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
			}
			
			settings.getAgentTagManager().shutdown();
        	// Clearing the tag manager lets the next startup install a new one in its place.
        	settings.setAgentTagManager(null);
        	
        	if(provider != null) {
        		// The provider was read from settings at the top of this method.
        		provider.shutdown(true);
        		provider = null;
			}

			// Agents are stopped once more, after the tag provider shutdown, with the same
			// trigger.
			if(clientsManager != null) {
				clientsManager.stopAgents(ActionTrigger.IGNITION);
			}
		} catch(Exception e) {
			logger.error("Error stopping MQTTTransmission module", e);
		} finally {
			// Runs even when a step above throws, so the bundle added in setup and startup is
			// always removed.
			BundleUtil.get().removeBundle("MQTTTransmission");
		}
	}
    
    // Register the Record Migration Strategies mapping each legacy record to its TransmissionXXXResource
    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // One Gson instance, built with JsonResourceCodec, is shared by every named strategy
        // below.
        Gson gson = JsonResourceCodec.buildGson(null);

        // The general record maps to a single resource through the singleton strategy keyed by Id;
        // each other record maps to one named resource per row keyed by Name. A Description column
        // is passed only for server sets and cert files, and an Enabled column only for history
        // stores, files, transmitters and UNS transmitters. Metric convert and record generator
        // use the constructor that also takes the Id column, and metric convert and UNS use
        // default encoding delegates rather than module-specific ones.
        return List.of(new SingletonRecordMigrationStrategy(TransmissionGeneralRecord.META, TransmissionGeneralRecord.Id, TransmissionGeneralResource.RESOURCE_TYPE, TransmissionGeneralRecordEncodingDelegate.create()),
                new DefaultNamedRecordMigrationStrategy(TransmissionServerSetRecord.META, TransmissionServerSetRecord.Name, TransmissionServerSetRecord.Description,
                		null, TransmissionServerSetResource.RESOURCE_TYPE, TransmissionServerSetRecordEncodingDelegate.create(), TransmissionServerSetResource.class,
                		gson, new TransmissionServerSetResource.TransmissionServerSetResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(TransmissionCertFileRecord.META, TransmissionCertFileRecord.Name, TransmissionCertFileRecord.Description,
                		null, TransmissionCertFileResource.RESOURCE_TYPE, TransmissionCertFileRecordEncodingDelegate.create(), TransmissionCertFileResource.class,
                		gson, new TransmissionCertFileResource.TransmissionCertFileResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(TransmissionServerRecord.META, TransmissionServerRecord.Name, null,
                        null, TransmissionServerResource.RESOURCE_TYPE, TransmissionServerRecordEncodingDelegate.create(), TransmissionServerResource.class,
                        gson, new TransmissionServerResource.TransmissionServerResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(TransmissionHistoryStoreRecord.META, TransmissionHistoryStoreRecord.Name, null,
                		TransmissionHistoryStoreRecord.Enabled, TransmissionHistoryStoreResource.RESOURCE_TYPE, TransmissionHistoryStoreRecordEncodingDelegate.create(), TransmissionHistoryStoreResource.class,
						gson, new TransmissionHistoryStoreResource.TransmissionHistoryStoreResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(TransmissionFilesRecord.META, TransmissionFilesRecord.Name, null,
                		TransmissionFilesRecord.Enabled, TransmissionFilesResource.RESOURCE_TYPE, TransmissionFilesRecordEncodingDelegate.create(), TransmissionFilesResource.class,
						gson, new TransmissionFilesResource.TransmissionFilesResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(TransmitterRecord.META, TransmitterRecord.Name, null,
						TransmitterRecord.Enabled, TransmitterResource.RESOURCE_TYPE, TransmitterRecordEncodingDelegate.create(), TransmitterResource.class,
						gson, new TransmitterResource.TransmitterResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(TransmitterMetricConvertRecord.Id, TransmitterMetricConvertRecord.META, TransmitterMetricConvertRecord.Name, null,
                		null, TransmitterMetricConvertResource.RESOURCE_TYPE, DefaultRecordEncodingDelegate.newBuilder().build(), TransmitterMetricConvertResource.class,
						gson, new TransmitterMetricConvertResource.TransmitterMetricConvertResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(RecordGeneratorRecord.Id, RecordGeneratorRecord.META, RecordGeneratorRecord.Name, null,
						null, RecordGeneratorResource.RESOURCE_TYPE, RecordGeneratorRecordEncodingDelegate.create(), RecordGeneratorResource.class,
						gson, new RecordGeneratorResource.RecordGeneratorResourceValidator()),
                new DefaultNamedRecordMigrationStrategy(UnsTransmitterRecord.META, UnsTransmitterRecord.Name, null,
		                UnsTransmitterRecord.Enabled, UnsTransmitterResource.RESOURCE_TYPE, new DefaultRecordEncodingDelegate(), UnsTransmitterResource.class,
		                gson, new UnsTransmitterResource.UnsTransmitterResourceValidator())
                );
    }

    @Override
    public List<? extends ExtensionPoint<?>> getExtensionPoints() {
        return super.getExtensionPoints();
    }

	/**
	 * Reads through the singleton rather than a field, so it returns whatever provider settings
	 * holds at the time.
	 */
	public ManagedTagProvider getTagProvider() {
		return TransmissionSettings.getInstance().getManagedTagProvider();
	}

	public String getTagProviderName() {
		return PROVIDER_NAME;
	}

	/**
	 * The old state must be read before the accessor is overwritten, or both arguments to
	 * handleStateChange would be the new state.
	 */
	@Override
	public void notifyLicenseStateChanged(LicenseState newLicenseState) {
		LicenseState oldLicenseState = licenseStateAccessor.getLicenseState();

		logger.info("New license state: '{}' - old state: {}", newLicenseState, oldLicenseState);
		licenseStateAccessor.setLicenseState(newLicenseState);

		handleStateChange(newLicenseState, oldLicenseState);
	}

	@Override
	public void initializeScriptManager(ScriptManager manager) {
        // The module is built with rpcHandler from setup, so setup must have created it first.
        super.initializeScriptManager(manager);
        manager.addScriptModule("system.valsaria.transmission",
            new TransmissionGatewayScriptModule(rpcHandler),
            new PropertiesFileDocProvider());
    }

	@Override
	public Optional<GatewayRpcImplementation> getRpcImplementation() {
		// Script calls and RPC calls share the same rpcHandler instance.
		return Optional.of(GatewayRpcImplementation.of(ProtoRpcSerializer.newBuilder().build(),
                new TransmissionFunctionsImpl(rpcHandler)));
	}

	@Override
	public Optional<String> getMountedResourceFolder() {
		// Static files are served from the folder named "mounted".
		return Optional.of("mounted");
	}

	@Override
	public void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
		// Requests are only logged; nothing is written to the response here.
		logger.debug("Resource request for path: {}", resourcePath);
	}
    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Every route below is mounted relative to this module's route group, each with a READ or
        // WRITE permission.
        super.mountRouteHandlers(routes);
        // Plain Gson renders responses and parses the metric convert body; the edge node validator
        // parses with the codec's Gson instead.
        Gson gson = new Gson();

        String VERIFY_PATH = "/validate";
        String ACTION_PATH = "/action";

        // Returns the current connection statuses.
        routes.newRoute("/serverconnections/status")
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .renderer(gson::toJson)
            .type("application/json")
            .handler((request, response) -> {
                // Statuses are keyed by resource name: for servers "A" and "B" the reply is an
                // object with keys "A" and "B", each holding that server's status from
                // ClientsManager.
                Map<String, Object> statuses = new HashMap<>();
                List<DecodedResource<TransmissionServerResource>> resources = settings.getServerResourceHandler().getResources();
                for (DecodedResource<TransmissionServerResource> resource : resources) {
                    Object status = clientsManager.getConnectionStatus(resource.config());
                    statuses.put(resource.name(), status);
                }
                return statuses;
            })
            .mount();

        // Returns the default history store location
        routes.newRoute("/history-store/default-dir")
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .renderer(gson::toJson)
            .type("application/json")
            .handler((request, response) -> {
                // The default is the user lib directory on Windows and the data directory
                // elsewhere, returned as an absolute path under "defaultDir".
                return Map.of("defaultDir", OsUtils.isWindows() ? 
                    settings.getContext().getSystemManager().getUserLibDir().getAbsolutePath() :
                    settings.getContext().getSystemManager().getDataDir().getAbsolutePath());
            })
            .mount();
                
        // Request body for the metric convert actions
        record TransmissionRequest(
            boolean enabled,
            String name,
            TransmitterMetricConvertResource config
        ) {}

        //Validator endpoints - These endpoints will be used to verify the records before they are saved to the database
        routes.newRoute("/server/is-url-conflict")
            .method(HttpMethod.GET)
            .type("application/json")
            .renderer(gson::toJson)
            .requirePermission(PermissionType.READ)
            .handler((request, response) -> {
                // Parameters are read from the query string; any that are absent arrive as null.
                String url = request.getParameter("url");
                String name = request.getParameter("name");
                String serverSet = request.getParameter("server-set");
                Map<String, Object> responseMap = new HashMap<>();
                // The reply always holds isUrlConflict; message is only added when a conflict
                // exists, using the resource's invalidUrlMessage for that url.
                boolean isUrlConflict = TransmissionServerResource.urlConflictExists(name, url, serverSet);
                if(isUrlConflict) {
                    responseMap.put("message", TransmissionServerResource.invalidUrlMessage.apply(url));
                }
                responseMap.put("isUrlConflict", isUrlConflict);
                return responseMap;
            })
            .mount();

        // The transmitterType parameter decides which resource class the body is parsed into and
        // which type the uniqueness check uses.
        routes.newRoute("/validate/transmitter/edge-node-descriptor")
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((request, response) -> {
                Optional<ValidationErrors> errors = Optional.empty();
                String name = request.getParameter("name");
                String transmitterType = request.getParameter("transmitterType");
                // The string is compared to the enum constant's toString, so the parameter must
                // match it exactly.
                if(TransmitterType.SPARKPLUG_B.toString().equals(transmitterType)) {
                    TransmitterResource config = JsonResourceCodec.buildGson(null).fromJson(request.readBody(), TransmitterResource.class);
                    errors = TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor(name, config, TransmitterType.SPARKPLUG_B);
                } else if (TransmitterType.UNS.toString().equals(transmitterType)) {
                    UnsTransmitterResource config = JsonResourceCodec.buildGson(null).fromJson(request.readBody(), UnsTransmitterResource.class);
                    errors = TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor(name, config, TransmitterType.UNS);
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unrecognized transmitter type " + transmitterType);
                }
                // With no errors the status becomes 204 and null is returned; otherwise the
                // ValidationErrors are rendered as JSON.
                if(errors.isEmpty()) {
                    response.setStatus(204);
                }
                // no error - return null will set the status code
                return errors.orElse(null);
            })
            .mount();

        // Actions
        routes.newRoute(ACTION_PATH + "/metric-convert/shift-order-index")
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .type("application/json")
            .handler((request, response) -> {
                // The body supplies the name plus a metric convert config whose transmitter and
                // orderIndex drive the shift; the route has no renderer and returns null.
                TransmissionRequest body = gson.fromJson(request.readBody(), TransmissionRequest.class);
                TransmissionResourceUtils.shiftMetricConvertIndexOrder(body.name(), body.config.transmitter(), body.config.orderIndex());
                return null;
            })
            .mount();
    }

	@Override
    public Optional<String> getMountPathAlias() {
        // Alias under which the module's mounted paths are reached, matching the UI page paths.
        return Optional.of("mqtt-transmission");
    }

	@Override
    public boolean isFreeModule() {
        return super.isFreeModule();
    }

	
}
