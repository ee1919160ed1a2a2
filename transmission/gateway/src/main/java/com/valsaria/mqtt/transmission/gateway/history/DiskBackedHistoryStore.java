package com.valsaria.mqtt.transmission.gateway.history;

import com.valsaria.common.h2db.H2DbServer;
import com.valsaria.common.h2db.H2DbService;
import com.valsaria.common.h2db.H2dbServiceException;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.model.Alias;
import com.valsaria.mqtt.common.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The disk backed H2 database history store.
 *
 */
public class DiskBackedHistoryStore extends HistoryStore {

    // Logger
    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());
    private static final int HISTORY_STORE_ACCESS_ATTEMPT_COUNT = 3;

    // Managed Tag Provider
    private final GatewayContext gatewayContext = TransmissionSettings.getInstance().getContext();
    private final ManagedTagProvider managedTagProvider = TransmissionSettings.getInstance().getTransmissionTagProvider();
    private final String managedTagProviderName = TransmissionSettings.getInstance().getTransmissionTagProviderName();

    // Monitor DB tag strings
    private static final String DISK_USED_TAG = "Disk Used";
    private static final String LOG_HISTORY_STORE_DEBUG_INFO_TAG = "Log History Store Debug Info";

    // Publishing
    private ScheduledExecutorService publishScheduler;
    private ScheduledExecutorService memoryMonitorScheduler;
    private ScheduledFuture<?> future;
    private boolean enableStoreForwardByDefault;
    private Map<EdgeNodeDescriptor, Map<String, MetricContext>> edgeNodeMetricContextMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;

    // Aliases
    private boolean useAliases;
    private Map<EdgeNodeDescriptor, Map<Long, String>> edgeNodeAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>> edgeNodeDeviceAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<String, Alias<Long>>> edgeNodeMetricToAliasMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, Alias<Long>>>> edgeNodeDeviceMetricToAliasMaps;

    // Basic database commands and schema
    private static final String SQL_CREATE_TABLE_CMD = "CREATE TABLE IF NOT EXISTS";
    private static final String SQL_DROP_TABLE_CMD = "DROP TABLE IF EXISTS ";
    private static final String SPARKPLUG_IDS_TABLE_SCHEMA = "(ID INT IDENTITY(1,1) PRIMARY KEY, "
            + "EDGENODEID VARCHAR (255), "
            + "DEVICEID VARCHAR (255), "
            + "CACHEDBIRTH BLOB )";
    private static final String METRICS_TABLE_SCHEMA = "(ID INT IDENTITY(1,1) PRIMARY KEY, "
            + "TIMESTAMP BIGINT , "
            + "METRIC VARCHAR (65535))";
    private static final String RECORDS_TABLE_SCHEMA = "(ID INT IDENTITY(1,1) PRIMARY KEY, "
            + "TIMESTAMP BIGINT , "
            + "METRICS VARCHAR (65535))";

    // H2 service
    private final String dbName;
    private H2DbServer h2Server;
    private H2DbService h2dbService;
    private DataSource dataSource;
    private Set<String> nodeSet;
    private Set<String> nodeRecordSet;
    private Map<String, Set<String>> deviceMap;
    private Map<String, Set<String>> deviceRecordMap;

    // Rolling history
    private Timer rollingBufferTimer;

    // Table names
    private HashSet<String> historyStoreTables;

    // Lock used to prevent concurrency problems in this state machine
    private final Object lock = new Object();

    public DiskBackedHistoryStore(long id, boolean enabledInConfig, String name,
                                  int edgeNodeMetricCapacity, int deviceMetricCapacity, int flushQuantity, long flushPeriod,
                                  boolean rollingHistoryEnabled, long rollingHistoryPruneInterval, int rollingHistoryMaxAge, int rollingHistoryPruneQuantity) {
        super(id, enabledInConfig, name, edgeNodeMetricCapacity, deviceMetricCapacity, flushQuantity, flushPeriod,
                rollingHistoryEnabled, rollingHistoryPruneInterval, rollingHistoryMaxAge, rollingHistoryPruneQuantity);
        this.dbName = formDatabaseName();
        this.nodeSet = new HashSet<>();
        this.nodeRecordSet = new HashSet<>();
        this.deviceMap = new HashMap<>();
        this.deviceRecordMap = new HashMap<>();
        this.publishScheduler = Executors.newScheduledThreadPool(5);
        this.memoryMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    Thread shutdownHook = new Thread("diskbacked-shutdown-hook") {
        @Override
        public void run() {
            logger.debug("Shuttind down H2");
            disable();
        }
    };

    @Override
    public void enable() {

        synchronized (lock) {

            // Check if the disk-backed history store is allowed to be enabled via configuration file
            if (!isEnabledInConfig()) {
                logger.debug("The '{}' history store record is disabled in configuration", getName());
                setEnabled(false);
                return;
            }

            // Ensure the disk-backed history store is not already enabled
            if (isEnabled()) {
                logger.debug("The '{}' history store is already enabled", getName());
                return;
            }

            // Initialize the disk-backed history store
            logger.info("Enabling the '{}' history store", getName());
            try {

                // Initialize the host data structures
                this.edgeNodeMetricContextMaps = new HashMap<EdgeNodeDescriptor, Map<String, MetricContext>>();
                this.edgeNodeDeviceMetricContextMaps = new HashMap<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>>();
                this.edgeNodeAliasToMetricMaps = new HashMap<EdgeNodeDescriptor, Map<Long, String>>();
                this.edgeNodeDeviceAliasToMetricMaps = new HashMap<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long, String>>>();
                this.edgeNodeMetricToAliasMaps = new HashMap<EdgeNodeDescriptor, Map<String, Alias<Long>>>();
                this.edgeNodeDeviceMetricToAliasMaps = new HashMap<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, Alias<Long>>>>();

                // Start the H2 database server and database connection
                startH2DbService();

                // Perform a DB connection sanity check - delete if unable to access
                boolean historyStoreAccess = false;
                for (int i = 0; i < HISTORY_STORE_ACCESS_ATTEMPT_COUNT; i++) {
                    try {
                        logger.debug("Creating the {} table", "DUMMY_TABLE");
                        createH2dbTable("DUMMY_TABLE", SPARKPLUG_IDS_TABLE_SCHEMA);
                        resetAutoincrement("DUMMY_TABLE");
                        if (i > 0) {
                            logger.info("Successfully recovered DB access");
                        } else {
                            logger.debug("DB access is working properly");
                        }
                        historyStoreAccess = true;
                        break;
                    } catch (Exception e) {

                        logger.error("DB test access failed - attempting to resolve");
                        if (e instanceof H2dbServiceException &&
                                e.getCause() != null &&
                                e.getCause().getMessage() != null &&
                                e.getCause().getMessage().contains("Unable to read the page at position")) {
                            logger.warn("Detected change in DB versions - updating DB");
                            stopH2DbService();
                            deleteDatabase();
                            startH2DbService();
                        } else {
                            logger.error("Unable to reset MQTT disk-backed store and forward DB", e);
                        }
                        continue;
                    }
                }
                if (!historyStoreAccess) {
                    logger.error("History store access attempt FAILED after {} retries - MQTT store and forward is not initialized!", HISTORY_STORE_ACCESS_ATTEMPT_COUNT);
                }

                // Do we have to create the Sparkplug IDs table
                boolean sparkplugIdsTableExists = false;
                try (Connection h2dbConnection = dataSource.getConnection()) {
                    ResultSet resultSet = h2dbConnection.getMetaData().getTables(null, null, "SPARKPLUG_IDS", null);
                    if (resultSet.next()) {
                        logger.debug("Sparkplug IDs table exists");
                        sparkplugIdsTableExists = true;
                    } else {
                        logger.debug("Sparkplug IDs table doesn't exist");
                    }
                } catch (Exception e) {
                    if (isEnabled()) {
                        logger.error("Failed to check status of the {} table", "SPARKPLUG_IDS", e);
                        resetH2DbService();
                    } else {
                        logger.debug("Failed to check status of the {} table", "SPARKPLUG_IDS");
                    }
                }

                // Do we have to update the Sparkplug IDs table to include Cached Births
                if (sparkplugIdsTableExists) {

                    // Does the cached Birth BLOB column exist in the Sparkplug IDs table
                    boolean cachedBirthColumnExists = false;
                    try (Connection h2dbConnection = dataSource.getConnection()) {
                        ResultSet resultSet = h2dbConnection.getMetaData().getColumns(null, null, "SPARKPLUG_IDS", "CACHEDBIRTH");
                        if (resultSet.next()) {
                            logger.debug("Cached Birth column exists in the Sparkplug IDs table");
                            cachedBirthColumnExists = true;
                        } else {
                            logger.debug("Cached Birth column doesn't exist in the Sparkplug IDs table");
                        }
                    } catch (Exception e) {
                        if (isEnabled()) {
                            logger.error("Failed to check status of the {} table", "SPARKPLUG_IDS", e);
                            resetH2DbService();
                        } else {
                            logger.debug("Failed to check status of the {} table", "SPARKPLUG_IDS");
                        }
                    }

                    // Add the cached Birth BLOB in the Sparkplug IDs table
                    if (!cachedBirthColumnExists) {
                        String sql = new StringBuilder().append("ALTER TABLE ").append("SPARKPLUG_IDS")
                                .append(" ADD COLUMN IF NOT EXISTS ").append("CACHEDBIRTH").append(" BLOB").toString();
                        try (Connection h2dbConnection = dataSource.getConnection();
                             Statement statement = h2dbConnection.createStatement()) {
                            statement.addBatch(sql);
                            statement.executeBatch();
                            h2dbConnection.commit();
                            logger.info("Successfully updated the {} table to include cached BIRTHs", "SPARKPLUG_IDS");
                            resetAutoincrement("SPARKPLUG_IDS");
                        } catch (Exception e) {
                            if (isEnabled()) {
                                logger.error("Failed to check status and update the {} table", "SPARKPLUG_IDS", e);
                                resetH2DbService();
                            } else {
                                logger.debug("Failed to check status and update {} table", "SPARKPLUG_IDS", e);
                            }
                        }
                    }
                } else {
                    // Create the Sparkplug IDs table
                    logger.debug("Creating the {} table", "SPARKPLUG_IDS");
                    createH2dbTable("SPARKPLUG_IDS", SPARKPLUG_IDS_TABLE_SCHEMA);
                    resetAutoincrement("SPARKPLUG_IDS");
                }

                // Initialize the Disk Used tag
                try {
                    ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                            managedTagProvider,
                            managedTagProviderName,
                            formTagPath(DISK_USED_TAG, getName()), DataType.Int8, 0L);
                } catch (Exception e) {
                    logger.error("Failed to initialize the {} tag", DISK_USED_TAG, e);
                }

                // Start the monitor thread
                this.future = memoryMonitorScheduler.scheduleAtFixedRate(this::monitorDatabaseSize, 1, 30, TimeUnit.SECONDS);
                logger.info("The '{}' history store is enabled", getName());

                // Setup a rolling buffer if needed
                if (isRollingHistoryEnabled()) {
                    rollingBufferTimer = new Timer();
                    rollingBufferTimer.scheduleAtFixedRate(
                            new RollingHistoryPruningTask(getRollingHistoryMaxAge(), getRollingHistoryPruneQuantity()),
                            getRollingHistoryPruneInterval() * 1000,
                            getRollingHistoryPruneInterval() * 1000);
                }

                // Update status
                setEnabled(true);
                historyStoreTables = getHistoryStoreTablesSet();
            } catch (Exception e) {
                logger.error("Failed to enable the '{}' history store", getName(), e);
            }
        }
    }

    @Override
    public void disable() {

        synchronized (lock) {

            // Update status
            setEnabled(false);

            // Stop the timer
            if (isRollingHistoryEnabled() && rollingBufferTimer != null) {
                rollingBufferTimer.cancel();
                rollingBufferTimer = null;
            }

            // Disable history store access
            logger.info("Disabling disk-backed history store");

            // Stop the monitor thread if running
            if (future != null && !future.isCancelled()) {
                boolean status = future.cancel(true);
                logger.trace("The '{}' monitor thread canceled, status={}", getName(), status);
            }
            future = null;

            // Stop the H2 service and database connection
            try {
                stopH2DbService();
            } catch (Exception e) {
                logger.error("Failed to disable the {} history store", getName(), e);
            } finally {
                edgeNodeMetricContextMaps = null;
                edgeNodeDeviceMetricContextMaps = null;
                edgeNodeAliasToMetricMaps = null;
                edgeNodeDeviceAliasToMetricMaps = null;
                edgeNodeMetricToAliasMaps = null;
                edgeNodeDeviceMetricToAliasMaps = null;
                logger.info("The '{}' history store is disabled", getName());
            }
        }
    }

    @Override
    public void setEnableStoreForwardByDefault(boolean enableStoreForwardByDefault) {
        synchronized (lock) {
            if (isEnabled()) {
                this.enableStoreForwardByDefault = enableStoreForwardByDefault;
            }
        }
    }

    @Override
    public void setNodeMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, Map<String, MetricContext> metricContextMap, boolean useAliases, Map<Long, String> aliasToMetricMap, Map<String, Alias<Long>> metricToAliasMap) throws CirrusException {
        synchronized (lock) {
            if (isEnabled()) {
                this.logger.debug("Setting Node edgeNodeMetricContextMap for {} :: {}", edgeNodeDescriptor, metricContextMap);
                if (metricContextMap != null && !metricContextMap.isEmpty()) {
                    this.edgeNodeMetricContextMaps.put(edgeNodeDescriptor, metricContextMap);
                }
                if (aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
                    this.edgeNodeAliasToMetricMaps.put(edgeNodeDescriptor, aliasToMetricMap);
                }
                if (metricToAliasMap != null && !metricToAliasMap.isEmpty()) {
                    this.edgeNodeMetricToAliasMaps.put(edgeNodeDescriptor, metricToAliasMap);
                }
                this.useAliases = useAliases;
                registerEdgeNode(edgeNodeDescriptor);
                registerRecordEdgeNode(edgeNodeDescriptor);
            } else {
                this.logger.debug("Not setting edgeNodeMetricContextMap for {} :: {}", edgeNodeDescriptor, metricContextMap);
            }
        }
    }

    @Override
    public void setDeviceMetricContextMap(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Map<String, MetricContext> metricContextMap, Map<Long, String> aliasToMetricMap, Map<String, Alias<Long>> metricToAliasMap) throws CirrusException {
        synchronized (lock) {
            if (isEnabled()) {
                this.logger.debug("Setting Device deviceMetricContextMap for {} :: {} :: {} :: {}", edgeNodeDescriptor, deviceId, metricContextMap, aliasToMetricMap);
                DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
                Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = this.edgeNodeDeviceMetricContextMaps.computeIfAbsent(edgeNodeDescriptor, k -> new HashMap<>());
                if (metricContextMap != null && !metricContextMap.isEmpty()) {
                    deviceMetricContextMap.put(deviceDescriptor, metricContextMap);
                }
                Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = this.edgeNodeDeviceAliasToMetricMaps.computeIfAbsent(edgeNodeDescriptor, k -> new HashMap<>());
                if (aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
                    deviceAliasToMetricMap.put(deviceDescriptor, aliasToMetricMap);
                }
                Map<DeviceDescriptor, Map<String, Alias<Long>>> deviceMetricToAliasMap = this.edgeNodeDeviceMetricToAliasMaps.computeIfAbsent(edgeNodeDescriptor, k -> new HashMap<>());
                if (metricToAliasMap != null && !metricToAliasMap.isEmpty()) {
                    deviceMetricToAliasMap.put(deviceDescriptor, metricToAliasMap);
                }
                registerDevice(edgeNodeDescriptor, deviceId);
                registerRecordDevice(edgeNodeDescriptor, deviceId);
            } else {
                this.logger.debug("Not setting deviceMetricContextMap for {} :: {} :: {}", edgeNodeDescriptor, deviceId, metricContextMap);
            }
        }
    }

    @Override
    public Set<String> getEdgeNodeNames() {

        Set<String> edgeNodeNames;
        synchronized (lock) {
            edgeNodeNames = new HashSet<>();
            if (isEnabled()) {
                String sql = DiskBackedHistoryUtils.formSqlGetEdgeNodesStatement();
                logger.debug("Getting Edge Node names, sql={}", sql);
                try (Connection h2dbConnection = dataSource.getConnection();
                     PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                     ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        edgeNodeNames.add(resultSet.getString("EDGENODEID"));
                    }
                } catch (Exception e) {
                    if (isEnabled()) {
                        logger.error("Failed to get node names", e);
                        resetH2DbService();
                    } else {
                        logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                    }
                }
            }
        }
        return edgeNodeNames;
    }

    @Override
    public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
        // Nothing to do
    }

    @Override
    public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
        try {
            unregisterEdgeNode(edgeNodeDescriptor);
            unregisterRecordEdgeNode(edgeNodeDescriptor);
        } catch (CirrusException e) {
            logger.warn("Failed to remove EdgeNode {} by name", edgeNodeDescriptor.getDescriptorString(), e);
        }
    }

    @Override
    public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
        Set<String> deviceNames = new HashSet<>();
        synchronized (lock) {
            if (isEnabled()) {
                deviceNames = getDeviceNamesInternal(edgeNodeDescriptor);
            }
        }
        return deviceNames;
    }

    @Override
    public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        // Nothing to do
    }

    @Override
    public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        try {
            unregisterDevice(edgeNodeDescriptor, deviceId);
            unregisterRecordDevice(edgeNodeDescriptor, deviceId);
        } catch (CirrusException e) {
            logger.warn("Failed to remove Device {} by name", deviceId, e);
        }
    }

    @Override
    public boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
        boolean ret = false;
        if (isEnabled()) {
            if (hasHistoryMigration(edgeNodeDescriptor, null)) {
                ret = true;
            } else {
                ret = getNumberOfEntriesInternal(getTableName("METRICS_", edgeNodeDescriptor, null), edgeNodeDescriptor, 1) > 0;
            }
            logger.debug("Has history for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), ret);
        }
        return ret;
    }

    @Override
    public boolean hasHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        boolean ret = false;
        if (isEnabled()) {
            if (hasHistoryMigration(edgeNodeDescriptor, deviceId)) {
                ret = true;
            } else {
                ret = getNumberOfEntriesInternal(getTableName("METRICS_", edgeNodeDescriptor, deviceId), edgeNodeDescriptor, deviceId, 1) > 0;
            }
            logger.debug("Has history for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, ret);
        }
        return ret;
    }

    @Override
    public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
        boolean ret = false;
        if (isEnabled()) {
            if (hasRecordHistoryMigration(edgeNodeDescriptor, null)) {
                ret = true;
            } else {
                ret = getNumberOfEntriesInternal(getTableName("RECORDS_", edgeNodeDescriptor, null), edgeNodeDescriptor, 1) > 0;
            }
            logger.debug("Has record history for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), ret);
        }
        return ret;
    }

    @Override
    public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        boolean ret = false;
        if (isEnabled()) {
            if (hasRecordHistoryMigration(edgeNodeDescriptor, deviceId)) {
                ret = true;
            } else {
                ret = getNumberOfEntriesInternal(getTableName("RECORDS_", edgeNodeDescriptor, deviceId), edgeNodeDescriptor, deviceId, 1) > 0;
            }
            logger.debug("Has record history for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, ret);
        }
        return ret;
    }

    @Override
    public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {

        // Get the cached BIRTH
        String sql = new StringBuilder().append("SELECT ").append("CACHEDBIRTH").append(" FROM ")
                .append("SPARKPLUG_IDS").append(" WHERE ").append("EDGENODEID").append(" = ?").toString();
        ResultSet resultSet = null;
        try (Connection h2dbConnection = dataSource.getConnection();
             PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {

            // Execute the query
            statement.setString(1, edgeNodeDescriptor.toString());
            resultSet = statement.executeQuery();

            // Parse and reconstruct the BIRTH
            if (resultSet.next()) {
                InputStream inputStream = resultSet.getBinaryStream("CACHEDBIRTH");
                if (inputStream != null) {
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    logger.debug("Got the NBIRTH for {} with size={}", edgeNodeDescriptor, bytes.length);
                    return bytes;
                } else {
                    logger.debug("No NBIRTH stored for {}", edgeNodeDescriptor);
                    return null;
                }
            }
        } catch (Exception e) {
            if (isEnabled()) {
                logger.error("Failed to get the Edge Node BIRTH for {}", edgeNodeDescriptor, e);
                resetH2DbService();
            } else {
                logger.debug("Failed to get the Edge Node BIRTH for {}", edgeNodeDescriptor);
            }
            return null;
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                    resultSet = null;
                } catch (Exception e) {
                    logger.error("Failed to close the resultSet", e);
                }
            }
        }

        logger.warn("Failed to fetch the NBIRTH for {}", edgeNodeDescriptor);
        return null;
    }

    @Override
    public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {

        // Get the cached BIRTH
        String sql = new StringBuilder().append("SELECT ").append("CACHEDBIRTH").append(" FROM ")
                .append("SPARKPLUG_IDS").append(" WHERE ").append("EDGENODEID").append(" = ? AND ")
                .append("DEVICEID").append(" = ?").toString();
        ResultSet resultSet = null;
        try (Connection h2dbConnection = dataSource.getConnection();
             PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {

            // Execute the query
            statement.setString(1, edgeNodeDescriptor.toString());
            statement.setString(2, deviceId);
            resultSet = statement.executeQuery();

            // Parse and reconstruct the DBIRTH
            while (resultSet.next()) {
                InputStream inputStream = resultSet.getBinaryStream("CACHEDBIRTH");
                if (inputStream != null) {
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    logger.debug("Got the DBIRTH for {}/{} with size={}", edgeNodeDescriptor, deviceId, bytes.length);
                    return bytes;
                } else {
                    logger.debug("No DBIRTH stored for {}/{}", edgeNodeDescriptor, deviceId);
                }
            }
        } catch (Exception e) {
            if (isEnabled()) {
                logger.error("Failed to get the Device BIRTH for {}/{}", edgeNodeDescriptor, deviceId, e);
                resetH2DbService();
            } else {
                logger.debug("Failed to get the Device BIRTH for {}/{}", edgeNodeDescriptor, deviceId);
            }
            return null;
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                    resultSet = null;
                } catch (Exception e) {
                    logger.error("Failed to close the resultSet", e);
                }
            }
        }

        logger.warn("Failed to fetch the DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
        return null;
    }

    @Override
    public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
        List<Metric> metrics = new ArrayList<>();
        if (isEnabled()) {
            metrics = drainMetrics(edgeNodeDescriptor, -1);
        }
        return metrics;
    }

    @Override
    public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        List<Metric> metrics = new ArrayList<>();
        if (isEnabled()) {
            metrics = drainMetrics(edgeNodeDescriptor, deviceId, -1);
        }
        return metrics;
    }

    @Override
    public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
        List<HistoryRecord> historyRecords = new ArrayList<>();
        if (isEnabled()) {
            historyRecords = drainRecords(edgeNodeDescriptor);
        }
        return historyRecords;
    }

    @Override
    public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        return drainRecords(edgeNodeDescriptor, deviceId);
    }

    @Override
    public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
        List<Metric> metrics = new ArrayList<>();
        if (isEnabled()) {
            metrics = drainMetrics(edgeNodeDescriptor, getFlushQuantity());
        }
        return metrics;
    }

    @Override
    public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        List<Metric> metrics = new ArrayList<>();
        if (isEnabled()) {
            metrics = drainMetrics(edgeNodeDescriptor, deviceId, getFlushQuantity());
        }
        return metrics;
    }

    @Override
    public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
        return drainNextRecord(edgeNodeDescriptor, null);
    }

    @Override
    public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        HistoryRecord historyRecord = null;
        if (isEnabled()) {
            historyRecord = flushHistoryRecord(edgeNodeDescriptor, deviceId);
        }
        return historyRecord;
    }

    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics) {
        replenishMetrics(edgeNodeDescriptor, null, metrics);
    }

    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics) {
        if (isEnabled()) {
            logger.debug("Replenishing metrics for edgeNodeId={} and deviceId={} into {} table", edgeNodeDescriptor.getDescriptorString(), deviceId, getTableName("METRICS_", edgeNodeDescriptor, deviceId));
            insertIntoMetricsTable(edgeNodeDescriptor, deviceId, metrics);
        }
    }

    @Override
    public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord) {
        replenishRecord(edgeNodeDescriptor, null, historyRecord);
    }

    @Override
    public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord) {
        if (isEnabled()) {
            logger.debug("Replenishing history record for edgeNodeId={} and deviceId={} into {} table", edgeNodeDescriptor.getDescriptorString(), deviceId, getTableName("RECORDS_", edgeNodeDescriptor, deviceId));
            insertIntoRecordsTable(edgeNodeDescriptor, deviceId, historyRecord.getMetrics());
        }
    }

    @Override
    public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {
        String sql = new StringBuilder().append("UPDATE ").append("SPARKPLUG_IDS").append(" SET ")
                .append("CACHEDBIRTH").append(" = ? WHERE ").append("EDGENODEID").append(" = ?").toString();
        try (Connection h2dbConnection = dataSource.getConnection();
             PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
            statement.setBlob(1, inputStream);
            statement.setString(2, edgeNodeDescriptor.toString());
            statement.executeUpdate();
            logger.debug("Updated the NBIRTH for {}", edgeNodeDescriptor);
        } catch (Exception e) {
            if (isEnabled()) {
                logger.error("Failed to get device names", e);
                resetH2DbService();
            } else {
                logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
            }
        }
    }

    @Override
    public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload) {
        String sql = new StringBuilder().append("UPDATE ").append("SPARKPLUG_IDS").append(" SET ")
                .append("CACHEDBIRTH").append(" = ? WHERE ").append("EDGENODEID").append(" = ? AND ")
                .append("DEVICEID").append(" = ?").toString();
        try (Connection h2dbConnection = dataSource.getConnection();
             PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
            statement.setBlob(1, inputStream);
            statement.setString(2, edgeNodeDescriptor.toString());
            statement.setString(3, deviceId);
            statement.executeUpdate();
            logger.debug("Updated the DBIRTH for {}", edgeNodeDescriptor);
        } catch (Exception e) {
            if (isEnabled()) {
                logger.error("Failed to get device names", e);
                resetH2DbService();
            } else {
                logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
            }
        }
    }

    @Override
    public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {

        // Evaluate and store the node-level metrics
        try {

            // Ignore this request if the disk-backed history store is not enabled
            if (!isEnabled() || payload.getMetrics() == null || payload.getMetrics().isEmpty()) {
                return;
            }

            long startTime = System.nanoTime();
            logger.debug("About to evaluate storing of {} Edge Node metrics for {}", payload.getMetricCount(), edgeNodeDescriptor);

            // Figure out how many metrics we have experienced (if any exceed the maximum free capacity, drop them)
            int numMetrics = payload.getMetrics().size();
            String tableName = getTableName("METRICS_", edgeNodeDescriptor, null);
            if (calculateNumberOfRecordsToInsert(tableName, edgeNodeDescriptor, null, numMetrics) == numMetrics) {

                // Insert the new in-coming metrics - all or nothing
                StringBuilder sql = new StringBuilder();
                int numMetricsToInsert = 0;
                ObjectMapper mapper = new ObjectMapper();
                mapper.enableDefaultTyping();
                sql.append("INSERT INTO ").append(tableName).append(" (").append("TIMESTAMP").append(',')
                        .append("METRIC").append(')').append(" VALUES ");
                for (org.eclipse.tahu.message.model.Metric metric : payload.getMetrics()) {

                    // Check if we should store this metric
                    String metricName = getMetricName(metric, this.useAliases, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
                    Map<String, MetricContext> edgeNodeMetricContextMap = this.edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
                    MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;
                    StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                    logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), metricName, storeForwardEnabled);
                    if (storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && this.enableStoreForwardByDefault)) {
                        logger.trace("Storing historical node metric: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                        metric.setName(metricName);
                        metric.setHistorical(true);
                        numMetricsToInsert++;
                        String jsonString = mapper.writeValueAsString(metric);
                        logger.trace("mapper.writeValueAsString - Metric: {}", jsonString);
                        // Single quotes are doubled to keep the SQL string literal intact
                        sql.append("\n(").append(metric.getTimestamp().getTime()).append(", '").append(jsonString.replace("'", "''")).append("'),");
                    } else {
                        logger.trace("Not storing non-historical metric: {}", metricName);
                        if (logger.isTraceEnabled()) {
                            logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
                            logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
                            logger.trace("edgeNodeMetricContextMap is {}", edgeNodeMetricContextMap == null ? "null" : "NOT null");
                        }
                    }
                }

                // Perform the batch insert - if needed
                if (numMetricsToInsert > 0) {
                    sql.replace(sql.length() - 1, sql.length(), ";");
                    executeStatement(sql.toString());
                }
            } else {

                // Insert as many of the in-coming metrics as there is room for
                List<org.eclipse.tahu.message.model.Metric> metricsToStore = new ArrayList<>();
                payload.getMetrics().forEach(metric -> {

                    // Check if this metric should be stored
                    String metricName = getMetricName(metric, this.useAliases, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
                    Map<String, MetricContext> edgeNodeMetricContextMap = this.edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
                    MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;
                    StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                    logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), metricName, storeForwardEnabled);
                    if (storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && this.enableStoreForwardByDefault)) {
                        logger.trace("Storing historical node metric: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                        metric.setName(metricName);
                        metric.setHistorical(true);
                        metricsToStore.add(metric);
                    } else {
                        logger.trace("Not storing non-historical metric: {}", metricName);
                    }
                });
                insertIntoMetricsTable(edgeNodeDescriptor, metricsToStore);
            }

            // Make sure the Edge Node is registered
            registerEdgeNode(edgeNodeDescriptor);

            // Log performance info
            logger.debug("Finished storing Edge Node metrics for {} in {}ms", edgeNodeDescriptor, (System.nanoTime() - startTime) / 1000000L);
        } catch (Exception e) {
            logger.error("Failed to store Edge Node History", e);
        }
    }

    @Override
    public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {

        // Evaluate and store the device-level metrics
        try {

            // Ignore this request if the disk-backed history store is not enabled
            if (!isEnabled() || payload.getMetrics() == null || payload.getMetrics().isEmpty()) {
                return;
            }

            long startTime = System.nanoTime();
            logger.debug("About to evaluate storing of {} Device metrics for edgeNodId={} and deviceId={}", payload.getMetricCount(), edgeNodeDescriptor, deviceId);

            // Figure out how many metrics we have experienced (if any exceed the maximum free capacity, drop them)
            int numMetrics = payload.getMetrics().size();
            String tableName = getTableName("METRICS_", edgeNodeDescriptor, deviceId);
            if (calculateNumberOfRecordsToInsert(tableName, edgeNodeDescriptor, deviceId, numMetrics) == numMetrics) {

                // Insert the new in-coming metrics - all or nothing
                StringBuilder sql = new StringBuilder();
                int numMetricsToInsert = 0;
                ObjectMapper mapper = new ObjectMapper();
                mapper.enableDefaultTyping();
                sql.append("INSERT INTO ").append(tableName).append(" (").append("TIMESTAMP").append(',')
                        .append("METRIC").append(')').append(" VALUES ");
                for (org.eclipse.tahu.message.model.Metric metric : payload.getMetrics()) {

                    // Check if we should store this metric
                    DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
                    Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
                    Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
                    String metricName = getMetricName(metric, this.useAliases, aliasToMetricMap);
                    Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = this.edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
                    Map<String, MetricContext> metricContextMap = deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
                    MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;
                    StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                    logger.trace("Store and forward status for {} :: {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), deviceId, metricName, storeForwardEnabled);
                    if (storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && this.enableStoreForwardByDefault)) {
                        logger.trace("Storing historical node metric: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                        metric.setName(metricName);
                        metric.setHistorical(true);
                        numMetricsToInsert++;
                        String jsonString = mapper.writeValueAsString(metric);
                        logger.trace("mapper.writeValueAsString - Metric: {}", jsonString);
                        // Single quotes are doubled to keep the SQL string literal intact
                        sql.append("\n(").append(metric.getTimestamp().getTime()).append(", '").append(jsonString.replace("'", "''")).append("'),");
                    } else {
                        logger.trace("Not storing non-historical metric: {}", metricName);
                        if (logger.isTraceEnabled()) {
                            logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
                            logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
                            logger.trace("metricContextMap is {}", metricContextMap == null ? "null" : "NOT null");
                            logger.trace("deviceMetricContextMap is {}", deviceMetricContextMap == null ? "null" : "NOT null");
                            logger.trace("aliasToMetricMap is {}", aliasToMetricMap == null ? "null" : "NOT null");
                            logger.trace("deviceAliasToMetricMap is {}", deviceAliasToMetricMap == null ? "null" : "NOT null");
                        }
                    }
                }

                // Perform the batch insert - if needed
                if (numMetricsToInsert > 0) {
                    sql.replace(sql.length() - 1, sql.length(), ";");
                    executeStatement(sql.toString());
                }
            } else {

                // Insert as many of the in-coming metrics as there is room for
                List<org.eclipse.tahu.message.model.Metric> metricsToStore = new ArrayList<>();
                payload.getMetrics().forEach(metric -> {

                    // Check if this metric should be stored
                    DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
                    Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
                    Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
                    String metricName = getMetricName(metric, this.useAliases, aliasToMetricMap);
                    Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = this.edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
                    Map<String, MetricContext> metricContextMap = deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
                    MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;
                    StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                    logger.trace("Store and forward status for {} :: {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), deviceId, metricName, storeForwardEnabled);
                    if (storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && this.enableStoreForwardByDefault)) {
                        logger.trace("Storing historical device metric: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString(), deviceId);
                        metric.setName(metricName);
                        metric.setHistorical(true);
                        metricsToStore.add(metric);
                    } else {
                        logger.trace("Not storing non-historical metric: {}", metricName);
                        if (logger.isTraceEnabled()) {
                            logger.trace("storeForwardEnabled is {}", storeForwardEnabled == null ? "null" : "NOT null");
                            logger.trace("metricContext is {}", metricContext == null ? "null" : "NOT null");
                            logger.trace("metricContextMap is {}", metricContextMap == null ? "null" : "NOT null");
                            logger.trace("deviceMetricContextMap is {}", deviceMetricContextMap == null ? "null" : "NOT null");
                            logger.trace("aliasToMetricMap is {}", aliasToMetricMap == null ? "null" : "NOT null");
                            logger.trace("deviceAliasToMetricMap is {}", deviceAliasToMetricMap == null ? "null" : "NOT null");
                        }
                    }
                });
                insertIntoMetricsTable(edgeNodeDescriptor, deviceId, metricsToStore);
            }

            // Make sure the Device is registered
            registerDevice(edgeNodeDescriptor, deviceId);

            // Log performance info
            logger.debug("Finished storing Device metrics for edgeNodeId={} and deviceId={} in {}ms", edgeNodeDescriptor, deviceId, (System.nanoTime() - startTime) / 1000000L);
        } catch (Exception e) {
            logger.error("Failed to store Device History", e);
        }
    }

    @Override
    public void storeEdgeNodeRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
        if (!isEnabled() || payload.getMetrics() == null || payload.getMetrics().isEmpty()) {
            return;
        }
        payload.getMetrics().forEach(metric -> {
            String metricName = getMetricName(metric, this.useAliases, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
            logger.trace("Storing historical node record: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
            metric.setName(metricName);
            metric.setHistorical(true);
        });
        insertIntoRecordsTable(edgeNodeDescriptor, payload.getMetrics());
    }

    @Override
    public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
        if (!isEnabled() || payload.getMetrics() == null || payload.getMetrics().isEmpty()) {
            return;
        }
        payload.getMetrics().forEach(metric -> {
            Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
            String metricName = getMetricName(metric, this.useAliases, deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) : null);
            logger.trace("Storing historical device record: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString(), deviceId);
            metric.setName(metricName);
            metric.setHistorical(true);
        });
        insertIntoRecordsTable(edgeNodeDescriptor, deviceId, payload.getMetrics());
    }

    @Override
    public void flush(HistoryClient client, HistoryFlushCallback callback) {

        // If the history store is not enabled, this is a no-op
        if (!isEnabled()) {
            logger.info("History store is not enabled");
            EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
            callback.flushMetricComplete(edgeNodeDescriptor);
            callback.flushRecordComplete(edgeNodeDescriptor);
            for (String deviceId : getDeviceNames(edgeNodeDescriptor)) {
                callback.flushMetricComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                callback.flushRecordComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
            }
            callback.flushComplete();
            setFlushComplete(true);
            return;
        }

        // Check for metrics on the primary Edge Node
        EdgeNodeDescriptor edgeNodeDescriptor = client.getEdgeNodeDescriptorObject();
        if (hasHistory(edgeNodeDescriptor)) {
            logger.debug("Flushing Node Metrics for edgeNodeId={}", edgeNodeDescriptor.getDescriptorString());
            scheduleNextPublish(new HistoryPublisher(
                    this,
                    client,
                    StringUtils.join(new String[]{"spBv1.0", "/", client.getGroupId(), "/NDATA/", edgeNodeDescriptor.getEdgeNodeId()}),
                    drainNextMetrics(edgeNodeDescriptor),
                    callback));
            if (!hasHistory(edgeNodeDescriptor)) {
                callback.flushMetricComplete(edgeNodeDescriptor);
            }
            return;
        } else {
            callback.flushMetricComplete(edgeNodeDescriptor);
        }

        // Check for records on the primary Edge Node
        if (hasRecordHistory(edgeNodeDescriptor)) {
            HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor);
            if (historyRecord != null) {
                logger.debug("Flushing Node Records for edgeNodeId={}", edgeNodeDescriptor.getDescriptorString());
                scheduleNextPublish(new HistoryPublisher(
                        this,
                        client,
                        StringUtils.join(new String[]{"spBv1.0", "/", client.getGroupId(), "/NRECORD/", edgeNodeDescriptor.getEdgeNodeId()}),
                        historyRecord,
                        callback));
            }
            if (!hasRecordHistory(edgeNodeDescriptor)) {
                callback.flushRecordComplete(edgeNodeDescriptor);
            }
            return;
        } else {
            callback.flushRecordComplete(edgeNodeDescriptor);
        }

        // Check for metrics on any devices attached to the primary Edge Node
        for (String deviceId : getDeviceNames(edgeNodeDescriptor)) {
            if (hasHistory(edgeNodeDescriptor, deviceId)) {
                logger.debug("Flushing Device Metrics for edgeNodeId={} and deviceId={}", edgeNodeDescriptor.getDescriptorString(), deviceId);
                scheduleNextPublish(new HistoryPublisher(
                        this,
                        client,
                        deviceId,
                        StringUtils.join(new String[]{"spBv1.0", "/", client.getGroupId(), "/DDATA/", edgeNodeDescriptor.getEdgeNodeId(), "/", deviceId}),
                        drainNextMetrics(edgeNodeDescriptor, deviceId),
                        callback));
                if (!hasHistory(edgeNodeDescriptor, deviceId)) {
                    callback.flushMetricComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                }
                return;
            } else {
                callback.flushMetricComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
            }
        }

        // Check for records on any devices attached to the primary Edge Node
        Set<String> deviceNames = getDeviceNamesInternal(edgeNodeDescriptor);
        for (String deviceId : deviceNames) {
            if (hasRecordHistory(edgeNodeDescriptor, deviceId)) {
                HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor, deviceId);
                if (historyRecord != null) {
                    logger.debug("Flushing Device Records for edgeNodeId={}, deviceId={}", edgeNodeDescriptor.getDescriptorString(), deviceId);
                    scheduleNextPublish(new HistoryPublisher(
                            this,
                            client,
                            deviceId,
                            StringUtils.join(new String[]{"spBv1.0", "/", client.getGroupId(), "/DRECORD/", edgeNodeDescriptor.getEdgeNodeId(), "/", deviceId}),
                            historyRecord,
                            callback));
                }
                if (!hasRecordHistory(edgeNodeDescriptor, deviceId)) {
                    callback.flushRecordComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                }
                return;
            } else {
                callback.flushRecordComplete(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
            }
        }

        // Flush complete
        callback.flushComplete();
        setFlushComplete(true);
    }

    @Override
    public void scheduleNextPublish(Runnable publisher) {
        publishScheduler.schedule(publisher, getFlushPeriod(), TimeUnit.MILLISECONDS);
    }

    // ===================================== Internal ==================================================================

    /**
     * Gets the formatted name of this disk-backed MQTT connection which conforms to H2DB
     * database name rules.
     *
     * @return the db name
     */
    public String getDatabaseName() {
        return dbName;
    }

    /**
     * Deletes the disk-backed database file.
     */
    public void deleteDatabase() {
        try {
            H2DbService.deleteInstance(dbName);
            logger.info("H2db database: {} has been deleted", dbName);
        } catch (Exception e) {
            logger.error("Failed to remove H2DB database: {}", dbName, e);
        }
    }

    /**
     * Gets the internal table name for the given Edge Node descriptor and optional device id.
     *
     * @param tablePrefix        the table prefix for this table name
     * @param edgeNodeDescriptor the Edge Node descriptor associated with the table name
     * @param deviceId           the optional device id associated with the table name
     * @return the database table name
     */
    public String getTableName(String tablePrefix, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (deviceId != null) {
            return quoteIdentifier(StringUtils.join(new String[]{tablePrefix,
                    edgeNodeDescriptor.getGroupId(), "_", edgeNodeDescriptor.getEdgeNodeId(), "_", deviceId}));
        } else {
            return quoteIdentifier(StringUtils.join(new String[]{tablePrefix,
                    edgeNodeDescriptor.getGroupId(), "_", edgeNodeDescriptor.getEdgeNodeId()}));
        }
    }

    /**
     * Wraps the given name in double quotes, doubling any embedded double quotes.
     *
     * @param name the raw identifier
     * @return the quoted identifier
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the raw identifier for the given quoted identifier.
     *
     * @param quotedName the quoted identifier
     * @return the raw identifier
     */
    private static String unquoteIdentifier(String quotedName) {
        return quotedName.substring(1, quotedName.length() - 1).replace("\"\"", "\"");
    }

    /**
     * Determines if the given table has any history stored within it.
     *
     * @param tableName the name of the table that may contain history
     * @return true if history exists for the given table name, otherwise false
     */
    protected boolean hasHistory(String tableName) {
        return getNumberOfEntriesInternal(DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName)) > 0;
    }

    protected int getNumberOfRecords(String tableName, EdgeNodeDescriptor edgeNodeDescriptor) {
        int ret = getNumberOfEntriesInternal(tableName, edgeNodeDescriptor, -1);
        logger.debug("There are {} records for edgeNodeId={}", ret, edgeNodeDescriptor.getDescriptorString());
        return ret;
    }

    protected int getNumberOfRecords(String tableName, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        int ret = getNumberOfEntriesInternal(tableName, edgeNodeDescriptor, deviceId, -1);
        logger.debug("There are {} records for edgeNodeId={} and deviceId={}", ret, edgeNodeDescriptor.getDescriptorString(), deviceId);
        return ret;
    }

    /**
     * Returns a list of device names for the given Edge Node descriptor.
     *
     * @return a list of device names associated with the given Edge Node descriptor
     */
    private Set<String> getDeviceNamesInternal(EdgeNodeDescriptor edgeNodeDescriptor) {
        Set<String> deviceNames;
        synchronized (lock) {
            deviceNames = new HashSet<>();
            String sql = DiskBackedHistoryUtils.formSqlGetDevicesStatement(edgeNodeDescriptor);
            logger.debug("Getting device names for edgeNodeId={},  sql={}", edgeNodeDescriptor, sql);
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    logger.debug("Found device {} for {} while getting device names", resultSet.getString("DEVICEID"), edgeNodeDescriptor);
                    deviceNames.add(resultSet.getString("DEVICEID"));
                }
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to get device names", e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
        return deviceNames;
    }

    /**
     * Creates a table that the stores data type is defined by the given schema name, if it does not already exist.
     *
     * @param name   the name of the table to create
     * @param schema the schema (table) associated with where this data will be stored
     * @throws H2dbServiceException if unable to create the given table
     */
    private void createH2dbTable(String name, String schema) throws H2dbServiceException {
        synchronized (lock) {
            StringBuilder sbSql = new StringBuilder();
            sbSql.append(SQL_CREATE_TABLE_CMD).append(' ').append(name).append(' ').append(schema).append(';');
            logger.debug("Creating {} H2db table, sql={} ", name, sbSql);
            boolean status = false;
            int retries = HISTORY_STORE_ACCESS_ATTEMPT_COUNT;
            Exception ex = null;
            while (retries > 0) {
                --retries;
                try (Connection h2dbConnection = dataSource.getConnection();
                     Statement statement = h2dbConnection.createStatement()) {
                    statement.executeUpdate(sbSql.toString());
                    status = true;
                } catch (Exception e) {
                    logger.error("Failed to create database table: {}, exception: {}, retries left: {}", name, e.getMessage(), retries);
                    ex = e;
                    // Keep going
                }
                if (status) {
                    break;
                }

                // Sleep for a bit before trying again
                sleep(2000);
            }
            if (status) {
                logger.info("Created database table: {}", name);
            } else {
                throw new H2dbServiceException("Failed to create database table:" + name, ex);
            }
        }
    }

    /**
     * Sleeps for the specified number of milliseconds.
     *
     * @param time the time to sleep in milliseconds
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
     * Delete a table through sql "DROP TABLE IF EXISTS" command.
     *
     * @param name the name of the table to delete
     * @throws H2dbServiceException if unable to delete the given table
     */
    private void deleteH2dbTable(String name) throws H2dbServiceException {

        // Enter the lock
        synchronized (lock) {
            StringBuilder sbSql = new StringBuilder();
            sbSql.append(SQL_DROP_TABLE_CMD).append(name).append(';');
            logger.debug("Deleting {} H2db table, sql={} ", name, sbSql);
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.executeUpdate(sbSql.toString());
            } catch (Exception e) {
                throw new H2dbServiceException("Failed to delete database table:" + name, e);
            }
        }
    }

    /**
     * Calculates the number of records that can be added for the given Edge Node descriptor and given device id.
     *
     * @param tableName          the name of the table
     * @param edgeNodeDescriptor the descriptor of the edge node
     * @param deviceId           the optional device id
     * @param numRecordsToInsert the number of records to (try) and insert
     * @return the number of records that fit within the remaining capacity
     */
    private int calculateNumberOfRecordsToInsert(String tableName, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int numRecordsToInsert) {

        // Check capacity constraints
        int metricCapacity;
        int numCurrentRecords;
        if (deviceId != null) {
            metricCapacity = getDeviceMetricCapacity();
            numCurrentRecords = getNumberOfEntriesInternal(tableName, edgeNodeDescriptor, deviceId, -1);
        } else {
            metricCapacity = getEdgeNodeMetricCapacity();
            numCurrentRecords = getNumberOfEntriesInternal(tableName, edgeNodeDescriptor, -1);
        }
        int numExtraRecords = (numCurrentRecords + numRecordsToInsert) - metricCapacity;
        return (numExtraRecords > 0 ? (numRecordsToInsert - numExtraRecords) : numRecordsToInsert);
    }

    /**
     * Inserts a set of metrics into the metrics table for the given Edge Node descriptor.
     *
     * @param edgeNodeDescriptor the descriptor of the Edge Node associated with these metrics
     * @param metrics            a list of metrics to insert
     */
    private void insertIntoMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, List<org.eclipse.tahu.message.model.Metric> metrics) {
        insertIntoMetricsTable(edgeNodeDescriptor, null, metrics);
    }

    /**
     * Inserts a set of metrics into the metrics table for the given Edge Node descriptor and optional device id.
     *
     * @param edgeNodeDescriptor the descriptor of the Edge Node associated with these metrics
     * @param deviceId           the optional device associated with the metric data
     * @param metrics            a list of metrics to insert
     */
    private void insertIntoMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<org.eclipse.tahu.message.model.Metric> metrics) {

        // Enter the lock
        synchronized (lock) {

            // Figure out how many metrics we have experienced (if any exceed the maximum free capacity, drop them)
            String tableName = getTableName("METRICS_", edgeNodeDescriptor, deviceId);
            int numMetricsToInsert = calculateNumberOfRecordsToInsert(tableName, edgeNodeDescriptor, deviceId, metrics.size());
            if (numMetricsToInsert < metrics.size()) {
                logger.warn("Maximum tag capacity is reached, the {} table has space for {} metrics only", tableName, numMetricsToInsert);
            } else {
                logger.debug("About to insert {} metrics into the metrics table for edgeNodeId={} and deviceId={}", numMetricsToInsert, edgeNodeDescriptor, deviceId);
            }

            // Add this set of metrics into the disk-backed history store
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                for (int i = 0; i < numMetricsToInsert; i++) {
                    org.eclipse.tahu.message.model.Metric metric = metrics.get(i);
                    String sql = DiskBackedHistoryUtils.formSqlMetricsInsertStatement(tableName, edgeNodeDescriptor, deviceId, metric);
                    logger.trace("Inserting metric into {} table, edgeNodeId={}, deviceId={}, sql={}", tableName, edgeNodeDescriptor.getDescriptorString(), deviceId, sql);
                    statement.addBatch(sql);
                }
                statement.executeBatch();
                h2dbConnection.commit();
                logger.debug("Finished inserting {} metrics into the metrics table for edgeNodeId={} and deviceId={}", numMetricsToInsert, edgeNodeDescriptor, deviceId);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to insert into {} table", tableName, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Inserts a set of metrics into the records table for the given Edge Node descriptor.
     *
     * @param edgeNodeDescriptor the descriptor of the Edge Node associated with these metrics
     * @param metrics            a list of metrics to insert
     */
    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, List<org.eclipse.tahu.message.model.Metric> metrics) {
        insertIntoRecordsTable(edgeNodeDescriptor, null, metrics);
    }

    /**
     * Inserts a set of metrics into the records table for the given Edge Node descriptor and optional device id.
     *
     * @param edgeNodeDescriptor the descriptor of the Edge Node associated with these metrics
     * @param deviceId           the optional device associated with the metric data
     * @param metrics            a list of metrics to insert
     */
    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<org.eclipse.tahu.message.model.Metric> metrics) {

        // Enter the lock
        synchronized (lock) {

            // See if we're at 100% capacity
            String tableName = getTableName("RECORDS_", edgeNodeDescriptor, deviceId);
            int numRecordsToInsert = calculateNumberOfRecordsToInsert(tableName, edgeNodeDescriptor, deviceId, 1);

            // Make sure there's room in the table for these metrics
            if (numRecordsToInsert <= 0) {
                logger.warn("Failed to insert metrics into {} table since maximum tag capacity is reached", tableName);
                return;
            } else {
                logger.debug("About to insert {} records into the records table for edgeNodeId={} and deviceId={}", numRecordsToInsert, edgeNodeDescriptor, deviceId);
            }

            // Add this record into the disk-backed history store
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                String sql = DiskBackedHistoryUtils.formSqlRecordInsertStatement(tableName, edgeNodeDescriptor, deviceId, metrics);
                logger.trace("Inserting metrics into {} table, edgeNodeId={}, deviceId={}, sql={}", tableName, edgeNodeDescriptor.getDescriptorString(), deviceId, sql);
                statement.execute(sql);
                logger.debug("Finished inserting {} records into the records table for edgeNodeId={} and deviceId={}", numRecordsToInsert, edgeNodeDescriptor, deviceId);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to insert into {} table", tableName, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Executes a simple statement over the given SQL INSERT string.
     *
     * @param sqlStatement the SQL INSERT statement
     */
    private void executeStatement(String sqlStatement) {

        // Enter the lock
        synchronized (lock) {
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.addBatch(sqlStatement);
                statement.executeBatch();
                h2dbConnection.commit();
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to execute: {}", sqlStatement, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Performs a reset of the auto-increment on the given table name if there is no history remaining.
     *
     * @param tableName the name of the table to reset if there is no history remaining
     */
    private void resetAutoincrement(String tableName) {

        // Enter the lock
        synchronized (lock) {

            // Make sure the given table is empty
            if (getNumberOfEntriesInternal(DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName)) > 0) {
                return;
            }

            // Reset the auto-increment counter of the empty table
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                String sql = DiskBackedHistoryUtils.formSqlResetAutoincrement(tableName);
                logger.debug("Resetting auto-increment for {} table, sql={}", tableName, sql);
                statement.execute(sql);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to reset auto-increment for {} table", tableName, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Removes one or many records with the given internal Id from the given table.
     *
     * @param tableName    the name of the table
     * @param h2dbRecordId the id of the record
     */
    private void removeRecordFromH2dbTable(String tableName, long h2dbRecordId) {
        List<Long> h2dbRecordIDs = new ArrayList<>();
        h2dbRecordIDs.add(h2dbRecordId);
        removeEntriesFromH2dbTable(tableName, h2dbRecordIDs);
    }

    /**
     * Removes one or many records with the given internal Ids from the given table.
     *
     * @param tableName     the name of the table
     * @param h2dbRecordIDs the ids of all the records within the table to remove
     */
    private void removeEntriesFromH2dbTable(String tableName, List<Long> h2dbRecordIDs) {

        // Start the clock
        long startTime = System.nanoTime();

        // Delete the entries with the given record ids
        logger.debug("Preparing to delete {} records from {}", h2dbRecordIDs.size(), tableName);
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(tableName).append(" WHERE id IN (");
        for (Long h2dbRecordId : h2dbRecordIDs) {
            sql.append(h2dbRecordId).append(",");
        }
        sql.replace(sql.length() - 1, sql.length(), ");");
        executeStatement(sql.toString());
        logger.debug("Finished deleting {} records from {} in {}ms", h2dbRecordIDs.size(), tableName, (System.nanoTime() - startTime) / 1000000L);
    }

    @Override
    protected List<org.eclipse.tahu.message.model.Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int numH2dbRecords) {
        return drainMetrics(edgeNodeDescriptor, null, numH2dbRecords);
    }

    @Override
    protected List<org.eclipse.tahu.message.model.Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int numH2dbRecords) {

        // Enter the lock
        synchronized (lock) {
            List<org.eclipse.tahu.message.model.Metric> metrics = new ArrayList<>();
            List<Long> h2dbRecordIdList = new ArrayList<>();

            // Fetch the entries from the disk-backed MQTT store
            String tableName = hasHistoryMigration(edgeNodeDescriptor, deviceId) ? getTableName("METRICS_".toLowerCase(), edgeNodeDescriptor, deviceId) : getTableName("METRICS_", edgeNodeDescriptor, deviceId);
            String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, edgeNodeDescriptor, deviceId, numH2dbRecords);
            long startTime = System.nanoTime();
            logger.debug("Draining metrics for edgeNodeId={}, deviceId={}, numH2dbRecords={}, sql={}", edgeNodeDescriptor.getDescriptorString(), deviceId, numH2dbRecords, sql);
            ObjectMapper mapper = new ObjectMapper();
            mapper.enableDefaultTyping();
            mapper.addMixIn(DataSet.class, DataSetMixin.class);
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    h2dbRecordIdList.add(resultSet.getLong("ID"));

                    // Get the string version of the metric, convert back to metric, and add to the list of metrics
                    String resultString = resultSet.getString("METRIC");
                    logger.trace("mapper.readValue - Metric: {}", resultString);
                    org.eclipse.tahu.message.model.Metric metric = mapper.readValue(resultString, org.eclipse.tahu.message.model.Metric.class);
                    if (deviceId == null) {
                        if (edgeNodeMetricToAliasMaps.get(edgeNodeDescriptor) != null) {
                            Map<String, Alias<Long>> metricMap = edgeNodeMetricToAliasMaps.get(edgeNodeDescriptor);
                            if (metricMap.get(metric.getName()) != null) {
                            	Long alias = (metricMap.get(metric.getName())).get();
                                logger.trace("Setting the Alias for metricName={} to {}", metric.getName(), alias);
                                metric.setAlias(alias);
                                metric.setName(null);
                            }
                        }
                    } else {
                        if (edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor) != null
                                && edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) != null) {
                            Map<String, Alias<Long>> metricMap = edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                            if (metricMap.get(metric.getName()) != null) {
                            	Long alias = (metricMap.get(metric.getName())).get();
                                logger.trace("Setting the Alias for metricName={} to {}", metric.getName(), alias);
                                metric.setAlias(alias);
                                metric.setName(null);
                            }
                        }
                    }
                    metrics.add(metric);
                }
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to drain metrics for edgeNodeId={} and deviceId={}", edgeNodeDescriptor.getDescriptorString(), deviceId, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
            logger.debug("Finished draining metrics for edgeNodeId={}, deviceId={}, numH2dbRecords={} in {}ms", edgeNodeDescriptor.getDescriptorString(), deviceId, h2dbRecordIdList.size(), (System.nanoTime() - startTime) / 1000000L);

            // Remove entries if needed
            if (!h2dbRecordIdList.isEmpty()) {
                removeEntriesFromH2dbTable(tableName, h2dbRecordIdList);
                resetAutoincrement(tableName);
            }

            // Return the metrics
            return metrics;
        }
    }

    /**
     * Gets the next history record from the records table.
     *
     * @param edgeNodeDescriptor the edge node descriptor to get metrics for
     * @param deviceId           the optional device id
     * @return the next historical metric for the specified edge node and optional device id
     */
    private HistoryRecord flushHistoryRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {

        // Enter the lock
        synchronized (lock) {
            HistoryRecord historyRecord = null;

            // Fetch the next entry from the disk-backed MQTT store
            String tableName = hasRecordHistoryMigration(edgeNodeDescriptor, deviceId) ? getTableName("RECORDS_".toLowerCase(), edgeNodeDescriptor, deviceId) : getTableName("RECORDS_", edgeNodeDescriptor, deviceId);
            String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, edgeNodeDescriptor, deviceId, 1);
            logger.debug("Flushing history record for edgeNodeId={}, deviceId={}, sql={}", edgeNodeDescriptor.getDescriptorString(), deviceId, sql);
            ObjectMapper mapper = new ObjectMapper();
            mapper.enableDefaultTyping();
            mapper.addMixIn(DataSet.class, DataSetDeserializer.class);
            int h2dbRecordId = 0;
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery();) {
                Metric[] aMetrics = null;
                if (resultSet.next()) {

                    // Get the id of the record we just fetched
                    h2dbRecordId = resultSet.getInt("ID");

                    // Get the string version of the metrics, convert back to metrics
                    String resultString = resultSet.getString("METRICS");
                    logger.trace("mapper.readValue - Metric[]: {}", resultString);
                    aMetrics = mapper.readValue(resultString, Metric[].class);
                }

                // If we got a valid set of metrics back, create a historical record
                if (aMetrics != null) {
                    List<Metric> metrics = new ArrayList<>();
                    for (Metric m : aMetrics) {
                        if (edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor) != null
                                && edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) != null) {
                            Map<String, Alias<Long>> metricMap = edgeNodeDeviceMetricToAliasMaps.get(edgeNodeDescriptor).get(new DeviceDescriptor(edgeNodeDescriptor, deviceId));
                            if (metricMap.get(m.getName()) != null) {
                                Long alias = (metricMap.get(m.getName())).get();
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
                    logger.error("Failed to flush history record for edgeNodeId={}, deviceId={}", edgeNodeDescriptor.getDescriptorString(), deviceId, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }

            // Remove the next record if needed
            if (h2dbRecordId > 0) {
                removeRecordFromH2dbTable(tableName, h2dbRecordId);
                resetAutoincrement(tableName);
            }

            // Return the historical record
            return historyRecord;
        }
    }

    /**
     * Drains all history records stored for the given Edge Node.
     *
     * @param edgeNodeDescriptor the edge node descriptor
     * @return the drained history records
     */
    private List<HistoryRecord> drainRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
        return drainRecords(edgeNodeDescriptor, null);
    }

    /**
     * Drains all history records stored for the given Edge Node and optional device id.
     *
     * @param edgeNodeDescriptor the edge node descriptor
     * @param deviceId           the optional device id
     * @return the drained history records
     */
    private List<HistoryRecord> drainRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        List<HistoryRecord> historyRecords = new ArrayList<>();
        HistoryRecord historyRecord = null;
        while ((historyRecord = flushHistoryRecord(edgeNodeDescriptor, deviceId)) != null) {
            historyRecords.add(historyRecord);
        }
        return historyRecords;
    }

    /**
     * Gets the number of records currently previously stored in the disk-backed MQTT store for the given table
     * and Edge Node descriptor pair.
     *
     * @param tableName          the name of the table
     * @param edgeNodeDescriptor the edge node descriptor
     * @param maxCount           the maximum number of entries to count
     * @return the number of records currently previously stored in the disk-backed MQTT store for the given table
     * and edge node
     */
    private int getNumberOfEntriesInternal(String tableName, EdgeNodeDescriptor edgeNodeDescriptor, int maxCount) {
        String sql = DiskBackedHistoryUtils.formSqlGetEntryCountStatement(tableName, edgeNodeDescriptor, null, maxCount);
        return getNumberOfEntriesInternal(sql);
    }

    /**
     * Gets the number of records currently previously stored in the disk-backed MQTT store for the given table
     * and Edge Node descriptor pair.
     *
     * @param tableName          the name of the table
     * @param edgeNodeDescriptor the edge node descriptor
     * @param deviceId           the device identifier
     * @param maxCount           the maximum number of entries to count
     * @return the number of records currently previously stored in the disk-backed MQTT store for the given table
     * and edge node
     */
    private int getNumberOfEntriesInternal(String tableName, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int maxCount) {
        String sql = DiskBackedHistoryUtils.formSqlGetEntryCountStatement(tableName, edgeNodeDescriptor, deviceId, maxCount);
        return getNumberOfEntriesInternal(sql);
    }

    /**
     * Gets the number of records currently previously stored in the disk-backed MQTT store for the given
     * SQL string.
     *
     * @param sql the SQL query string
     * @return the number of records currently previously stored in the disk-backed MQTT store for the given SQL query.
     */
    private int getNumberOfEntriesInternal(String sql) {
        // Enter the lock
        synchronized (lock) {

            // Start the clock
            long startTime = System.nanoTime();

            // Get the number of records previously stored for the given table
            logger.debug("Getting number of records, sql={}", sql);
            int numRecords = -1;
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    numRecords = resultSet.getInt(1);
                }
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("SQL query to get number of entries {} has failed", sql, e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }

            logger.debug("Finished getting number of records in {}ms", (System.nanoTime() - startTime) / 1000000L);
            return numRecords;
        }
    }

    /**
     * Gets the formatted name of this disk-backed MQTT connection which conforms to H2DB
     * database name rules.
     */
    private String formDatabaseName() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName().replaceAll("\\s+", "")).append('-').append(getId());
        return sb.toString();
    }

    /**
     * Gets the name of the backing disk-backed file for this H2 database.
     */
    private String getDatabaseFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(h2dbService.getH2dbFolder()).append('/').append(dbName).append(".mv.db");
        return sb.toString();
    }

    /**
     * Monitors the size of the database on disk and updates the middleware tag for this database.
     */
    private void monitorDatabaseSize() {

        // Ignore this request if the disk-backed history store is not enabled
        if (!isEnabled()) {
            return;
        }

        // Get the current size of the backing database file
        long historySize = new File(getDatabaseFile()).length();

        // Update overall database tag - in bytes
        logger.debug("{} size={}", getName(), historySize);
        ModuleTagUtils.updateModuleTagValue(gatewayContext,
                managedTagProvider,
                managedTagProviderName,
                formTagPath(DISK_USED_TAG, getName()),
                DataType.Int8,
                historySize);

        // Update tags devoted to node-specific information
        updateEdgeNodeInfoTags();
        updateEdgeNodeRecordInfoTags();
        updateDeviceInfoTags();
        updateDeviceRecordInfoTags();
    }

    /**
     * Updates the stored metric count tags of all registered Edge Nodes.
     */
    private void updateEdgeNodeInfoTags() {

        // Update the number of entries for all active Edge Nodes
        nodeSet.forEach(edgeNode -> {

            // Update the number of node history records
            EdgeNodeDescriptor edgeNodeId = new EdgeNodeDescriptor(edgeNode.substring(0, edgeNode.indexOf('/')), edgeNode.substring(edgeNode.indexOf('/') + 1));
            int numNodeEntries = getNumberOfEntriesInternal(getTableName("METRICS_", edgeNodeId, null), edgeNodeId, -1);
            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    formTagPath("Metrics Stored", getName(), edgeNode),
                    DataType.Int4, numNodeEntries);

            // Update the number of node-level records as a percentage of the total
            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    formTagPath("Metrics Percentage Used", getName(), edgeNode),
                    DataType.Float4, (numNodeEntries * 100.0f) / getEdgeNodeMetricCapacity());
        });
    }

    /**
     * Updates the stored record count tags of all registered Edge Nodes.
     */
    private void updateEdgeNodeRecordInfoTags() {

        // Update the number of entries for all active Edge Nodes
        nodeRecordSet.forEach(edgeNode -> {

            // Update the number of node history records
            EdgeNodeDescriptor edgeNodeId = new EdgeNodeDescriptor(edgeNode.substring(0, edgeNode.indexOf('/')), edgeNode.substring(edgeNode.indexOf('/') + 1));
            int numNodeEntries = getNumberOfEntriesInternal(getTableName("RECORDS_", edgeNodeId, null), edgeNodeId, -1);
            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    formTagPath("Records Stored", getName(), edgeNode),
                    DataType.Int4, numNodeEntries);

            // Update the number of node-level records as a percentage of the total
            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    formTagPath("Records Percentage Used", getName(), edgeNode),
                    DataType.Float4, (numNodeEntries * 100.0f) / getEdgeNodeMetricCapacity());
        });
    }

    /**
     * Updates the stored metric count tags of all registered devices.
     */
    private void updateDeviceInfoTags() {

        // Update the number of entries for all active Edge Nodes and their associated devices
        Set<String> edgeNodes = deviceMap.keySet();
        edgeNodes.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeId = new EdgeNodeDescriptor(edgeNode.substring(0, edgeNode.indexOf('/')), edgeNode.substring(edgeNode.indexOf('/') + 1));
            deviceMap.get(edgeNode).forEach(deviceId -> {

                // Update the number of device-level history records
                int numDeviceEntries = getNumberOfEntriesInternal(getTableName("METRICS_", edgeNodeId, deviceId), edgeNodeId, deviceId, -1);
                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Metrics Stored", getName(), edgeNode, deviceId),
                        DataType.Int4, numDeviceEntries);

                // Update the number of device-level records as a percentage of the total
                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Metrics Percentage Used", getName(), edgeNode, deviceId),
                        DataType.Float4, (numDeviceEntries * 100.0f) / getDeviceMetricCapacity());
            });
        });
    }

    /**
     * Updates the stored record count tags of all registered devices.
     */
    private void updateDeviceRecordInfoTags() {

        // Update the number of entries for all active Edge Nodes and their associated devices
        Set<String> edgeNodes = deviceRecordMap.keySet();
        edgeNodes.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeId = new EdgeNodeDescriptor(edgeNode.substring(0, edgeNode.indexOf('/')), edgeNode.substring(edgeNode.indexOf('/') + 1));
            deviceRecordMap.get(edgeNode).forEach(deviceId -> {

                // Update the number of device-level history records
                int numDeviceEntries = getNumberOfEntriesInternal(getTableName("RECORDS_", edgeNodeId, deviceId), edgeNodeId, deviceId, -1);
                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Records Stored", getName(), edgeNode, deviceId),
                        DataType.Int4, numDeviceEntries);

                // Update the number of device-level records as a percentage of the total
                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Records Percentage Used", getName(), edgeNode, deviceId),
                        DataType.Float4, (numDeviceEntries * 100.0f) / getDeviceMetricCapacity());
            });
        });
    }

    /**
     * Register and Edge Node with this disk-backed history store if it has not been registered already.
     *
     * @param edgeNodeDescriptor the edge node to register
     */
    private void registerEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {

        // Make sure the Edge Node is registered
        try {
            if (!nodeSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                nodeSet.add(edgeNodeDescriptor.getDescriptorString());

                // Initialize the Edge Node history store tags
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Metrics Stored", getName(), edgeNodeDescriptor.toString()), DataType.Int4, 0);
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Metrics Percentage Used", getName(), edgeNodeDescriptor.toString()), DataType.Float4, 0);

                // Setup the required tables for this Edge Node
                setupMetricsTable(edgeNodeDescriptor, null);
            }
        } catch (Exception e) {
            nodeSet.remove(edgeNodeDescriptor.getDescriptorString());
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Unregister and Edge Node with this disk-backed history store.
     *
     * @param edgeNodeDescriptor the edge node to unregister
     */
    private void unregisterEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {

        try {
            if (nodeSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                nodeSet.remove(edgeNodeDescriptor.getDescriptorString());

                // Remove the folder containing this historical data
                String path = formTagPath(edgeNodeDescriptor.toString(), getName());
                logger.debug("Removing edge node History Store folder with path: {}", path);
                managedTagProvider.removeTag(path);

                // Remove any supporting tables
                deleteMetricsTable(edgeNodeDescriptor, null);
                deleteSparkplugIds(edgeNodeDescriptor, null);
            }
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Register and Edge Node with this disk-backed history store if it has not been registered already.
     *
     * @param edgeNodeDescriptor the edge node to register
     */
    private void registerRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {

        // Make sure the Edge Node is registered
        try {
            if (!nodeRecordSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                nodeRecordSet.add(edgeNodeDescriptor.getDescriptorString());

                // Initialize the Edge Node record store tags
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Records Stored", getName(), edgeNodeDescriptor.toString()), DataType.Int4, 0);
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Records Percentage Used", getName(), edgeNodeDescriptor.toString()), DataType.Float4, 0);

                // Setup the required tables for this Edge Node
                setupRecordsTable(edgeNodeDescriptor, null);
            }
        } catch (Exception e) {
            nodeRecordSet.remove(edgeNodeDescriptor.getDescriptorString());
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Unregister and Edge Node with this disk-backed history store.
     *
     * @param edgeNodeDescriptor the edge node to unregister
     */
    private void unregisterRecordEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) throws CirrusException {

        try {
            if (nodeRecordSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                nodeRecordSet.remove(edgeNodeDescriptor.getDescriptorString());

                // Remove the folder containing this historical data
                String path = formTagPath(edgeNodeDescriptor.toString(), getName());
                logger.debug("Removing 'Record' edge node History Store folder with path: {}", path);
                managedTagProvider.removeTag(path);

                // Remove any supporting tables
                deleteRecordsTable(edgeNodeDescriptor, null);
                deleteSparkplugIds(edgeNodeDescriptor, null);
            }
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Register and Device with this disk-backed history store if it has not been registered already.
     *
     * @param edgeNodeDescriptor the edge node to register
     * @param deviceId           the device to register
     */
    private void registerDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {

        // Make sure the Device is registered
        try {
            if (!deviceMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
                deviceMap.put(edgeNodeDescriptor.getDescriptorString(), new HashSet<>());
            }
            Set<String> devices = deviceMap.get(edgeNodeDescriptor.getDescriptorString());
            if (!devices.contains(deviceId)) {
                devices.add(deviceId);

                // Initialize the Device history store tags
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Metrics Stored", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Int4, 0);
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Metrics Percentage Used", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Float4, 0);

                // Setup the required tables for this Device
                setupMetricsTable(edgeNodeDescriptor, deviceId);
            }
        } catch (Exception e) {
            deviceMap.remove(edgeNodeDescriptor.getDescriptorString());
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Unregister and Device with this disk-backed history store.
     *
     * @param edgeNodeDescriptor the edge node associated with the device to unregister
     * @param deviceId           the device to unregister
     */
    private void unregisterDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {

        try {
            if (deviceMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
                deviceMap.remove(edgeNodeDescriptor.getDescriptorString());
            }
            String path = formTagPath(deviceId, getName(), edgeNodeDescriptor.toString());
            logger.debug("Removing device History Store folder with path: {}", path);
            managedTagProvider.removeTag(path);
            deleteMetricsTable(edgeNodeDescriptor, deviceId);
            deleteSparkplugIds(edgeNodeDescriptor, deviceId);
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Register and Device with this disk-backed history store if it has not been registered already.
     *
     * @param edgeNodeDescriptor the edge node to register
     * @param deviceId           the device to register
     */
    private void registerRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {

        // Make sure the Device is registered
        try {
            if (!deviceRecordMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
                deviceRecordMap.put(edgeNodeDescriptor.getDescriptorString(), new HashSet<>());
            }
            Set<String> devices = deviceRecordMap.get(edgeNodeDescriptor.getDescriptorString());
            if (!devices.contains(deviceId)) {
                devices.add(deviceId);

                // Initialize the Device record store tags
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Records Stored", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Int4, 0);
                ModuleTagUtils.initializeModuleTag(TransmissionSettings.getInstance().getContext(),
                        managedTagProvider,
                        managedTagProviderName,
                        formTagPath("Records Percentage Used", getName(), edgeNodeDescriptor.toString(), deviceId), DataType.Float4, 0);

                // Setup the required tables for this Device
                setupRecordsTable(edgeNodeDescriptor, deviceId);
            }
        } catch (Exception e) {
            deviceRecordMap.remove(edgeNodeDescriptor.getDescriptorString());
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Unregister and Device with this disk-backed history store.
     *
     * @param edgeNodeDescriptor the edge node associated with the device to unregister
     * @param deviceId           the device to unregister
     */
    private void unregisterRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {

        try {
            if (deviceRecordMap.containsKey(edgeNodeDescriptor.getDescriptorString())) {
                deviceRecordMap.remove(edgeNodeDescriptor.getDescriptorString());
            }
            String path = formTagPath(deviceId, getName(), edgeNodeDescriptor.toString());
            logger.debug("Removing 'Record' device History Store folder with path: {}", path);
            managedTagProvider.removeTag(path);
            deleteRecordsTable(edgeNodeDescriptor, deviceId);
            deleteSparkplugIds(edgeNodeDescriptor, deviceId);
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Performs a setup of all of the required tables for maintaining historical metrics for a given node and optional device id.
     *
     * @param edgeNodeDescriptor the edge node descriptor to maintain metrics for
     * @param deviceId           the optional device id
     */
    private void setupMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {

        // Enter the lock
        synchronized (lock) {

            // Create the conduit history store table
            String tableName = getTableName("METRICS_", edgeNodeDescriptor, deviceId);
            try {
                logger.info("Creating {} database table", tableName);
                createH2dbTable(tableName, METRICS_TABLE_SCHEMA);
                logger.info("Resetting auto-increment for {} database table", tableName);
                resetAutoincrement(tableName);
            } catch (Exception e) {
                logger.error("Failed to create the table: {}", tableName, e);
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
            }

            // Add this entry, if needed, into the Sparkplug IDs table in the disk-backed history store
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                String sql = DiskBackedHistoryUtils.formSqlSparkplugIdInsertStatement(tableName, edgeNodeDescriptor, deviceId);
                logger.trace("Inserting ID into {} table, edgeNodeId={}, deviceId={}, sql={}", "SPARKPLUG_IDS", edgeNodeDescriptor.getDescriptorString(), deviceId, sql);
                statement.addBatch(sql);
                statement.executeBatch();
                h2dbConnection.commit();
                logger.trace("Finished inserting ID into the Sparkplug IDs table for edgeNodeId={} and deviceId={}", edgeNodeDescriptor, deviceId);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to insert into {} table", "SPARKPLUG_IDS", e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Deletes the metric table associated with the given descriptor.
     *
     * @param edgeNodeDescriptor the edge node descriptor of the table to delete
     * @param deviceId           the optional device id of the table to delete
     */
    private void deleteMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {
        try {

            // Now drop the metrics table
            String tableName = getTableName("METRICS_", edgeNodeDescriptor, deviceId);
            deleteH2dbTable(tableName);
        } catch (Exception e) {
            logger.error("Failed to delete the records table for '{}/{}'", edgeNodeDescriptor.getDescriptorString(), deviceId, e);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Performs a setup of all of the required tables for maintaining historical metrics for a given node and optional device id.
     *
     * @param edgeNodeDescriptor the edge node descriptor to maintain metrics for
     * @param deviceId           the optional device id
     */
    private void setupRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {

        // Enter the lock
        synchronized (lock) {

            // Create the conduit history store table
            String tableName = getTableName("RECORDS_", edgeNodeDescriptor, deviceId);
            try {
                logger.info("Creating {} database table", tableName);
                createH2dbTable(tableName, RECORDS_TABLE_SCHEMA);
                logger.info("Resetting auto-increment for {} database table", tableName);
                resetAutoincrement(tableName);
            } catch (Exception e) {
                logger.error("Failed to create the table: {}", tableName, e);
            }

            // Add this entry, if needed, into the Sparkplug IDs table in the disk-backed history store
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                String sql = DiskBackedHistoryUtils.formSqlSparkplugIdInsertStatement(tableName, edgeNodeDescriptor, deviceId);
                logger.trace("Inserting ID into {} table, edgeNodeId={}, deviceId={}, sql={}", "SPARKPLUG_IDS", edgeNodeDescriptor.getDescriptorString(), deviceId, sql);
                statement.addBatch(sql);
                statement.executeBatch();
                h2dbConnection.commit();
                logger.trace("Finished inserting ID into the Sparkplug IDs table for edgeNodeId={} and deviceId={}", edgeNodeDescriptor, deviceId);
            } catch (Exception e) {
                if (isEnabled()) {
                    logger.error("Failed to insert into {} table", "SPARKPLUG_IDS", e);
                    resetH2DbService();
                } else {
                    logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
                }
            }
        }
    }

    /**
     * Deletes the records table associated with the given descriptor.
     *
     * @param edgeNodeDescriptor the edge node descriptor of the table to delete
     * @param deviceId           the optional device id of the table to delete
     */
    private void deleteRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {
        try {

            // Now drop the records table
            String tableName = getTableName("RECORDS_", edgeNodeDescriptor, deviceId);
            deleteH2dbTable(tableName);
        } catch (Exception e) {
            logger.error("Failed to delete the records table for '{}/{}'", edgeNodeDescriptor.getDescriptorString(), deviceId, e);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * Deletes the Sparkplug ID associated with the given descriptor.
     *
     * @param edgeNodeDescriptor the edge node descriptor of the table to delete
     * @param deviceId           the optional device id of the table to delete
     */
    private void deleteSparkplugIds(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) throws CirrusException {
        synchronized (lock) {

            // Remove this entry from the Sparkplug IDs table in the disk-backed history store
            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                String sql = DiskBackedHistoryUtils.formSqlSparkplugIdDeleteStatement(edgeNodeDescriptor, deviceId);
                logger.debug("Deleting ID from {} table, edgeNodeId={}, deviceId={}, sql={}", "SPARKPLUG_IDS", edgeNodeDescriptor.getDescriptorString(), deviceId, sql);
                statement.addBatch(sql);
                statement.executeBatch();
                h2dbConnection.commit();
                logger.trace("Finished deleting ID from the '{}' table for edgeNodeId={} and deviceId={}", "SPARKPLUG_IDS", edgeNodeDescriptor, deviceId);
            } catch (Exception e) {
                logger.error("Failed to delete ID from the '{}' table for edgeNodeId={} and deviceId={}", "SPARKPLUG_IDS", edgeNodeDescriptor, deviceId, e);
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Resets the H2 database service associated with this store.
     */
    private void resetH2DbService() {
        synchronized (lock) {
            if (isEnabled()) {
                logger.info("Attempting to reinitialize the Disk Backed History Store for {}", getName());
                stopH2DbService();
                startH2DbService();
            }
        }
    }

    /**
     * Starts the H2 database service associated with this store.
     */
    private void startH2DbService() {
        synchronized (lock) {
            try {
                logger.info("Starting H2 database server if needed");
                this.h2Server = H2DbServer.getInstance();
                this.h2Server.start(getName());
                logger.info("Starting H2 database service");
                this.h2dbService = H2DbService.getInstance(dbName);
                this.h2dbService.start();
                this.dataSource = this.h2dbService.obtainDataSource();
            } catch (Exception e) {
                logger.error("Failed to enable the {} history store", getName(), e);
            }
        }
    }

    /**
     * Stops the H2 database service associated with this store.
     */
    private void stopH2DbService() {
        synchronized (lock) {
            try {

                // Close the database connection
                if (this.h2dbService != null && this.dataSource != null) {
                    this.h2dbService.close(this.dataSource);
                }

                // Dispose of the local H2 Database Server
                if (this.h2Server != null) {
                    logger.info("stopping h2Server");
                    this.h2Server.stop(getName());
                }
            } catch (Exception e) {
                logger.error("Failed to disable the {} history store", getName(), e);
            } finally {
                dataSource = null;
                h2dbService = null;
                h2Server = null;
            }
        }
    }

    /**
     * Gets debug info on the history store.
     *
     * @return debug info on the history store
     */
    private String getHistoryStoreDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Getting History Store debug info...").append("\n");
        info.append(getHistoryStoreTablesDebugInfo()).append("\n\n");
        info.append(getSparkplugIds());
        return info.toString();
    }

    private String getHistoryStoreTablesDebugInfo() {

        // Start the clock
        long startTime = System.nanoTime();

        // Add History Store table information to the list
        StringBuilder builder = new StringBuilder();
        builder.append("History Store Tables:\n");
        builder.append(getHistoryStoreTables());
        logger.debug("Finished getting History Store table information in {}ms", (System.nanoTime() - startTime) / 1000000L);

        // Return the debug information
        return builder.toString();
    }

    /**
     * Checks whether the given quoted table name is among the known history store tables.
     *
     * @param tableName the quoted table name
     * @return true if the table exists, otherwise false
     */
    private boolean hasHistoryTable(String tableName) {
        return historyStoreTables.contains(unquoteIdentifier(tableName));
    }

    private HashSet<String> getHistoryStoreTablesSet() {
        return new HashSet<>(Arrays.asList(getHistoryStoreTables().split("\n")));
    }

    /**
     * Lists the tables of the history store database, one per line.
     *
     * @return the table names separated by new lines
     */
    private String getHistoryStoreTables() {

        // Enter the lock
        synchronized (lock) {

            // Setup the string builder for all the table strings
            StringBuilder builder = new StringBuilder();

            // Get the table information
            String sql = "SHOW TABLES;";
            logger.debug("Getting History Store table information, sql={}", sql);
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    builder.append(resultSet.getString(1)).append("\n");
                }
            } catch (Exception e) {
                logger.error("SQL query to get History Store table information has failed, sql={}", sql, e);
            }

            return builder.toString();
        }
    }

    /**
     * Returns all of the Sparkplug IDs (edge nodes and devices) recorded in the disk-backed History Store.
     *
     * @return the list of disk-backed History Store Sparkplug IDs
     */
    private String getSparkplugIds() {

        // Enter the lock
        synchronized (lock) {

            String sql = DiskBackedHistoryUtils.formSqlGetSparkplugIds();
            long startTime = System.nanoTime();
            logger.debug("Getting History Store Sparkplug ID information, sql={}", sql);
            StringBuilder builder = new StringBuilder();
            builder.append("History Store Sparkplug IDs:").append("\n");
            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    builder.append(resultSet.getString("EDGENODEID")).append("\t").append(resultSet.getString("DEVICEID")).append("\n");
                }
            } catch (Exception e) {
                logger.warn("SQL query to get History Store Sparkplug ID information has failed, sql={}", sql, e);
            }
            logger.debug("Finished getting Sparkplug IDs in {}ms", (System.nanoTime() - startTime) / 1000000L);
            return builder.toString();
        }
    }

    /**
     * History store table hasHistory checking function is dependent on table name - this function adjusts for all
     * historical table name variations, dropping values if old table has no entries.
     * @param edgeNodeDescriptor edge node descriptor
     * @param deviceId device ID
     * @return true if table has history, false if not
     */
    private boolean hasHistoryMigration(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {

        boolean ret = false;

        // check for migrated table until there are no entries
        String tableName = getTableName("METRICS_".toLowerCase(), edgeNodeDescriptor, deviceId);
        if (hasHistoryTable(tableName)) {
            int numEntries = getNumberOfEntriesInternal(tableName, edgeNodeDescriptor, 1);
            if (numEntries > 0) {
                ret = true;
            } else {
                // delete old table
                try {
                    deleteH2dbTable(tableName);
                    historyStoreTables.remove(unquoteIdentifier(tableName));
                } catch (H2dbServiceException e) {
                    logger.error("Failed to delete H2DB Table: {}", tableName, e);
                }
            }
        }
        return ret;
    }

    /**
     * History store table record history checking function is dependent on table name - this function adjusts for all
     * historical table name variations, dropping values if old table has no history entries.
     * @param edgeNodeDescriptor edge node descriptor
     * @param deviceId device ID
     * @return true if more record history table migration values, false if not
     */
    private boolean hasRecordHistoryMigration(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {

        boolean ret = false;

        // check for migrated table until there are no entries
        String tableName = getTableName("RECORDS_".toLowerCase(), edgeNodeDescriptor, deviceId);
        if (hasHistoryTable(tableName)) {
            int numEntries = getNumberOfEntriesInternal(tableName, edgeNodeDescriptor, 1);
            if (numEntries > 0) {
                ret = true;
            } else {
                // delete old table
                try {
                    deleteH2dbTable(tableName);
                    historyStoreTables.remove(unquoteIdentifier(tableName));
                } catch (H2dbServiceException e) {
                    logger.error("Failed to delete H2DB Table: {}", tableName, e);
                }
            }
        }
        return ret;
    }
}
