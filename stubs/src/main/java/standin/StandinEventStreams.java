// Stand-in for the Event Stream module of the gateway host: its gateway hook, manager and handler registry.
package standin;

import com.google.gson.JsonObject;
import com.inductiveautomation.eventstream.EventPayload;
import com.inductiveautomation.eventstream.gateway.EventStreamManager;
import com.inductiveautomation.eventstream.gateway.api.EventStreamHandler;
import com.inductiveautomation.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.inductiveautomation.eventstream.gateway.api.handler.HandlerRegistry;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Event Stream module as installed on the stand-in gateway: keeps the handler factories the
 * modules register, by descriptor id (a later factory with the same id replaces the earlier one),
 * and runs a stream's last stage: makes a handler from a factory and its config, starts it, hands
 * it events and stops it.
 */
public class StandinEventStreams implements GatewayModuleHook, EventStreamManager, HandlerRegistry {

    private final Map<String, EventStreamHandler.Factory> factories = new ConcurrentHashMap<>();

    @Override
    public void setup(GatewayContext context) {
    }

    @Override
    public void startup(LicenseState activationState) {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public HandlerRegistry getHandlerRegistry() {
        return this;
    }

    @Override
    public void register(EventStreamHandler.Factory factory) {
        factories.put(factory.getDescriptor().getId(), factory);
    }

    @Override
    public void unregister(String id) {
        factories.remove(id);
    }

    /**
     * Makes a handler of this type (a descriptor id or name) from the config for the stream at this
     * path, starts it, hands it the events in one batch and stops it; what the handler throws comes
     * back to the caller.
     */
    public void handle(String type, String streamPath, JsonObject config, List<EventPayload> events) throws Exception {
        EventStreamHandler.Factory factory = factories.values().stream()
                .filter(f -> type.equals(f.getDescriptor().getId()) || type.equals(f.getDescriptor().getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no event stream handler type '" + type + "'"));
        EventStreamHandler handler = factory.create(() -> streamPath, config);
        handler.onStartup(new EventStreamExpressionFactory() {
        });
        try {
            handler.handle(events, false);
        } finally {
            handler.onShutdown();
        }
    }
}
