package com.valsaria.common.efm.device.connection;

import com.valsaria.common.efm.device.EfmDeviceSettings;
import com.valsaria.common.util.exception.CirrusException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;

/**
 * Interface for connection manager implementations for EFM devices.
 */
public interface IConnectionManager {
    /**
     * Open the input and output socket streams
     *
     * @return SocketIoStreams the input and output streams
     * @throws CirrusException
     */
    SocketIoStreams openSocketIoStreams() throws CirrusException;

    /**
     * Close the socket input and output streams
     *
     * @throws CirrusException
     */
    void closeSocketIoStreams() throws CirrusException;

    /**
     * Registers a listener to the EFM device.
     *
     * @param listener the listener to start notifying
     */
    void registerListener(ConnectionListener listener);

    /**
     * Unregisters a listener from the EFM device.
     *
     * @param listener the listener to stop notifying
     */
    void unregisterListener(ConnectionListener listener);

    /**
     * Clears (removes) all listeners registered.
     */
    void clearListeners();

    /**
     * Gets the connection status map of the devices.
     *
     * @return the connection status map
     */
    Map<EfmDeviceSettings, ConnectionStatus> getConnectionStatusMap();


    /**
     * Returns the connection status of the selected EFM device.

     * @param deviceId the device to lookup
     * @return the current connection status of the device
     */
    ConnectionStatus getConnectionStatus(EfmDeviceSettings deviceId);

    /**
     * Sets the connection status for a device.

     * @param deviceId the device to update
     * @param connectionStatus     the new connection status
     */
    void setConnectionStatus(EfmDeviceSettings deviceId, ConnectionStatus connectionStatus);

    /**
     * Checks whether service calls can be made against the device.
     *
     * @return true only when the connection to the device is determined to be good
     */
    boolean isConnected();

    /**
     * Makes an attempt to connect to the device.
     *
     * @param connectReason the reason the connection attempt is being made
     * @throws Exception error resulting in failed connection attempt
     *                   (e.g., unknown host, connection refused, connection timeout)
     */
    void connect(ConnectReason connectReason) throws Exception;

    /**
     * Same as {@link #connect(ConnectReason)} but with an initial delay for when this connection
     * attempt is made.
     *
     * @param connectReason the reason the connection attempt is being made
     * @param initialDelay  amount of time in milliseconds to delay before attempting connection
     */
    void connect(ConnectReason connectReason, long initialDelay) throws Exception;

    /**
     * Disconnects from the device.
     *
     * @param cause due to whence the device was lost
     * @param force whether the disconnect is forced
     */
    void disconnect(DisconnectCause cause, boolean force);

    /**
     * Notifies the registered listeners of a connection.
     *
     * @throws Exception thrown by connect method implementations
     */
    void notifyOnConnect() throws Exception;

    /**
     * Gets the internal input data stream.
     *
     * @return the input stream
     */
    DataInputStream getDataInputStream();

    /**
     * Gets the internal output data stream.
     *
     * @return the output stream
     */
    DataOutputStream getDataOutputStream();

    /**
     * Gets the connect lock object.
     *
     * @return the connect lock object
     */
    Object getConnectLock();

    /**
     * Gets the stream lock object.
     *
     * @return the stream lock object
     */
    Object getStreamLock();

    /**
     * Closes the underlying socket.
     *
     * @throws CirrusException if the socket could not be closed
     */
    void closeSocket() throws CirrusException;

    /**
     * Sets the socket read timeout of the connection manager.
     *
     * @param socketTimeout the socket read timeout in seconds
     */
    void setSocketTimeout(int socketTimeout);
}
