/*
 * Persistent resource that also reports whether it is enabled.
 */
package com.valsaria.mqtt.common.gateway.resource;

public interface GeneralResource extends PersistentResource {
	public Boolean isEnabled();
}
