// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resource types known to the host, by resource type.
 */
public class ResourceTypeMetaRegistry {

    private final Map<ResourceType, ResourceTypeMeta<?>> metas = new ConcurrentHashMap<>();

    public void register(ResourceTypeMeta<?> meta) {
        metas.put(meta.getResourceType(), meta);
    }
}
