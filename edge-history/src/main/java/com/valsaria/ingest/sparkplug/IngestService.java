/*
 * Tracks one ingest service's connection state and, when a history store is configured, flushes
 * stored historical messages through the subclass's push methods once a connection comes up. The
 * constructor builds the history store only for an enabled service whose store context is enabled;
 * startup enables it and registers with IngestServiceManager, and shutdown disables it and
 * unregisters. Connection events enter through handleConnection, which holds connectionLock,
 * updates IngestInfo first and then dispatches on the event type. Connect and pending-connect
 * submit a flush task to a single-thread executor, while disconnect and error shut that executor
 * down and return queued PushRunnable messages to the store. Error also marks the connection as
 * lost, so the next connect can ask for births to be republished.
 */
package com.valsaria.ingest.sparkplug;

import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.ingest.sparkplug.history.PushRunnable;
import com.valsaria.mqtt.edge.history.HistoryStore;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.edge.history.model.HistoryStoreContext;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply both push variants and the queue metrics; the base class owns the connection
 * handling, the statistics forwarding and the history flush.
 */
public abstract class IngestService {

    private static Logger logger = LoggerFactory.getLogger(IngestService.class.getName());
    
    // constants for readability instead of using true/false
    protected final static boolean CONNECTED_TRUE = true;
    protected final static boolean CONNECTED_FALSE = false;
    
    protected final static boolean FORCE_SCAN_TRUE = true;
    protected final static boolean FORCE_SCAN_FALSE = false;
    
    protected static int MAX_INFLIGHT_MESSAGES = 32768;
    
    private static final String EXECUTOR_NAME_PREFIX = "StoreForwardFlush_";
    
    private boolean enabled;
    private final String name;
    private final IngestServerSetPair serverSetPair;
    private final UUID id;
    private final IngestInfo ingestInfo;
    private IHistoryStore historyStore;
    private boolean receivedInitialPush = false;
    /**
     * Created at construction; disconnect and error shut it down and set it to null, and the
     * connect paths create a new one only when there is history to flush.
     */
    private ExecutorService storeExecutor = ThreadUtils.getNamedSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
    private final HistoryFlushType historyFlushType;
    private IngestInfoListener infoListener;
    /**
     * Set to true only by handleError and cleared by either connect path; while true, the next
     * connect takes pushBirths from republishBirths instead of false.
     */
    private boolean connectionLost;
    private final Object connectionLock = new Object();
    /**
     * Read by the wait loop in the connect paths so they stop waiting after shutdown; volatile so
     * a write from another thread is seen by that loop.
     */
    private volatile boolean running;
    private boolean republishBirths;
    

    /**
     * The id is a fresh random UUID that keys this service in IngestServiceManager. A history
     * store is attached only when the service is enabled and the context is non-null and enabled
     * in config; if addHistoryStore throws CirrusException the error is logged and historyStore
     * stays null, so every history step below is skipped.
     */
    public IngestService(boolean enabled, String name, IngestServerSetPair serverSetPair,
           HistoryStoreContext historyStoreContext, HistoryFlushType historyFlushType, IngestInfoListener infoListener, boolean republishBirths) {
        this.enabled = enabled;
        this.name = name;
        this.serverSetPair = serverSetPair;
        this.id = UUID.randomUUID();
        this.historyFlushType = historyFlushType;
        this.infoListener = infoListener;
        this.ingestInfo = new IngestInfo();
        this.republishBirths = republishBirths;
        this.running = false;
        
        if(enabled) {
            if(historyStoreContext != null && historyStoreContext.isEnabledInConfig()) {
                logger.debug("'{}' - History Store is enabled", name);
                try {
                    this.historyStore = HistoryStore.addHistoryStore(ingestInfo, historyStoreContext, null);
                } catch (CirrusException e) {
                    logger.error("'{}' - failed to initialize the history store: {}:{}", name, historyStoreContext.getModuleId(), historyStoreContext.getName(), e);
                }
            } else {
                logger.debug("'{}' - History Store is disabled in configuration", name);
            }
        } else {
            logger.debug("'{}' - Not enabling History Store for disabled ingest service", name);
        }
    }
    
    public void setReceivedInitialPush(boolean receivedInitialPush) {
        this.receivedInitialPush = receivedInitialPush;
    }
    
    public boolean hasReceivedInitialPush() {
        return this.receivedInitialPush;
    }
    
    
    /**
     * Sets running before enabling the store and registering, so the manager's monitor thread may
     * call updateIngestInfo from this point on. Resets connectionLost so an error from before this
     * startup does not force births on the first connect.
     */
    public void startup() {
        this.running = true;
        logger.debug("Starting up Ingest Service {}", this.name);
        if(historyStore != null) {
            historyStore.enable();
        }
        IngestServiceManager.getInstance().registerIngestService(this);
        this.connectionLost = false;
    }
    
    
    /**
     * Clears running first, so a connect path still waiting for agent startup stops waiting and
     * submits no flush. If this is the last registered service, unregistering also stops the
     * manager's monitor thread.
     */
    public void shutdown() {
        logger.debug("Shutting down Ingest Service {}", this.name);
        this.running = false;
        if(historyStore != null) {
            historyStore.disable();
        }
        IngestServiceManager.getInstance().unregisterIngestService(this);
    }
    
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public String getName() {
        return name;
    }
    
    public IngestServerSetPair getServerSetPair() {
        return serverSetPair;
    }
    
    public abstract boolean push(Topic topic, SparkplugBPayload payload);
    
    public abstract boolean push(Message msg);
    
    public boolean isConnected() {
        return getIngestInfo().isConnected();
    }
    
    public String getConnectedStatusMessage() {
        return getIngestInfo().getConnectedStatusMessage();
    }
    
    
    protected void disconnectPending() {
        logger.debug("Notifying that a disconnect is pending for {}", this.name);
        getIngestInfoListener().disconnectPending(this);
    }
    
    
    /**
     * Called about every five seconds by the manager's monitor thread for each registered service.
     * It refreshes the info, copies in the subclass's queue counts and hands the same IngestInfo
     * instance to the listener.
     */
    public void updateIngestInfo() {
        getIngestInfo().updateInfo();
        getIngestInfo().setNumMessagesInQueue(getNumMessagesInQueue());
        getIngestInfo().setTotalBytesInQueue(getTotalBytesInQueue());
        getIngestInfoListener().ingestInfoChanged(getIngestInfo());
    }
    
    
    protected IngestInfo getIngestInfo() {
        return this.ingestInfo;
    }
    
    
    protected HistoryFlushType getHistoryFlushType() {
        return this.historyFlushType;
    }
    
    
    private IngestInfoListener getIngestInfoListener() {
        return this.infoListener;
    }
    
    
    protected abstract long getNumMessagesInQueue();
    
    protected abstract long getTotalBytesInQueue();
    
    protected IHistoryStore getHistoryStore() {
        return historyStore;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    protected void setRunning(boolean running) {
        this.running = running;
    }
    
    /**
     * Exposes the monitor that handleConnection synchronizes on, so subclasses can order their own
     * work against connection changes.
     */
    protected Object getConnectionLock() {
        return this.connectionLock;
    }
    
    
    /**
     * An event is dropped only when both its connected flag and its status message match the
     * current ones. For example, a second CONNECT while already connected with CONNECT's status
     * message is ignored, but PENDING_CONNECTED followed by CONNECT both pass when their status
     * messages differ. Handlers run while the lock is held, so the agent-startup wait in the
     * connect paths holds back other connection events.
     */
    protected void handleConnection(ConnectionEvent event) {
        synchronized(connectionLock) {
            if((getIngestInfo().isConnected() == event.isConnected()) &&
                    (event.getType().getStatusMessage().equals(getIngestInfo().getConnectedStatusMessage()))) {
                logger.debug("Not updating connection status for {} where current status is '{}' and incoming event: {}", this.name, getIngestInfo().isConnected(), event);
                
            } else {
                logger.debug("Updating connected for '{}' to '{}' and '{}' with current connected status: {}", this.name, event.isConnected(), event.getType().getStatusMessage(), getIngestInfo().isConnected());
                
                // Set these first and then handle the connect or disconnect 
                getIngestInfo().setConnected(event.isConnected(), event.getType().getStatusMessage());
                
                // The flush task started by the connect handlers loops only while IngestInfo
                // reports connected, which is why the state is written above before dispatching.
                switch(event.getType()) {
                case CONNECT:
                    logger.trace("handleConnect with event: {}", event);
                    this.handleConnect(event);
                    break;
                case DISCONNECT:
                    logger.trace("handleDisconnect with event: {}", event);
                    this.handleDisconnect(event);
                    break;
                case PENDING_CONNECTED:
                    logger.trace("handlePendingConnected with event: {}", event);
                    this.handlePendingConnected(event);
                    break;
                case PENDING_DISCONNECTED:
                    logger.trace("handlePendingDisconnected with event: {}", event);
                    this.handlePendingDisconnected(event);
                    break;
                case ERROR:
                    logger.trace("handleError with event: {}", event);
                    this.handleError(event);
                    break;
                // Any other type has already updated IngestInfo above but runs no handler.
                default:
                    break;
                }
            }
        }
    }
    
    
    /**
     * Subclasses report each message's outcome here; the counters live in IngestInfo and reach the
     * listener on the next updateIngestInfo.
     */
    protected void onMessagePushed(long messageSize, long pushTime) {
        getIngestInfo().messagePushed(messageSize, pushTime);
    }
    
    protected void onMessagePushed(long messageSize) {
        getIngestInfo().messagePushed(messageSize);
    }
    
    protected void onMessageFailed(long messageSize) {
        getIngestInfo().messageFailed(messageSize);
    }
    
    
    /**
     * pushBirths is chosen before the listener is told. After an error, the event gets
     * republishBirths, so true only when that setting is true. A plain first connect with no
     * pending births always gets false. The flush, if any, starts only after the listener has been
     * notified.
     */
    private void handleConnect(ConnectionEvent connectionEvent) {
        logger.info("Connection established for {} with connectionEvent={}", this.name, connectionEvent);
       
        // Send connect update to low level
        if (connectionLost || connectionEvent.isPushPendingBirths()) {
            logger.debug("Reconnect, setting pushBirths to {}", republishBirths);
            connectionEvent.setPushBirths(republishBirths);
        } else {
            logger.debug("Normal connect, setting pushBirths to false");
            connectionEvent.setPushBirths(false);
        }
        // Cleared here so that only the first connect after an error counts as a reconnect.
        connectionLost = false;
        getIngestInfoListener().ingestConnectionStatusChanged(this, getIngestInfo(), connectionEvent);
        
        if(this.historyStore != null) {
            if(this.historyStore.hasMessageHistory()) {
                logger.info("History store has history for {} - beginning flush", this.name);
                
                // A previous disconnect or error leaves this null, so a new executor is built for
                // this flush.
                if(storeExecutor == null) {
                    storeExecutor = ThreadUtils.getNamedSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
                }

                // Wait for the Agent startup to finish before flushing the history store
                while(getIngestInfoListener().isAgentStartupInProgress() && running) {
                    // Polls once per second. The wait also ends when running turns false, and an
                    // interrupt abandons the flush without submitting it, leaving the history in
                    // the store.
                    try {
                        logger.debug("Waiting for Agent startup thread to complete for {}", this.name);
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        logger.error("S&F flush interrupted while waiting for Agent startup to complete for {}", this.name);
                        return;
                    }
                }

                // Checked again because shutdown may have cleared running during the wait; in that
                // case nothing is submitted.
                if(running) {
                    // This anonymous Runnable is not a PushRunnable, so disconnect and error skip
                    // it when collecting pending tasks.
                    storeExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Message nextMessage = null;

                            // Drains one message per pass through the two-argument push. The loop
                            // ends only when the store is empty or the service is no longer
                            // connected; an interrupt during the sleep is logged and the loop goes
                            // on.
                            while(historyStore.hasMessageHistory() && IngestService.this.getIngestInfo().isConnected()) {
                                nextMessage = historyStore.drainNextMessage();

                                boolean isPushed = false;
                                if(nextMessage != null) {
                                    logger.trace("'{}' - Pushing next historical message on topic: {}", name, nextMessage.getTopic());
                                    isPushed = push(nextMessage.getTopic(), nextMessage.getPayload());
                                }

                                // Sleeps for the store's flush period only after a successful
                                // push. A null drain or a failed push loops again at once.
                                if(isPushed) {
                                    try { 
                                        Thread.sleep(historyStore.getFlushPeriod());
                                    } catch (InterruptedException e) {
                                        logger.warn("'{}' - Store and Forward thread interrupted...", name);
                                    }
                                } else {
                                    logger.trace("'{}' - Not sleeping after not pushing a message", name);
                                }
                            }
                        }
                    });
                }
                
            }
        }
    }

    
    /**
     * The listener receives a new disconnect event built from the incoming event time and this
     * service's historyFlushType, not the incoming event itself. connectionLost is left unchanged
     * here, so a plain disconnect does not by itself trigger birth republishing.
     */
    private void handleDisconnect(ConnectionEvent connectionEvent) {
        logger.debug("Handling disconnect for {}", this.name);
        
        getIngestInfoListener().ingestConnectionStatusChanged(this, getIngestInfo(), ConnectionEvent.disconnectEvent(connectionEvent.getEventTime(), historyFlushType));
        
        // Make sure to unblock anything waiting on store & forward operations
        if(storeExecutor != null) {
            List<Runnable> pendingTasks = ThreadUtils.shutdownExecutorNow(storeExecutor);
            // Nulling the field makes the next connect that finds history create a fresh executor.
            storeExecutor = null;
            if(pendingTasks != null && !pendingTasks.isEmpty()) {
                for(Runnable pendingTask : pendingTasks) {
                    // Only PushRunnable tasks carry a message; a queued anonymous flush Runnable
                    // submitted in this class is skipped, as its messages are still in the store.
                    if(!(pendingTask instanceof PushRunnable)) {
                        continue;
                    }
                    // The payload timestamp is passed as the second argument to returnMessage for
                    // each message returned.
                    Message message = ((PushRunnable)pendingTask).getMessage();
                    // return them to the history store
                    historyStore.returnMessage(message, message.getPayload().getTimestamp());
                }
            } 
        }
        
    }
    
    /**
     * Runs the same steps as handleConnect for a PENDING_CONNECTED event: the births choice,
     * listener notification and history flush. The flush loop still depends on isConnected, which
     * was set from this event before dispatch.
     */
    private void handlePendingConnected(ConnectionEvent connectionEvent) {
        logger.info("Connection pending for {} with connectionEvent={}", this.name, connectionEvent);
       
        // Send connect update to low level
        if (connectionLost || connectionEvent.isPushPendingBirths()) {
            logger.debug("Reconnect, setting pushBirths to {}", republishBirths);
            connectionEvent.setPushBirths(republishBirths);
        } else {
            logger.debug("Normal connect, setting pushBirths to false");
            connectionEvent.setPushBirths(false);
        }
        connectionLost = false;
        getIngestInfoListener().ingestConnectionStatusChanged(this, getIngestInfo(), connectionEvent);
        
        if(this.historyStore != null) {
            if(this.historyStore.hasMessageHistory()) {
                logger.info("History store has history for {} - beginning flush", this.name);
                
                if(storeExecutor == null) {
                    storeExecutor = ThreadUtils.getNamedSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
                }

                // Wait for the Agent startup to finish before flushing the history store
                while(getIngestInfoListener().isAgentStartupInProgress() && running) {
                    try {
                        logger.debug("Waiting for Agent startup thread to complete for {}", this.name);
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        logger.error("S&F flush interrupted while waiting for Agent startup to complete for {}", this.name);
                        return;
                    }
                }

                // As in handleConnect, a shutdown during the wait means no flush is submitted.
                if(running) {
                    storeExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Message nextMessage = null;

                            while(historyStore.hasMessageHistory() && IngestService.this.getIngestInfo().isConnected()) {
                                nextMessage = historyStore.drainNextMessage();

                                boolean isPushed = false;
                                if(nextMessage != null) {
                                    logger.trace("'{}' - Pushing next historical message on topic: {}", name, nextMessage.getTopic());
                                    isPushed = push(nextMessage.getTopic(), nextMessage.getPayload());
                                }

                                if(isPushed) {
                                    try { 
                                        Thread.sleep(historyStore.getFlushPeriod());
                                    } catch (InterruptedException e) {
                                        logger.warn("'{}' - Store and Forward thread interrupted...", name);
                                    }
                                } else {
                                    logger.trace("'{}' - Not sleeping after not pushing a message", name);
                                }
                            }
                        }
                    });
                }
                
            }
        }
    }
    
    /**
     * Only forwards the incoming event; the executor and connectionLost are left as they are.
     */
    private void handlePendingDisconnected(ConnectionEvent connectionEvent) {
        getIngestInfoListener().ingestConnectionStatusChanged(this, getIngestInfo(), connectionEvent);
    }    
        
        
    /**
     * Tears down the executor as disconnect does but reports an errorEvent, then sets
     * connectionLost last so the next CONNECT or PENDING_CONNECTED takes pushBirths from
     * republishBirths.
     */
    private void handleError(ConnectionEvent connectionEvent) {
        logger.debug("Handling error for {}", this.name);
        getIngestInfoListener().ingestConnectionStatusChanged(this, getIngestInfo(), ConnectionEvent.errorEvent(connectionEvent.getEventTime(), historyFlushType));
        
        // Make sure to unblock anything waiting on store & forward operations
        if(storeExecutor != null) {
            List<Runnable> pendingTasks = ThreadUtils.shutdownExecutorNow(storeExecutor);
            storeExecutor = null;
            if(pendingTasks != null && !pendingTasks.isEmpty()) {
                for(Runnable pendingTask : pendingTasks) {
                    if(!(pendingTask instanceof PushRunnable)) {
                        continue;
                    }
                    Message message = ((PushRunnable)pendingTask).getMessage();
                    // return them to the history store
                    historyStore.returnMessage(message, message.getPayload().getTimestamp());
                }
            }
        }
        connectionLost = true;
    }
        
    
    /**
     * Fixed for the life of the object; register and unregister both use it as the map key.
     */
    protected UUID getId() {
        return id;
    }
    
}
