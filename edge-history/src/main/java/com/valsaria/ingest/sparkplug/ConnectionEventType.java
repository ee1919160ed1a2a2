/*
 * Lists the five connection states, pairing whether each counts as connected with a status
 * message; both pending states share "Pending", so only the flag tells them apart.
 */
package com.valsaria.ingest.sparkplug;

public enum ConnectionEventType {
	CONNECT(true, "Connected"), 
	DISCONNECT(false, "Disconnected"), 
	PENDING_CONNECTED(true, "Pending"), 
	PENDING_DISCONNECTED(false, "Pending"), 
	ERROR(false,"Failed");
	
	private boolean isConnected;
	private String statusMessage;

	private ConnectionEventType(boolean isConnected, String statusMessage) {
		this.isConnected = isConnected;
		this.statusMessage = statusMessage;
	}
	
	public boolean isConnected() {
		return this.isConnected;
	}
	
	public String getStatusMessage() {
		return this.statusMessage;
	}
}
