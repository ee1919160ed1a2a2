/*
 * Keeps at most one FilePublisher per task name, runs them on a shared scheduled pool and tracks
 * them in a concurrent map from name to descriptor. Callers use getInstance(), but only startup()
 * produces an enabled instance, shutting down any previous one first; until then, launching only
 * logs a warning. Launching under a name first cancels any task already registered under it.
 * Cancelling asks the publisher to stop, removes the entry and, for unfinished statuses, records
 * whether the stop happened while connected to the primary host.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePublishTaskManager {

	private static Logger logger = LoggerFactory.getLogger(FilePublishTaskManager.class.getName());
		
	private static final int MAX_CONCURENT_FILE_PUBLISHES = 10000;
	
	private static final long FILE_PUBLISH_THREAD_KEEP_ALIVE_TIME = 30L;
	
	// Singleton instance of the FilePublishTaskManager
	private static FilePublishTaskManager instance;
	
	// Whether the FilePublishTaskManager is enabled
	private boolean enabled;
		
	// The running file publish tasks
	//Key is the task name, value is the task descriptor
	private Map<String, FilePublisherTaskDescriptor> filePublishTasks = new ConcurrentHashMap<String, FilePublisherTaskDescriptor>();
	
	// Scheduled thread pool to spawn threads to publish files
	private ScheduledExecutorService scheduler = ThreadUtils.getScheduledThreadPoolExecutor(MAX_CONCURENT_FILE_PUBLISHES, FILE_PUBLISH_THREAD_KEEP_ALIVE_TIME);
	
	private FilePublishTaskManager() {
		super();
	}

	public static FilePublishTaskManager getInstance() {
		if (instance == null) {
			instance = new FilePublishTaskManager();
		}
		return instance;
	}
	
	// Returns whether the publish task is currently running
	public boolean isTaskRunning(String taskName) {
		boolean ret = false;
		if (filePublishTasks.containsKey(taskName)) {
			FilePublisherTaskDescriptor filePublisherTask = filePublishTasks.get(taskName);
			if (!filePublisherTask.getFuture().isDone()) {
				ret = true;
			}
		}
		return ret;
	}
	
	// Launches the FilePublish task
	public void launchTask(String taskName, FilePublisher filePublisher) {
		if (enabled) {
			// Replacing a task uses TERMINATED, so the old publisher's status tags are updated
			// before the new task is registered.
			cancelTask(taskName, FilePublishStatus.TERMINATED);
			logger.trace("Launching the {} task ...", taskName);
			// Submit FilePublisher to run once without delay
			ScheduledFuture<?> future = scheduler.schedule(filePublisher, 0, TimeUnit.SECONDS);
			filePublishTasks.put(taskName, new FilePublisherTaskDescriptor(filePublisher, future));
		} else {
			logger.warn("Cannot launch the '{}' task because the FilePublishTaskManager is disabled.", taskName);
		}
	}
	
	// Cancels the FilePublisher task
	public FilePublisherTaskDescriptor cancelTask(String taskName, FilePublishStatus filePublishStatus) {
		// Cancel the existing task
		FilePublisherTaskDescriptor filePublisherTask = null;
		if (filePublishTasks.containsKey(taskName)) {
			logger.trace("Cancelling the {} task", taskName);
			filePublisherTask = filePublishTasks.get(taskName);
			FilePublisher filePublisher = filePublisherTask.getFilePublisher();
			filePublisher.terminatePublishing();
			filePublisherTask.getFuture().cancel(false);
			filePublishTasks.remove(taskName);
			logger.debug("Task {} has been cancelled (status={})",
					taskName, filePublisherTask.getFuture().isDone());
			// These statuses mean the publish never reached a final result; a final status such as
			// SUCCESS skips this block.
			if (filePublishStatus == FilePublishStatus.NOT_SET ||
				filePublishStatus == FilePublishStatus.CONTINUE ||
				filePublishStatus == FilePublishStatus.IN_PROGRESS ||
				filePublishStatus == FilePublishStatus.TERMINATED) {
				// File Publishing was terminated before completion
				// Set the appropriate status tag
				TransmissionSettings settings = filePublisher.getSettings();
				// Picks TERMINATED or TERMINATED_NOT_CONNECTED_TO_PRIMARY_HOST, depending on the
				// connection for the publisher's group and edge node.
				boolean isConectedToPrimaryHost = settings.getClientsManager().isConnectedToPrimaryHost(
						filePublisher.getFilesResource().getGroupID(), 
						filePublisher.getFilesResource().getEdgeNodeID());
				FilePublishStatus filePyblishStatus = isConectedToPrimaryHost ? 
						FilePublishStatus.TERMINATED: 
						FilePublishStatus.TERMINATED_NOT_CONNECTED_TO_PRIMARY_HOST;
				filePublisher.setStatusCodeTags(filePyblishStatus);
			}
			
		}
		return filePublisherTask;
	}
	
	/**
	 * Shuts the old instance down first, cancelling its tasks and stopping its pool, then installs
	 * a new enabled instance.
	 */
	public static void startup() {
		if (instance != null) {
			instance.shutdown();
		}
		instance = new FilePublishTaskManager();
		instance.enabled = true;		
	}

	public void shutdown() {
		//Cancel all tasks
		for (String taskName : filePublishTasks.keySet()) {
			cancelTask(taskName, FilePublishStatus.TERMINATED);
		}
		logger.debug("Shutting down the scheduler...");
		ThreadUtils.shutdownExecutorNow(scheduler);
		// After this, launchTask only logs a warning on this instance.
		enabled = false;
	}

	/**
	 * Null for unknown names; includes finished tasks that have not been cancelled yet.
	 */
	public FilePublisherTaskDescriptor getTaskDescriptor(String taskName) {
		FilePublisherTaskDescriptor filePublisherTask = null;
		if (filePublishTasks.containsKey(taskName)) {
			filePublisherTask = filePublishTasks.get(taskName);
		}
		return filePublisherTask;
	}
	
	public boolean hasTaskDescriptor(String taskName) {
		return filePublishTasks.containsKey(taskName);
	}

	public boolean isEnabled() {
		return enabled;
	}
	
}
