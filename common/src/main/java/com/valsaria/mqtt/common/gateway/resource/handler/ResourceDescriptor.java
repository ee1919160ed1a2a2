/*
 * Describes a resource type for its handlers: a default instance, its record components, a
 * per-field enum value mapping that returns the value unchanged by default, and the gateway
 * context.
 */
package com.valsaria.mqtt.common.gateway.resource.handler;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;

public interface ResourceDescriptor<R> {
	public R getDefaultResource() throws Exception;

	public RecordComponent[] getRecordComponents();

	public default Object getEnumValue(String field, Object value) {
		return value;
	}

	public GatewayContext getContext();
}
