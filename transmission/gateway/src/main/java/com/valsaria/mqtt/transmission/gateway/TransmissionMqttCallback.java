/*
 * Provides the shared base for MQTT client callbacks tied to one TransmissionClient. It keeps the
 * gateway context, the client, a command-blocking flag and an audit profile for subclasses to read
 * through getters. It also owns an executor that subclasses reach through getExecutor and that
 * shutdown stops. When the connection is lost, it marks the client offline and, if the client
 * still claims to be connected, disconnects it from a separate thread.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.util.ThreadUtils;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.tahu.mqtt.ClientCallback;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransmissionMqttCallback implements ClientCallback {

    private static Logger logger = LoggerFactory.getLogger(TransmissionMqttCallback.class.getName());

    private final GatewayContext context;
    private final TransmissionClient transmissionClient;
    /**
     * Created per instance by ThreadUtils.getNamedSingleThreadExecutor under the name MT-Callback;
     * subclasses submit their work to it.
     */
    private final ThreadPoolExecutor executor;
    private final boolean blockCommands;
    private final AuditProfile auditProfile;

    protected TransmissionMqttCallback(GatewayContext context, TransmissionClient transmissionClient, boolean blockCommands, AuditProfile auditProfile) {
        this.context = context;
        this.transmissionClient = transmissionClient;
        this.blockCommands = blockCommands;
        this.auditProfile = auditProfile;
        this.executor = ThreadUtils.getNamedSingleThreadExecutor("MT-Callback");
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected TransmissionClient getTransmissionClient() {
        return transmissionClient;
    }

    protected ThreadPoolExecutor getExecutor() {
        return executor;
    }

    protected boolean isBlockCommands() {
        return blockCommands;
    }

    protected AuditProfile getAuditProfile() {
        return auditProfile;
    }

    @Override
    public void shutdown() {
        // Uses the immediate shutdown helper rather than a graceful one. Each callback instance
        // creates its own executor in the constructor, so each instance needs this call when it is
        // retired.
        ThreadUtils.shutdownExecutorNow(executor);
    }

    @Override
    public void connectionLost(MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId clientId, Throwable cause) {
        logger.warn("MQTT connection lost for {}", clientId);
        // The client is marked offline before the cause is logged or the connection state is
        // checked.
        transmissionClient.offline();
        if (cause != null) {
            logger.error("Connection lost", cause);
        }
        // If the client still reports connected after the loss, it is forcibly disconnected so
        // that its state matches the lost connection.
        if (transmissionClient.isConnected()) {
            logger.warn("Connection was lost but Paho is still reporting connected! Forcibly disconnecting");
            disconnectEdgeNodeClient();
        }
    }

    protected void disconnectEdgeNodeClient() {
        // A new thread runs the disconnect, so connectionLost returns without waiting for it to
        // finish.
        new Thread(new DisconnectWorker(transmissionClient)).start();
    }

    /**
     * Carries the client into the new thread and calls disconnectFromTargetServer(false) on it
     * there.
     */
    public class DisconnectWorker implements Runnable {
        private TransmissionClient transmissionClient;

        public DisconnectWorker(TransmissionClient transmissionClient) {
            this.transmissionClient = transmissionClient;
        }

        public void run() {
            transmissionClient.disconnectFromTargetServer(false);
        }
    }

    @Override
    public void connectComplete(boolean reconnect, MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId clientId) {
        // We are only connected to the server - going to wait for the transition to online until
        // we get the latest STATE message from the primary hostID
        logger.info("Connect complete for to {} for {} - waiting for transition to online based on primary host status", mqttServerUrl, clientId);
    }
}
