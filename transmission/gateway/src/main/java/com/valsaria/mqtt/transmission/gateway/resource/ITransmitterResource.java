package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.mqtt.common.gateway.resource.AgentResource;

/**
 * Configuration shared by the Sparkplug and UNS Transmitter resources.
 */
public interface ITransmitterResource extends AgentResource {
	public String historyStore();
	/**
	 * Boxed Boolean, so implementations may return null and callers should allow for it.
	 */
	public Boolean inOrderHistory();
}
