package com.valsaria.ingest.sparkplug.history;

import com.valsaria.ingest.sparkplug.IngestService;

import org.eclipse.tahu.message.model.Message;

/**
 * A queued push of one message through an ingest service. The message stays reachable, so a task
 * that never ran can be handed back to the history store.
 */
public class PushRunnable implements Runnable {

	private final IngestService ingestService;
	/**
	 * Final and exposed through getMessage, which the disconnect and error handlers use to hand
	 * messages from unstarted tasks back to the store.
	 */
	private final Message message;

	public PushRunnable(IngestService ingestService, Message message) {
		this.ingestService = ingestService;
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	@Override
	public void run() {
		ingestService.push(message);
	}
}
