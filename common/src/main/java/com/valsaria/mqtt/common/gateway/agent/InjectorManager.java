/*
 * Coordinates two layers held in the shared InjectorModuleSettings: services, which start and stop
 * as a whole through the settings object, and agents, which produce Sparkplug BIRTH and DEATH
 * messages for the edge nodes of a set. Two flags record what is running, and the start, stop and
 * restart methods take managerLock so their sequences cannot interleave. Start paths check, in
 * order, the license, the running state, the enabled flag and redundancy activity. The birth and
 * death getters repeat these checks and return an empty collection when one fails. Refresh
 * timestamps, kept globally and per edge node, let callers poll isRefreshCleared.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.edge.EdgeNodeMetricMaps;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectorManager implements EndpointsManager {

    private static Logger logger = LoggerFactory.getLogger(InjectorManager.class.getName());

    /**
     * Every write happens under managerLock. The flag is read without the lock by
     * areAgentsRunning, clearRefreshRequired and the birth and death getters.
     */
    private boolean agentsAreRunning = false;

    /**
     * Set by startServices and cleared by stopServices(boolean). While it is false, both
     * isRefreshCleared overloads report any refresh as cleared.
     */
    private boolean servicesAreRunning = false;

    private InjectorModuleSettings injectorModuleSettings;

    private GatewayContext context;

    /**
     * Holds the last non-null refreshTimestamp passed to restartAgents. Until one arrives it is
     * null, and the global isRefreshCleared returns true only while services are stopped.
     */
    private Date lastGlobalRefreshTimestamp;

    /**
     * Stores per-node refresh times written by restartEdgeNode. Entries are added or overwritten
     * but never removed.
     */
    private final Map<EdgeNodeDescriptor, Date> lastRefreshTimestampMap;

    public final LicenseStateAccessor licenseStateAccessor;

    /**
     * Java monitors are reentrant, so nested calls reuse this lock without blocking themselves.
     * For example, startInjector calls startServices and startAgents while already holding it.
     */
    private final Object managerLock = new Object();

    public InjectorManager(GatewayContext context, InjectorModuleSettings injectorModuleSettings, LicenseStateAccessor licenseStateAccessor) {
        this.injectorModuleSettings = injectorModuleSettings;
        this.lastRefreshTimestampMap = new ConcurrentHashMap<>();
        this.licenseStateAccessor = licenseStateAccessor;
        this.context = context;
    }

    public boolean areAgentsRunning() {
        return agentsAreRunning;
    }

    public boolean areServicesRunning() {
        return servicesAreRunning;
    }

    /**
     * Restarts the agents only and leaves services as they are. performFullStartChecks runs after
     * stopAgents, so its already-running test passes once the stop has cleared the flag. The
     * refresh timestamp is recorded even when the start checks fail.
     */
    @Override
    public void restartAgents(ActionTrigger actionTrigger, Date refreshTimestamp) {
        synchronized(managerLock) {
            logger.info("Restarting Injector agents with actionTrigger={}", actionTrigger);
            stopAgents(actionTrigger);
            if (performFullStartChecks()) {
                startAgents(actionTrigger);
            }
            if (refreshTimestamp != null) {
                this.lastGlobalRefreshTimestamp = refreshTimestamp;
            }
        }
    }

    /**
     * For each agent whose set name matches, it adds one NBIRTH per edge node followed by that
     * node's DBIRTHs, walking agent, group and node in map order. onlineTimestamp is not read. If
     * one node throws, the error is logged and the loop moves to the next node. An NBIRTH already
     * added for the failing node stays in the result.
     */
    public Collection<Message> getAgentBirths(String setName,
                                              ActionTrigger actionTrigger,
                                              Date onlineTimestamp,
                                              HistoryFlushType historyFlushType,
                                              boolean forceScan,
                                              boolean sendAllProps) {
        Collection<Message> births = new ArrayList<>();
        if (!licenseStateAccessor.isLicenseActive()) {
            logger.warn("Not getting agent births, license is not active");
        } else if (!agentsAreRunning) {
            logger.warn("Not getting agent births, agents aren't running");
        } else if (!injectorModuleSettings.isEnabled()) {
            logger.warn("Not getting agent births, not enabled");
        } else if (!injectorModuleSettings.isActive()) {
            logger.warn("Not getting agent births, redundancy state is inactive");
        } else {
            logger.debug("Getting agent births");
            for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                if (agent.getSetName().equals(setName)) {
                    for (AgentGroup group : agent.getGroupMap().values()) {
                        for (AgentEdgeNode edgeNode : group.getNodeMap().values()) {
                            try {
                                String id = edgeNode.getEdgeNodeDescriptor().toString();
                                logger.debug("Adding NBIRTH for {}", id);
                                Message nodeBirthMessage = edgeNode.getNodeBirthMessage(actionTrigger, historyFlushType, forceScan, EdgeNodeMetricMaps.getInstance(agent.getName()), true, sendAllProps);
                                births.add(nodeBirthMessage);
                                logger.debug("Adding {} DBIRTHs for {}", edgeNode.getDevices().size(), id);
                                Collection<Message> deviceBirthMessages = edgeNode.getDeviceBirthMessages(actionTrigger, historyFlushType, forceScan, EdgeNodeMetricMaps.getInstance(agent.getName()), true, sendAllProps).values();
                                if (deviceBirthMessages != null && !deviceBirthMessages.isEmpty()) {
                                    for (Message deviceBirthMessage : deviceBirthMessages) {
                                        births.add(deviceBirthMessage);
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("Failed to get BIRTH messages for {}", edgeNode.getEdgeNodeDescriptor(), e);
                            }
                        }
                    }
                }
            }
        }
        return births;
    }

    /**
     * Uses the same checks and walk as getAgentBirths but produces only NBIRTHs. The caller's
     * historyFlushType is replaced by HistoryFlushType.UNKNOWN, and onlineTimestamp is again
     * unused.
     */
    public Collection<Message> getAgentNBirths(String setName,
                                              ActionTrigger actionTrigger,
                                              Date onlineTimestamp,
                                              HistoryFlushType historyFlushType,
                                              boolean forceScan,
                                              boolean sendAllProps) {
        Collection<Message> births = new ArrayList<>();
        if (!licenseStateAccessor.isLicenseActive()) {
            logger.warn("Not getting agent NBIRTHs, license is not active");
        } else if (!agentsAreRunning) {
            logger.warn("Not getting agent NBIRTHs, agents aren't running");
        } else if (!injectorModuleSettings.isEnabled()) {
            logger.warn("Not getting agent NBIRTHs, not enabled");
        } else if (!injectorModuleSettings.isActive()) {
            logger.warn("Not getting agent NBIRTHs, redundancy state is inactive");
        } else {
            logger.debug("Getting agent NBIRTHs");
            for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                if (agent.getSetName().equals(setName)) {
                    for (AgentGroup group : agent.getGroupMap().values()) {
                        for (AgentEdgeNode edgeNode : group.getNodeMap().values()) {
                            try {
                                String id = edgeNode.getEdgeNodeDescriptor().toString();
                                logger.debug("Adding NBIRTH for {}", id);
                                Message nodeBirthMessage = edgeNode.getNodeBirthMessage(actionTrigger, HistoryFlushType.UNKNOWN, forceScan, EdgeNodeMetricMaps.getInstance(agent.getName()), true, sendAllProps);
                                births.add(nodeBirthMessage);
                            } catch (Exception e) {
                                logger.error("Failed to get BIRTH messages for {}", edgeNode.getEdgeNodeDescriptor(), e);
                            }
                        }
                    }
                }
            }
        }
        return births;
    }
    /**
     * Adds one NDEATH per edge node of each matching agent. Unlike the birth getters, there is no
     * per-node try/catch, so an exception from any node propagates and no collection is returned.
     */
    public Collection<Message> getAgentDeaths(String setName) {
        Collection<Message> deaths = new ArrayList<>();
        if (!licenseStateAccessor.isLicenseActive()) {
            logger.warn("Not getting agent deaths, license is not active");
        } else if (!agentsAreRunning) {
            logger.warn("Not getting agent deaths, agents aren't running");
        } else if (!injectorModuleSettings.isEnabled()) {
            logger.warn("Not getting agent deaths, not enabled");
        } else if (!injectorModuleSettings.isActive()) {
            logger.warn("Not getting agent deaths, redundancy state is inactive");
        } else {
            logger.debug("Getting agent deaths");
            for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                if (agent.getSetName().equals(setName)) {
                    for (AgentGroup group : agent.getGroupMap().values()) {
                        for (AgentEdgeNode edgeNode : group.getNodeMap().values()) {
                            String id = edgeNode.getEdgeNodeDescriptor().toString();
                            logger.debug("Adding NDEATH for {}", id);
                            deaths.add(edgeNode.getNodeDeathMessage());
                        }
                    }
                }
            }
        }
        logger.debug("Returning DEATHS for set={} and deaths={}", setName, deaths);
        return deaths;
    }

    /**
     * Each agent starts with 0, the trigger, null and HistoryFlushType.UNKNOWN. An agent that
     * throws is logged and skipped. agentsAreRunning is still set to true afterwards, so a later
     * stopAgents also calls shutdown on agents that failed to start.
     */
    @Override
    public void startAgents(ActionTrigger actionTrigger) {
        synchronized(managerLock) {
            if (!licenseStateAccessor.isLicenseActive()) {
                logger.warn("Not starting agents, license is not active");
            } else if (agentsAreRunning) {
                logger.warn("Not starting agents, already running");
            } else if (!injectorModuleSettings.isEnabled()) {
                logger.warn("Not starting agents, not enabled");
            } else if (!injectorModuleSettings.isActive()) {
                logger.warn("Not starting agents, redundancy state is inactive");
            } else {
                logger.debug("Starting agents");
                for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                    try {
                        agent.startup(context, 0, actionTrigger, null, HistoryFlushType.UNKNOWN);
                    } catch (Exception e) {
                        logger.error("Error starting Tag Agent", e);
                    }
                }
                agentsAreRunning = true;
            }
        }
    }

    /**
     * Shutdown errors are logged per agent and the loop continues. The flag is cleared in every
     * case, so a second call only logs a warning.
     */
    @Override
    public void stopAgents(ActionTrigger actionTrigger) {
        synchronized(managerLock) {
            if (!agentsAreRunning) {
                logger.warn("Not stopping agents, they are not running");
            } else {
                logger.debug("Stopping agents");
                for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                    try {
                        agent.shutdown(context, actionTrigger);
                    } catch (Exception e) {
                        logger.error("Error shutting down Tag Agent", e);
                    }
                }
                agentsAreRunning = false;
            }
        }
    }

    /**
     * No license, enabled or redundancy check runs here, and there is no already-running guard.
     * startInjector performs its checks before calling this, but restartServices does not.
     */
    @Override
    public void startServices() {
        synchronized(managerLock) {
            logger.debug("Starting services");
            injectorModuleSettings.startServices();
            servicesAreRunning = true;
        }
    }

    @Override
    public void stopServices() {
        stopServices(false);
    }

    /**
     * Returns 0 in every case.
     */
    @Override
    public long getRedundancyTransitionActiveDelay() {
        return 0;
    }

    /**
     * Services are stopped with delete set to false and restarted without any start checks. Agents
     * are left as they were.
     */
    public void restartServices() {
        synchronized(managerLock) {
            logger.info("Restarting Injector Services");
            stopServices();
            startServices();
        }
    }

    /**
     * Runs without managerLock. It passes null to each agent's removeRefreshRequired and keeps
     * going after a per-agent failure.
     */
    public void clearRefreshRequired() {
        if (agentsAreRunning) {
            logger.debug("Clearing refresh required for agents");
            for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                try {
                    agent.removeRefreshRequired(null);
                } catch (Exception e) {
                    logger.error("Error removing the refresh required flag", e);
                }
            }
        } else {
            logger.warn("Not resetting the refresh required flag, agents are not running");
        }
    }

    /**
     * This gate is shared by restartAgents and startInjector. It runs the license, enabled and
     * redundancy checks first, then refuses if agents are already running. servicesAreRunning is
     * not consulted.
     */
    private boolean performFullStartChecks() {
        if(!performSingleServiceStartChecks()) {
            return false;
        }
        if(agentsAreRunning) {
            logger.warn("Not starting services, already running");
            return false;
        }
        return true;
    }

    private boolean performSingleServiceStartChecks() {
        if (!licenseStateAccessor.isLicenseActive()) {
            logger.warn("Not starting services, license is not active");
            return false;
        }
        if (!injectorModuleSettings.isEnabled()) {
            logger.warn("Not starting services, not enabled");
            return false;
        }
        if (!injectorModuleSettings.isActive()) {
            logger.warn("Not starting services, redundancy state is inactive");
            return false;
        }
        return true;
    }

    public void stopInjector(ActionTrigger actionTrigger){
        this.stopInjector(actionTrigger, false);
    }

    /**
     * Agents are stopped before services. The delete flag goes only to
     * InjectorModuleSettings.shutdownServices.
     */
    public void stopInjector(ActionTrigger actionTrigger, boolean delete){
        synchronized (managerLock) {
            stopAgents(actionTrigger);
            stopServices(delete);
        }
    }

    /**
     * Services start before agents, the reverse of the order in stopInjector. If any check fails,
     * neither starts, and the check logs the reason.
     */
    public void startInjector(ActionTrigger actionTrigger) {
        synchronized (managerLock) {
            if (performFullStartChecks()) {
                startServices();
                startAgents(actionTrigger);
            }
        }
    }

    private void stopServices(boolean delete){
        synchronized (managerLock) {
            if (!servicesAreRunning) {
                logger.warn("Not stopping services, they are not running");
            } else {
                logger.debug("Stopping services");
                injectorModuleSettings.shutdownServices(delete);
                servicesAreRunning = false;
            }
        }
    }

    /**
     * refreshEdgeNode is called on every agent with the given name whose getAgentEdgeNodeSafe
     * finds the node. A null from that lookup skips the agent. The timestamp below is stored even
     * when agents are not running.
     */
    @Override
    public void restartEdgeNode(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger actionTrigger, Date onlineTimestamp, Date refreshTimestamp) {
        synchronized(managerLock) {
            if (agentsAreRunning) {
                for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                    if (agent.getName().equals(agentName)) {
                        if(agent.getAgentEdgeNodeSafe(edgeNodeDescriptor) != null) {
                            logger.debug("Restarting Edge Node agent={}: {}", agentName, edgeNodeDescriptor);
                            agent.refreshEdgeNode(edgeNodeDescriptor, actionTrigger, onlineTimestamp);
                        }
                    }
                }
            } else {
                logger.warn("Not resarting agent '{}', they are not running", agentName);
            }
            // ConcurrentHashMap does not accept null values
            if (refreshTimestamp != null) {
                this.lastRefreshTimestampMap.put(edgeNodeDescriptor, refreshTimestamp);
            }
        }
    }

    /**
     * A refresh counts as cleared when services are stopped, or when the stored global time is at
     * or after the requested one. For example, a stored 1000 ms clears requests at 900 ms or 1000
     * ms but not at 1100 ms.
     */
    @Override
    public boolean isRefreshCleared(Date refreshTimestamp) {
        synchronized(managerLock) {
            if (!servicesAreRunning) {
                logger.debug("The clients are not running - refresh has cleared");
                return true;
            }
            if (this.lastGlobalRefreshTimestamp != null && this.lastGlobalRefreshTimestamp.compareTo(refreshTimestamp) >= 0) {
                logger.debug("The global refresh has cleared");
                return true;
            }
        }
        logger.debug("The global refresh has not cleared");
        return false;
    }

    /**
     * agentName is not used. Only the per-node map is checked, with the same at-or-after rule as
     * the global overload. A node with no entry yet is reported as not cleared.
     */
    @Override
    public boolean isRefreshCleared(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, Date refreshTimestamp) {
        synchronized(managerLock) {
            if (!servicesAreRunning) {
                logger.debug("The clients are not running - refresh has cleared for {}", edgeNodeDescriptor);
                return true;
            }
            if (this.lastRefreshTimestampMap.get(edgeNodeDescriptor) != null) {
                if (this.lastRefreshTimestampMap.get(edgeNodeDescriptor).compareTo(refreshTimestamp) >= 0) {
                    logger.debug("The refresh for {} has cleared", edgeNodeDescriptor);
                    return true;
                }
            } else {
                logger.debug("The refresh for {} has not cleared - still no refresh timestamp", edgeNodeDescriptor);
                return false;
            }
        }
        logger.debug("The refresh for {} has not cleared", edgeNodeDescriptor);
        return false;
    }

    /**
     * Returns false for every transmitter name.
     */
    @Override
    public boolean isAlarmsEnabled(String transmitterName) {
        return false;
    }

    @Override
    public void performAlarmRefresh(EdgeNodeDescriptor edgeNodeDescriptor) {

    }

    /**
     * Returns the push policy of the first agent, in map iteration order, whose set name matches.
     * It returns null when no agent matches, and InjectorInfoListener then applies neither push
     * rule.
     */
    public PushPolicy getPushPolicy(String setName) {
        for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
            if (agent.getSetName().equals(setName)) {
                return agent.getPushPolicy();
            }
        }
        return null;
    }

    /**
     * Returns false at the first agent whose event handler reports a client that is not connected.
     * With no agents it returns true. The scan holds managerLock, so no start or stop runs during
     * it.
     */
    protected boolean allClientsConnected(){
        synchronized(managerLock) {
            for (Agent agent : injectorModuleSettings.getAgentsMap().values()) {
                logger.trace("Checking 'all clients connected' status for Agent with Set={}", agent.getSetName());
                if (!agent.getAgentEventHandler().allClientsConnected()) {
                    return false;
                }
            }
        }
        return true;
    }

}
