/*
 * Describes one change in connection state: its type, when it happened and which history flush
 * type applies, plus two flags asking for births or pending births to be pushed. The constructor
 * is private, so the five static factories are the only way to build one, and each fixes the type.
 * Both flags start false and callers raise them afterwards through the setters. isConnected reads
 * the connected flag of the type rather than comparing types.
 */
package com.valsaria.ingest.sparkplug;

import com.valsaria.mqtt.edge.history.model.HistoryFlushType;

import java.util.Date;

public class ConnectionEvent {

	/**
	 * Assigned only by the constructor; no setter changes it.
	 */
	private ConnectionEventType type;
	private final Date eventTime;
	private final HistoryFlushType historyFlushType;
	/**
	 * Both push flags are the only state callers can change after creation, and they start false
	 * for every factory.
	 */
	private boolean pushBirths;
	private boolean pushPendingBirths;
	
	private ConnectionEvent(ConnectionEventType type, Date eventTime, HistoryFlushType historyFlushType) {
		this.type = type;
		this.eventTime = eventTime;
		this.historyFlushType = historyFlushType;
		this.pushBirths = false;
		this.pushPendingBirths = false;
	}

	public ConnectionEventType getType() {
		return this.type;
	}
	
	/**
	 * Delegates to the type, so PENDING_CONNECTED also counts as connected, while DISCONNECT,
	 * PENDING_DISCONNECTED and ERROR do not.
	 */
	public boolean isConnected() {
		return this.type.isConnected();
	}
	
	public Date getEventTime() {
		return eventTime;
	}

	public HistoryFlushType getHistoryFlushType() {
		return historyFlushType;
	}

	public boolean isPushBirths() {
		return this.pushBirths;
	}
	
	public void setPushBirths(boolean pushBirths) {
		this.pushBirths = pushBirths;
	}
	
	public boolean isPushPendingBirths() {
		return pushPendingBirths;
	}

	public void setPushPendingBirths(boolean pushPendingBirths) {
		this.pushPendingBirths = pushPendingBirths;
	}
	
	/**
	 * Each factory passes its arguments through unchanged, so eventTime and historyFlushType may
	 * be null if the caller gives null.
	 */
	public static ConnectionEvent connectEvent(Date eventTime, HistoryFlushType historyFlushType) {
		return new ConnectionEvent(ConnectionEventType.CONNECT, eventTime, historyFlushType);
	}
	
	public static ConnectionEvent disconnectEvent(Date eventTime, HistoryFlushType historyFlushType) {
		return new ConnectionEvent(ConnectionEventType.DISCONNECT, eventTime, historyFlushType);
	}
	
	/**
	 * A pending event reports the target state through isConnected even though its status message
	 * is only "Pending".
	 */
	public static ConnectionEvent pendingConnectedEvent(Date eventTime, HistoryFlushType historyFlushType) {
		return new ConnectionEvent(ConnectionEventType.PENDING_CONNECTED, eventTime, historyFlushType);
	}
	
	public static ConnectionEvent pendingDisconnectedEvent(Date eventTime, HistoryFlushType historyFlushType) {
		return new ConnectionEvent(ConnectionEventType.PENDING_DISCONNECTED, eventTime, historyFlushType);
	}

	public static ConnectionEvent errorEvent(Date eventTime, HistoryFlushType historyFlushType) {
		return new ConnectionEvent(ConnectionEventType.ERROR, eventTime, historyFlushType);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConnectionEvent [type=");
		builder.append(type);
		builder.append(", eventTime=");
		builder.append(eventTime);
		builder.append(", historyFlushType=");
		builder.append(historyFlushType);
		builder.append(", pushBirths=");
		builder.append(pushBirths);
		builder.append(", pushPendingBirths=");
		builder.append(pushPendingBirths);
		builder.append("]");
		return builder.toString();
	}

}
