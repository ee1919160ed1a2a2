// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceBuilder;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the named resources of one resource type in memory and tells the subclass of each change:
 * the stored resources at startup, then each added, updated and removed one. Creates and modifies
 * run the type's validator first.
 */
public abstract class NamedResourceHandler<R> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final GatewayContext context;
    private final ResourceTypeMeta<R> meta;
    private final Map<String, DecodedResource<R>> resources = new LinkedHashMap<>();

    protected NamedResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta) {
        this.context = context;
        this.meta = meta;
    }

    /**
     * Only the resources created since this object was built are passed here, because this stub
     * loads nothing from storage; the class comment says the host handler passes the stored
     * resources at startup.
     */
    public void startup() {
        onInitialResources(getResources());
    }

    public void shutdown() {
    }

    public List<DecodedResource<R>> getResources() {
        synchronized (resources) {
            return new ArrayList<>(resources.values());
        }
    }

    public Optional<DecodedResource<R>> findResource(String name) {
        synchronized (resources) {
            return Optional.ofNullable(resources.get(name));
        }
    }

    public CompletableFuture<Void> create(String name, R config) throws PushException {
        return create(name, config, null, builder -> {});
    }

    /** Stores a new resource, enabled unless the builder consumer sets the "enabled" attribute to false. */
    public CompletableFuture<Void> create(String name, R config, String actor, Consumer<ResourceBuilder> builderConsumer) throws PushException {
        validate(config);
        ResourceBuilder builder = new ResourceBuilder().putAttribute("enabled", true);
        builderConsumer.accept(builder);
        DecodedResource<R> added = decode(name, config, builder);
        synchronized (resources) {
            if (resources.containsKey(name)) {
                throw new PushException("A " + meta.getResourceType().typeId() + " resource named '" + name + "' already exists");
            }
            resources.put(name, added);
        }
        onResourceAdded(added);
        // The future returned here is already complete, and the change and its callbacks have
        // already run on the calling thread.
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> modify(String name, R config) throws PushException {
        return modify(name, config, null, builder -> {});
    }

    /** Replaces a stored resource; the builder starts from its present attributes and description. */
    public CompletableFuture<Void> modify(String name, R config, String actor, Consumer<ResourceBuilder> builderConsumer) throws PushException {
        DecodedResource<R> old = findResource(name)
                .orElseThrow(() -> new PushException("No " + meta.getResourceType().typeId() + " resource named '" + name + "'"));
        if (config == null) {
            throw new PushException("No configuration given for the resource named '" + name + "'");
        }
        validate(config);
        ResourceBuilder builder = new ResourceBuilder().putAttribute("enabled", old.enabled()).setDocumentation(old.description());
        builderConsumer.accept(builder);
        DecodedResource<R> modified = decode(name, config, builder);
        synchronized (resources) {
            resources.put(name, modified);
        }
        onResourceUpdated(new ModifiedResource<>(modified, old));
        onResourcesUpdated(List.of(modified));
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> delete(String name) throws PushException {
        DecodedResource<R> removed;
        synchronized (resources) {
            removed = resources.remove(name);
        }
        if (removed == null) {
            throw new PushException("No " + meta.getResourceType().typeId() + " resource named '" + name + "'");
        }
        onResourceRemoved(removed);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * This stub ignores referenceHandling and does a plain delete. In the host, this value decides
     * what happens to other resources that refer to the deleted one.
     */
    public CompletableFuture<Void> delete(String name, ReferenceHandling referenceHandling) throws PushException {
        return delete(name);
    }

    protected void onInitialResources(List<DecodedResource<R>> resources) {
    }

    protected void onResourceAdded(DecodedResource<R> addedResource) {
    }

    protected void onResourceUpdated(ModifiedResource<R> modifiedResource) {
    }

    protected void onResourcesUpdated(List<DecodedResource<R>> updatedResources) {
    }

    protected void onResourceRemoved(DecodedResource<R> removedResource) {
    }

    private void validate(R config) throws PushException {
        if (meta.getValidator() != null) {
            Optional<ValidationErrors> errors = meta.getValidator().validate(config);
            if (errors != null && errors.isPresent() && !errors.get().isEmpty()) {
                throw new PushException("Validation failed: " + errors.get());
            }
        }
    }

    private DecodedResource<R> decode(String name, R config, ResourceBuilder builder) {
        return new DecodedResource<>(name, config, !Boolean.FALSE.equals(builder.getAttribute("enabled")), builder.getDocumentation());
    }
}
