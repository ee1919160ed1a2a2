// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps the one resource of a singleton resource type in memory, starting from the type's default
 * configuration, and tells the subclass of each update. Updates run the type's validator first.
 */
public abstract class SingletonResourceHandler<R> {

    private final GatewayContext context;
    private final ResourceTypeMeta<R> meta;
    private R resource;

    protected SingletonResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta) {
        this.context = context;
        this.meta = meta;
    }

    public void startup() {
    }

    public void shutdown() {
    }

    public synchronized R getResource() {
        if (resource == null) {
            resource = meta.getDefaultConfig();
        }
        return resource;
    }

    public CompletableFuture<Void> updateResource(R resource) throws PushException {
        return updateResource(resource, null);
    }

    public CompletableFuture<Void> updateResource(R resource, String actor) throws PushException {
        if (meta.getValidator() != null) {
            Optional<ValidationErrors> errors = meta.getValidator().validate(resource);
            if (errors != null && errors.isPresent() && !errors.get().isEmpty()) {
                throw new PushException("Validation failed: " + errors.get());
            }
        }
        synchronized (this) {
            this.resource = resource;
        }
        onResourceUpdated(resource);
        return CompletableFuture.completedFuture(null);
    }

    protected void onResourceUpdated(R resource) {
    }
}
