/*
 * Keeps one MQTT client connected to a server chosen from a named server set, so that messages can
 * be published through it from a background worker thread. The worker's run loop holds clientLock
 * while connectToTargetServer builds a new CirrusClient and polls it once a second until it
 * connects, fails or runs out of time. After a fresh connection, the loop publishes any messages
 * that were queued while there was no connection. publish sends directly when connected; otherwise
 * it queues the message and, if the set's RPC auto-reconnect is off, restarts the worker. stop,
 * publish and the worker coordinate through the volatile stayRunning flag.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.ClientCallback;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionRpcClient implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(TransmissionRpcClient.class.getName());
    /**
     * Capacity of publishQueue; ArrayBlockingQueue.add does not block, so adding to a full queue
     * throws IllegalStateException.
     */
    private static final int MAX_RPC_QUEUED_MESSAGES = 10000;
    private static final String NO_TARGET_SERVERS_TO_CONNECT_MSG = "There are no Target Servers defined for TransmissionRpcClient to connect to.";
    /**
     * Volatile because stop and publish write it from caller threads while the worker reads it.
     * connectToTargetServer and getServerContext(boolean) also clear it when auto-reconnect is
     * off.
     */
    private volatile boolean stayRunning;
    private final String serverSetName;
    /**
     * Looked up once in the constructor; its isAutoReconnectRpcClient decides whether the worker
     * keeps looping after a successful connect.
     */
    private MTServerSetsManager.MTServerSetInfo serverSetInfo;
    private CirrusClient cirrusRpcClient;
    /**
     * Set only after a connect attempt sees the connection succeed, and reset to null before each
     * attempt and after each successful disconnect.
     */
    private String currentMqttServerUrl;
    private MqttServerName currentMqttServerName;
    private ArrayBlockingQueue<SimpleMqttMessage> publishQueue;
    private TransmissionSettings settings = TransmissionSettings.getInstance();
    private Thread rpcClientThread;
    /**
     * Guards building and tearing down cirrusRpcClient. run holds it for a whole connect attempt,
     * so disconnectClient, called from another thread, waits until that attempt returns.
     */
    private final Object clientLock;
    /**
     * Position in the enabled server list used by getServerContext(true); null means nothing has
     * been picked yet, so the first pick is index 0.
     */
    private Integer currentServerIndex = null;

    public TransmissionRpcClient(String serverSetName) {
        this.serverSetInfo = (MTServerSetsManager.MTServerSetInfo) this.settings.getServerSetsManager().getServerSetInfo(serverSetName);
        this.publishQueue = new ArrayBlockingQueue<>(MAX_RPC_QUEUED_MESSAGES);
        this.clientLock = new Object();
        this.serverSetName = serverSetName;
    }

    public void start() {
        synchronized (this.clientLock) {
            logger.debug("Starting TransmissionRpcClient for serverSetName={}", this.serverSetName);
            // A live worker is told to stop, with no quiesce wait, before a new thread replaces
            // it.
            if (this.rpcClientThread != null && this.rpcClientThread.isAlive()) {
                stop(0L);
            }
            // Resetting the index makes the next fallback pick start again at the first enabled
            // server.
            this.currentServerIndex = null;
            // Must be set before the thread starts, or run would see false and exit at once.
            this.stayRunning = true;
            this.rpcClientThread = new Thread(this);
            this.rpcClientThread.start();
            this.rpcClientThread.setName(StringUtils.join("MT-RpcClient-('", this.serverSetName, "')"));
            logger.debug("Started the '{}' TransmissionRpcClient thread", this.rpcClientThread.getName());
        }
    }

    /**
     * Clears stayRunning first so the worker's connect wait ends and releases the lock, then disconnects.
     * After sleeping quiesceTimeout ms and interrupting, it polls up to 100 × 20 ms (about 2 s)
     * for the thread to end. The thread reference is cleared only if the thread actually stopped.
     */
    public void stop(long quiesceTimeout) {
        logger.debug("Stopping TransmissionRpcClient for serverSetName={}", this.serverSetName);
        this.stayRunning = false;
        disconnectClient(false);
        if (this.rpcClientThread != null) {
            try {
                // With quiesceTimeout 0 this returns at once; if the sleep is interrupted, the
                // caller's interrupt flag is restored and shutdown goes on.
                Thread.sleep(quiesceTimeout);
            } catch (Exception e) {
                logger.warn("Failed to sleep the quiesceTimeout during RPC client shutdown for {}", this.rpcClientThread.getName());
                Thread.currentThread().interrupt();
            }
            // Wakes the worker from Thread.sleep. The private sleep helper only restores the flag,
            // so the loops end through stayRunning, not through the interrupt.
            this.rpcClientThread.interrupt();
            for (int i = 0; i < 100; i++) {
                sleep(20L);
                if (this.rpcClientThread.isAlive()) {
                    logger.trace("Waiting for the {} RPC thread to terminate...", this.rpcClientThread.getName());
                } else {
                    logger.debug("RPC client successfully shutdown: {}", this.rpcClientThread.getName());
                    break;
                }
            }
            if (!this.rpcClientThread.isAlive()) {
                logger.debug("The '{}' RPC thread is now stopped", this.rpcClientThread.getName());
                this.rpcClientThread = null;
                return;
            }
            // The reference is kept, so a later start still sees the thread alive and stops it
            // again.
            logger.warn("Failed to fully shut down the RPC client thread: {}", this.rpcClientThread.getName());
            return;
        }
        // Reached when no worker was ever started or an earlier stop already cleared the
        // reference.
        logger.debug("The RPC thread for serverSetName={} is stopped", this.serverSetName);
    }

    @Override // java.lang.Runnable
    public void run() {
        while (this.stayRunning) {
            boolean tryToConnect = false;
            synchronized (this.clientLock) {
                // A client that exists but is no longer connected also triggers an attempt;
                // connectToTargetServer then builds a new client.
                if (this.cirrusRpcClient == null || !this.cirrusRpcClient.isConnected()) {
                    tryToConnect = true;
                }
                // Checked again because stop may have cleared the flag while this thread waited
                // for the lock.
                if (this.stayRunning && tryToConnect) {
                    ConnectToTargetServerStatus status = connectToTargetServer();
                    // Only a fresh connection flushes the queue; other outcomes leave queued
                    // messages in place.
                    if (status == ConnectToTargetServerStatus.CONNECT_SUCCESS) {
                        List<SimpleMqttMessage> messages = new ArrayList<>();
                        // drainTo takes only what is queued at this moment, so messages that
                        // publish adds during the flush wait for the next successful connect.
                        this.publishQueue.drainTo(messages);
                        for (SimpleMqttMessage message : messages) {
                            try {
                                logger.info("Publishing queued RPC message on topic: {} using the {} target server connection.", message.getTopic(), this.cirrusRpcClient.getMqttServerName().getMqttServerName());
                                this.cirrusRpcClient.publish(message.getTopic(), message.getPayload(), message.getQos(), message.isRetained());
                            } catch (TahuException e) {
                                // A message whose publish throws has already left the queue, so it
                                // is logged at trace level and not retried.
                                logger.trace("Failed to flush queued messages", e);
                            }
                        }
                    }
                }
            }
            // The delay comes from the TransmissionClient's context when one exists; otherwise it
            // comes from the enabled server at currentServerIndex, without advancing the index.
            ServerContext serverContext = getServerContext();
            if (serverContext == null) {
                serverContext = getServerContext(false);
            }
            // With auto-reconnect off, a successful connect has already cleared stayRunning, so
            // this sleep is the worker's last step.
            if (serverContext != null) {
                sleep(serverContext.getReconnectDelay());
            } else {
                // No enabled servers for the set ends the loop for good.
                logger.warn("{} Terminating TransmissionRpcClient.", NO_TARGET_SERVERS_TO_CONNECT_MSG);
                this.stayRunning = false;
            }
        }
    }

    public void publish(String topic, byte[] payload, int qos, boolean retained) {
        if (isConnectedToTargetServer()) {
            try {
                logger.debug("Publishing RPC message on topic: {} using the '{}' target server connection", topic, this.cirrusRpcClient.getMqttServerName().getMqttServerName());
                this.cirrusRpcClient.publish(topic, payload, qos, retained);
                return;
            } catch (TahuException e) {
                // A failed direct publish is only logged; unlike the disconnected case below, the
                // message is not queued.
                logger.error("Failed to publish RPC message on topic: {} using the '{}' target server connection", topic, this.cirrusRpcClient.getMqttServerName().getMqttServerName(), e);
                return;
            }
        }
        logger.info("There is no connection to the target server, queueing RPC message on topic: {}", topic);
        this.publishQueue.add(new SimpleMqttMessage(topic, payload, qos, retained));
        // With auto-reconnect off, the worker exits after its first connection, so the new message
        // would stay queued until something restarts it; starting the worker makes a fresh attempt
        // that flushes the queue.
        if (!this.serverSetInfo.isAutoReconnectRpcClient()) {
            logger.info("RPC Auto-reconnect is disabled, restarting TransmissionRpcClient thread to reestablish connection");
            if (this.rpcClientThread != null && this.rpcClientThread.isAlive()) {
                // Blocks this caller for the 100 ms quiesce plus up to about 2 s of polling.
                stop(100L);
            }
            start();
        }
    }

    public boolean isRunning() {
        return this.stayRunning;
    }

    public String getCurrentMqttServerUrl() {
        return this.currentMqttServerUrl;
    }

    public MqttServerName getCurrentMqttServerName() {
        return this.currentMqttServerName;
    }

    public CirrusClient getCirrusRpcClient() {
        return this.cirrusRpcClient;
    }

    public void addMessage(SimpleMqttMessage message) {
        // Queues without checking the connection or restarting the worker; the message goes out
        // only after a later successful connect in run.
        this.publishQueue.add(message);
    }

    public void clearQueuedRpcMessages() {
        this.publishQueue.clear();
    }

    public boolean isConnectedToTargetServer() {
        // currentMqttServerName is set only when an attempt sees success, so this stays false
        // during an attempt even if the client has already come up.
        return this.currentMqttServerName != null && this.cirrusRpcClient != null && this.cirrusRpcClient.isConnected();
    }

    /**
     * Returns ALREADY_CONNECTED and changes nothing when the client is up; otherwise it builds a
     * new client for one chosen server and waits for the outcome.
     */
    private ConnectToTargetServerStatus connectToTargetServer() {
        if (this.cirrusRpcClient != null) {
            if (this.cirrusRpcClient.isConnected()) {
                logger.debug("Not connecting to target server, client is already connected");
                return ConnectToTargetServerStatus.ALREADY_CONNECTED;
            } else if (this.cirrusRpcClient.isAttemptingConnect()) {
                // A client still mid-attempt is disconnected before it is replaced; a client that
                // is neither connected nor attempting is just replaced.
                disconnectClient(false);
            }
        }
        this.currentMqttServerUrl = null;
        this.currentMqttServerName = null;
        // The TransmissionClient's current context takes priority. Only without it does the
        // fallback advance currentServerIndex, so repeated failures rotate through the enabled
        // servers.
        ServerContext serverContext = getServerContext();
        if (serverContext == null) {
            serverContext = getServerContext(true);
        }
        if (serverContext != null) {
            logger.debug("Trying to connect to target MQTT server '{}' now.", serverContext.getRpcDefinition().getMqttServerName());
            BrokerDefinition definition = serverContext.getRpcDefinition();
            logger.debug("Starting RPC MQTT Client for {}", definition.getMqttServerName());
            String clientId = null;
            boolean checkClientIdLength = false;
            if (this.cirrusRpcClient != null) {
                clientId = this.cirrusRpcClient.getClientId().getMqttClientId();
                if (definition.autoGenerateClientId()) {
                    if (!clientId.startsWith("MT-RPC-")) {
                        // Appends the first 16 characters of a random UUID, and
                        // checkClientIdLength is passed on to MqttClientId. For example,
                        // 123e4567-e89b-12d3-a456-426614174000 contributes 123e4567-e89b-12.
                        clientId = StringUtils.join(definition.getClientId(), UUID.randomUUID().toString().substring(0, 16));
                        checkClientIdLength = true;
                    }
                } else if (!clientId.equals(definition.getClientId().getMqttClientId())) {
                    clientId = definition.getClientId().getMqttClientId();
                }
            } else if (definition.autoGenerateClientId()) {
                checkClientIdLength = true;
                clientId = StringUtils.join(definition.getClientId(), UUID.randomUUID().toString().substring(0, 16));
            } else {
                clientId = definition.getClientId().getMqttClientId();
            }
            logger.info("Creating new RPC client: {} for '{}'", clientId, definition.getMqttServerName());
            try {
                RpcCallback rpcCallback = new RpcCallback();
                this.cirrusRpcClient = new CirrusClient(new MqttClientId(clientId, checkClientIdLength), definition.getMqttServerName(), definition.getUrl(), definition.getUsername(), definition.getPassword(), definition.isCleanSession(), definition.getKeepalive(), rpcCallback, null, false, null, null, false, null, null, false, definition.getCaFileContents(), definition.getClientCertContents(), definition.getClientPrivateKeyContents(), definition.getKeyPassword(), definition.isHostnameVerificationEnabled(), definition.getAlpnExtensions());
                logger.debug("Setting RPC client's auto-reconnect to: {} and connection retry interval to {} milliseconds", Boolean.valueOf(serverContext.isRpcClientAutoReconnect()), Long.valueOf(serverContext.getReconnectDelay()));
                this.cirrusRpcClient.setMaxInflightMessages(500);
                // Library auto-reconnect is off whatever isRpcClientAutoReconnect says (that value
                // is only logged); reconnecting is left to the run loop.
                this.cirrusRpcClient.setAutoReconnect(false);
                this.cirrusRpcClient.connect();
                // Keepalive times 1.5, plus the random startup delay truncated to whole seconds.
                // For example, keepalive 30 and a delay of 2500 ms give 45 + 2 = 47 polls of one
                // second each below.
                int totalTimeout = (int) ((((double) this.cirrusRpcClient.getKeepAlive()) * 1.5d) + ((double) ((int) (((float) serverContext.getRandomStartupDelay()) / 1000.0f))));
                logger.debug("Total timeout to connect is {} seconds", Integer.valueOf(totalTimeout));
                int count = 0;
                while (count < totalTimeout) {
                    if (this.cirrusRpcClient.isAttemptingConnect()) {
                        logger.debug("RPC Client is attempting to connect to MQTT Server at: {}", definition.getUrl().getMqttServerUrl());
                    } else {
                        logger.debug("RPC Client is not attempting to connect to  MQTT Server at: {}", definition.getUrl().getMqttServerUrl());
                    }
                    // stayRunning false means stop was called, so the half-open client is torn
                    // down.
                    if (this.stayRunning) {
                        if (this.cirrusRpcClient.isAttemptingConnect()) {
                            sleep(1000);
                            count++;
                        } else if (this.cirrusRpcClient.isConnected()) {
                            logger.info("RPC client is connected to the MQTT Server at {}", definition.getUrl().getMqttServerUrl());
                            this.currentMqttServerUrl = definition.getUrl().getMqttServerUrl();
                            this.currentMqttServerName = definition.getMqttServerName();
                            // Without auto-reconnect, the worker ends after this one connection;
                            // publish restarts it when a message has to be queued.
                            if (!this.serverSetInfo.isAutoReconnectRpcClient()) {
                                this.stayRunning = false;
                            }
                            return ConnectToTargetServerStatus.CONNECT_SUCCESS;
                        } else {
                            logger.info("RPC Client no longer attempting to connect to MQTT Server at: {}", definition.getUrl().getMqttServerUrl());
                            // Neither attempting nor connected means the attempt ended without
                            // success, so waiting stops.
                            return ConnectToTargetServerStatus.CONNECT_FAILURE;
                        }
                    } else {
                        logger.debug("Shutting down RPC Client");
                        disconnectClient(false);
                        return ConnectToTargetServerStatus.CONNECT_FAILURE;
                    }
                }
                // After a timeout the client is left as it is; the next call finds it still
                // attempting and disconnects it before choosing a server.
                return ConnectToTargetServerStatus.CONNECT_FAILURE;
            } catch (Exception e) {
                logger.error("Failed to create RPC CirrusClient and start the client for '{}'", definition.getMqttServerName(), e);
                disconnectClient(false);
                return ConnectToTargetServerStatus.CONNECT_FAILURE;
            }
        } else {
            logger.warn("{} Failing to connect.", NO_TARGET_SERVERS_TO_CONNECT_MSG);
            return ConnectToTargetServerStatus.CONNECT_FAILURE;
        }
    }

    /**
     * Returns null when the clients manager has no TransmissionClient under this set name.
     */
    private ServerContext getServerContext() {
        ServerContext serverContext = null;
        TransmissionClient transmissionClient = this.settings.getClientsManager().getTransmissionClient(this.serverSetName);
        if (transmissionClient != null) {
            serverContext = transmissionClient.getServerContext(false);
        }
        return serverContext;
    }

    /**
     * With getNext, currentServerIndex advances first and wraps to 0 after the last entry; without
     * it, the current entry is read. For example, with three servers, successive getNext calls
     * return indexes 0, 1, 2, 0.
     */
    private ServerContext getServerContext(boolean getNext) {
        List<ServerContext> serverContextList = this.settings.getEnabledServerDefinitions(this.serverSetName);
        if (serverContextList == null || serverContextList.isEmpty()) {
            return null;
        }
        if (getNext) {
            if (this.currentServerIndex == null) {
                this.currentServerIndex = 0;
            } else if (this.currentServerIndex.intValue() >= serverContextList.size() - 1) {
                // The check also covers an index past the end after the list has shrunk. Without
                // auto-reconnect, wrapping clears stayRunning, so the worker stops after this
                // attempt.
                if (!this.serverSetInfo.isAutoReconnectRpcClient()) {
                    this.stayRunning = false;
                }
                this.currentServerIndex = 0;
            } else {
                Integer currentServerIndex = this.currentServerIndex;
                this.currentServerIndex = this.currentServerIndex.intValue() + 1;
            }
        }
        return serverContextList.get(this.currentServerIndex == null ? 0 : this.currentServerIndex.intValue());
    }

    /**
     * Synchronized blocks are reentrant, so the worker can call this while already holding
     * clientLock; other threads block until the worker's attempt returns.
     */
    private void disconnectClient(boolean waitForLwt) {
        synchronized (this.clientLock) {
            if (this.cirrusRpcClient != null) {
                String connectionId = this.cirrusRpcClient.getMqttServerUrl() + " :: " + this.cirrusRpcClient.getClientId();
                try {
                    this.cirrusRpcClient.setAutoReconnect(false);
                    this.cirrusRpcClient.disconnect(0L, 1L, false, waitForLwt);
                    // Name and URL are cleared only when disconnect succeeds; the client reference
                    // is kept, and the next attempt replaces it.
                    this.currentMqttServerUrl = null;
                    this.currentMqttServerName = null;
                    logger.info("Successfully disconnected RPC Client {}", connectionId);
                } catch (Exception e) {
                    logger.error("Error disconnecting {}", connectionId, e);
                }
            }
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so every later Thread.sleep on that thread
     * returns at once and the loops keep running until stayRunning is false.
     */
    private void sleep(long tout) {
        try {
            Thread.sleep(tout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Outcome of connectToTargetServer; run flushes queued messages only on CONNECT_SUCCESS.
     */
    private enum ConnectToTargetServerStatus {
        ALREADY_CONNECTED,
        CONNECT_SUCCESS,
        CONNECT_FAILURE
    }

    /**
     * One queued publish; the payload array is stored as passed, without copying.
     */
    private class SimpleMqttMessage {
        private final String topic;
        private final byte[] payload;
        private final int qos;
        private final boolean retained;

        public SimpleMqttMessage(String topic, byte[] payload, int qos, boolean retained) {
            this.topic = topic;
            this.payload = payload;
            this.qos = qos;
            this.retained = retained;
        }

        public String getTopic() {
            return this.topic;
        }

        public byte[] getPayload() {
            return this.payload;
        }

        public int getQos() {
            return this.qos;
        }

        public boolean isRetained() {
            return this.retained;
        }
    }

    /**
     * Given to each new CirrusClient. Only shutdown acts, by disconnecting under clientLock; lost
     * connections are just logged, and run finds them by polling isConnected.
     */
    private class RpcCallback implements ClientCallback {
        @Override // org.eclipse.tahu.mqtt.ClientCallback
        public void shutdown() {
            TransmissionRpcClient.logger.debug("RPC Client shutdown");
            TransmissionRpcClient.this.disconnectClient(false);
        }

        @Override // org.eclipse.tahu.mqtt.ClientCallback
        public void messageArrived(MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId clientId, String topic, MqttMessage message) {
            TransmissionRpcClient.logger.debug("Message arrived on topic {} from client {}", topic, clientId);
        }

        @Override // org.eclipse.tahu.mqtt.ClientCallback
        public void connectionLost(MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId clientId, Throwable cause) {
            TransmissionRpcClient.logger.debug("RPC Client connection to {} (URL: {}, clientId: {}) is lost", mqttServerName, mqttServerUrl, clientId);
        }

        @Override // org.eclipse.tahu.mqtt.ClientCallback
        public void connectComplete(boolean reconnect, MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId clientId) {
            TransmissionRpcClient.logger.debug("RPC Client connection to the '{}' (URL: {}, clientId: {}) completed", mqttServerName, mqttServerUrl, clientId);
        }
    }
}
