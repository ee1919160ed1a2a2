// Stand-in for the gateway host: the gateway context handed to the modules, with the managers behind it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.eventstream.gateway.EventStreamManager;
import com.inductiveautomation.ignition.client.gateway_interface.ModuleRPCFactory;
import com.inductiveautomation.ignition.common.licensing.LicenseMode;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;
import com.inductiveautomation.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.inductiveautomation.ignition.designer.model.DesignerContext;
import com.inductiveautomation.ignition.designer.model.DesignerModuleHook;
import com.inductiveautomation.ignition.gateway.ContextState;
import com.inductiveautomation.ignition.gateway.SystemManager;
import com.inductiveautomation.ignition.gateway.SystemPropertiesManager;
import com.inductiveautomation.ignition.gateway.audit.AuditContext;
import com.inductiveautomation.ignition.gateway.audit.AuditManager;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.config.ConfigurationManager;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMetaRegistry;
import com.inductiveautomation.ignition.gateway.history.HistoryManager;
import com.inductiveautomation.ignition.gateway.licensing.LicenseManager;
import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancySettings;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.NodeRole;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.inductiveautomation.ignition.gateway.rpc.GatewayRpcImplementation;
import com.inductiveautomation.ignition.gateway.secrets.Plaintext;
import com.inductiveautomation.ignition.gateway.secrets.SystemEncryptionService;
import com.inductiveautomation.ignition.gateway.secrets.SystemEncryptionServiceException;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;
import com.inductiveautomation.ignition.gateway.web.WebResourceManager;
import com.inductiveautomation.ignition.gateway.web.nav.NavigationModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One gateway on a data folder: records and config resources in memory, the tag manager with its
 * "default" provider, the script managers of gateway and client scope, one independent node that
 * is Active, and the licence state of a fresh gateway that was never activated: a trial, which runs
 * out after {@link #TRIAL_MILLIS} (or the shorter time of {@link #TRIAL_SECONDS_PROPERTY}). Modules
 * are installed with their hooks; client RPC calls to a module go straight to its gateway hook.
 */
public class StandinGateway implements GatewayContext {

    /** How long the trial of a fresh gateway runs. */
    public static final long TRIAL_MILLIS = 2 * 60 * 60 * 1000L;

    /**
     * The system property, read when a gateway is made, that may shorten its trial to so many
     * seconds; it never lengthens it.
     */
    public static final String TRIAL_SECONDS_PROPERTY = "standin.trialSeconds";

    private static final Logger logger = LoggerFactory.getLogger(StandinGateway.class);

    private final File dataFolder;
    private final StandinPersistence persistence = new StandinPersistence();
    private final StandinTagManager tagManager = new StandinTagManager();
    private final StandinAlarmManager alarmManager = new StandinAlarmManager();
    private final StandinScriptManager scriptManager = new StandinScriptManager();
    private final StandinScriptManager clientScriptManager = new StandinScriptManager();
    private final ResourceTypeMetaRegistry resourceTypes = new ResourceTypeMetaRegistry();
    private final NavigationModel navigation = new NavigationModel();
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<String, DesignerModuleHook> designerHooks = new LinkedHashMap<>();
    private final StandinEventStreams eventStreams = new StandinEventStreams();
    private final List<RedundancyStateListener> redundancyListeners = new CopyOnWriteArrayList<>();
    private final RedundancyState redundancyState = new RedundancyState(ActivityLevel.Active, NodeRole.Independent);
    private final long trialEnd = System.currentTimeMillis() + 1000L
            * Math.min(TRIAL_MILLIS / 1000L, Math.max(0L, Long.getLong(TRIAL_SECONDS_PROPERTY, TRIAL_MILLIS / 1000L)));
    private final ScheduledExecutorService trialTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-trial");
        thread.setDaemon(true);
        return thread;
    });
    private final SystemEncryptionService encryption = new Encryption();
    private volatile LicenseState licenseState;
    private final StandinWebServer webServer;

    public StandinGateway(File dataFolder) {
        this.dataFolder = dataFolder.getAbsoluteFile();
        new File(this.dataFolder, "user-lib").mkdirs();
        modules.put(EventStreamManager.MODULE_ID, new Module(EventStreamManager.MODULE_ID, "Event Stream", Version.parse("1.0.0"), eventStreams));
        webServer = new StandinWebServer(new File(this.dataFolder, "web"),
                Integer.getInteger(StandinWebServer.PORT_PROPERTY, StandinWebServer.DEFAULT_PORT));
        LicenseState trial = new LicenseState();
        trial.setLicenseMode(LicenseMode.Trial);
        trial.setTrialExpired(false);
        trial.setTrialExpirationDate(new Date(trialEnd));
        this.licenseState = trial;
        trialTimer.schedule(this::expireTrial, trialEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Ends the trial: a licence state still in an unexpired trial turns trial-expired (the licence
     * manager's demo time is 0 by now) and every installed gateway hook is told. Any other state
     * (only a test sets one) stays as it is.
     */
    private void expireTrial() {
        LicenseState current = licenseState;
        if (current.getLicenseMode() != LicenseMode.Trial || current.isTrialExpired()) {
            return;
        }
        logger.info("The trial has run out");
        LicenseState expired = new LicenseState();
        expired.setLicenseMode(LicenseMode.Trial);
        expired.setTrialExpired(true);
        expired.setTrialExpirationDate(new Date(trialEnd));
        setLicenseState(expired);
    }

    /** An installed module: its id, name, version and gateway hook. */
    private record Module(String id, String getName, Version getVersion, GatewayModuleHook getHook)
            implements GatewayModule, ModuleInfo {
        @Override
        public ModuleInfo getInfo() {
            return this;
        }
    }

    /**
     * Installs a module: the module manager knows it from now on, and calls on its client RPC
     * interfaces go to its hook's RPC implementation or else its RPC handler.
     */
    public void installModule(String moduleId, String name, Version version, GatewayModuleHook hook) {
        synchronized (modules) {
            modules.put(moduleId, new Module(moduleId, name, version, hook));
        }
        ClientReqSession session = new ClientReqSession() {
        };
        ModuleRPCFactory.registerHandler(moduleId, (proxy, method, args) -> {
            Optional<GatewayRpcImplementation> implementation = hook.getRpcImplementation();
            if (implementation.isPresent()) {
                ProtoRpcSerializer serializer = ProtoRpcSerializer.newBuilder().build();
                return serializer.readResult(implementation.get().handleCall(serializer.writeCall(method, args)));
            }
            Object handler = hook.getRPCHandler(session, null);
            if (handler == null) {
                throw new IllegalStateException("Module " + moduleId + " answers no RPC calls");
            }
            try {
                return method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** Makes the designer hook known to the designer context under the module id. */
    public void installDesignerModule(String moduleId, DesignerModuleHook hook) {
        designerHooks.put(moduleId, hook);
    }

    /** What the designer hands to designer hooks. */
    public DesignerContext getDesignerContext() {
        return designerHooks::get;
    }

    /** The Event Stream module installed on this gateway, which runs the handlers of its streams. */
    public StandinEventStreams getEventStreams() {
        return eventStreams;
    }

    /** The script manager of gateway scope, which the gateway hooks fill. */
    public StandinScriptManager getScriptManager() {
        return scriptManager;
    }

    /** The script manager of client scope, which the client hooks fill. */
    public StandinScriptManager getClientScriptManager() {
        return clientScriptManager;
    }

    /**
     * Sets another licence state (a test's call, or the trial running out) and tells every installed
     * gateway hook, last installed first (as a module stops before the ones it runs on).
     */
    public void setLicenseState(LicenseState licenseState) {
        this.licenseState = licenseState;
        List<Module> installed;
        synchronized (modules) {
            installed = new ArrayList<>(modules.values());
        }
        for (int i = installed.size() - 1; i >= 0; i--) {
            try {
                installed.get(i).getHook().notifyLicenseStateChanged(licenseState);
            } catch (RuntimeException e) {
                logger.error("Module {} failed on the new licence state", installed.get(i).id(), e);
            }
        }
    }

    /** The web server, which serves the installed modules once started. */
    public StandinWebServer getWebServer() {
        return webServer;
    }

    /**
     * Has each installed gateway hook mount its data routes and starts the web server on them, the
     * modules' mounted resources and their config pages. Called once, after the hooks are set up.
     */
    public void startWebServer() throws Exception {
        List<Module> installed;
        synchronized (modules) {
            installed = new ArrayList<>(modules.values());
        }
        for (Module module : installed) {
            webServer.mount(module.id(), module.getHook());
        }
        new StandinWebApplication(this).serveOn(webServer.getContext());
        webServer.start();
    }

    /** Stops the gateway's own threads and the web server, after the hooks are shut down. */
    public void shutdown() {
        trialTimer.shutdownNow();
        webServer.stop();
        tagManager.shutdown();
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        return licenseState;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return () -> Math.max(0L, trialEnd - System.currentTimeMillis());
    }

    @Override
    public ModuleManager getModuleManager() {
        return new ModuleManager() {
            @Override
            public GatewayModule getModule(String moduleId) {
                synchronized (modules) {
                    return modules.get(moduleId);
                }
            }

            @Override
            public List<GatewayModule> getGatewayModules() {
                synchronized (modules) {
                    return new ArrayList<>(modules.values());
                }
            }

            @Override
            public List<ModuleInfo> getActiveModules() {
                synchronized (modules) {
                    return new ArrayList<>(modules.values());
                }
            }
        };
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return () -> resourceTypes;
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return () -> navigation;
    }

    @Override
    public HistoryManager getHistoryManager() {
        return (providerName, data) -> {
            throw new UnsupportedOperationException("The stand-in gateway has no history provider '" + providerName + "'");
        };
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return persistence;
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return persistence;
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return new RedundancyManager() {
            @Override
            public RedundancyState getCurrentState() {
                return redundancyState;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void addRedundancyStateListener(RedundancyStateListener listener) {
                redundancyListeners.add(listener);
            }

            @Override
            public void removeRedundancyStateListener(RedundancyStateListener listener) {
                redundancyListeners.remove(listener);
            }

            @Override
            public RedundancySettings getSettings() {
                return new RedundancySettings(NodeRole.Independent);
            }
        };
    }

    /** The data folder, with the user library folder in it. */
    @Override
    public SystemManager getSystemManager() {
        return new SystemManager() {
            @Override
            public File getUserLibDir() {
                return new File(dataFolder, "user-lib");
            }

            @Override
            public File getDataDir() {
                return dataFolder;
            }
        };
    }

    @Override
    public GatewayTagManager getTagManager() {
        return tagManager;
    }

    @Override
    public StandinAlarmManager getAlarmManager() {
        return alarmManager;
    }

    /** An audit manager without audit profiles. */
    @Override
    public AuditManager getAuditManager() {
        return new AuditManager() {
            @Override
            public Optional<AuditContext> getAuditContext() {
                return Optional.empty();
            }

            @Override
            public AuditProfile getProfile(String name) {
                return null;
            }
        };
    }

    @Override
    public SystemEncryptionService getSystemEncryptionService() {
        return encryption;
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return () -> "Stand-in Gateway";
    }

    @Override
    public ContextState getState() {
        return ContextState.RUNNING;
    }

    /** AES-GCM with a key made when the gateway starts; the JSON form holds the IV and ciphertext. */
    private static class Encryption implements SystemEncryptionService {
        private final SecureRandom random = new SecureRandom();
        private final SecretKey key;

        Encryption() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException {
            try {
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                JsonObject json = new JsonObject();
                json.addProperty("iv", Base64.getEncoder().encodeToString(iv));
                json.addProperty("data", Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes())));
                return json;
            } catch (GeneralSecurityException e) {
                throw new SystemEncryptionServiceException("Encryption failed: " + e.getMessage());
            }
        }

        @Override
        public Plaintext decryptFromJson(JsonElement ciphertext) throws SystemEncryptionServiceException {
            try {
                JsonObject json = ciphertext.getAsJsonObject();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key,
                        new GCMParameterSpec(128, Base64.getDecoder().decode(json.get("iv").getAsString())));
                return Plaintext.fromBytes(cipher.doFinal(Base64.getDecoder().decode(json.get("data").getAsString())));
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new SystemEncryptionServiceException("Decryption failed: " + e.getMessage());
            }
        }
    }
}
