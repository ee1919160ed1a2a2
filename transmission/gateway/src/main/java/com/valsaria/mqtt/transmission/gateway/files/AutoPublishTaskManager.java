package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link AutoPublishTaskManager} is used for managing the execution of AutoPublish tasks.
 */
public class AutoPublishTaskManager {

    // Logger
    private static Logger logger = LoggerFactory.getLogger(AutoPublishTaskManager.class.getName());

    // A reference to the Auto-Publish Task Manager
    private static AutoPublishTaskManager instance;

    // An indication of whether the task manager is enabled or not
    private boolean enabled;

    // The collection of tasks being scheduled
    private Map<String, AutoPublisherTaskDescriptor> autoPublishTasks;

    /**
     * Constructor used to create a new instance of the {@link AutoPublishTaskManager}.
     */
    private AutoPublishTaskManager() {
        autoPublishTasks = new ConcurrentHashMap<>();
    }

    /**
     * Used to retrieve an instance reference of the {@link AutoPublishTaskManager}.
     *
     * @return the {@link AutoPublishTaskManager} instance reference.
     */
    public static AutoPublishTaskManager getInstance() {

        // Lazy creation is not synchronized, so concurrent first calls may each create an
        // instance.
        if (instance == null) {
            instance = new AutoPublishTaskManager();
        }

        return instance;
    }

    /**
     * Used to launch the specified task.
     *
     * @param taskName the name of the task being scheduled.
     * @param autoPublisher the {@link AutoPublisher} associated with the task.
     * @param initialDelay the initial delay (in the file scan rate time unit).
     */
    public synchronized void launchTask(
            String taskName, AutoPublisher autoPublisher, long initialDelay) {

        if (!enabled) {
            logger.warn("Cannot launch the '{}' task because the " +
                    "AutoPublishTaskManager is disabled.", taskName);
            return;
        }

        // A name whose previous future has finished is treated as not running and is replaced by a
        // new schedule in the map.
        if (!isTaskRunning(taskName)) {

            // Create an executor to be used for scheduling the AutoPublisher task
            ScheduledExecutorService executor =
                ThreadUtils.getNamedSingleScheduledThreadPoolExecutor(
                        StringUtils.join(new String[]{autoPublisher.getClass().getSimpleName(), "-",
                                autoPublisher.getFilesResource().getName()}));

            // Get the scheduled time unit
            TimeUnit timeUnit = TimeUnitWrapper.toTimeUnit(
                    autoPublisher.getFilesResource().getFileScanRateTimeUnit());

            // An unrecognized scan rate unit leaves the task unscheduled and unrecorded.
            if (timeUnit != null) {
                logger.debug("Scheduling the {} task with fixed delay of {} {}",
                        taskName, autoPublisher.getFilesResource().getFileScanRate(), timeUnit);
                // Schedule it
                ScheduledFuture<?> future = executor.scheduleWithFixedDelay(
                        autoPublisher, initialDelay,
                        autoPublisher.getFilesResource().getFileScanRate(), timeUnit);

                // Capture a descriptor for the current task
                autoPublishTasks.put(taskName,
                        new AutoPublisherTaskDescriptor(autoPublisher, executor, future));
            } else {
                logger.error("Failed to schedule the {} task. The TimeUnit is not specified.", taskName);
            }
        }
    }

    /**
     * Used to determine whether the task associated with the specified publishing task is scheduled.
     *
     * @param taskName the task name.
     *
     * @return 'true', if the task is scheduled, and 'false' otherwise.
     */
    public boolean isTaskRunning(String taskName) {

        boolean ret = false;

        if (autoPublishTasks.containsKey(taskName)) {
            AutoPublisherTaskDescriptor autoPublisherTask = autoPublishTasks.get(taskName);
            if (!autoPublisherTask.getFuture().isDone()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Startup the task manager.
     */
    public static void startup() {
        // Shuts down all tasks of the previous instance before replacing it, so their executors
        // are not left running.
        if (instance != null) {
            instance.shutdown();
        }
        instance = new AutoPublishTaskManager();
        instance.enabled = true;
    }

    /**
     * Shutdown the task manager.
     */
    public void shutdown() {
        // shutdown(String) removes entries while the key set is being iterated, which
        // ConcurrentHashMap permits without failing.
        autoPublishTasks.keySet().forEach(this::shutdown);
        // Once disabled, launchTask refuses new tasks until startup creates a fresh instance.
        enabled = false;
    }

    /**
     * Used to terminate a scheduled task with the specified task name.
     *
     * @param taskName the task name.
     */
    public synchronized void shutdown(String taskName) {

        if (autoPublishTasks.containsKey(taskName)) {

            logger.debug("Shutting down the {} task.", taskName);

            AutoPublisherTaskDescriptor autoPublisherTaskDescriptor = autoPublishTasks.get(taskName);

            // Cancel the task
            cancelTask(autoPublisherTaskDescriptor);

            // Terminate the executor used to execute the task
            ThreadUtils.shutdownExecutorNow(autoPublisherTaskDescriptor.getExecutor());

            autoPublishTasks.remove(taskName);
        }
    }

    /**
     * Used to terminate a scheduled task with the specified task name,
     * allowing its executor the specified timeout to shut down.
     *
     * @param taskName the task name.
     * @param timeout the executor shutdown timeout (in milliseconds).
     */
    public synchronized void shutdown(String taskName, long timeout) {

        if (autoPublishTasks.containsKey(taskName)) {

            logger.debug("Shutting down the {} task.", taskName);

            AutoPublisherTaskDescriptor autoPublisherTaskDescriptor = autoPublishTasks.get(taskName);

            // Cancel the task
            cancelTask(autoPublisherTaskDescriptor);

            // Terminate the executor used to execute the task
            ThreadUtils.shutdownExecutor(autoPublisherTaskDescriptor.getExecutor(),
                    timeout, TimeUnit.MILLISECONDS);

            autoPublishTasks.remove(taskName);
        }
    }

    /**
     * Used to reset the specified scheduled task.
     *
     * @param autoPublisher the {@link AutoPublisher} associated with the task being reset.
     * @param initialDelay the initial delay to be used for rescheduling the task.
     */
    public synchronized void reset(AutoPublisher autoPublisher, long initialDelay) {

        // Shutdown the auto-publisher if it is running
        logger.trace("Resetting the 'AutoPublish' task. Shutting down auto-publisher for " +
                "the {} task (if running).", autoPublisher.getFilesResource().getName());

        // Any existing task with this name is always stopped first, even when relaunching turns
        // out to be impossible.
        shutdown(autoPublisher.getFilesResource().getName());

        // Don't continue if not connected to the Primary Host
        if (autoPublisher.getSettings().getClientsManager().isConnectedToPrimaryHost(
                autoPublisher.getFilesResource().getGroupID(),
                autoPublisher.getFilesResource().getEdgeNodeID())) {

            // The status code is set to ONLINE only once the primary host connection has been
            // confirmed.
            autoPublisher.getFilesResource()
                    .getMetricsTagManager().setPublishOperationStatusCode(FilePublishStatus.ONLINE.getCode());

            logger.trace("Launching auto-publisher for the {} task..",
                    autoPublisher.getFilesResource().getName());

            // If so, launch the 'AutoPublisher' Task
            launchTask(autoPublisher.getFilesResource().getName(), autoPublisher, initialDelay);

        } else {
            logger.warn("Can't complete the 'AutoPublish' task reset operation. " +
                    "Not connected to the Primary Host.");
        }
    }

    public AutoPublisherTaskDescriptor getTaskDescriptor(String taskName) {

        AutoPublisherTaskDescriptor autoPublisherTask = null;

        if (autoPublishTasks.containsKey(taskName)) {
            autoPublisherTask = autoPublishTasks.get(taskName);
        }

        return autoPublisherTask;
    }

    public boolean hasTaskDescriptor(String taskName) {
        return autoPublishTasks.containsKey(taskName);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The publisher is told to stop first; the future is then cancelled without interrupting, so a
     * run already in progress finishes and only later runs are prevented.
     */
    private void cancelTask(AutoPublisherTaskDescriptor autoPublisherTaskDescriptor) {

        String taskName = autoPublisherTaskDescriptor.getAutoPublisher().getFilesResource().getName();

        // Terminate the 'AutoPublisher'
        autoPublisherTaskDescriptor.getAutoPublisher().terminateAutoPublishing();

        // Terminate the running future
        autoPublisherTaskDescriptor.getFuture().cancel(false);

        logger.debug("Task {} (thread id={}) has been cancelled (status={})",
                taskName, autoPublisherTaskDescriptor.getAutoPublisher().getThreadId(),
                autoPublisherTaskDescriptor.getFuture().isDone());
    }
}
