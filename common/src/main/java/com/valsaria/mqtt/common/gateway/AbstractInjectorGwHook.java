/*
 * Drives the gateway lifecycle of an agent module. Setup builds the InjectorManager, a redundancy
 * listener and the module's records. Startup creates the managed tag provider and agent tag
 * manager, then starts agents, and shutdown stops them. The license state is held in a
 * LicenseStateAccessor that the InjectorManager also receives, and each license change goes
 * through handleStateChange into start or stop calls on that manager. Subclass hooks run in a
 * fixed order: verifySchema, maybeCreateRecords and onSetup during setup, then onStartup and
 * initAgents during startup.
 */
package com.valsaria.mqtt.common.gateway;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.InjectorAgentTagManager;
import com.valsaria.mqtt.common.gateway.agent.InjectorManager;
import com.valsaria.mqtt.common.gateway.agent.InjectorModuleSettings;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.model.PlatformEdition;
import com.inductiveautomation.ignition.common.sqltags.TagDefinition;
import com.inductiveautomation.ignition.common.sqltags.model.types.TagType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.BasicTagPath;
import com.inductiveautomation.ignition.common.tags.upgrade.LegacyTagPropUpgrader;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Sparkplug Enabled Agent Modules
 *
 */
public abstract class AbstractInjectorGwHook extends CommonGwHook {

    private static Logger logger = LoggerFactory.getLogger(AbstractInjectorGwHook.class.getName());

    /**
     * Passed to the InjectorAgentTagManager at startup as its agents tag path token.
     */
    public static final String AGENTS_TAG_PATH_TOKEN = "Agents";
    public static final String STATUS_DISABLED = "Disabled";

    /**
     * Kept so shutdown can unregister the same listener instance from the RedundancyManager; it
     * stays null if setup fails before creating it.
     */
    private RedundancyStateListener redundancyStateListener;
    /**
     * The InjectorManager receives this same instance at construction, so the license states
     * stored here in startup and notifyLicenseStateChanged are held by the object it was given.
     */
    private final LicenseStateAccessor licenseStateAccessor = new LicenseStateAccessor();
    private InjectorManager injectorManager;
    /**
     * Saved in setup and used later by startup, shutdown and initDefaultFolder, so setup must run
     * before them.
     */
    private GatewayContext context;

    @Override
    public void setup(final GatewayContext context) {
        try {
            this.context = context;
            // Built first because the redundancy listener below and every later lifecycle step use
            // it.
            injectorManager = new InjectorManager(context, getAgentModuleSettings(), licenseStateAccessor);

            RedundancyManager redundancyManager = context.getRedundancyManager();
            ActivityLevel currentActivityLevel = redundancyManager.getCurrentState().getActivityLevel();
            // The InjectorManager serves as the listener's EndpointsManager and the module
            // settings as its RedundancyTracker. The listener is seeded with the gateway's current
            // activity level, so its first state change is compared against the real previous
            // level.
            redundancyStateListener = new CirrusRedundancyStateListener(context, getTagProviderName(), injectorManager,
                    getAgentModuleSettings(), getInfoFolder(), currentActivityLevel);
            // Keeps the tracker's active flag in line with the level given to the listener, so the
            // listener's already-active and already-inactive checks agree with that level on the
            // first transition.
            this.getAgentModuleSettings().setActive(currentActivityLevel.equals(ActivityLevel.Active));
            context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);
            context.getSchemaUpdater().updatePersistentRecords();

            // Registers the module's resource bundle under its bundle name; shutdown removes it in
            // its finally block.
            BundleUtil.get().addBundle(getBundleName(), getClass(), getBundleName());

            // Create any SQLTag records as part of installation
            verifySchema(context);
            maybeCreateRecords(context);

            // The subclass hook runs last, after the schema check and record creation.
            onSetup(context);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so setup returns normally even when a step
            // above failed and left later fields unset.
            logger.error("Error setting up the module", e);

        }
    }

    @Override
    public void startup(LicenseState licenseState) {
        logger.debug("License state: {}", licenseState);
        // Stored before any tag or agent work, so the shared accessor already holds the current
        // license when agents start.
        licenseStateAccessor.setLicenseState(licenseState);

        try {
            // Tags in this provider are not persisted and may be deleted and customized. The
            // resulting provider goes to the subclass through setTagProvider and to the agent tag
            // manager below.
            ManagedTagProviderConfiguration configuration = ManagedTagProviderConfiguration
                    .builder(getTagProviderName()).allowTagDeletion(true).allowTagCustomization(true)
                    .persistTags(false)
                    .setAttribute(512, false)
                    .setAttribute(128, false)
                    .setAttribute(64, true).build();
            ManagedTagProvider managedTagProvider = TagUtils
                    .getOrCreateManagedTagProvider(context.getTagManager(), configuration);
            setTagProvider(managedTagProvider);

            // The agent tag manager is kept on the module settings, where shutdown later finds it
            // and clears it.
            this.getAgentModuleSettings().setInjectorAgentTagManager(
                    new InjectorAgentTagManager(context, managedTagProvider, getTagProviderName(), injectorManager,
                            getInfoFolder(), getControlFolder(), AGENTS_TAG_PATH_TOKEN, this));

        } catch (Exception e) {
            logger.error("Error starting up tag provider", e);
        }
        // Tags for this module's id are initialized before the default folder, the subclass
        // start-up and the agents.
        this.getAgentModuleSettings().getInjectorAgentTagManager().initTags(this.getAgentModuleSettings().getModuleId());
        initDefaultFolder();
        onStartup();
        initAgents();
        // Update state based on current license status
        handleStateChange(licenseState, null);
    }

    @Override
    public void shutdown() {
        logger.info("{} shutdown", getBundleName());
        try {
            // Agents stop first, with the IGNITION trigger, before the listener and tags are torn
            // down.
            getInjectorManager().stopInjector(ActionTrigger.IGNITION, true);
            if (redundancyStateListener != null) {
                context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
            }
            this.getAgentModuleSettings().getInjectorAgentTagManager().shutdown();
            // Cleared so the settings no longer reference a shut-down tag manager.
            this.getAgentModuleSettings().setInjectorAgentTagManager(null);
            this.getTagProvider().shutdown(true);
        } catch (Exception e) {
            logger.error(StringUtils.join(new String[] { "Error shutting down ", getBundleName(), " module" }), e);
        } finally {
            // Runs even when a step above throws, so the bundle added in setup is removed in every
            // case.
            BundleUtil.get().removeBundle(getBundleName());
        }
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState newLicenseState) {
        // The old state is read before it is overwritten, so handleStateChange can see both sides
        // of the transition.
        LicenseState oldLicenseState = licenseStateAccessor.getLicenseState();

        logger.info("New license state: '{}' - old state: {}", newLicenseState, oldLicenseState);
        licenseStateAccessor.setLicenseState(newLicenseState);

        handleStateChange(newLicenseState, oldLicenseState);
    }

    protected abstract InjectorModuleSettings getAgentModuleSettings();
    public abstract void onSetup(final GatewayContext context);
    protected abstract void onStartup();
    protected abstract void initAgents();
    protected abstract String getBundleName();
    protected abstract String getInfoFolder();
    protected abstract String getControlFolder();
    protected abstract void verifySchema(GatewayContext context);
    protected abstract void maybeCreateRecords(GatewayContext context);
    protected abstract void setTagProvider(ManagedTagProvider managedTagProvider);
    protected abstract String getModuleId();


    /**
     * Only a REFRESH trigger carries the current time. For example, restartAgents(REFRESH) passes
     * new Date(), while any other trigger passes null.
     */
    protected void restartAgents(ActionTrigger actionTrigger) {
        logger.info("Restarting Agents with actionTrigger={}", actionTrigger);
        getInjectorManager().restartAgents(actionTrigger,
                ActionTrigger.REFRESH.equals(actionTrigger) ? new Date() : null);
    }

    /**
     * Edge editions get "edge"; every other edition, standard included, gets "default".
     */
    protected String getProviderName(final GatewayContext context) {
        String result = "default";

        if (PlatformEdition.isEdge()) {
            result = "edge";
        } else if (PlatformEdition.isStandard()) {
            result = "default";
        }

        return result;
    }

    /**
     * Browses the "Edge Nodes" path in the edition's provider. When the browse returns null or
     * zero results, it configures a folder of that name through getTagProvider(). Errors are
     * logged and the method returns normally.
     */
    private void initDefaultFolder() {
        try {
            try {
                TagProvider tp = context.getTagManager().getTagProvider(getProviderName(context));

                CompletableFuture<Results<NodeDescription>> cf = tp.browseAsync(new BasicTagPath("Edge Nodes"), null, SecurityContext.systemContext());
                // Blocks until the asynchronous browse completes.
                Results<NodeDescription> results = cf.get();

                if (results == null || results.getReturnedSize() == 0) {
                    // The legacy folder definition is upgraded into a BoundPropertySet, the form
                    // configureTag takes here.
                    BoundPropertySet props = LegacyTagPropUpgrader.upgradeLegacyDefinition(new TagDefinition("Edge Nodes", TagType.Folder), false);
                    getTagProvider().configureTag("Edge Nodes", props);
                }

            } catch (Exception e) {
                logger.error("Error checking for 'Edge Nodes' being present", e);
            }

        } catch (Exception e) {
            logger.error("Failed to Create 'Edge Nodes' tag folder", e);
        }
    }

    /**
     * Maps a license transition to injector calls through LicenseStateUtils. A null new state
     * stops the injector with LICENSE_NULL without looking at the old state. Startup always passes
     * null as the old state.
     */
    private void handleStateChange(LicenseState newLicenseState, LicenseState oldLicenseState) {
        if (newLicenseState != null) {
            LicenseStateUtils.handleStateChange(newLicenseState, oldLicenseState, new LicenseStateCallback() {

                @Override
                public void licenseStateActivated() {
                    logger.info("License State Activated");
                    // Stops before starting, so an injector that is already running is restarted
                    // under the activated license.
                    getInjectorManager().stopInjector(ActionTrigger.LICENSE_ACTIVATED);
                    getInjectorManager().startInjector(ActionTrigger.LICENSE_ACTIVATED);
                }

                @Override
                public void licenseStateActiveTrialToActive() {

                }

                @Override
                public void licenseStateTrialActive() {
                    logger.info("License State Trial Active");
                    getInjectorManager().startInjector(ActionTrigger.LICENSE_TRIAL_ACTIVATED);
                }

                @Override
                public void licenseStateTrialExpired() {
                    logger.info("License State Trial Expired");
                    getInjectorManager().stopInjector(ActionTrigger.LICENSE_TRIAL_EXPIRED);
                }

                @Override
                public void licenseStateInvalid() {
                    logger.info("License State Invalid");
                    getInjectorManager().stopInjector(ActionTrigger.LICENSE_INVALID);
                }
            });
        } else {
            logger.info("License is null");
            getInjectorManager().stopInjector(ActionTrigger.LICENSE_NULL);
        }
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected InjectorManager getInjectorManager() {
        return injectorManager;
    }

}
