/*
 * Exposes the number of currently free publish permits as an int.
 */
package com.valsaria.mqtt.common.gateway.agent;

public interface AgentTagCallback {
	int getAvailablePublishPermits();
}
