/*
 * Rebuilds the gateway's target MQTT server contexts from the configured server resources.
 * updateTargetServers clears the shared settings and refreshes the server sets manager with the
 * current resources. It then builds one ServerContext per resource and registers it under that
 * resource's server set. Each context pairs a primary broker definition with an RPC broker
 * definition: both share the URL, keep-alive, TLS options and startup-delay settings, but each
 * takes its own client ID, credentials and certificate files. Certificate contents and passwords
 * are read as plain text through SecretUtils.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.mqtt.common.gateway.resource.util.SecretUtils;
import com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionCertFileResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

import java.util.List;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.eclipse.tahu.mqtt.RandomStartupDelay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetServersManager {

    private static Logger logger = LoggerFactory.getLogger(TargetServersManager.class.getName());

    /**
     * Used alone as the primary client ID, and as the base of the RPC client ID, whenever the
     * resource leaves that ID blank.
     */
    private static final String CLIENT_ID_PREFIX = "MT";

    private final TransmissionSettings settings;

    protected TargetServersManager(TransmissionSettings settings) {
        this.settings = settings;
    }

    /**
     * A resource whose context cannot be built is still passed to addServerContext, with a null
     * context.
     */
    public void updateTargetServers() {
        // Start by clearing existing server definitions
        logger.debug("Clearing existing server definitions");
        // Clearing first makes this a full rebuild, so a server removed from configuration since
        // the last call does not keep a stale context.
        settings.clearServerDefinitions();

        // The resources come from the singleton settings instance. They go to the server sets
        // manager before any context is built, because createServerContext looks up each server's
        // set name and set info there.
        List<DecodedResource<TransmissionServerResource>> decodedServerResources = TransmissionSettings.getInstance().getServerResourceHandler().getResources();

        // Update Server Set info from the discovered Server Resources
        settings.getServerSetsManager().updateTargetServers(decodedServerResources);

        // A null or empty list skips registration, which leaves settings with no server contexts
        // after the clear above.
        if (decodedServerResources != null && !decodedServerResources.isEmpty()) {
            logger.debug("Number of server resources: {}", decodedServerResources.size());

            decodedServerResources.forEach(decodedServerResource -> {
                logger.debug("Found target broker: {} :: {}", decodedServerResource.name(), decodedServerResource.config().url());
                // The context is filed under the set named in the resource's own serverSet field.
                settings.addServerContext(decodedServerResource.config().serverSet(), createServerContext(decodedServerResource));
            });
        }
    }

    private ServerContext createServerContext(DecodedResource<TransmissionServerResource> resource) {
        TransmissionServerResource config = resource.config();
        // A null, empty or whitespace-only ID counts as unset. For example, a clientId of "  "
        // yields the ID "MT" with the auto-generate flag true, and a blank rpcClientId yields
        // "MT-RPC-".
        boolean autoGenerateClientId = config.clientId() == null || config.clientId().trim().isEmpty();
        boolean autoGenerateRpcClientId = config.rpcClientId() == null || config.rpcClientId().trim().isEmpty();
        String mqttClientId = autoGenerateClientId ? CLIENT_ID_PREFIX : config.clientId();
        String mqttRpcClientId = autoGenerateRpcClientId ? CLIENT_ID_PREFIX + "-RPC-" : config.rpcClientId();

        // When getSecretPlainText returns empty, the key password is null rather than an error
        // being raised.
        String clientKeyPassword = SecretUtils.getSecretPlainText(settings.getContext(), config.clientKeyPassword()).orElse(null);
        CertComponents certComponents = new CertComponents(
            config.caCertFile(),
            config.clientCertFile(),
            config.clientPrivateKeyFile(),
            clientKeyPassword);

        String rpcClientKeyPassword = SecretUtils.getSecretPlainText(settings.getContext(), config.rpcClientKeyPassword()).orElse(null);
        CertComponents rpcCertComponents = new CertComponents(
            config.rpcCaCertFile(),
            config.rpcClientCertFile(),
            config.rpcClientPrivateKeyFile(),
            rpcClientKeyPassword);

        // An invalid certificate set is only logged; the context is still built with whatever file
        // contents were found.
        if (certComponents.isValid()) {
            logger.debug("Certificate configuration appears valid");
        } else {
            logger.error("Certificate configuration is not valid for MQTT Server {}", resource.name());
        }

        if (rpcCertComponents.isValid()) {
            logger.debug("Certificate configuration for RPC Client appears valid");
        } else {
            logger.error("Certificate configuration for RPC Client is not valid for MQTT Server {}", resource.name());
        }

        // If either lookup fails, the method logs an error and returns null, so the caller gets no
        // usable context for this server.
        String serverSetName = settings.getServerSetsManager().getServerSetName(resource.name());
        if (serverSetName == null) {
            logger.error("Failed to create the ServerContext for {}. Failed to get serverSetName.", resource.name());
            return null;
        }

        MTServerSetsManager.MTServerSetInfo serverSetInfo = (MTServerSetsManager.MTServerSetInfo) settings.getServerSetsManager().getServerSetInfo(serverSetName);
        if (serverSetInfo == null) {
            logger.error("Failed to create the ServerContext for {}. Failed to get ServerSetInfo.", resource.name());
            return null;
        }

        try {
            // The main broker takes its enabled flag from the resource, its credentials from
            // username and password, and its TLS material from certComponents.
            BrokerDefinition brokerDefinition = new BrokerDefinition(
                resource.name(),
                new MqttServerName(resource.name()),
                new MqttServerUrl(config.url()),
                config.mqttServerConnectionEnabled(),
                new MqttClientId(mqttClientId, autoGenerateClientId),
                autoGenerateClientId,
                config.username(),
                SecretUtils.getSecretPlainText(settings.getContext(), config.password()).orElse(null),
                null,
                null,
                true,
                config.keepAlive(),
                null,
                null,
                null,
                certComponents.caCertFileContents,
                certComponents.clientCertFileContents,
                certComponents.clientPrivateKeyFileContents,
                certComponents.keyFilePassword,
                config.hostnameVerification(),
                config.getSplitTlsAlpnExtensions(),
                new RandomStartupDelay(config.randomStartupDelay()),
                false,
                false,
                false
            );

            // The RPC broker reuses the main URL, keep-alive, hostname verification, ALPN split
            // and startup delay. Its enabled flag comes from the server set rather than the
            // resource, and it uses the rpc client ID, rpc credentials and rpc certificates.
            BrokerDefinition rpcBrokerDefinition = new BrokerDefinition(
                resource.name(),
                new MqttServerName(resource.name()),
                new MqttServerUrl(config.url()),
                serverSetInfo.isRpcConnectionEnabled(),
                new MqttClientId(mqttRpcClientId, autoGenerateRpcClientId),
                autoGenerateRpcClientId,
                config.rpcUsername(),
                SecretUtils.getSecretPlainText(settings.getContext(), config.rpcPassword()).orElse(null),
                null,
                null,
                true,
                config.keepAlive(),
                null,
                null,
                null,
                rpcCertComponents.caCertFileContents,
                rpcCertComponents.clientCertFileContents,
                rpcCertComponents.clientPrivateKeyFileContents,
                rpcCertComponents.keyFilePassword,
                config.hostnameVerification(),
                config.getSplitTlsAlpnExtensions(),
                new RandomStartupDelay(config.randomStartupDelay()),
                false,
                false,
                false
            );

            // RPC enablement and auto-reconnect for the context also come from the server set
            // info, so every server in one set gets the same values.
            return new ServerContext(
                DataFormatTypeWrapper.toDataFormatType(config.dataFormatTypeWrapper()),
                brokerDefinition,
                rpcBrokerDefinition,
                serverSetInfo.isRpcConnectionEnabled(),
                serverSetInfo.isAutoReconnectRpcClient(),
                config.getRandomStartupDelay().getRandomDelay(),
                config.reconnectDelay(),
                config.subscribeToLegacyStateTopic()
            );
        } catch (Exception e) {
            // Any exception thrown while building the definitions or the context is logged with
            // its stack trace and turned into a null result.
            logger.error("Failed to create the ServerContext for {}", resource.name(), e);
            return null;
        }
    }

    /**
     * Holds the decoded contents of one CA certificate, client certificate and private key, plus
     * the key password, for either the main connection or the RPC connection.
     */
    private class CertComponents {
        private final byte[] caCertFileContents;
        private final byte[] clientCertFileContents;
        private final byte[] clientPrivateKeyFileContents;
        private final String keyFilePassword;

        private CertComponents(
            String caCertFileName,
            String clientCertFileName,
            String clientPrivateKeyFileName,
            String keyFilePassword) {

            // Each file name is resolved through settings. A missing resource or an empty secret
            // leaves that field null; text that is found becomes bytes in the platform default
            // charset.
            TransmissionCertFileResource tmpResource = settings.getCertFileResource(caCertFileName);
            this.caCertFileContents = tmpResource != null ? SecretUtils.getSecretPlainText(settings.getContext(), tmpResource.fileContents()).map(String::getBytes).orElse(null) : null;

            tmpResource = settings.getCertFileResource(clientCertFileName);
            this.clientCertFileContents = tmpResource != null ? SecretUtils.getSecretPlainText(settings.getContext(), tmpResource.fileContents()).map(String::getBytes).orElse(null) : null;

            tmpResource = settings.getCertFileResource(clientPrivateKeyFileName);
            this.clientPrivateKeyFileContents = tmpResource != null ? SecretUtils.getSecretPlainText(settings.getContext(), tmpResource.fileContents()).map(String::getBytes).orElse(null) : null;
            this.keyFilePassword = keyFilePassword;
        }

        /**
         * Accepts three shapes: no files at all, a CA certificate alone, or a client certificate
         * and private key together, with or without a CA. For example, a CA plus a client
         * certificate without a key fails, and so does a key on its own.
         */
        private boolean isValid() {
            boolean ret = false;
            if ((this.caCertFileContents == null && this.clientCertFileContents == null && this.clientPrivateKeyFileContents == null) ||
                (this.caCertFileContents != null && this.clientCertFileContents == null && this.clientPrivateKeyFileContents == null) ||
                (this.clientCertFileContents != null && this.clientPrivateKeyFileContents != null)) {
                logger.debug("Certificate configuration appears valid");
                ret = true;
            }
            return ret;
        }
    }
}
