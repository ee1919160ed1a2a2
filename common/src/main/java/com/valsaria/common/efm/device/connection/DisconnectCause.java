package com.valsaria.common.efm.device.connection;

/**
 * All the reasons a EFM devices connection is dropped.
 */
public enum DisconnectCause {
    /**
     * Request to disconnect like on application shutdown.
     */
    REQUESTED,
    /**
     * Time-based licensing is being used and the trial time period has expired for the system and thus the EFM device.
     */
    TRIAL_EXPIRED,
    /**
     * Unhandled issue with the EFM device that caused the connection to be lost.
     */
    EXCEPTION,
    /**
     * Configuration of the connection settings or device offline status changed so connection must be re-established.
     */
    REINITIALIZE
}
