/*
 * Carries every setting needed to create a transmission history store as one immutable value. Both
 * constructors copy their arguments into final fields, and the getters only read them back. Two
 * settings are normalized on the way in: the size limit goes from megabytes to bytes and the age
 * limit from minutes to milliseconds, so consumers must not rescale them. The deprecated
 * constructor also records a caller-chosen id, while the current one fixes it at -1. toString
 * builds a bracketed one-line summary for logs.
 */
package com.valsaria.mqtt.edge.history.model;

import com.valsaria.mqtt.edge.history.HistoryStoreType;

import java.io.File;

/**
 * Provides the details required to create a new Transmission History store.
 */
public class HistoryStoreContext {
	private final String moduleId;
	private final File dataDir;
	private final boolean requiresMessageTable;
	/**
	 * Only the deprecated constructor sets a real value here; the current constructor stores -1,
	 * so -1 means no id was given.
	 */
	@Deprecated(since = "Ignition 8.3")
	private final long id;
	private final String subId;
	private final boolean enabledInConfig;
	private final HistoryStoreType historyStoreType;
	private final int tcpPort;
	private final String name;
	private final PartitionPeriod partitionPeriod;
	/**
	 * In bytes, not megabytes: the constructor multiplies its megabyte argument by 1024 twice.
	 */
	private final long historyMaxSizeBytes;
	private final int trimmerTaskPeriodMultiplier;
	/**
	 * In milliseconds, derived from the minutes argument at construction.
	 */
	private final long historyMaxAgeMillis;
	private final int queryTimeout;
	private final int flushQuantity;
	private final long flushPeriod;
	private final boolean rollingHistoryEnabled;
	private final long rollingHistoryPruneInterval;
	private final int rollingHistoryMaxAge;
	private final int rollingHistoryPruneQuantity;
	private final SchemaConfig schemaConfig;

	/**
	 * Preferred constructor; it leaves id at -1. Arguments are stored as given except for the two
	 * unit conversions below, and nothing is range- or null-checked, so a null name or a negative
	 * limit passes through unchanged.
	 */
	public HistoryStoreContext(String moduleId, File dataDir, boolean requiresMessageTable, String subId,
			boolean enabledInConfig, HistoryStoreType historyStoreType, int tcpPort, String name,
			PartitionPeriod partitionPeriod, long historyMaxSizeMegabytes, int trimmerTaskPeriodMultiplier,
			long historyMaxAgeMinutes, int queryTimeout, int flushQuantity, long flushPeriod,
			boolean rollingHistoryEnabled, long rollingHistoryPruneInterval, int rollingHistoryMaxAge,
			int rollingHistoryPruneQuantity, SchemaConfig schemaConfig) {
		this.moduleId = moduleId;
		this.dataDir = dataDir;
		this.requiresMessageTable = requiresMessageTable;
		this.id = -1;
		this.subId = subId;
		this.enabledInConfig = enabledInConfig;
		this.historyStoreType = historyStoreType;
		this.tcpPort = tcpPort;
		this.name = name;
		this.partitionPeriod = partitionPeriod;
		// Long arithmetic: 100 MB becomes 100 * 1024 * 1024 = 104,857,600 bytes. The parameter is
		// already a long, so there is no int overflow; only inputs above roughly 8.8 trillion
		// megabytes would overflow a long.
		this.historyMaxSizeBytes = Long.valueOf(historyMaxSizeMegabytes) * 1024l * 1024l;
		this.trimmerTaskPeriodMultiplier = trimmerTaskPeriodMultiplier;
		// Minutes to milliseconds: 60 minutes becomes 60 * 60000 = 3,600,000 ms, and zero stays
		// zero.
		this.historyMaxAgeMillis = Long.valueOf(historyMaxAgeMinutes) * 60000l;
		this.queryTimeout = queryTimeout;
		this.flushQuantity = flushQuantity;
		this.flushPeriod = flushPeriod;
		this.rollingHistoryEnabled = rollingHistoryEnabled;
		this.rollingHistoryPruneInterval = rollingHistoryPruneInterval;
		this.rollingHistoryMaxAge = rollingHistoryMaxAge;
		this.rollingHistoryPruneQuantity = rollingHistoryPruneQuantity;
		this.schemaConfig = schemaConfig;
	}

	/**
	 * Same as the constructor above except that it keeps the supplied id instead of -1; when
	 * fields are added, both constructors must be kept in step.
	 */
	@Deprecated(since = "Ignition 8.3")
	public HistoryStoreContext(String moduleId, File dataDir, boolean requiresMessageTable, long id, String subId,
			boolean enabledInConfig, HistoryStoreType historyStoreType, int tcpPort, String name,
			PartitionPeriod partitionPeriod, long historyMaxSizeMegabytes, int trimmerTaskPeriodMultiplier,
			long historyMaxAgeMinutes, int queryTimeout, int flushQuantity, long flushPeriod,
			boolean rollingHistoryEnabled, long rollingHistoryPruneInterval, int rollingHistoryMaxAge,
			int rollingHistoryPruneQuantity, SchemaConfig schemaConfig) {
		this.moduleId = moduleId;
		this.dataDir = dataDir;
		this.requiresMessageTable = requiresMessageTable;
		this.id = id;
		this.subId = subId;
		this.enabledInConfig = enabledInConfig;
		this.historyStoreType = historyStoreType;
		this.tcpPort = tcpPort;
		this.name = name;
		this.partitionPeriod = partitionPeriod;
		this.historyMaxSizeBytes = Long.valueOf(historyMaxSizeMegabytes) * 1024l * 1024l;
		this.trimmerTaskPeriodMultiplier = trimmerTaskPeriodMultiplier;
		this.historyMaxAgeMillis = Long.valueOf(historyMaxAgeMinutes) * 60000l;
		this.queryTimeout = queryTimeout;
		this.flushQuantity = flushQuantity;
		this.flushPeriod = flushPeriod;
		this.rollingHistoryEnabled = rollingHistoryEnabled;
		this.rollingHistoryPruneInterval = rollingHistoryPruneInterval;
		this.rollingHistoryMaxAge = rollingHistoryMaxAge;
		this.rollingHistoryPruneQuantity = rollingHistoryPruneQuantity;
		this.schemaConfig = schemaConfig;
	}

	public String getModuleId() {
		return moduleId;
	}

	public File getDataDir() {
		return dataDir;
	}

	public boolean requiresMessageTable() {
		return requiresMessageTable;
	}

	/**
	 * Returns -1 unless the deprecated constructor supplied an id.
	 */
	public long getId() {
		return id;
	}

	public String getSubId() {
		return subId;
	}

	public boolean isEnabledInConfig() {
		return enabledInConfig;
	}

	/**
	 * Returns the historyStoreType field; the getter's name differs from the field's.
	 */
	public HistoryStoreType getTransmissionHistoryStoreType() {
		return historyStoreType;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public String getName() {
		return name;
	}

	public PartitionPeriod getPartitionPeriod() {
		return partitionPeriod;
	}

	/**
	 * Already in bytes; see the conversion in the constructors.
	 */
	public long getHistoryMaxSizeBytes() {
		return historyMaxSizeBytes;
	}

	public int getTrimmerTaskPeriodMultiplier() {
		return trimmerTaskPeriodMultiplier;
	}

	/**
	 * Already in milliseconds; see the conversion in the constructors.
	 */
	public long getHistoryMaxAgeMillis() {
		return historyMaxAgeMillis;
	}

	public int getQueryTimeout() {
		return queryTimeout;
	}

	public int getFlushQuantity() {
		return flushQuantity;
	}

	public long getFlushPeriod() {
		return flushPeriod;
	}

	public boolean isRollingHistoryEnabled() {
		return rollingHistoryEnabled;
	}

	public long getRollingHistoryPruneInterval() {
		return rollingHistoryPruneInterval;
	}

	public int getRollingHistoryMaxAge() {
		return rollingHistoryMaxAge;
	}

	public int getRollingHistoryPruneQuantity() {
		return rollingHistoryPruneQuantity;
	}

	public SchemaConfig getSchemaConfig() {
		return schemaConfig;
	}

	/**
	 * Prints the converted byte and millisecond values, not the megabyte and minute arguments the
	 * constructor received.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HistoryStoreContext [moduleId=");
		builder.append(moduleId);
		builder.append(", dataDir=");
		builder.append(dataDir);
		builder.append(", requiresMessageTable=");
		builder.append(requiresMessageTable);
		builder.append(", id=");
		builder.append(id);
		builder.append(", subId=");
		builder.append(subId);
		builder.append(", enabledInConfig=");
		builder.append(enabledInConfig);
		builder.append(", historyStoreType=");
		builder.append(historyStoreType);
		builder.append(", name=");
		builder.append(name);
		builder.append(", partitionPeriod=");
		builder.append(partitionPeriod);
		builder.append(", historyMaxSizeBytes=");
		builder.append(historyMaxSizeBytes);
		builder.append(", trimmerTaskPeriodMultiplier=");
		builder.append(trimmerTaskPeriodMultiplier);
		builder.append(", historyMaxAgeMillis=");
		builder.append(historyMaxAgeMillis);
		builder.append(", queryTimeout=");
		builder.append(queryTimeout);
		builder.append(", flushQuantity=");
		builder.append(flushQuantity);
		builder.append(", flushPeriod=");
		builder.append(flushPeriod);
		builder.append(", rollingHistoryEnabled=");
		builder.append(rollingHistoryEnabled);
		builder.append(", rollingHistoryPruneInterval=");
		builder.append(rollingHistoryPruneInterval);
		builder.append(", rollingHistoryMaxAge=");
		builder.append(rollingHistoryMaxAge);
		builder.append(", rollingHistoryPruneQuantity=");
		builder.append(rollingHistoryPruneQuantity);
		builder.append(", schemaConfig=");
		builder.append(schemaConfig);
		builder.append("]");
		return builder.toString();
	}
}
