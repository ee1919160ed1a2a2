/*
 * Holds the module settings and InjectorManager shared by a connection-resource handler, and
 * routes its connection info tags to the InjectorAgentTagManager kept on those settings.
 * Subclasses supply resource updates, the ingest service of type S for a resource, and ingest info
 * listeners. The info tag helpers look up the tag manager on each call, so they depend on one
 * being set; the module hook sets it in startup and clears it in shutdown.
 */
package com.valsaria.mqtt.common.gateway;

import com.valsaria.ingest.sparkplug.IngestInfo;
import com.valsaria.ingest.sparkplug.IngestInfoListener;
import com.valsaria.ingest.sparkplug.IngestService;
import com.valsaria.mqtt.common.gateway.agent.InjectorManager;
import com.valsaria.mqtt.common.gateway.agent.InjectorModuleSettings;
import com.valsaria.mqtt.common.gateway.agent.model.AgentTagManagerConnectionContext;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

public abstract class AbstractInjectorNamedResourceHandler<R extends PersistentResource, S extends IngestService>
        extends DefaultNamedResourceHandler<R> {

    /**
     * The tag manager is read through these settings on each call rather than cached, because the
     * hook replaces it at startup and clears it at shutdown.
     */
    private final InjectorModuleSettings injectorModuleSettings;
    private final InjectorManager manager;

    protected AbstractInjectorNamedResourceHandler(
            GatewayContext context, ResourceTypeMeta<R> meta,
            InjectorModuleSettings injectorModuleSettings, InjectorManager manager) {

        super(context, meta);

        this.injectorModuleSettings = injectorModuleSettings;
        this.manager = manager;
    }

    /**
     * Same as the other constructor, but also hands a ResourceValidator to the base handler.
     */
    protected AbstractInjectorNamedResourceHandler(
            GatewayContext context, ResourceTypeMeta<R> meta,
            ResourceValidator<R> validator,
            InjectorModuleSettings injectorModuleSettings, InjectorManager manager) {

        super(context, meta, validator);

        this.injectorModuleSettings = injectorModuleSettings;
        this.manager = manager;
    }

    /**
     * Initialize the info tags for a new connection resource.
     * @param pathPrefix - Parent tags path.
     * @param gatewayResourceInfo - New connection resource.
     * @param ingestInfo - New connection ingest info.
     */
    protected void initInfoTags(String pathPrefix, DecodedResource<R> gatewayResourceInfo, IngestInfo ingestInfo) {
        // The handler passes itself into the connection context along with the path prefix,
        // resource and ingest info.
        getInjectorModuleSettings().getInjectorAgentTagManager().addConnection(
                new AgentTagManagerConnectionContext<>(pathPrefix, gatewayResourceInfo, this, ingestInfo));
    }

    /**
     * Updates the info tags for a connection resource.
     * @param resourceName Name of the connection.
     * @param ingestInfo Connection ingest info.
     */
    protected void updateInfoTags(String resourceName, IngestInfo ingestInfo) {
        getInjectorModuleSettings().getInjectorAgentTagManager().handleCustomTags(resourceName, ingestInfo);
    }

    /**
     * Deletes the info tags of a connection.
     *
     * @param resourceName Name of the connection.
     */
    protected void deleteInfoTags(String resourceName) {
        // Keyed by the resource name, the same key updateInfoTags passes.
        getInjectorModuleSettings().getInjectorAgentTagManager().removeConnectionTags(resourceName);
    }

    abstract public void updateResource(DecodedResource<R> gatewayResourceInfo, boolean forceUpdate) throws PushException;

    /**
     * Subclasses return the ingest service of type S that backs the given resource.
     */
    abstract protected S getService(DecodedResource<R> gatewayResourceInfo);

    abstract protected IngestInfoListener newIngestInfoListener(String newResourceName, DecodedResource<R> newGatewayResource);

    protected InjectorModuleSettings getInjectorModuleSettings() {
        return injectorModuleSettings;
    }

    public InjectorManager getManager() {
        return manager;
    }
}
