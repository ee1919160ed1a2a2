package com.valsaria.mqtt.engine.gateway.record;

/**
 * A list of the possible status levels for the Engine server connection
 *
 */
public enum ServerConnectionStatus {
	CONNECTED("Connected"),
	NOT_CONNECTED("Not Connected"),
	DISCONNECTED("Disconnected"),
	DISABLED("Disabled");
	
	private String connectionStatus;
	
	private ServerConnectionStatus(String status) {
		connectionStatus = status;
	}

	/**
	 * This returns the display label, not the constant name, so valueOf cannot parse the result.
	 */
	public String toString() {
		return connectionStatus;
	}
}
