/*
 * Embeds a Moquette MQTT broker in the Ignition gateway and starts or stops it from three inputs:
 * the persisted general settings record, the user records, and the module's license and redundancy
 * state. setup creates the schemas and default records, loads users into the authenticator and
 * authorizer, builds the broker Properties and registers listeners for record and redundancy
 * changes. startup then stores the license state, may start the broker, and creates a tag provider
 * holding a writable enable tag and a connected-clients tag. Each record change, and each write to
 * the enable tag, refreshes users or properties, stops the broker and then calls
 * handleStateChange, which picks a connection limit from the license and starts the broker only
 * when the module is enabled and this gateway is active. All start and stop work synchronizes on
 * serverStateLock, which guards the shared running flag, props and server.
 */
package com.valsaria.mqtt.distributor.gateway;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.mqtt.common.gateway.CommonGwHook;
import com.valsaria.mqtt.common.gateway.LicenseStateCallback;
import com.valsaria.mqtt.common.gateway.LicenseStateUtils;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.distributor.gateway.impl.CirrusAuthenticator;
import com.valsaria.mqtt.distributor.gateway.impl.CirrusAuthorizer;
import com.valsaria.mqtt.distributor.gateway.model.LicenseEdition;
import com.valsaria.mqtt.distributor.gateway.record.DistributorGeneralRecord;
import com.valsaria.mqtt.distributor.gateway.record.UserRecord;
import com.valsaria.mqtt.distributor.gateway.web.MainPanel;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.licensing.LicenseRestriction;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.licensing.ModuleLicense;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.util.ActiveInactiveFilter;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ProviderConfiguration;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;
import com.inductiveautomation.ignition.gateway.util.GatewayUtils;
import com.inductiveautomation.ignition.gateway.web.models.ConfigCategory;
import com.inductiveautomation.ignition.gateway.web.models.DefaultConfigTab;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import io.moquette.server.NotificationCallback;
import io.moquette.server.Server;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

/**
 * The MD gateway hook - this starts the MQTT Distributor module
 */
public class DistributorGwHook extends CommonGwHook implements NotificationCallback {

    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(DistributorGwHook.class.getName());

    // Configuration Panel
    private static final String[] MQTT_DISTRIBUTOR_MENU_PATH = {"mqttdistributor"};
    /**
     * Category id is the single menu path entry; the header text comes from the MQTTDistributor
     * bundle key, so the bundle registered in setup must be present for it to render.
     */
    public static final ConfigCategory CATEGORY = new ConfigCategory(MQTT_DISTRIBUTOR_MENU_PATH[0], "MQTTDistributor.nav.header", 801);
    /**
     * Single settings tab under CATEGORY, rendered by MainPanel; the terms are the search words
     * the gateway config search matches against.
     */
    private static final IConfigTab SETTINGS_CONFIG_TAB = DefaultConfigTab.builder().category(CATEGORY).name("settings").i18n("MQTTDistributor.nav.settings.title").page(MainPanel.class).terms("mqtt server", "mqttdistributor settings", "mqtt", "distributor").build();

    /**
     * The name of the bundle
     */
    public static final String BUNDLE_NAME = "MQTTDistributor";

    /**
     * Used as the managed tag provider name, as the provider argument to every ModuleTagUtils
     * call, and in log messages, so renaming it creates a separate provider.
     */
    public static final String PROVIDER_NAME = "MQTT Distributor";

    /**
     * Tag path inside the provider; written from the general record's enabled flag and writable by
     * users through the handler set up in startup.
     */
    private static final String DISTRIBUTOR_ENABLE_TAG = "Distributor Control/Enabled";
    /**
     * Int4 tag set to 0 at startup and on every stop, and updated from the broker via clientCount.
     */
    private static final String DISTRIBUTOR_CONNECTED_CLIENTS_TAG = "Distributor Info/Connected Clients";

    /**
     * Relative keystore path handed to the broker as jks_path, only when TLS is enabled in the
     * general record.
     */
    private static final String IGNITION_KEYSTORE_FOLDER = "webserver/ssl.pfx";
    /**
     * Passed as both the key store password and the key manager password in the TLS properties.
     */
    private static final String IGNITION_KEYSTORE_PASSWORD = "ignition";

    /**
     * Null until startup or a license notification sets it; listeners that run earlier pass null
     * to handleStateChange, which then only stops the broker.
     */
    private LicenseState currentLicenseState;

    /**
     * The instance of the Distributor Settings
     */
    private static DistributorSettings settings = DistributorSettings.getInstance();

    /**
     * Created once in setup and reused for every start and stop, so restarts call startServer
     * again on the same instance; it stays null if setup fails before that point.
     */
    private Server server;
    /**
     * Guarded by serverStateLock; becomes true only after startServer returns normally and is
     * reset to false in the finally block of trustedStopServer.
     */
    private boolean serverIsRunning;
    /**
     * Rebuilt from scratch by setupServerProperties on each general record change; startMqttServer
     * then overwrites max_connections according to the license before each start.
     */
    private Properties props;

    /**
     * Monitor for all start and stop paths; Java monitors are reentrant, so startMqttServer can
     * call trustedStartup and stopMqttServer can call trustedStopServer while holding it.
     */
    private Object serverStateLock = new Object();

    /**
     * Mirrors the general record's enabled flag; trustedStartup refuses to start the broker while
     * it is false.
     */
    private boolean enabled = false;

    /**
     * Kept so shutdown can unregister the same listener instance it registered in setup.
     */
    private ActiveInactiveFilter redundancyStateListener;

    /**
     * One instance serves as both the script module and the RPC handler for every client session;
     * it is null until setup runs.
     */
    private DistributorRPCImpl distributorRPCImpl;

    /**
     * If the MQTT Distributor is enabled
     *
     * @return enabled
     */
    protected boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets if the MQTT Distributor is enabled
     *
     * @param enabled
     */
    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Order matters here: the settings context is set before anything reads it through settings,
     * schemas are updated before records are read, and users, props and the enabled flag are all
     * loaded before any listener or license callback can start the broker. Any exception skips the
     * remaining steps and is only logged.
     */
    @Override
    public void setup(final GatewayContext context) {
        // Setup the MQTT Distributor Module
        try {
            settings.setContext(context);
            // Set before the broker, and so its Netty stack, is first started, so leak detection
            // runs in simple mode with at most 32 recorded access points per leaked buffer.
            System.setProperty("io.netty.leakDetection.level", "simple");
            System.setProperty("io.netty.leakDetection.maxRecords", "32");

            context.getSchemaUpdater().updatePersistentRecords();

            distributorRPCImpl = new DistributorRPCImpl(context);
            // The filter needs the current activity level so that it reports only real transitions
            // away from the state the gateway is already in.
            ActivityLevel initialLevel = context.getRedundancyManager().getCurrentState().getActivityLevel();

            this.redundancyStateListener = new ActiveInactiveFilter(initialLevel) {
                @Override
                @SuppressWarnings("Duplicates")
                public void transitionToActive(RedundancyState state) {
                    logger.info("Transition to Active State: {}", state);
                    // Going active re-runs the license check, which starts the broker when license
                    // and enabled flag allow; with no license state yet, it just stops.
                    handleStateChange(currentLicenseState);
                }

                @Override
                @SuppressWarnings("Duplicates")
                public void transitionToInactive(RedundancyState state) {
                    logger.info("Transition to Inactive State: {}", state);
                    // An inactive redundant gateway must not serve MQTT, so the broker is stopped
                    // regardless of license.
                    stopMqttServer();
                }
            };
            context.getRedundancyManager().addRedundancyStateListener(this.redundancyStateListener);

            // Register bundle
            BundleUtil.get().addBundle(BUNDLE_NAME, this.getClass(), BUNDLE_NAME);

            // Creates or updates the tables for both record types before the seed and find calls
            // below rely on them.
            verifySchema(context);

            maybeCreateGeneralRecord(context);

            maybeCreateUserRecord(context);

            // Reads the row with id 0 that maybeCreateGeneralRecord seeds; if no such row exists,
            // the getters below throw and the outer catch logs the error, skipping the rest of
            // setup.
            DistributorGeneralRecord mdGeneralRecord = (DistributorGeneralRecord) context.getPersistenceInterface().find(DistributorGeneralRecord.META, 0L);

            // Users must be loaded before the broker can start, because authentication and
            // authorization run against this list.
            updateAuthProperties();

            // Static flag on the authorizer, kept in step with the allow_anonymous property set in
            // setupServerProperties.
            CirrusAuthorizer.setAllowAnonymous(mdGeneralRecord.getAllowAnonymousConnections());

            // Only constructed here; the broker is started later by the license path in startup or
            // by a listener.
            server = new Server();

            // Must run before the first startMqttServer call, which writes max_connections into
            // props and passes props to startServer.
            setupServerProperties(mdGeneralRecord);

            setEnabled(mdGeneralRecord.getEnabled());

            // Listen to when the config changes
            DistributorGeneralRecord.META.addRecordListener(new IRecordListener<DistributorGeneralRecord>() {
                // Applies the new settings by restarting the broker, then mirrors the record's
                // enabled flag onto the enable tag so the tag reflects edits made on the settings
                // page.
                @Override
                public void recordUpdated(final DistributorGeneralRecord record) {
                    logger.info("DistributorGeneralRecord record with ID {} updated", record.getId());

                    //Call the handle function to process MQTT Server shutdown or start up
                    handleMDGeneralRecordUpdate(record);

                    // MAP the MQTT Distributor enabled to the MQTT Distributor enable tag
                    ModuleTagUtils.updateModuleTagValue(DistributorSettings.getInstance().getContext(), DistributorSettings.getInstance().getMqttTagProvider(), DistributorGwHook.PROVIDER_NAME, DISTRIBUTOR_ENABLE_TAG, DataType.Boolean, record.getEnabled());

                }

                @Override
                public void recordAdded(final DistributorGeneralRecord record) {
                    logger.info("DistributorGeneralRecord record with ID {} added", record.getId());
                }

                @Override
                public void recordDeleted(final KeyValue keyValue) {
                    logger.info("DistributorGeneralRecord record with ID {} deleted", keyValue);
                }
            });

            // Listen to when the config changes
            UserRecord.META.addRecordListener(new IRecordListener<UserRecord>() {
                // Any user change reloads the whole user list and stops the broker;
                // handleStateChange then starts it again only if license, enabled flag and
                // redundancy state allow.
                @Override
                public void recordUpdated(final UserRecord record) {
                    logger.info("UserRecord record with ID {} updated", record.getId());

                    //Call the handle function to process MQTT Server shutdown or start up
                    updateAuthProperties();

                    stopMqttServer();

                    handleStateChange(currentLicenseState);
                }

                // Same reload-and-restart sequence as for an update, so a newly added user can
                // connect after the restart.
                @Override
                public void recordAdded(final UserRecord record) {
                    logger.info("UserRecord record with ID {} added", record.getId());

                    //Call the handle function to process MQTT Server shutdown or start up
                    updateAuthProperties();

                    stopMqttServer();

                    handleStateChange(currentLicenseState);
                }

                // Same sequence again; the reload drops the deleted user from the authenticator
                // and authorizer lists.
                @Override
                public void recordDeleted(final KeyValue keyValue) {
                    logger.info("UserRecord record with ID {} deleted", keyValue);

                    //Call the handle function to process MQTT Server shutdown or start up
                    updateAuthProperties();

                    stopMqttServer();

                    handleStateChange(currentLicenseState);
                }
            });

            logger.debug("Done setting up MQTTDistributor");

            // Set logging level of all noisy netty and moquette classes
            LogManager.getLogger("io.moquette.parser.netty.PublishDecoder").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.server.Server").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.server.netty.NettyAcceptor").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.server.netty.NettyMQTTHandler").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.ClientSession").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.impl.ProtocolProcessor").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.impl.SimpleMessaging").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.impl.subscriptions.SubscriptionsStore").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.persistence.MapDBMessagesStore").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.persistence.MapDBPersistentStore").setLevel(Level.WARN);
            LogManager.getLogger("io.moquette.spi.persistence.MapDBSessionsStore").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.bootstrap.ServerBootstrap").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.buffer.ByteBufUtil").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.AbstractChannel").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.ChannelInitializer").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.ChannelOutboundBuffer").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.DefaultChannelPipeline").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.MultithreadEventLoopGroup").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.nio.AbstractNioChannel").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.nio.NioEventLoop").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.channel.socket.nio.NioServerSocketChannel").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.NetUtil").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.Recycler").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.ReferenceCountUtil").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.ResourceLeakDetector").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.concurrent.DefaultPromise").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.concurrent.DefaultPromise.rejectedExecution").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.concurrent.GlobalEventExecutor").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.concurrent.SingleThreadEventExecutor").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.internal.Cleaner0").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.internal.PlatformDependent").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.internal.PlatformDependent0").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.internal.SystemPropertyUtil").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.internal.ThreadLocalRandom").setLevel(Level.WARN);
            LogManager.getLogger("io.netty.util.internal.logging.InternalLoggerFactory").setLevel(Level.WARN);
        } catch (Exception e) {
            // Setup failures are only logged; the module keeps loading, and later calls may find
            // server, props or the RPC impl still null.
            logger.error("Error setting up MQTTDistributor module", e);
        }
    }

    /*
    Whenever the config is updated we need to do the following:
        * Update the authentication properties
        * Set the allow anonymous to the record
        * Update the server properties with what the user likes
        * Stop the Distributor and start it again based on the license and redundancy state
     */
    private void handleMDGeneralRecordUpdate(DistributorGeneralRecord record) {
        // Reloads users too, so the broker always restarts against the current user table as well
        // as the new settings.
        updateAuthProperties();

        CirrusAuthorizer.setAllowAnonymous(record.getAllowAnonymousConnections());

        setupServerProperties(record);

        setEnabled(record.getEnabled());

        // startMqttServer and trustedStartup do nothing when the broker is already running, so it
        // must be stopped first or it would keep serving with the old props.
        stopMqttServer();

        handleStateChange(currentLicenseState);
    }

    /**
     * Reads every user record and hands the same list to both the authenticator and the
     * authorizer, keeping them in step.
     */
    private void updateAuthProperties() {
        SQuery<UserRecord> query = new SQuery<UserRecord>(UserRecord.META);
        List<UserRecord> records = settings.getContext().getPersistenceInterface().query(query);

        // The instance is not kept; only its construction with the records is used here.
        new CirrusAuthenticator(records);

        CirrusAuthorizer.setUsers(records);

        // The query result may be null or empty; either case is only logged, and the list is
        // passed on unchanged above.
        if (records != null && !records.isEmpty()) {
            logger.debug("Number of user records: {}", records.size());
        } else {
            logger.debug("No user records");
        }
    }


    /**
     * Builds a new Properties set for the broker from the record; when a listener is switched off
     * its port falls back to a fixed default, e.g. enableTCP false with port 2000 gives port
     * "1883", and enableWebsocket false gives websocket_port "8090".
     */
    private void setupServerProperties(DistributorGeneralRecord mdGeneralRecord) {
        String portString = mdGeneralRecord.getEnableTCP() ? Integer.toString(mdGeneralRecord.getPort()) : "1883";
        String websocketPortString = mdGeneralRecord.getEnableWebsocket() ? Integer.toString(mdGeneralRecord.getWebsocketPort()) : "8090";

        // The recordUpdated() prefix is printed even when setup calls this method.
        logger.debug("recordUpdated(): ID:                  {}", mdGeneralRecord.getId());
        logger.debug("recordUpdated(): Port:                {}", portString);
        logger.debug("recordUpdated(): Websocket Port:      {}", websocketPortString);
        logger.debug("recordUpdated(): EnableTLS:           {}", mdGeneralRecord.getEnableTLS());
        logger.debug("recordUpdated(): SecurePort:          {}", mdGeneralRecord.getSecurePort());
        logger.debug("recordUpdated(): SecureWebsocketPort: {}", mdGeneralRecord.getSecureWebsocketPort());
        logger.debug("Allow anonymous? {}", mdGeneralRecord.getAllowAnonymousConnections());

        // A fresh object each time, so TLS keys from an earlier configuration disappear once TLS
        // is turned off.
        props = new Properties();

        props.setProperty("tcp_enabled", mdGeneralRecord.getEnableTCP().toString());
        props.setProperty("tls_enabled", mdGeneralRecord.getEnableTLS().toString());
        props.setProperty("ws_enabled", mdGeneralRecord.getEnableWebsocket().toString());
        props.setProperty("wss_enabled", mdGeneralRecord.getEnableSecureWebsocket().toString());

        props.setProperty("persistent_store", "");
        props.setProperty("port", portString);
        props.setProperty("websocket_port", websocketPortString);
        props.setProperty("host", "0.0.0.0");
        // The broker builds its authenticator and authorizer from these class names, which is why
        // user lists are pushed to CirrusAuthenticator and CirrusAuthorizer beforehand.
        props.setProperty("authenticator_class", "com.valsaria.mqtt.distributor.gateway.impl.CirrusAuthenticator");
        props.setProperty("authorizator_class", "com.valsaria.mqtt.distributor.gateway.impl.CirrusAuthorizer");
        props.setProperty("allow_anonymous", Boolean.toString(mdGeneralRecord.getAllowAnonymousConnections()));
        // Starting value only; startMqttServer replaces it from the license (53, 253 or the
        // licensed client count) before each start.
        props.setProperty("max_connections", Integer.toString(253));
        props.setProperty("autosave_interval", "30");

        // Secure ports and keystore settings are added only when TLS is enabled, although
        // wss_enabled is written from the record in every case.
        if (mdGeneralRecord.getEnableTLS()) {
            logger.debug("Setting up TLS");
            // put with a String value has the same effect as setProperty.
            props.put("ssl_port", Integer.toString(mdGeneralRecord.getSecurePort()));
            props.setProperty("secure_websocket_port", Integer.toString(mdGeneralRecord.getSecureWebsocketPort()));
            logger.trace("Setting the '{}' to '{}' ...", "jks_path", IGNITION_KEYSTORE_FOLDER);
            props.put("jks_path", IGNITION_KEYSTORE_FOLDER);
            props.put("key_store_password", IGNITION_KEYSTORE_PASSWORD);
            props.put("key_manager_password", IGNITION_KEYSTORE_PASSWORD);
        }
    }

    /**
     * handleStateChange runs before the tag provider exists, so the broker may start, and report
     * client counts, before the tags below are created.
     */
    @Override
    public void startup(LicenseState licenseState) {
        logger.debug("License state: {}", licenseState);
        this.currentLicenseState = licenseState;
        handleStateChange(licenseState);

        try {
            logger.debug("Starting the {} TagProvider", PROVIDER_NAME);

            // Tags are neither persisted nor value-persisted, so the provider and its two tags are
            // rebuilt on each startup.
            ProviderConfiguration configuration = new ProviderConfiguration(PROVIDER_NAME);
            configuration.setAllowTagDeletion(true);
            configuration.setAllowTagCustomization(true);
            configuration.setPersistTags(false);
            configuration.setPersistValues(false);
            // Provider attribute flags
            configuration.setAttribute(512, false);
            configuration.setAttribute(128, false);
            configuration.setAttribute(64, true);

            // Reuses a provider with this name if one already exists, otherwise creates it with
            // the configuration above.
            ManagedTagProvider managedTagProvider = TagUtils.getOrCreateManagedTagProvider(settings.getContext().getTagManager(), configuration);

            // Stored on the settings singleton so listeners, the write handler, clientCount and
            // shutdown can all reach the provider.
            DistributorSettings.getInstance().setMqttTagProvider(managedTagProvider);

            // Make module Enable tag writable.
            ModuleTagUtils.initializeWritableModuleTag(settings.getContext(), managedTagProvider, PROVIDER_NAME, DISTRIBUTOR_ENABLE_TAG, DataType.Boolean, this.isEnabled(), new WriteHandler() {
                @Override
                public QualityCode write(TagPath target, Object value) {
                    // Unwraps a QualifiedValue if one was written, so the value compared and
                    // stored below is the raw object.
                    QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                    value = qv.getValue();
                    // The tag value is updated first, even when the stored configuration turns out
                    // to be unchanged.
                    ModuleTagUtils.updateModuleTagValue(DistributorSettings.getInstance().getContext(), DistributorSettings.getInstance().getMqttTagProvider(), DistributorGwHook.PROVIDER_NAME, DISTRIBUTOR_ENABLE_TAG, DataType.Boolean, value);

                    // load the current configuration
                    DistributorGeneralRecord mdGeneralRecord = (DistributorGeneralRecord) settings.getContext().getPersistenceInterface().find(DistributorGeneralRecord.META, 0L);

                    // A write that matches the stored flag is only logged, which avoids restarting
                    // the broker for no change.
                    if (mdGeneralRecord.getEnabled() == value) {
                        logger.debug("Ingoring write to '{}' due to state not changing, {} == {}", DISTRIBUTOR_ENABLE_TAG, mdGeneralRecord.getEnabled(), value);
                    } else {
                        logger.debug("Setting MQTT Distributor Enabled: {}", value);

                        // Set the persisted value
                        mdGeneralRecord.setEnabled((Boolean) value);

                        // Persist the general record
                        PersistenceUtils.saveAndNotify(mdGeneralRecord, RecordOperation.UPDATE, settings.getContext());

                        // force a config refresh
                        handleMDGeneralRecordUpdate(mdGeneralRecord);
                    }
                    // Reports Good for every write that reaches this point, whether or not the
                    // configuration changed.
                    return QualityCode.Good;
                }
            });

            // Make reporting tag for number of clients connected
            ModuleTagUtils.initializeModuleTag(settings.getContext(), managedTagProvider, PROVIDER_NAME, DISTRIBUTOR_CONNECTED_CLIENTS_TAG, DataType.Int4, 0);
        } catch (Exception e) {
            logger.error("Error starting up " + PROVIDER_NAME + " module", e);
        }
    }

    /**
     * Stores the new state for later listener calls, then re-evaluates it; the broker is not
     * stopped first, so a running broker keeps its current connection limit.
     */
    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        this.currentLicenseState = licenseState;
        handleStateChange(licenseState);
    }

    /**
     * Exposes distributorRPCImpl to scripts under system.valsaria.distributor, with docs drawn
     * from a properties file.
     */
    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);
        manager.addScriptModule(
            "system.valsaria.distributor",
            distributorRPCImpl,
            new PropertiesFileDocProvider()
        );
    }


    /**
     * The same instance is returned for every session and project.
     */
    @Override
    public Object getRPCHandler(ClientReqSession session, String projectId) {
        return distributorRPCImpl;
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Handle the state change to know if the MQTT Server should be disabled or started
     *
     * @param licenseState
     */
    private void handleStateChange(final LicenseState licenseState) {
        // Maps the license state onto start or stop: activated or trial-to-active starts in
        // licensed mode, active trial starts in trial mode, and expired trial or invalid license
        // stops the broker.
        if (licenseState != null) {
            LicenseStateUtils.handleStateChange(licenseState, null,
                new LicenseStateCallback() {
                    @Override
                    public void licenseStateActivated() {
                        startMqttServer(false, licenseState);
                    }

                    @Override
                    public void licenseStateActiveTrialToActive() {
                        startMqttServer(false, licenseState);
                    }

                    @Override
                    public void licenseStateTrialActive() {
                        startMqttServer(true, licenseState);
                    }

                    @Override
                    public void licenseStateTrialExpired() {
                        stopMqttServer();
                    }

                    @Override
                    public void licenseStateInvalid() {
                        stopMqttServer();
                    }
                });
        } else {
            logger.debug("License is null");
            stopMqttServer();
        }
    }

    /**
     * Holds the lock so a stop cannot interleave with a start running on another thread.
     */
    private void stopMqttServer() {
        synchronized (serverStateLock) {
            if (serverIsRunning) {
                logger.info("Stopping the MQTT Server");
                trustedStopServer();
            } else {
                logger.info("The MQTT Server is not running");
            }
        }
    }

    /**
     * Sets max_connections from the license and then starts the broker if it is not running; a
     * trial allows 253, and otherwise the license needs a module license. With no edition
     * restriction the limit is 53; edition plus gives 253, and edition custom with clients 100
     * gives 100. A clients value that is not a number throws NumberFormatException out of this
     * method, so nothing is started.
     */
    private void startMqttServer(boolean trialMode, LicenseState licenseState) {
        synchronized (serverStateLock) {
            if (trialMode) {
                props.setProperty("max_connections", Integer.toString(253));
            } else if (licenseState == null || licenseState.getModuleLicense() == null) {
                logger.error("License is not valid - not starting MQTT Server");
                return; // license not valid
            } else {
                // Default edition and client count, used when the license carries no restrictions
                // or an unknown edition value.
                LicenseEdition licenceEdition = LicenseEdition.STANDARD;
                int numClients = 53;
                // Set client counts accordingly
                final ModuleLicense moduleLicence = licenseState.getModuleLicense();
                final List<LicenseRestriction> licenseRestrictions = moduleLicence.getLicenseDetails();
                if (licenseRestrictions != null && !licenseRestrictions.isEmpty()) {
                    for (LicenseRestriction licenseRestriction : licenseRestrictions) {
                        // Restriction order does not matter: edition and clients are gathered over
                        // the whole list, and clients only affects the limit when the edition is
                        // custom.
                        if (licenseRestriction.getRestrictionName().equals("edition")) {
                            if (licenseRestriction.getRestrictionValue().equals("standard")) {
                                logger.trace("License is standard");
                                licenceEdition = LicenseEdition.STANDARD;
                            } else if (licenseRestriction.getRestrictionValue().equals("plus")) {
                                logger.trace("License is plus");
                                licenceEdition = LicenseEdition.PLUS;
                            } else if (licenseRestriction.getRestrictionValue().equals("custom")) {
                                logger.trace("License is custom");
                                licenceEdition = LicenseEdition.CUSTOM;
                            }
                        } else if (licenseRestriction.getRestrictionName().equals("clients")) {
                            logger.trace("License should be custom and client max is " + licenseRestriction.getRestrictionValue());
                            numClients = Integer.parseInt(licenseRestriction.getRestrictionValue());
                        }
                    }
                }
                // Set Client Counts
                if (licenceEdition == LicenseEdition.STANDARD) {
                    props.setProperty("max_connections", Integer.toString(53));
                } else if (licenceEdition == LicenseEdition.PLUS) {
                    props.setProperty("max_connections", Integer.toString(253));
                } else if (licenceEdition == LicenseEdition.CUSTOM) {
                    props.setProperty("max_connections", Integer.toString(numClients));
                }
            }

            // props was updated above even if the broker is already running, but the new limit
            // takes effect only on the next start.
            if (serverIsRunning) {
                logger.info("The MQTT Server is already running");
            } else {
                logger.info("Attempting to start the MQTT Server");
                trustedStartup();
            }
        }

    }

    /**
     * Starts the broker only when the module is enabled and this gateway's redundancy state is
     * active; otherwise it returns quietly and serverIsRunning stays false.
     */
    private void trustedStartup() {
        synchronized (serverStateLock) {
            try {
                if (!isEnabled()) {
                    logger.info("Not starting MQTT Server because {} is disabled", PROVIDER_NAME);
                    return;
                } else if (!settings.getContext().getRedundancyManager().isActive()) {
                    logger.info("Not starting MQTT Server because redundancy state is not active");
                    return;
                } else {
                    if (!serverIsRunning) {
                        // Make sure the MapDB is not going to be an issue
                        GatewayUtils.removeFile(settings.getContext().getSystemManager().getUserLibDir(), "../moquette_store.mapdb");
                        if (!new File(settings.getContext().getSystemManager().getUserLibDir(), "../moquette_store.mapdb").exists()) {
                            logger.debug("Deleted the moquette_store.mapdb file");
                        } else {
                            logger.info("Failed to delete the moquette_store.mapdb file");
                        }

                        logger.debug("Starting MQTT Server...");
                        // Passing this registers the hook as the broker's NotificationCallback,
                        // which is how clientCount receives connection counts.
                        server.startServer(props, this);
                        // Reached only when startServer did not throw; on failure the flag stays
                        // false, so a later call will try again.
                        serverIsRunning = true;
                    } else {
                        logger.info("MQTT Server is already running");
                    }
                }
            } catch (Exception e) {
                logger.error("Error starting the MQTT Server", e);
            }
        }
    }

    /**
     * Whatever the outcome, the client count tag is reset to 0 (unless that update itself throws)
     * and serverIsRunning ends up false, so the next start will not be skipped.
     */
    private void trustedStopServer() {
        synchronized (serverStateLock) {
            try {
                if (serverIsRunning && server != null) {
                    logger.info("Stopping MQTT server...");
                    server.stopServer();
                } else {
                    logger.info("MQTT Server is already stopped");
                }
                clientCount(0);
            } catch (Exception e) {
                logger.error("Error stopping the MQTT Server", e);
            } finally {
                serverIsRunning = false;
            }
        }
    }

    /**
     * The redundancy listener is removed before the broker is stopped, so a transition to active
     * during shutdown cannot start it again.
     */
    @Override
    public void shutdown() {
        try {
            settings.getContext().getRedundancyManager().removeRedundancyStateListener(this.redundancyStateListener);
            stopMqttServer();

            if (settings.getContext() != null) {
                BundleUtil.get().removeBundle(BUNDLE_NAME);

                // remove tag provider
                DistributorSettings.getInstance().getMqttTagProvider().shutdown(true);
            }
        } catch (Exception e) {
            logger.error("Error stopping " + BUNDLE_NAME + " module", e);
        }
        // Logged even when an earlier step threw and was caught.
        logger.info(BUNDLE_NAME + " module stopped");
    }

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.singletonList(CATEGORY);
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        return Arrays.asList(SETTINGS_CONFIG_TAB);
    }

    /**
     * Covers both record types; an SQLException is logged and setup carries on to the seeding
     * steps.
     */
    private void verifySchema(final GatewayContext context) {
        try {
            context.getSchemaUpdater().updatePersistentRecords(DistributorGeneralRecord.META);
            context.getSchemaUpdater().updatePersistentRecords(UserRecord.META);
        } catch (SQLException e) {
            logger.error("Error verifying persistent record schemas for Mqtt Distributor records", e);
        }
    }

    /**
     * Builds the default general record with id 0: enabled, TCP on 1883, websocket 8090, TLS off,
     * secure ports 8883 and 9443. ensureRecordExists writes it only when no record with that key
     * exists, so saved settings are kept.
     */
    private void maybeCreateGeneralRecord(final GatewayContext context) {
        logger.debug("Attempting to create MD General Record");

        try {
            DistributorGeneralRecord distributorGeneralRecord = context.getPersistenceInterface().createNew(DistributorGeneralRecord.META);

            distributorGeneralRecord.setEnabled(true);
            distributorGeneralRecord.setId(0L);

            // Setup default general records
            distributorGeneralRecord.setEnableTCP(Boolean.TRUE);
            distributorGeneralRecord.setPort(1883);
            distributorGeneralRecord.setWebsocketPort(8090);
            distributorGeneralRecord.setEnableTLS(Boolean.FALSE);
            distributorGeneralRecord.setSecurePort(8883);
            distributorGeneralRecord.setSecureWebsocketPort(9443);

            context.getSchemaUpdater().ensureRecordExists(distributorGeneralRecord);
        } catch (Exception e) {
            logger.error("Failed to establish MD General Record exists", e);
        }
        // Logged even after the catch above, so this line does not prove the record exists.
        logger.debug("MD General Record Established");
    }

    /**
     * Seeds one default user only when the user table is empty. The insert is kept only if the
     * generated key is 1; any other key, for example 4 after earlier users were deleted, rolls
     * back and leaves the table empty.
     */
    private void maybeCreateUserRecord(final GatewayContext context) {
        logger.debug("Attempting to create MQTTDistributor Users Record");

        try {
            final SQuery<UserRecord> query = new SQuery<>(UserRecord.META);
            List<UserRecord> records = context.getPersistenceInterface().query(query);
            if (records != null && records.size() > 0) {
                logger.trace("UserRecord already exists - not creating");
            } else {

                PersistenceSession persistenceSession = context.getPersistenceInterface().getSession();

                //this will create a database record
                UserRecord usersRecord = persistenceSession.createWithGeneratedKey(UserRecord.META);

                if (usersRecord.getId() == 1L) {
                    usersRecord.setUsername("admin");
                    usersRecord.setPassword("changeme");
                    usersRecord.setACLs("RW #");
                    // The default user gets ACL "RW #" in the format CirrusAuthorizer reads;
                    // commit makes the insert permanent.
                    persistenceSession.commit();

                    logger.debug("Default MQTT Distributor Users Record established");
                } else {
                    persistenceSession.rollback();
                }
                // Reached only when no exception was thrown above; the session is not closed on
                // the error path.
                persistenceSession.close();
            }
        } catch (Exception e) {
            logger.error("Failed to ensure default MQTT Distributor Users Record exists", e);
        }
    }

    /**
     * The provider is set in startup, so this returns null before then.
     */
    @Override
    public ManagedTagProvider getTagProvider() {
        return DistributorSettings.getInstance().getMqttTagProvider();
    }

    @Override
    public String getTagProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Static accessor for the same singleton returned by DistributorSettings.getInstance().
     */
    public static DistributorSettings getDistributorSettings() {
        return settings;
    }

    /**
     * Called by the broker through NotificationCallback and by trustedStopServer with 0; it writes
     * the count into the connected-clients tag of the provider stored on the settings singleton.
     */
    @Override
    public void clientCount(int count) {
        logger.debug("Updating client count: {}", count);
        ModuleTagUtils.updateModuleTagValue(DistributorSettings.getInstance().getContext(), DistributorSettings.getInstance().getMqttTagProvider(), DistributorGwHook.PROVIDER_NAME, DISTRIBUTOR_CONNECTED_CLIENTS_TAG, DataType.Int4, count);
    }
}
