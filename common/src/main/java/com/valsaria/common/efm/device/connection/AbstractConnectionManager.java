package com.valsaria.common.efm.device.connection;

import com.valsaria.common.efm.device.EfmDeviceSettings;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for implementing connection managers for EFM devices.
 */
public class AbstractConnectionManager {
    private static Logger logger = LoggerFactory.getLogger(AbstractConnectionManager.class.getName());

    protected static final String FAILED_TO_CONNECT_MSG = "Failed to connect to";
    protected static final String FAILED_TO_CLOSE_SOCKET_MSG = "Failed to close TCP socket for";

    /**
     * Static, so all managers of every type share one status map, keyed by device settings; the
     * key type's equals and hashCode decide which devices share an entry.
     */
    private static Map<EfmDeviceSettings, ConnectionStatus> connectionStatusMap = new ConcurrentHashMap<>();

    private final String host;
    private final int port;
    /**
     * Seconds; a negative value means no connect or read timeout. Not final because a shared
     * on-demand manager can be given a new value later.
     */
    private int socketTimeout;
    private final String connectionDescriptor;
    private Socket clientSocket;
    private DataOutputStream dataOutputStream;
    private DataInputStream dataInputStream;

    private final Object connectLock = new Object();
    private final Object streamLock = new Object();

    protected AbstractConnectionManager(String host, int port, String connectionDescriptor) {
        this.host = host;
        this.port = port;
        // Any negative value selects the untimed branch in connect.
        this.socketTimeout = -1; // no timeout
        this.connectionDescriptor = connectionDescriptor;
    }

    protected AbstractConnectionManager(String host, int port, int socketTimeout, String connectionDescriptor) {
        this.host = host;
        this.port = port;
        this.socketTimeout = socketTimeout;
        this.connectionDescriptor = connectionDescriptor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public String getConnectionDescriptor() {
        return connectionDescriptor;
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public void setClientSocket(Socket clientSocket) {
        this.clientSocket = clientSocket;
    }

    public DataOutputStream getDataOutputStream() {
        return dataOutputStream;
    }

    public void setDataOutputStream(DataOutputStream dataOutputStream) {
        this.dataOutputStream = dataOutputStream;
    }

    public DataInputStream getDataInputStream() {
        return dataInputStream;
    }

    public void setDataInputStream(DataInputStream dataInputStream) {
        this.dataInputStream = dataInputStream;
    }

    /**
     * Opens a socket connection to the EFM device and sets up the data streams. When a socket timeout
     * (in seconds) is set, it is used both as the connect timeout and the read timeout. Any failure is
     * logged as an error, the socket is closed and a {@link CirrusException} is thrown.
     *
     * @throws CirrusException if the connection attempt failed
     *                         (e.g., unknown host, connection refused, connection timeout)
     */
    public void connect() throws CirrusException {
        try {
            // Zero takes this branch too, and for java.net.Socket a zero timeout means wait
            // without limit.
            if (socketTimeout >= 0) {
                // For example 30 seconds gives 30000 ms, used for both connect and read; int
                // multiplication overflows above about 2,147,483 seconds.
                int socketToutMilliseconds = socketTimeout * 1000;
                InetAddress inetAddress = InetAddress.getByName(getHost());
                SocketAddress sockaddr = new InetSocketAddress(inetAddress, getPort());
                clientSocket = new java.net.Socket();
                logger.debug("Establishing socket connection to {}:{}. Socket tout: {} msecs", getHost(), getPort(), socketToutMilliseconds);
                clientSocket.connect(sockaddr, socketToutMilliseconds);
                // The read timeout is set only after connecting, so it applies to every later read
                // on the streams.
                clientSocket.setSoTimeout(socketToutMilliseconds);
            } else {
                logger.debug("Establishing socket connection to {}:{}", getHost(), getPort());
                clientSocket = new java.net.Socket(getHost(), getPort());
            }
            logger.trace("Got socket connection to {}:{}", getHost(), getPort());
            dataOutputStream = new DataOutputStream(getClientSocket().getOutputStream());
            dataInputStream = new DataInputStream(getClientSocket().getInputStream());
        } catch (Exception e) {
            // The stack trace is logged only when trace is on, so repeated failed attempts do not
            // flood the error log.
            if (logger.isTraceEnabled()) {
                logger.error("{} {}:{}", FAILED_TO_CONNECT_MSG, host, port, e);
            } else {
                logger.error("{} {}:{}", FAILED_TO_CONNECT_MSG, host, port);
            }
            // Clears any half-made socket and streams before throwing. If closing also fails, its
            // exception replaces the connect error.
            closeSocket();
            // The original cause is not attached; only the host and port reach the caller.
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, StringUtils.join(FAILED_TO_CONNECT_MSG, " ", host, ":", port));
        }
    }

    /**
     * Closes the socket and clears the data streams.
     *
     * @throws CirrusException if the socket could not be closed
     */
    public void closeSocket() throws CirrusException{
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (Exception e) {
            logger.error("{} {}:{} ", FAILED_TO_CLOSE_SOCKET_MSG, getHost(), getPort(), e);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, StringUtils.join(FAILED_TO_CLOSE_SOCKET_MSG, " ", host, ":", port));
        } finally {
            // Done in finally so fields are cleared even when close fails, and a later connect
            // always starts from a new socket.
            clientSocket = null;
            dataOutputStream = null;
            dataInputStream = null;
        }
    }

    /**
     * Exposed so callers can serialize connect and close; this class does not take either lock
     * itself.
     */
    public Object getConnectLock() {
        return connectLock;
    }

    public Object getStreamLock() {
        return streamLock;
    }

    /**
     * Gets the connection status map, shared by all connection managers.
     *
     * @return the connection status map
     */
    public Map<EfmDeviceSettings, ConnectionStatus> getConnectionStatusMap() {
        return connectionStatusMap;
    }

    /**
     * Returns the connection status of the selected EFM device.
     *
     * @param deviceId the device to lookup
     * @return the current connection status of the device
     */
    public ConnectionStatus getConnectionStatus(EfmDeviceSettings deviceId) {
        // Devices with no entry read as NOT_CONNECTED.
        return connectionStatusMap.containsKey(deviceId) ?
                connectionStatusMap.get(deviceId) : ConnectionStatus.NOT_CONNECTED;
    }

    /**
     * Sets the connection status for a device.
     *
     * @param deviceId         the device to update
     * @param connectionStatus the new connection status
     */
    public void setConnectionStatus(EfmDeviceSettings deviceId, ConnectionStatus connectionStatus) {
        connectionStatusMap.put(deviceId, connectionStatus);
    }
}
