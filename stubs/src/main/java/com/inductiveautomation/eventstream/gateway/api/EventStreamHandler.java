// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway.api;

import com.inductiveautomation.eventstream.EventPayload;
import com.inductiveautomation.eventstream.HandlerDescriptor;
import com.inductiveautomation.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The last stage of an event stream: receives the stream's events in batches.
 */
public interface EventStreamHandler {

    void handle(List<EventPayload> events, boolean testMode) throws Exception;

    void onStartup(EventStreamExpressionFactory expressionFactory);

    void onShutdown();

    /**
     * Builds handlers of one kind from their JSON configuration.
     */
    interface Factory {

        EventStreamHandler create(EventStreamContext context, JsonObject config);

        HandlerDescriptor getDescriptor();
    }
}
