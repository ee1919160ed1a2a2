// Stand-in for the old embedded broker API: a thin adapter handing on to the served moquette-broker.
package io.moquette.server;

import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.spi.security.IAuthenticator;
import io.moquette.spi.security.IAuthorizator;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded MQTT broker. Each start builds a served broker from the given properties: the
 * tcp/ws/tls/wss_enabled flags switch the listeners, the authenticator_class and
 * authorizator_class are made and handed on, at most max_connections clients stay connected, and
 * nothing is persisted.
 */
public class Server {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    private io.moquette.broker.Server broker;

    public void startServer(Properties props, NotificationCallback callback) throws IOException {
        Properties config = new Properties();
        config.putAll(props);
        for (String key : new String[] {"tcp_enabled", "ws_enabled", "tls_enabled", "wss_enabled", "max_connections",
                "persistent_store", "authenticator_class", "authorizator_class"}) {
            config.remove(key);
        }
        if (!enabled(props, "tcp_enabled")) {
            config.setProperty("port", "disabled");
        }
        if (!enabled(props, "ws_enabled")) {
            config.remove("websocket_port");
        }
        if (!enabled(props, "tls_enabled")) {
            config.remove("ssl_port");
        }
        if (!enabled(props, "tls_enabled") || !enabled(props, "wss_enabled")) {
            config.remove("secure_websocket_port");
        }
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");

        IAuthenticator authenticator = newInstance(props.getProperty("authenticator_class"));
        IAuthorizator authorizator = newInstance(props.getProperty("authorizator_class"));
        int maxConnections = Integer.parseInt(props.getProperty("max_connections", Integer.toString(Integer.MAX_VALUE)));

        io.moquette.broker.Server served = new io.moquette.broker.Server();
        served.startServer(new MemoryConfig(config),
                Collections.singletonList(new ClientCountHandler(served, maxConnections, callback)), null,
                authenticator == null ? null : (clientId, username, password) -> authenticator.checkValid(username, password),
                authorizator == null ? null : new IAuthorizatorPolicy() {
                    @Override
                    public boolean canWrite(Topic topic, String user, String client) {
                        return authorizator.canWrite(topic.toString(), user, client);
                    }

                    @Override
                    public boolean canRead(Topic topic, String user, String client) {
                        return authorizator.canRead(topic.toString(), user, client);
                    }
                });
        broker = served;
    }

    public void stopServer() {
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    private static boolean enabled(Properties props, String key) {
        return Boolean.parseBoolean(props.getProperty(key, "true"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) throws IOException {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + className, e);
        }
    }

    /**
     * Reports the connected-client count on every connect and disconnect, and drops a client that
     * connects beyond the maximum.
     */
    private static class ClientCountHandler extends AbstractInterceptHandler {

        private final io.moquette.broker.Server served;
        private final int maxConnections;
        private final NotificationCallback callback;

        ClientCountHandler(io.moquette.broker.Server served, int maxConnections, NotificationCallback callback) {
            this.served = served;
            this.maxConnections = maxConnections;
            this.callback = callback;
        }

        @Override
        public String getID() {
            return "clientCount";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            if (served.listConnectedClients().size() > maxConnections) {
                served.disconnectClient(msg.getClientID());
            }
            report();
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            report();
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            report();
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            logger.warn("Broker session loop error", error);
        }

        private void report() {
            if (callback != null) {
                callback.clientCount(served.listConnectedClients().size());
            }
        }
    }
}
