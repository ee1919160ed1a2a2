/*
 * Acts as the gateway module hook for an MQTT engine that feeds a managed tag provider from MQTT
 * servers. setup runs first: it builds the shared single-thread executor, the server settings, the
 * RPC object and a redundancy listener, then creates or migrates the persistent records. startup,
 * which relies on the settings object that setup made, creates the tag provider and its info and
 * control tags, loads the persisted configuration into EngineSettings and EngineServersSettings,
 * and registers record listeners. It then starts the worker thread and lets the license state
 * decide whether the MQTT clients run. Redundancy changes, license changes and Primary Host tag
 * writes all start or stop the clients through engineClientsMonitor, which records whether they
 * are running; shutdown stops everything.
 */
package com.valsaria.mqtt.engine.gateway;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.ListCertificatesRequest;
import com.amazonaws.services.iot.model.ListCertificatesResult;
import com.amazonaws.services.iot.model.ListPoliciesRequest;
import com.amazonaws.services.iot.model.ListPoliciesResult;
import com.amazonaws.services.iot.model.Policy;
import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.record.RecordProvider;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.CommonGwHook;
import com.valsaria.mqtt.common.gateway.GwEventManager;
import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.common.gateway.LicenseStateCallback;
import com.valsaria.mqtt.common.gateway.LicenseStateUtils;
import com.valsaria.mqtt.common.model.BirthValueMap;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.bed.BedEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.CustomProperties;
import com.valsaria.mqtt.engine.gateway.model.EngineDevice;
import com.valsaria.mqtt.engine.gateway.model.StringTagCache;
import com.valsaria.mqtt.engine.gateway.model.TagValueComponents;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.valsaria.mqtt.engine.gateway.record.FilePolicy;
import com.valsaria.mqtt.engine.gateway.record.NamespaceFilesRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceType;
import com.valsaria.mqtt.engine.gateway.record.TopicTokenFilterRecord;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.valsaria.mqtt.engine.gateway.util.EngineTagUtils;
import com.valsaria.mqtt.engine.gateway.web.MainPanel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.BasicDataset;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagConstants;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ProviderConfiguration;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;
import com.inductiveautomation.ignition.gateway.web.models.ConfigCategory;
import com.inductiveautomation.ignition.gateway.web.models.DefaultConfigTab;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

/**
 * Module hook that also acts as the module's event manager: sendEvent passes each event map to the
 * observers registered on this hook.
 */
public class EngineGwHook extends CommonGwHook implements GwEventManager {
	private static Logger logger = LoggerFactory.getLogger(EngineGwHook.class.getName());

	public final static String REORDER_ENABLED = "reorder_enabled";

	public final static int MQTT_CLIENT_TTL = 30;

	/**
	 * Its only element is the id of the gateway config category built below.
	 */
	private static final String[] MQTT_MENU_PATH = new String[]{"mqttengine"};

	/**
	 * The provider name of the MQTT Engine module
	 */
	public static final String PROVIDER_NAME = "MQTT Engine";

	/**
	 * Tag paths for the Primary Host settings; startup creates both tags and registers write
	 * handlers that persist each change to the general record and restart the clients.
	 */
	public static final String ENGINE_PH_ENABLED = "Engine Control/Primary Host/Enabled";
	public static final String ENGINE_PH_ID = "Engine Control/Primary Host/ID";

	public static final String SYSTEM_INFO_LATCH_PREFIX = "Engine Info/Latches/";
	/**
	 * Writable Boolean tag; its write handler resets the edge node metrics whatever value is
	 * written and never stores that value in the tag.
	 */
	public static final String SYSTEM_INFO_RESET = "Engine Info/System-Wide Reset Info";
	public static final String SYSTEM_INFO_TOTAL_MESSAGES = "Engine Info/Total Data Mesg Count";
	public static final String SYSTEM_INFO_TOTAL_KURA_DATA = "Engine Info/Total Kura Data Mesg Count";
	public static final String SYSTEM_INFO_TOTAL_RECVD = "Engine Info/Total Bytes Recvd";
	public static final String SYSTEM_INFO_TOTAL_XMIT = "Engine Info/Total Bytes Xmit";
	public static final String SYSTEM_INFO_VERSION = "Engine Info/Version";
	public static final String SYSTEM_INFO_ROLE = "Engine Info/Redundancy Role";
	public static final String SYSTEM_INFO_STATE = "Engine Info/Redundancy State";
	public static final String SYSTEM_INFO_REORDERED_RESET = "Engine Info/Reordered Mesg Reset";
	public static final String SYSTEM_INFO_REORDERED_MESG_COUNT = "Engine Info/Reordered Mesg Count";
	/**
	 * Edge node counters and lists; startup seeds each one with 0, an empty dataset or an empty
	 * string before any node reports.
	 */
	public static final String EDGE_NODE_COUNT_TAG = "Engine Info/Edge Nodes/NodeUnitCount";
	public static final String EDGE_NODE_ONLINE_TAG = "Engine Info/Edge Nodes/NodesOnline";
	public static final String EDGE_NODE_OFFLINE_TAG = "Engine Info/Edge Nodes/NodesOffline";
	public static final String EDGE_ONLINE_NODES_TAG = "Engine Info/Edge Nodes/Online Nodes";
	public static final String EDGE_OFFLINE_NODES_TAG = "Engine Info/Edge Nodes/Offline Nodes";
	public static final String EDGE_LAST_CONNECT_TAG = "Engine Info/Edge Nodes/Last Node To Connect";
	public static final String EDGE_LAST_DISCONNECT_TAG = "Engine Info/Edge Nodes/Last Node To Disconnect";
	/**
	 * Device counters, each seeded with 0 in startup.
	 */
	public static final String DEVICE_COUNT_TAG = "Engine Info/Devices/DeviceCount";
	public static final String DEVICE_ONLINE_TAG = "Engine Info/Devices/DevicesOnline";
	public static final String DEVICE_OFFLINE_TAG = "Engine Info/Devices/DevicesOffline";
	/**
	 * The path of the tags for the MQTT Engine servers.
	 */
	public static final String MQTT_CLIENTS_PATH = "Engine Info/MQTT Clients/";
	/**
	 * Diagnostics tags: a single space in Selected Node means no node is selected, and Message
	 * starts as "N/A" on each startup.
	 */
	public static final String MQTTDIAG_SELECTED_NODE = "Message Diagnostics/Selected Node";
	public static final String MQTTDIAG_MESSAGE = "Message Diagnostics/Message";
	/**
	 * Keys of the per-record filter maps built in startup; each map holds a group filter, an edge
	 * node filter or both.
	 */
	public static final String NAMESPACE_GROUP_FILTER_TAG = "#GROUP_FILTER_TAG#";
	public static final String NAMESPACE_EDGE_NODE_FILTER_TAG = "#EDGE_NODE_FILTER_TAG#";

	/**
	 * Fixed ids of the built-in namespace records; a TopicTokenFilterRecord names its namespace
	 * through these same values, and startup sorts filters by comparing against them.
	 */
	public static final long NAMESPACE_SPARKPLUG_A_RECORD_ID = 1001L;
	public static final long NAMESPACE_SPARKPLUG_B_RECORD_ID = 1002L;
	public static final long NAMESPACE_ELECSYS_RECORD_ID = 1004L;
	public static final long NAMESPACE_XIRGO_RECORD_ID = 1005L;
	public static final long NAMESPACE_FILES_RECORD_ID = 1006L;

	/**
	 * Config menu category; its id is MQTT_MENU_PATH[0] and its label key is resolved through the
	 * "MQTTEngine" bundle that setup registers.
	 */
	public static final ConfigCategory CATEGORY = new ConfigCategory(MQTT_MENU_PATH[0], "MQTTEngine.nav.header", 801);
	/**
	 * Settings tab that shows MainPanel under CATEGORY; the terms are the words the gateway search
	 * matches against.
	 */
	private static final IConfigTab SETTINGS_CONFIG_TAB = DefaultConfigTab.builder().category(CATEGORY).name("settings")
			.i18n("MQTTEngine.nav.settings.title").page(MainPanel.class)
			.terms(new String[]{"mqtt server", "mqttengine settings", "mqtt", "engine"}).build();

	/**
	 * Created in startup and stopped in shutdown; it stays null if startup never reaches it, which
	 * is why shutdown checks it.
	 */
	private EngineWorker engineWorker;

	/**
	 * Manages the edge nodes of this module
	 */
	private final EdgeNodeManager edgeNodeManager = new EdgeNodeManager(PROVIDER_NAME);

	/**
	 * The general purpose Engine executor
	 */
	private ExecutorService executor;

	/**
	 * The Engine servers settings.
	 */
	private EngineServersSettings engineServersSettings;

	/**
	 * Formatter for UTC timestamps.
	 */
	public final SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

	/**
	 * The license state.
	 */
	public final LicenseStateAccessor licenseStateAccessor = new LicenseStateAccessor();

	/**
	 * The Engine clients monitor, which contains state for monitoring MQTT Clients
	 */
	private final EngineClientsMonitor engineClientsMonitor = new EngineClientsMonitor();

	/**
	 * Built in setup from the shared server settings; the same instance serves as the script
	 * module and as the RPC handler for every client session.
	 */
	private EngineRPCImpl engineRPCImpl;

	/**
	 * Kept in a field so shutdown can remove exactly the instance that setup registered.
	 */
	private RedundancyStateListener redundancyStateListener;

	/**
	 * Initializes the device loggers when the hook is constructed, before setup runs.
	 */
	public EngineGwHook() {
		EngineDevice.InitLogger();
		SparkplugDevice.InitLogger();
	}

	/**
	 * Order matters here: the executor must exist before the server settings that use it, and
	 * EngineSettings must receive the context before the instance is fetched and before startup
	 * reads the context back. Any exception aborts the remaining steps and is only logged, which
	 * can leave later fields such as engineRPCImpl null.
	 */
	@Override
	public void setup(final GatewayContext context) {
		try {
			// One named thread shared with EngineServersSettings; shutdown stops it first.
			executor = ThreadUtils.getNamedSingleThreadExecutor("MQTTEngineGw");
			// The edge node manager and a tag event manager bound to this hook are shared with the
			// server settings, so tag events go back through sendEvent.
			engineServersSettings = new EngineServersSettings(executor, edgeNodeManager, new EngineTagEventManager(this),
					new RecordProvider("MQTTEngine", this));
			// The singleton gets the gateway context here; startup later reads it back through
			// EngineSettings.getInstance().getContext().
			EngineSettings.initContext(context);

			EngineSettings engineSettings = EngineSettings.getInstance();
			engineSettings.setEngineServersSettings(engineServersSettings);

			// The RPC object wraps the same server settings, so script and client calls see the
			// live configuration.
			engineRPCImpl = new EngineRPCImpl(engineServersSettings);

			// Schema updates run for the gateway's persistent records before this module's own
			// records are read or created below.
			context.getSchemaUpdater().updatePersistentRecords();

			RedundancyManager redundancyManager = context.getRedundancyManager();

			// Starting value of the active flag; the listener guards compare against it, and it is
			// set again after the listener is registered.
			engineServersSettings.setActive(redundancyManager.isActive());

			// Captured before the listener exists so the first callback can compare the new level
			// against the one in force during setup.
			final ActivityLevel currentActivityLevel =
					redundancyManager.getCurrentState().getActivityLevel();
			// Reacts only to crossing the Active boundary: activation starts clients, deactivation
			// stops them, and every callback refreshes the role tag.
			redundancyStateListener = new RedundancyStateListener() {
				private ActivityLevel currentLevel = currentActivityLevel;
				// Every listener method locks on this object; the transition methods lock it again
				// while already holding it, which Java allows because monitors are reentrant.
				private Object redundancyLock = new Object();

				@Override
				public void redundancyStateChanged(RedundancyState state) {
					// Serializes callbacks so two state changes cannot interleave their prev and
					// current level updates.
					synchronized (redundancyLock) {
						// Update the web UI with our current role (Master or Backup)
						ModuleTagUtils.updateModuleTagValue(context, getTagProvider(), PROVIDER_NAME,
								EngineGwHook.SYSTEM_INFO_ROLE, DataType.String, state.getRole().toString());

						// If the role or level has changed, this callback is triggered.
						// Remember the previous level, and fetch the new level here.
						ActivityLevel prevLevel = currentLevel;
						// Example: prev is a non-Active level and the new level is Active, so only
						// transitionToActive runs; Active to Active triggers neither method;
						// Active to any other level triggers only transitionToInactive.
						currentLevel = state.getActivityLevel();

						// If a change of role has caused us to become Active, perform activation
						if (prevLevel != ActivityLevel.Active && currentLevel == ActivityLevel.Active)
							transitionToActive(state);

						// If a change of role has caused us to become not Active, perform deactivation
						if (prevLevel == ActivityLevel.Active && currentLevel != ActivityLevel.Active)
							transitionToInactive(state);
					}
				}

				// Peer connection status changes do not affect client state.
				@Override
				public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
				}

				/**
				 * Performs activation tasks and starts the MQTT Clients if the license is active
				 * @param state the current Redundancy State
				 */
				private void transitionToActive(RedundancyState state) {
					// Reentrant lock on the same monitor the caller already holds.
					synchronized (redundancyLock) {
						// The active flag may already be true from setup, so this guard keeps the
						// clients from starting twice.
						if (engineServersSettings.isActive()) {
							logger.info("Transition to Active State (ignoring)");
						} else {
							logger.info("Transition to Active State");
							engineServersSettings.setActive(true);

							// Redundancy State
							ModuleTagUtils.updateModuleTagValue(context, getTagProvider(), PROVIDER_NAME,
									EngineGwHook.SYSTEM_INFO_STATE, DataType.String, state.getActivityLevel().toString());

							// Start the MQTT Clients
							if (licenseStateAccessor.isLicenseActive()) {
								// Clients start only with an active license; the monitor stores
								// the boolean that startMqttClients returns as the running state.
								engineClientsMonitor.setClientsRunning(engineServersSettings.startMqttClients());
							}
						}
					}
				}

				/**
				 * Performs de-activation tasks and stops the MQTT Clients
				 * @param state the current Redundancy State
				 */
				private void transitionToInactive(RedundancyState state) {
					synchronized (redundancyLock) {
						// Skips deactivation when the flag is already false, so shutdown is not
						// repeated.
						if (!engineServersSettings.isActive()) {
							logger.info("Transition to Inactive State (ignoring)");
						} else {
							logger.info("Transition to Inactive State");
							// The flag is cleared before the state tag update and the client
							// shutdown; the running state is then recorded as the negation of what
							// shutdownMqttClients returns.
							engineServersSettings.setActive(false);

							// Redundancy State
							ModuleTagUtils.updateModuleTagValue(context, getTagProvider(), PROVIDER_NAME,
									EngineGwHook.SYSTEM_INFO_STATE, DataType.String, state.getActivityLevel().toString());

							// Shutdown the MQTT Clients
							engineClientsMonitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));
						}
					}
				}
			};
			// After registration the active flag is recomputed from the activity level alone, so
			// it is true only when the level equals Active, and this replaces the isActive() value
			// set earlier.
			context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);

			// If redundancy is enabled but we are already Active/Master
			engineServersSettings
					.setActive(redundancyManager.getCurrentState().getActivityLevel().equals(ActivityLevel.Active));

			// initialize the bundle for localizable strings
			BundleUtil.get().addBundle("MQTTEngine", getClass(), "MQTTEngine");

			// verifySchema runs first because it may migrate custom namespaces. The general record
			// must exist before maybeMigrateApplicationIdFilters, which reads the first general
			// record. The namespace step also loads custom namespaces into the server settings.
			verifySchema(context);
			maybeCreateMEGeneral(context);
			maybeCreateMEServers(context);
			maybeCreateMENamespaces(context);
			maybeRemoveBBWzzardNamespace(context);
			maybeMigrateApplicationIdFilters(context);
		} catch (Exception e) {
			// Setup failures are logged and not rethrown, so the gateway goes on to call startup.
			logger.error("Error setting up MQTT module", e);
		}
	}

	@Override
	public ManagedTagProvider getTagProvider() {
		// Returns the provider registered by EngineSettings.initTagProvider in startup; callers
		// fetch it on each use instead of caching it.
		return EngineSettings.getInstance().getManagedTagProvider();
	}

	@Override
	public String getTagProviderName() {
		return PROVIDER_NAME;
	}

	/**
	 * Runs after setup. It stores the license, builds the tag provider, loads every persisted
	 * setting, registers record listeners and the worker thread, and finally starts or stops the
	 * clients from the license. An exception anywhere skips the remaining steps and is only
	 * logged.
	 */
	@Override
	public void startup(LicenseState licenseState) {
		logger.debug("License state: {}", licenseState);
		// Stored first so write handlers and record listeners created below read the current
		// license through the shared accessor.
		licenseStateAccessor.setLicenseState(licenseState);

		try {
			EngineSettings engineSettings = EngineSettings.getInstance();
			GatewayContext context = EngineSettings.getInstance().getContext();

			// EngineSettings receives the same monitor and accessor instances this hook uses, so
			// other components see one shared running and license state.
			engineSettings.setEngineClientsMonitor(engineClientsMonitor);
			engineSettings.setLicenseStateAccessor(licenseStateAccessor);

			// Initialize the tag provider
			try {
				logger.debug("Starting the MQTT Engine TagProvider");

				// Tags and values are not persisted by the provider, and tags may be deleted and
				// customized.
				ProviderConfiguration configuration = new ProviderConfiguration(PROVIDER_NAME);
				configuration.setAllowTagDeletion(true);
				configuration.setAllowTagCustomization(true);
				configuration.setPersistTags(false);
				configuration.setPersistValues(false);
				configuration.setAttribute(512, true);
				configuration.setAttribute(128, false);
				configuration.setAttribute(64, true);

				// Reuses an existing provider with this name or creates one with the configuration
				// above.
				ManagedTagProvider managedTagProvider = TagUtils.getOrCreateManagedTagProvider(
						context.getTagManager(), configuration);

				// Register the tag provider with the Engine settings
				EngineSettings.initTagProvider(managedTagProvider, PROVIDER_NAME);
			} catch (Exception e) {
				// A provider failure is logged and startup continues, so the tag calls below use
				// whatever getTagProvider returns.
				logger.error("Error starting up tag provider", e);
			}

			// Give EngineSettings access to the edge node manager
			EngineSettings.initEdgeNodeManager(edgeNodeManager);

			// Create the Engine worker
			engineWorker = new EngineWorker(edgeNodeManager, engineServersSettings.getMqttClients());

			// Gives the manager accessors for Sparkplug and BED edge nodes; the worker created
			// just before shares the same manager.
			edgeNodeManager.init(context, edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
					edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class), true);

			// Formatter time zone is fixed to UTC only here, so formatUTC uses the JVM default
			// zone until startup reaches this line.
			formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Info tags are reset on each startup: counters to 0, node lists to empty datasets,
			// last connect and disconnect names to empty strings.
			ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), EDGE_NODE_COUNT_TAG, DataType.Int4, 0);
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), EDGE_NODE_ONLINE_TAG, DataType.Int4, 0);
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), EDGE_NODE_OFFLINE_TAG, DataType.Int4, 0);
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), EDGE_ONLINE_NODES_TAG, DataType.DataSet, new BasicDataset());

				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), EDGE_OFFLINE_NODES_TAG, DataType.DataSet, new BasicDataset());

				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), EDGE_LAST_CONNECT_TAG, DataType.String, "");

				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), EDGE_LAST_DISCONNECT_TAG, DataType.String, "");

				// MQTT Device Counts
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), DEVICE_COUNT_TAG, DataType.Int4, 0);
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), DEVICE_ONLINE_TAG, DataType.Int4, 0);
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), DEVICE_OFFLINE_TAG, DataType.Int4, 0);

				// System Info Tags
				ModuleTagUtils.initializeWritableModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), SYSTEM_INFO_RESET, DataType.Boolean, false, new WriteHandler() {

						// Ignores the written value; any write to the reset tag clears edge node
						// metrics and reports Good.
						@Override
						public QualityCode write(TagPath target, Object value) {
							edgeNodeManager.resetMetrics();
							return QualityCode.Good;
						}
				});

				// 64-bit counters for message and byte totals.
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), SYSTEM_INFO_TOTAL_MESSAGES, DataType.Int8, 0);

				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), SYSTEM_INFO_TOTAL_RECVD, DataType.Int8, 0);

				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), SYSTEM_INFO_TOTAL_XMIT, DataType.Int8, 0);
			// Version string read from the module manager's info for this module id.
			ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), SYSTEM_INFO_VERSION, DataType.String,
					context.getModuleManager().getModule("com.valsaria.mqtt.engine.gateway").getInfo().getVersion().toString());
			// Role comes from redundancy settings and state from the current activity level; the
			// listener refreshes both later.
			RedundancyManager manager = context.getRedundancyManager();
			ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), SYSTEM_INFO_ROLE, DataType.String,
					manager.getSettings().getNodeRole().toString());
			ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), SYSTEM_INFO_STATE, DataType.String,
					manager.getCurrentState().getActivityLevel().toString());

			// Message Tags
			ModuleTagUtils.initializeWritableModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), MQTTDIAG_SELECTED_NODE, DataType.String, " ", new WriteHandler() {
						// Selects the node whose sys and cmd topics every MQTT client mirrors for
						// diagnostics. Example: writing "Group1/NodeA" unsubscribes sys/<prev>/#
						// and cmd/<prev>/#, then subscribes sys/NodeA/# and cmd/NodeA/# at QoS 0.
						// Writing " " only unsubscribes the previous node.
						@Override
						public QualityCode write(TagPath target, Object newValue) {

							QualifiedValue qv = BasicQualifiedValue.fromObject(newValue);
							Object value = qv.getValue();

							// The written value as text; a single space means no selection.
							String selectedNode = value.toString();
							// The token of the old selection must be read before
							// setSelectedDiagnosticsNode overwrites it.
							String previousNode = diagnosticsTopicNode(engineServersSettings.getSelectedDiagnosticsNode());

							// Tag and stored setting are updated before any subscription work, so
							// they show the new selection even if a subscribe fails.
							getTagProvider().updateValue(MQTTDIAG_SELECTED_NODE, selectedNode, QualityCode.Good);

							// save this value in the engine settings
							engineServersSettings.setSelectedDiagnosticsNode(selectedNode);

							// " " is also the initial tag value set above.
							if (" ".equals(selectedNode)) {

								// unsubscribe previous
								if(!engineServersSettings.getMqttClients().isEmpty()) {
									// Every configured client is updated, each with its own try,
									// so one failure does not stop the rest.
									for(Map.Entry<MqttServerName, CirrusClient> entry : engineServersSettings.getMqttClients().entrySet()) {
										CirrusClient client = engineServersSettings.getMqttClients().get(entry.getKey());
										try {
											// Both topic trees of the previous node are dropped.
											client.unsubscribe("sys/" + previousNode + "/#");
											client.unsubscribe("cmd/" + previousNode + "/#");
										} catch (TahuException e) {
											logger.error("Error un-subscribing from sys & cmd topic diagnostics. ",e);
										}
									}
								}
							} else {

								if(!engineServersSettings.getMqttClients().isEmpty()) {
									for(Map.Entry<MqttServerName, CirrusClient> entry : engineServersSettings.getMqttClients().entrySet()) {
										CirrusClient client = engineServersSettings.getMqttClients().get(entry.getKey());

										try {
											// The node token is the second segment of the selected
											// path, matching diagnosticsTopicNode for the previous
											// selection.
											String[] splitMessageLoggingNode = selectedNode.split("/");

											// Unsubscribe previous and subscribe to new.
											client.unsubscribe("sys/" + previousNode + "/#");
											client.unsubscribe("cmd/" + previousNode + "/#");

											// QoS 0 is requested, so any other granted value is
											// logged as a failure; the handler still returns Good.
											int grantedQos = client.subscribe("sys/" + splitMessageLoggingNode[1] + "/#", 0);
											if(grantedQos != 0) {
												logger.error("Failed to subscribe to 'sys' messages");
											}

											grantedQos = client.subscribe("cmd/" + splitMessageLoggingNode[1] + "/#", 0);
											if(grantedQos != 0) {
												logger.error("Failed to subscribe to 'cmd' messages");
											}
										} catch (TahuException e) {
												logger.error("Error subscribing to sys & cmd topic diagnostics. ",e);
										}
									}
								}
							}
							// Reports Good whether or not each subscribe succeeded; failures
							// appear only in the log.
							return QualityCode.Good;
						}
					});
			// The message tag is reset to "N/A" on every startup.
			ModuleTagUtils.updateModuleTagValue(EngineSettings.getInstance().getContext(), getTagProvider(),
					getTagProviderName(), MQTTDIAG_MESSAGE, DataType.String, "N/A");

			// Read the Primary Host settings from the general record
			EngineGeneralRecord meGeneralRecord =
					(EngineGeneralRecord) context.getPersistenceInterface().find(EngineGeneralRecord.META, 0L);
			// Defaults are disabled and no ID; the general record then overrides them.
			boolean primaryHostEnabled = false;
			String primaryHostId = null;
			// Copies the persisted enabled flag.
			if (meGeneralRecord.isPrimaryHostEnabled()) {
				primaryHostEnabled = true;
			}
			// A blank ID becomes null and others are trimmed. Example: "  hostA " gives "hostA",
			// and "   " gives null.
			if (meGeneralRecord != null && meGeneralRecord.getPrimaryHostId() != null
					&& !meGeneralRecord.getPrimaryHostId().trim().isEmpty()) {
				primaryHostId = meGeneralRecord.getPrimaryHostId().trim();
			}
			// EngineSettings keeps the same values the tags are seeded with below.
			engineSettings.setPrimaryHostEnabled(primaryHostEnabled);
			engineSettings.setPrimaryHostId(primaryHostId);

				// The tag is seeded from the persisted flag; the handler below keeps tag, record
				// and EngineSettings in step.
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), ENGINE_PH_ENABLED, DataType.Boolean, primaryHostEnabled);

				// On a write, the tag updates at once; the record is saved and the clients
				// restarted only when the value differs from the persisted one.
				getTagProvider().registerWriteHandler(ENGINE_PH_ENABLED, new WriteHandler() {
					@Override
					public QualityCode write(TagPath target, Object newValue) {
						// Accepts either a raw value or a qualified value and unwraps it.
						QualifiedValue qv = BasicQualifiedValue.fromObject(newValue);
						Object value = qv.getValue();

						// The tag shows the written value even when the persisted value stays the
						// same.
						ModuleTagUtils.updateModuleTagValue(EngineSettings.getInstance().getContext(), getTagProvider(),
								getTagProviderName(), ENGINE_PH_ENABLED, DataType.Boolean, value);

						// Save the updated Primary Host Enabled value to persistence.
						EngineGeneralRecord meGeneralRecord = (EngineGeneralRecord) EngineSettings.getInstance()
								.getContext().getPersistenceInterface().find(EngineGeneralRecord.META, 0L);

						// Reloads the record on each write so the comparison uses the stored
						// value; the value must be a Boolean for the cast to succeed.
						if (meGeneralRecord.isPrimaryHostEnabled() == (boolean) value) {
							logger.debug("Ingoring write to '{}' due to state not changing, {} == {}", ENGINE_PH_ENABLED,
									meGeneralRecord.isPrimaryHostEnabled(), value);
						} else {
							logger.debug("Setting MQTT Engine Primary Host Enabled to {}", value);
							meGeneralRecord.setPrimaryHostEnabled((boolean) value);
							// Saving with notification lets record listeners see the change as
							// well.
							PersistenceUtils.saveAndNotify(meGeneralRecord, RecordOperation.UPDATE, context);
							// After the save, clients are stopped, and handleStateChange starts
							// them again if the license allows.
							EngineSettings.getInstance().setPrimaryHostEnabled((boolean) value);

							// Stop the MQTT clients since the Primary Host setting changed
							stopClientsTrusted();

							// If MQTT clients were running before, but now they should be running again
							// (i.e. this module is now the Primary Host and the MQTT license is active)
							// then MQTT clients will be restarted
							handleStateChange(licenseStateAccessor.getLicenseState());
						}
						// Returns Good for both the no-change and the changed path.
						return QualityCode.Good;
					}
				});

				// Primary Host ID tag
				ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
						getTagProviderName(), ENGINE_PH_ID, DataType.String, primaryHostId);

				// Same flow as the enabled handler, for the Primary Host ID.
				getTagProvider().registerWriteHandler(ENGINE_PH_ID, new WriteHandler() {
					@Override
					public QualityCode write(TagPath target, Object newValue) {
						QualifiedValue qv = BasicQualifiedValue.fromObject(newValue);
						Object value = qv.getValue();

						ModuleTagUtils.updateModuleTagValue(EngineSettings.getInstance().getContext(), getTagProvider(),
								getTagProviderName(), ENGINE_PH_ID, DataType.String, value);

						// A write is a no-op when old and new are both null or old equals new.
						// Example: old "A" and new "A" is ignored; old null and new "" is saved.
						// Unlike at startup, the written value is stored untrimmed.
						EngineGeneralRecord meGeneralRecord = (EngineGeneralRecord) EngineSettings.getInstance()
								.getContext().getPersistenceInterface().find(EngineGeneralRecord.META, 0L);
						// If old Primary Host ID is null and new ID is null
						// If old Primary Host ID is not null and old ID equals the new ID
						if ((meGeneralRecord.getPrimaryHostId() == null && value == null) || (meGeneralRecord
								.getPrimaryHostId() != null && meGeneralRecord.getPrimaryHostId().equals(value))) {
							logger.debug("Ingoring write to '{}' due to state not changing, {} == {}", ENGINE_PH_ID,
									meGeneralRecord.getPrimaryHostId(), value);
						} else {
							logger.debug("Setting MQTT Engine Primary Host to {}", value);
							// The value is cast to String, so a non-String write fails here.
							meGeneralRecord.setPrimaryHostId((String) value);
							PersistenceUtils.saveAndNotify(meGeneralRecord, RecordOperation.UPDATE, context);
							// Updated before the clients restart, so the restarted clients can see
							// the new ID.
							EngineSettings.getInstance().setPrimaryHostId((String) value);

							// Stop the MQTT clients since the Primary Host changed
							stopClientsTrusted();

							// If MQTT clients were running before, but now they should be running again
							// (i.e. this module is now the Primary Host and the MQTT license is active)
							// then MQTT clients will be restarted
							handleStateChange(licenseStateAccessor.getLicenseState());
						}
						return QualityCode.Good;
					}
				});

			// With no general record, every setting below keeps its prior value.
			if (meGeneralRecord != null) {
				// Tell the EngineServerSettings whether the module is enabled
				engineServersSettings.setEnabled(meGeneralRecord.getEnabled());

				// Tell the EngineServerSettings whether to store historical events
				engineServersSettings.setStoreHistoricalEvents(meGeneralRecord.getStoreHistoricalEvents());

				// Set whether to enable Sparkplug Edge Nodes bdSeq number validation or not
				engineServersSettings.setEnableBdSeqChecking(meGeneralRecord.getEnableBdSeqChecking());

				// Node commands and device commands are blocked by separate flags.
				engineServersSettings.setBlockNodeCmds(meGeneralRecord.getBlockNodeCommands());
				engineServersSettings.setBlockDeviceCmds(meGeneralRecord.getBlockCommands());

				// Block Tag Property Changes
				engineSettings.setBlockTagPropertyChanges(meGeneralRecord.getBlockTagPropertyChanges());

				// Enable Latching
				engineSettings.setEnableLatching(meGeneralRecord.getEnableLatching());

				// Latch Timeout
				engineSettings.setLatchTimeout(meGeneralRecord.getLatchTimeout());

				// Latch tags
				engineSettings.setLatchTagMaps(meGeneralRecord.getLatchTagList());
				// Latch tags are created only when latching is enabled. Each map value is a tag
				// path that becomes a writable Boolean tag whose handler stores whatever is
				// written.
				if (meGeneralRecord.getEnableLatching()) {
					Map<String,String> latchTagMap = engineSettings.getLatchTags();
					if(latchTagMap != null && !latchTagMap.isEmpty()) {
						for (Map.Entry<String, String> latch : latchTagMap.entrySet()) {
							logger.debug("Initializing latch tag '{}'", latch.getValue());
							ModuleTagUtils.initializeWritableModuleTag(EngineSettings.getInstance().getContext(),
									getTagProvider(), getTagProviderName(), latch.getValue(), DataType.Boolean, 0,
									new WriteHandler() {
										@Override
										public QualityCode write(TagPath target, Object newValue) {
											QualifiedValue qv = BasicQualifiedValue.fromObject(newValue);
											Object value = qv.getValue();

											// Writes the value back unchanged, so the tag holds
											// whatever was last written.
											getTagProvider().updateValue(latch.getValue(), value, QualityCode.Good);
											return QualityCode.Good;
										}
									});
						}
					} else {
						// An enabled latch feature with a null or empty map creates no tags.
						logger.debug("No latch tags to configure");
					}
				}

				// Stores the Primary Host control tag list from the record; this method reads
				// nothing back from it.
				engineSettings.setPrimaryHostControlTagList(meGeneralRecord.getPrimaryHostControlTagList());

				// Set the Regex object for tag property change filters
				engineSettings.setPropertyMatcher(meGeneralRecord.getFilteredProperties());

				// Enable Primary Host Subscription
				engineSettings.setEnablePrimaryHostSubscriptions(meGeneralRecord.getEnablePrimaryHostSubscriptions());

				// Sparkplug Timestamp Validation
				engineSettings.setMetricTimestampValidation(meGeneralRecord.getMetricTimestampValidation());

				// Set if Custom Properties have been added
				if (meGeneralRecord.getCustomProperties() != null && !meGeneralRecord.getCustomProperties().trim().isEmpty()) {
					// Custom properties are JSON mapped onto CustomProperties. A parse error
					// throws to the outer catch and skips the rest of startup, including listener
					// registration and client start.
					ObjectMapper mapper = new ObjectMapper();
					CustomProperties customProperties = mapper.readValue(meGeneralRecord.getCustomProperties(),
							CustomProperties.class);
					engineSettings.setCustomProperties(customProperties);
					logger.info("MQTT Engine has custom properties: {}", customProperties.toString());

					// Show the Clean Session and QoS 1 options only if custom namespaces may use QoS 1
					if (customProperties.isAllowCustomNamespacesQos1()) {
						// Static visibility flags on the record classes decide whether the config
						// pages show the Clean Session and QoS 1 options.
						EngineServerRecord.setCleanSessionVisibility(true);
						CustomNamespaceRecord.setQoS1OptionVisibility(true);
					} else {
						EngineServerRecord.setCleanSessionVisibility(false);
						CustomNamespaceRecord.setQoS1OptionVisibility(false);
					}

					// Block All incoming command messages
					engineServersSettings.setBlockAllCmds(customProperties.isBlockAllCmds());

					// Block automatic Sparkplug rebirth requests
					engineServersSettings.setBlockAutoRebirth(customProperties.isBlockAutoRebirth());

					// Enable Sparkplug Sequence Reordering
					if (customProperties.getReorderingTimeout() > 0) {
						// Reordering runs only for a timeout above 0; with 0 or less no manager is
						// stored, and shutdown's null check then skips stopping one.
						logger.info("Starting the reordering mechanism with timeout of {}",
								customProperties.getReorderingTimeout());
						SequenceReorderManager sequenceReorderManager =
								new SequenceReorderManager(PROVIDER_NAME,
										customProperties.getReorderingTimeout(), customProperties.isBlockAutoRebirth());
						// Started before it is stored, so shutdown can stop the running instance
						// through EngineSettings.
						sequenceReorderManager.start();
						EngineSettings.getInstance().setSequenceReorderManager(sequenceReorderManager);

						// Reordered Message Count
						ModuleTagUtils.initializeWritableModuleTag(EngineSettings.getInstance().getContext(),
								getTagProvider(), getTagProviderName(), SYSTEM_INFO_REORDERED_RESET, DataType.Boolean,
								false, new WriteHandler() {
									@Override
									public QualityCode write(TagPath target, Object value) {
										// Any write to the reset tag clears the reorder count,
										// whatever value is written.
										sequenceReorderManager.resetReorderCount();
										return QualityCode.Good;
									}
								});

						// Count tag starts at 0 on each startup.
						ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(), getTagProvider(),
								getTagProviderName(), SYSTEM_INFO_REORDERED_MESG_COUNT, DataType.Int8, 0);
					}
				} else {
					// No custom properties, hide the Clean Session and QoS 1 options
					CustomNamespaceRecord.setQoS1OptionVisibility(false);
					// Without custom properties the QoS 1 and Clean Session options are hidden and
					// no messages are blocked.
					EngineServerRecord.setCleanSessionVisibility(false);
					engineServersSettings.setBlockAllCmds(false);
					engineServersSettings.setBlockAutoRebirth(false);
				}
			}

			// Get Namespace filters from persistence interface
			final SQuery<TopicTokenFilterRecord> topicTokenFilterQuery =
					new SQuery<TopicTokenFilterRecord>(TopicTokenFilterRecord.META);
			// Each filter record becomes one map in the list for its namespace: Elecsys, Sparkplug
			// A or Sparkplug B.
			List<TopicTokenFilterRecord> topicTokenFilterRecords =
					context.getPersistenceInterface().query(topicTokenFilterQuery);
			// With no records the three setters are never called, so the settings keep whatever
			// lists they already held.
			if (topicTokenFilterRecords != null && !topicTokenFilterRecords.isEmpty()) {
				List<Map<String, String>> elecsysTopicTokenFilters = new ArrayList<Map<String, String>>();
				List<Map<String, String>> spaTopicTokenFilters = new ArrayList<Map<String, String>>();
				List<Map<String, String>> spbTopicTokenFilters = new ArrayList<Map<String, String>>();
				// Records are handled one at a time; an invalid one is skipped with a warning.
				for (TopicTokenFilterRecord topicTokenFilterRecord : topicTokenFilterRecords) {
					// Validate topic token filter record schema
					if (topicTokenFilterRecord.getNamespaceId() == null
							|| (topicTokenFilterRecord.getGroupId() == null
									|| topicTokenFilterRecord.getGroupId().trim().isEmpty())
							&& (topicTokenFilterRecord.getEdgeNodeId() == null
									|| topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty())) {
						// A record is invalid when its namespace id is null or both group and edge
						// node are blank. Example: namespace 1002, group "" and edge node "n1" is
						// kept with only an edge node filter.
						logger.warn("Ignoring invalid TopicTokenFilterRecord: {} :: {} :: {}",
								topicTokenFilterRecord.getNamespaceId(), topicTokenFilterRecord.getGroupId(),
								topicTokenFilterRecord.getEdgeNodeId());
						continue;
					}

					// Add valid topic token filter record
					if (topicTokenFilterRecord.getNamespaceId().equals(NAMESPACE_ELECSYS_RECORD_ID)) {
						// The Long id is compared by equals against the unboxed constant, so 1004
						// selects Elecsys here.
						HashMap<String, String> filters = new HashMap<String, String>();
						if (topicTokenFilterRecord.getGroupId() != null
								&& !topicTokenFilterRecord.getGroupId().trim().isEmpty()) {
							logger.debug("Adding BED Group filter {}", topicTokenFilterRecord.getGroupId().trim());
							filters.put(NAMESPACE_GROUP_FILTER_TAG, topicTokenFilterRecord.getGroupId().trim());
						}
						if (topicTokenFilterRecord.getEdgeNodeId() != null
								&& !topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()) {
							logger.debug("Adding BED Edge Node filter {}",
									topicTokenFilterRecord.getEdgeNodeId().trim());
							filters.put(NAMESPACE_EDGE_NODE_FILTER_TAG, topicTokenFilterRecord.getEdgeNodeId().trim());
						}

						// A map with only one key filters on that token alone.
						elecsysTopicTokenFilters.add(filters);
					} else if (topicTokenFilterRecord.getNamespaceId().equals(NAMESPACE_SPARKPLUG_A_RECORD_ID)) {
						HashMap<String, String> filters = new HashMap<String, String>();
						if (topicTokenFilterRecord.getGroupId() != null
								&& !topicTokenFilterRecord.getGroupId().trim().isEmpty()) {
							logger.debug("Adding Group filter {}", topicTokenFilterRecord.getGroupId().trim());
							filters.put(NAMESPACE_GROUP_FILTER_TAG, topicTokenFilterRecord.getGroupId().trim());
						}
						if (topicTokenFilterRecord.getEdgeNodeId() != null
								&& !topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()) {
							logger.debug("Adding Edge Node filter {}",
									topicTokenFilterRecord.getEdgeNodeId().trim());
							filters.put(NAMESPACE_EDGE_NODE_FILTER_TAG, topicTokenFilterRecord.getEdgeNodeId().trim());
						}
						// Sparkplug A filters are built the same way as Elecsys ones.
						spaTopicTokenFilters.add(filters);
					} else if (topicTokenFilterRecord.getNamespaceId().equals(NAMESPACE_SPARKPLUG_B_RECORD_ID)) {
						HashMap<String, String> filters = new HashMap<String, String>();
						if (topicTokenFilterRecord.getGroupId() != null
								&& !topicTokenFilterRecord.getGroupId().trim().isEmpty()) {
							logger.debug("Adding Group filter {}", topicTokenFilterRecord.getGroupId().trim());
							filters.put(NAMESPACE_GROUP_FILTER_TAG, topicTokenFilterRecord.getGroupId().trim());
						}
						if (topicTokenFilterRecord.getEdgeNodeId() != null
								&& !topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()) {
							logger.debug("Adding Edge Node filter {}",
									topicTokenFilterRecord.getEdgeNodeId().trim());
							filters.put(NAMESPACE_EDGE_NODE_FILTER_TAG, topicTokenFilterRecord.getEdgeNodeId().trim());
						}
						// Sparkplug B filters are built the same way.
						spbTopicTokenFilters.add(filters);
					} else {
						// Records for any other namespace id are logged and dropped.
						logger.error("Invalid Namespace ID for topic token filter record: {}",
								topicTokenFilterRecord.getNamespaceId());
					}
				}

				// The three lists replace the settings' lists as a whole.
				engineServersSettings.setElecsysTopicTokenFilters(elecsysTopicTokenFilters);
				engineServersSettings.setSpaTopicTokenFilters(spaTopicTokenFilters);
				engineServersSettings.setSpbTopicTokenFilters(spbTopicTokenFilters);
			}

			// Get Default Namespace configuration records from the persistence
			// interface
			final SQuery<DefaultNamespaceConvertRecord> defaultNamespaceConvertQuery =
					new SQuery<DefaultNamespaceConvertRecord>(DefaultNamespaceConvertRecord.META);
			// Each conversion is registered under the id of the default namespace it belongs to.
			List<DefaultNamespaceConvertRecord> defaultNamespaceConvertRecords =
					context.getPersistenceInterface().query(defaultNamespaceConvertQuery);
			if (defaultNamespaceConvertRecords != null && !defaultNamespaceConvertRecords.isEmpty()) {
				for (DefaultNamespaceConvertRecord defaultNamespaceConvertRecord : defaultNamespaceConvertRecords) {
					engineServersSettings.addDefaultNamespaceConversion(
							defaultNamespaceConvertRecord.getDefaultNamespaceId(), defaultNamespaceConvertRecord);
				}
			}

			// Get Custom Namespace convert records from the persistence interface
			final SQuery<CustomNamespaceConvertRecord> customNamespaceConvertQuery =
					new SQuery<CustomNamespaceConvertRecord>(CustomNamespaceConvertRecord.META);
			// Each conversion is registered under its custom namespace id.
			List<CustomNamespaceConvertRecord> customNamespaceConvertRecords =
					context.getPersistenceInterface().query(customNamespaceConvertQuery);
			if (customNamespaceConvertRecords != null && !customNamespaceConvertRecords.isEmpty()) {
				for (CustomNamespaceConvertRecord customNamespaceConvertRecord : customNamespaceConvertRecords) {
					engineServersSettings.addCustomNamespaceConversion(
							customNamespaceConvertRecord.getCustomNamespaceId(), customNamespaceConvertRecord);
				}
			}

			// Get Files Namespace configuration record from persistence interface
			NamespaceFilesRecord namespaceFilesRecord =
					(NamespaceFilesRecord) context.getPersistenceInterface().find(NamespaceFilesRecord.META, NAMESPACE_FILES_RECORD_ID);
			// Without the files record, file handling keeps EngineSettings' prior values.
			if (namespaceFilesRecord != null) {
				// ignoreFiles true maps to Ignore and false to Store.
				FilePolicy filePolicy =
						(namespaceFilesRecord.getIgnoreFiles()) ? FilePolicy.Ignore : FilePolicy.Store;
				engineSettings.setFilePolicy(filePolicy);
				engineSettings.setFileHostType(namespaceFilesRecord.getFileHostType());
				engineSettings.setBaseFileDirectory(namespaceFilesRecord.getBaseFileDirectory());
				engineSettings.setAddTopicTokens(namespaceFilesRecord.getAddTopicTokens());
				engineSettings.setFileStoringPolicy(namespaceFilesRecord.getFileStoringPolicy());
				engineSettings.setBasicFileAttrPolicy(namespaceFilesRecord.getBasicFileAttributesPolicy());
			}

			// Add the namespace record listener
			NamespaceRecord.META.addRecordListener(new MENamespaceRecordListener(engineServersSettings, engineClientsMonitor, licenseStateAccessor));

			// Add the default namespace convert record listener
			DefaultNamespaceConvertRecord.META
					.addRecordListener(new MEDefaultNamespaceConvertRecordListener(engineServersSettings));

			// Add the custom namespace record listener
			CustomNamespaceRecord.META.addRecordListener(new MECustomNamespaceRecordListener(engineServersSettings, engineClientsMonitor, licenseStateAccessor));

			// Add the custom namespace convert record listener
			CustomNamespaceConvertRecord.META
					.addRecordListener(new MECustomNamespaceConvertRecordListener(engineServersSettings));

			// Add listener for general configuration record.
			EngineGeneralRecord.META.addRecordListener(new MEGeneralRecordListener(engineSettings, engineClientsMonitor, licenseStateAccessor));

			// Add listener for the topic token filter record.
			TopicTokenFilterRecord.META
					.addRecordListener(new METopicTokenFilterRecordListener(engineServersSettings, engineClientsMonitor, licenseStateAccessor));

			// Add the files namespace record listener
			NamespaceFilesRecord.META
					.addRecordListener(new MENamespaceFilesRecordListener(engineSettings));

			// If AWS access and secret keys are configured, log the AWS IoT policies and certificates
			try {
			// AWS IoT is queried only when both keys are non-blank; everything found is only
			// logged at debug level and nothing is stored.
			if (meGeneralRecord.getAwsAccessKey() != null && !meGeneralRecord.getAwsAccessKey().trim().isEmpty()
					&& meGeneralRecord.getAwsSecretKey() != null && !meGeneralRecord.getAwsSecretKey().trim().isEmpty()) {
				// A chain holding one static provider, so only these keys are used.
				AWSCredentialsProvider credentials = new AWSCredentialsProviderChain(
					new StaticCredentialsProvider(new BasicAWSCredentials(meGeneralRecord.getAwsAccessKey(), meGeneralRecord.getAwsSecretKey())));

				final AWSIotClient awsIotClient = new AWSIotClient(credentials);

				// List all policies in your account.
				ListPoliciesResult listPoliciesResult = awsIotClient.listPolicies(new ListPoliciesRequest());
				// Only each policy ARN is logged.
				List<com.amazonaws.services.iot.model.Policy> policies = listPoliciesResult.getPolicies();

				// Iterate over the policies and print their ARN.
				for (Policy policy : policies) {
					logger.debug("Policy: {}", policy.getPolicyArn());
				}

		        // Get your account's certs
		        final ListCertificatesResult listCertificatesResult =
		                		awsIotClient.listCertificates(new ListCertificatesRequest());
		        // Each certificate leads to one more request, which lists the policies attached to
		        // it.
		        final List<com.amazonaws.services.iot.model.Certificate> certificates = listCertificatesResult.getCertificates();

		        // For each cert print out the cert ARN and the policy ARNs
		        for (final com.amazonaws.services.iot.model.Certificate certificate : certificates) {
		                logger.debug("Cert: {}", certificate.getCertificateArn());

		                // For each cert get the policies attached to the cert
		                final com.amazonaws.services.iot.model.ListPrincipalPoliciesRequest listPrincipalPoliciesRequest =
		                		new com.amazonaws.services.iot.model.ListPrincipalPoliciesRequest();
		                // The certificate ARN is used as the principal whose attached policies are
		                // listed.
		                listPrincipalPoliciesRequest.setPrincipal(certificate.getCertificateArn());
		                final com.amazonaws.services.iot.model.ListPrincipalPoliciesResult listPrincipalPoliciesResult =
		                		awsIotClient.listPrincipalPolicies(listPrincipalPoliciesRequest);
		                final List<com.amazonaws.services.iot.model.Policy> principalPolicies = listPrincipalPoliciesResult.getPolicies();
		                for (final com.amazonaws.services.iot.model.Policy policy : principalPolicies) {
		                    logger.debug("\tPrincipal Policy: {}", policy.getPolicyArn());
		                }
		        }
			}
			} catch (Exception e) {
				// The inner catch keeps AWS errors from aborting startup.
				logger.error("Error listing AWS IoT policies and certificates", e);
			}

			logger.debug("Getting the Engine Certificate File Records and adding them to the map");
			// Certificate file records are cached in EngineSettings by id; the listener below
			// follows later changes.
			final SQuery<EngineCertFileRecord> certFileQuery = new SQuery<EngineCertFileRecord>(EngineCertFileRecord.META);
			final List<EngineCertFileRecord> certFileRecords = context.getPersistenceInterface().query(certFileQuery);
			for(final EngineCertFileRecord record: certFileRecords) {
				logger.debug("Adding certificate file {} with ID {}", record.getFileName(), record.getId());
				engineSettings.addCertFileRecord(record.getId(), record);
			}

			// Registered after the cache is filled.
			EngineCertFileRecord.META.addRecordListener(new MECertFileRecordListener());

			// Get the Engine Server Records from the persistence interface
			final SQuery<EngineServerRecord> query = new SQuery<EngineServerRecord>(EngineServerRecord.META);
			// Server records load after the filters and namespaces, so the clients built from them
			// see those settings.
			final List<EngineServerRecord> records = context.getPersistenceInterface().query(query);
			logger.debug("Number of server records: {}", records.size());

			// Make sure the MQTT clients are stopped and update the client monitor
			engineClientsMonitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));

			// Set up the EngineServerSettings with information from the Configuration Records
			engineServersSettings.initializeEngineGeneralRecord(meGeneralRecord);
			// The general record is applied before the server records.
			engineServersSettings.initializeEngineServerRecords(records);

			// Add the Server Record listener to detect changes in Server configuration settings
			EngineServerRecord.META.addRecordListener(new MEServersRecordListener(engineServersSettings, licenseStateAccessor));

			// Start the worker thread to process all of the inbound messages
			Thread engineWorkerThread = new Thread(engineWorker);
			// The worker starts only after the settings and listeners are in place, and runs until
			// shutdown calls stopThread.
			engineWorkerThread.start();
			logger.debug("MQTT Engine Started");

			// Start up the MQTT Clients
			handleStateChange(licenseState);
		} catch (Exception e) {
			// Any failure here leaves the clients stopped, because the final handleStateChange is
			// skipped.
			logger.error("Error starting up MQTT module", e);
		}
	}

	/**
	 * Configure and enable Latch Tags
	 * @param meGeneralRecord
	 */
	public static void setupLatchTags(EngineGeneralRecord meGeneralRecord) {
		// Static, and reads everything through the EngineSettings singleton, so it needs no hook
		// instance. For each entry of the Sparkplug latch map, every path in the inner map gets a
		// writable Boolean tag set to false whose handler stores what is written. It does nothing
		// when latching is disabled in the record.
		if(meGeneralRecord.getEnableLatching()) {

			// Enable tags we have detected existing on startup
			EngineSettings.getInstance().getSparkplugLatchTags().entrySet()
				.stream().forEach(latchEntry -> {
					// Each inner map value is a tag path.
					latchEntry.getValue().values().stream().forEach(latchPath -> {
						ModuleTagUtils.initializeWritableModuleTag(EngineSettings.getInstance().getContext(),
								EngineSettings.getInstance().getManagedTagProvider(), PROVIDER_NAME,
								latchPath, DataType.Boolean, false, new WriteHandler() {
									@Override
									public QualityCode write(TagPath target, Object newValue) {
										QualifiedValue qv = BasicQualifiedValue.fromObject(newValue);
										Object value = qv.getValue();
										// Stores the written value unchanged through the shared
										// provider.
										EngineSettings.getInstance().getManagedTagProvider().updateValue(latchPath, value,
												QualityCode.Good);
										return QualityCode.Good;
									}
								});
					});
				});
		}
	}

	@Override
	public void shutdown() {
		// Context and provider are captured before any teardown.
		GatewayContext context = EngineSettings.getInstance().getContext();
		ManagedTagProvider mqttTagProvider = getTagProvider();
		// The executor is stopped first, before the components that submit to it.
		ThreadUtils.shutdownExecutorNow(executor);

		try {
			// The reorder manager exists only when a positive reorder timeout was configured.
			SequenceReorderManager sequenceReorderManager = EngineSettings.getInstance().getSequenceReorderManager();
			if (sequenceReorderManager != null) {
				sequenceReorderManager.stop();
				sequenceReorderManager = null;
			}

			// Without a context the listener, node, worker, client and provider teardown is
			// skipped; the bundle is still removed below.
			if (context != null) {
				// Removes the same listener instance that setup registered.
				context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);

				// Shutdown all of the MQTT Engine Edge Nodes and Bed Edge Nodes
				edgeNodeManager.shutdown(context);

				// Shutdown the engine worker
				if (engineWorker != null) {
					// Null when startup failed before creating the worker.
					engineWorker.stopThread();
				}

				// Shutdown the Engine Servers
				engineClientsMonitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));

				// Remove the tag providers
				if (mqttTagProvider != null) {
					// The provider is shut down after the clients are stopped.
					logger.debug("Shutting down TagProvider");
					getTagProvider().shutdown(false);
				}

				// Remove the module bundle
				BundleUtil.get().removeBundle("MQTTEngine");
			}
		} catch (Exception e) {
			logger.error("Error stopping MQTT Engine module", e);
		}

		// Remove the module bundle
		try {
			// Repeated outside the main try so the bundle is removed even when the context is null
			// or an earlier step threw.
			BundleUtil.get().removeBundle("MQTTEngine");
		} catch (Exception e) {
			logger.error("Error stopping MQTT Engine module", e);
		}

		logger.info("MQTT Engine module stopped");
	}

	@Override
	public void notifyLicenseStateChanged(LicenseState licenseState) {
		logger.info("License state: {}", licenseState);
		// Stores the new license before acting on it, so callbacks read the current license.
		licenseStateAccessor.setLicenseState(licenseState);
		handleStateChange(licenseState);
	}

	@Override
	public void initializeScriptManager(ScriptManager manager) {
		// The engine RPC object is exposed to scripts under this module path.
		super.initializeScriptManager(manager);
		manager.addScriptModule("system.valsaria.engine", engineRPCImpl,
				new PropertiesFileDocProvider());
	}

	@Override
	public Object getRPCHandler(ClientReqSession session, String projectId) {
		// Every session and project receives the same handler.
		return engineRPCImpl;
	}

	@Override
	public boolean isMakerEditionCompatible() {
		return true;
	}

	/**
	 * A null license stales string tags and stops the clients. Otherwise LicenseStateUtils picks
	 * one callback: the three active and trial states start clients, and an expired trial or an
	 * invalid license stales the tags and stops the clients.
	 */
	private void handleStateChange(LicenseState licenseState) {
		if (licenseState != null) {
			LicenseStateUtils.handleStateChange(licenseState, null, new LicenseStateCallback() {
				@Override
				public void licenseStateActivated() {
					startClientsTrusted();
				}

				@Override
				public void licenseStateActiveTrialToActive() {
					startClientsTrusted();
				}

				@Override
				public void licenseStateTrialActive() {
					startClientsTrusted();
				}

				@Override
				public void licenseStateTrialExpired() {
					// Tags are staled before the clients stop.
					StringTagCache.getInstance().staleTags();
					stopClientsTrusted();
				}

				@Override
				public void licenseStateInvalid() {
					StringTagCache.getInstance().staleTags();
					stopClientsTrusted();
				}
			});
		} else {
			logger.debug("License is null");
			StringTagCache.getInstance().staleTags();
			stopClientsTrusted();
		}
	}

	/**
	 * Starts the MQTT clients if they aren't already running
	 */
	private void startClientsTrusted() {
		// The monitor makes this a no-op when clients are already running; otherwise it records
		// startMqttClients' result as the running state.
		logger.info("Starting the MQTT Clients");
		if (engineClientsMonitor.areClientsRunning()) {
			logger.info("MQTT Clients are already running");
		} else {
			engineClientsMonitor.setClientsRunning(engineServersSettings.startMqttClients());
		}
	}

	/**
	 * Stops the MQTT clients if they are running
	 */
	private void stopClientsTrusted() {
		logger.info("Stopping the MQTT Clients");
		// Shuts down only when the monitor says clients run; the running state becomes the
		// negation of the shutdown result.
		if (engineClientsMonitor.areClientsRunning()) {
			engineClientsMonitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));
		} else {
			logger.info("MQTT Clients are not running");
		}
	}

	/**
	 * Returns the token of a selected diagnostics node that names it in the sys and cmd topics
	 */
	private static String diagnosticsTopicNode(String node) {
		// Examples: "Group1/NodeA" gives "NodeA"; "a/b/c" gives "b"; "NodeA" gives "NodeA"; null
		// gives null.
		if (node == null) {
			return null;
		}
		String[] tokens = node.split("/");
		return tokens.length > 1 ? tokens[1] : node;
	}

	@Override
	public List<ConfigCategory> getConfigCategories() {
		// Single menu category.
		return Collections.singletonList(CATEGORY);
	}

	@Override
	public List<? extends IConfigTab> getConfigPanels() {
		// Single settings tab.
		return Arrays.asList(SETTINGS_CONFIG_TAB);
	}

	@Override
	public void sendEvent(Map<String, Object> eventMap) throws Exception {
		// The change is marked before notifyObservers delivers the map to the observers on this
		// hook.
		setChanged();
		notifyObservers(eventMap);
	}

	/**
	 * Verifies the gateway database schema matches that expected by the current
	 * module.
	 *
	 * @param context the gateway context
	 */
	private void verifySchema(GatewayContext context) {
		// Table existence is checked before the updates create it, so the custom namespace
		// migration runs only on the first start that adds this table.
		try {
			boolean hadCustomNamespaceConvertRecordTable = context.getSchemaUpdater().tableExists(CustomNamespaceConvertRecord.META);

			// Brings each module record table up to date with its META definition.
			context.getSchemaUpdater().updatePersistentRecords(CustomNamespaceConvertRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(CustomNamespaceRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(DefaultNamespaceConvertRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(EngineCertFileRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(EngineGeneralRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(EngineServerRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(NamespaceFilesRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(NamespaceRecord.META);
			context.getSchemaUpdater().updatePersistentRecords(TopicTokenFilterRecord.META);

			// Only when the conversion table is new.
			if (!hadCustomNamespaceConvertRecordTable)
				migrateCustomNamespaceRecords(context);
		} catch (SQLException e1) {
			// Both handlers only log, and setup continues with record creation.
			logger.error("Error verifying persistent record schemas for Mqtt Engine records", e1);
		} catch (Throwable e) {
			logger.error("Error verifying persistent record schemas for Mqtt Engine records", e);
		}
	}

	/**
	 * Creates the main general record for the MQTTEngine module if it doesn't
	 * already exist
	 * @param context the gateway context
	 */
	private void maybeCreateMEGeneral(GatewayContext context) {
		// The record uses id 0, the id startup and the write handlers pass to find. Its defaults
		// are enabled, node and device commands blocked, and latching off.
		logger.debug("Attempting to create MQTTEngine General Record");
		try {
			EngineGeneralRecord engineGeneralRecord = (EngineGeneralRecord) context.getPersistenceInterface()
					.createNew(EngineGeneralRecord.META);
			engineGeneralRecord.setId((long) 0);
			engineGeneralRecord.setEnabled(true);

			// By default, block all Node commands
			engineGeneralRecord.setBlockNodeCommands(true);

			// By default, block all Device commands
			engineGeneralRecord.setBlockCommands(true);

			// By default, latching is disabled
			engineGeneralRecord.setEnableLatching(false);

			// Lets the schema updater store the record only when none with this id exists.
			context.getSchemaUpdater().ensureRecordExists(engineGeneralRecord);
		} catch (Exception e) {
			logger.error("Failed to establish MEGeneral Record exists", e);
		}
		logger.debug("Mqtt General Record Established");
	}

	/**
	 * Creates the default Sparkplug Namespaces if they don't already exist
	 * @param context the gateway context
	 */
	private void maybeCreateMENamespaces(GatewayContext context) {
		// If there are any custom namespaces, do not create any default Sparkplug
		// namespaces since users could have added their own custom namespaces.

		final SQuery<CustomNamespaceRecord> customNamespaceQuery =
				new SQuery<CustomNamespaceRecord>(CustomNamespaceRecord.META);
		// Custom namespaces are always registered in the server settings, whatever branch follows.
		List<CustomNamespaceRecord> customNamespaceRecords =
				context.getPersistenceInterface().query(customNamespaceQuery);
		logger.debug("Number of custom namespace records: {}", customNamespaceRecords.size());
		for (CustomNamespaceRecord record : customNamespaceRecords) {
			engineServersSettings.addCustomNamespace(record.getId(), record);
		}

		// Create All default Sparkplug Namespaces if no namespaces exist
		final SQuery<NamespaceRecord> defaultNamespaceQuery =
				new SQuery<>(NamespaceRecord.META);
		List<NamespaceRecord> defaultNamespaceRecords =
				context.getPersistenceInterface().query(defaultNamespaceQuery);
		logger.debug("Number of default namespace records: {}",  defaultNamespaceRecords.size());
		// Built-in namespaces are created only when both tables are empty. Example: 0 default and
		// 2 custom records means none are created.
		if (defaultNamespaceRecords.isEmpty() && customNamespaceRecords.isEmpty()) {
			logger.debug("Creating Default Namespaces Records");
			try {
				// create Sparkplug A namespace
				NamespaceRecord namespacesRecord =
						(NamespaceRecord) context.getPersistenceInterface()
								.createNew(NamespaceRecord.META);
				namespacesRecord.setId(NAMESPACE_SPARKPLUG_A_RECORD_ID);
				// The namespace receives the settings' current filter list for its type.
				namespacesRecord.setNamespaceType(NamespaceType.SparkplugA, engineServersSettings.getSpaTopicTokenFilters());
				context.getSchemaUpdater().ensureRecordExists(namespacesRecord);

				// Create Sparkplug B namespace
				namespacesRecord =
						(NamespaceRecord) context.getPersistenceInterface()
								.createNew(NamespaceRecord.META);
				namespacesRecord.setId(NAMESPACE_SPARKPLUG_B_RECORD_ID);
				namespacesRecord.setNamespaceType(NamespaceType.SparkplugB, engineServersSettings.getSpbTopicTokenFilters());
				context.getSchemaUpdater().ensureRecordExists(namespacesRecord);

				// Create Elecsys namespace
				namespacesRecord =
						(NamespaceRecord) context.getPersistenceInterface()
								.createNew(NamespaceRecord.META);
				namespacesRecord.setId(NAMESPACE_ELECSYS_RECORD_ID);
				namespacesRecord.setNamespaceType(NamespaceType.Elecsys, engineServersSettings.getElecsysTopicTokenFilters());
				context.getSchemaUpdater().ensureRecordExists(namespacesRecord);

				// Create Xirgo namespace
				namespacesRecord =
						(NamespaceRecord) context.getPersistenceInterface()
								.createNew(NamespaceRecord.META);
				namespacesRecord.setId(NAMESPACE_XIRGO_RECORD_ID);
				// Xirgo gets no filter list.
				namespacesRecord.setNamespaceType(NamespaceType.Xirgo, null);
				context.getSchemaUpdater().ensureRecordExists(namespacesRecord);
			} catch (Exception e) {
				logger.error("Failed to create Default Namespaces Records", e);
			}
		} else {
			logger.debug("Not creating Default Namespaces Records because one or more already exist");
		}

		// Create Default Files namespace record
		final SQuery<NamespaceFilesRecord> namespaceFilesRecordQuery =
				new SQuery<NamespaceFilesRecord>(NamespaceFilesRecord.META);
		List<NamespaceFilesRecord> namespaceFilesRecords =
				context.getPersistenceInterface().query(namespaceFilesRecordQuery);
		// The files record is created independently of the namespace check above.
		if (namespaceFilesRecords.isEmpty()) {
			try {
				NamespaceFilesRecord namespaceFilesRecord =
					(NamespaceFilesRecord) context.getPersistenceInterface()
							.createNew(NamespaceFilesRecord.META);
				namespaceFilesRecord.setId(NAMESPACE_FILES_RECORD_ID);
				context.getSchemaUpdater().ensureRecordExists(namespaceFilesRecord);
			} catch (Exception e) {
				logger.error("Failed to create Default Namespaces Files Record", e);
			}
		}
	}

	/**
	 * Removes the BB Wzzard namespace during startup since it has been deprecated
	 * @param context
	 */
	private void maybeRemoveBBWzzardNamespace(GatewayContext context) {
		// Finds records through the context held by EngineSettings, the same one setup passes in.
		final SQuery<NamespaceRecord> query = new SQuery<NamespaceRecord>(NamespaceRecord.META);
		List<NamespaceRecord> namespaceRecords = EngineSettings.getInstance().getContext().getPersistenceInterface().query(query);
		for (NamespaceRecord namespaceRecord : namespaceRecords) {
			if (namespaceRecord.getNamespaceType() == NamespaceType.BBWzzard) {
				logger.info("The BB Wzzard namespace has been deprecated and is being removed");
				// Each deprecated record is deleted, then saved with notification so listeners see
				// the change.
				namespaceRecord.deleteRecord();
				PersistenceUtils.saveAndNotify(namespaceRecord, RecordOperation.UPDATE, context);
			}
		}
	}

	/**
	 * Creates the default EngineServerRecord if none already exist
	 * @param context the gateway context
	 */
	private void maybeCreateMEServers(GatewayContext context) {
		logger.debug("Attempting to create default MQTTEngine Servers record");
		try {
			// A default server is created only when the table has no rows.
			final SQuery<EngineServerRecord> query = new SQuery<EngineServerRecord>(EngineServerRecord.META);
			final List<EngineServerRecord> records = context.getPersistenceInterface().query(query);
			if (records != null && records.size() > 0) {
				logger.trace("EngineServerRecord already exists - not creating");
				return;
			}

			// Only populate the default server if its generated Id is one
			PersistenceSession persistenceSession = context.getPersistenceInterface().getSession();
			// Creating the record draws a generated key inside an open session.
			EngineServerRecord serversRecord =
					(EngineServerRecord) persistenceSession.createWithGeneratedKey(EngineServerRecord.META);

			// The defaults are committed only when the generated key is 1; any other key rolls the
			// row back, so no default server appears.
			if(serversRecord.getId() == 1L) {
				serversRecord.setName("Chariot SCADA");
				serversRecord.setUrl("tcp://localhost:1883");
				serversRecord.setMqttServerConnectionEnabled(true);
				serversRecord.setUsername("admin");
				serversRecord.setPassword("changeme");
				// The commit makes the default server persistent.
				persistenceSession.commit();
				logger.debug("Default Mqtt Servers record established");
			} else {
				persistenceSession.rollback();
			}

			// Closes the session after either commit or rollback.
			persistenceSession.close();
		} catch (Exception e) {
			logger.error("Failed to establish MEServers Record exists", e);
		}
	}

	/**
	 * Gives each custom namespace one conversion record at order 0 that replaces "." with "_".
	 * Example: namespace id 7 gets a conversion with customNamespaceId 7, source "." and
	 * replacement "_".
	 */
	private void migrateCustomNamespaceRecords(GatewayContext context) {
		logger.debug("Attempting to migrate Custom Namespace Records");
		final SQuery<CustomNamespaceRecord> query = new SQuery<CustomNamespaceRecord>(CustomNamespaceRecord.META);
		List<CustomNamespaceRecord> customNamespaceRecords = context.getPersistenceInterface().query(query);
		if (customNamespaceRecords != null) {
			for (CustomNamespaceRecord customNamespaceRecord : customNamespaceRecords) {
				// Each record gets its own session, closed by try-with-resources.
				try (PersistenceSession persistenceSession = context.getPersistenceInterface().getSession()) {
					logger.info("Attempting to migrate Custom Namespace Record: {}", customNamespaceRecord.getName());
					CustomNamespaceConvertRecord convertRecord =
							(CustomNamespaceConvertRecord) persistenceSession.createWithGeneratedKey(CustomNamespaceConvertRecord.META);
					convertRecord.setCustomNamespaceId(customNamespaceRecord.getId());
					convertRecord.setOrderIndex(0);
					convertRecord.setSource(".");
					convertRecord.setReplacement("_");

					logger.info("Successfully migrated Custom Namespace Record: {}", customNamespaceRecord.getName());
				} catch (Exception e) {
					// A failure is logged by name, and the loop goes on with the next namespace.
					logger.error("Failed to migrate Custom Namespace Record {}", customNamespaceRecord.getName());
				}
			}
		}
	}

	/**
	 * Moves the comma-separated application ID filters into group filter records, then clears the
	 * old field. Example: "g1, g2" gives six records, one each for Elecsys, Sparkplug A and
	 * Sparkplug B per trimmed group.
	 */
	@SuppressWarnings("deprecation")
	private void maybeMigrateApplicationIdFilters(GatewayContext context) {
		try {
			final SQuery<EngineGeneralRecord> generalRecordQuery =
					new SQuery<EngineGeneralRecord>(EngineGeneralRecord.META);
			// Takes the first general record; maybeCreateMEGeneral runs earlier in setup for that
			// reason, and an empty result throws into the catch below.
			EngineGeneralRecord generalRecord =
					context.getPersistenceInterface().query(generalRecordQuery).get(0);
			if (generalRecord != null && generalRecord.getApplicationIdFilters() != null
					&& !generalRecord.getApplicationIdFilters().trim().isEmpty()) {
				logger.info("Migrating application application ID filters: {}",
						generalRecord.getApplicationIdFilters().trim());

				// Add application filters to Elecsys, Sparkplug A, and Sparkplug B namespace filters
				String[] groupFilters =
						generalRecord.getApplicationIdFilters().trim().split(",");
				// Each group is trimmed before it is stored.
				for (String groupFilter : groupFilters) {
					// Migrate Elecsys group filter
					PersistenceSession persistenceSession =
							context.getPersistenceInterface().getSession();
					TopicTokenFilterRecord topicTokenFilterRecord =
							(TopicTokenFilterRecord) persistenceSession.createWithGeneratedKey(TopicTokenFilterRecord.META);
					// Sessions are opened and closed per filter record.
					topicTokenFilterRecord.setGroupId(groupFilter.trim());
					topicTokenFilterRecord.setNamespaceId(NAMESPACE_ELECSYS_RECORD_ID);
					persistenceSession.close();

					// Migrate Sparkplug A group filter
					persistenceSession =
							context.getPersistenceInterface().getSession();
					topicTokenFilterRecord =
							(TopicTokenFilterRecord) persistenceSession.createWithGeneratedKey(TopicTokenFilterRecord.META);
					topicTokenFilterRecord.setGroupId(groupFilter.trim());
					topicTokenFilterRecord.setNamespaceId(NAMESPACE_SPARKPLUG_A_RECORD_ID);
					persistenceSession.close();

					// Migrate Sparkplug B group filter
					persistenceSession =
							context.getPersistenceInterface().getSession();
					topicTokenFilterRecord =
							(TopicTokenFilterRecord) persistenceSession.createWithGeneratedKey(TopicTokenFilterRecord.META);
					topicTokenFilterRecord.setGroupId(groupFilter.trim());
					topicTokenFilterRecord.setNamespaceId(NAMESPACE_SPARKPLUG_B_RECORD_ID);
					persistenceSession.close();
				}

				// Clear application ID filters from database
				generalRecord.setApplicationIdFilters(null);
				// Clearing and saving the field stops the migration from running again on the next
				// setup.
				PersistenceUtils.saveAndNotify(generalRecord, RecordOperation.UPDATE, context);
			}
		} catch (Exception e) {
			// Migration errors are logged, and setup continues.
			logger.error("Failed to establish MEServers Record exists", e);
		}
	}

	/**
	 * <p>
	 * Stales all Tags under the 'Edge Nodes' folder which have an existing value,
	 * including the members of UDT instances, keeping their last values.
	 * </p>
	 *
	 * @param context The Gateway Context
	 */
	@SuppressWarnings("unused")
	private void staleAllTags(GatewayContext context) throws Exception {
		// Check if the 'Edge Nodes' folder exists
		if (!TagUtils.tagExists(context, PROVIDER_NAME, TagPathParser.parseSafe(PROVIDER_NAME, "Edge Nodes"))) {
			// Returns early before the first node creates the 'Edge Nodes' folder.
			logger.trace("Not staling any Tags, 'Edge Nodes' folder does not yet exist");
			return;
		}

		// Get all the children Tag Configurations for all edge nodes
		List<TagConfiguration> tagConfigs = TagUtils.getTagConfigsRecursive(context, PROVIDER_NAME, "Edge Nodes", true);
		// Collects the stale updates in a map first and applies them after the scan.
		if (tagConfigs != null) {
			// Create a UDT definition structure from the UDT definition tag configurations
			Map<String, TagValueComponents> tagsToStale = new HashMap<>();
			// UDT definitions are read so each UDT instance's member names can be resolved by type
			// id.
			final List<TagConfiguration> tagConfigurations = TagUtils.getTagConfigsRecursive(context, PROVIDER_NAME, TagConstants.UDT_ROOT_PATH.toStringPartial(), false);
			final Map<String ,List<String>> udtDefMemberNames = new HashMap<>();
			final List<Metric> udtDefinitions = new ArrayList<>();
			// Fills udtDefMemberNames with member names per UDT definition.
			SparkplugUtils.addUdtDefinitions(context, null, udtDefMemberNames, udtDefinitions, tagConfigurations, false);

			// Iterate over all Tags
			for (TagConfiguration tagConfig : tagConfigs) {
				// Each configuration is checked: control and info tags, folders and unknown types
				// are skipped.
				TagPath path = tagConfig.getPath();

				// Filter to Tags, and not Folders
				TagObjectType type = tagConfig.getType();
				String pathString = tagConfig.getPath().toStringFull();
				logger.debug("Full Path: {}", pathString);
				// Control and info tags are checked before the type test and never staled.
				if (EngineTagUtils.isControlOrInfoTag(pathString)) {
					logger.trace("Ignoring Info/Control Tag with path={} and value={}", pathString, tagConfig.get(WellKnownTagProps.Value));
					continue;
				} else if (TagObjectType.Folder.equals(type) || TagObjectType.Unknown.equals(type)) {
					// Ignore Folder Tags
					logger.trace("Ignoring Tag of type {} with path={} and value={}", type, pathString,
							tagConfig.get(WellKnownTagProps.Value));
					// Folder and unknown-type entries are skipped.
					continue;
				}

				try {
					// Prefers the bound or default value from the configuration and falls back to
					// a live read.
					QualifiedValue value =
							(QualifiedValue) tagConfig.getBoundOrDefault(WellKnownTagProps.Value);
					if (value == null) {
						value = TagUtils.getTagValue(context, PROVIDER_NAME, path);
					}

					// Tags already at Bad_Stale are left out.
					if (value.getQuality() != null && value.getQuality().getCode() == QualityCode.Bad_Stale.getCode()) {
						logger.debug("Tag {} is already stale, ignoring", tagConfig.getName());
						continue;
					}

					// Set the quality as Bad_Stale
					logger.debug("Attempting to stale Tag: {}", tagConfig.getName());
					logger.trace("                  Value: {}", value);
					logger.trace("                Removed: {}", tagConfig.isRemoved());

					// Handle UDT instances by iterating over all the defined members of the UDT
					if ((tagConfig.getType() == TagObjectType.UdtInstance) && (udtDefMemberNames != null) && !udtDefMemberNames.isEmpty()) {
						// The type id selects which definition's members apply.
						String typeId = (String) tagConfig.get(WellKnownTagProps.TypeId);
						logger.trace("Found UDT tag to stale: {}", pathString);

						// Determine the member tags of the UDT based on the members in the UDT definition
						List<TagConfiguration> memberTagConfigs = TagUtils.getMemberTagConfigurations(context, BirthValueMap.getInstance(PROVIDER_NAME),
								udtDefMemberNames, null, typeId, PROVIDER_NAME, null, pathString, null);
						// Each member's own current value is read and kept with stale quality.
						if ((memberTagConfigs != null) && !memberTagConfigs.isEmpty()) {
							// Iterate over the UDT instance members and stale their value
							for (TagConfiguration memberTagConfig : memberTagConfigs) {
								TagPath memberPath = memberTagConfig.getPath();

								// If we have a valid QualifiedValue set tag to stale using the last value.
								QualifiedValue qualifiedValue = TagUtils.getTagValue(EngineSettings.getInstance().getContext(),
										PROVIDER_NAME, memberPath);
								// A member with no readable value is staled with a null value.
								Object valueObject = ((qualifiedValue != null) ? qualifiedValue.getValue() : null);
								// Keyed by full path, so a member reached both through its UDT
								// instance and as its own entry gets one update, and the later put
								// wins.
								tagsToStale.put(memberTagConfig.getPath().toStringFull(),
										new TagValueComponents(memberTagConfig.getPath().toStringFull(), valueObject,
												QualityCode.Bad_Stale));
							}
						}
					}

					// Stale the tag itself using its last value
					if (value != null) {
						// The tag keeps its last value; only the quality changes.
						Object valueObject = value.getValue();
						logger.trace("For {}, setting value={}", pathString, value);
						tagsToStale.put(pathString,
								new TagValueComponents(pathString, valueObject, QualityCode.Bad_Stale));
					}

				} catch (Exception e) {
					logger.error("Failed to stale tag: {}", pathString, e);
				}
			}

			// Stale all the Tags
			for (TagValueComponents tagValueComponents : tagsToStale.values()) {
				// Updates are applied after the scan, one per collected path.
				logger.trace("Marking tag STALE - path: {}, value: {}", tagValueComponents.getTagPath(),
						tagValueComponents.getValue());
				// Writes the last value with Bad_Stale quality through the provider.
				getTagProvider().updateValue(tagValueComponents.getTagPath(), tagValueComponents.getValue(),
						tagValueComponents.getQualityCode());
			}
		}
	}
}
