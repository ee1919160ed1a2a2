/*
 * Names the two kinds of agent: injector and transmission.
 */
package com.valsaria.mqtt.common.gateway.agent.model;

public enum AgentType {
	INJECTOR, TRANSMISSION;
}
