package com.valsaria.common.efm.device.connection;

/**
 * Interface for components that need to take action when an EFM device is available to be interacted upon.
 */
public interface ConnectionListener {
    /**
     * Used by {@link IConnectionManager} to access a consistent identifer for the object listening for the ability
     * to interact with a EFM device.
     *
     * @return the ID of the object
     */
    String getId();

    /**
     * Event raised when contact with a EFM device is available.
     *
     * @throws Exception any error during handling of connect such that a reconnect attempt can be made
     */
    void onConnect() throws Exception;

    /**
     * Event raised when no more contact can be made with a EFM device.
     *
     * @param cause why this disconnect event was raised
     */
    void onDisconnect(DisconnectCause cause);
}
