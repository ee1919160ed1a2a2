/*
 * Base for pollers driven by connection events. onConnect sets the connected flag and then runs
 * the subclass's initializePoller followed by schedulePolls, while onDisconnect only clears the
 * flag. stop goes through onDisconnect and then shuts down the executor passed to the constructor.
 * After a stop, getScheduler returns null, so subclasses must not schedule on it.
 */
package com.valsaria.common.efm;

import com.valsaria.common.efm.device.connection.ConnectionListener;
import com.valsaria.common.efm.device.connection.DisconnectCause;
import com.valsaria.common.util.ThreadUtils;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPoller implements ConnectionListener {
	private static Logger logger = LoggerFactory.getLogger(AbstractPoller.class.getName());
	private ScheduledExecutorService scheduler;
	private boolean connected;
	
    private boolean initialConnect = true;	

	public AbstractPoller(ScheduledExecutorService scheduler) {
		setScheduler(scheduler);
	}

	/**
     * Stops the Poller.
     */
    public void stop(DisconnectCause disconnectCause) {
        logger.debug("Stopping {} Poller", getId());
		
        // Disconnecting first makes isConnected read false before the executor is shut down.
        onDisconnect(disconnectCause);
        
        // After the first stop the field is null, so a later stop only logs and disconnects, and
        // the executor is shut down once.
        if (scheduler != null && !scheduler.isShutdown()) {
            ThreadUtils.shutdownExecutorNow(scheduler);
            scheduler = null;
        }
    }

    /**
     * Returns whether or not the Poller is connected.
     *
     * @return true if the Poller is connected, false otherwise.
     */
    public boolean isConnected() {
        return connected;
    }
    
    public abstract void initializePoller();
    public abstract void schedulePolls(boolean initialConnect);

    @Override
    public void onConnect() {
        logger.debug("Connected - {} Poller - Setting diagnostic Tags to Quality {}", getId(), StatusCode.GOOD);
        connected = true;

        logger.debug("            {} Poller - Initializing", getId());
        initializePoller();

        logger.trace("            {} Poller - Initial Connect: {}", getId(), initialConnect);
        // Passes true only on the first connect after construction; later reconnects pass false,
        // so subclasses can do one-time setup.
        schedulePolls(initialConnect);
        initialConnect = false;
    }

    @Override
    public void onDisconnect(DisconnectCause disconnectCause) {
        logger.debug("Disconnected - {} - because {}", getId(), disconnectCause); 
        connected = false;
    }

	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	private void setScheduler(ScheduledExecutorService scheduler) {
		this.scheduler = scheduler;
	}
}
