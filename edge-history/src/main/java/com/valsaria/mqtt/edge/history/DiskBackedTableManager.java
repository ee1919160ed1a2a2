/*
 * Keeps two in-memory caches of database state for the disk-backed history store: the set of table
 * names that start with one of DiskBackedHistoryUtils.PREFIXES, and a name-sorted map of partition
 * records mirrored from PARTITIONS_TABLE. A DataSource must be set before init and initParitition
 * load those caches. Each later create, drop, add or delete runs its SQL first and updates the
 * matching cache only after that succeeds, all under the one cacheLock. Lookups such as
 * getExistingTableNames answer from the name cache without querying the database, and
 * updateExistingTableCounts fills in each cached partition's disk usage once.
 */
package com.valsaria.mqtt.edge.history;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskBackedTableManager {

    static final Logger logger = LoggerFactory.getLogger(DiskBackedTableManager.class);

    /**
     * Has no trailing space, so createH2dbTable supplies one before the quoted name; the drop
     * prefix below already ends in a space.
     */
    private static final String SQL_CREATE_TABLE_CMD = "CREATE TABLE IF NOT EXISTS";
    private static final String SQL_DROP_TABLE_CMD = "DROP TABLE IF EXISTS ";

    /**
     * Partition records keyed by partition table name; the TreeMap keeps them in ascending name
     * order, which getAllPartitions passes on. Read and written only inside cacheLock blocks.
     */
    private final SortedMap<String, DiskBackedHistoryPartition> partitionsCache = new TreeMap<>();
    /**
     * Names loaded at init keep the case the database reports, while createH2dbTable adds
     * upper-cased names, which is why deleteH2dbTable tries both forms when removing one.
     */
    private HashSet<String> existingTableNamesCache = new HashSet<>();
    /**
     * Set through setDataSource after construction; every database method except
     * calculateDiskSpaceUsed checks it for null, logs, and returns without touching the caches.
     */
    private DataSource dataSource;
    /**
     * Applied to every statement through setQueryTimeout, which JDBC measures in seconds.
     */
    private final int queryTimeout;
    private final String historyStoreName;
    /**
     * Prefix that getExistingMessageTableNames and getOldestMessageTableName extend with a
     * trailing wildcard.
     */
    private String messageTableNamePrefix;
    private SimpleDateFormat tableDateFormat;
    /**
     * Single monitor guarding both caches and serialising the database changes made here; Java
     * monitors are reentrant, so calculateDiskSpaceUsed can reach deletePartition while
     * updateExistingTableCounts already holds it.
     */
    private final Object cacheLock = new Object();

    public DiskBackedTableManager(String historyStoreName, String messageTableNamePrefix, SimpleDateFormat tableDateFormat, int queryTimeout) {
        this.historyStoreName = historyStoreName;
        this.messageTableNamePrefix = messageTableNamePrefix;
        this.tableDateFormat = tableDateFormat;
        this.queryTimeout = queryTimeout;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Fills the table-name cache; must run after setDataSource, and adds to whatever the cache
     * already holds rather than replacing it, so a second call only merges in names.
     */
    public void init() {
        if (dataSource == null) {
            logger.error("Failed to initialize: No dataSource");
            return;
        }
        synchronized (cacheLock) {
            loadExistingTableNamesCache();
        }
    }

    /**
     * Fills the partition cache from PARTITIONS_TABLE, with the same dataSource precondition and
     * merging behaviour as init; a row whose name is already cached replaces that entry.
     */
    public void initParitition() {
        if (dataSource == null) {
            logger.error("Failed to initialize partitions: No dataSource");
            return;
        }
        synchronized (cacheLock) {
            loadPartitionsCache();
        }
    }

    private void loadExistingTableNamesCache() {
        logger.debug("Looking for all table names");

        String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES ORDER BY TABLE_NAME";

        if (dataSource == null) {
            logger.error("Failed to load the existing table names from the '{}' history store", historyStoreName);
            return;
        }

        // Get a connection from the pool and query for the existing table names in the database.  Don't return the connection to the pool
        // until the ResultSet has been processed
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);) {
            statement.setQueryTimeout(queryTimeout);
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString("TABLE_NAME");
                    logger.debug("\tFound existing table: {}", tableName);

                    // Only save the table names that exist in the driver
                    for (String prefix : DiskBackedHistoryUtils.PREFIXES) {
                        // A name matching more than one prefix is still stored once, since the
                        // cache is a set.
                        if (tableName.toUpperCase().startsWith(prefix)) {
                            existingTableNamesCache.add(tableName);
                        }
                    }
                }
            } catch (Exception e) {
                // Reached for failures executing or reading the query; rows added before the
                // failure stay cached and nothing is rethrown.
                logger.error("Failed to load tables after setting the queryTimeout={}", queryTimeout, e);
            }
        } catch (Exception e) {
            // Covers failures obtaining the connection or preparing the statement; init still
            // returns normally with the cache unchanged.
            logger.error("Failed to load the existing table names from the '{}' history store", historyStoreName, e);
        }
    }

    private void loadPartitionsCache() {
        String sql = "SELECT * FROM PARTITIONS_TABLE ORDER BY PARTITION_NAME";
        if (dataSource == null) {
            logger.error("Failed to get the existing partition table from the '{}' history store", historyStoreName);
            return;
        }
        // Get a connection from the pool and query for the existing partition table names in the h2db.  Don't return the connection to the pool
        // until the ResultSet has been processed
        try (Connection h2dbConnection = dataSource.getConnection();
             PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
            statement.setQueryTimeout(queryTimeout);
            try (ResultSet resultSet = statement.executeQuery();) {
                long periodIndex;
                String partitionTableName;
                String partitionPeriod;
                long startTime;
                while (resultSet.next()) {
                    partitionTableName = resultSet.getString("PARTITION_NAME");
                    // Store the partition index into the cache as a long
                    periodIndex = Long.parseLong(resultSet.getString("PARTITION_PERIOD_INDEX"));
                    partitionPeriod = resultSet.getString("PARTITION_PERIOD");
                    startTime = Long.parseLong(resultSet.getString("PARTITION_START_TIME"));
                    logger.debug("Adding table '{}' (periodIndex={}) to the list of tables", partitionTableName, periodIndex);

                    partitionsCache.put(partitionTableName, new DiskBackedHistoryPartition(partitionTableName, PartitionPeriod.valueOf(partitionPeriod), periodIndex, startTime));
                }
            } catch (Exception e) {
                logger.error("Failed to fetch partition table after setting queryTimeout={}", queryTimeout, e);
            }
        } catch (Exception e) {
            logger.error("Failed to get the existing partition table from the '{}' history store", historyStoreName, e);
        }
    }

    /**
     * Records a partition tied to an edge node, and to a device when deviceId is non-null,
     * returning partitionTableName on success or null when no dataSource is set. Any failure,
     * including a name whose suffix is not a number, is wrapped in CirrusException and leaves the
     * cache unchanged.
     */
    public String addPartition(String partitionTableName, PartitionPeriod partitionPeriod, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {
        String addedTableName;
        if (dataSource == null) {
            logger.error("Failed to add partion: {}", partitionTableName);
            return null;
        }
        // Get a connection from the pool and record the partition
        synchronized (cacheLock) {
            try (Connection h2dbConnection = dataSource.getConnection(); Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);

                // This start time goes into the cache entry; the inserted row gets its own new
                // Date() timestamp taken just afterwards.
                long partionPeriodStartTime = new Date().getTime();
                // The index is the text after the last underscore: for NODE_METRICS_G1_E1_42 it is
                // 42. A name with no underscore is parsed whole, since lastIndexOf returns -1 and
                // substring then starts at 0.
                long tableIndex = Long.parseLong(partitionTableName.substring(partitionTableName.lastIndexOf("_") + 1));
                // Insert a row into the Partitions table to refer to the partition table
                String sql = DiskBackedHistoryUtils.formSqlPartitionsTableInsertStatement(
                    "PARTITIONS_TABLE",
                    partitionTableName,
                    edgeNodeDescriptor,
                    deviceId, partitionPeriod,
                    tableIndex, new Date().getTime());

                logger.trace("Inserting ID into {} table, edgeNodeId={}{}, sql={}", "PARTITIONS_TABLE", edgeNodeDescriptor.getDescriptorString(),
                    deviceId == null ? "" : ", deviceId=" + deviceId, sql);
                statement.addBatch(sql);

                statement.executeBatch();
                // Commit comes before the cache update, so a failed insert or commit throws before
                // the partition is cached.
                h2dbConnection.commit();

                partitionsCache.put(partitionTableName, new DiskBackedHistoryPartition(partitionTableName, partitionPeriod, tableIndex, partionPeriodStartTime));

                logger.trace("Finished inserting new partition '{}' into the Paritions table for edgeNodeId={}{}",
                    partitionTableName, edgeNodeDescriptor,
                    deviceId == null ? "" : " and deviceId=" + deviceId);
                addedTableName = partitionTableName;
            } catch (Exception e) {
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to add parition table: " + partitionTableName, e);
            }
        }
        return addedTableName;
    }

    /**
     * Same flow as the overload above for message partitions, which carry no edge node or device,
     * so the row is built by the messages-specific insert helper.
     */
    public String addPartition(String partitionTableName, PartitionPeriod partitionPeriod) throws CirrusException {
        String addedTableName;
        if (dataSource == null) {
            logger.error("Failed to add messages partion: {}", partitionTableName);
            return null;
        }
        // Get a connection from the pool and record the messages partition
        synchronized (cacheLock) {
            try (Connection h2dbConnection = dataSource.getConnection(); Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);

                long partionPeriodStartTime = new Date().getTime();
                long tableIndex = Long.parseLong(partitionTableName.substring(partitionTableName.lastIndexOf("_") + 1));
                // Insert a row into the Partitions table to refer to the partition table
                String sql = DiskBackedHistoryUtils.formSqlPartitionsTableMessagesInsertStatement(
                    "PARTITIONS_TABLE",
                    partitionTableName,
                    partitionPeriod,
                    tableIndex, new Date().getTime());

                logger.trace("Inserting ID into {} table, sql={}", "PARTITIONS_TABLE", sql);
                statement.addBatch(sql);

                statement.executeBatch();
                h2dbConnection.commit();

                partitionsCache.put(partitionTableName, new DiskBackedHistoryPartition(partitionTableName, partitionPeriod, tableIndex, partionPeriodStartTime));

                logger.trace("Finished inserting new partition '{}' into the Paritions table",
                    partitionTableName);
                addedTableName = partitionTableName;
            } catch (Exception e) {
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to add parition table: " + partitionTableName, e);
            }
        }
        return addedTableName;
    }

    /**
     * Removes the PARTITIONS_TABLE row and the cached record for one partition; the partition's
     * data table itself is dropped only by deleteH2dbTable. The cache entry is removed after
     * commit even when no row matched.
     */
    public void deletePartition(String tableName) throws CirrusException {
        String statementStr = "DELETE FROM PARTITIONS_TABLE WHERE PARTITION_NAME=?";
        logger.debug("Deleting {} partition, sql={}", tableName, statementStr);
        if (dataSource == null) {
            logger.error("Failed to execute sql statement '{}' in the '{}' history store", statementStr, historyStoreName);
            return;
        }
        synchronized (cacheLock) {
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(statementStr)) {
                statement.setQueryTimeout(queryTimeout);
                statement.setString(1, tableName);
                statement.addBatch();

                // One batch entry was added, so the result array holds a single update count.
                int[] result = statement.executeBatch();
                logger.debug("Executed '{}' with result = {}", statementStr, result);

                h2dbConnection.commit();
                partitionsCache.remove(tableName);
            } catch (Exception e) {
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to delete database table: " + tableName, e);
            }
        }
    }

    /**
     * Drops the table if present and forgets its name; because of IF EXISTS a missing table does
     * not throw, and only the cache-miss warning shows it.
     */
    public void deleteH2dbTable(String tableName) throws CirrusException {
        StringBuilder sbSql = new StringBuilder();
        // Backticks quote the name, giving for example DROP TABLE IF EXISTS
        // `NODE_METRICS_G1_E1_42`;
        sbSql.append(DiskBackedTableManager.SQL_DROP_TABLE_CMD)
            .append('`')
            .append(tableName)
            .append("`;");
        logger.debug("Deleting {} H2db table, sql={} ", tableName, sbSql);
        if (dataSource == null) {
            logger.error("Failed to delete the table '{}' from the '{}' history store", tableName, historyStoreName);
            return;
        }
        synchronized (cacheLock) {
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                statement.executeUpdate(sbSql.toString());

                // Upper-cased form first, matching names added by createH2dbTable, then the exact
                // form, matching names loaded at init that kept another case.
                boolean removed = existingTableNamesCache.remove(tableName.toUpperCase());
                if (!removed) {
                    removed = existingTableNamesCache.remove(tableName);
                    if (!removed) {
                        logger.warn("Failed to remove table '{}' from existing table names cache", tableName);
                    }
                }
            } catch (Exception e) {
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to delete database table:" + tableName, e);
            }
        }
    }


    /**
     * Creates the table with the given column definition, trying up to three times with a
     * two-second pause after each failed try. Throws CirrusException carrying the last cause when
     * all three fail, and returns quietly when no dataSource is set.
     */
    public void createH2dbTable(String tableName, String schema) throws CirrusException {
        StringBuilder sbSql = new StringBuilder();
        // For tableName t1 and schema (ID INT) the SQL is CREATE TABLE IF NOT EXISTS `t1` (ID
        // INT);
        sbSql.append(DiskBackedTableManager.SQL_CREATE_TABLE_CMD)
            .append(" `")
            .append(tableName)
            .append("` ")
            .append(schema)
            .append(';');
        logger.debug("Creating {} H2db table, sql={} ", tableName, sbSql);

        boolean status = false;
        int retries = 3;
        Exception ex = null;
        while (retries > 0) {
            // Decremented before the attempt, so the tries run with retries at 2, 1 and 0, and
            // only the last failure is logged as an error.
            retries--;

            if (dataSource == null) {
                logger.error("Failed to create the table '{}' in the '{}' history store", tableName, historyStoreName);
                return;
            }
            synchronized (cacheLock) {
                try (Connection h2dbConnection = dataSource.getConnection();
                     Statement statement = h2dbConnection.createStatement()) {
                    statement.setQueryTimeout(queryTimeout);
                    statement.executeUpdate(sbSql.toString());

                    status = true;
                    // The name is cached upper-cased regardless of how the caller passed it.
                    existingTableNamesCache.add(tableName.toUpperCase());
                } catch (Exception e) {
                    if (retries == 0) {
                        logger.error("Failed to create database table: {}, exception: {}, retries left: {}",
                            tableName, e.getMessage(), retries);
                    }
                    ex = e;
                }
            }
            if (status) {
                break;
            }

            // Runs after every failed try, the third included, so a complete failure waits about
            // six seconds in total before throwing.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                logger.warn("Sleep interrupted", e);
                // Restores the interrupt flag; later sleeps then throw at once, so any remaining
                // tries run back to back.
                Thread.currentThread().interrupt();
            }
        }

        if (status) {
            logger.debug("Created database table: {}", tableName);
        } else {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to create database table: " + tableName, ex);
        }
    }

    /**
     * Fills in disk usage for cached partitions whose table names match tableNamePrefix, which
     * goes to getExistingTableNames and so needs a trailing % to match by prefix. A result of -1
     * is stored too, so a failed lookup is not retried, and tables with no cached partition are
     * skipped.
     */
    public void updateExistingTableCounts(String tableNamePrefix) {
        synchronized (cacheLock) {
            List<String> tableNames = getExistingTableNames(tableNamePrefix);
            for (String tableName : tableNames) {

                // Only calculate the space used for the table if it hasn't been calculated before
                DiskBackedHistoryPartition partition = partitionsCache.get(tableName);
                if (partition != null && partition.getDiskSpaceUsed() == null) {
                    logger.debug("Calculating disk space used for table {}", tableName);
                    partition.setDiskSpaceUsed(calculateDiskSpaceUsed(tableName));
                } else {
                    logger.debug("Not calculating disk space used for table {}, already calculated", tableName);
                }
            }
        }
    }

    /**
     * Returns the first column of the first row from the DISK_SPACE_USED call for the
     * backtick-quoted table, or -1 when there is no row or any exception occurs, including when no
     * dataSource is set. Takes no lock itself.
     */
    public long calculateDiskSpaceUsed(String tableName) {
        String sql = StringUtils.join(new String[] {"CALL DISK_SPACE_USED('`", tableName, "`');"});
        try (Connection h2dbConnection = dataSource.getConnection()) {
            try (CallableStatement statement = h2dbConnection.prepareCall(sql)) {
                statement.setQueryTimeout(queryTimeout);

                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    long tableSize = resultSet.getLong(1);
                    logger.trace("Storage size for the table {}: {}", tableName, tableSize);
                    return tableSize;
                }
                logger.error("Failed to obtain storage size for table {} - No results from query", tableName);
            }
        } catch (SQLException e) {
            // Only this error code leads to removing the partition record; deletePartition locks
            // cacheLock, which the calling thread may already hold from updateExistingTableCounts.
            if (42102 == e.getErrorCode()) {
                // The table does not exist, so remove its partition entry
                logger.debug("Found a table {} that does not exist, deleting partition", tableName);
                try {
                    deletePartition(tableName);
                } catch (CirrusException e1) {
                    logger.error("Error deleting {} partition", tableName, e1);
                }
            } else {
                logger.error("Failed with error to obtain storage size for table {} - {}", tableName, e.getMessage());
            }
        } catch (Exception e) {
            logger.error("Failed with unexpected error to obtain storage size for table {} - {}", tableName, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Passes tableName unchanged as a pattern, so the match is exact, case-insensitive and
     * whitespace-ignoring unless the name ends with %; true only when exactly one cached name
     * matches.
     */
    public boolean tableExists(String tableName) {
        List<String> tableNames = getExistingTableNames(tableName);
        if ((tableNames != null) && (tableNames.size() == 1)) {
            logger.trace("Table '{}' exists", tableName);
            return true;
        }

        logger.trace("Table '{}' does not exist", tableName);
        return false;
    }

    /**
     * Answers from the name cache. Whitespace is stripped and the pattern upper-cased; a trailing
     * % switches to a prefix match on the rest, otherwise the match is exact ignoring case. For
     * node_metrics_G1_E1_% it returns every cached name starting with NODE_METRICS_G1_E1_, in
     * ascending String order, as a new list that is empty when nothing matches.
     */
    public List<String> getExistingTableNames(String pattern) {
        pattern = pattern.replaceAll("\\s", "").toUpperCase();
        boolean hasWildcard = pattern.endsWith("%");
        logger.debug("Looking for table names (total={}) with the pattern={}, hasWildcard={}", existingTableNamesCache.size(), pattern, hasWildcard);
        synchronized (cacheLock) {
            List<String> tableList = new ArrayList<>();
            for (String tableName : existingTableNamesCache) {
                if (!hasWildcard && tableName.equalsIgnoreCase(pattern)) {
                    logger.trace("Found table name = '{}'", tableName);
                    tableList.add(tableName);
                } else if (hasWildcard && tableName.toUpperCase().startsWith(pattern.substring(0, pattern.length() - 1))) {
                    logger.trace("Found wildcard table name = '{}'", tableName);
                    tableList.add(tableName);
                }
            }
            // Make sure the list is sorted in ascending order
            Collections.sort(tableList);

            return tableList;
        }
    }

    /**
     * Builds prefix, group, underscore, edge node and optionally underscore and device, with
     * whitespace removed and no wildcard, so only a table with exactly that name matches; prefix
     * NODE_, group Plant A, edge node E1 and no device give NODE_PlantA_E1.
     */
    public List<String> getExistingTableNames(String tablePrefix, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        String groupId = edgeNodeDescriptor.getGroupId().replaceAll("\\s", "");
        String edgeNodeId = edgeNodeDescriptor.getEdgeNodeId().replaceAll("\\s", "");

        StringBuilder sb = new StringBuilder()
            .append(tablePrefix)
            .append(groupId)
            .append("_")
            .append(edgeNodeId);
        if (deviceId != null) {
            sb.append("_")
                .append(deviceId.replaceAll("\\s", ""));
        }

        return getExistingTableNames(sb.toString());
    }

    /**
     * Whitespace is removed from each part: group Plant A, edge node E1 and device Pump 3 give
     * PlantA_E1_Pump3.
     */
    public String getDescriptorString(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        String groupId = edgeNodeDescriptor.getGroupId().replaceAll("\\s", "");
        String edgeNodeId = edgeNodeDescriptor.getEdgeNodeId().replaceAll("\\s", "");

        StringBuilder sb = new StringBuilder()
            .append(groupId)
            .append("_")
            .append(edgeNodeId);
        if (deviceId != null) {
            sb.append("_")
                .append(deviceId.replaceAll("\\s", ""));
        }

        return sb.toString();
    }

    /**
     * NODE_METRICS_ is used when deviceId is null, DEVICE_METRICS_ otherwise; the appended _%
     * returns every table for that node or device, for example DEVICE_METRICS_PlantA_E1_Pump3_%.
     */
    public List<String> getExistingMetricsTableNames(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        String tablePrefix = (deviceId == null) ? "NODE_METRICS_" : "DEVICE_METRICS_";
        return getExistingTableNames(tablePrefix + getDescriptorString(edgeNodeDescriptor, deviceId) + "_%");
    }

    /**
     * Same pattern scheme as the metrics lookup, with RECORDS in place of METRICS.
     */
    public List<String> getExistingRecordsTableNames(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        String tablePrefix = (deviceId == null) ? "NODE_RECORDS_" : "DEVICE_RECORDS_";
        return getExistingTableNames(tablePrefix + getDescriptorString(edgeNodeDescriptor, deviceId) + "_%");
    }

    /**
     * Builds the same wildcard pattern as the metrics lookup but with a caller-chosen prefix;
     * returns the first name in ascending String order, or null when none match.
     */
    public String getOldestTableName(String tablePrefix, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        String groupId = edgeNodeDescriptor.getGroupId().replaceAll("\\s", "");
        String edgeNodeId = edgeNodeDescriptor.getEdgeNodeId().replaceAll("\\s", "");

        StringBuilder sb = new StringBuilder()
            .append(tablePrefix)
            .append(groupId)
            .append("_")
            .append(edgeNodeId);
        if (deviceId != null) {
            sb.append("_")
                .append(deviceId.replaceAll("\\s", ""));
        }
        sb.append("_%");

        List<String> tableList = getExistingTableNames(sb.toString());
        if (tableList.size() > 0) {
            return tableList.get(0);
        }
        return null;
    }

    /**
     * Every cached name starting with the message prefix, in ascending order.
     */
    public List<String> getExistingMessageTableNames() {
        return getExistingTableNames(messageTableNamePrefix + "%");
    }

    public String getOldestMessageTableName() {
        // The message table names are returned in ascending order, so the first one is the oldest
        List<String> tableList = getExistingTableNames(messageTableNamePrefix + "%");
        if (tableList.size() > 0) {
            return tableList.get(0);
        }
        return null;
    }

    /**
     * Returns a copy ordered by partition name, so callers can iterate without holding cacheLock;
     * the partition objects in it are the same instances the cache holds.
     */
    public List<DiskBackedHistoryPartition> getAllPartitions() {
        synchronized (cacheLock) {
            return new ArrayList<>(partitionsCache.values());
        }
    }
}
