package com.valsaria.mqtt.edge.history.model;

/**
 * Types of transmission history store flush modes use when flushing data to disk.
 */
public enum HistoryFlushType {
	/**
	 * Enum constants are values that callers compare against, so renaming or removing one breaks
	 * those callers.
	 */
	ASYNC, // run async (queue incoming request)- i.e. don't wait
	IN_ORDER, // run in queue order (wait until done to handle each request)
	NONE, // run once (don't start until we are told to start),
	UNKNOWN // not determined yet
}
