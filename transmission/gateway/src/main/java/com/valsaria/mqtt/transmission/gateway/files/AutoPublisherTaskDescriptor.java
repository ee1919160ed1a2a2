/*
 * Immutable holder that groups an AutoPublisher with a ScheduledExecutorService and a
 * ScheduledFuture, so a caller can reach the publisher, its executor and its scheduled run through
 * one object.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class AutoPublisherTaskDescriptor {
	
	private final AutoPublisher autoPublisher;
	private final ScheduledExecutorService executor;
	private final ScheduledFuture<?> future;
	
	public AutoPublisherTaskDescriptor(AutoPublisher autoPublisher, ScheduledExecutorService executor,
			ScheduledFuture<?> future) {
		super();
		this.autoPublisher = autoPublisher;
		this.executor = executor;
		this.future = future;
	}

	public AutoPublisher getAutoPublisher() {
		return autoPublisher;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public ScheduledFuture<?> getFuture() {
		return future;
	}

}
