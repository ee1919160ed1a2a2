/*
 * Contract for stored configuration resources: each reports its resource type and the metadata
 * describing that type.
 */
package com.valsaria.mqtt.common.gateway.resource;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;

public interface PersistentResource {
	public ResourceType getResourceType();
	public ResourceTypeMeta<?> getMeta();
}
