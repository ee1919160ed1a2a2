/*
 * Base handler for named configuration resources that adds optional validation and a set of change
 * hooks. create and modify first run the ResourceValidator, if one was given, and throw
 * PushException on any reported error before delegating to the superclass. The onResource methods
 * log each change and route it to resourceAdded, resourceUpdated or resourceRemoved, whose bodies
 * are empty here so subclasses can fill them in. Defaults, record components and the context come
 * through the ResourceDescriptor contract.
 */
package com.valsaria.mqtt.common.gateway.resource.handler;

import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceBuilder;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.NamedResourceHandler;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultNamedResourceHandler<R> extends NamedResourceHandler<R> implements ResourceDescriptor<R> {
	private static Logger logger = LoggerFactory.getLogger(DefaultNamedResourceHandler.class.getName());

	/**
	 * Set once in the constructor and handed out by getContext.
	 */
	private GatewayContext context;
	/**
	 * May be null, in which case every resource passes validation.
	 */
	private final ResourceValidator<R> validator;

	protected DefaultNamedResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta) {
		// Delegates with a null validator, so handlers built this way skip validation.
		this(context, meta, null);
	}

	protected DefaultNamedResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta, ResourceValidator<R> validator) {
		super(context, meta);
		this.context = context;
		this.validator = validator;
	}

	/**
	 * A null Optional, an empty Optional and a present but empty ValidationErrors all count as
	 * success; only a non-empty error set throws, with its text appended to the message.
	 */
	protected void throwIfErrors(Optional<ValidationErrors> maybeErrors) throws PushException {
		if (maybeErrors != null) {
			if (maybeErrors.isPresent()) {
				if (!maybeErrors.get().isEmpty())
					throw new PushException("Validation failed: " + maybeErrors.get());
			}
		}
	}

	/**
	 * resourceName is not used; the outcome depends on the resource alone.
	 */
	public void validate(String resourceName, R resource) throws PushException {
		if (validator != null) {
			Optional<ValidationErrors> errors = validator.validate(resource);
			throwIfErrors(errors);
		}
	}

	@Override
	public CompletableFuture<Void> create(String name, R config, String actor, Consumer<ResourceBuilder> builderConsumer) throws PushException {
		// Validation runs before the superclass call, so a failed check throws before any create
		// is attempted.
		validate(name, config);
		return super.create(name, config, actor, builderConsumer);
	}

	@Override
	public CompletableFuture<Void> modify(String name, R config, String actor, Consumer<ResourceBuilder> builderConsumer) throws PushException {
		// Same ordering as create: a failing check stops the modify before it is delegated.
		validate(name, config);
		return super.modify(name, config, actor, builderConsumer);
	}	

	@Override
	public abstract R getDefaultResource() throws Exception;

	@Override
	public abstract RecordComponent[] getRecordComponents();

	/**
	 * Returns the value unchanged whatever the field.
	 */
	@Override
	public Object getEnumValue(String field, Object value) {
		return value;
	};

	@Override
	public GatewayContext getContext() {
		return context;
	}

	protected void onResourceAdded(DecodedResource<R> addedResource) {
		// Logs at debug level with the concrete subclass name, then forwards to the resourceAdded
		// hook.
		logger.debug("{} onResourceAdded: {}", getClass().getSimpleName(), addedResource.name());
		
		resourceAdded(addedResource);
	}
	
	
	/**
	 * Accepts every resource.
	 */
	protected boolean filter(DecodedResource<R> resource){
		
		return true;
	}
	

	protected void onResourceRemoved(DecodedResource<R> removedResource) {
		logger.debug("{} onResourceRemoved: {}", getClass().getSimpleName(), removedResource.name());
		resourceRemoved(removedResource);
	}

	/**
	 * Called with a record holding the new resource, and the old resource if it was present.
	 * Without an old resource this is passed on as an addition, otherwise as an update.
	 *
	 * @param modifiedResource the modified resource
	 */
	protected void onResourceUpdated(ModifiedResource<R> modifiedResource) {
		DecodedResource<R> newResource = modifiedResource.newResource();
		DecodedResource<R> oldResource = modifiedResource.oldResource();
		logger.debug("{} onResourceUpdated: {}", getClass().getSimpleName(), newResource.name());
		if (modifiedResource.oldResource() == null)
			resourceAdded(newResource);
		else
			resourceUpdated(newResource, oldResource);
	}

	/**
	 * Called with the list of updated resources; only logs their count.
	 *
	 * @param updatedResources
	 */
	protected void onResourcesUpdated(List<DecodedResource<R>> updatedResources) {
		// Arguments are count then class name, so three resources log as "3 MyHandler(s)
		// onResourcesUpdated".
		logger.debug("{} {}(s) onResourcesUpdated", updatedResources.size(), getClass().getSimpleName());
	}

	/**
	 * Called from {@link #onResourceRemoved(DecodedResource)}.
	 *
	 * @param removedResource
	 */
	protected void resourceRemoved(DecodedResource<R> removedResource) {
	}

	/**
	 * This method effectively serves as an alias for {@link #onResourceAdded(DecodedResource)} or {@link #onResourceUpdated(ModifiedResource)} for configuration changes.
	 *
	 * @param decodedResource
	 */
	protected void resourceAdded(DecodedResource<R> decodedResource) {
	}

	/**
	 * Called from {@link #onResourceUpdated(ModifiedResource)} when an old resource was present.
	 *
	 * @param newResource
	 * @param oldResource
	 */
	protected void resourceUpdated(DecodedResource<R> newResource, DecodedResource<R> oldResource) {
	}

}
