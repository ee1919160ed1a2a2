/*
 * Pairs a FilePublisher with the future of its scheduled run, so FilePublishTaskManager and its
 * callers can read the publisher's state and check or cancel that run.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import java.util.concurrent.ScheduledFuture;

public class FilePublisherTaskDescriptor {
	
	private FilePublisher filePublisher;
	
	private ScheduledFuture<?> future;

	public FilePublisherTaskDescriptor(FilePublisher filePublisher, ScheduledFuture<?> future) {
		super();
		this.filePublisher = filePublisher;
		this.future = future;
	}

	public FilePublisher getFilePublisher() {
		return filePublisher;
	}

	public ScheduledFuture<?> getFuture() {
		return future;
	}
		
}
