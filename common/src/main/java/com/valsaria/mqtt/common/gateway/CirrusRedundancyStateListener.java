/*
 * Reacts to gateway redundancy changes by writing the role and activity level to module info tags,
 * and by starting or stopping endpoint services and agents when the node enters or leaves Active.
 * redundancyStateChanged compares the new level with the last one it saw and calls a transition
 * only on a crossing into or out of Active. The transition methods then check the
 * RedundancyTracker's own active flag, so a repeated transition is logged and ignored. All of this
 * runs under one lock, so state changes are handled one at a time.
 */
package com.valsaria.mqtt.common.gateway;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.EndpointsManager;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CirrusRedundancyStateListener implements RedundancyStateListener {

    private static Logger logger = LoggerFactory.getLogger(CirrusRedundancyStateListener.class.getName());

    private final GatewayContext gatewayContext;
    private final String managedTagProviderName;
    private final EndpointsManager endpointsManager;
    private final RedundancyTracker redundancyTracker;
    private final String moduleInfoRootTagPrefix;
    /**
     * The last activity level seen. It is seeded from the constructor and updated under
     * redundancyLock on each state change.
     */
    private ActivityLevel currentLevel;

    /**
     * Guards currentLevel and the tracker transitions. Java monitors are reentrant, so the nested
     * synchronized blocks in the transition methods succeed while redundancyStateChanged already
     * holds this lock.
     */
    private final Object redundancyLock = new Object();

    public CirrusRedundancyStateListener(GatewayContext gatewayContext, String managedTagProviderName,
            EndpointsManager endpointsManager, RedundancyTracker redundancyTracker, String moduleInfoRootTagPrefix,
            ActivityLevel currentActivityLevel) {
        this.gatewayContext = gatewayContext;
        this.managedTagProviderName = managedTagProviderName;
        this.endpointsManager = endpointsManager;
        this.redundancyTracker = redundancyTracker;
        this.moduleInfoRootTagPrefix = moduleInfoRootTagPrefix;
        this.currentLevel = currentActivityLevel;
    }

    @Override
    public void redundancyStateChanged(RedundancyState state) {
        synchronized (redundancyLock) {
            // The role tag is updated on every change, even when the activity level does not cross
            // Active.
            ModuleTagUtils.updateModuleTagValue(gatewayContext, redundancyTracker.getManagedTagProvider(),
                    managedTagProviderName, moduleInfoRootTagPrefix + "/Redundancy Role", DataType.String,
                    state.getRole().toString());

            ActivityLevel prevLevel = currentLevel;
            currentLevel = state.getActivityLevel();

            // Example: a previous level other than Active followed by Active runs only this
            // branch; Active followed by Active runs neither branch.
            if (prevLevel != ActivityLevel.Active && currentLevel == ActivityLevel.Active) {
                transitionToActive(state);
            }

            if (prevLevel == ActivityLevel.Active && currentLevel != ActivityLevel.Active) {
                transitionToInactive(state);
            }
        }
    }

    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus arg0) {
        // Ignore as we don't use this
    }

    private void transitionToActive(RedundancyState state) {
        // A positive delay makes this thread sleep before activating, and zero or a negative value
        // skips the wait. The sleep happens while redundancyStateChanged holds the lock, so other
        // state changes wait behind it.
        if (endpointsManager.getRedundancyTransitionActiveDelay() > 0) {
            try {
                logger.info("Sleeping for {}ms to allow redundant gateway to shutdown",
                        endpointsManager.getRedundancyTransitionActiveDelay());
                Thread.sleep(endpointsManager.getRedundancyTransitionActiveDelay());
            } catch (InterruptedException e) {
                logger.error("Failed to sleep the RedundancyTransitionActiveDelay of {}ms",
                        endpointsManager.getRedundancyTransitionActiveDelay(), e);
            }
        }
        synchronized (redundancyLock) {
            // Checks the tracker rather than currentLevel, so a tracker already marked active, as
            // setup does on an Active node, does not start services again.
            if (redundancyTracker.isActive()) {
                logger.info("\tAlready active - ignoring transition");
            } else {
                logger.info("Transition to Active State: {}", state);
                redundancyTracker.setActive(true);
                ModuleTagUtils.updateModuleTagValue(gatewayContext, redundancyTracker.getManagedTagProvider(),
                        managedTagProviderName, moduleInfoRootTagPrefix + "/Redundancy State", DataType.String,
                        state.getActivityLevel().toString());

                // Services start before agents. When the tracker is disabled, only the flag and
                // the tag change.
                if (redundancyTracker.isEnabled()) {
                    logger.info("Endpoint is enabled, starting up clients");
                    endpointsManager.startServices();
                    endpointsManager.startAgents(ActionTrigger.REDUNDANCY_TRANSITION_ACTIVE);
                }
            }
        }
    }

    private void transitionToInactive(RedundancyState state) {
        synchronized (redundancyLock) {
            if (!redundancyTracker.isActive()) {
                logger.info("\tAlready inactive - ignoring transition");
            } else {
                logger.info("Transition to Inactive State: {}", state);
                redundancyTracker.setActive(false);
                ModuleTagUtils.updateModuleTagValue(gatewayContext, redundancyTracker.getManagedTagProvider(),
                        managedTagProviderName, moduleInfoRootTagPrefix + "/Redundancy State", DataType.String,
                        state.getActivityLevel().toString());
                if (redundancyTracker.isEnabled()) {
                    logger.info("Endpoint is enabled, stopping clients");
                    // Agents stop before services, the reverse of the start order.
                    endpointsManager.stopAgents(ActionTrigger.REDUNDANCY_TRANSITION_INACTIVE);
                    endpointsManager.stopServices();
                }
            }
        }
    }
}
