package com.valsaria.mqtt.edge.history;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.util.exception.CirrusException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link DiskBackedHistoryStore} class defines a programmatic interface for manipulating an H2DB instance to store
 * Sparkplug data on disk.
 */
public class DiskBackedHistoryStore extends HistoryStore {

    // Logger
    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());

    private Map<EdgeNodeDescriptor, Map<Long, String>> edgeNodeAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>> edgeNodeDeviceAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<String, Alias<Long>>> edgeNodeMetricToAliasMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, Alias<Long>>>> edgeNodeDeviceMetricToAliasMaps;

    private final int queryTimeout;

    private DataSource dataSource;

    // Handler for H2DB table management
    private DiskBackedTableManager tableManager;

    /**
     * Pairs a row's timestamp with its JSON text for executePreparedStatement, which binds them as
     * the first and second parameters, in that order.
     */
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

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                            //
    //                                  Private Methods                                           //
    //                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void insertIntoMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, String tableName) {

        // All access to the H2DB data source runs under the store lock, so each insert, drain or
        // delete is serialised against the others.
        synchronized (getLock()) {
            logger.debug("About to insert {} metrics into the metrics table for edgeNodeId={}{}", metrics.size(), edgeNodeDescriptor,
                    (deviceId == null? "" : " and deviceId=" + deviceId));

            // A null data source means the store is not connected, so the batch is dropped with an
            // error log and nothing is written.
            if (dataSource == null) {
                logger.error("Failed to insert metrics for '{}' in the '{}' history store",
                        edgeNodeDescriptor + (deviceId != null ? "/" + deviceId : ""), getName());
                return;
            }

            Map<Long, String> metricMap = null;

            // Get the Alias to Metric map if we are using aliases
            if (isUseAliases()) {
                // A null deviceId means the metrics belong to the edge node itself. Otherwise the
                // alias map is looked up by a DeviceDescriptor built from the node and the device
                // id.
                if (deviceId == null) {
                    if (edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor) != null) {
                        logger.trace("Fetching alias to metric map for {}", edgeNodeDescriptor);
                        metricMap = edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor);
                    } else {
                        logger.warn("No metric to alias map for {}", edgeNodeDescriptor);
                    }
                } else if (edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor) != null
                        && edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) != null) {
                    logger.trace("Fetching alias to metric map for {}/{}", edgeNodeDescriptor, deviceId);
                    metricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                } else {
                    logger.warn("No metric to alias map for {}/{}", edgeNodeDescriptor, deviceId);
                }
            }

            // The connection and statement are closed by try-with-resources. The batch is
            // committed explicitly after it runs.
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                for (int i = 0; i < metrics.size(); i++) {
                    Metric metric = metrics.get(i);
                    // With aliases on, each metric is renamed from its alias and marked historical
                    // before it is stored. If no alias map was found, metricMap is still null when
                    // it reaches getMetricName.
                    if (isUseAliases()) {
                        // Resolve the metric name from its alias before storing it
                        String metricName = getMetricName(metric, metricMap);
                        logger.trace("Setting the metricName to {} for alias={}", metric.getName(), metric.getAlias());
                        // This changes the caller's Metric objects, not copies of them.
                        metric.setName(metricName);
                        metric.setHistorical(true);
                    }
                    String sql = DiskBackedHistoryUtils.formSqlMetricsInsertStatement(tableName, edgeNodeDescriptor, deviceId, metric);

                    logger.trace("Inserting metric into {} table, edgeNodeId={}{}, sql={}",
                            tableName, edgeNodeDescriptor.getDescriptorString(), (deviceId == null? "" : ", deviceId=" + deviceId), sql);

                    // One SQL string per metric is added to a single batch. The whole list is
                    // executed and committed together.
                    statement.addBatch(sql);
                }

                statement.executeBatch();

                h2dbConnection.commit();

                logger.debug("Finished inserting {} metrics into the metrics table for edgeNodeId={}{}", metrics.size(), edgeNodeDescriptor,
                        (deviceId == null? "" : " and deviceId=" + deviceId));
            } catch (Exception e) {
                // Failures reset the H2DB service only while the store is enabled. During shutdown
                // they are only logged, so no reconnection is attempted.
                if (isEnabled()) {
                    logger.error("Failed to insert into metrics {} table", tableName, e);
                    // Reset the H2DB service
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Convenience overload for edge node records. Passing a null deviceId selects the
     * NODE_RECORDS_ table family.
     */
    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date date) {
        insertIntoRecordsTable(edgeNodeDescriptor, null, metrics, date);
    }

    /**
     * Adds records to the oldest existing NODE_RECORDS_ table rather than a date-stamped one. If
     * none exists, a table is set up for the given date first.
     */
    private void replenishIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {
        synchronized (getLock()) {
            String tableName = tableManager.getOldestTableName("NODE_RECORDS_", edgeNodeDescriptor, deviceId);
            if (tableName == null) {
                try {
                    // This H2DB internal table hasn't been created - try setting it up before we insert into it
                    tableName = setupRecordsTable(edgeNodeDescriptor, deviceId, date);
                } catch (Exception e) {
                    // If setup fails, tableName can still be null here, and the insert below is
                    // attempted anyway.
                    logger.error("Failed to set up the records table for {}{}", edgeNodeDescriptor, (deviceId == null ? "" : "/" + deviceId));
                }
            }
            insertIntoRecordsTable(edgeNodeDescriptor, deviceId, metrics, tableName, date);
        }
    }

    /**
     * Builds the table name from the record type and the date, so each date stamp gets its own
     * table. The table is created the first time it is needed.
     */
    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {

        try {
            synchronized (getLock()) {
                // Node records go to NODE_RECORDS_ tables and device records to DEVICE_RECORDS_
                // tables, chosen by whether deviceId is null.
                String tableName = getStampedTableName((deviceId == null ? "NODE_RECORDS_" : "DEVICE_RECORDS_"), edgeNodeDescriptor, deviceId, date);
                if (tableManager.getExistingTableNames(tableName).size() == 0) {
                    logger.debug("Table {} doesn't exist: {} - Creating it", tableName);
                    setupRecordsTable(edgeNodeDescriptor, deviceId, date);
                }
                insertIntoRecordsTable(edgeNodeDescriptor, deviceId, metrics, tableName, date);
            }
        } catch (Exception e) {
            logger.error("Failed to insert into metrics table", e);
        }
    }

    /**
     * All metrics are written with a single insert statement into the named table.
     */
    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, String tableName, Date date) {
        synchronized (getLock()) {
            logger.debug("About to insert {} records into the records table for edgeNodeId={}{}", metrics.size(), edgeNodeDescriptor,
                    (deviceId == null ? "" : " and deviceId=" + deviceId));

            if (dataSource == null) {
                logger.error("Failed to insert records for '{}' in the '{}' history store",
                        edgeNodeDescriptor + (deviceId != null ? "/" + deviceId : ""), getName());
                return;
            }

            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                String sql = DiskBackedHistoryUtils.formSqlRecordInsertStatement(tableName, edgeNodeDescriptor, deviceId, metrics);

                logger.trace("Inserting metrics into {} table, edgeNodeId={}{}, sql={}",
                        tableName, edgeNodeDescriptor.getDescriptorString(), (deviceId == null ? "" : ", deviceId=" + deviceId), sql);

                // Unlike the metrics insert, this path does not commit explicitly.
                statement.execute(sql);

                logger.debug("Finished inserting {} records into the records table for edgeNodeId={}{}", metrics.size(), edgeNodeDescriptor,
                        (deviceId == null ? "" : " and deviceId=" + deviceId));
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to insert into records {} table", tableName, e);
                    // Reset the H2DB service
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Runs one batch of the prepared statement, with one (timestamp, JSON value) row per entry in
     * values. An empty list runs an empty batch.
     */
    private void executePreparedStatement(String tableName, String preparedStatement, List<StoredValue> values) {
        synchronized (getLock()) {
            if (dataSource == null) {
                logger.error("Failed to execute prepared statement '{}' in table '{}' in the '{}' history store",
                        preparedStatement, tableName, getName());
                return;
            }

            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(preparedStatement)) {
                statement.setQueryTimeout(queryTimeout);

                for (StoredValue storedValue : values) {
                    statement.setLong(1, storedValue.getTimestamp());
                    statement.setString(2, storedValue.getJsonValue());
                    statement.addBatch();
                }

                statement.executeBatch();

                h2dbConnection.commit();

            } catch (Exception e) {
                if (isEnabled()) {
                    String tableNotFoundMessage = "Table " + tableName + " not found";
                    // A "table not found" error is treated as expected here. It is logged at debug
                    // level and does not reset the service.
                    if ((e.getMessage() != null) && (e.getMessage().contains(tableNotFoundMessage))) {
                        logger.debug("Table Not Found in executePreparedStatement: {}", e.getMessage());
                    } else {
                        logger.error("Failed to execute prepared statement: {}", preparedStatement, e);
                        // Reset the H2DB service
                        resetH2DbService();
                    }
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Runs a single SQL string as a one-item batch and commits it. This is used for the DELETE
     * statements built in removeEntriesFromH2dbTable.
     */
    private void executeStatement(String sqlStatement) {
        synchronized (getLock()) {
            if (dataSource == null) {
                logger.error("Failed to execute sql statement '{}' in the '{}' history store", sqlStatement, getName());
                return;
            }

            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                statement.addBatch(sqlStatement);
                int[] result = statement.executeBatch();
                logger.debug("Executed '{}' with result = {}", sqlStatement, result);
                h2dbConnection.commit();
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to execute statement: {}", sqlStatement, e);
                    // Reset the H2DB service
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Resets the auto-increment only when the caller reports the table is empty. Any positive
     * count returns at once and leaves the ids alone.
     */
    private void resetAutoincrement(String tableName, int numOfEntriesInternal) {
        synchronized (getLock()) {
            if (numOfEntriesInternal > 0) {
                return;
            }

            if (dataSource == null) {
                logger.error("Failed to reset auto-increment for {} in the '{}' history store", tableName, getName());
                return;
            }

            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                String sql = DiskBackedHistoryUtils.formSqlResetAutoincrement(tableName);

                logger.debug("Resetting auto-increment for {} table, sql={}", tableName, sql);

                // No explicit commit follows this statement.
                statement.execute(sql);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to reset auto-increment for {} table", tableName, e);
                    // Reset the H2DB service
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Wraps a single id in a list so the shared batch-delete path can be reused.
     */
    private void removeRecordFromH2dbTable(String tableName, long h2dbRecordId) {
        List<Long> h2dbRecordIDs = new ArrayList<Long>();
        h2dbRecordIDs.add(h2dbRecordId);
        removeEntriesFromH2dbTable(tableName, h2dbRecordIDs);
    }

    /**
     * Deletes all the given ids from the table in one DELETE ... WHERE id IN (...) statement.
     */
    private void removeEntriesFromH2dbTable(String tableName, List<Long> h2dbRecordIDs) {
        // Record the time just before this step starts
        long startTime = System.nanoTime();

        logger.debug("Preparing to delete {} records from {}", h2dbRecordIDs.size(), tableName);

        StringBuilder sql = new StringBuilder();
        // The table name is quoted with backticks and appended directly, not bound as a parameter.
        sql.append("DELETE FROM `").append(tableName).append("` WHERE id IN (");
        for (Long h2dbRecordId : h2dbRecordIDs) {
            sql.append(h2dbRecordId).append(",");
        }
        // Swaps the trailing comma for the closing parenthesis. For example, ids 4 and 7 give "...
        // IN (4,7);". An empty list would remove the "(" instead and produce invalid SQL, so
        // callers only pass non-empty lists.
        sql.replace(sql.length() - 1, sql.length(), ");");

        executeStatement(sql.toString());

        // nanoTime differences are divided by 1,000,000 to give milliseconds.
        logger.debug("Finished deleting {} records from {} in {}ms", h2dbRecordIDs.size(), tableName, (System.nanoTime() - startTime) / 1000000);
    }

    /**
     * Convenience overload that drains edge node records, with deviceId set to null.
     */
    private List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames, int numH2dbRecords) {
        return drainMetrics(edgeNodeDescriptor, null, tableNames, numH2dbRecords);
    }

    /**
     * Default typing reads class names from the stored JSON. This validator accepts only Tahu,
     * java.lang, java.util and java.math subtypes, plus arrays, when restoring a Metric.
     */
    private static PolymorphicTypeValidator metricTypeValidator() {
        return BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("org.eclipse.tahu.")
                .allowIfSubType("java.lang.")
                .allowIfSubType("java.util.")
                .allowIfSubType("java.math.")
                .allowIfSubTypeIsArray()
                .build();
    }

    /**
     * Reads up to numH2dbRecords rows from the first table in tableNames only, and returns them as
     * Metrics. It then deletes the rows that were read, and drops the table once it is empty.
     */
    private List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames, int numH2dbRecords) {
        synchronized (getLock()) {
            String deviceDesc = (deviceId == null) ? "" : ", deviceId=" + deviceId;
            List<Metric> metrics = new ArrayList<>();
            List<Long> h2dbRecordIdList = new ArrayList<>();

            // A null or empty table list returns an empty list without touching the database.
            if ((tableNames == null) || tableNames.isEmpty()) {
                logger.debug("No metrics to drain for {}{} - returning an empty list", edgeNodeDescriptor, (deviceId == null ? "" : "/" + deviceId));
                return metrics;
            }

            String tableName = tableNames.get(0);
            String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, edgeNodeDescriptor, deviceId, numH2dbRecords);

            // Record the time just before this step starts
            long startTime = System.nanoTime();
            logger.debug("Draining metrics for edgeNodeId={}{}, numH2dbRecords={}, sql={}",
                    edgeNodeDescriptor.getDescriptorString(), deviceDesc, numH2dbRecords, sql);

            // A new mapper is built on each call, with the same validator and the DataSet mixin
            // used for deserialisation.
            ObjectMapper mapper = new ObjectMapper();
            mapper.activateDefaultTyping(metricTypeValidator());
            mapper.addMixIn(DataSet.class, DataSetMixin.class);

            if (dataSource == null) {
                logger.error("Failed to drain metrics for '{}' in the '{}' history store",
                        edgeNodeDescriptor + (deviceId != null ? "/" + deviceId : ""), getName());
                return metrics;
            }

            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                // Set a timeout on this step
                statement.setQueryTimeout(queryTimeout);

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // Add the id for removal later
                        h2dbRecordIdList.add(resultSet.getLong("ID"));

                        // Add the drained metric to be returned
                        String resultString = resultSet.getString("METRIC");
                        logger.trace("mapper.readValue - Metric: {}", resultString);
                        Metric metric = mapper.readValue(resultString, Metric.class);
                        // Metrics are stored by name. On the way out, a name with a known alias is
                        // swapped for its alias and the name is cleared. Names with no alias entry
                        // keep their name.
                        if (isUseAliases()) {
                            // Set the metric name to null to reduce bandwidth
                            Map<String, Alias<Long>> metricMap = null;
                            if (deviceId == null) {
                                if (edgeNodeMetricToAliasMaps.get(edgeNodeDescriptor) != null) {
                                    metricMap = edgeNodeMetricToAliasMaps.get(edgeNodeDescriptor);
                                    if (metricMap.get(metric.getName()) != null) {
                                        Long alias = metricMap.get(metric.getName()).get();
                                        logger.trace("Setting the Alias for metricName={} to {}", metric.getName(), alias);
                                        metric.setAlias(alias);
                                        metric.setName(null);
                                    }
                                }
                            } else {
                                if (edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor) != null
                                        && edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) != null) {
                                    metricMap = edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                                    if (metricMap.get(metric.getName()) != null) {
                                        Long alias = metricMap.get(metric.getName()).get();
                                        logger.trace("Setting the Alias for metricName={} to {}", metric.getName(), alias);
                                        metric.setAlias(alias);
                                        metric.setName(null);
                                    }
                                }
                            }
                        }

                        metrics.add(metric);
                    }
                } catch (Exception e) {
                    if (isEnabled()) {
                        logger.error("Failed to drain metrics after setting queryTimeout={} for edgeNodeId={}{}",
                                queryTimeout, edgeNodeDescriptor.getDescriptorString(), deviceDesc, e);
                        // Reset the H2DB service
                        resetH2DbService();
                    } else {
                        logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                    }
                }
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to drain metrics for edgeNodeId={}{}", edgeNodeDescriptor.getDescriptorString(), deviceDesc, e);
                    // Reset the H2DB service
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
            logger.debug("Finished draining metrics for edgeNodeId={}{}, numH2dbRecords={} in {}ms",
                    edgeNodeDescriptor.getDescriptorString(), deviceDesc, h2dbRecordIdList.size(), (System.nanoTime() - startTime) / 1000000);

            // Clean up any entries that were fetched and set auto-increment to 1 if this table has no more entries
            boolean isTableEmpty = false;
            // Only rows actually returned are deleted. The table is then counted, and if it is
            // empty its auto-increment is reset so the ids start again.
            if (!h2dbRecordIdList.isEmpty()) {
                removeEntriesFromH2dbTable(tableName, h2dbRecordIdList);
                int numOfEntries = getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName));
                if (numOfEntries == 0) {
                    resetAutoincrement(tableName, numOfEntries);
                    isTableEmpty = true;
                }
            } else {
                // When nothing was drained, the table is counted with a limit of 1 just to test
                // whether it is empty.
                isTableEmpty = (getNumberOfEntriesInternal(tableName, 1) <= 0);
            }

            // An empty table is dropped together with its partition entry, so later drains move on
            // to the next table.
            if (isTableEmpty) {
                try {
                    logger.debug("Deleting now empty table: {}", tableName);
                    tableManager.deleteH2dbTable(tableName);
                    tableManager.deletePartition(tableName);
                } catch (CirrusException e) {
                    if (isEnabled()) {
                        logger.error("Failed to delete the now empty table: {}", tableName);
                        // Reset the H2DB service
                        resetH2DbService();
                    } else {
                        logger.debug("Not Enabled - not attempting to recover DB connection", e);
                    }
                }
            }

            // Returns metrics in the order the query returned them. The list may be empty after
            // any failure.
            return metrics;
        }
    }
}
