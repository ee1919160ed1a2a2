package com.valsaria.mqtt.edge.history;

import com.valsaria.common.db.h2db.H2DbConnectionService;
import com.valsaria.common.db.h2db.H2DbServerManager;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.edge.history.model.SchemaConfig;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskBackedHistoryStore extends HistoryStore {

	private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());

	private final String moduleId;
	private final File dataDir;

	private final int queryTimeout;

	private String messageTableNamePrefix;

	private final String dbName;

	private final SchemaConfig schemaConfig;

	private final int tcpPort;

	private H2DbServerManager h2ServerManager;

	private H2DbConnectionService h2dbConnectionService;
	private DataSource dataSource;

	private Map<String, Set<String>> deviceMap;
	private Map<String, Set<String>> deviceRecordMap;
	private DiskBackedTableManager tableManager;

	/**
	 * Adds the device to its node's set, creating the set on first use. A device that is already
	 * registered is left as is.
	 */
	private void registerDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				if (!deviceMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
					deviceMap.put(edgeNodeDescriptor.getDescriptorString(), new HashSet<String>());
				}
				Set<String> devices = deviceMap.get(edgeNodeDescriptor.getDescriptorString());
				if (!devices.contains(deviceId)) {
					devices.add(deviceId);
				}
			}
		} catch (Exception e) {
			deviceMap.remove(edgeNodeDescriptor.getDescriptorString());
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Drops the whole node entry from deviceMap, then removes the device's tag folder, its metrics
	 * tables and its Sparkplug IDs, all under the store lock.
	 */
	private void unregisterDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				if (deviceMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
					deviceMap.remove(edgeNodeDescriptor.getDescriptorString());
				}

				String path = formTagPath(deviceId, getName(), edgeNodeDescriptor.toString());
				logger.debug("Removing device History Store folder with path: {}", path);
				getHistoryStoreCallback().removeMetric(path);

				deleteMetricsTables(edgeNodeDescriptor, deviceId);
				deleteSparkplugIds(edgeNodeDescriptor, deviceId);
			}
		} catch (Exception e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
	}

	private void registerRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				if (!deviceRecordMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
					deviceRecordMap.put(edgeNodeDescriptor.getDescriptorString(), new HashSet<String>());
				}
				Set<String> devices = deviceRecordMap.get(edgeNodeDescriptor.getDescriptorString());
				if (!devices.contains(deviceId)) {
					devices.add(deviceId);
				}
			}
		} catch (Exception e) {
			deviceMap.remove(edgeNodeDescriptor.getDescriptorString());
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Like unregisterDevice, but for record devices: it drops the node entry from deviceRecordMap
	 * and deletes records tables.
	 */
	private void unregisterRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				if (deviceRecordMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
					deviceRecordMap.remove(edgeNodeDescriptor.getDescriptorString());
				}

				String path = formTagPath(deviceId, getName(), edgeNodeDescriptor.toString());
				logger.debug("Removing 'Record' device History Store folder with path: {}", path);
				getHistoryStoreCallback().removeMetric(path);

				deleteRecordsTables(edgeNodeDescriptor, deviceId);
				deleteSparkplugIds(edgeNodeDescriptor, deviceId);
			}
		} catch (Exception e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Returns the result of addPartition, or null when there is no data source or the partition
	 * insert fails. Table creation errors are rethrown, but a partition failure only triggers a
	 * reset.
	 */
	private String setupMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Date timestamp)
			throws CirrusException {
		synchronized (getLock()) {
			final String prefix = (deviceId == null) ? "NODE_METRICS_" : "DEVICE_METRICS_";
			final String partitionTableName = getStampedTableName(prefix, edgeNodeDescriptor, deviceId, timestamp);

			try {
				// The trailing "%" turns the prefix into a LIKE pattern, so counts are refreshed
				// for every stamped table of this node or device.
				final String tableNamePrefix = getTableNamePrefix(prefix, edgeNodeDescriptor, deviceId);
				tableManager.updateExistingTableCounts(StringUtils.join(new String[]{tableNamePrefix, "%"}));
				logger.debug("Creating {} database table", partitionTableName);
				tableManager.createH2dbTable(partitionTableName, GetMetricsTableSchema(schemaConfig.getDbFieldMetricSize()));
				logger.debug("Resetting auto-increment for {} database table", partitionTableName);
				// Starts the new table's auto-increment at 0.
				resetAutoincrement(partitionTableName, 0);
			} catch (Exception e) {
				logger.error("Failed to create the table: {}", partitionTableName, e);
				throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
			}

			// The Sparkplug ID row is written even if the partition insert below fails.
			setupSparkplugIdRow(edgeNodeDescriptor, deviceId, null, false);

			if (dataSource != null) {
				try {
					return tableManager.addPartition(partitionTableName, getPartitionPeriod(),
							edgeNodeDescriptor, deviceId);
				} catch (CirrusException e) {
					if (isEnabled()) {
						logger.error("Failed to insert into Partitions table", e);
						resetH2DbService();
					} else {
						logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
					}
				}
			} else {
				logger.error("Failed to setup metrics table for '{}' in the '{}' history store",
						edgeNodeDescriptor + (deviceId == null ? "" : ("/" + deviceId)), getName());
			}

			return null;
		}
	}

	private void deleteMetricsTables(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				// Only "DEVICE_METRICS_" tables are matched, so node-level metrics tables are not
				// removed here.
				List<String> tableNames = tableManager.getExistingTableNames(
						"DEVICE_METRICS_", edgeNodeDescriptor, deviceId);
				for (String tableName : tableNames) {
					try {
						logger.debug("Deleting Metrics table: {}", tableName);
						// The partition row goes before the table, whereas records deletion drops
						// the table first. On failure while enabled the service is reset and the
						// loop moves to the next table; while disabled the loop stops.
						tableManager.deletePartition(tableName);
						tableManager.deleteH2dbTable(tableName);
					} catch (CirrusException e) {
						if (isEnabled()) {
							logger.error("Failed to delete the Metrics table: {}", tableName);
							resetH2DbService();
						} else {
							logger.debug("Not Enabled - not attempting to recover DB connection", e);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to delete the metrics table for '{}/{}'",
					edgeNodeDescriptor.getDescriptorString(), deviceId, e);
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Unlike the metrics version, creation errors are only logged, so the code goes on to register
	 * a partition for a table that may not exist.
	 */
	private String setupRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Date timestamp) {
		synchronized (getLock()) {
			final String prefix = (deviceId == null) ? "NODE_RECORDS_" : "DEVICE_RECORDS_";
			final String partitionTableName = getStampedTableName(prefix, edgeNodeDescriptor, deviceId, timestamp);

			try {
				final String tableNamePrefix = getTableNamePrefix(prefix, edgeNodeDescriptor, deviceId);
				tableManager.updateExistingTableCounts(StringUtils.join(new String[]{tableNamePrefix, "%"}));
				logger.debug("Creating {} database table", partitionTableName);
				tableManager.createH2dbTable(partitionTableName, GetRecordsTableSchema(schemaConfig.getDbFieldMetricSize()));
				logger.debug("Resetting auto-increment for {} database table", partitionTableName);
				resetAutoincrement(partitionTableName, 0);
			} catch (Exception e) {
				logger.error("Failed to create the table: {}", partitionTableName, e);
			}

			setupSparkplugIdRow(edgeNodeDescriptor, deviceId, null, false);

			if (dataSource != null) {
				try {
					return tableManager.addPartition(partitionTableName, getPartitionPeriod(),
							edgeNodeDescriptor, deviceId);
				} catch (CirrusException e) {
					if (isEnabled()) {
						logger.error("Failed to insert into Partitions table", e);
						resetH2DbService();
					} else {
						logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
					}
				}
			} else {
				logger.error("Failed to setup records table for '{}' in the '{}' history store",
						edgeNodeDescriptor + (deviceId == null ? "" : ("/" + deviceId)), getName());
			}

			return null;
		}
	}

	private void deleteRecordsTables(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				List<String> tableNames = tableManager.getExistingTableNames(
						"DEVICE_RECORDS_", edgeNodeDescriptor, deviceId);
				for (String tableName : tableNames) {
					try {
						logger.debug("Deleting Records table: {}", tableName);
						// The order is the reverse of metrics deletion: the table goes first, then
						// its partition row.
						tableManager.deleteH2dbTable(tableName);
						tableManager.deletePartition(tableName);
					} catch (CirrusException e) {
						if (isEnabled()) {
							logger.error("Failed to delete the Records table: {}", tableName);
							resetH2DbService();
						} else {
							logger.debug("Not Enabled - not attempting to recover DB connection", e);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to delete the records table for '{}/{}'",
					edgeNodeDescriptor.getDescriptorString(), deviceId, e);
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Creation errors propagate to the caller, but a failed partition insert falls through and
	 * still returns the table name.
	 */
	private String setupMessagesTable(Date timestamp) throws Exception {
		synchronized (getLock()) {
			final String tableName = getMessageTableName(timestamp);

			logger.debug("Creating {} database table", tableName);
			tableManager.createH2dbTable(tableName, GetMessagesTableSchema(schemaConfig.getDbFieldMessageSize()));
			logger.debug("Resetting auto-increment for {} database table", tableName);
			resetAutoincrement(tableName, 0);

			// Builds the same name as getMessageTableName, but by plain concatenation.
			final String partitionTableName = messageTableNamePrefix + getTableDateFormat().format(timestamp.getTime());
			try {
				// On success the table manager's return value is used instead of tableName.
				return tableManager.addPartition(partitionTableName, getPartitionPeriod());
			} catch (CirrusException e) {
				if (isEnabled()) {
					logger.error("Failed to insert into Partitions table", e);
					resetH2DbService();
				} else {
					logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
				}
			}

			return tableName;
		}
	}

	private String getMessageTableName(Date timestamp) {
		return StringUtils.join(new String[]{messageTableNamePrefix, getTableDateFormat().format(timestamp.getTime())});
	}

	/**
	 * The delete runs as a single-statement batch and is then committed explicitly. With no data
	 * source it only logs and does not throw.
	 */
	private void deleteSparkplugIds(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		synchronized (getLock()) {
			if (dataSource != null) {
				try (Connection h2dbConnection = dataSource.getConnection();
					 Statement statement = h2dbConnection.createStatement()) {
					statement.setQueryTimeout(queryTimeout);

					String sql = DiskBackedHistoryUtils.formSqlSparkplugIdDeleteStatement(edgeNodeDescriptor, deviceId);
					logger.debug("Deleting ID from {} table, edgeNodeId={}{}, sql={}",
							"SPARKPLUG_IDS", edgeNodeDescriptor.getDescriptorString(),
							(deviceId == null) ? "" : (", deviceId=" + deviceId), sql);
					statement.addBatch(sql);
					statement.executeBatch();
					h2dbConnection.commit();
					logger.trace("Finished deleting ID from the '{}' table for edgeNodeId={}{}", "SPARKPLUG_IDS",
							edgeNodeDescriptor, (deviceId == null) ? "" : (" and deviceId=" + deviceId));

				} catch (Exception e) {
					logger.error("Failed to delete ID from the '{}' table for edgeNodeId={}{}",
							"SPARKPLUG_IDS", edgeNodeDescriptor, (deviceId == null) ? "" : (" and deviceId=" + deviceId), e);
					throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
				}
			} else {
				logger.error("Failed to delete Sparkplug IDs for '{}' in the '{}' history store",
						edgeNodeDescriptor + (deviceId == null ? "" : ("/" + deviceId)), getName());
			}
		}
	}

	/**
	 * Runs only while enabled, so shutdown never restarts the server. It stops first so the old
	 * data source is closed and the fields are cleared before new ones are obtained.
	 */
	private void resetH2DbService() {
		synchronized (getLock()) {
			if (isEnabled()) {
				logger.info("Attempting to reinitialize the Disk Backed History Store for {}", getName());
				stopH2DbService();
				startH2DbService();
			}
		}
	}

	/**
	 * Failures are only logged, so after a failed start dataSource may be left null and later
	 * calls take their "no data source" branches.
	 */
	private void startH2DbService() {
		synchronized (getLock()) {
			try {
				// Start the embedded database server if it's not already started
				logger.info("Starting H2 database server if needed");
				h2ServerManager = H2DbServerManager.getInstance();
				h2ServerManager.start(tcpPort, getName());

				// Create the service object
				logger.info("Starting H2 database service");
				h2dbConnectionService = H2DbConnectionService.getInstance(dbName, moduleId, dataDir);
				h2dbConnectionService.start(tcpPort);

				// Create the embedded database connection
				dataSource = h2dbConnectionService.obtainDataSource(tcpPort);
				// The query timeout also serves as the login timeout for new connections.
				dataSource.setLoginTimeout(queryTimeout);
				// The table manager gets the new data source here; after a reset it would
				// otherwise keep using the closed one.
				tableManager.setDataSource(dataSource);
			} catch (Exception e) {
				logger.error("Failed to enable the {} history store", getName(), e);
			}
		}
	}

	/**
	 * The finally block always clears all three references, even when closing fails, so the next
	 * start builds them fresh.
	 */
	private void stopH2DbService() {
		synchronized (getLock()) {
			try {
				if (h2dbConnectionService != null) {
					if (dataSource != null) {
						h2dbConnectionService.close(dataSource);
					}
				}

				if (h2ServerManager != null) {
					logger.info("stopping h2Server");
					h2ServerManager.stop(tcpPort, getName());
				}
			} catch (Exception e) {
				logger.error("Failed to disable the {} history store", getName(), e);
			} finally {
				dataSource = null;
				h2dbConnectionService = null;
				h2ServerManager = null;
			}
		}
	}

	private String getHistoryStoreDebugInfo() {
		final StringBuilder historyStoreInfo = new StringBuilder()
				.append("Getting History Store debug info...\n")
				.append(getHistoryStoreTablesDebugInfo())
				.append("\n\n")
				.append(getSparkplugIds());

		return historyStoreInfo.toString();
	}

	private String getHistoryStoreTablesDebugInfo() {
		final long startTime = System.nanoTime();
		final StringBuilder builder = new StringBuilder().append("History Store Tables:\n");
		builder.append(getHistoryStoreTables());
		// Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns gives 2 ms.
		logger.debug("Finished getting History Store table information in {}ms",
				(System.nanoTime() - startTime) / 1000000);

		return builder.toString();
	}

	/**
	 * Reads partitions without taking the store lock, and returns an empty list, not null, when
	 * there is no data source.
	 */
	public List<String> getDataTableNamesBefore(long periodIndex) {
		logger.debug("Looking for table names older than index={}", periodIndex);
		final List<String> tableList = new ArrayList<>();
		if (dataSource != null) {
			final List<DiskBackedHistoryPartition> partitions = tableManager.getAllPartitions();
			for (DiskBackedHistoryPartition partition : partitions) {
				final String tableName = partition.getName();
				final long existingIndex = partition.getPeriodIndex();
				// Strictly older: a partition whose index equals periodIndex is kept out of the
				// list.
				if (existingIndex < periodIndex) {
					logger.debug("Adding table '{}' to the list of tables older than periodIndex={}",
							tableName, periodIndex);
					tableList.add(tableName);
				}
			}
		} else {
			logger.error("Failed to get the existing table names from the '{}' history store before periodIndex={}",
					getName(), periodIndex);
		}

		return tableList;
	}

	public Map<Long, List<String>> getDataTables() {
		final Map<Long, List<String>> tableMap = new HashMap<>();
		// Up to three passes: a CirrusException while reading partitions resets the H2 service and
		// retries, and a pass that finishes breaks out. With no data source it returns at once
		// with whatever was gathered.
		for (int i = 0; i < 3; i++) {
			if (dataSource != null) {
				try {
					final List<DiskBackedHistoryPartition> partitions = tableManager.getAllPartitions();
					for (DiskBackedHistoryPartition partition : partitions) {
						final String tableName = partition.getName();
						// Tables whose entry count is 0 are dropped on the spot (partition row
						// first, then the table), so only non-empty tables reach the map. A table
						// deleted in a failed pass is gone by the next pass.
						int numMessagesRemaining = getNumberOfEntriesInternal(tableName, -1);
						if (numMessagesRemaining == 0) {
							logger.debug("Table {} is empty - deleting it", tableName);
							tableManager.deletePartition(tableName);
							tableManager.deleteH2dbTable(tableName);
						} else {
							final long periodIndex = partition.getPeriodIndex();
							logger.debug("Adding table '{}' (periodIndex={}) to the list of tables", tableName, periodIndex);
							// Tables are grouped by period index, so several devices' tables for
							// one period share one list.
							tableMap.computeIfAbsent(periodIndex, k -> new ArrayList<>());
							tableMap.get(periodIndex).add(tableName);
						}
					}
					break;
				} catch (CirrusException e) {
					if (isEnabled()) {
						logger.error("Failed to get tables", e);
						resetH2DbService();
					} else {
						logger.debug("Not Enabled - not attempting to recover DB connection", e);
					}
				}
			} else {
				logger.error("Failed to get the existing table names from the '{}' history store", getName());
				return tableMap;
			}
		}

		return tableMap;
	}

	/**
	 * Returns each table name on its own line. Query errors are logged, and an empty or partial
	 * string is returned.
	 */
	private String getHistoryStoreTables() {
		synchronized (getLock()) {
			final StringBuilder builder = new StringBuilder();
			final String sql = "SHOW TABLES;";
			logger.debug("Getting History Store table information, sql={}", sql);

			if (dataSource != null) {
				try (Connection h2dbConnection = dataSource.getConnection();
					 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
					statement.setQueryTimeout(queryTimeout);

					try (ResultSet resultSet = statement.executeQuery()) {
						while (resultSet.next()) {
							builder.append(resultSet.getString(1)).append("\n");
						}
					} catch (Exception e) {
						logger.error("SQL query to get History Store table information has failed after setting the queryTimeout={}, sql={}",
								queryTimeout, sql, e);
					}
				} catch (Exception e) {
					logger.error("SQL query to get History Store table information has failed, sql={}", sql, e);
				}
			} else {
				logger.error("Failed to get the history store tables from the '{}' history store", getName());
			}

			return builder.toString();
		}
	}

	/**
	 * Lists one EDGENODEID/DEVICEID pair per line, tab-separated. With no data source only the
	 * header is returned.
	 */
	private String getSparkplugIds() {
		synchronized (getLock()) {
			final String sql = DiskBackedHistoryUtils.formSqlGetSparkplugIds();
			final long startTime = System.nanoTime();
			logger.debug("Getting History Store Sparkplug ID information, sql={}", sql);

			final StringBuilder builder = new StringBuilder().append("History Store Sparkplug IDs:\n");

			if (dataSource != null) {
				try (Connection h2dbConnection = dataSource.getConnection();
					 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
					statement.setQueryTimeout(queryTimeout);

					try (ResultSet resultSet = statement.executeQuery()) {
						while (resultSet.next()) {
							builder.append(resultSet.getString("EDGENODEID")).append("\t")
									.append(resultSet.getString("DEVICEID")).append("\n");
						}
					} catch (Exception e) {
						logger.warn("SQL query to get History Store Sparkplug ID information has failed after setting the queryTimeout={}, sql={}",
								queryTimeout, sql, e);
					}
				} catch (Exception e) {
					logger.warn("SQL query to get History Store Sparkplug ID information has failed, sql={}", sql, e);
				}
			} else {
				logger.error("Failed to get the Sparkplug IDs from the '{}' history store", getName());
				return builder.toString();
			}

			logger.debug("Finished getting Sparkplug IDs in {}ms",
					(System.nanoTime() - startTime) / 1000000);
			return builder.toString();
		}
	}

	private class StoredValue {
		private Long timestamp;
		private String jsonValue;

		public StoredValue(Long timestamp, String jsonValue) {
			this.timestamp = timestamp;
			this.jsonValue = jsonValue;
		}

		public Long getTimestamp() {
			return timestamp;
		}

		public String getJsonValue() {
			return jsonValue;
		}
	}

	/**
	 * Returns true at the first message table that has at least one entry (the count is limited to
	 * 1). A disabled store, a null table list and any exception all give false.
	 */
	@Override
	public boolean hasMessageHistory() {
		try {
			if (!isEnabled()) {
				logger.debug("Disk-backed history store is disabled");
				return false;
			}
			synchronized (getLock()) {
				List<String> existingTableNames = tableManager.getExistingMessageTableNames();
				if (existingTableNames != null) {
					logger.debug("Message history number of tables: {}", existingTableNames.size());
					for (String tableName : existingTableNames) {
						if (getNumberOfEntriesInternal(tableName, 1) > 0) {
							logger.debug("Disk-backed history store {} has message history", tableName);
							return true;
						} else {
							logger.debug("No history in {}", tableName);
						}
					}
				}
			}
			return false;
		} catch (Exception e) {
			logger.error("Failed to see if there is message history", e);
			return false;
		}
	}
}
