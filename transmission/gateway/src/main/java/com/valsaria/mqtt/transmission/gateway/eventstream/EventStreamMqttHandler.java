/*
 * Publishes batches of Event Stream events to one configured MQTT topic. The platform builds it
 * through the factory from createFactory, using a config parsed from JSON. onStartup records the
 * handler in the shared registry under its topic and in its own connection manager, which opens
 * the broker connection, and onShutdown undoes both. handle gets a connected client, connecting on
 * demand, and returns early in test mode. Otherwise it publishes each event whose payload is a
 * string, byte array or JSON object, skipping other payloads and logging rather than rethrowing
 * per-event publish failures.
 */
package com.valsaria.mqtt.transmission.gateway.eventstream;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.eventstream.EventPayloadContentType;
import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamMqttHandlerConfig;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.eventstream.EventPayload;
import com.inductiveautomation.eventstream.HandlerDescriptor;
import com.inductiveautomation.eventstream.gateway.api.EventStreamContext;
import com.inductiveautomation.eventstream.gateway.api.EventStreamHandler;
import com.inductiveautomation.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStreamMqttHandler implements EventStreamHandler {

	private static Logger logger = LoggerFactory.getLogger(EventStreamMqttHandler.class.getName());

	// imported
	private final EventStreamContext eventStreamContext;
	private final EventStreamMqttHandlerConfig mqttHandlerConfig;

	// own
	private final TransmissionSettings transmissionSettings;
	private EventStreamHandlerRegistry eventStreamHandlerRegistry;
	/**
	 * Each handler builds its own manager, so each stream gets its own client connection.
	 */
	private EventStreamMqttConnectionManager eventStreamConectionManager;


	public EventStreamMqttHandler(EventStreamContext eventStreamContext, EventStreamMqttHandlerConfig mqttHandlerConfig) {
		this.eventStreamContext = eventStreamContext;
		this.mqttHandlerConfig = mqttHandlerConfig;
		transmissionSettings = TransmissionSettings.getInstance();
		eventStreamHandlerRegistry = EventStreamHandlerRegistry.getInstance();
		eventStreamConectionManager = new EventStreamMqttConnectionManager(mqttHandlerConfig);

		logger.debug("Creating MQTT Handler for the {} stream", getEventStreamName());
	}

	@Override
	public void handle(List<EventPayload> events, boolean testMode) throws Exception {
		CirrusClient cirrusClient = null;
		try {
			cirrusClient =  eventStreamConectionManager.getCirrusClient();
			if (cirrusClient == null) {
				throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Can't publish event, failed to connect to MQTT Server.");
			}
		} catch (Exception e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, StringUtils.join("Can't publish event, failed to connect to MQTT Server. Cause: ", e.getMessage()));
		}

		if(cirrusClient.isConnected()) {
			if (testMode) {
				logger.debug("Test mode for the '{}' stream, not publishing {} event(s)", getEventStreamName(), events.size());
				return;
			}
			publishEvents(events, cirrusClient);
		} else {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Can't publish event, Cirrus Client is not connected.");
		}
	}

	@Override
	public void onStartup(EventStreamExpressionFactory expressionFactory) {
		logger.debug("Servicing MQTT Handler startup for the '{}' stream", getEventStreamName());
		eventStreamHandlerRegistry.registerHandler(this);
		eventStreamConectionManager.registerHandler(this);
	}

	@Override
	public void onShutdown() {
		logger.debug("Servicing MQTT Handler shutdown for the '{}' stream", getEventStreamName());
		eventStreamHandlerRegistry.unregisterHandler(this);
		eventStreamConectionManager.unregisterHandler(this);
	}

	// Getters
	public String getEventStreamName() {
		// The stream path; the connection manager uses the same value as its map key.
		return eventStreamContext.path();
	}

	public String getPublishTopic() {
		// This topic is the handler's key in EventStreamHandlerRegistry.
		return mqttHandlerConfig.topic();
	}

	public EventStreamMqttHandlerConfig getMqttHandlerConfig() {
		return mqttHandlerConfig;
	}

	public EventStreamContext getEventStreamContext() {
		return eventStreamContext;
	}

	public TransmissionSettings getTransmissionSettings() {
		return transmissionSettings;
	}

	// Private methods

	private void publishEvents(List<EventPayload> events, CirrusClient cirrusClient) {
		for (EventPayload eventPayload : events) {
			final EventPayloadContentType eventPayloadContentType = EventPayloadContentType.getInstance(eventPayload);
			if (EventPayloadContentType.UNSUPPORTED == eventPayloadContentType) {
				continue;
			}

			try {
				cirrusClient.publish(mqttHandlerConfig.topic(), extractPayload(eventPayload, eventPayloadContentType),
						mqttHandlerConfig.qos(), mqttHandlerConfig.retained());
			} catch (Exception e) {
				logger.error("{} failed to publish on topic: {}", formFailureMessage(), mqttHandlerConfig.topic(),e);
			}
		}
	}

	/**
	 * String and JSON payloads are encoded with the platform default charset through getBytes. A
	 * byte array is passed to publish as the same array instance.
	 */
	private byte[] extractPayload(EventPayload eventPayload, EventPayloadContentType eventPayloadContentType) {
		final byte[] payload;
		switch (eventPayloadContentType) {
			case STRING:
				payload = ((String) eventPayload.getData()).getBytes();
				break;
			case BYTE_ARRAY:
				payload = (byte[]) eventPayload.getData();
				break;
			case JSON_OBJECT:
				payload = ((JsonObject) eventPayload.getData()).toString().getBytes();
				break;
			default:
				// shouldn't get here
				throw new IllegalArgumentException("Failed to extract payload from EventPayload - unexpected value: " + eventPayloadContentType);
		}
		return payload;
	}

	private String formFailureMessage() {
		return "The '" + getEventStreamName() + "' stream failed to handle supplied event - ";
	}

	/**
	 * The descriptor id must equal the one EventStreamHandlerRegistry.unregisterHandlers passes,
	 * or the factory stays registered.
	 */
	public static Factory createFactory() {
		return new Factory() {
			@Override
			public EventStreamHandler create(EventStreamContext context, JsonObject config) {
				// The raw JSON config is parsed on each create call, so every stream instance gets
				// its own config object and connection manager.
				return new EventStreamMqttHandler(context, EventStreamMqttHandlerConfig.fromJson(config));
			}

			@Override
			public HandlerDescriptor getDescriptor() {
				return new HandlerDescriptor("com.valsaria.mqtt.transmission.gateway.mqtt.handler",
						"MQTT",
						"Event Stream MQTT Handler");
			}
		};
	}
}
