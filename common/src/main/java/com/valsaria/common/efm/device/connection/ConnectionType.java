package com.valsaria.common.efm.device.connection;

/**
 * EFM device connection types
 */
public enum ConnectionType {
    /**
     * PERSISTENT gives each device its own manager; ON_DEMAND shares one manager per host and
     * port.
     */
    PERSISTENT,
    ON_DEMAND
}
