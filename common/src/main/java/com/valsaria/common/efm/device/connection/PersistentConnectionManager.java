/*
 * Keeps a device connection alive by running a background task every 2000 ms that reconnects
 * whenever the connection status is neither connected nor attempting. Connect requests,
 * disconnects, listener changes and the connect attempt itself all lock on the object from
 * getConnectLock(). They share lastDisconnectCause, which decides whether an exception-driven
 * reconnect or a later non-forced disconnect goes ahead. Socket streams are handed out only in a
 * connected-like status, and closing them leaves the socket open for the next caller. Listeners
 * are keyed by id and are told of each connect and disconnect.
 */
package com.valsaria.common.efm.device.connection;

import com.valsaria.common.efm.device.EfmDeviceSettings;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentConnectionManager extends AbstractConnectionManager

		implements IConnectionManager {

				/**
				 * The logger for this class.
				 */
				private static Logger logger = LoggerFactory.getLogger(PersistentConnectionManager.class.getName());

			private static final String FAILED_OPEN_SOCKET_IO_STREAMS_MSG = "Failed to open socket I/O streams, not connected";
			private ScheduledExecutorService scheduler;
			private ScheduledFuture<?> scheduledFuture;
			/**
			 * Cause of the most recent disconnect, cleared to null by a successful connect request
			 * or by the default branch of connect. While it is REQUESTED or TRIAL_EXPIRED,
			 * EXCEPTION_RECONNECT requests and non-forced disconnects are ignored.
			 */
			private DisconnectCause lastDisconnectCause;
			/**
			 * Keyed by listener id, so registering a second listener with an id already present
			 * replaces the first.
			 */
			private final Map<String, ConnectionListener> listenerMap = new ConcurrentHashMap<>();
			private EfmDeviceSettings efmDeviceSettings;


		/**
		 * Constructs this persistent connection manager.
		 *
		 * @param efmDeviceSettings
		 *            the device settings
		 * @param connectionDescriptor
		 *            the connection description
		 */
		public PersistentConnectionManager(EfmDeviceSettings efmDeviceSettings, String connectionDescriptor) {
				// Host and port come from the settings, which must therefore be non-null.
				super(efmDeviceSettings.getHost(), efmDeviceSettings.getPort(), connectionDescriptor);
				this.efmDeviceSettings = efmDeviceSettings;
		}

		/**
		 * Constructs this persistent connection manager.
		 * 
		 * @param efmDeviceSettings
		 *            the device settings
		 * @param socketTimeout
		 *            the socket timeout
		 * @param connectionDescriptor
		 *            the connection description
		 */
		public PersistentConnectionManager(EfmDeviceSettings efmDeviceSettings, int socketTimeout, String connectionDescriptor) {
				super(efmDeviceSettings.getHost(), efmDeviceSettings.getPort(), socketTimeout, connectionDescriptor);
				this.efmDeviceSettings = efmDeviceSettings;
		}

		@Override
		public void registerListener(ConnectionListener listener) {
				synchronized (getConnectLock()) {
						logger.trace("[{}] Registering listener {}", getConnectionDescriptor(), listener.getId());
						listenerMap.put(listener.getId(), listener);
				}
		}

		@Override
		public void unregisterListener(ConnectionListener listener) {
				synchronized (getConnectLock()) {
						logger.trace("[{}] Unregistering listener {}", getConnectionDescriptor(), listener.getId());
						listenerMap.remove(listener.getId());
				}
		}

		@Override
		public void clearListeners() {
				synchronized (getConnectLock()) {
						this.listenerMap.clear();
				}
		}

		@Override
		public boolean isConnected() {
				return this.getConnectionStatus(efmDeviceSettings).isConnected();
		}

		@Override
		public void connect(ConnectReason connectReason) throws Exception {
				// A delay of 0 makes the first connect attempt run as soon as the scheduler starts
				// it.
				this.connect(connectReason, 0L);
		}

		@Override
		public void connect(ConnectReason connectReason, long initialDelay) throws Exception {
				synchronized (getConnectLock()) {
						logger.info("Connect request to: {}. Connect reason: {}", getConnectionDescriptor(), connectReason);
						// Switching on a null connectReason throws NullPointerException before
						// anything changes.
						switch (connectReason) {
								case INITIAL_TRUSTED_CONNECT: // Connect at startup
										connectTrusted(initialDelay);
										lastDisconnectCause = null;
										break;
								case EXCEPTION_RECONNECT: // Connect on IO Exceptions
										// Reconnects only when no cause is recorded or the cause
										// was something other than REQUESTED or TRIAL_EXPIRED. For
										// example, after disconnect(EXCEPTION, false) this
										// reconnects, but after disconnect(REQUESTED, false) it
										// only logs a warning.
										if ((lastDisconnectCause == null)
														|| (lastDisconnectCause != DisconnectCause.REQUESTED && lastDisconnectCause != DisconnectCause.TRIAL_EXPIRED)) {
										logger.info("[{}] Connecting because the last disconnect cause was {}",
																getConnectionDescriptor(), lastDisconnectCause);
												this.connectTrusted(initialDelay);
												// Clearing the cause lets a later non-forced
												// disconnect run again.
												lastDisconnectCause = null;
												break;
										}
										logger.warn("[{}] Not reconnecting on IOException because last disconnect cause was {}",
														getConnectionDescriptor(), lastDisconnectCause);
										break;

								default:
										logger.info("[{}] Not reconnecting for {}", getConnectionDescriptor(), connectReason);
										// Other reasons do not connect, but they still clear the
										// cause, so a later EXCEPTION_RECONNECT or non-forced
										// disconnect is no longer blocked.
										lastDisconnectCause = null;
										break;
						}
				}
		}

		@Override
		public void disconnect(DisconnectCause cause, boolean force) {

				// A repeated non-forced disconnect after REQUESTED or TRIAL_EXPIRED returns early;
				// passing force bypasses this check.
				if (!force
								&& lastDisconnectCause != null
								&& (lastDisconnectCause == DisconnectCause.REQUESTED || lastDisconnectCause == DisconnectCause.TRIAL_EXPIRED)) {
				logger.info("[{}] Not disconnecting - already disconnected", getConnectionDescriptor());
						return;
				}

				synchronized (getConnectLock()) {
				logger.info("[{}] Disconnecting from: {}. Disconnect cause: {}", getConnectionDescriptor(), 
					getConnectionDescriptor(), cause);

						// Stop any scheduled connection attempts
						if (!this.getConnectionStatus(efmDeviceSettings).isAttempting() || force) {
								// Unless forced, the connect task is left running while an attempt
								// is in progress, so only the socket and status are reset here.
								stopConnectThread();
						}

						// Close the socket if was opened
						try {
								// Notify listeners the TCP connection has been closed
								for (ConnectionListener listener : this.listenerMap.values()) {
										// Listeners hear of the disconnect before the socket
										// closes. If a listener throws, closeSocket and the status
										// update are skipped, but the finally block still records
										// the cause.
										listener.onDisconnect(cause);
								}
								closeSocket();
								// The new status is whatever the current status maps to through
								// getNotConnectedStatus, not always NOT_CONNECTED.
								this.setConnectionStatus(efmDeviceSettings, this.getConnectionStatus(efmDeviceSettings).getNotConnectedStatus());
						} catch (Exception e) {
								logger.error("[{}] Error while attempting to disconnect", getConnectionDescriptor(), e);
						} finally {
								logger.debug("[{}] Nullifying and setting disconnectCause to {}", getConnectionDescriptor(), cause);
								lastDisconnectCause = cause;
						}
				}
		}

		@Override
		public SocketIoStreams openSocketIoStreams() throws CirrusException {
				SocketIoStreams socketIO = null;
				if (getConnectionStatus(efmDeviceSettings) == ConnectionStatus.CONNECTED || getConnectionStatus(efmDeviceSettings) == ConnectionStatus.POLLING
								|| getConnectionStatus(efmDeviceSettings) == ConnectionStatus.AUTO_DISCOVERY ||
								getConnectionStatus(efmDeviceSettings) == ConnectionStatus.CONNECTED_SECURITY_FAILED) {
						// Wraps the manager's current socket streams; since closeSocketIoStreams
						// does nothing, successive callers share the same open socket.
						socketIO = new SocketIoStreams(this.getDataInputStream(), this.getDataOutputStream());
				} else {
						throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, FAILED_OPEN_SOCKET_IO_STREAMS_MSG);
				}
				return socketIO;
		}

		/**
		 * Intentionally a no-op so the persistent socket survives between uses.
		 */
		@Override
		public void closeSocketIoStreams() throws CirrusException {

				// Leave this open
		}

		@Override
		public void notifyOnConnect() throws Exception {
				synchronized (getConnectLock()) {
						// When reached from connectAndNotify, the connect lock is already held,
						// and Java monitors are reentrant, so this does not block.
						for (ConnectionListener listener : this.listenerMap.values()) {
								logger.debug("{} Notifying listener of connect: {}", Thread.currentThread().getName(), listener.getId());
								listener.onConnect();
						}
				}
		}

		private void connectTrusted(long initialDelay) {
				synchronized (getConnectLock()) {
						// If the scheduler is alive and connected, the request is ignored;
						// otherwise any existing task is stopped and a new one is scheduled.
						if (this.isAlive()) {
								if (!this.isConnected()) {
										this.stopConnectThread();
										logger.debug("Attempting connect (trusted) to: {}", getConnectionDescriptor());
										this.startConnectTread(initialDelay);
								} else {
										logger.warn("[{}] Ignoring connect request - already connected", getConnectionDescriptor());
								}
						} else {
								logger.debug("Attempting connect (trusted) to: {}", getConnectionDescriptor());
								this.startConnectTread(initialDelay);
						}
				}
		}

		private boolean isAlive() {
				return scheduler != null && !scheduler.isShutdown() && !scheduler.isTerminated();
		}

		private void startConnectTread(long initialDelay) {
				// An unfinished future means a task is still scheduled, so nothing new is started.
				// The connectTrusted path stops the task first, so normally the future is already
				// done or null.
				if (this.scheduledFuture != null) {
						if (!this.scheduledFuture.isDone()) {
								logger.warn("[{}] Can't start new connection thread because another one is already running", getConnectionDescriptor());
								return; // Existing thread is already running
						}
						this.stopConnectThread();

				}
				// Any leftover scheduler is shut down so each manager keeps at most one connect
				// thread.
				if (scheduler != null) {
						this.stopConnectThread();
				}
		logger.debug("[{}] Scheduling new connection thread with fixed delay of 2000 milliseconds", getConnectionDescriptor());
				ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = ThreadUtils
								.getNamedSingleScheduledThreadPoolExecutor(StringUtils.join("EfmDevConnect-", this.getHost(), ":", this.getPort()));
				// Removes cancelled tasks from the executor queue as soon as they are cancelled.
				scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
				this.scheduler = scheduledThreadPoolExecutor;
				// With a fixed delay, the next run starts 2000 ms after the previous one ends. For
				// example, with initialDelay 0 and an attempt lasting 500 ms, the second run
				// starts at about 2500 ms.
				this.scheduledFuture = this.scheduler.scheduleWithFixedDelay(() -> this.connectRunnable(), initialDelay, 2000L,
								TimeUnit.MILLISECONDS);
		}

		private void stopConnectThread() {

				// With no future, only the scheduler needs shutting down.
				if (this.scheduledFuture == null) {
						this.shutdownScheduler();
						return;
				}

				if (!this.scheduledFuture.isDone()) {
						logger.debug("[{}] Cancelling connection thread", getConnectionDescriptor());
						// cancel(true) interrupts an attempt that is running. The future is
						// cleared only if cancel succeeds; a future that is already done stays
						// set, which startConnectTread accepts because it checks isDone.
						boolean status = this.scheduledFuture.cancel(true);
		logger.info("[{}] Connection thread has been canceled with status: {}", getConnectionDescriptor(), status);
						if (status) {
								this.scheduledFuture = null; // If we've successfully cancelled, then null this out, so we can restart
						}
				}
				this.shutdownScheduler();
		}

		private void shutdownScheduler() {
				if (this.scheduler != null) {
						logger.debug("[{}] Shutting down connection scheduler", getConnectionDescriptor());
						// The scheduler is cleared only once it reports shutdown, which makes
						// isAlive return false and lets connectTrusted start fresh.
						ThreadUtils.shutdownExecutorNow(this.scheduler);
						boolean status = this.scheduler.isShutdown();
			 logger.info("[{}] Connection scheduler has been shut down with status: {}", getConnectionDescriptor(), status);
						if (status) {
								this.scheduler = null;
						}
				}
		}

		private void connectRunnable() {

				ConnectionStatus connectionStatus = this.getConnectionStatus(efmDeviceSettings);
				logger.trace("{} thread :: connected? {}, attempting? {}", Thread.currentThread().getName(), connectionStatus.isConnected(),
								connectionStatus.isAttempting());
				// The status is read outside the lock. Each tick is a no-op while connected or
				// attempting, so the task retries automatically once the status drops back to not
				// connected.
				if (!connectionStatus.isConnected() && !connectionStatus.isAttempting()) {
						try {
								synchronized (getConnectLock()) {
				logger.info("The {} (Id={}) is attempting to connect", Thread.currentThread().getName(), Thread.currentThread().getId());

										this.connectAndNotify();

				logger.info("The {} (Id={}) finished connect attempt. {}", Thread.currentThread().getName(), Thread.currentThread().getId(),
						getConnectionStatus(efmDeviceSettings));

								}

								connectionStatus = this.getConnectionStatus(efmDeviceSettings);
								if (connectionStatus.isConnected()) {
										// AUTO_DISCOVERY and POLLING are kept as they are, and any
										// other connected status is normalized to CONNECTED.
										if (connectionStatus != ConnectionStatus.AUTO_DISCOVERY && connectionStatus != ConnectionStatus.POLLING) {
												this.setConnectionStatus(efmDeviceSettings, ConnectionStatus.CONNECTED);
										}

								} else {
										if (connectionStatus.isAttempting()) {
				logger.info("{} (Id={}) - connection in progress", Thread.currentThread().getName(), Thread.currentThread().getId());
										} else {
				logger.info("The {} (Id={}) lost connection before fully initialized", Thread.currentThread().getName(), Thread.currentThread().getId());
										}

								}

						} catch (Exception e) {
					// Exceptions are swallowed so the periodic task survives, because
					// ScheduledExecutorService suppresses later runs after a run throws.
					logger.error("The {} (Id={}) failed to connect", Thread.currentThread().getName(), Thread.currentThread().getId(), e);
						}
				}
		}

		private void connectAndNotify() throws Exception {
				try {
						// The old socket is closed first so each attempt starts clean. Setting
						// ATTEMPTING_NOT_CONNECTED makes ticks that overlap this attempt skip it.
						this.closeSocket();
						this.setConnectionStatus(efmDeviceSettings, ConnectionStatus.ATTEMPTING_NOT_CONNECTED);
						this.connect();
						this.notifyOnConnect();
				} catch (Exception e) {
						logger.error("{} Failed to connect", Thread.currentThread().getName());
						// On failure, listeners are told EXCEPTION, the socket is closed and the
						// status becomes NOT_CONNECTED, so the next 2000 ms tick retries. The
						// error is rethrown wrapped for connectRunnable to log.
						for (ConnectionListener listener : this.listenerMap.values()) {
								listener.onDisconnect(DisconnectCause.EXCEPTION);
						}
						this.closeSocket();
						this.setConnectionStatus(efmDeviceSettings, ConnectionStatus.NOT_CONNECTED);
						throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
				}
		}

}
