/*
 * Keeps Sparkplug messages in a bounded, fair, in-memory FIFO queue for later replay, dropping the
 * oldest message when full. storeMessage marks each metric historical and appends the message.
 * drainNextMessage takes messages one at a time from the head, while returnMessage and
 * returnMessages put unsent messages back at the head by rebuilding the queue. Every queue access
 * holds lock, and each change reports the new size to IngestInfo. When the store is disabled,
 * storing, draining and returning do nothing, and hasHistory sees an empty queue.
 */
package com.valsaria.ingest.sparkplug.history;

import com.valsaria.ingest.sparkplug.IngestInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamHistoryStore implements HistoryStore {
	
	private static Logger logger = LoggerFactory.getLogger(RamHistoryStore.class.getName());
	
    private boolean enabled;
    private HistoryStoreType historyStoreType;
	private int messageCapacity;
	private long flushPeriod;
	private IngestInfo ingestInfo;
	private ArrayBlockingQueue<Message> messageQueue;
	/**
	 * Guards both the queue contents and the messageQueue reference, which the return methods
	 * replace, so every read must hold it too.
	 */
	private Object lock = new Object();
	
	public RamHistoryStore(boolean enabled, int messageCapacity, long flushPeriod, IngestInfo ingestInfo) {
		this.enabled = enabled;
		this.historyStoreType = HistoryStoreType.In_Memory;
		this.messageCapacity = messageCapacity;
		this.flushPeriod = flushPeriod;
		this.ingestInfo = ingestInfo;
		
		// An enabled store needs messageCapacity above zero, or the ArrayBlockingQueue constructor
		// throws IllegalArgumentException.
		if(enabled)
			this.messageQueue = new ArrayBlockingQueue<Message>(messageCapacity, true);
	    else
	    	// Placeholder queue; it stays empty because a disabled store never stores anything
	    	this.messageQueue = new ArrayBlockingQueue<Message>(1, true);
	}
	
	/**
	 * Appends in list order and polls the head first whenever the queue is full, so the later
	 * entries in the list survive.
	 */
	private static void addDroppingOldest(ArrayBlockingQueue<Message> queue, List<Message> messages) {
		for(Message message : messages) {
			if(queue.remainingCapacity() == 0)
				queue.poll();
			queue.add(message);
		}
	}
	
	@Override
	public long getFlushPeriod() {
		return this.flushPeriod;
	}
	
	@Override
	public boolean hasHistory() {
		synchronized (lock) {
		    return !messageQueue.isEmpty();
		}
	}

	@Override
	public void storeMessage(Message sparkplugMessage) {
		if(!enabled)
	    	return;
		
		// Null messages, null payloads and payloads with no metrics are dropped silently and never
		// reach the queue.
		if(sparkplugMessage == null || sparkplugMessage.getPayload() == null)
			return;
		
		SparkplugBPayload sparkplugPayload = sparkplugMessage.getPayload();
		if(sparkplugPayload.getMetrics() == null || sparkplugPayload.getMetrics().isEmpty())
			return;
	    
		// This changes the caller's own message, outside the lock, before the message is queued.
		sparkplugPayload.getMetrics().forEach(metric -> {
			logger.trace("Storing historical node metric: {} :: {}", metric.getName(), metric.getTimestamp());
			metric.setHistorical(true);
	    });
	    
		synchronized (lock) {
		    //if queue is full, remove head
		    if(messageQueue.remainingCapacity() == 0) {
		    	logger.trace("No more remaining capacity, removing head of queue");
		    	messageQueue.poll();
		    } 
		    
		    messageQueue.add(sparkplugMessage);
		    ingestInfo.onMessageUpdate(messageQueue.size());
		    logger.trace("History store size: {}", messageQueue.size());
		}
	}

	@Override
	public Message drainNextMessage() {
		
		if(!enabled)
			return null;
		
		synchronized (lock) {
			List<Message> messages = new ArrayList<Message>();
			// With a limit of 1, drainTo removes at most the head; the size is reported even when
			// nothing was drained.
			messageQueue.drainTo(messages, 1);
			
			ingestInfo.onMessageUpdate(messageQueue.size());
			
			if(messages.size() == 1)
		        return messages.get(0);
			else 
			    return null;	
		}
	}

	@Override
	public void returnMessage(Message sparkplugMessage) {
	    if(enabled) {
		    synchronized (lock) {
		        //Create new queue with the same capacity and add the one message
		    	ArrayBlockingQueue<Message> newQueue = new ArrayBlockingQueue<Message>(messageCapacity, true);
			    newQueue.add(sparkplugMessage);
			    
			    //Drains the original queue and place all the existing messages into the new queue after the one message
			    List<Message> originalMetrics = new ArrayList<Message>();
			    messageQueue.drainTo(originalMetrics);
			    // Example with capacity 3 and queue [a,b,c]: returning x gives [x], then [x,a,b],
			    // then adding c polls x and leaves [a,b,c]. The returned message is therefore the
			    // first one dropped when the queue is full.
			    addDroppingOldest(newQueue, originalMetrics);
			    
			    messageQueue = newQueue;
			    
			    ingestInfo.onMessageUpdate(messageQueue.size());
		    }
	    }
	}
	
	@Override
	public void returnMessages(List<Message> messages) {
		if(enabled) {
			synchronized (lock) {
		        //Create new queue with the same capacity and add the returned messages
		    	ArrayBlockingQueue<Message> newQueue = new ArrayBlockingQueue<Message>(messageCapacity, true);
			    // addAll throws IllegalStateException when messages exceed messageCapacity and
			    // NullPointerException for a null element. The old queue stays in place in that
			    // case, because messageQueue is only replaced afterwards.
			    newQueue.addAll(messages);
			    
			    //Drains the original queue and place all the existing messages into the new queue after the returned messages
			    List<Message> originalMetrics = new ArrayList<Message>();
			    messageQueue.drainTo(originalMetrics);
			    addDroppingOldest(newQueue, originalMetrics);
			    
			    messageQueue = newQueue;
			    
			    ingestInfo.onMessageUpdate(messageQueue.size());
		    }
		}
	}
}
