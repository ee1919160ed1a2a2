package com.valsaria.mqtt.transmission.eventstream.handler.designer;

import com.valsaria.mqtt.transmission.client.ClientScriptModule;
import com.inductiveautomation.eventstream.designer.EventStreamDesignerHook;
import com.inductiveautomation.ignition.designer.model.DesignerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * EventStreamHandlerDesignRegistry
 *
 */
public class EventStreamHandlerDesignRegistry {
	private static final Logger logger = LoggerFactory.getLogger(EventStreamHandlerDesignRegistry.class.getName());
	/**
	 * Lazily created singleton, unsynchronized; the first caller's context is kept and later
	 * contexts passed to getInstance are ignored.
	 */
	private static EventStreamHandlerDesignRegistry instance;

	private final DesignerContext designerContext;

	private EventStreamHandlerDesignRegistry(DesignerContext designerContext) {
		this.designerContext = designerContext;
	}

	public static EventStreamHandlerDesignRegistry getInstance(DesignerContext designerContext) {
		if (instance == null) {
			instance = new EventStreamHandlerDesignRegistry(designerContext);
		}
		return instance;
	}

	/**
	 * Does nothing when no Event Stream designer hook is found, so MQTT and Sparkplug handlers then
	 * get no editor. Each call registers new delegates.
	 */
	public void register(ClientScriptModule clientScriptModule) {
		// Event Stream handlers of the MQTT and Sparkplug types
		EventStreamDesignerHook hook = EventStreamDesignerHook.get(designerContext);
		if (hook != null) {
			logger.info("Registering Event Stream design delegate for MQTT Handler");
			hook.getEventStreamManager().getHandlerRegistry().register(new EventStreamMqttHandlerDesignDelegate(clientScriptModule));
			logger.info("Registering Event Stream design delegate for Sparkplug Handler");
			hook.getEventStreamManager().getHandlerRegistry().register(new EventStreamSparkplugHandlerDesignDelegate());
		}
	}
}
