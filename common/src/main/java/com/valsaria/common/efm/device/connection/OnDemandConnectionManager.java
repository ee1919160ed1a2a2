package com.valsaria.common.efm.device.connection;

import com.valsaria.common.efm.device.EfmDeviceSettings;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EFM device connection manager for on-demand (transient) connections to devices.
 */
public class OnDemandConnectionManager extends AbstractConnectionManager implements IConnectionManager {
    private static Logger logger = LoggerFactory.getLogger(OnDemandConnectionManager.class.getName());

    private EfmDeviceSettings efmDeviceSettings;

    /**
     * Constructor.
     *
     * @param efmDeviceSettings       the EFM settings
     * @param connectionDescriptor the connection descriptor
     */
    public OnDemandConnectionManager(EfmDeviceSettings efmDeviceSettings, String connectionDescriptor) {
        super(efmDeviceSettings.getHost(), efmDeviceSettings.getPort(), connectionDescriptor);
        this.efmDeviceSettings = efmDeviceSettings;
    }

    /**
     * Constructor.
     *
     * @param efmDeviceSettings       the EFM settings
     * @param socketTimeout        the socket read timeout in seconds
     * @param connectionDescriptor the connection descriptor
     */
    public OnDemandConnectionManager(EfmDeviceSettings efmDeviceSettings, int socketTimeout, String connectionDescriptor) {
        super(efmDeviceSettings.getHost(), efmDeviceSettings.getPort(), socketTimeout, connectionDescriptor);
        this.efmDeviceSettings = efmDeviceSettings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SocketIoStreams openSocketIoStreams() throws CirrusException {
        try {
            connect();
            // On-demand connections update the connection status themselves
            logger.trace("{} Setting connection status to: 'Connected'", efmDeviceSettings);
            // Connection status is only updated for devices already in the shared map; this path
            // never adds an entry.
            setConnectionStatusMap(efmDeviceSettings, ConnectionStatus.CONNECTED);
        } catch (CirrusException e) {
            logger.trace("{} Setting connection status to: 'Not Connected'", efmDeviceSettings);
            setConnectionStatusMap(efmDeviceSettings, ConnectionStatus.NOT_CONNECTED);
            // Rethrown with the message only; the original exception's stack is not kept.
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        // Returns the streams of the socket just opened. Another caller on the same shared manager
        // that connects or closes before these are read would replace or clear them.
        return new SocketIoStreams(getDataInputStream(), getDataOutputStream());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeSocketIoStreams() throws CirrusException {
        // Closes the socket held by this manager, which may be shared with other devices at the
        // same address.
        closeSocket();
    }

    /**
     * Nothing to do here. Never call.
     */
    @Override
    public void registerListener(ConnectionListener listener) {
    }

    /**
     * Nothing to do here. Never call.
     */
    @Override
    public void unregisterListener(ConnectionListener listener) {
    }

    /**
     * Nothing to do here. Never call.
     */
    @Override
    public void clearListeners() {
    }

    /**
     * Always returns false for on-demand connections. Does not apply.
     *
     * @see IConnectionManager#isConnected()
     */
    @Override
    public boolean isConnected() {
        // Callers check the status map for on-demand devices, not this method.
        return false;
    }

    /**
     * Nothing to do here. Never call.
     */
    @Override
    public void connect(ConnectReason connectReason) throws Exception {
    }

    /**
     * Nothing to do here. Never call.
     */
    @Override
    public void connect(ConnectReason connectReason, long initialDelay) throws Exception {
    }

    /**
     * Nothing to do here. Never call.
     */
    @Override
    public void notifyOnConnect() throws Exception {
    }

    @Override
    public void disconnect(DisconnectCause cause, boolean force) {
    	 // Failures are only logged, so a disconnect never throws to the caller.
    	 try {
             closeSocket();
         } catch (CirrusException e) {
             logger.warn("{} {}:{}", FAILED_TO_CLOSE_SOCKET_MSG, getHost(), getPort(), e);
         }
    }

    /**
     * Walks all keys and compares with equals instead of a direct get, and updates only an entry
     * that already exists.
     */
    private void setConnectionStatusMap(EfmDeviceSettings efmDeviceSettings, ConnectionStatus connectionStatus) {
        for (EfmDeviceSettings deviceId : getConnectionStatusMap().keySet()) {
            if (efmDeviceSettings.equals(deviceId)) {
                ConnectionStatus conStat = getConnectionStatusMap().get(deviceId);
                if (connectionStatus == ConnectionStatus.CONNECTED) {
                    // A successful connect doesn't downgrade a richer connected state such as
                    // POLLING or AUTO_DISCOVERY, or hide a security failure.
                    if ( (conStat != ConnectionStatus.CONNECTED)
                            && (conStat != ConnectionStatus.POLLING) && (conStat != ConnectionStatus.AUTO_DISCOVERY)
                            && (conStat != ConnectionStatus.CONNECTED_SECURITY_FAILED)) {
                        getConnectionStatusMap().put(deviceId, ConnectionStatus.CONNECTED);
                    }
                } else if (connectionStatus == ConnectionStatus.NOT_CONNECTED) {
                    // A failed connect always overwrites the entry, whatever state it held before.
                    getConnectionStatusMap().put(deviceId, ConnectionStatus.NOT_CONNECTED);
                }
            }
        }
    }
}
