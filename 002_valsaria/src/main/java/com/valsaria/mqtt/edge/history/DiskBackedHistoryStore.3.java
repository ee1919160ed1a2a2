package com.valsaria.mqtt.edge.history;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * History store that persists store-and-forward metrics and cached births to H2 tables, using
 * per-Edge-Node and per-device alias and context maps to decide what to keep.
 */
public class DiskBackedHistoryStore extends HistoryStore {

    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());

    private Map<EdgeNodeDescriptor, Map<String, MetricContext>> edgeNodeMetricContextMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;
    private Map<EdgeNodeDescriptor, Map<Long, String>> edgeNodeAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>> edgeNodeDeviceAliasToMetricMaps;

    private final int queryTimeout;

    private DataSource dataSource;
    private DiskBackedTableManager tableManager;

    /**
     * A row to insert: the metric's epoch-millisecond timestamp paired with its JSON form.
     */
    private class StoredValue {
        private Long timestamp;
        private String jsonValue;

        public StoredValue(Long timestamp, String jsonValue) {
            this.timestamp = timestamp;
            this.jsonValue = jsonValue;
        }

        public Long getTimestamp() {
            return this.timestamp;
        }

        public String getJsonValue() {
            return this.jsonValue;
        }
    }

    @Override
    public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        // A disabled store returns null, the same result a caller sees when there is nothing to
        // drain.
        if (isEnabled()) {
            return drainNextRecord(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
        }
        return null;
    }

    /**
     * Draining runs over the existing record tables for this Edge Node and device;
     * flushHistoryRecord picks the record from those tables.
     */
    private HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
        return flushHistoryRecord(edgeNodeDescriptor, deviceId, tableNames);
    }

    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date date) {
        // The Edge Node overload passes a null device ID, and that null is what selects the Edge
        // Node's tables rather than a device's.
        replenishMetrics(edgeNodeDescriptor, null, metrics, date);
    }

    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {

        if (isEnabled()) {
            logger.debug("Replenishing metrics for edgeNodeId={} and deviceId={} into table", edgeNodeDescriptor.getDescriptorString(), deviceId);
            replenishIntoMetricsTable(edgeNodeDescriptor, deviceId, metrics, date);
        }
    }

    @Override
    public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord, Date date) {
        replenishRecord(edgeNodeDescriptor, null, historyRecord, date);
    }

    @Override
    public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord, Date date) {
        if (isEnabled()) {
            logger.debug("Replenishing history record for edgeNodeId={} and deviceId={} into table", edgeNodeDescriptor.getDescriptorString(), deviceId);
            // Only the record's metrics are written back; any other state on the HistoryRecord is
            // not persisted here.
            replenishIntoRecordsTable(edgeNodeDescriptor, deviceId, historyRecord.getMetrics(), date);
        }
    }

    @Override
    public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {
        // A null device ID marks the Edge Node's own row in SPARKPLUG_IDS; a device birth uses the
        // same path with its device ID.
        setupSparkplugIdRow(edgeNodeDescriptor, null, payload, true);
    }

    @Override
    public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload) {
        setupSparkplugIdRow(edgeNodeDescriptor, deviceId, payload, true);
    }

    @Override
    public void clearEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (getLock()) {
            logger.debug("Clearing Edge Node Birth for {}", edgeNodeDescriptor);

            // DEVICEID IS NULL restricts the update to the Edge Node's own row, leaving any device
            // rows for the same Edge Node untouched.
            String sql = new StringBuilder()
                    .append("UPDATE ")
                    .append("SPARKPLUG_IDS")
                    .append(" SET ")
                    .append("CACHEDBIRTH").append(" = ? ")
                    .append("WHERE ")
                    .append("EDGENODEID")
                    .append(" = ? ")
                    .append("AND ")
                    .append("DEVICEID")
                    .append(" IS NULL;")
                    .toString();

            if (dataSource == null) {
                logger.error("Failed to clear the Edge Node BIRTH for {} from the '{}' history store", edgeNodeDescriptor, getName());
                return;
            }

            // The same SQL is used for every call, with values passed only as bound parameters;
            // both resources close on exit, and the update is committed explicitly, so rollback is
            // not relied on.
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                statement.setQueryTimeout(queryTimeout);
                // CACHEDBIRTH is set to SQL NULL rather than the row being deleted, so the
                // Sparkplug ID row stays in place while its cached birth is cleared.
                statement.setNull(1, java.sql.Types.BLOB);
                statement.setString(2, edgeNodeDescriptor.toString());
                statement.executeUpdate();
                h2dbConnection.commit();
                logger.debug("Cleared the NBIRTH for {}", edgeNodeDescriptor);
                logger.trace("\tUsing sql: {} with 1={} and 2={} and 3={}", sql, "null", edgeNodeDescriptor, "null");
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to get device names", e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    @Override
    public void clearDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        synchronized (getLock()) {
            logger.debug("Clearing Device Birth for {}/{}", edgeNodeDescriptor, deviceId);
            String sql = new StringBuilder()
                    .append("UPDATE ")
                    .append("SPARKPLUG_IDS")
                    .append(" SET ")
                    .append("CACHEDBIRTH").append(" = ? ")
                    .append("WHERE ")
                    .append("EDGENODEID")
                    .append(" = ? ")
                    .append("AND ")
                    .append("DEVICEID")
                    .append(" = ?;")
                    .toString();

            // Both values are bound into the WHERE clause; the null check comes before the data
            // source check and skips the update entirely.
            if (edgeNodeDescriptor == null || deviceId == null) {
                logger.warn("Edge Node and the Device ID must not be null when clearing a DBIRTH - edgeNodeDescriptor={} and deviceId={}", edgeNodeDescriptor, deviceId);
                return;
            }

            if (dataSource == null) {
                logger.error("Failed to clear the Device BIRTH for {}/{} from the '{}' history store", edgeNodeDescriptor, deviceId, getName());
                return;
            }

            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                statement.setQueryTimeout(queryTimeout);
                statement.setNull(1, java.sql.Types.BLOB);
                statement.setString(2, edgeNodeDescriptor.toString());
                statement.setString(3, deviceId);
                statement.executeUpdate();
                h2dbConnection.commit();
                logger.debug("Cleared the DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
                logger.trace("\tUsing sql: {} with 1={} and 2={} and 3={}", sql, "null", edgeNodeDescriptor.toString(), deviceId);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to get device names", e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    @Override
    public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
        try {
            // A disabled store, or a payload with a null or empty metric list, stores nothing and
            // does not register the Edge Node.
            if (isEnabled() && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
                long startTime = System.nanoTime();

                logger.debug("About to evaluate storing of {} Edge Node metrics for {}", payload.getMetricCount(), edgeNodeDescriptor);
                // Table lookup, table creation, insert and registration all run under the shared
                // store lock, so another thread cannot create the same stamped table or interleave
                // rows in between.
                synchronized (getLock()) {
                    List<StoredValue> valuesList = new ArrayList<>();

                    int numMetricsToInsert = 0;

                    ObjectMapper mapper = new ObjectMapper();
                    // Default typing makes the JSON carry type information, so polymorphic values
                    // in the metric can be read back as their original types.
                    mapper.enableDefaultTyping();
                    for (Metric metric : payload.getMetrics()) {
                        // Aliased metrics may arrive without a name, so the name is resolved
                        // through this Edge Node's alias map before the context lookup, which is
                        // keyed by name.
                        String metricName = getMetricName(metric, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
                        Map<String, MetricContext> edgeNodeMetricContextMap = edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
                        MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;

                        StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                        logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), metricName, storeForwardEnabled);
                        // A metric is stored only when its context says TRUE, or DEFAULT while
                        // store-and-forward is on by default; a metric with no known context
                        // yields null and is never stored.
                        if (storeForwardEnabled == StoreForwardEnabled.TRUE ||
                                (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
                            logger.trace("Storing historical node metric: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                            // The resolved name is written back into the metric and it is flagged
                            // historical before serialization, so the stored JSON carries both
                            // even if the incoming metric only had an alias.
                            metric.setName(metricName);
                            metric.setHistorical(true);

                            // Metric has a value to store!
                            numMetricsToInsert++;

                            String jsonString = mapper.writeValueAsString(metric);
                            logger.trace("mapper.writeValueAsString - Edge Node Metric: {}", jsonString);

                            // The row timestamp is the metric's own timestamp in epoch
                            // milliseconds; a metric without a timestamp throws here and the whole
                            // payload is dropped by the outer catch.
                            valuesList.add(new StoredValue(metric.getTimestamp().getTime(), jsonString));
                        } else if (logger.isTraceEnabled()) {
                            logger.trace("Not storing non-historical metric: {}", metricName);
                            logger.trace("storeForwardEnabled is {}", (storeForwardEnabled == null) ? "null" : "NOT null");
                            logger.trace("metricContext is {}", (metricContext == null) ? "null" : "NOT null");
                            logger.trace("edgeNodeMetricContextMap is {}", (edgeNodeMetricContextMap == null) ? "null" : "NOT null");
                        }
                    }

                    // The table name is derived from the payload timestamp, not from each metric's
                    // timestamp, so every metric in one payload lands in the same stamped table
                    // even when individual metric timestamps differ.
                    String tableName = getStampedTableName("NODE_METRICS_", edgeNodeDescriptor, null, payload.getTimestamp());
                    // An empty result from the table manager means no table with this stamped name
                    // exists yet; setupMetricsTable creates it and its returned name replaces the
                    // derived one for the insert.
                    if (tableManager.getExistingTableNames(tableName).size() == 0) {
                        // This table doesn't exist yet - create it
                        logger.debug("Setting up metrics table for {}", edgeNodeDescriptor);
                        tableName = setupMetricsTable(edgeNodeDescriptor, null, payload.getTimestamp());
                    }

                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ")
                       .append("`").append(tableName).append("` (")
                       .append("TIMESTAMP").append(',')
                       .append("METRIC")
                       .append(')')
                       .append(" VALUES ")
                       .append("(?, ?);");

                    // When no metric qualified, no row is inserted, but the table may still have
                    // been created above and the Edge Node is still registered below.
                    if (numMetricsToInsert > 0) {
                        logger.debug("Attempting to insert {} metrics for Edge Node {}", numMetricsToInsert, edgeNodeDescriptor);
                        executePreparedStatement(tableName, sql.toString(), valuesList);
                    }

                    // Register the Edge Node
                    registerEdgeNode(edgeNodeDescriptor);

                    logger.debug("Finished storing {} Edge Node metrics for {} in {}ms", numMetricsToInsert, edgeNodeDescriptor, (System.nanoTime() - startTime) / 1000000);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to store Edge Node History", e);
        }
    }

    @Override
    public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, Metric metric) {
        try {
            if (isEnabled() && metric != null) {
                long startTime = System.nanoTime();
                logger.debug("About to evaluate storing of a single Edge Node metric for {}", edgeNodeDescriptor);
                synchronized (getLock()) {
                    List<StoredValue> valuesList = new ArrayList<>();

                    int numMetricsToInsert = 0;

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.enableDefaultTyping();

                    // Same name resolution and store-and-forward test as the payload variant,
                    // applied to one metric.
                    String metricName = getMetricName(metric, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
                    Map<String, MetricContext> edgeNodeMetricContextMap = edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
                    MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;

                    StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                    logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), metricName, storeForwardEnabled);
                    if (storeForwardEnabled == StoreForwardEnabled.TRUE ||
                            (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
                        logger.trace("Storing historical node metric: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                        metric.setName(metricName);
                        metric.setHistorical(true);

                        // Metric has a value to store!
                        numMetricsToInsert++;

                        String jsonString = mapper.writeValueAsString(metric);
                        logger.trace("mapper.writeValueAsString - Edge Node Metric: {}", jsonString);

                        valuesList.add(new StoredValue(metric.getTimestamp().getTime(), jsonString));
                    } else if (logger.isTraceEnabled()) {
                        logger.trace("Not storing non-historical metric: {}", metricName);
                        logger.trace("storeForwardEnabled is {}", (storeForwardEnabled == null) ? "null" : "NOT null");
                        logger.trace("metricContext is {}", (metricContext == null) ? "null" : "NOT null");
                        logger.trace("edgeNodeMetricContextMap is {}", (edgeNodeMetricContextMap == null) ? "null" : "NOT null");
                    }

                    // For a single metric the table is stamped from that metric's timestamp, so a
                    // null timestamp fails here before any table is created.
                    String tableName = getStampedTableName("NODE_METRICS_", edgeNodeDescriptor, null, metric.getTimestamp());
                    if (tableManager.getExistingTableNames(tableName).size() == 0) {
                        // This table doesn't exist yet - create it
                        logger.debug("Setting up metrics table for {}", edgeNodeDescriptor);
                        tableName = setupMetricsTable(edgeNodeDescriptor, null, metric.getTimestamp());
                    }

                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ")
                       .append("`").append(tableName).append("` (")
                       .append("TIMESTAMP").append(',')
                       .append("METRIC")
                       .append(')')
                       .append(" VALUES ")
                       .append("(?, ?);");

                    if (numMetricsToInsert > 0) {
                        logger.debug("Attempting to insert {} metrics for Edge Node {}", numMetricsToInsert, edgeNodeDescriptor);
                        executePreparedStatement(tableName, sql.toString(), valuesList);
                    }

                    // Register the Edge Node
                    registerEdgeNode(edgeNodeDescriptor);

                    logger.debug("Finished storing a single Edge Node metric for {} in {}ms", edgeNodeDescriptor, (System.nanoTime() - startTime) / 1000000);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to store Edge Node History", e);
        }
    }

    @Override
    public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Metric metric) {
        try {
            if (isEnabled() && metric != null) {
                long startTime = System.nanoTime();
                logger.debug("About to evaluate storing of a single Device metric for edgeNodId={} and deviceId={}", edgeNodeDescriptor, deviceId);
                synchronized (getLock()) {
                    List<StoredValue> valuesList = new ArrayList<>();

                    int numMetricsToInsert = 0;

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.enableDefaultTyping();

                    // Device contexts and aliases are nested one level deeper, per Edge Node and
                    // then per device, and a missing level at either step yields null and means
                    // the metric is not stored.
                    DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
                    Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
                    Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
                    String metricName = getMetricName(metric, aliasToMetricMap);
                    Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
                    Map<String, MetricContext> metricContextMap = deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
                    MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;

                    StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                    logger.trace("Store and forward status for {} :: {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), deviceId, metricName, storeForwardEnabled);
                    if (storeForwardEnabled == StoreForwardEnabled.TRUE ||
                            (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
                        logger.trace("Storing historical device metric: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor, deviceId);
                        metric.setName(metricName);
                        metric.setHistorical(true);

                        // Metric has a value to store!
                        numMetricsToInsert++;

                        String jsonString = mapper.writeValueAsString(metric);
                        logger.trace("mapper.writeValueAsString - Device Metric: {}", jsonString);

                        valuesList.add(new StoredValue(metric.getTimestamp().getTime(), jsonString));
                    } else if (logger.isTraceEnabled()) {
                        logger.trace("Not storing non-historical metric: {}", metricName);
                        logger.trace("storeForwardEnabled is {}", (storeForwardEnabled == null) ? "null" : "NOT null");
                        logger.trace("metricContext is {}", (metricContext == null) ? "null" : "NOT null");
                        logger.trace("metricContextMap is {}", (metricContextMap == null) ? "null" : "NOT null");
                        logger.trace("deviceMetricContextMap is {}", (deviceMetricContextMap == null) ? "null" : "NOT null");
                        logger.trace("aliasToMetricMap is {}", (aliasToMetricMap == null) ? "null" : "NOT null");
                        logger.trace("deviceAliasToMetricMap is {}", (deviceAliasToMetricMap == null) ? "null" : "NOT null");
                    }

                    // Device metrics go to DEVICE_METRICS_ tables keyed by both Edge Node and
                    // device, kept apart from the Edge Node's NODE_METRICS_ tables.
                    String tableName = getStampedTableName("DEVICE_METRICS_", edgeNodeDescriptor, deviceId, metric.getTimestamp());
                    if (tableManager.getExistingTableNames(tableName).size() == 0) {
                        // This table doesn't exist yet - create it
                        logger.debug("Setting up metrics table for {}{}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
                        tableName = setupMetricsTable(edgeNodeDescriptor, deviceId, metric.getTimestamp());
                    }

                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ")
                       .append("`").append(tableName).append("` (")
                       .append("TIMESTAMP").append(',')
                       .append("METRIC")
                       .append(')')
                       .append(" VALUES ")
                       .append("(?, ?);");

                    if (numMetricsToInsert > 0) {
                        logger.debug("Attempting to insert a single metric for Device {}/{}", edgeNodeDescriptor, deviceId);
                        executePreparedStatement(tableName, sql.toString(), valuesList);
                    }

                    // Register the Device
                    registerDevice(edgeNodeDescriptor, deviceId);

                    logger.debug("Finished storing Device metrics for edgeNodeId={} and deviceId={} in {}ms", edgeNodeDescriptor, deviceId, (System.nanoTime() - startTime) / 1000000);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to store Device History", e);
        }
    }
}
