/*
 * Pairs the Sparkplug handler type string with a factory for its editor. Every getEditor call
 * returns a new EventStreamSparkplugHandlerEditor, the context is ignored, and the class itself
 * keeps no state.
 */
package com.valsaria.mqtt.transmission.eventstream.handler.designer;

import com.inductiveautomation.eventstream.designer.api.EventStreamContext;
import com.inductiveautomation.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.inductiveautomation.eventstream.designer.api.handler.HandlerEditor;

/**
 *
 * EventStreamHandlerDesignDelegate for Sparkplug handlers.
 *
 */
public class EventStreamSparkplugHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {
	@Override
	public String getType() {
		return "com.valsaria.mqtt.transmission.gateway.sparkplug.handler";
	}

	@Override
	public HandlerEditor getEditor(EventStreamContext ctx) {
		return new EventStreamSparkplugHandlerEditor();
	}
}
