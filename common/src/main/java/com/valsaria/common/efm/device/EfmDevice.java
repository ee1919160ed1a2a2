/*
 * Holds one device's settings and chooses the connection manager used to reach it, based on the
 * connection type. On-demand devices share a single OnDemandConnectionManager per host and port
 * through a static map, so devices at the same address reuse one socket manager. Persistent
 * devices each get their own PersistentConnectionManager. The listener methods and getters forward
 * to, or expose, whichever manager was chosen.
 */
package com.valsaria.common.efm.device;

import com.valsaria.common.efm.device.connection.ConnectionListener;
import com.valsaria.common.efm.device.connection.ConnectionType;
import com.valsaria.common.efm.device.connection.IConnectionManager;
import com.valsaria.common.efm.device.connection.OnDemandConnectionManager;
import com.valsaria.common.efm.device.connection.PersistentConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines common properties and methods for an Energy Flow Manager (EFM) device.
 */
public abstract class EfmDevice {
    private final EfmDeviceSettings efmDeviceSettings;
    private final IConnectionManager connectionManager;
    /**
     * Shared across all instances, keyed by the "host:port" string from
     * formConnectionManagerMapKey; only on-demand managers are stored here.
     */
    private static Map<String, IConnectionManager> connectionManagers = new HashMap<>();

    /**
     * Constructor.
     *
     * @param efmDeviceSettings the EFM settings
     * @param connectionType    the connection type
     */
    public EfmDevice(EfmDeviceSettings efmDeviceSettings, ConnectionType connectionType) {
        this.efmDeviceSettings = efmDeviceSettings;
        if (connectionType == ConnectionType.ON_DEMAND) {
            String connectionManagerMapKey = formConnectionManagerMapKey(efmDeviceSettings.getHost(), efmDeviceSettings.getPort());
            // When a manager already exists for this address, it keeps the settings and descriptor
            // of the device that first created it.
            if (connectionManagers.containsKey(connectionManagerMapKey)) {
                this.connectionManager = connectionManagers.get(connectionManagerMapKey);
            } else {
                this.connectionManager = new OnDemandConnectionManager(efmDeviceSettings, efmDeviceSettings.getDescriptor());
                connectionManagers.put(connectionManagerMapKey, this.connectionManager);
            }
        } else {
            // Persistent managers are never shared, so two persistent devices at the same address
            // each open their own connection.
            this.connectionManager = new PersistentConnectionManager(efmDeviceSettings, efmDeviceSettings.getDescriptor());
        }
    }

    /**
     * Constructor.
     *
     * @param efmDeviceSettings the EFM settings
     * @param socketTimeout     the socket read timeout in seconds
     * @param connectionType    the connection type
     */
    public EfmDevice(EfmDeviceSettings efmDeviceSettings, int socketTimeout, ConnectionType connectionType) {
        this.efmDeviceSettings = efmDeviceSettings;
        if (connectionType == ConnectionType.ON_DEMAND) {
            String connectionManagerMapKey = formConnectionManagerMapKey(efmDeviceSettings.getHost(), efmDeviceSettings.getPort());
            if (connectionManagers.containsKey(connectionManagerMapKey)) {
                this.connectionManager = connectionManagers.get(connectionManagerMapKey);
                // Overwrites the timeout on the shared manager, so the most recently constructed
                // device's timeout applies to every device at that address.
                this.connectionManager.setSocketTimeout(socketTimeout);
            } else {
                this.connectionManager = new OnDemandConnectionManager(efmDeviceSettings, socketTimeout, efmDeviceSettings.getDescriptor());
                connectionManagers.put(connectionManagerMapKey, this.connectionManager);
            }
        } else {
            this.connectionManager = new PersistentConnectionManager(efmDeviceSettings, socketTimeout, efmDeviceSettings.getDescriptor());
        }
    }

    /**
     * See {@link IConnectionManager#registerListener}.
     */
    public void registerConnectionListener(ConnectionListener listener) {
    	// The on-demand manager ignores listener registration, so this only has an effect for
    	// persistent connections.
    	connectionManager.registerListener(listener);
    }

    /**
     * See {@link IConnectionManager#unregisterListener}.
     */
    public void unregisterConnectionListener(ConnectionListener listener) {
    	connectionManager.unregisterListener(listener);
    }

    /**
     * See {@link IConnectionManager#clearListeners}.
     */
    public void clearConnectionListeners() {
    	connectionManager.clearListeners();
    }

    /**
     * Gets the EFM settings.
     *
     * @return the setting
     */
    public EfmDeviceSettings getEfmDeviceSettings() {
        return efmDeviceSettings;
    }

    /**
     * Gets the connection manager.
     *
     * @return the connection manager
     */
    public IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public String toString() {
        // Delegates entirely to the settings, so two devices with equal settings print the same
        // text.
        return efmDeviceSettings.toString();
    }

    private String formConnectionManagerMapKey(String host, int port) {
        // For example, host "meter1" and port 4000 give the key "meter1:4000".
        return String.format("%s:%d", host, port);
    }
}
