// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Describes a resource type to the host: its resource type, its configuration class, its
 * validator, its routes and the other resources its fields refer to.
 */
public class ResourceTypeMeta<R> {

    private final Class<R> resourceClass;
    private final ResourceType resourceType;
    private final String categoryName;
    private final ResourceValidator<R> validator;
    private final Supplier<R> defaultConfig;
    private final boolean singleton;
    private final RouteDelegate routeDelegate;
    private final ReferenceDelegate<R> referenceDelegate;

    private ResourceTypeMeta(Builder<R> builder) {
        this.resourceClass = builder.resourceClass;
        this.resourceType = builder.resourceType;
        this.categoryName = builder.categoryName;
        this.validator = builder.validator;
        this.defaultConfig = builder.defaultConfig;
        this.singleton = builder.singleton;
        this.routeDelegate = builder.routeDelegate;
        this.referenceDelegate = builder.referenceDelegate;
    }

    public static <R> Builder<R> newBuilder(Class<R> resourceClass) {
        return new Builder<>(resourceClass);
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public ResourceValidator<R> getValidator() {
        return validator;
    }

    /** The configuration a singleton has before any is stored, or null. */
    public R getDefaultConfig() {
        return defaultConfig != null ? defaultConfig.get() : null;
    }

    public static class Builder<R> {
        private final Class<R> resourceClass;
        private ResourceType resourceType;
        private String categoryName;
        private ResourceValidator<R> validator;
        private Supplier<R> defaultConfig;
        private boolean singleton;
        private final RouteDelegate routeDelegate = new RouteDelegate();
        private final ReferenceDelegate<R> referenceDelegate = new ReferenceDelegate<>();

        private Builder(Class<R> resourceClass) {
            this.resourceClass = resourceClass;
        }

        public Builder<R> resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder<R> categoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public Builder<R> withValidator(ResourceValidator<R> validator) {
            this.validator = validator;
            return this;
        }

        public Builder<R> buildRouteDelegate(Consumer<RouteDelegate> configurer) {
            configurer.accept(routeDelegate);
            return this;
        }

        public Builder<R> buildReferenceDelegate(Consumer<ReferenceDelegate<R>> configurer) {
            configurer.accept(referenceDelegate);
            return this;
        }

        public Builder<R> defaultConfig(Supplier<R> defaultConfig) {
            this.defaultConfig = defaultConfig;
            return this;
        }

        public Builder<R> singleton() {
            this.singleton = true;
            return this;
        }

        /**
         * This stub only stores the category name, the singleton flag, the route delegate and the
         * reference delegate, and never reads them. As a result, the value and onUpdate functions
         * of a reference property are never called, so renaming a target never rewrites the
         * resources that refer to it.
         */
        public ResourceTypeMeta<R> build() {
            return new ResourceTypeMeta<>(this);
        }
    }

    /**
     * How the resource type appears in the gateway's web API: its config schema and OpenAPI names.
     */
    public static class RouteDelegate {
        private Class<?> configSchema;
        private String openApiGroupName;
        private String openApiTagName;

        public RouteDelegate configSchema(Class<?> configSchema) {
            this.configSchema = configSchema;
            return this;
        }

        public RouteDelegate openApiGroupName(String openApiGroupName) {
            this.openApiGroupName = openApiGroupName;
            return this;
        }

        public RouteDelegate openApiTagName(String openApiTagName) {
            this.openApiTagName = openApiTagName;
            return this;
        }

        public RouteDelegate build() {
            return this;
        }
    }

    /**
     * The fields of the resource that name other resources.
     */
    public static class ReferenceDelegate<R> {
        private final List<ReferenceProperty<R>> properties = new ArrayList<>();

        public ReferenceDelegate<R> referenceProperty(String property, Consumer<ReferenceProperty<R>> configurer) {
            ReferenceProperty<R> referenceProperty = new ReferenceProperty<>(property);
            configurer.accept(referenceProperty);
            properties.add(referenceProperty);
            return this;
        }
    }

    /**
     * One field naming a resource of the target type: how to read the name, and how to rewrite
     * the resource when the target is renamed.
     */
    public static class ReferenceProperty<R> {
        private final String property;
        private ResourceType targetType;
        private Function<R, String> value;
        private BiFunction<R, String, R> onUpdate;

        private ReferenceProperty(String property) {
            this.property = property;
        }

        public ReferenceProperty<R> targetType(ResourceType targetType) {
            this.targetType = targetType;
            return this;
        }

        public ReferenceProperty<R> value(Function<R, String> value) {
            this.value = value;
            return this;
        }

        public ReferenceProperty<R> onUpdate(BiFunction<R, String, R> onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }
}
