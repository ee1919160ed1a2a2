/*
 * Keeps transmission statistics for one Sparkplug edge node: the largest message size, running
 * totals of messages and bytes sent, and a flag for whether tag tracking is on. The two totals are
 * AtomicLong counters updated with addAndGet, so each increment is atomic and returns the new
 * total. The flag and the largest message are plain fields, read and written as given.
 */
package com.valsaria.mqtt.common.gateway.agent.model;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoTagTracker {
	private static Logger logger = LoggerFactory.getLogger(InfoTagTracker.class.getName());
	
	private final EdgeNodeDescriptor edgeNodeDescriptor;
	private boolean enableTagTracking;
	private long largestMessage;
	private AtomicLong totalMessagesTransmitted;
	private AtomicLong totalBytesTransmitted;
	
	private InfoTagTracker() {
		this.edgeNodeDescriptor = null;
	}
	
	public InfoTagTracker(EdgeNodeDescriptor edgeNodeDescriptor) {
		this.edgeNodeDescriptor = edgeNodeDescriptor;
		this.enableTagTracking = false;
		this.largestMessage = 0;
		this.totalMessagesTransmitted = new AtomicLong(0);
		this.totalBytesTransmitted = new AtomicLong(0);
	}

	public boolean isEnableTagTracking() {
		return enableTagTracking;
	}

	public void setEnableTagTracking(boolean enableTagTracking) {
		this.enableTagTracking = enableTagTracking;
	}

	public long getLargestMessage() {
		return largestMessage;
	}

	/**
	 * The value is stored as given, with no comparison to the current one, so callers decide what
	 * counts as largest.
	 */
	public void setLargestMessage(long largestMessage) {
		this.largestMessage = largestMessage;
	}


	/**
	 * Replaces the counter with a new AtomicLong instead of setting the existing one, so the given
	 * value becomes the starting point for later increments.
	 */
	public void setTotalMessagesTransmitted(long totalMessagesTransmitted) {
		this.totalMessagesTransmitted = new AtomicLong(totalMessagesTransmitted);
	}

	public void setTotalBytesTransmitted(long totalBytesTransmitted) {
		this.totalBytesTransmitted = new AtomicLong(totalBytesTransmitted);
	}
	
	public long incTotalMessagesTransmitted(long messages) {
		return totalMessagesTransmitted.addAndGet(messages);
	}

	public long incTotalBytesTransmitted(long byteCount) {
		return totalBytesTransmitted.addAndGet(byteCount);
	}
		
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[largestMessage: ").append(largestMessage);
		sb.append(", totalMessagesTransmitted: ").append(totalMessagesTransmitted);
		sb.append(", totalBytesTransmitted: ").append(totalBytesTransmitted).append(']');
		return sb.toString();
	}

}
