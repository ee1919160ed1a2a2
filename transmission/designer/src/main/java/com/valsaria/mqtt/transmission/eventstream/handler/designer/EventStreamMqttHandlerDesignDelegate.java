/*
 * Supplies the Event Stream designer with an editor for the MQTT handler type. It holds the script
 * module given at construction and passes that same module into every EventStreamMqttHandlerEditor
 * it creates, which uses it to list MQTT servers.
 */
package com.valsaria.mqtt.transmission.eventstream.handler.designer;

import com.valsaria.mqtt.transmission.client.ClientScriptModule;
import com.inductiveautomation.eventstream.designer.api.EventStreamContext;
import com.inductiveautomation.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.inductiveautomation.eventstream.designer.api.handler.HandlerEditor;

/**
 *
 * EventStreamHandlerDesignDelegate for MQTT handlers.
 *
 */
public class EventStreamMqttHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {
	private ClientScriptModule clientScriptModule;
	
	public EventStreamMqttHandlerDesignDelegate(ClientScriptModule clientScriptModule) {
		this.clientScriptModule = clientScriptModule;
	}
	
	@Override
	public String getType() {
		return "com.valsaria.mqtt.transmission.gateway.mqtt.handler";
	}

	@Override
	public HandlerEditor getEditor(EventStreamContext ctx) {
		// Each call builds a fresh editor that ignores the context, so editors share no widget
		// state, only the script module.
		return new EventStreamMqttHandlerEditor(clientScriptModule);
	}
}
