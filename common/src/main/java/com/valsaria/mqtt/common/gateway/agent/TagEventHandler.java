/*
 * Abstract base for tag-event Runnables: it keeps the gateway context, and subclasses supply the
 * group map to resolve events against.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Map;

public abstract class TagEventHandler implements Runnable {

	private final GatewayContext gatewayContext;
	
	/**
	 * Not callable; it exists so that every subclass has to pass a gateway context.
	 */
	@SuppressWarnings("unused")
	private TagEventHandler() {
		this.gatewayContext = null;
	}
	
	protected TagEventHandler(GatewayContext gatewayContext) {
		this.gatewayContext = gatewayContext;
	}

	// Protected common methods
	
	protected GatewayContext getGatewayContext() {
		return this.gatewayContext;
	}

	// Abstract Methods
	
	protected abstract Map<String,AgentGroup> getGroupMap();
}
