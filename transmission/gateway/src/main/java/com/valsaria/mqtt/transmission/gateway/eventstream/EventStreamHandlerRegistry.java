/*
 * Keeps a process-wide lookup of live Event Stream handlers: MQTT handlers keyed by their publish
 * topic and Sparkplug handlers keyed by their Sparkplug descriptor, both held in concurrent maps
 * behind one lazily created instance. Handlers add and remove themselves through registerHandler
 * and unregisterHandler, which EventStreamMqttHandler calls from onStartup and onShutdown. The
 * static registerHandlers and unregisterHandlers methods handle the handler factories in the
 * platform's event stream handler registry instead, so registerHandlers has to run before any
 * stream can create one of these handlers.
 */
package com.valsaria.mqtt.transmission.gateway.eventstream;

import com.inductiveautomation.eventstream.gateway.EventStreamManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStreamHandlerRegistry {

	private static final Logger logger = LoggerFactory.getLogger(EventStreamHandlerRegistry.class.getName());

	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static EventStreamHandlerRegistry instance;

	/**
	 * Keyed by publish topic, so two MQTT handlers with the same topic share one slot and the
	 * later registration replaces the earlier one.
	 */
	private Map<String, EventStreamMqttHandler> eventStreamMqttHandlerMap;
	private Map<SparkplugDescriptor, EventStreamSparkplugHandler> eventStreamSparkplugHandlerMap;

	private EventStreamHandlerRegistry() {
		eventStreamMqttHandlerMap = new ConcurrentHashMap<>();
		eventStreamSparkplugHandlerMap = new ConcurrentHashMap<>();
	}

	public static EventStreamHandlerRegistry getInstance() {
		if (instance == null) {
			instance = new EventStreamHandlerRegistry();
		}
		return instance;
	}

	public Map<String, EventStreamMqttHandler> getEventStreamMqttHandlerMap() {
		return eventStreamMqttHandlerMap;
	}

	public Map<SparkplugDescriptor, EventStreamSparkplugHandler> getEventStreamSparkplugHandlerMap() {
		return eventStreamSparkplugHandlerMap;
	}

	public boolean isRegistered(String publishTopic) {
		return eventStreamMqttHandlerMap.containsKey(publishTopic);
	}

	/**
	 * Sparkplug counterpart of isRegistered, checking the descriptor key instead of a topic.
	 */
	public boolean isRegisterted(SparkplugDescriptor sparkplugDescriptor) {
		return eventStreamSparkplugHandlerMap.containsKey(sparkplugDescriptor);
	}

	public void registerHandler(EventStreamMqttHandler eventStreamMqttHandler) {
		eventStreamMqttHandlerMap.put(eventStreamMqttHandler.getPublishTopic(), eventStreamMqttHandler);
	}

	public void registerHandler(EventStreamSparkplugHandler eventStreamSparkplugHandler) {
		eventStreamSparkplugHandlerMap.put(
				eventStreamSparkplugHandler.getSparkplugDescriptor(), eventStreamSparkplugHandler);
	}

	/**
	 * Removes by topic alone, so if another handler has since taken the same topic, that other
	 * handler is the one removed.
	 */
	public void unregisterHandler(EventStreamMqttHandler eventStreamMqttHandler) {
		eventStreamMqttHandlerMap.remove(eventStreamMqttHandler.getPublishTopic());
	}

	public void unregisterHandler(EventStreamSparkplugHandler eventStreamSparkplugHandler) {
		eventStreamSparkplugHandlerMap.remove(eventStreamSparkplugHandler.getSparkplugDescriptor());
	}

	/**
	 * Registers the factories with the platform so streams can create MQTT and Sparkplug handlers;
	 * instances are added later in onStartup.
	 */
	public static void registerHandlers(GatewayContext gatewayContext) {
		// Each call builds a fresh factory through createFactory, and the id in that factory's
		// descriptor is the id unregisterHandlers uses to remove it.
		EventStreamManager.get(gatewayContext).getHandlerRegistry().register(EventStreamMqttHandler.createFactory());
		logger.debug("Registered Event Stream MQTT handler");
		EventStreamManager.get(gatewayContext).getHandlerRegistry().register(EventStreamSparkplugHandler.createFactory());
		logger.debug("Registered Event Stream Sparkplug handler");
	}

	/**
	 * These ids must equal the ones in the factories' HandlerDescriptors or the factories stay
	 * registered.
	 */
	public static void unregisterHandlers(GatewayContext gatewayContext) {
		EventStreamManager.get(gatewayContext).getHandlerRegistry()
				.unregister("com.valsaria.mqtt.transmission.gateway.mqtt.handler");
		logger.debug("Unregistered Event Stream MQTT handler (ID: {})",
				"com.valsaria.mqtt.transmission.gateway.mqtt.handler");
		EventStreamManager.get(gatewayContext).getHandlerRegistry()
				.unregister("com.valsaria.mqtt.transmission.gateway.sparkplug.handler");
		logger.debug("Unregistered Event Stream Sparkplug handler (ID: {})",
				"com.valsaria.mqtt.transmission.gateway.sparkplug.handler");
	}


}
