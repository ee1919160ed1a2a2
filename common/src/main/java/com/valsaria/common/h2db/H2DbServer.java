/*
 * Shares one H2 TCP server between applications by counting the ids of those using it. start
 * creates the server on first use, starts it if needed and records the caller; stop drops the
 * caller and shuts the server down once no ids remain. Both hold the same lock so the id set and
 * server field change together.
 */
package com.valsaria.common.h2db;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Manages the H2 TCP Service</p>
 */
public class H2DbServer {
    // Class members
    private static Logger logger = LoggerFactory.getLogger(H2DbServer.class.getName());
    private static final String DESCRIPTION = "H2 TCP Server";

    private static H2DbServer instance;

    // Instance members
    private Server server;
    /**
     * A set, so repeated starts under one id need only one stop to release it.
     */
    private Set<String> registeredApps;
    private final Object lock = new Object();

    /**
     * constructor
     */
    private H2DbServer(){
        registeredApps = new HashSet<String>();
    }

    /**
     * returns the singleton instance
     */
    public static H2DbServer getInstance(){
        if(instance == null){
            instance = new H2DbServer();
        }
        return instance;
    }

    /**
     * Starts the H2DB TCP service
     */
    public void start(String appId) throws H2DbServerException {
        synchronized(lock){
            try{
                if(server == null){
                    // Built with no arguments, so H2 defaults apply; the object is reused until
                    // stop clears it.
                    server = Server.createTcpServer(new String[]{});
                }

                if(server.isRunning(false)) {
                    logger.info("{} is already running", DESCRIPTION);
                    registeredApps.add(appId);
                    return;
                }
                logger.info("Starting {} ...", DESCRIPTION);
                server.start();
                registeredApps.add(appId);
            } catch (SQLException e) {
                throw new H2DbServerException("Failed to satrt " + DESCRIPTION, e);
            }
        }
    }

    /**
     * Stops the H2 Service
     */
    public void stop(String appId){
        synchronized(lock){
            registeredApps.remove(appId);

            // E.g. with A and B started, stop(A) keeps the server up; stop(B) stops it and nulls
            // the field so the next start builds a fresh server.
            if(server != null && server.isRunning(false) && registeredApps.isEmpty()){
                logger.info("Stopping {} ...", DESCRIPTION);
                server.stop();
                server = null;
            } else {
                logger.info("{} is not running", DESCRIPTION);
            }
        }
    }

    /**
     * Is the H2 Service running?
     * @return true means the H2 Service is running
     */
    public boolean isRunning(){

        boolean ret = false;

        if(server != null){
           ret = server.isRunning(false);
        }

        return ret;
    }
}
