package com.valsaria.mqtt.edge.history;

import com.valsaria.common.db.h2db.H2DbConnectionService;
import com.valsaria.common.db.h2db.H2DbServerManager;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;
import com.valsaria.mqtt.edge.history.model.SchemaConfig;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MetricDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskBackedHistoryStore extends HistoryStore {

    
    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());
    private static final int HISTORY_STORE_ACCESS_ATTEMPT_COUNT = 3;
    /**
     * The period of the storage monitor that refreshes the size tags, passed to the base class;
     * its unit is set there.
     */
    private static final long STORAGE_MONITOR_PERIOD = 30L;

    private static final String DISK_USED_TAG = "Disk Used";
    private static final String DISK_USED_DOCUMENTATION = "Created if the History Store type is Disk_Backed" +
            " and shows the size of the database file. This parameter will never go to zero for the following reasons: "+
            "The initial config of the DB will contain empty seeded tables" +
            " based on the number of edge nodes and devices (table per edge node and per device) and at least one " +
            "metadata table. ";
    private static final String DISK_USED_ENGUNITS = "bytes";

    private static final String DATABASE_SIZE_TAG = "Database Size";
    private static final String DATABASE_SIZE_DOCUMENTATION = "Created if the History Store type is Disk_Backed" +
            " and shows the total size of the data tables used." +
            " This value may be smaller than the Disk Used metric as when flushed rows are marked for deletion" +
            " they are only deleted from the H2 DB on its internal schedule." +
            " This is to minimize the writes on a flash/SSD drive. ";
    private static final String DATABASE_SIZE_ENGUNITS = "bytes";

    private Map<EdgeNodeDescriptor, Map<String, MetricContext>> edgeNodeMetricContextMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;
    private Map<EdgeNodeDescriptor, Map<Long,String>> edgeNodeAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long,String>>> edgeNodeDeviceAliasToMetricMaps;
    private Map<EdgeNodeDescriptor, Map<String, Alias<Long>>> edgeNodeMetricToAliasMaps;
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, Alias<Long>>>> edgeNodeDeviceMetricToAliasMaps;


    /**
     * The shared schema for SPARKPLUG_IDS and DUMMY_TABLE. Every table here uses an identity ID
     * column starting at 1.
     */
    private static final String SPARKPLUG_IDS_TABLE_SCHEMA =
    		"(ID INT IDENTITY(1,1) PRIMARY KEY, EDGENODEID VARCHAR (1024), "
    		+ "DEVICEID VARCHAR (1024), CACHEDBIRTH BLOB )";


    private static final String PARTITION_TABLE_SCHEMA =
            "(ID INT IDENTITY(1,1) PRIMARY KEY, PARTITION_NAME VARCHAR (2048),EDGENODEID VARCHAR (1024),"
                    + "DEVICEID VARCHAR (1024),PARTITION_PERIOD VARCHAR (1024),PARTITION_PERIOD_INDEX BIGINT ,"
                    + "PARTITION_START_TIME BIGINT )";




	private final String moduleId;
    private final File dataDir;
    private final boolean requiresMessageTable;
    private final int queryTimeout;
    private String messageTableNamePrefix;
    private final String dbName;
    private final SchemaConfig schemaConfig;
    private final int tcpPort;
    private H2DbServerManager h2ServerManager;
    private H2DbConnectionService h2dbConnectionService;
    private DataSource dataSource;

    private Set<String> nodeSet;
    private Set<String> nodeRecordSet;
    private Map<String,Set<String>> deviceMap;
    private Map<String,Set<String>> deviceRecordMap;

    private int messageCount;



    // Dynamic Varchar sizes for message and metric columns
    private static final String GetMetricsTableSchema(int dbFieldMetricSize) {
        return "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT , METRIC VARCHAR ("+ dbFieldMetricSize +"))";
    }


    private static final String GetRecordsTableSchema(int dbFieldMetricSize) {
        return "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT , METRICS VARCHAR (" + dbFieldMetricSize +"))";
    }

    private static final String GetMessagesTableSchema(int dbFieldMessageSize) {
        return "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT , TOPIC VARCHAR (4096), MESSAGES VARCHAR (" + dbFieldMessageSize +"))";
    }

    private AtomicLong totalStorageSize = new AtomicLong(0);
    private DiskBackedTableManager tableManager;


    public DiskBackedHistoryStore(String moduleId, File dataDir, boolean requiresMessageTable, int queryTimeout,
                                  HistoryStoreCallback historyStoreCallback,
                                  long id, String subId,
                                  boolean enabledInConfig, String name, PartitionPeriod partitionPeriod,
                                  long maxHistorySizeBytes,int trimmerTaskPeriodMultiplier, long maxHistoryAgeMillis,
                                  int flushQuantity, long flushPeriod, boolean rollingHistoryEnabled,
                                  long rollingHistoryPruneInterval,int rollingHistoryMaxAge,int rollingHistoryPruneQuantity,
                                  SchemaConfig schemaConfig, int tcpPort) throws CirrusException {
        super(historyStoreCallback, id, subId, enabledInConfig, name, partitionPeriod, maxHistorySizeBytes,
                maxHistoryAgeMillis,flushQuantity,flushPeriod,rollingHistoryEnabled,rollingHistoryPruneInterval,
                rollingHistoryMaxAge,rollingHistoryPruneQuantity, STORAGE_MONITOR_PERIOD, trimmerTaskPeriodMultiplier);

        if (moduleId == null) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT,"The moduleId must not be null");
        }
        this.moduleId = moduleId;
        this.dataDir = dataDir;
        this.requiresMessageTable = requiresMessageTable;
        this.queryTimeout = queryTimeout;
        this.dbName = formDatabaseName();
        this.schemaConfig = schemaConfig;
        this.tcpPort = tcpPort;
        nodeSet = new HashSet<>();
        nodeRecordSet = new HashSet<>();
        deviceMap = new HashMap<>();
        deviceRecordMap = new HashMap<>();


        // The prefix joins "MESSAGES_", the module id with dots replaced by underscores, an
        // optional "_" + subId, and the id, each part separated by underscores. For example,
        // moduleId "a.b", subId "x" and id 7 give "MESSAGES_a_b_x_7_". An empty or null subId adds
        // nothing.
        messageTableNamePrefix = StringUtils.join(new String[]{
                "MESSAGES_",
                moduleId.replace(".","_"),
                (subId == null || "".equals(subId)) ? "" : "_" + subId,
                "_",
                Long.toString(id),
                "_"});

        tableManager = new DiskBackedTableManager(name,messageTableNamePrefix,getTableDateFormat(),queryTimeout);

        // The hook calls disable() on JVM exit so that H2 is stopped in an orderly way. The hook
        // is registered once per instance and is never removed.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

    }

  /**
   * This field is initialised before the constructor body runs, so it is already set when the
   * constructor registers it.
   */
  Thread shutdownHook = new Thread("diskbacked-shutdown-hook") {
        public void run() {
            logger.debug("Shuttind down H2");
            disable();
        }
    };


    @Override
    public void enable() {

        synchronized (getLock()) {
            if (!isEnabledInConfig()) {
                logger.debug("The '{}' history store record is disabled in configuration",getName());
                setEnabled(false);
                return;
            }

            // Calling enable on a store that is already enabled does nothing, so repeated calls
            // cannot restart the H2 service or wipe the maps.
            if (isEnabled()) {
                logger.debug("The '{}' history store is already enabled",getName());
                return;
            }

            logger.info("Enabling the '{}' history store",getName());

            try{

                // The context and alias maps are created fresh on every enable and set to null on
                // disable; the setters below rely on isEnabled() to avoid touching them while they
                // are null.
                edgeNodeMetricContextMaps = new HashMap<>();
                edgeNodeDeviceMetricContextMaps = new HashMap<>();
                edgeNodeAliasToMetricMaps = new HashMap<>();
                edgeNodeDeviceAliasToMetricMaps = new HashMap<>();
                edgeNodeMetricToAliasMaps = new HashMap<>();
                edgeNodeDeviceMetricToAliasMaps = new HashMap<>();

                startH2DbService();
                boolean historyStoreAccess = false;
                // Each attempt probes the database by creating DUMMY_TABLE and resetting its
                // identity counter; the first success ends the loop.
                for(int i=0; i< HISTORY_STORE_ACCESS_ATTEMPT_COUNT; i++) {
                    try {
                        logger.debug("Creating the {} table", "DUMMY_TABLE");
                        tableManager.createH2dbTable("DUMMY_TABLE", SPARKPLUG_IDS_TABLE_SCHEMA);
                        resetAutoincrement("DUMMY_TABLE", 0);
                        if (i > 0) {
                            logger.info("Successfully recovered DB access");
                        } else{
                            logger.debug("DB access is working properly");
                        }

                        historyStoreAccess=true;
                        break;
                    } catch (Exception e) {
                        logger.error("DB test access failed - attempting to resolve");
                        // An H2 error reading "Unable to read the page at position" is taken as a
                        // file written by a different H2 version: the server is stopped, the
                        // database file deleted and the server restarted, so the next attempt
                        // starts from an empty store and all buffered history is lost. Any other
                        // failure is only logged and the loop tries again, up to
                        // HISTORY_STORE_ACCESS_ATTEMPT_COUNT (3) times in all.
                        if (e instanceof CirrusException && e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("Unable to read the page at position")) {
                            logger.warn("Detected change in DB versions - updating DB");
                            stopH2DbService();
                            deleteDatabase();
                            startH2DbService();
                        } else {
                            logger.error("Unable to reset MQTT disk-backed store and forward DB",e);
                        }
                    }
                }

                // Access failing on every attempt does not stop enabling; the method goes on to
                // the dataSource check and the table setup below.
                if (!historyStoreAccess) {
                    logger.error("History store access attempt FAILED after {} retries - MQTT store and forward is not initialized!", HISTORY_STORE_ACCESS_ATTEMPT_COUNT);
                }

                boolean sparkplugIdsTableExists = false;
                // dataSource is only checked for null here; if the H2 service never produced one,
                // enabling stops before super.enable() and the store stays disabled.
                if (dataSource == null) {
                    logger.error("Failed to enable the '{}' history store",getName());
                    return;
                }
                try (Connection h2dbConnection = dataSource.getConnection()) {
                    ResultSet resultSet = h2dbConnection.getMetaData().getTables(null, null, "SPARKPLUG_IDS", null);
                    if (resultSet.next()) {
                        logger.debug("Sparkplug IDs table exists");
                        sparkplugIdsTableExists = true;
                    } else {
                        logger.debug("Sparkplug IDs table doesn't exist");
                    }
                } catch (Exception e) {
                    // The H2 service is only reset when the store was already enabled; during a
                    // first enable isEnabled() is still false, so a failure is logged at debug
                    // level and the table is assumed missing.
                    if(isEnabled()) {
                        logger.error("Failed to check status of the {} table", "SPARKPLUG_IDS", e);
                        resetH2DbService();
                    } else {
                        logger.debug("Failed to check status of the {} table", "SPARKPLUG_IDS");
                    }
                }

                // When the table does not exist, or the existence check failed, the table is
                // created with the full schema, including CACHEDBIRTH.
                if (sparkplugIdsTableExists) {
                    boolean cachedBirthColumnExists = false;
                    if (dataSource == null) {
                        logger.error("Failed to enable the '{}' history store",getName());
                        return;
                    }
                    try (Connection h2dbConnection = dataSource.getConnection()) {
                        ResultSet resultSet = h2dbConnection.getMetaData().getColumns(null, null, "SPARKPLUG_IDS",
                                "CACHEDBIRTH");
                        if (resultSet.next()) {
                            logger.debug("Cached Birth column exists in the Sparkplug IDs table");
                            cachedBirthColumnExists = true;
                        } else {
                            logger.debug("Cached Birth column doesn't exist in the Sparkplug IDs table");
                        }
                    } catch (Exception e) {
                        if(isEnabled()) {
                            logger.error("Failed to check status of the {} table", "SPARKPLUG_IDS", e);
                            resetH2DbService();
                        } else {
                            logger.debug("Failed to check status of the {} table", "SPARKPLUG_IDS");
                        }
                    }

                    // An existing SPARKPLUG_IDS table without a CACHEDBIRTH column is altered in
                    // place rather than recreated, so its stored IDs are kept. IF NOT EXISTS makes
                    // the statement harmless if the column appears between the check and the
                    // alter.
                    if (!cachedBirthColumnExists) {
                        final String sql = new StringBuilder().append("ALTER TABLE ").append("SPARKPLUG_IDS").append(" ADD COLUMN IF NOT EXISTS ").append("CACHEDBIRTH").append(" BLOB").toString();
                        if (dataSource == null) {
                            logger.error("Failed to enable the '{}' history store",getName());
                            return;
                        }
                        try (Connection h2dbConnection = dataSource.getConnection();
                             Statement statement = h2dbConnection.createStatement()) {
                            statement.setQueryTimeout(queryTimeout);
                            statement.addBatch(sql);
                            statement.executeBatch();
                            h2dbConnection.commit();
                            logger.info("Successfully updated the {} table to include cached BIRTHs", "SPARKPLUG_IDS");
                            resetAutoincrement("SPARKPLUG_IDS", 0);
                        } catch (Exception e) {
                            if(isEnabled()) {
                                logger.error("Failed to check status and update the {} table", "SPARKPLUG_IDS", e);
                                resetH2DbService();
                            } else {
                                logger.debug("Failed to check status and update {} table", "SPARKPLUG_IDS", e);
                            }
                        }
                    }
                }  else {
                    logger.debug("Creating the {} table", "SPARKPLUG_IDS");
                    tableManager.createH2dbTable("SPARKPLUG_IDS", SPARKPLUG_IDS_TABLE_SCHEMA);
                    resetAutoincrement("SPARKPLUG_IDS", 0);
                }

                // Both size tags are published as 0 at enable time so they exist before the
                // storage monitor fills them in. A failure on one tag is logged and does not stop
                // the other or the enable.
                if (getHistoryStoreCallback() != null) {
                    try {
                        getHistoryStoreCallback().onMetricUpdate(formTagPath(DISK_USED_TAG,getName()),
                                MetricDataType.Int64, 0L, DISK_USED_DOCUMENTATION, DISK_USED_ENGUNITS);
                    } catch (Exception e) {
                        logger.error ("Failed to initialize the {} tag", DISK_USED_TAG, e);
                    }

                    try {
                        getHistoryStoreCallback().onMetricUpdate(formTagPath(DATABASE_SIZE_TAG,getName()),
                                MetricDataType.Int64, 0L, DATABASE_SIZE_DOCUMENTATION, DATABASE_SIZE_ENGUNITS);
                    } catch (Exception e) {
                        logger.error ("Failed to initialize the {} tag", DATABASE_SIZE_TAG, e);
                    }
                }

                // The base class is enabled before the enabled flag is set here; any exception
                // above skips both, so the store reports as disabled.
                super.enable();
                setEnabled(true);

                logger.info("The '{}' history store is enabled",getName());

            }catch(Exception e){

                logger.error("Failed to enable the '{}' history store",getName(),e);

            }

            // This and the steps below run even when enabling failed in the try block above, since
            // they sit outside it; only the early returns skip them.
            tableManager.init();

            try {
                if (getHistoryStoreCallback() != null) {
                    List<String> tableList = tableManager.getExistingMessageTableNames();
                    // The count is rebuilt from scratch on each enable by summing the rows in
                    // every existing message table, so the callback sees the number of messages
                    // that survived a restart.
                    messageCount = 0;
                    for (String tableName : tableList) {
                        messageCount += getNumberOfEntriesInternal(tableName, -1);
                    }
                    getHistoryStoreCallback().onMessageUpdate(messageCount);
                }
            } catch (Exception e) {
                logger.error ("Failed to enable the '{}' history store, error initializing message count",getName(), e);
            }

            //Checking for previous version of db
            //on startup a missing partition table means the tables are in the old format and get migrated
            try {
                List<String> tableNames = tableManager.getExistingTableNames("PARTITIONS_TABLE");
                if (tableNames != null && tableNames.size() == 1) {
                    logger.info("No migration required");
                    tableManager.initParitition();
                } else {
                    logger.info("Migrating tables...");
                    tableManager.createH2dbTable("PARTITIONS_TABLE", PARTITION_TABLE_SCHEMA);
                    tableManager.initParitition();
                    //remove message tables in old format
                    tableNames = tableManager.getExistingTableNames("MESSAGES_%");
                    for (String tableName : tableNames) {
                        logger.info("Deleting table {}", tableName);
                        try {
                            // Table names are wrapped in double quotes so H2 keeps their case and
                            // characters as stored. A failed drop is logged and the loop moves to
                            // the next table, so one bad table does not block the others.
                            tableManager.deletePartition("\"" + tableName + "\"");
                            tableManager.deleteH2dbTable("\"" + tableName + "\"");
                        } catch (Exception e) {
                            logger.error("Failed to delete table: '{}'", tableName, e);
                        }
                    }

                    //remove metrics tables in old format
                    tableNames = tableManager.getExistingTableNames("METRICS_%");

                    for (String tableName : tableNames) {
                        logger.info("Deleting table {}", tableName);
                        try {
                            tableManager.deletePartition("\"" + tableName + "\"");
                            tableManager.deleteH2dbTable("\"" + tableName + "\"");
                        } catch (Exception e) {
                            logger.error("Failed to delete table: '{}'", tableName, e);
                        }
                    }

                    //remove records tables in old format
                    tableNames = tableManager.getExistingTableNames("RECORDS_%");

                    for (String tableName : tableNames) {
                        logger.info("Deleting table {}", tableName);
                        try {
                            tableManager.deletePartition("\"" + tableName + "\"");
                            tableManager.deleteH2dbTable("\"" + tableName + "\"");
                        } catch (Exception e) {
                            logger.error("Failed to delete table: '{}'", tableName, e);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to handle migration", e);
            }
        }

    }

    @Override
    public void disable() {

        synchronized (getLock()) {

            logger.info("Disabling '{}' disk-backed history store",getName());

            // The base class is disabled and the flag cleared before H2 is stopped. The maps are
            // always set to null in finally, even when stopping the H2 service fails.
            super.disable();

            setEnabled(false);

            try {
                stopH2DbService();
            } catch (Exception e) {
                logger.error("Failed to disable the {} history store",getName(),e);
            } finally{

                edgeNodeMetricContextMaps = null;
                edgeNodeDeviceMetricContextMaps = null;
                edgeNodeAliasToMetricMaps = null;
                edgeNodeDeviceAliasToMetricMaps = null;
                edgeNodeMetricToAliasMaps = null;
                edgeNodeDeviceMetricToAliasMaps = null;

                logger.info("The '{}' history store is disabled",getName());
            }
        }
    }

    @Override
    public void setNodeMetricContextMap(
            EdgeNodeDescriptor edgeNodeDescriptor,
            Map<String, MetricContext> metricContextMap,boolean useAliases,
            Map<Long, String> aliasToMetricMap,
            Map<String, Alias<Long>> metricToAliasMap) throws CirrusException {

        synchronized (getLock()) {

            if (isEnabled()) {
                logger.debug("Setting Node edgeNodeMetricContextMap for {} :: {}",
                        edgeNodeDescriptor, metricContextMap);

                // Null or empty maps leave any earlier mapping for this edge node in place instead
                // of clearing it. Registration below happens regardless.
                if (metricContextMap != null && !metricContextMap.isEmpty()) {
                    edgeNodeMetricContextMaps.put(edgeNodeDescriptor, metricContextMap);
                }

                if (aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
                    edgeNodeAliasToMetricMaps.put(edgeNodeDescriptor,aliasToMetricMap);
                }
                if (metricToAliasMap != null && !metricToAliasMap.isEmpty()) {
                    edgeNodeMetricToAliasMaps.put(edgeNodeDescriptor,metricToAliasMap);
                }
                // useAliases is a single store-wide setting, so the last edge node to call this
                // decides it for every node.
                setUseAliases(useAliases);
               registerEdgeNode(edgeNodeDescriptor);
               registerRecordEdgeNode(edgeNodeDescriptor);
            } else {
                logger.debug("Not setting edgeNodeMetricContextMap for {} :: {}", edgeNodeDescriptor, metricContextMap);
            }
        }
    }

    @Override
    public void setDeviceMetricContextMap(
            EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
            Map<String, MetricContext> metricContextMap,
            Map<Long, String> aliasToMetricMap,
            Map<String, Alias<Long>> metricToAliasMap) throws CirrusException {

        synchronized (getLock()) {

            if (isEnabled()) {
                logger.debug("Setting Device deviceMetricContextMap for {} :: {} :: {} :: {}",
                        edgeNodeDescriptor, deviceId, metricContextMap, aliasToMetricMap);

                final DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);

                // The per-node device maps are created on first use even when every map passed in
                // is empty, so a device registration always leaves an entry for its edge node.
                final Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap =
                        edgeNodeDeviceMetricContextMaps.computeIfAbsent(edgeNodeDescriptor, k -> new HashMap<>());
                if (metricContextMap != null && !metricContextMap.isEmpty()) {
                    deviceMetricContextMap.put(deviceDescriptor, metricContextMap);
                }

                final Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.computeIfAbsent(edgeNodeDescriptor, k -> new HashMap<>());
                if (aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
                    deviceAliasToMetricMap.put(deviceDescriptor, aliasToMetricMap);
                }

                final Map<DeviceDescriptor, Map<String, Alias<Long>>> deviceMetricToAliasMap = edgeNodeDeviceMetricToAliasMaps.computeIfAbsent(edgeNodeDescriptor, k -> new HashMap<>());
                if (metricToAliasMap != null && !metricToAliasMap.isEmpty()) {
                    deviceMetricToAliasMap.put(deviceDescriptor, metricToAliasMap);
                }

                registerDevice(edgeNodeDescriptor, deviceId);
                registerRecordDevice(edgeNodeDescriptor, deviceId);

            } else {
                logger.debug("Not setting deviceMetricContextMap for {} :: {} :: {}",
                        edgeNodeDescriptor, deviceId, metricContextMap);
            }
        }
    }





}
