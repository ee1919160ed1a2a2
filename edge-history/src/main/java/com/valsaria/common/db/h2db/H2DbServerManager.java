/*
 * Keeps one H2 TCP server per port and counts the apps using it. Start creates or reuses the
 * server and adds the app's ID. Stop removes the ID and shuts the server down only once no ID is
 * left. Start and stop share one lock so the two maps change together; isRunning reads them
 * without it.
 */
package com.valsaria.common.db.h2db;

import com.valsaria.common.util.NetworkUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.server.TcpServer;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2DbServerManager {

    private static Logger logger = LoggerFactory.getLogger(H2DbServerManager.class.getName());

    private static final String DESCRIPTION = "H2 TCP Server";
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static H2DbServerManager instance;
    /**
     * Port to server; an entry is dropped only when the last app on that port stops.
     */
    private final Map<Integer, Server> servers = new ConcurrentHashMap<>();
    /**
     * Port to the app IDs registered on it; an empty set is what lets stop shut the server down.
     */
    private final Map<Integer, Set<String>> registeredAppsMap = new ConcurrentHashMap<>();
    private final Object lock = new Object();

    private H2DbServerManager() {}

    public static H2DbServerManager getInstance() {
        if (instance == null) {
            instance = new H2DbServerManager();
        }
        return instance;
    }

    /**
     * Repeating a call with the same port and appId is harmless: the set ignores the duplicate,
     * and one stop removes it.
     */
    public void start(Integer port, String appId) throws CirrusException {
        synchronized (lock) {
            try {
                Server server = servers.get(port);
                if (server == null) {

                    // Checked only when no server is cached for this port, so a port held by a
                    // server started here is not counted as busy.
                    if (!NetworkUtils.isTcpPortAvailable(port)) {
                        throw new CirrusException(CirrusErrorCode.ALREADY_EXISTS, "Failed to start the " + DESCRIPTION +
                                " for appId=" + appId + " - another process is already bound to port " + port);
                    }

                    // Create a TCP server on the given port that accepts local connections and requires a password for shutdown
                    server = Server.createTcpServer("-tcpPassword", "1234", "-tcpPort", port.toString());
                    // A server that was just created should not be running yet; if it reports
                    // running, the port is taken to be in a bad state.
                    if (server.isRunning(false)) {
                        throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "The " + DESCRIPTION + " is in a bad state on port "
                                + port + " while trying to start the " + DESCRIPTION + " for appId=" + appId);
                    }
                }

                if (!server.isRunning(false)) {
                    logger.info("Starting {} on port {} for {}", DESCRIPTION, port, appId);
                    server.start();
                } else {
                    logger.info("Server is already running on port {}", port);
                }
                servers.put(port, server);
                Set<String> registeredApps = registeredAppsMap.computeIfAbsent(port, k -> new HashSet<>());
                registeredApps.add(appId);
            } catch (Exception e) {
                // Every failure in the block, including the two CirrusExceptions thrown above,
                // reaches the caller as INTERNAL_ERROR with the original as cause.
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to start " + DESCRIPTION + " on port " + port + " for appId=" + appId, e);
            }
        }
    }

    public void stop(Integer port, String appId) throws CirrusException {
        synchronized (lock) {
            Set<String> registeredApps = registeredAppsMap.get(port);
            // Stopping a port that start never registered, or one already fully stopped, is an
            // error rather than a no-op.
            if (registeredApps == null) {
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to stop " + DESCRIPTION + " on port " + port + " for appId=" + appId);
            }

            // At least one app was already registered, so remove the current one and if the registered app set is now empty, shutdown the server
            registeredApps.remove(appId);

            Server server = servers.get(port);
            // Example: apps a and b started on one port give the set {a, b}. Stopping a leaves {b}
            // and the server keeps running. Stopping b empties the set and reaches the shutdown
            // below.
            if (server != null && server.isRunning(false) && registeredApps.isEmpty()) {

                logger.info("Stopping {} for port = {} and appId={}", DESCRIPTION, port, appId);

                // Send a message to the server to shutdown
                try {
                    // Asks the server over TCP to close, using the password it was created with; a
                    // failure throws before server.stop and before the maps are cleared.
                    TcpServer.shutdown("tcp://localhost:" + port, "1234", true, true);
                } catch (SQLException e) {
                    throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to shut down the " + DESCRIPTION + " on port " + port + " for appId=" + appId, e);
                }

                // Stop the H2 TCP server
                server.stop();

                // Remove the server from the cache of servers and the registered apps map
                servers.remove(port);
                registeredAppsMap.remove(port);
            } else {
                // The app has still been removed from the set here, and the port's set entry is
                // kept.
                logger.debug("{} is not running port port {} for appId={}", DESCRIPTION, port, appId);
            }
        }
    }

    /**
     * True only when the server is cached and running and this appId is registered on that port.
     */
    public boolean isRunning(Integer port, String appId) {
        Server server = servers.get(port);
        Set<String> registeredApps = registeredAppsMap.get(port);
        if ((server != null && server.isRunning(false)) && (registeredApps != null && registeredApps.contains(appId))) {
            return true;
        }
        return false;
    }
}
