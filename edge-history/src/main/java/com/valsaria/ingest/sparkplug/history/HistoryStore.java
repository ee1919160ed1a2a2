/*
 * Contract for a store that holds Sparkplug messages for later replay, with draining and putting
 * messages back.
 */
package com.valsaria.ingest.sparkplug.history;

import java.util.List;

import org.eclipse.tahu.message.model.Message;

public interface HistoryStore {
	
	long getFlushPeriod();
	
	boolean hasHistory();
	
	void storeMessage(Message sparkplugMessage);
	
	Message drainNextMessage();
	
	void returnMessage(Message sparkplugMessage);
	
	void returnMessages(List<Message> messages);

}
