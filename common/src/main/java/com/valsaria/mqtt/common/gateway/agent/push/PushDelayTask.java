/*
 * TimerTask that publishes a pending push once its delay passes. run records the executing thread
 * and calls doPush, which takes the pending push under the shared pendingPushLock through a
 * subclass hook and skips publishing if cancelTask was called. performPush stamps the payload and
 * sends it through the edge node's AgentEventHandler. Whatever the outcome, it then cancels the
 * pending push's timer and this task. Subclasses only choose the topic and how the pending push is
 * taken from the edge node.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.common.util.TimestampLogger;

import java.util.Date;
import java.util.TimerTask;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PushDelayTask extends TimerTask {
    private static Logger logger = LoggerFactory.getLogger(PushDelayTask.class.getName());

    private final Object pendingPushLock;
    private final Agent agent;
    private final AgentEdgeNode agentEdgeNode;
    private final String setName;
    private final PushPolicy pushPolicy;
    private final EdgeNodeDescriptor edgeNodeDescriptor;
    private final String namespace;
    /**
     * The thread that ran this task through run; it stays null until the timer first fires and is
     * never set by doPushAsync.
     */
    private Thread taskThread;
    /**
     * Set by cancelTask and read only by doPush.
     */
    private boolean taskCancelled;

    protected abstract Topic getTopic();
    protected abstract PendingPush getPendingPush();

    protected PushDelayTask(Object pendingPushLock, Agent agent, AgentEdgeNode agentEdgeNode, String setName,
                            PushPolicy pushPolicy, EdgeNodeDescriptor edgeNodeDescriptor, String namespace) {
        this.taskCancelled = false;
        this.pendingPushLock = pendingPushLock;
        this.agent = agent;
        this.agentEdgeNode = agentEdgeNode;
        this.setName = setName;
        this.pushPolicy = pushPolicy;
        this.edgeNodeDescriptor = edgeNodeDescriptor;
        this.namespace = namespace;
    }

    /**
     * Unlike cancel, this neither stops the timer nor interrupts anything; it only makes a later
     * doPush skip publishing.
     */
    public void cancelTask() {
        taskCancelled = true;
    }

    @Override
    public boolean cancel() {
        // TimerTask.cancel returns true only if it prevented a scheduled run that had not yet
        // happened.
        boolean result = super.cancel();
        if (taskThread != null) {
            // When this is reached from performPush on the timer thread, taskThread is the current
            // thread, so this sets that thread's own interrupt flag.
            taskThread.interrupt();
        }
        return result;
    }

    @Override
    public void run() {
        // The thread is recorded before doPush so that cancel can interrupt a push in progress.
        taskThread = Thread.currentThread();
        doPush();
    }

    /**
     * Used by force. It takes the pending push under pendingPushLock but does not check
     * taskCancelled, so it pushes even after cancellation.
     */
    public void doPushAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PendingPush pendingPush;
                synchronized (pendingPushLock) {
                    pendingPush = getPendingPush();
                }
                // As in doPush, performPush runs outside the lock, so the event handler is not
                // called while pendingPushLock is held.
                performPush(getTopic(), pendingPush);
            }
        }).start();
    }

    protected AgentEdgeNode getAgentEdgeNode() {
        return agentEdgeNode;
    }

    protected EdgeNodeDescriptor getEdgeNodeDescriptor() {
        return edgeNodeDescriptor;
    }

    protected String getNamespace() {
        return namespace;
    }

    private void doPush() {
        Topic topic = getTopic();

        PendingPush pendingPush = null;
        // The pending push is taken before the cancellation check, so even a cancelled run
        // detaches it from the edge node through the subclass hook.
        synchronized (pendingPushLock) {
            pendingPush = getPendingPush();
        }

        if (!taskCancelled) {
            performPush(topic, pendingPush);
        } else {
            logger.debug("Push on {} has been cancelled", topic);
        }
    }

    private void performPush(Topic topic, PendingPush pendingPush) {
        if (pendingPush != null) {
            SparkplugBPayload payload = pendingPush.getPayload();
            try {
                logger.debug("Handling push on topic: {}", topic);
                // A null payload, a null metric list or an empty metric list means nothing is
                // sent, but the finally block still cancels the timer and this task.
                if (payload != null && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
                    Date now = new Date();
                    TimestampLogger.logDebug("AgentEdgeNode.PushDelayTask.performPush", payload, now);
                    // The payload timestamp is the send time, not the time the metrics were added.
                    payload.setTimestamp(now);
                    agentEdgeNode.getAgentEventHandler().handleEvent(agent.getName(), topic, payload, pushPolicy, setName);
                    // onData runs only after handleEvent returns normally; an exception from
                    // either is logged and not rethrown.
                    agentEdgeNode.getAgentEventHandler().onData(topic, payload);
                } else {
                    logger.debug("Not pushing empty payload: {}", payload);
                }
            } catch (Exception e) {
                logger.error("Failed to push message", e);
                if (payload == null) {
                    logger.error("Payload is null");
                }
            } finally {
                // Cancelling the pending push cancels its Timer, whose thread ends once this task
                // returns, so each pending push's timer serves a single run.
                pendingPush.cancel();
                logger.trace("Completed task for pending push on topic {}", getTopic());
                cancel();
            }
        } else {
            // In this case nothing is published and nothing is cancelled.
            logger.warn("Cannot complete task, no pending push found for topic: {}", topic);
        }
    }
}
