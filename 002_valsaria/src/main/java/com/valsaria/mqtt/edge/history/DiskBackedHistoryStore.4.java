package com.valsaria.mqtt.edge.history;

import com.valsaria.common.db.h2db.H2DbConnectionService;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.common.util.exception.CirrusException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps metric history and record history in per-node and per-device H2 tables, and drains them
 * one batch per flush call. Callers share one monitor from getLock().
 */
public class DiskBackedHistoryStore extends HistoryStore {

    /** The Constant logger. */
    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());

    /**
     * Keyed by edge node, then device, then metric name. The store-forward setting per metric is
     * read from here when device metrics arrive.
     */
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;
    /**
     * Alias to metric name for edge node metrics. Used to restore names on payloads that carry
     * only aliases.
     */
    private Map<EdgeNodeDescriptor, Map<Long, String>> edgeNodeAliasToMetricMaps;
    /**
     * Alias to metric name per device, under each edge node.
     */
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>> edgeNodeDeviceAliasToMetricMaps;

    private final int queryTimeout;
    private final String dbName;
    private final int tcpPort;
    private DataSource dataSource;

    /** The table manager. */
    private DiskBackedTableManager tableManager;

    /**
     * One row to insert. The timestamp is in epoch milliseconds and the metric is serialized as
     * JSON.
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

    /**
     * Keeps only the metrics whose store-forward setting allows it. All exceptions are logged and
     * swallowed, so a failed store never reaches the caller.
     */
    @Override
    public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
        try {
            if (!isEnabled()) {
                return;
            }

            // A null or empty metric list skips everything, including table setup and device
            // registration.
            if (payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
                // Held across filtering, table setup and insert, so that flush cannot drain a
                // table while it is being filled.
                synchronized (getLock()) {
                    long startTime = System.nanoTime();
                    logger.debug("About to evaluate storing of {} Device metrics for edgeNodId={} and deviceId={}", payload.getMetricCount(), edgeNodeDescriptor, deviceId);

                    List<StoredValue> valuesList = new ArrayList<>();
                    int numMetricsToInsert = 0;
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.enableDefaultTyping();
                    for (Metric metric : payload.getMetrics()) {
                        StoreForwardEnabled storeForwardEnabled = null;
                        String metricName;
                        DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
                        Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
                        Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
                        // The alias is resolved before the context lookup because the context map
                        // is keyed by name. A missing alias map is passed through as null.
                        metricName = getMetricName(metric, aliasToMetricMap);

                        Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
                        Map<String, MetricContext> metricContextMap = deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
                        MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;
                        // A missing map at any level leaves this null, and a null setting means
                        // the metric is not stored.
                        storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;

                        logger.trace("Store and forward status for {} :: {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), deviceId, metricName, storeForwardEnabled);
                        // TRUE always stores. DEFAULT stores only when store-forward is on by
                        // default. Any other value, or null, skips the metric.
                        if (storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
                            logger.trace("Storing historical device metric: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor, deviceId);
                            // The resolved name and the historical flag are set before
                            // serialization so that the stored JSON carries both. This changes the
                            // caller's Metric objects in place.
                            metric.setName(metricName);
                            metric.setHistorical(true);
                            numMetricsToInsert++;
                            String jsonString = mapper.writeValueAsString(metric);
                            logger.trace("mapper.writeValueAsString - Device Metric: {}", jsonString);
                            // metric.getTimestamp() must be non-null here. The row is keyed by the
                            // metric's own time, not the payload time.
                            valuesList.add(new StoredValue(metric.getTimestamp().getTime(), jsonString));
                        } else {
                            // The null checks show which lookup level was missing when a metric is
                            // skipped.
                            if (logger.isTraceEnabled()) {
                                logger.trace("Not storing non-historical metric: {}", metricName);
                                logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
                                logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
                                logger.trace("metricContextMap is {}", metricContextMap == null ? "null" : "NOT null");
                                logger.trace("deviceMetricContextMap is {}", deviceMetricContextMap == null ? "null" : "NOT null");
                                logger.trace("aliasToMetricMap is {}", aliasToMetricMap == null ? "null" : "NOT null");
                                logger.trace("deviceAliasToMetricMap is {}", deviceAliasToMetricMap == null ? "null" : "NOT null");
                            }
                        }
                    }

                    // The table name is stamped from the payload timestamp, not from the
                    // individual metric timestamps.
                    String tableName = getStampedTableName("DEVICE_METRICS_", edgeNodeDescriptor, deviceId, payload.getTimestamp());
                    // A stamped table is created when none exists yet, even if no metric passed
                    // the filter.
                    if (tableManager.getExistingTableNames(tableName).size() == 0) {
                        logger.debug("Setting up metrics table for {}{}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
                        tableName = setupMetricsTable(edgeNodeDescriptor, deviceId, payload.getTimestamp());
                    }

                    StringBuilder sql = new StringBuilder();
                    // The table name is quoted with backticks because it is built from node and
                    // device identifiers. Values are bound as parameters in TIMESTAMP, METRIC
                    // order.
                    sql.append("INSERT INTO ").append("`").append(tableName).append("`").append(" (").append("TIMESTAMP").append(',').append("METRIC").append(")").append(" VALUES ")
                            .append("(").append("?").append(", ").append("?").append(");");

                    if (numMetricsToInsert > 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Attempting to insert {} metrics for Device {}/{}", numMetricsToInsert, edgeNodeDescriptor, deviceId);
                        }
                        executePreparedStatement(tableName, sql.toString(), valuesList);
                    }

                    // Runs even when nothing was inserted, so the device is listed for flushing
                    // either way.
                    registerDevice(edgeNodeDescriptor, deviceId);

                    if (logger.isDebugEnabled()) {
                        // Nanoseconds are converted to milliseconds by integer division, for
                        // example 2,750,000 ns logs as 2 ms.
                        logger.debug("Finished storing Device metrics for edgeNodeId={} and deviceId={} in {}ms", edgeNodeDescriptor, deviceId, (System.nanoTime() - startTime) / 1000000);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to store Device History", e);
        }
    }

    /**
     * Records are stored without any store-forward check. Every metric is renamed from its alias
     * and marked historical before insert.
     */
    @Override
    public void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
        if (!isEnabled()) {
            return;
        }
        if (payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
            payload.getMetrics().forEach(metric -> {
                String metricName = getMetricName(metric, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
                logger.trace("Storing historical Edge Node record: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                metric.setName(metricName);
                metric.setHistorical(true);
            });
            insertIntoRecordsTable(edgeNodeDescriptor, payload.getMetrics(), payload.getTimestamp());
        }
    }

    /**
     * Same as the node record path, but with the device's alias map.
     */
    @Override
    public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
        if (!isEnabled()) {
            return;
        }
        if (payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {

            payload.getMetrics().forEach(metric -> {
                String metricName = getMetricName(metric, edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)));
                logger.trace("Storing historical Device record: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString(), deviceId);
                metric.setName(metricName);
                metric.setHistorical(true);
            });
            insertIntoRecordsTable(edgeNodeDescriptor, deviceId, payload.getMetrics(), payload.getTimestamp());
        }
    }

    /**
     * Each call publishes at most one batch and then returns. The order is node metrics, node
     * records, device metrics, device records. The HistoryPublisher is handed the callback, and a
     * later flush call takes the next batch. flushComplete is called only when nothing is left.
     */
    @Override
    public void flush(HistoryClient client, HistoryFlushCallback callback) {
        // When disabled, completion is still reported for the node and each known device, so
        // callers waiting on the callback are released.
        if (!isEnabled()) {
            logger.info("History store is not enabled");
            EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
            callback.flushMetricsComplete(edgeNodeDescriptor);
            callback.flushRecordsComplete(edgeNodeDescriptor);
            for (String deviceId : getDeviceNames(edgeNodeDescriptor)) {
                callback.flushMetricsComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                callback.flushRecordsComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
            }
            callback.flushComplete();
            return;
        }
        EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
        List<String> tableNames;

        // See if there is any metric history for this Edge Node
        synchronized (getLock()) {
            tableNames = tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null);
            if (hasMetricHistory(edgeNodeDescriptor, tableNames)) {
                logger.debug("Flushing Node Metrics for edgeNodeId={}", edgeNodeDescriptor.getDescriptorString());
                List<Metric> metrics = drainNextMetrics(edgeNodeDescriptor, tableNames);
                boolean isFlushComplete = false;
                // Table names are re-read after draining. The batch is marked final for this
                // category only if no history remains.
                tableNames = tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null);
                if (!hasMetricHistory(edgeNodeDescriptor, tableNames)) {
                    isFlushComplete = true;
                }
                scheduleNextPublish(new HistoryPublisher(this, client, new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NDATA), metrics, callback, isFlushComplete));
                return;
            }
        }

        // See if there is any record history for this Edge Node
        synchronized (getLock()) {
            tableNames = tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null);
            if (hasRecordHistory(edgeNodeDescriptor, tableNames)) {
                HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor, tableNames);
                // A null record falls through to the next phase instead of returning.
                if (historyRecord != null) {
                    logger.debug("Flushing Node Records for edgeNodeId={}", edgeNodeDescriptor.getDescriptorString());
                    boolean isFlushComplete = false;
                    tableNames = tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null);
                    if (!hasRecordHistory(edgeNodeDescriptor, tableNames)) {
                        isFlushComplete = true;
                    }
                    scheduleNextPublish(new HistoryPublisher(this, client, new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NRECORD), historyRecord, callback, isFlushComplete));
                    return;
                }
            }
        }

        // See if there is any metric history for an Edge Node Device
        synchronized (getLock()) {
            // Devices come from getDeviceNames, and the first device with metric history ends the
            // call.
            Iterator<String> iterator = getDeviceNames(edgeNodeDescriptor).iterator();
            while (iterator.hasNext()) {
                String deviceId = iterator.next();

                tableNames = tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId);
                if (hasMetricHistory(edgeNodeDescriptor, deviceId, tableNames)) {
                    logger.debug("Flushing Device Metrics for edgeNodeId={} and deviceId={}", edgeNodeDescriptor.getDescriptorString(), deviceId);
                    List<Metric> metrics = drainNextMetrics(edgeNodeDescriptor, deviceId, tableNames);
                    boolean isFlushComplete = false;
                    tableNames = tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId);
                    if (!hasMetricHistory(edgeNodeDescriptor, deviceId, tableNames)) {
                        isFlushComplete = true;
                    }
                    scheduleNextPublish(new HistoryPublisher(this, client, deviceId, new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DDATA), metrics,
                            callback, isFlushComplete));
                    return;
                }
            }
        }

        // See if there is any record history for an Edge Node Device
        synchronized (getLock()) {
            // The device list is re-queried from the database for the record phase.
            Set<String> deviceNames = getDeviceNamesInternal(edgeNodeDescriptor);
            for (String deviceId : deviceNames) {
                tableNames = tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId);
                if (hasRecordHistory(edgeNodeDescriptor, deviceId, tableNames)) {
                    HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor, deviceId, tableNames);
                    if (historyRecord != null) {
                        logger.debug("Flushing Device Records for edgeNodeId={}, deviceId={}", edgeNodeDescriptor.getDescriptorString(), deviceId);
                        boolean isFlushComplete = false;
                        tableNames = tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId);
                        if (!hasRecordHistory(edgeNodeDescriptor, deviceId, tableNames)) {
                            isFlushComplete = true;
                        }
                        scheduleNextPublish(new HistoryPublisher(this, client, deviceId,
                                new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DRECORD), historyRecord, callback, isFlushComplete));
                        return;
                    }
                }
            }
        }

        // Reached only when no phase had anything to publish.
        callback.flushComplete();
    }

    /**
     * Gets the database name.
     *
     * @return the name of the database
     */
    public String getDatabaseName() {
        return dbName;
    }

    /**
     * Gets the tcp port.
     *
     * @return the tcp port
     */
    public int getTcpPort() {
        return tcpPort;
    }

    /**
     * Delete database.
     */
    public void deleteDatabase() {
        try {
            H2DbConnectionService.deleteInstance(dbName);
            logger.info("H2db database: {} has been deleted", dbName);
        } catch (Exception e) {
            logger.error("Failed to remove H2DB database: {}", dbName, e);
        }
    }

    /**
     * True only when the table's history query counts at least one entry.
     */
    protected boolean hasHistory(String tableName) {
        int numEntries = getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName));
        logger.debug("Checking if {} hasHistory: {}", tableName, numEntries);
        return numEntries > 0;
    }

    /**
     * Returns 0 for a missing table without querying it.
     */
    protected int getNumberOfRows(String tableName, EdgeNodeDescriptor edgeNodeDescriptor) {
        if (!tableManager.tableExists(tableName)) {
            return 0;
        }
        int numEntries = -1;
        int ret = getNumberOfEntriesInternal(tableName, numEntries);
        logger.debug("There are {} records for edgeNodeId={}", ret, edgeNodeDescriptor.getDescriptorString());
        return ret;
    }

    protected int getNumberOfRows(String tableName, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (!tableManager.tableExists(tableName)) {
            return 0;
        }
        int numEntries = -1;
        int ret = getNumberOfEntriesInternal(tableName, numEntries);
        logger.debug("There are {} records for edgeNodeId={}{}", ret, edgeNodeDescriptor.getDescriptorString(), deviceId == null ? "" : " and deviceId=" + deviceId);
        return ret;
    }

    /**
     * Returns an empty set, never null, when the data source is absent or the query fails. Null
     * DEVICEID values are skipped, and the set removes duplicates.
     */
    private Set<String> getDeviceNamesInternal(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (getLock()) {
            Set<String> deviceNames = new HashSet<>();

            String sql = DiskBackedHistoryUtils.formSqlGetDevicesStatement(edgeNodeDescriptor);
            logger.debug("Getting device names for edgeNodeId={}, sql={}", edgeNodeDescriptor, sql);
            if (dataSource == null) {
                logger.error("Failed to get the Device names from the '{}' history store", getName());
                return deviceNames;
            }
            try (Connection h2dbConnection = dataSource.getConnection(); PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                statement.setQueryTimeout(queryTimeout);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        String deviceName = resultSet.getString("DEVICEID");
                        if (deviceName != null) {
                            logger.debug("Found device {} for {} while getting device names", deviceName, edgeNodeDescriptor);
                            deviceNames.add(deviceName);
                        }
                    }
                } catch (Exception e) {
                    // Recovery of the H2 service is attempted only while enabled. During shutdown
                    // a failure is expected and only logged at debug level.
                    if (isEnabled()) {
                        logger.error("Failed to get device names after setting the queryTimeout={}", queryTimeout, e);
                        resetH2DbService();
                    } else {
                        logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                    }
                }
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to get device names", e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
            return deviceNames;
        }
    }

    /**
     * On interrupt the flag is restored so callers up the stack can still see it.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.warn("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Puts metrics back into the oldest existing table so they are drained again before newer
     * data. A table is created from the given date only when none exists.
     */
    private void replenishIntoMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {
        synchronized (getLock()) {
            String tableName = tableManager.getOldestTableName("DEVICE_METRICS_", edgeNodeDescriptor, deviceId);
            if (tableName == null) {
                try {
                    tableName = setupMetricsTable(edgeNodeDescriptor, deviceId, date);
                } catch (CirrusException e) {
                    logger.error("Failed to set up the metrics table for {}{}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
                }
            }
            insertIntoMetricsTable(edgeNodeDescriptor, deviceId, metrics, tableName);
        }
    }

}
