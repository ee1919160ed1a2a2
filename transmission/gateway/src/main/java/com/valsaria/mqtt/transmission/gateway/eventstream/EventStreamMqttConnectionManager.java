/*
 * Holds the MQTT client that one Event Stream MQTT handler config publishes through, connecting on
 * demand and dropping the connection when its last handler leaves. getCirrusClient reuses the
 * cached client while it is connected and otherwise calls connectToTargetServer. That method
 * resolves a ServerContext, builds a client id, connects, and polls until the client connects or a
 * time budget runs out. registerHandler and unregisterHandler track handlers by event stream path,
 * and an empty map triggers disconnectFromTargetServer. The inner callback records the broker URL
 * on connect, then clears it and reconnects when the connection is lost.
 */
package com.valsaria.mqtt.transmission.gateway.eventstream;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamMqttHandlerConfig;
import com.valsaria.mqtt.transmission.gateway.ServerContext;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.ClientCallback;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStreamMqttConnectionManager {

	private static Logger logger = LoggerFactory.getLogger(EventStreamMqttConnectionManager.class.getName());

	/**
	 * Upper bound for built client ids, the length every MQTT 3.1.1 server must accept.
	 */
	private static final int MAX_CLIENT_ID_LENGTH = 23;

	// own
	private final TransmissionSettings transmissionSettings;

	// imported
	private final EventStreamMqttHandlerConfig mqttHandlerConfig;

	/**
	 * Keyed by event stream path; only its emptiness is used, to decide when to disconnect.
	 */
	private Map<String, EventStreamMqttHandler> eventStreamMqttHandlerMap;

	/**
	 * Null until the first connect and again after a disconnect; it can also be left null when a
	 * connect attempt gives up.
	 */
	private CirrusClient cirrusClient;
	/**
	 * Set by the callback's connectComplete and cleared on connection loss or disconnect.
	 */
	private MqttServerUrl currentMqttServerUrl;

	public EventStreamMqttConnectionManager(EventStreamMqttHandlerConfig mqttHandlerConfig) {
		this.mqttHandlerConfig = mqttHandlerConfig;
		transmissionSettings = TransmissionSettings.getInstance();
		eventStreamMqttHandlerMap = new ConcurrentHashMap<>();
	}

	/**
	 * Synchronized, so two callers cannot start connecting at once. A cached client that is no
	 * longer connected is replaced, and the result is null when connectToTargetServer gives up,
	 * which callers must check.
	 */
	public synchronized CirrusClient getCirrusClient() throws CirrusException {
		if (cirrusClient != null && cirrusClient.isConnected()) {
			return cirrusClient;
		}

		cirrusClient = connectToTargetServer();

		return cirrusClient;
	}

	/**
	 * Does nothing while any handler is still registered.
	 */
	public void shutdown() throws CirrusException {
		if (eventStreamMqttHandlerMap.isEmpty()) {
			disconnectFromTargetServer();
		}
	}

	// Manage Event Stream Handlers
	public void registerHandler(EventStreamMqttHandler eventStreamMqttHandler) {
		// A second handler with the same path replaces the first. Connecting here is eager but not
		// required: a failure is only logged, and handle retries through getCirrusClient.
		eventStreamMqttHandlerMap.put(eventStreamMqttHandler.getEventStreamContext().path(), eventStreamMqttHandler);
		try {
			getCirrusClient();
		} catch (CirrusException e) {
			logger.error("Failed to obtain CirrusClient", e);
		}
	}

	// Unregister handler, and if it was the last one, terminate connection.
	public void unregisterHandler(EventStreamMqttHandler eventStreamMqttHandler) {
		// Removal is by path, and a disconnect failure is logged rather than thrown, so onShutdown
		// always completes.
		eventStreamMqttHandlerMap.remove(eventStreamMqttHandler.getEventStreamContext().path());
		if (eventStreamMqttHandlerMap.isEmpty()) {
			try {
				disconnectFromTargetServer();
			} catch (CirrusException e) {
				logger.error("Failed ");
			}
		}
	}

	public MqttServerUrl getCurrentMqttServerUrl() {
		return currentMqttServerUrl;
	}

	// Private methods
	private synchronized CirrusClient connectToTargetServer() throws CirrusException {
		ServerContext serverContext = getServerContext();
		if (serverContext == null) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR,
					StringUtils.join("Failed to get MQTT server context for the '",
							mqttHandlerConfig.serverName(), "' server"));
		}

		String clientId = null;
		final BrokerDefinition brokerDefinition = serverContext.getDefinition();
		// Auto ids append "-ES-" and a UUID fragment to the broker id, which is shortened so the whole
		// id fits in 23 characters; other ids are cut to 23 characters.
		if (brokerDefinition.autoGenerateClientId()) {
			// Example: the suffix is "-ES-" plus 17 UUID characters, 21 in all, so the broker id
			// keeps min(length, 23 - 21 = 2) characters; "gateway1" becomes "ga" plus the suffix,
			// 23 characters.
			final String clientIdSuffix = StringUtils.join("-ES-", generateClientIdUuid());
			final String brokerClientId = brokerDefinition.getClientId().getMqttClientId();
			clientId = StringUtils.join(brokerClientId.substring(0,
					Math.min(brokerClientId.length(), MAX_CLIENT_ID_LENGTH - clientIdSuffix.length())), clientIdSuffix);
		} else {
			// Example: a 25-character broker id gives 28 characters with the "ES-" prefix, and
			// trimClientId cuts that back to the first 23.
			clientId = trimClientId(StringUtils.join("ES-", brokerDefinition.getClientId().getMqttClientId()));
		}

		try {
			CirrusClient cirrusClient = new CirrusClient(new MqttClientId(clientId, brokerDefinition.autoGenerateClientId()),
					brokerDefinition.getMqttServerName(),
					brokerDefinition.getUrl(),
					brokerDefinition.getUsername(),
					brokerDefinition.getPassword(),
					brokerDefinition.isCleanSession(),
					brokerDefinition.getKeepalive(),
					new EventStreamMqttConnectionCallback(),
					brokerDefinition.getRandomStartupDelay(),
					brokerDefinition.getCaFileContents(),
					brokerDefinition.getClientCertContents(),
					brokerDefinition.getClientPrivateKeyContents(),
					brokerDefinition.getKeyPassword(),
					brokerDefinition.isHostnameVerificationEnabled(),
					brokerDefinition.getAlpnExtensions());
			// Reconnection is driven by the callback's connectionLost, which calls
			// getCirrusClient, rather than by the client itself.
			cirrusClient.setAutoReconnect(false);

			final int MAX_IN_FLIGHT = 500;
			// Allows up to 500 messages to be in flight on this connection at once.
			cirrusClient.setMaxInflightMessages(MAX_IN_FLIGHT);

			logger.info("{} Attempting to connect to the {} MQTT server", clientId, brokerDefinition.getMqttServerName());
			cirrusClient.connect();

			// Seconds to wait for the connection: keepalive times 1.5 plus the startup delay
			// divided by 1000; keepalive 30 and delay 5000 give 45 + 5 = 50 one-second polls.
			final int totalTimeout = (int) ((cirrusClient.getKeepAlive() * 1.50) + (int) (serverContext.getRandomStartupDelay() / 1000L));
			logger.debug("Total timeout to connect is {} seconds", totalTimeout);
			int connectDelay = 0;
			// Each pass sleeps one second while an attempt is still running. Once the attempt
			// ends, the method returns the client if it connected or null if it did not, and an
			// interrupted sleep still counts as a pass.
			while (connectDelay < totalTimeout) {
				if (cirrusClient.isAttemptingConnect()) {
					logger.debug("{} is attempting to connect to '{}'", clientId, brokerDefinition.getMqttServerName());
				} else {
					logger.debug("{} is not attempting to connect to {}", clientId, brokerDefinition.getMqttServerName());
				}
				if (cirrusClient.isAttemptingConnect()) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						logger.error("Error occured while sleeping", e);
					}
					connectDelay++;
				} else {
					if (cirrusClient.isConnected()) {
						logger.info("{} Connected to the '{}' MQTT Server", clientId, brokerDefinition.getMqttServerName());
						return cirrusClient;
					} else  {
						logger.info("{} No longer attempting to connect", clientId);
						return null;
					}
				}
			}
			// One last check after the budget, in case the connection completed during the final
			// sleep.
			if (cirrusClient.isConnected()) {
				logger.info("{} Connected to the '{}' MQTT Server", clientId, brokerDefinition.getMqttServerName());
				return cirrusClient;
			}
			cirrusClient.disconnect(50L, 50L, true, false, false);
		} catch (TahuException e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR,
					StringUtils.join("Failed to make CirrusClient connection to the '",
							brokerDefinition.getMqttServerName(), "' MQTT server"), e);
		}

		// Reached when the wait budget runs out while still attempting; the client is then stopped
		// and not returned.
		return null;
	}

	/**
	 * Keeps the first 23 characters; shorter ids are returned unchanged.
	 */
	private String trimClientId(String clientId) {
		if (clientId.length() <= MAX_CLIENT_ID_LENGTH) {
			return clientId;
		}
		return clientId.substring(0, MAX_CLIENT_ID_LENGTH);
	}

	/**
	 * Shares the instance lock with getCirrusClient, so a disconnect cannot interleave with a
	 * connect. A client that is neither connected nor attempting to connect is left in place, and
	 * its fields are not cleared.
	 */
	private synchronized void disconnectFromTargetServer() throws CirrusException {
		if (cirrusClient != null && (cirrusClient.isConnected() || cirrusClient.isAttemptingConnect())) {
			try {
				cirrusClient.disconnect(50L, 50L, true, false, false);
			} catch (TahuException e) {
				throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR,
						StringUtils.join("Failed failed to disconnect from the '",
								mqttHandlerConfig.serverName(), "' MQTT server"), e);
			}
			// Clearing both fields makes the next getCirrusClient build a new client.
			currentMqttServerUrl = null;
			cirrusClient = null;
		}
	}

	/**
	 * Resolution order: a blank name is NOT_FOUND; an unknown server set is NOT_FOUND; a connected
	 * transmission client for the set supplies its context; otherwise the first definition whose
	 * server name matches is used. Null is returned when nothing matches, and
	 * connectToTargetServer turns that into INTERNAL_ERROR.
	 */
	private ServerContext getServerContext() throws CirrusException {
		if (mqttHandlerConfig.serverName() == null || mqttHandlerConfig.serverName().isBlank()) {
			throw new CirrusException(CirrusErrorCode.NOT_FOUND,
					"Failed to get MQTT server context - no active server has been defined.");
		}
		ServerContext serverContext = null;

		final String serverSetName = transmissionSettings.getServerSetsManager().getServerSetName(mqttHandlerConfig.serverName());
		if (serverSetName == null) {
			throw new CirrusException(CirrusErrorCode.NOT_FOUND,
					StringUtils.join("Failed to get MQTT server context - Server Set not found for the '", mqttHandlerConfig.serverName(),
							"' server."));
		}
		final TransmissionClient transmissionClient = transmissionSettings.getClientsManager().getTransmissionClient(serverSetName);
		if (transmissionClient != null && transmissionClient.isConnected()) {
			serverContext = transmissionClient.getServerContext(false);
			return serverContext;
		}
		// No connected client for the server set, so fall back to the server definition with the configured name.
		for (final ServerContext sc : transmissionSettings.getAllServerDefinitions()) {
			if (sc.getDefinition().getMqttServerName().getMqttServerName().equals(mqttHandlerConfig.serverName())) {
				serverContext = sc;
				break;
			}
		}
		return serverContext;
	}

	/**
	 * First 17 characters of the 36-character UUID text, which fixes the auto-id suffix at 21
	 * characters.
	 */
	private static String generateClientIdUuid() {
		return UUID.randomUUID().toString().substring(0, 17);
	}

	// Tracks the connection state of the event stream client
	private class EventStreamMqttConnectionCallback implements ClientCallback {

		/**
		 * Runs on each successful connect, so currentMqttServerUrl follows whichever broker URL
		 * the client reached.
		 */
		@Override
		public void connectComplete(boolean reconnect, MqttServerName mqttServerName, MqttServerUrl mqttServerUrl, MqttClientId clientId) {
			currentMqttServerUrl = mqttServerUrl;
			logger.debug("Established connection to {} ", mqttServerName.getMqttServerName());
		}

		/**
		 * Reconnects by calling getCirrusClient, which sees the client is no longer connected and
		 * runs the full connect and poll. That blocks this callback for up to the wait budget.
		 */
		@Override
		public void connectionLost(MqttServerName mqttServerName, MqttServerUrl url, MqttClientId clientId, Throwable cause) {
			logger.debug("Lost connection to {} ", mqttServerName.getMqttServerName());
			currentMqttServerUrl = null;
			try {
				cirrusClient = getCirrusClient();
			} catch (CirrusException e) {
				logger.error("Failed to obtain CirrusClient", e);
			}
		}

		/**
		 * Only logs the payload, decoded with the platform default charset.
		 */
		@Override
		public void messageArrived(MqttServerName mqttServerName, MqttServerUrl url, MqttClientId clientId, String topic, MqttMessage message) {
			logger.debug("Message arrived on topic: {} - {}", topic, new String(message.getPayload()));
		}

		@Override
		public void shutdown() {
			logger.debug("Shutting down");
		}
	}
}
