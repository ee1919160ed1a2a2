/*
 * A HistoryStore that keeps nothing: stored and returned messages are discarded, hasHistory is
 * always false, drainNextMessage always returns null and the flush period is 0.
 */
package com.valsaria.ingest.sparkplug.history;

import java.util.List;

import org.eclipse.tahu.message.model.Message;

public class NoOpHistoryStore implements HistoryStore {
	
	@Override
	public long getFlushPeriod() {
		return 0;
	}
	
	@Override
	public boolean hasHistory() {
		return false;
	}

	@Override
	public void storeMessage(Message sparkplugMessage) {		
	}

	@Override
	public Message drainNextMessage() {
        return null;
	}
	
	@Override
	public void returnMessage(Message sparkplugMessage) {
	}
	
	@Override
	public void returnMessages(List<Message> messages) {
	}
}
