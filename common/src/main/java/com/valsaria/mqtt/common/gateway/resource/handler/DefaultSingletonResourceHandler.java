/*
 * Base handler for a single configuration resource that validates each update before the
 * superclass applies it. An optional ResourceValidator decides, and any non-empty error set aborts
 * the update with a PushException. Defaults, record components, enum mapping and the context are
 * supplied through ResourceDescriptor.
 */
package com.valsaria.mqtt.common.gateway.resource.handler;

import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.SingletonResourceHandler;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public abstract class DefaultSingletonResourceHandler<R> extends SingletonResourceHandler<R> implements ResourceDescriptor<R> {

	private GatewayContext context;
	private final ResourceValidator<R> validator;

	public DefaultSingletonResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta) {
		super(context, meta);
		this.context = context;
		// With no validator, validate lets every resource through.
		validator = null;
	}

	public DefaultSingletonResourceHandler(GatewayContext context, ResourceTypeMeta<R> meta, ResourceValidator<R> validator) {
		super(context, meta);
		this.context = context;
		this.validator = validator;
	}

	/**
	 * An absent Optional or an empty ValidationErrors counts as success; otherwise the errors'
	 * text goes into the PushException message.
	 */
	public void validate(R resource) throws PushException {
		if (validator != null) {
			Optional<ValidationErrors> errors = validator.validate(resource);
			if (errors.isPresent()) {
				if (!errors.get().isEmpty()) {
					throw new PushException("Validation failed: " + errors.get());
				}
			}
		}

	}

	@Override
	public CompletableFuture<Void> updateResource(R resource, @Nullable String actor) throws PushException {
		// Checked first, so a rejected resource throws before super.updateResource is called.
		validate(resource);
		return super.updateResource(resource, actor);
	}

	@Override

	public abstract R getDefaultResource() throws Exception;

	@Override
	public abstract RecordComponent[] getRecordComponents();

	@Override
	public Object getEnumValue(String field, Object value) {
		return value;
	};

	@Override
	public GatewayContext getContext() {
		return context;
	}

}
