/*
 * Turns configuration resource add, update and delete events into agent lifecycle steps. It
 * creates, starts, shuts down and unregisters agents in the shared module settings, and starts or
 * stops the services of each agent's server set. Subclasses decide how an agent is built and how
 * its services start and stop. Every event runs under one lock, so an update's remove-then-add
 * never interleaves with another event on this handler.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.resource.AgentResource;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InjectorAgentResourceHandler<T extends AgentResource> extends DefaultNamedResourceHandler<T> {

    private static final Logger logger = LoggerFactory.getLogger(InjectorAgentResourceHandler.class.getName());

    private final InjectorModuleSettings settings;
    private final InjectorManager injectorManager;
    private final GatewayContext context;
    /**
     * Serializes the three resource callbacks of this handler instance.
     */
    private final Object lock;

    protected InjectorAgentResourceHandler(GatewayContext context, ResourceTypeMeta<T> resourceMeta,
                                           InjectorModuleSettings settings, InjectorManager injectorManager) {
        super(context, resourceMeta);
        this.settings = settings;
        this.injectorManager = injectorManager;
        this.context = context;
        this.lock = new Object();
    }

    protected InjectorAgentResourceHandler(GatewayContext context, ResourceTypeMeta<T> resourceMeta,
                                           ResourceValidator<T> validator, InjectorModuleSettings settings,
                                           InjectorManager injectorManager) {
        super(context, resourceMeta, validator);
        this.settings = settings;
        this.injectorManager = injectorManager;
        this.context = context;
        this.lock = new Object();
    }

    /**
     * A null agent from createAgent means nothing is started or registered. Services are started
     * before the agent is stored and started, and each step happens only when the manager reports
     * that layer as running. Otherwise the agent stays registered and is not started here.
     */
    private void addAgent(DecodedResource<T> resource, ActionTrigger actionTrigger) {
        Agent agent = createAgent(settings, resource);
        if (agent != null) {
            if (injectorManager.areServicesRunning()) {
                logger.debug("Starting service: {}", resource.name());
                startServices(settings, resource.name(), resource.config().serverSet());
            } else {
                logger.debug("Not starting Injector services - they aren't running");
            }

            // Add the agent to the cache
            settings.addAgent(resource.name(), agent);

            // Start the new agent if the agents are running
            if (injectorManager.areAgentsRunning()) {
                try {
                    logger.debug("Starting agent: {}", agent.getName());
                    // A startup failure is logged and not rethrown, so the agent remains
                    // registered in the settings even though it did not start.
                    agent.startup(context, 0L, actionTrigger, null, HistoryFlushType.UNKNOWN);
                } catch (Exception ex) {
                    logger.error(StringUtils.join(new String[]{"Error starting Tag Agent for resource ",
                            resource.name()}), ex);
                }
            } else {
                logger.debug("Not starting Injector services - they aren't running");
            }
        }
    }

    /**
     * Does nothing for an unregistered name. After shutting the agent down and unregistering it,
     * this method scans the configured resources. If any enabled resource names the same server
     * set, the shared services are left running for it; otherwise they are stopped.
     */
    private void removeAgent(String name, String setName, ActionTrigger actionTrigger) {
        if (settings.hasAgent(name)) {
            logger.debug("Shutting down agent: {}", name);

            Agent agent = settings.getAgent(name);
            agent.shutdown(context, actionTrigger);
            settings.removeAgent(name);

            List<DecodedResource<T>> agentResources = getResources();
            boolean enabledOtherAgentFound = false;
            if (agentResources != null && !agentResources.isEmpty()) {
                for (DecodedResource<T> resource : agentResources) {
                    // The equals call is made on setName, so the server set passed in must not be
                    // null.
                    if (setName.equals(resource.config().serverSet()) && resource.enabled()) {
                        logger.debug(
                                "Another agent '{}' references the services associated with agent '{}' - not stopping the service",
                                resource.name(), name);
                        enabledOtherAgentFound = true;
                        break;
                    }
                }
            }
            // Stop the services associated with the agent
            if (!enabledOtherAgentFound) {
                logger.debug("Stopping services associated with agent: {}", name);
                stopServices(settings, name, agent.getSetName());
            }
        }
    }

    @Override
    protected void resourceRemoved(DecodedResource<T> resource) {
        synchronized (lock) {
            logger.debug("Agent Resource Deleted: {}", resource.name());
            // The tag manager is told about the removal before the agent is shut down and
            // unregistered.
            settings.getInjectorAgentTagManager().onAgentRemoved(resource.name());
            removeAgent(resource.name(), resource.config().serverSet(), ActionTrigger.RECORD_DELETED);
        }
    }

    @Override
    protected void resourceAdded(DecodedResource<T> resource) {
        synchronized (lock) {
            logger.debug("Agent Resource Added: {}", resource.name());
            addAgent(resource, ActionTrigger.RECORD_CREATED);
        }
    }

    @Override
    protected void resourceUpdated(DecodedResource<T> resource, DecodedResource<T> previous) {
        synchronized (lock) {
            logger.debug("Agent Resource Updated: {}", previous.name());
            // Teardown uses the previous name and server set, because the new resource may carry a
            // different name or set; the new resource is then added as a fresh agent.
            settings.getInjectorAgentTagManager().onAgentRemoved(previous.name());
            removeAgent(previous.name(), previous.config().serverSet(), ActionTrigger.RECORD_UPDATED);
            addAgent(resource, ActionTrigger.RECORD_UPDATED);
        }
    }

    protected InjectorManager getInjectorManager() {
        return injectorManager;
    }

    protected InjectorModuleSettings getInjectorModuleSettings() {
        return settings;
    }

    /**
     * Returning null makes addAgent skip the resource entirely, with no services started and no
     * agent registered.
     */
    public abstract Agent createAgent(InjectorModuleSettings settings, DecodedResource<T> resource);

    public abstract void stopServices(InjectorModuleSettings settings, String agentName, String setName);

    public abstract void startServices(InjectorModuleSettings settings, String agentName, String setName);

}
