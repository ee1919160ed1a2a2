package com.valsaria.common.efm.device.connection;

/**
 * The connection status of a EFM controller.
 */
public enum ConnectionStatus {
	/**
	 * The two flags are "connected" and "attempting". getNotConnectedStatus keys on the attempting
	 * flag, so changing it changes what status is shown after a drop.
	 */
	NOT_CONNECTED("Not Connected", false, false),
	ATTEMPTING_NOT_CONNECTED("Initializing (Not Connected)", false, true),
	ATTEMPTING_CONNECTED("Initializing (Connected)", true, true),
	CONNECTED("Connected", true, false),
	/**
	 * Security failures count as attempting, so after losing the link they fall back to
	 * ATTEMPTING_NOT_CONNECTED.
	 */
	NOT_CONNECTED_SECURITY_FAILED("Not Connected (Failed Security Login)", false, true),
	CONNECTED_SECURITY_FAILED("Security Failed", true, true),
	POLLING("Polling", true, false),
	AUTO_DISCOVERY("Auto-discovery", true, false),
	NOT_CONFIGURED("Not Configured", false, false),
	NOT_LICENSED("Not Licensed", false, false);

    private final String message;
    private final boolean connected;
    private final boolean attempting;

    private ConnectionStatus(String message, boolean connected, boolean attempting) {
        this.message = message;
        this.connected = connected;
        this.attempting = attempting;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Connected to the device.
     *
     * @return true when connected to a functioning device
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Attempting to connect to the device.
     *
     * @return true when the connection manager is trying to connect
     */
    public boolean isAttempting() {
        return attempting;
    }

    /**
     * Gets the not connected status the connection status switches to when NOT connected based on whether the
     * connection manager is called "Attempting". This method exists to provide the appropriate logic of converting
     * the current connection status to it's actual value for display clients watching status changes.
     *
     * @return the appropriate not connected status
     */
    public ConnectionStatus getNotConnectedStatus() {
        // Any attempting status (including both security failure states) maps to
        // ATTEMPTING_NOT_CONNECTED; all others map to NOT_CONNECTED.
        return isAttempting() ? ATTEMPTING_NOT_CONNECTED : NOT_CONNECTED;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ConnectionStatus: [");
    	sb.append("connected? ").append(connected);
    	sb.append(", attempting? ").append(attempting);
    	sb.append(", status: ").append(message);
    	sb.append(']');
    	return sb.toString();
    }
}
