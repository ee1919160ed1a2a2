package com.valsaria.mqtt.engine.gateway;

// this class represents the running state of Engine's Cirrus Clients
public class EngineClientsMonitor {


	/**
	 * The field is plain and not volatile, so writes from one thread are not guaranteed to be seen
	 * by others.
	 */
	boolean clientsAreRunning = false;

	protected EngineClientsMonitor() {

	}

	public boolean areClientsRunning() {
		return clientsAreRunning;
	}

	public void setClientsRunning(boolean clientsAreRunning) {
		this.clientsAreRunning = clientsAreRunning;
	}

}
