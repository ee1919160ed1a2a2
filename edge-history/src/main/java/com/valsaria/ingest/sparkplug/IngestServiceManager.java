/*
 * Keeps a lazily created singleton registry of ingest services keyed by UUID, plus a background
 * thread that calls updateIngestInfo on each of them every five seconds. The first getInstance
 * builds the registry and starts the thread. Unregistering the last service stops the thread and
 * drops the singleton, so a later getInstance builds a fresh manager with a new thread.
 */
package com.valsaria.ingest.sparkplug;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestServiceManager {

    private static Logger logger = LoggerFactory.getLogger(IngestServiceManager.class.getName());
    
    private static IngestServiceManager instance=null;
    
    private Map<UUID, IngestService> serviceMap;
    private MonitorThread monitorThread;
    
    /**
     * Milliseconds between refresh passes, so 5000 is five seconds.
     */
    private static final long UPDATE_RATE = 5000;
    
    
    /**
     * The loop stops at its next check of keepRunning; an interrupt only cuts the current sleep
     * short and is logged.
     */
    private class IngestRunnable implements Runnable {
        private boolean keepRunning = true;
        
        public IngestRunnable() {}
        
        public void stopRunning() {
            this.keepRunning = false;
        }

        @Override
        public void run() {
            while(keepRunning) {
                // Iterates the concurrent map that register and unregister change from other
                // threads.
                for(IngestService service : serviceMap.values()) {
                    service.updateIngestInfo();
                }
                
                // And sleep
                try {
                    Thread.sleep(UPDATE_RATE);
                } catch(InterruptedException e) {
                    logger.info("Interrupted - shutting down");
                }
            }
        }
    }
    
    private class MonitorThread extends Thread {

        private IngestRunnable ingestRunnable;

        public MonitorThread(IngestRunnable ingestRunnable) {
            super(ingestRunnable);
            this.ingestRunnable = ingestRunnable;
        }

        /**
         * Clears the flag before interrupting, so a thread asleep in the five-second wait wakes
         * and exits instead of running another pass.
         */
        public void shutdown() {
            this.ingestRunnable.stopRunning();
            this.interrupt();
        }
    }
    private IngestServiceManager() {
        this.serviceMap = new ConcurrentHashMap<UUID, IngestService>();
        
        this.monitorThread = new MonitorThread(new IngestRunnable());
        this.monitorThread.start();
    }
    
    
    public static IngestServiceManager getInstance() {
        if(instance == null) {
            instance = new IngestServiceManager();
        }
        return instance;
    }
    
    /**
     * Only a thread that is alive is stopped and its field nulled; one that is not alive stays
     * referenced.
     */
    public void shutdown() {
        if(monitorThread == null) {
            logger.debug("Not shutting down MonitorThread - its null");
        } else {
            if(monitorThread.isAlive()) {
                logger.debug("Shutting down MonitorThread");
                monitorThread.shutdown();
                monitorThread = null;
            } else {
                logger.debug("Not shutting down MonitorThread - its not alive");
            }
        }
    }
    
    
    public void registerIngestService(IngestService ingestService) {
        this.serviceMap.put(ingestService.getId(), ingestService);
    }
    
    /**
     * Removing an id that is not present changes nothing. When the map becomes empty, the thread
     * is stopped and instance is cleared, so a later registration through getInstance starts a new
     * manager.
     */
    public void unregisterIngestService(IngestService ingestService) {
        this.serviceMap.remove(ingestService.getId());
        if(serviceMap.size() == 0) {
            logger.debug("The last service has been unregisterd, shutting down the manager");
            shutdown();
            instance = null;
        }
    }
}
