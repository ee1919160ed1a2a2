/*
 * Mutable settings for a history store: whether it is enabled, which HistoryStoreType to use, how
 * many messages it holds and its flush period. The constructor is private, so instances come only
 * from the nested builder's createConfig. Setters still allow changes after creation.
 */
package com.valsaria.ingest.sparkplug.history;

public class HistoryStoreConfig {
	
	private boolean enabled;
    private HistoryStoreType historyStoreType;
	private int messageCapacity;
	private long flushPeriod;
	
	private HistoryStoreConfig(boolean enabled, HistoryStoreType historyStoreType, int messageCapacity, long flushPeriod) {
		this.enabled = enabled;
		this.historyStoreType = historyStoreType;
		this.messageCapacity = messageCapacity;
		this.flushPeriod = flushPeriod;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public HistoryStoreType getHistoryStoreType() {
		return historyStoreType;
	}

	public void setHistoryStoreType(HistoryStoreType historyStoreType) {
		this.historyStoreType = historyStoreType;
	}

	public int getMessageCapacity() {
		return messageCapacity;
	}

	public void setMessageCapacity(int messageCapacity) {
		this.messageCapacity = messageCapacity;
	}

	public long getFlushPeriod() {
		return flushPeriod;
	}

	public void setFlushPeriod(long flushPeriod) {
		this.flushPeriod = flushPeriod;
	}

	/**
	 * Fields not set before createConfig keep Java defaults: disabled, null type, zero capacity
	 * and zero flush period. ArrayBlockingQueue rejects a capacity of zero, so an enabled
	 * in-memory store needs messageCapacity set above zero.
	 */
	public static class HistoryStoreConfigBuilder {
		private boolean enabled;
		private HistoryStoreType historyStoreType;
		private int messageCapacity;
		private long flushPeriod;

		public HistoryStoreConfigBuilder() {
		}

		public HistoryStoreConfigBuilder(boolean enabled, HistoryStoreType historyStoreType, int messageCapacity, long flushPeriod) {
			this.enabled = enabled;
			this.historyStoreType = historyStoreType;
			this.messageCapacity = messageCapacity;
			this.flushPeriod = flushPeriod;
		}
		
		public HistoryStoreConfigBuilder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public HistoryStoreConfigBuilder historyStoreType(HistoryStoreType historyStoreType) {
			this.historyStoreType = historyStoreType;
			return this;
		}

		public HistoryStoreConfigBuilder messageCapacity(int messageCapacity) {
			this.messageCapacity = messageCapacity;
			return this;
		}

		public HistoryStoreConfigBuilder flushPeriod(long flushPeriod) {
			this.flushPeriod = flushPeriod;
			return this;
		}

		/**
		 * Each call builds a new config from the builder's current values, so one builder can
		 * produce several configs.
		 */
		public HistoryStoreConfig createConfig() {
			return new HistoryStoreConfig(enabled, historyStoreType, messageCapacity, flushPeriod);
		}
	}

}
