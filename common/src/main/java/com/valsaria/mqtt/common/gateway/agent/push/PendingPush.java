/*
 * Holds one batch of metrics waiting to be published: callers add metrics to its payload while its
 * timer counts down, and the associated PushDelayTask later takes the batch and publishes the
 * payload. cancel stops both the timer and the task; force does the same and then publishes at
 * once on a separate thread.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import java.util.Timer;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PendingPush extends PendingTask<PushDelayTask> {
    private static Logger logger = LoggerFactory.getLogger(PendingPush.class.getName());

    private final PushDelayTask task;
    /**
     * Starts as an empty payload from the builder, so getPayload returns a payload even before any
     * metric is added.
     */
    private SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder().createPayload();
    private Timer timer;

    public PendingPush(PushDelayTask task) {
        this.task = task;
    }

    protected abstract SparkplugDescriptor getSparkplugDescriptor();

    @Override
    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    @Override
    public SparkplugBPayload getPayload() {
        return payload;
    }

    @Override
    public PushDelayTask getTask() {
        return task;
    }

    public void addMetric(Metric metric) {
        logger.trace("Adding metric to {}: {}", task.getTopic(), metric);
        payload.addMetric(metric);
    }

    /**
     * Relies on setTimer having been called; both subclass constructors call it before scheduling.
     */
    public void cancel() {
        timer.cancel();
        task.cancel();
    }

    public void force() {
        logger.debug("Forcing push for: {}", getSparkplugDescriptor());
        timer.cancel();
        task.cancel();
        // doPushAsync ignores taskCancelled, so the forced push goes out; the cancelTask that
        // follows makes a timer run of doPush that has not yet reached its check skip publishing.
        task.doPushAsync();
        task.cancelTask();
    }
}
