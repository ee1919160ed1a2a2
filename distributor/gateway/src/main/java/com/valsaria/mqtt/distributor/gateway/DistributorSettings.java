/*
 * Holds gateway-wide references (the gateway context, the managed MQTT tag provider and a tag
 * type) in one lazily created shared instance, so other classes can reach them once startup has
 * set them.
 */
package com.valsaria.mqtt.distributor.gateway;

import com.inductiveautomation.ignition.common.sqltags.model.types.TagType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

public class DistributorSettings {

	private static DistributorSettings instance;
	
	private GatewayContext context;
	
	private ManagedTagProvider mqttTagProvider;
	
	private TagType ourTagType;
	
	private DistributorSettings() {}
	
	/**
	 * Builds the instance on the first call without locking and returns that same object
	 * afterward; each getter returns null until its setter has run.
	 */
	public static DistributorSettings getInstance() {
		if(instance == null) {
			instance = new DistributorSettings();
		}
		
		return instance;
	}

	public GatewayContext getContext() {
		return context;
	}

	public void setContext(GatewayContext context) {
		this.context = context;
	}

	public ManagedTagProvider getMqttTagProvider() {
		return mqttTagProvider;
	}

	public void setMqttTagProvider(ManagedTagProvider mqttTagProvider) {
		this.mqttTagProvider = mqttTagProvider;
	}

	public TagType getOurTagType() {
		return ourTagType;
	}

	public void setOurTagType(TagType ourTagType) {
		this.ourTagType = ourTagType;
	}
}
