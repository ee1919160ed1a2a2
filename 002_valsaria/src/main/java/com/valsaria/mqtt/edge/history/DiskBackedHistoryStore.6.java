package com.valsaria.mqtt.edge.history;

import com.valsaria.common.db.h2db.H2DbConnectionService;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;
import org.eclipse.tahu.json.DataSetDeserializer;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskBackedHistoryStore extends HistoryStore {

    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());

    /**
     * Stored metrics are JSON written with default typing, so every polymorphic value carries its
     * class name. This validator accepts only arrays and classes under the listed package
     * prefixes. A class name outside them is rejected while the row is being read.
     */
    private static final PolymorphicTypeValidator METRIC_TYPE_VALIDATOR = BasicPolymorphicTypeValidator.builder()
            .allowIfSubTypeIsArray()
            .allowIfSubType("java.lang.")
            .allowIfSubType("java.util.")
            .allowIfSubType("java.math.")
            .allowIfSubType("org.eclipse.tahu.")
            .build();

    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, Alias<Long>>>> edgeNodeDeviceMetricToAliasMaps;

    /****
     * Query timeout.
     */
    private final int queryTimeout;

    private H2DbConnectionService h2dbConnectionService;
    private DataSource dataSource;

    private Set<String> nodeSet;
    private Set<String> nodeRecordSet;

    private Map<String, Set<String>> deviceMap;
    private Map<String, Set<String>> deviceRecordMap;

    private AtomicLong totalStorageSize = new AtomicLong(0);

    private DiskBackedTableManager tableManager;


    /****
     * Retrieves the record history from the Database for the specified table and edgeNode and returns an Alias-swapped HistoryRecord.
     *
     * @param edgeNodeDescriptor Edge node to which it applies.
     * @param tableNames First table to try to remove the record from
     * @return HistoryRecord for the EdgeNode, Null otherwise.
     */
    private HistoryRecord flushHistoryRecord(final EdgeNodeDescriptor edgeNodeDescriptor, final String deviceId, final List<String> tableNames) {
        // Each call reads and removes at most one row, and only from the first table in the list.
        // The caller repeats the call until it gets null.
        synchronized (getLock()) {
            HistoryRecord historyRecord = null;
            if (tableNames == null || tableNames.isEmpty()) {
                logger.debug("No record history left for {}{}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
                return null;
            }
            String tableName = tableNames.get(0);
            if (!hasHistory(tableName)) {
                logger.debug("No record history for {}", tableName);
                return null;
            }
            // The last argument limits the query to a single row, which keeps each flush to one
            // record.
            String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, edgeNodeDescriptor, deviceId, 1);
            logger.debug("Flushing history record from {} for edgeNodeId={}{}, sql={}",
                    new Object[] {tableName, edgeNodeDescriptor.getDescriptorString(), deviceId == null ? "" : ", deviceId=" + deviceId, sql});
            ObjectMapper mapper = new ObjectMapper();
            // Default typing must match the way the METRICS column was written. Without it, metric
            // values typed as Object would come back as plain maps and lists instead of their
            // original classes.
            mapper.activateDefaultTyping(METRIC_TYPE_VALIDATOR);
            // DataSet has no shape Jackson can bind on its own, so its deserialization is routed
            // through the tahu DataSetDeserializer mixin.
            mapper.addMixIn(DataSet.class, DataSetDeserializer.class);
            // Zero means no row was read. Row deletion further down runs only when an ID above
            // zero was captured.
            int h2dbRecordId = 0;
            if (dataSource == null) {
                logger.error("Failed to flush history record for '{}' in the '{}' history store", edgeNodeDescriptor + (deviceId != null ? "/" + deviceId : ""), getName());
                return null;
            }
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                statement.setQueryTimeout(queryTimeout);
                try (ResultSet resultSet = statement.executeQuery()) {
                    Metric[] aMetrics = null;
                    if (resultSet.next()) {
                        h2dbRecordId = resultSet.getInt("ID");
                        String resultString = resultSet.getString("METRICS");
                        logger.trace("mapper.readValue - Metric[]: {}", resultString);
                        aMetrics = mapper.readValue(resultString, Metric[].class);
                    }
                    if (aMetrics != null) {
                        List<Metric> metrics = new ArrayList<>();
                        for (Metric m : aMetrics) {
                            // Alias swapping happens only when aliases are enabled and a
                            // metric-to-alias map exists for this node and device. A null deviceId
                            // looks up the node-level map. A metric found in the map is sent with
                            // its alias and a null name. Metrics not in the map keep their name.
                            if (isUseAliases()
                                    && edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor) != null
                                    && edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) != null) {
                                Map<String, Alias<Long>> metricMap = edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor)
                                        .get(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                                if (metricMap.get(m.getName()) != null) {
                                    Long alias = metricMap.get(m.getName()).get();
                                    logger.trace("Setting the Alias for metricName={} to {}", m.getName(), alias);
                                    m.setAlias(alias);
                                    m.setName(null);
                                }
                            }
                            metrics.add(m);
                        }
                        historyRecord = new HistoryRecord(metrics);
                    }
                } catch (Exception e) {
                    if (isEnabled()) {
                        logger.error("Failed to flush history record after setting the queryTimeout={} for edgeNodeId={}{}}",
                                new Object[] {queryTimeout, edgeNodeDescriptor.getDescriptorString(), deviceId == null ? "" : " and deviceId=" + deviceId, e});
                        resetH2DbService();
                    } else {
                        logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                    }
                }
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to flush history record for edgeNodeId={}{}",
                            new Object[] {edgeNodeDescriptor.getDescriptorString(), deviceId == null ? "" : " and deviceId=" + deviceId, e});
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }

            boolean isTableEmpty = false;
            // The ID is captured before the JSON is parsed. If parsing fails, the row is still
            // removed and the method returns null, which ends a drain loop.
            if (h2dbRecordId > 0) {
                removeRecordFromH2dbTable(tableName, h2dbRecordId);
                // reset autoincrement if table is empty
                int numOfEntries = getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName));
                if (numOfEntries == 0) {
                	resetAutoincrement(tableName, numOfEntries);
                    isTableEmpty = true;
                }
            } else {
                // When no row was read, a count limited to one entry is enough to tell whether the
                // table is empty.
                isTableEmpty = getNumberOfEntriesInternal(tableName, 1) <= 0;
            }

            // An empty table is dropped first, and then its partition entry is removed. A failure
            // here triggers a DB service reset only while the store is enabled.
            if (isTableEmpty) {
                try {
                    // table is empty, delete it!
                    logger.debug("Deleting now empty table: {}", tableName);
                    tableManager.deleteH2dbTable(tableName);
                    tableManager.deletePartition(tableName);
                } catch (CirrusException e) {
                    if (isEnabled()) {
                        logger.error("Failed to delete the now empty table: {}", tableName);
                        resetH2DbService();
                    } else {
                        logger.debug("Not Enabled - not attempting to recover DB connection", e);
                    }
                }
            }

            return historyRecord;
        }
    }

    /**
     * Node-level variant: a null deviceId selects edge-node tables and the node-level alias map.
     */
    private List<HistoryRecord> drainRecords(final EdgeNodeDescriptor edgeNodeDescriptor, final List<String> tableNames) {
        return drainRecords(edgeNodeDescriptor, null, tableNames);
    }

    /**
     * The loop stops at the first null. A null comes from an empty table, a missing dataSource, or
     * any read error, so a failure returns the records drained so far. Holding the lock for the
     * whole loop keeps other writers and flushers from interleaving.
     */
    private List<HistoryRecord> drainRecords(final EdgeNodeDescriptor edgeNodeDescriptor, final String deviceId, final List<String> tableNames) {
        List<HistoryRecord> historyRecords = new ArrayList<>();
        HistoryRecord historyRecord = null;
        synchronized (getLock()) {
            while ((historyRecord = flushHistoryRecord(edgeNodeDescriptor, deviceId, tableNames)) != null) {
                historyRecords.add(historyRecord);
            }
        }
        return historyRecords;
    }

    private int getNumEntries(String tablePrefix, final EdgeNodeDescriptor edgeNodeDescriptor, final String deviceId) {
        // Whitespace is stripped so the prefix matches how tables are named. For example, prefix
        // "NODE_METRICS_", group "Group A" and node "Node 1" give the LIKE pattern
        // "NODE_METRICS_GroupA_Node1%".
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
        // The trailing "%" makes this a prefix match, so every partition table for the node or
        // device is counted.
        sb.append("%");
        synchronized (getLock()) {
            int count = 0;
            List<String> tableNames = tableManager.getExistingTableNames(sb.toString());
            for (String tableName : tableNames) {
                // A maxCount of -1 is passed for each table. The per-table counts are summed into
                // one total.
                count += getNumberOfEntriesInternal(tableName, -1);
            }
            return count;
        }
    }

    private int getNumberOfEntriesInternal(String tableName, int maxCount) {
        return getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlGetEntryCountStatement(tableName, maxCount));
    }

    /**
     * Returns 0 when the table does not exist, when there is no dataSource, or when all attempts
     * fail.
     */
    private int getNumberOfEntriesInternal(String tableName, String sql) {
        synchronized (getLock()) {
            long startTime = System.nanoTime();
            logger.debug("Getting number of records, sql={}", sql);
            int numRecords = 0;
            if (tableManager.tableExists(tableName)) {
                // The query is tried up to three times. A successful read breaks out of the loop.
                // A failed query or connection is handled, which may reset the DB service, and
                // then the next attempt runs.
                for (int i = 0; i < 3; i++) {
                    if (i > 0) {
                        logger.debug("Retrying to get the number of entries after DB connection failure...");
                    }
                    if (dataSource == null) {
                        logger.error("Failed to get the number of entries for {} in the '{}' history store", tableName, getName());
                        return numRecords;
                    }
                    if (dataSource == null) {
                        logger.error("Failed to get the number of entries for {} in the '{}' history store", tableName, getName());
                        return numRecords;
                    }
                    try (Connection h2dbConnection = dataSource.getConnection()) {
                        try (PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                            statement.setQueryTimeout(queryTimeout);
                            try (ResultSet resultSet = statement.executeQuery()) {
                                // A count query with no row is treated as zero entries.
                                if (resultSet.next()) {
                                    numRecords = resultSet.getInt(1);
                                } else {
                                    numRecords = 0;
                                }
                            } catch (Exception e) {
                                handleGetNumberOfEntriesInternalException(e, tableName, sql);
                                continue;
                            }
                        }
                        break;
                    } catch (Exception e) {
                        handleGetNumberOfEntriesInternalException(e, tableName, sql);
                    }
                }
            } else {
                logger.debug("The table '{}' doesn't exist - so no entries exist for it", tableName);
            }
            logger.debug("Finished getting number of records in {}ms: {}",
                    (System.nanoTime() - startTime) / 1_000_000,
                    numRecords);
            return numRecords;
        }
    }

    /**
     * The table can be dropped between the existence check and the query. That race produces a
     * "not found" error, which is logged at info level without a reset. Other failures reset the
     * DB service, but only while the store is enabled, so shutdown does not reopen connections.
     */
    private void handleGetNumberOfEntriesInternalException(Exception e, String tableName, String sql) {
        if (isEnabled()) {
            String tableNotFoundMessage1 = "Table " + tableName + " not found";
            // Both the unquoted and the double-quoted forms of the table name are matched, because
            // the error text may quote it either way.
            String tableNotFoundMessage2 = "Table \"" + tableName + "\" not found";
            if (e.getMessage() != null && (e.getMessage().contains(tableNotFoundMessage1) || e.getMessage().contains(tableNotFoundMessage2))) {
                logger.info("Table Not Found in handleGetNumberOfEntriesInternalException: ", e);
            } else {
                logger.error("SQL query to get number of entries {} has failed", sql, e);
                resetH2DbService();
            }
        } else {
            logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
        }
    }

    /**
     * All whitespace is removed from the store name, and then the id is appended. For example,
     * "Disk History" with id 3 gives "DiskHistory-3".
     */
    private String formDatabaseName() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName().replaceAll("\\s+", "")).append('-').append(getId());
        return sb.toString();
    }

    /**
     * Runs only while enabled. Each run publishes the file size and the table size, then refreshes
     * the per-node and per-device count tags.
     */
    @Override
    protected void monitorStorageSize() {
        if (!isEnabled()) {
            return;
        }
        long storageSize = obtainStorageSize();
        // A negative size is treated as a failed measurement, and the previous total is kept and
        // reported.
        if (storageSize >= 0) {
            totalStorageSize.set(storageSize);

            logger.debug("Monitoring '{}' - size={}",
                    getName(),
                    totalStorageSize.get());
        } else {
            logger.error("Failed to obtain storage size for '{}'. The previous value is: {} bytes",
                    getName(),
                    totalStorageSize.get());
        }

        // The raw file length can exceed the table total, because rows removed by flushing stay in
        // the file until H2 reclaims the space.
        File h2DbFile = h2dbConnectionService.getH2dbFile();
        if (h2DbFile != null) {
            getHistoryStoreCallback().onMetricUpdate(formTagPath("Disk Used", getName()),
                    MetricDataType.Int64, h2DbFile.length(),
                    "Created if the History Store type is Disk_Backed and shows the size of the database file. This parameter will never " +
                            "go to zero for the following reasons: The initial config of the DB will contain empty seeded tables based on the " +
                            "number of edge nodes and devices (table per edge node and per device) and at least one metadata table. "
                    ,"bytes");
        }

        getHistoryStoreCallback().onMetricUpdate(formTagPath("Database Size", getName()), MetricDataType.Int64,
                totalStorageSize.get(),
                "Created if the History Store type is Disk_Backed and shows the total size of the data tables used. This value may be smaller " +
                        "than the Disk Used metric as when flushed rows are marked for deletion they are only deleted from the H2 DB on its " +
                        "internal schedule. This is to minimize the writes on a flash/SSD drive. "
                ,"bytes");

        updateEdgeNodeInfoTags();
        updateEdgeNodeRecordInfoTags();
        updateDeviceInfoTags();
        updateDeviceRecordInfoTags();
    }

    /****
     * Obtains the total disk space used by all partition tables.
     * @return the summed storage size in bytes
     */
    private long obtainStorageSize() {
        long storageSize = 0;
        logger.debug("Obtaining Storage Size START");
        long startTime = System.currentTimeMillis();

        // A partition's cached disk size is used when present. Otherwise it is calculated now.
        List<DiskBackedHistoryPartition> partitions = tableManager.getAllPartitions();
        logger.debug(" -> Partition count: {}", partitions.size());

        for (DiskBackedHistoryPartition partition : partitions) {
            logger.debug(" -> Partition table: {}, index: {}, disk space: {}, count: {}",
                    partition.getName(), partition.getPeriodIndex(),
                    partition.getDiskSpaceUsed(),
                    partition.getNumOfEntriesInternal());
            // obtain disk size used if not set
            if (partition.getDiskSpaceUsed() == null) {
                String tableName = partition.getName();
                // The lock is held only for one table's size calculation, so flushes and writes
                // can run between tables.
                synchronized (getLock()) {
                    long tableSize = tableManager.calculateDiskSpaceUsed(tableName);
                    logger.debug("Storage size for the {} table: {}", tableName, tableSize);
                    if (tableSize >= 0) {
                        storageSize += tableSize;
                    } else {
                        logger.debug("No disk space calculated for parition {}", tableName);
                    }
                }
                // pause between table size calculations
                sleep(100);
            } else {
                storageSize += partition.getDiskSpaceUsed();
            }
        }

        logger.debug("Obtaining Storage Size FINISHED in {} ms", System.currentTimeMillis() - startTime);
        return storageSize;
    }

    /****
     * Trims history when the total storage size exceeds the allowed maximum.
     */
    @Override
    protected void trimStorage() {
        if (!isEnabled()) {
            logger.debug("History store '{}' is not enabled - returning", getName());
            return;
        }
        // The decision uses the total from the last monitoring run, so it can lag actual usage by
        // one monitoring interval.
        if (totalStorageSize.get() > getMaxHistorySizeBytes()) {
            logger.warn("{} size {} exceeds the allowed max of {} bytes. Attempting to trim.",
                    getName(), totalStorageSize.get(), getMaxHistorySizeBytes());
            trim();
        }
    }

    private void updateEdgeNodeInfoTags() {
        nodeSet.forEach(edgeNode -> {
            // Node keys have the form "group/node" and are split at the first '/'. A key without
            // '/' makes substring throw.
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    edgeNode.substring(0, edgeNode.indexOf('/')),
                    edgeNode.substring(edgeNode.indexOf('/') + 1)
            );
            int numNodeEntries = getNumEntries("NODE_METRICS_", edgeNodeDescriptor, null);
            logger.trace("Updating Edge Node Info tags for {} with {} entries", edgeNode, numNodeEntries);
            // The count covers all NODE_METRICS_ partition tables for this node.
            getHistoryStoreCallback().onMetricUpdate(formTagPath("Metrics Stored", getName(), edgeNode),
                    MetricDataType.Int32, numNodeEntries,
                    "Number of Edge Node level tag change events stored. This tag is updated every 30 seconds", null);
        });
    }

    private void updateEdgeNodeRecordInfoTags() {
        nodeRecordSet.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    edgeNode.substring(0, edgeNode.indexOf('/')),
                    edgeNode.substring(edgeNode.indexOf('/') + 1)
            );
            // Same as the metrics tag, but counts NODE_RECORDS_ tables into the "Records Stored"
            // tag.
            int numNodeEntries = getNumEntries("NODE_RECORDS_", edgeNodeDescriptor, null);
            logger.trace("Updating Edge Node Record Info tags for {} with {} entries", edgeNode, numNodeEntries);
            getHistoryStoreCallback().onMetricUpdate(formTagPath("Records Stored", getName(), edgeNode),
                    MetricDataType.Int32, numNodeEntries,
                    "Number of Edge Node records stored. This tag is updated every 30 seconds", null);
        });
    }

    /**
     * deviceMap is keyed by the "group/node" string and holds the device ids under that node. One
     * tag is published per device.
     */
    private void updateDeviceInfoTags() {
        Set<String> edgeNodes = deviceMap.keySet();
        edgeNodes.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    edgeNode.substring(0, edgeNode.indexOf('/')),
                    edgeNode.substring(edgeNode.indexOf('/') + 1)
            );
            Set<String> deviceIds = deviceMap.get(edgeNode);
            deviceIds.forEach(deviceId -> {
                int numDeviceEntries = getNumEntries("DEVICE_METRICS_", edgeNodeDescriptor, deviceId);
                logger.trace("Updating Device Info tags for {}/{} with {} entries", edgeNode, deviceId, numDeviceEntries);
                getHistoryStoreCallback().onMetricUpdate(formTagPath("Metrics Stored", getName(), edgeNode, deviceId),
                        MetricDataType.Int32, numDeviceEntries,
                        "Number of Device level tag change events stored. This tag is updated every 30 seconds", null);
            });
        });
    }

    /**
     * Mirrors updateDeviceInfoTags for DEVICE_RECORDS_ tables and the device "Records Stored" tag.
     */
    private void updateDeviceRecordInfoTags() {
        Set<String> edgeNodes = deviceRecordMap.keySet();
        edgeNodes.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    edgeNode.substring(0, edgeNode.indexOf('/')),
                    edgeNode.substring(edgeNode.indexOf('/') + 1)
            );
            Set<String> deviceIds = deviceRecordMap.get(edgeNode);
            deviceIds.forEach(deviceId -> {
                int numDeviceEntries = getNumEntries("DEVICE_RECORDS_", edgeNodeDescriptor, deviceId);
                logger.trace("Updating Device Record Info tags for {}/{} with {} entries", edgeNode, deviceId, numDeviceEntries);
                getHistoryStoreCallback().onMetricUpdate(
                        formTagPath("Records Stored", getName(), edgeNode, deviceId),
                        MetricDataType.Int32, numDeviceEntries,
                        "Number of Device level records stored. This tag is updated every 30 seconds", null);
            });
        });
    }

    /****
     * Add EdgeNode to list of EdgeNodes
     * @param edgeNodeDescriptor EdgeNode to register.
     */
    private void registerEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {
        try {
            synchronized (getLock()) {
                // The node key is the descriptor string, the same "group/node" form the tag
                // updaters split.
                if (!nodeSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                    nodeSet.add(edgeNodeDescriptor.getDescriptorString());
                }
            }
        } catch (Exception e) {
            // On failure, membership is removed again so the node is not left half-registered.
            nodeSet.remove(edgeNodeDescriptor.getDescriptorString());
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /****
     * Remove EdgeNode from list of EdgeNodes
     * @param edgeNodeDescriptor EdgeNode to unregister.
     */
    private void unregisterEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {
        try {
            synchronized (getLock()) {
                // Cleanup runs only for a registered node. The order is: drop membership so
                // monitoring stops counting it, remove its tag folder, drop its metrics tables,
                // then delete its Sparkplug ids.
                if (nodeSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                    nodeSet.remove(edgeNodeDescriptor.getDescriptorString());

                    String path = formTagPath(edgeNodeDescriptor.toString(), getName());
                    logger.debug("Removing edge node History Store folder with path: {}", path);

                    getHistoryStoreCallback().removeMetric(path);

                    deleteMetricsTables(edgeNodeDescriptor, null);
                    deleteSparkplugIds(edgeNodeDescriptor, null);
                }
            }
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /****
     * Add EdgeNode to list of record EdgeNodes
     * @param edgeNodeDescriptor EdgeNode to register.
     */
    private void registerRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {
        try {
            synchronized (getLock()) {
                if (!nodeRecordSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                    nodeRecordSet.add(edgeNodeDescriptor.getDescriptorString());
                }
            }
        } catch (Exception e) {
            nodeSet.remove(edgeNodeDescriptor.getDescriptorString());
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /****
     * Remove EdgeNode from list of record EdgeNodes
     * @param edgeNodeDescriptor EdgeNode to unregister.
     */
    private void unregisterRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {
        try {
            synchronized (getLock()) {
                // Same sequence as unregisterEdgeNode, but for the records set and the records
                // tables.
                if (nodeRecordSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                    nodeRecordSet.remove(edgeNodeDescriptor.getDescriptorString());

                    String path = formTagPath(edgeNodeDescriptor.toString(), getName());
                    logger.debug("Removing 'Record' edge node History Store folder with path: {}", path);

                    getHistoryStoreCallback().removeMetric(path);

                    deleteRecordsTables(edgeNodeDescriptor, null);
                    deleteSparkplugIds(edgeNodeDescriptor, null);
                }
            }
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

}
