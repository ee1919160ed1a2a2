/*
 * Abstract view of a scheduled push: the Timer that drives it, its TimerTask of type T, and the
 * payload being collected.
 */
package com.valsaria.mqtt.common.gateway.agent.push;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.tahu.message.model.SparkplugBPayload;

public abstract class PendingTask<T extends TimerTask> {
    public abstract Timer getTimer();

    public abstract T getTask();

    public abstract SparkplugBPayload getPayload();
}
