package com.valsaria.common.efm.device.connection;

/**
 * All the reasons a EFM device connection attempt is made.
 */
public enum ConnectReason {
    /**
     * Initial connection attempt.
     */
    INITIAL_TRUSTED_CONNECT,
    /**
     * Attempt made to reconnect to the EFM device due to exception thrown during a service call.
     */
    EXCEPTION_RECONNECT
}
