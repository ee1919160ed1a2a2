/*
 * Keeps Sparkplug store-and-forward history in an embedded H2 database. Node and device metrics go
 * into date-stamped tables with one JSON metric per row, records go in as one JSON array per row,
 * whole messages go into message tables, and cached BIRTH payloads are kept in SPARKPLUG_IDS. The
 * store methods filter and serialize incoming metrics and insert them. The drain and flush methods
 * read the first listed table, delete the rows they return, restore aliases, and drop a table and
 * its partition entry once it is empty. enable must run before the other calls, because it starts
 * the database service and builds the alias and context maps that disable later nulls. Nearly
 * every method synchronizes on the inherited getLock(), and a periodic monitor publishes size and
 * count tags and trims the oldest period when the size limit is exceeded.
 */
package com.valsaria.mqtt.edge.history;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.valsaria.common.db.h2db.H2DbConnectionService;
import com.valsaria.common.db.h2db.H2DbServerManager;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.edge.history.model.PartitionPeriod;
import com.valsaria.mqtt.edge.history.model.SchemaConfig;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import javax.sql.DataSource;
import org.apache.commons.io.IOUtils;
import org.eclipse.tahu.json.DataSetDeserializer;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the HistoryStore contract on top of H2. The lock, the enabled flag, the flush
 * quantity, the partition period, the tag-path helpers and the callback are all inherited and used
 * here without being redefined.
 */
public class DiskBackedHistoryStore extends HistoryStore {

    
    private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());
    /**
     * Number of times enable tries to create and reset the DUMMY_TABLE probe before it logs that
     * access failed and moves on.
     */
    private static final int HISTORY_STORE_ACCESS_ATTEMPT_COUNT = 3;
    /**
     * Passed to the base constructor as the storage monitor period. The info tag descriptions
     * published in this class say their counts refresh every 30 seconds.
     */
    private static final long STORAGE_MONITOR_PERIOD = 30L;

    /**
     * Tag name and documentation used only in enable, where the tag is seeded at zero;
     * monitorStorageSize publishes the same tag with the same text written inline.
     */
    private static final String DISK_USED_TAG = "Disk Used";
    private static final String DISK_USED_DOCUMENTATION = "Created if the History Store type is Disk_Backed" +
            " and shows the size of the database file. This parameter will never go to zero for the following reasons: "+
            "The initial config of the DB will contain empty seeded tables" +
            " based on the number of edge nodes and devices (table per edge node and per device) and at least one " +
            "metadata table. ";
    private static final String DISK_USED_ENGUNITS = "bytes";

    /**
     * Tag for the summed table sizes from obtainStorageSize, seeded at zero in enable and
     * refreshed by monitorStorageSize.
     */
    private static final String DATABASE_SIZE_TAG = "Database Size";
    private static final String DATABASE_SIZE_DOCUMENTATION = "Created if the History Store type is Disk_Backed" +
            " and shows the total size of the data tables used." +
            " This value may be smaller than the Disk Used metric as when flushed rows are marked for deletion" +
            " they are only deleted from the H2 DB on its internal schedule." +
            " This is to minimize the writes on a flash/SSD drive. ";
    private static final String DATABASE_SIZE_ENGUNITS = "bytes";

    /**
     * Maps each edge node to its metric contexts by metric name; a context's StoreForwardEnabled
     * value decides whether a node metric is stored. enable creates the map and disable sets it to
     * null, so it is only usable between those two calls.
     */
    private Map<EdgeNodeDescriptor, Map<String, MetricContext>> edgeNodeMetricContextMaps;
    /**
     * Holds the same context lookup for devices, keyed first by edge node and then by the
     * DeviceDescriptor built from that node and the device id.
     */
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, MetricContext>>> edgeNodeDeviceMetricContextMaps;
    /**
     * Maps each edge node's aliases to metric names, so metrics that arrive with only an alias can
     * be stored under their real name.
     */
    private Map<EdgeNodeDescriptor, Map<Long,String>> edgeNodeAliasToMetricMaps;
    /**
     * Holds the alias-to-name maps per device under each edge node and is read when storing and
     * when replenishing device metrics.
     */
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<Long,String>>> edgeNodeDeviceAliasToMetricMaps;
    /**
     * Reverse lookup from metric name to alias per edge node. Drained node metrics use it to have
     * their name replaced by the alias before they are published.
     */
    private Map<EdgeNodeDescriptor, Map<String, Alias<Long>>> edgeNodeMetricToAliasMaps;
    /**
     * Holds the name-to-alias maps per device. Both drainMetrics and flushHistoryRecord read it
     * when aliases are in use.
     */
    private Map<EdgeNodeDescriptor, Map<DeviceDescriptor, Map<String, Alias<Long>>>> edgeNodeDeviceMetricToAliasMaps;


    /**
     * Layout of SPARKPLUG_IDS, which has one row per edge node (with DEVICEID NULL) or per device.
     * CACHEDBIRTH holds the last stored BIRTH payload or NULL. enable also reuses this layout for
     * the throwaway DUMMY_TABLE probe.
     */
    private static final String SPARKPLUG_IDS_TABLE_SCHEMA =
    		"(ID INT IDENTITY(1,1) PRIMARY KEY, EDGENODEID VARCHAR (1024), "
    		+ "DEVICEID VARCHAR (1024), CACHEDBIRTH BLOB )";


    /**
     * Layout of PARTITIONS_TABLE, which describes each data table's owner, period and start time.
     * When enable finds exactly one table by that name, it treats the database as already in the
     * current layout.
     */
    private static final String PARTITION_TABLE_SCHEMA =
            "(ID INT IDENTITY(1,1) PRIMARY KEY, PARTITION_NAME VARCHAR (2048),EDGENODEID VARCHAR (1024),"
                    + "DEVICEID VARCHAR (1024),PARTITION_PERIOD VARCHAR (1024),PARTITION_PERIOD_INDEX BIGINT ,"
                    + "PARTITION_START_TIME BIGINT )";




	/**
	 * Must be non-null, which the constructor checks. Dots are turned into underscores for the
	 * message table prefix, and the value is passed to H2DbConnectionService to locate the
	 * database.
	 */
	private final String moduleId;
    /**
     * Directory handed to H2DbConnectionService.getInstance together with dbName and moduleId.
     */
    private final File dataDir;
    private final boolean requiresMessageTable;
    /**
     * Applied through setQueryTimeout to every JDBC statement here and used as the DataSource
     * login timeout; JDBC reads both values as seconds.
     */
    private final int queryTimeout;
    /**
     * Built once in the constructor. Message tables are named by this prefix plus the formatted
     * date, and tableManager receives the same prefix so it can list them.
     */
    private String messageTableNamePrefix;
    /**
     * Name of the H2 instance this store starts and deletes, built by formDatabaseName from the
     * store name and id.
     */
    private final String dbName;
    /**
     * Supplies the VARCHAR lengths for the METRIC, METRICS and MESSAGES columns when new data
     * tables are created.
     */
    private final SchemaConfig schemaConfig;
    /**
     * Port used both for the shared H2 server and for this store's connection service.
     */
    private final int tcpPort;
    /**
     * Set by startH2DbService and reset to null by stopH2DbService. Almost every database method
     * checks the dataSource for null first and treats null as "database unavailable".
     */
    private H2DbServerManager h2ServerManager;
    private H2DbConnectionService h2dbConnectionService;
    private DataSource dataSource;

    /**
     * Descriptor strings of edge nodes whose metric counts are published as "Metrics Stored" tags.
     * updateEdgeNodeInfoTags splits each entry at its first '/', so every entry has to contain
     * one.
     */
    private Set<String> nodeSet;
    /**
     * Descriptor strings of edge nodes whose record counts are published as "Records Stored" tags;
     * they are split the same way as nodeSet.
     */
    private Set<String> nodeRecordSet;
    /**
     * Maps an edge node descriptor string to the device ids whose metric counts get "Metrics
     * Stored" tags.
     */
    private Map<String,Set<String>> deviceMap;
    /**
     * Maps an edge node descriptor string to the device ids whose record counts get "Records
     * Stored" tags.
     */
    private Map<String,Set<String>> deviceRecordMap;

    /**
     * Running count of stored messages reported through onMessageUpdate. enable rebuilds it from
     * row counts, storing or returning a message adds one, draining subtracts one, and finding no
     * message table sets it to 0.
     */
    private int messageCount;



    // Dynamic Varchar sizes for message and metric columns
    private static final String GetMetricsTableSchema(int dbFieldMetricSize) {
        // For example, a size of 2048 yields "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT
        // , METRIC VARCHAR (2048))". Each row holds one metric's JSON next to that metric's
        // epoch-millisecond timestamp.
        return "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT , METRIC VARCHAR ("+ dbFieldMetricSize +"))";
    }


    /**
     * Records tables use the same metric size, but a row's METRICS column holds the JSON array of
     * a whole record, so one row can carry many metrics.
     */
    private static final String GetRecordsTableSchema(int dbFieldMetricSize) {
        return "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT , METRICS VARCHAR (" + dbFieldMetricSize +"))";
    }

    /**
     * Each message row keeps the topic, up to 4096 characters, and the serialized message, whose
     * length is capped by the configured message size.
     */
    private static final String GetMessagesTableSchema(int dbFieldMessageSize) {
        return "(ID INT IDENTITY(1,1) PRIMARY KEY, TIMESTAMP BIGINT , TOPIC VARCHAR (4096), MESSAGES VARCHAR (" + dbFieldMessageSize +"))";
    }

    /**
     * Last table-size total computed by monitorStorageSize; a failed measurement keeps the
     * previous value. trimStorage compares it with the maximum, and it is an AtomicLong because
     * trimStorage reads it outside the lock.
     */
    private AtomicLong totalStorageSize = new AtomicLong(0);
    /**
     * Runs table and partition DDL and name lookups. startH2DbService gives it the same DataSource
     * this class uses, so both see the database after every restart.
     */
    private DiskBackedTableManager tableManager;


    /**
     * Only stores settings and derives names here; the database is not touched until enable runs.
     * Every setting that the base class needs is passed up along with the fixed
     * STORAGE_MONITOR_PERIOD.
     */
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

        // Checked before anything else because moduleId.replace below would otherwise fail with a
        // NullPointerException.
        if (moduleId == null) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT,"The moduleId must not be null");
        }
        this.moduleId = moduleId;
        this.dataDir = dataDir;
        this.requiresMessageTable = requiresMessageTable;
        this.queryTimeout = queryTimeout;
        // formDatabaseName reads getName() and getId(), which the super call above has already
        // set.
        this.dbName = formDatabaseName();
        this.schemaConfig = schemaConfig;
        this.tcpPort = tcpPort;
        nodeSet = new HashSet<>();
        nodeRecordSet = new HashSet<>();
        deviceMap = new HashMap<>();
        deviceRecordMap = new HashMap<>();


        // For example, moduleId "a.b", subId "x" and id 7 give "MESSAGES_a_b_x_7_"; with a null or
        // empty subId the result is "MESSAGES_a_b_7_".
        messageTableNamePrefix = StringUtils.join(new String[]{
                "MESSAGES_",
                moduleId.replace(".","_"),
                (subId == null || "".equals(subId)) ? "" : "_" + subId,
                "_",
                Long.toString(id),
                "_"});

        // The table manager receives the store name, the message prefix, the shared date format
        // used for stamped table names, and the timeout. It does not receive a DataSource until
        // startH2DbService runs.
        tableManager = new DiskBackedTableManager(name,messageTableNamePrefix,getTableDateFormat(),queryTimeout);

        // shutdownHook is already non-null here, because field initializers run before the
        // constructor body. The hook calls disable when the JVM exits so that H2 is closed.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

    }

  /**
   * Runs disable on JVM shutdown, which stops the H2 service under the store lock.
   */
  Thread shutdownHook = new Thread("diskbacked-shutdown-hook") {
        public void run() {
            logger.debug("Shuttind down H2");
            disable();
        }
    };


    /**
     * Runs entirely under the store lock. It returns early when the store is disabled in
     * configuration (forcing the flag off) or is already enabled. Otherwise it rebuilds the maps,
     * starts H2, probes it, ensures SPARKPLUG_IDS has a CACHEDBIRTH column, seeds the size tags
     * and marks the store enabled. After that it initializes the table manager, recounts messages
     * and handles the layout migration.
     */
    @Override
    public void enable() {

        synchronized (getLock()) {
            if (!isEnabledInConfig()) {
                logger.debug("The '{}' history store record is disabled in configuration",getName());
                setEnabled(false);
                return;
            }

            if (isEnabled()) {
                logger.debug("The '{}' history store is already enabled",getName());
                return;
            }

            logger.info("Enabling the '{}' history store",getName());

            try{

                // Fresh empty maps replace whatever was left before. Callers have to supply the
                // alias and context maps again through the set...MetricContextMap methods after
                // each enable.
                edgeNodeMetricContextMaps = new HashMap<>();
                edgeNodeDeviceMetricContextMaps = new HashMap<>();
                edgeNodeAliasToMetricMaps = new HashMap<>();
                edgeNodeDeviceAliasToMetricMaps = new HashMap<>();
                edgeNodeMetricToAliasMaps = new HashMap<>();
                edgeNodeDeviceMetricToAliasMaps = new HashMap<>();

                // startH2DbService logs failures instead of throwing them, so a failed start only
                // shows up as a null dataSource in the checks below.
                startH2DbService();
                boolean historyStoreAccess = false;
                // Each attempt creates DUMMY_TABLE and resets its counter, and the first success
                // leaves the loop. If the cause's message contains "Unable to read the page at
                // position", the code (per its own log, a change in DB versions) stops H2, deletes
                // the whole database and restarts, so the next attempt runs against an empty
                // database and all stored history is gone. Any other failure is only logged before
                // the next attempt.
                for(int i=0; i< HISTORY_STORE_ACCESS_ATTEMPT_COUNT; i++) {
                    try {
                        logger.debug("Creating the {} table", "DUMMY_TABLE");
                        tableManager.createH2dbTable("DUMMY_TABLE", SPARKPLUG_IDS_TABLE_SCHEMA);
                        // Passing 0 makes resetAutoincrement always run its reset SQL, because the
                        // method only returns early for positive counts.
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

                // Running out of attempts only logs an error. Whether enable carries on is decided
                // by the dataSource check that follows.
                if (!historyStoreAccess) {
                    logger.error("History store access attempt FAILED after {} retries - MQTT store and forward is not initialized!", HISTORY_STORE_ACCESS_ATTEMPT_COUNT);
                }

                boolean sparkplugIdsTableExists = false;
                // A null dataSource means H2 did not start. This return is inside the try, so it
                // also skips tableManager.init, the message recount and the migration further
                // down, and the store stays disabled.
                if (dataSource == null) {
                    logger.error("Failed to enable the '{}' history store",getName());
                    return;
                }
                // The lookup uses JDBC metadata with the unquoted upper-case name. A match means
                // the database was created before and may need the column check below.
                try (Connection h2dbConnection = dataSource.getConnection()) {
                    ResultSet resultSet = h2dbConnection.getMetaData().getTables(null, null, "SPARKPLUG_IDS", null);
                    if (resultSet.next()) {
                        logger.debug("Sparkplug IDs table exists");
                        sparkplugIdsTableExists = true;
                    } else {
                        logger.debug("Sparkplug IDs table doesn't exist");
                    }
                } catch (Exception e) {
                    // At this point in enable the store is not yet marked enabled, so this branch
                    // only logs at debug level and no H2 reset is attempted.
                    if(isEnabled()) {
                        logger.error("Failed to check status of the {} table", "SPARKPLUG_IDS", e);
                        resetH2DbService();
                    } else {
                        logger.debug("Failed to check status of the {} table", "SPARKPLUG_IDS");
                    }
                }

                // An existing SPARKPLUG_IDS table may predate the CACHEDBIRTH column. When the
                // column is missing it is added in place, which keeps the existing rows.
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

                    if (!cachedBirthColumnExists) {
                        // IF NOT EXISTS makes the ALTER harmless even if the column appeared after
                        // the metadata check.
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
                            // Writes in this class call commit explicitly after executing their
                            // statements.
                            h2dbConnection.commit();
                            logger.info("Successfully updated the {} table to include cached BIRTHs", "SPARKPLUG_IDS");
                            // A null descriptor counts every row in SPARKPLUG_IDS, so the counter
                            // is reset only when the table is empty; otherwise IDs keep growing
                            // from where they were.
                            resetAutoincrement("SPARKPLUG_IDS", getNumSparkplugIdRows(null, null));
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
                    // On a fresh database the table is created with the full layout, so no ALTER
                    // is needed.
                    logger.debug("Creating the {} table", "SPARKPLUG_IDS");
                    tableManager.createH2dbTable("SPARKPLUG_IDS", SPARKPLUG_IDS_TABLE_SCHEMA);
                    resetAutoincrement("SPARKPLUG_IDS", 0);
                }

                // Both size tags are published at 0 so they exist before the first monitor run.
                // Each publish has its own try, so one failure does not stop the other.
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

                // The base class is enabled before this store's flag is set. From the setEnabled
                // call on, errors in other methods take the reset-and-recover branches instead of
                // the quiet shutdown branches.
                super.enable();
                setEnabled(true);

                logger.info("The '{}' history store is enabled",getName());

            }catch(Exception e){

                logger.error("Failed to enable the '{}' history store",getName(),e);

            }

            // Runs even when the block above failed by exception; only the early dataSource
            // returns skip it.
            tableManager.init();

            try {
                // The count is rebuilt from scratch by summing the rows of every existing message
                // table. -1 is passed as the max count, as in this class's other full counts, and
                // a missing table counts as 0.
                if (getHistoryStoreCallback() != null) {
                    List<String> tableList = tableManager.getExistingMessageTableNames();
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
                // Finding exactly one PARTITIONS_TABLE means the database is already in the
                // current layout. In any other case PARTITIONS_TABLE is created and every table
                // matching MESSAGES_%, METRICS_% or RECORDS_% is dropped, so data in the old
                // format is deleted rather than converted.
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
                            // Names are wrapped in double quotes so the partition delete and the
                            // DROP refer to the exact stored identifier. A failure on one table is
                            // logged and the loop goes on to the next.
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
                            // Same quoted partition-then-table delete as for the message tables,
                            // applied to each METRICS_% match.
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
                            // Same quoted delete for each RECORDS_% match; the outer catch only
                            // sees errors thrown while listing the tables.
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

    /**
     * Clears the flag before stopping H2, so errors raised during shutdown take the "not enabled"
     * branches instead of calling resetH2DbService, which would restart the database. The finally
     * block nulls the six maps even if stopping fails. The registration sets and messageCount are
     * kept.
     */
    @Override
    public void disable() {

        synchronized (getLock()) {

            logger.info("Disabling '{}' disk-backed history store",getName());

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

    /**
     * Only acts while enabled. A null or empty map leaves any earlier map for this node in place,
     * so an empty map cannot clear old contexts or aliases. setUseAliases is a single store-wide
     * setting, so whichever node called last decides it for every node. The node is added to both
     * tag sets, so its count tags appear on the next monitor run.
     */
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

                if (metricContextMap != null && !metricContextMap.isEmpty()) {
                    edgeNodeMetricContextMaps.put(edgeNodeDescriptor, metricContextMap);
                }

                if (aliasToMetricMap != null && !aliasToMetricMap.isEmpty()) {
                    edgeNodeAliasToMetricMaps.put(edgeNodeDescriptor,aliasToMetricMap);
                }
                if (metricToAliasMap != null && !metricToAliasMap.isEmpty()) {
                    edgeNodeMetricToAliasMaps.put(edgeNodeDescriptor,metricToAliasMap);
                }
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

                // The descriptor built from the node and the device id is the key that every later
                // device lookup in this class rebuilds in the same way.
                final DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);

                // computeIfAbsent creates the node's per-device maps even when the maps passed in
                // are empty, so the later get calls find a map and not null.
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

                // The device is registered for both metric and record count tags, even when no
                // maps were stored for it.
                registerDevice(edgeNodeDescriptor, deviceId);
                registerRecordDevice(edgeNodeDescriptor, deviceId);

            } else {
                logger.debug("Not setting deviceMetricContextMap for {} :: {} :: {}",
                        edgeNodeDescriptor, deviceId, metricContextMap);
            }
        }
    }

	/*------------------------------------------------------------ Overridden Methods -----------------------------------------------------------*/

	/**
	 *
	 * @return a Set of descriptors currently in the history for all the nodes
	 */
	@Override
	public Set<EdgeNodeDescriptor> getEdgeNodeDescriptors() {
		// Reads node identities from the database, not from nodeSet. The SQL comes from
		// DiskBackedHistoryUtils, and each EDGENODEID string is turned back into a descriptor. The
		// result is empty when the store is disabled or dataSource is null. On an error while
		// enabled, H2 is reset and whatever names were already collected are returned.
		synchronized (getLock()) {
			Set<EdgeNodeDescriptor> edgeNodeNames = new HashSet<>();
			if (isEnabled()) {
				String sql = DiskBackedHistoryUtils.formSqlGetEdgeNodesStatement();
				logger.debug("Getting Edge Node names, sql={}", sql);

				if (dataSource == null) {
					logger.error("Failed to get the Edge Node names from the '{}' history store", getName());
					return edgeNodeNames;
				}

				try (Connection h2dbConnection = dataSource.getConnection();
					 PreparedStatement statement = h2dbConnection.prepareStatement(sql);) {
					statement.setQueryTimeout(queryTimeout);
					try (ResultSet resultSet = statement.executeQuery()) {
						while (resultSet.next()) {
							String edgeNodeId = resultSet.getString("EDGENODEID");
							edgeNodeNames.add(new EdgeNodeDescriptor(edgeNodeId));
						}
					} catch (Exception e) {
						if (isEnabled()) {
							logger.error("Failed to get node names after setting the query timetout", e);
							resetH2DbService();
						} else {
							logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
						}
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

			return edgeNodeNames;
		}
	}

	/**
	 * Nothing is stored here; nodes are registered through setNodeMetricContextMap or when their
	 * history is stored.
	 */
	@Override
	public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Nothing to do
	}

	/**
	 * Each unregister step only does work if the node is in its set, and each removes the node's
	 * tag folder, its tables and its SPARKPLUG_IDS rows. If the first step throws, the second is
	 * skipped and the failure is only logged.
	 */
	@Override
	public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Remove the edge node from the history store
		try {
			synchronized (getLock()) {
				logger.debug("Removing Edge Node {} from the History Store", edgeNodeDescriptor);
				unregisterEdgeNode(edgeNodeDescriptor);
				unregisterRecordEdgeNode(edgeNodeDescriptor);
			}
		} catch (CirrusException e) {
			logger.warn("Failed to remove EdgeNode {} by name", edgeNodeDescriptor.getDescriptorString(), e);
		}
	}

	@Override
	public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
		// The set stays empty when the store is disabled; getDeviceNamesInternal holds the
		// database logic.
		Set<String> deviceNames = new HashSet<>();
		synchronized (getLock()) {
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
		// Unregisters the device from metric tracking, then from record tracking. Unlike the node
		// case, each step runs its deletes whether or not the device was registered.
		try {
			synchronized (getLock()) {
				logger.debug("Removing Device {}/{} from the History Store", edgeNodeDescriptor, deviceId);
				unregisterDevice(edgeNodeDescriptor, deviceId);
				unregisterRecordDevice(edgeNodeDescriptor, deviceId);
			}
		} catch (CirrusException e) {
			logger.warn("Failed to remove Device {} by name", deviceId, e);
		}
	}

	/**
	 * The answer comes only from whether any metrics table exists for the node; no rows are
	 * counted. Tables are dropped once they are drained empty, which is what makes existence stand
	 * for pending data.
	 */
	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return hasMetricHistory(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null));
			}
		}
		return false;
	}

	/**
	 * Takes a table list that was already fetched, so flush can look at the same list it is about
	 * to drain. The list must not be null.
	 */
	private boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has history for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), ret);
			}
		}

		return ret;
	}

	/**
	 * Sums the full row counts of every metrics table listed for the node; the result is 0 when
	 * disabled.
	 */
	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getMetricHistorySize(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null));
			}
		}
		return 0;
	}

	/**
	 * Each table is counted separately; a table that disappears between listing and counting adds
	 * 0.
	 */
	private int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Metric history count for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), count);
			}
		}

		return count;
	}

	/**
	 * Device form of the existence check, based only on the device's metrics tables.
	 */
	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return hasMetricHistory(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return false;
	}

	private boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has history for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, ret);
			}
		}

		return ret;
	}

	/**
	 * Device form of the row count, summed over the device's metrics tables.
	 */
	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getMetricHistorySize(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return 0;
	}

	private int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Metric history count for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, count);
			}
		}

		return count;
	}

	/**
	 * Record history exists when at least one records table exists for the node, whatever its row
	 * count.
	 */
	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return hasRecordHistory(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
			}
		}
		return false;
	}

	private boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has record history for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), ret);
			}
		}

		return ret;
	}

	/**
	 * Counts record rows, and each row is one whole record, not one metric. A record holding 5
	 * metrics therefore adds 1.
	 */
	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getRecordHistorySize(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
			}
		}
		return 0;
	}

	private int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Record history count for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), count);
			}
		}

		return count;
	}

	/**
	 * Device form of the record existence check.
	 */
	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return hasRecordHistory(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return false;
	}

	private boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has record history for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, ret);
			}
		}

		return ret;
	}

	/**
	 * Device form of the record row count.
	 */
	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getRecordHistorySize(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return 0;
	}

	private int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Record history count for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, count);
			}
		}

		return count;
	}

	/**
	 * Looks up the row whose EDGENODEID equals descriptor.toString() and whose DEVICEID is NULL;
	 * setupSparkplugIdRow writes the key the same way. It returns the blob bytes, or null when
	 * there is no row, the blob is NULL (for example after a clear), the database is unavailable,
	 * or the query fails. It does not check the enabled flag.
	 */
	@Override
	public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized (getLock()) {
			String sql = "SELECT "
				+ "CACHEDBIRTH"
				+ " FROM "
				+ "SPARKPLUG_IDS"
				+ " WHERE " + "EDGENODEID" + " = ? AND "
				+ "DEVICEID" + " IS NULL;";
			// The result set is declared outside the try so the finally block can close it; the
			// connection and statement are closed by try-with-resources.
			ResultSet resultSet = null;
			if (dataSource == null) {
				logger.error("Failed to get the Edge Node BIRTH for {} from the '{}' history store", edgeNodeDescriptor, getName());
				return null;
			}
			try (Connection h2dbConnection = dataSource.getConnection();
				 PreparedStatement statement = h2dbConnection.prepareStatement(sql);) {
				statement.setQueryTimeout(queryTimeout);
				statement.setString(1, edgeNodeDescriptor.toString());
				resultSet = statement.executeQuery();
				if (resultSet.next()) {
					// JDBC returns null for a SQL NULL column, which is what clearEdgeNodeBirth
					// and an empty stored payload leave behind.
					InputStream inputStream = resultSet.getBinaryStream("CACHEDBIRTH");
					if (inputStream != null) {
						byte[] bytes = IOUtils.toByteArray(inputStream);
						logger.debug("Got the NBIRTH for {} with size={}", edgeNodeDescriptor, bytes.length);
						logger.trace("\tUsing sql: {} with 1={}", sql, edgeNodeDescriptor.toString());
						return bytes;
					}
					logger.debug("No NBIRTH stored for {}", edgeNodeDescriptor);
					logger.trace("\tUsing sql: {} with 1={}}", sql, edgeNodeDescriptor.toString());
					return null;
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

			// Reached only when no row matched the node.
			logger.debug("No stored NBIRTH for {}", edgeNodeDescriptor);
			logger.trace("\tUsing sql: {} with 1={}", sql, edgeNodeDescriptor.toString());
			return null;
		}
	}

	/**
	 * Same lookup as getEdgeNodeBirth, but it matches the device id exactly. It returns null
	 * before touching the database if either key is null.
	 */
	@Override
	public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized (getLock()) {

			String sql = "SELECT "
				+ "CACHEDBIRTH"
				+ " FROM "
				+ "SPARKPLUG_IDS"
				+ " WHERE " + "EDGENODEID" + " = ? AND "
				+ "DEVICEID" + " = ?;";

			if (edgeNodeDescriptor == null || deviceId == null) {
				logger.warn("Edge Node and the Device ID must not be null when fetching a DBIRTH - edgeNodeDescriptor={} and deviceId={}",
					edgeNodeDescriptor, deviceId);
				return null;
			}

			ResultSet resultSet = null;
			if (dataSource == null) {
				logger.error("Failed to get the Device BIRTH for {}/{} from the '{}' history store", edgeNodeDescriptor, deviceId, getName());
				return null;
			}
			try (Connection h2dbConnection = dataSource.getConnection();
				 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
			) {
				statement.setQueryTimeout(queryTimeout);
				statement.setString(1, edgeNodeDescriptor.toString());
				statement.setString(2, deviceId);
				resultSet = statement.executeQuery();
				if (resultSet.next()) {
					InputStream inputStream = resultSet.getBinaryStream("CACHEDBIRTH");
					if (inputStream != null) {
						byte[] bytes = IOUtils.toByteArray(inputStream);
						logger.debug("Got the DBIRTH for {}/{} with size={}", edgeNodeDescriptor, deviceId, bytes.length);
						logger.trace("\tUsing sql: {} with 1={} and 2={}", sql, edgeNodeDescriptor.toString(), deviceId);
						return bytes;
					}
					logger.debug("No DBIRTH stored for {}/{}", edgeNodeDescriptor, deviceId);
					logger.trace("\tUsing sql: {} with 1={} and 2={}", sql, edgeNodeDescriptor.toString(), deviceId);
					return null;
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

			logger.debug("No stored DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
			logger.trace("\tUsing sql: {} with 1={} and 2={}", sql, edgeNodeDescriptor.toString(), deviceId);
			return null;
		}

	}

	/**
	 * Reads at most numH2dbRecords rows from the first table in the list the table manager returns
	 * for the node. Unlike drainAllMetrics, it does not check the enabled flag first.
	 */
	@Override
	public List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int numH2dbRecords) {
		return drainMetrics(edgeNodeDescriptor, null, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null), numH2dbRecords);
	}

	/**
	 * Device form; the table list is fetched fresh on each call.
	 */
	@Override
	public List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int numH2dbRecords) {
		return drainMetrics(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId), numH2dbRecords);
	}

	/**
	 * Passes -1 as the row limit, but drainMetrics reads only the first listed table per call.
	 * With several metrics tables, one call returns the rows of one table.
	 */
	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		List<Metric> metrics = new ArrayList<>();
		if (isEnabled()) {
			metrics = drainMetrics(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null), -1);
		}

		return metrics;
	}

	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		List<Metric> metrics = new ArrayList<>();
		if (isEnabled()) {
			metrics = drainMetrics(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId), -1);
		}

		return metrics;
	}

	/**
	 * Returns an empty list when disabled; otherwise it repeats flushHistoryRecord over one fixed
	 * table list, so the loop stops once the first table in that list is emptied and dropped.
	 */
	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
		List<HistoryRecord> historyRecords = new ArrayList<>();
		if (isEnabled()) {
			historyRecords = drainRecords(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
		}

		return historyRecords;
	}

	/**
	 * Device form of drainAllRecords; it calls drainRecords without checking the enabled flag.
	 */
	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		return drainRecords(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
	}

	/**
	 * One flush batch is capped at getFlushQuantity() rows from the first listed table.
	 */
	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			return drainMetrics(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null), getFlushQuantity());
		}

		return new ArrayList<>();
	}

	/**
	 * Used by flush, which passes the list it already used for the existence check.
	 */
	private List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		if (isEnabled()) {
			return drainMetrics(edgeNodeDescriptor, tableNames, getFlushQuantity());
		}

		return new ArrayList<>();
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			return drainMetrics(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId), getFlushQuantity());
		}

		return new ArrayList<>();
	}

	private List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		if (isEnabled()) {
			return drainMetrics(edgeNodeDescriptor, deviceId, tableNames, getFlushQuantity());
		}

		return new ArrayList<>();
	}

	/**
	 * Drains one record row for the node, or returns null when disabled or when nothing is
	 * readable.
	 */
	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			return drainNextRecord(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
		}

		return null;
	}

	private HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		return drainNextRecord(edgeNodeDescriptor, null, tableNames);
	}

    /**
     * Holds one row for the metrics INSERT: the epoch-millisecond timestamp and JSON string that
     * executePreparedStatement binds to placeholders 1 and 2.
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
        if (isEnabled()) {
            return drainNextRecord(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
        }
        return null;
    }

    /**
     * Record draining is done entirely by flushHistoryRecord, which removes the row it returns.
     */
    private HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
        return flushHistoryRecord(edgeNodeDescriptor, deviceId, tableNames);
    }

    /**
     * Node form; the null device id selects NODE_METRICS_ tables.
     */
    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date date) {
        replenishMetrics(edgeNodeDescriptor, null, metrics, date);
    }

    /**
     * Puts metrics back into the oldest existing table, not a date-stamped one, so they stay among
     * the rows drained soonest. The date is used only if a table has to be created.
     */
    @Override
    public void replenishMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {

        if (isEnabled()) {
            logger.debug("Replenishing metrics for edgeNodeId={} and deviceId={} into table", edgeNodeDescriptor.getDescriptorString(), deviceId);
            replenishIntoMetricsTable(edgeNodeDescriptor, deviceId, metrics, date);
        }
    }

    /**
     * Node form of putting a record back.
     */
    @Override
    public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, HistoryRecord historyRecord, Date date) {
        replenishRecord(edgeNodeDescriptor, null, historyRecord, date);
    }

    /**
     * Only the record's metrics are stored; they go back in as a single row of the oldest records
     * table.
     */
    @Override
    public void replenishRecord(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, HistoryRecord historyRecord, Date date) {
        if (isEnabled()) {
            logger.debug("Replenishing history record for edgeNodeId={} and deviceId={} into table", edgeNodeDescriptor.getDescriptorString(), deviceId);
            replenishIntoRecordsTable(edgeNodeDescriptor, deviceId, historyRecord.getMetrics(), date);
        }
    }

    /**
     * overwrite=true replaces the cached BIRTH when the node's row already exists and inserts a
     * new row otherwise.
     */
    @Override
    public void storeEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, byte[] payload) {
        setupSparkplugIdRow(edgeNodeDescriptor, null, payload, true);
    }

    /**
     * Same upsert for a device's BIRTH, keyed by node string and device id.
     */
    @Override
    public void storeDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload) {
        setupSparkplugIdRow(edgeNodeDescriptor, deviceId, payload, true);
    }

    /**
     * Sets CACHEDBIRTH to NULL but keeps the row, so the node still appears in
     * getEdgeNodeDescriptors. A later setupSparkplugIdRow finds one row and updates it instead of
     * inserting.
     */
    @Override
    public void clearEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (getLock()) {
            logger.debug("Clearing Edge Node Birth for {}", edgeNodeDescriptor);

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

            try (Connection h2dbConnection = dataSource.getConnection();
                 PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
                statement.setQueryTimeout(queryTimeout);
                // A typed NULL is bound so the BLOB column is cleared rather than written with an
                // empty value.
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

    /**
     * Device form of the clear. A null node or device id returns before any SQL runs.
     */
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

    /**
     * For each metric, the name is resolved through the node's alias map and the context is looked
     * up. A metric is stored only if its StoreForwardEnabled is TRUE, or DEFAULT while the
     * store-wide default is on, so a metric with no context is never stored. Stored metrics are
     * renamed and flagged historical in the caller's payload. All of them go into the table
     * stamped with the payload timestamp, even though each row keeps its metric's own timestamp.
     * Exceptions are logged, not thrown.
     */
    @Override
    public void storeEdgeNodeHistory(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayload payload) {
        try {
            if (isEnabled() && payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
                long startTime = System.nanoTime();

                logger.debug("About to evaluate storing of {} Edge Node metrics for {}", payload.getMetricCount(), edgeNodeDescriptor);
                synchronized (getLock()) {
                    List<StoredValue> valuesList = new ArrayList<>();

                    int numMetricsToInsert = 0;

                    // Default typing writes class information into the JSON; the drain side reads
                    // it back with a mapper restricted by a type validator.
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.enableDefaultTyping();
                    for (Metric metric : payload.getMetrics()) {
                        String metricName = getMetricName(metric, edgeNodeAliasToMetricMaps.get(edgeNodeDescriptor));
                        Map<String, MetricContext> edgeNodeMetricContextMap = edgeNodeMetricContextMaps.get(edgeNodeDescriptor);
                        MetricContext metricContext = edgeNodeMetricContextMap != null ? edgeNodeMetricContextMap.get(metricName) : null;

                        StoreForwardEnabled storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;
                        logger.trace("Store and forward status for {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), metricName, storeForwardEnabled);
                        // For example, a context set to DEFAULT is stored only when
                        // getEnableStoreForwardByDefault() is true, while a FALSE or missing
                        // context is skipped.
                        if (storeForwardEnabled == StoreForwardEnabled.TRUE ||
                                (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
                            logger.trace("Storing historical node metric: {} :: {} for edgeNodeId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString());
                            metric.setName(metricName);
                            metric.setHistorical(true);

                            // Metric has a value to store!
                            numMetricsToInsert++;

                            String jsonString = mapper.writeValueAsString(metric);
                            logger.trace("mapper.writeValueAsString - Edge Node Metric: {}", jsonString);

                            // A metric without a timestamp throws here, which abandons the whole
                            // payload; the outer catch logs it.
                            valuesList.add(new StoredValue(metric.getTimestamp().getTime(), jsonString));
                        } else if (logger.isTraceEnabled()) {
                            logger.trace("Not storing non-historical metric: {}", metricName);
                            logger.trace("storeForwardEnabled is {}", (storeForwardEnabled == null) ? "null" : "NOT null");
                            logger.trace("metricContext is {}", (metricContext == null) ? "null" : "NOT null");
                            logger.trace("edgeNodeMetricContextMap is {}", (edgeNodeMetricContextMap == null) ? "null" : "NOT null");
                        }
                    }

                    // The table name comes from the payload timestamp. If that table does not
                    // exist, setupMetricsTable creates it and uses the name returned by
                    // addPartition for the insert.
                    String tableName = getStampedTableName("NODE_METRICS_", edgeNodeDescriptor, null, payload.getTimestamp());
                    if (tableManager.getExistingTableNames(tableName).size() == 0) {
                        // This table doesn't exist yet - create it
                        logger.debug("Setting up metrics table for {}", edgeNodeDescriptor);
                        tableName = setupMetricsTable(edgeNodeDescriptor, null, payload.getTimestamp());
                    }

                    StringBuilder sql = new StringBuilder();
                    // The table name is wrapped in backticks; the values are bound later as
                    // placeholders, not built into the SQL text.
                    sql.append("INSERT INTO ")
                       .append("`").append(tableName).append("` (")
                       .append("TIMESTAMP").append(',')
                       .append("METRIC")
                       .append(')')
                       .append(" VALUES ")
                       .append("(?, ?);");

                    // The insert is skipped when no metric qualified, but a table created above
                    // remains and is dropped when a later drain finds it empty.
                    if (numMetricsToInsert > 0) {
                        logger.debug("Attempting to insert {} metrics for Edge Node {}", numMetricsToInsert, edgeNodeDescriptor);
                        executePreparedStatement(tableName, sql.toString(), valuesList);
                    }

                    // Register the Edge Node
                    registerEdgeNode(edgeNodeDescriptor);

                    // Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example,
                    // 4,500,000 ns is logged as 4 ms.
                    logger.debug("Finished storing {} Edge Node metrics for {} in {}ms", numMetricsToInsert, edgeNodeDescriptor, (System.nanoTime() - startTime) / 1000000);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to store Edge Node History", e);
        }
    }

    /**
     * Same filter and insert as the payload form for one metric; here the table is stamped with
     * the metric's own timestamp.
     */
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

    /**
     * Device form for one metric; the alias and context maps are looked up under the
     * DeviceDescriptor for this node and device.
     */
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

                    // Equal descriptors must match the keys stored by setDeviceMetricContextMap,
                    // or the context is missing and the metric is not stored.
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

                    // Device tables use the DEVICE_METRICS_ prefix and are stamped with the
                    // metric's timestamp.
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

    /**
     * Applies the same filter as the node payload form to each metric using the device maps. All
     * rows go into one DEVICE_METRICS_ table stamped with the payload timestamp.
     */
    @Override
    public void storeDeviceHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
        try {
            if (!isEnabled()) {
                return;
            }

            if (payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {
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
                        // The descriptor and the map lookups are rebuilt for every metric but give
                        // the same maps each time.
                        DeviceDescriptor deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
                        Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
                        Map<Long, String> aliasToMetricMap = deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(deviceDescriptor) : null;
                        metricName = getMetricName(metric, aliasToMetricMap);

                        Map<DeviceDescriptor, Map<String, MetricContext>> deviceMetricContextMap = edgeNodeDeviceMetricContextMaps.get(edgeNodeDescriptor);
                        Map<String, MetricContext> metricContextMap = deviceMetricContextMap != null ? deviceMetricContextMap.get(deviceDescriptor) : null;
                        MetricContext metricContext = metricContextMap != null ? metricContextMap.get(metricName) : null;
                        storeForwardEnabled = metricContext != null ? metricContext.getStoreForwardEnabled() : null;

                        logger.trace("Store and forward status for {} :: {} :: {} is: {}", edgeNodeDescriptor.getDescriptorString(), deviceId, metricName, storeForwardEnabled);
                        if (storeForwardEnabled == StoreForwardEnabled.TRUE || (storeForwardEnabled == StoreForwardEnabled.DEFAULT && getEnableStoreForwardByDefault())) {
                            logger.trace("Storing historical device metric: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor, deviceId);
                            metric.setName(metricName);
                            metric.setHistorical(true);
                            numMetricsToInsert++;
                            String jsonString = mapper.writeValueAsString(metric);
                            logger.trace("mapper.writeValueAsString - Device Metric: {}", jsonString);
                            valuesList.add(new StoredValue(metric.getTimestamp().getTime(), jsonString));
                        } else {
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

                    String tableName = getStampedTableName("DEVICE_METRICS_", edgeNodeDescriptor, deviceId, payload.getTimestamp());
                    if (tableManager.getExistingTableNames(tableName).size() == 0) {
                        logger.debug("Setting up metrics table for {}{}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
                        tableName = setupMetricsTable(edgeNodeDescriptor, deviceId, payload.getTimestamp());
                    }

                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ").append("`").append(tableName).append("`").append(" (").append("TIMESTAMP").append(',').append("METRIC").append(")").append(" VALUES ")
                            .append("(").append("?").append(", ").append("?").append(");");

                    // No insert runs when nothing qualified, but the device is still registered
                    // for count tags below.
                    if (numMetricsToInsert > 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Attempting to insert {} metrics for Device {}/{}", numMetricsToInsert, edgeNodeDescriptor, deviceId);
                        }
                        executePreparedStatement(tableName, sql.toString(), valuesList);
                    }

                    registerDevice(edgeNodeDescriptor, deviceId);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Finished storing Device metrics for edgeNodeId={} and deviceId={} in {}ms", edgeNodeDescriptor, deviceId, (System.nanoTime() - startTime) / 1000000);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to store Device History", e);
        }
    }

    /**
     * Records are not filtered by store-and-forward settings: every metric is renamed from its
     * alias, flagged historical and stored together as one row. Renaming happens in the caller's
     * payload and outside the lock; the insert itself takes the lock.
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
     * Device form; alias names come from the device's map, and a missing map is passed on to
     * getMetricName as null.
     */
    @Override
    public void storeDeviceRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, SparkplugBPayload payload) {
        if (!isEnabled()) {
            return;
        }
        if (payload.getMetrics() != null && !payload.getMetrics().isEmpty()) {

            payload.getMetrics().forEach(metric -> {
                Map<DeviceDescriptor, Map<Long, String>> deviceAliasToMetricMap = edgeNodeDeviceAliasToMetricMaps.get(edgeNodeDescriptor);
                String metricName = getMetricName(metric, deviceAliasToMetricMap != null ? deviceAliasToMetricMap.get(new DeviceDescriptor(edgeNodeDescriptor, deviceId)) : null);
                logger.trace("Storing historical Device record: {} :: {} for edgeNodeId={} and deviceId={}", metricName, metric.getTimestamp(), edgeNodeDescriptor.getDescriptorString(), deviceId);
                metric.setName(metricName);
                metric.setHistorical(true);
            });
            insertIntoRecordsTable(edgeNodeDescriptor, deviceId, payload.getMetrics(), payload.getTimestamp());
        }
    }

    /**
     * Publishes at most one batch per call, looking in this order: node metrics, node records,
     * device metrics, device records. The first category with data is drained, handed to
     * scheduleNextPublish in a HistoryPublisher, and the method returns without calling
     * flushComplete. flushComplete is called only when no category yields anything.
     */
    @Override
    public void flush(HistoryClient client, HistoryFlushCallback callback) {
        // When disabled, completion is signalled right away. getDeviceNames returns an empty set
        // while disabled, so normally only the node-level callbacks and flushComplete fire.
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
                // The table list is fetched again after draining because the drain may have
                // dropped an emptied table. If nothing is left, this batch is flagged as the last
                // one for node metrics.
                List<Metric> metrics = drainNextMetrics(edgeNodeDescriptor, tableNames);
                boolean isFlushComplete = false;
                tableNames = tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null);
                if (!hasMetricHistory(edgeNodeDescriptor, tableNames)) {
                    isFlushComplete = true;
                }
                // Historical node metrics are published on an NDATA topic under the spBv1.0
                // namespace.
                scheduleNextPublish(new HistoryPublisher(this, client, new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NDATA), metrics, callback, isFlushComplete));
                return;
            }
        }

        // See if there is any record history for this Edge Node
        synchronized (getLock()) {
            tableNames = tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null);
            if (hasRecordHistory(edgeNodeDescriptor, tableNames)) {
                HistoryRecord historyRecord = drainNextRecord(edgeNodeDescriptor, tableNames);
                // A null record, for example when the first table has no rows, falls through to
                // the device categories without publishing.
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
            // Device ids come from SPARKPLUG_IDS rows, so a device with tables but no id row is
            // not flushed here.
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
                    // Device batches use a DDATA topic built from the node's group and id plus the
                    // device id.
                    scheduleNextPublish(new HistoryPublisher(this, client, deviceId, new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DDATA), metrics,
                            callback, isFlushComplete));
                    return;
                }
            }
        }

        // See if there is any record history for an Edge Node Device
        synchronized (getLock()) {
            // Device records use the same id query directly, since the lock is already held and
            // the enabled check was done at the top.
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
                        // The first device with a readable record publishes it on a DRECORD topic,
                        // and the method returns.
                        scheduleNextPublish(new HistoryPublisher(this, client, deviceId,
                                new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DRECORD), historyRecord, callback, isFlushComplete));
                        return;
                    }
                }
            }
        }

        // Reached only when all four categories had nothing to publish.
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
        // Removes the whole H2 instance named dbName, including all history and cached BIRTHs.
        // Failures are only logged. enable calls it between stopping and restarting the service.
        try {
            H2DbConnectionService.deleteInstance(dbName);
            logger.info("H2db database: {} has been deleted", dbName);
        } catch (Exception e) {
            logger.error("Failed to remove H2DB database: {}", dbName, e);
        }
    }

    protected boolean hasHistory(String tableName) {
        // Runs the DiskBackedHistoryUtils "has history" SQL for the table; any positive count
        // means the table has history.
        int numEntries = getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName));
        logger.debug("Checking if {} hasHistory: {}", tableName, numEntries);
        return numEntries > 0;
    }

    protected int getNumberOfRows(String tableName, EdgeNodeDescriptor edgeNodeDescriptor) {
        // Missing tables count as 0 without a query.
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
     * Runs the SQL from formSqlGetDevicesStatement and collects DEVICEID values, skipping NULL
     * ones, which belong to node-level rows. On an error while enabled, H2 is reset and the names
     * found so far are returned.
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
     * Restores the interrupt flag after an interruption so callers can still see it.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.warn("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    private void replenishIntoMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {
        synchronized (getLock()) {
            // The oldest existing table for the prefix is used so replenished rows sit with the
            // oldest data. A new table is created only when none exists, and if that fails the
            // error is logged and the insert is still attempted.
            String tableName = tableManager.getOldestTableName(deviceId == null ? "NODE_METRICS_" : "DEVICE_METRICS_", edgeNodeDescriptor, deviceId);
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

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                            //
    //                                  Private Methods                                           //
    //                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void insertIntoMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, String tableName) {

        // Builds one INSERT per metric through formSqlMetricsInsertStatement and sends them all in
        // one batch followed by one commit. If anything fails while enabled, H2 is reset and the
        // whole batch is lost.
        synchronized (getLock()) {
            logger.debug("About to insert {} metrics into the metrics table for edgeNodeId={}{}", metrics.size(), edgeNodeDescriptor,
                    (deviceId == null? "" : " and deviceId=" + deviceId));

            if (dataSource == null) {
                logger.error("Failed to insert metrics for '{}' in the '{}' history store",
                        edgeNodeDescriptor + (deviceId != null ? "/" + deviceId : ""), getName());
                return;
            }

            Map<Long, String> metricMap = null;

            // Get the Alias to Metric map if we are using aliases
            if (isUseAliases()) {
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

            try (Connection h2dbConnection = dataSource.getConnection();
                 Statement statement = h2dbConnection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                for (int i = 0; i < metrics.size(); i++) {
                    Metric metric = metrics.get(i);
                    // Names are resolved again before storing because replenished metrics may
                    // carry only an alias after a drain.
                    if (isUseAliases()) {
                        // Resolve the metric name from its alias before storing it
                        String metricName = getMetricName(metric, metricMap);
                        logger.trace("Setting the metricName to {} for alias={}", metric.getName(), metric.getAlias());
                        metric.setName(metricName);
                        metric.setHistorical(true);
                    }
                    // Unlike the store path, the SQL text here already contains the values, built
                    // by the utility class, so a plain Statement batch is used.
                    String sql = DiskBackedHistoryUtils.formSqlMetricsInsertStatement(tableName, edgeNodeDescriptor, deviceId, metric);

                    logger.trace("Inserting metric into {} table, edgeNodeId={}{}, sql={}",
                            tableName, edgeNodeDescriptor.getDescriptorString(), (deviceId == null? "" : ", deviceId=" + deviceId), sql);

                    statement.addBatch(sql);
                }

                statement.executeBatch();

                h2dbConnection.commit();

                logger.debug("Finished inserting {} metrics into the metrics table for edgeNodeId={}{}", metrics.size(), edgeNodeDescriptor,
                        (deviceId == null? "" : " and deviceId=" + deviceId));
            } catch (Exception e) {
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

    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, List<Metric> metrics, Date date) {
        insertIntoRecordsTable(edgeNodeDescriptor, null, metrics, date);
    }

    /**
     * Adds records to the oldest existing NODE_RECORDS_ or DEVICE_RECORDS_ table rather than a date-stamped one. If
     * none exists, a table is set up for the given date first.
     */
    private void replenishIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {
        synchronized (getLock()) {
            // A null device id picks NODE_RECORDS_, otherwise DEVICE_RECORDS_; the oldest table of
            // that kind receives the record.
            String tableName = tableManager.getOldestTableName(deviceId == null ? "NODE_RECORDS_" : "DEVICE_RECORDS_", edgeNodeDescriptor, deviceId);
            if (tableName == null) {
                try {
                    // This H2DB internal table hasn't been created - try setting it up before we insert into it
                    tableName = setupRecordsTable(edgeNodeDescriptor, deviceId, date);
                } catch (Exception e) {
                    logger.error("Failed to set up the records table for {}{}", edgeNodeDescriptor, (deviceId == null ? "" : "/" + deviceId));
                }
            }
            insertIntoRecordsTable(edgeNodeDescriptor, deviceId, metrics, tableName, date);
        }
    }

    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, Date date) {

        try {
            synchronized (getLock()) {
                // setupRecordsTable creates its table under this same stamped name, so this name
                // stays valid for the insert even though the setup result is not used.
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

    private void insertIntoRecordsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<Metric> metrics, String tableName, Date date) {
        // Inserts all the metrics as a single record row using the SQL from
        // formSqlRecordInsertStatement, run through execute. Failures while enabled reset H2.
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
     * Binds each StoredValue to the two placeholders, runs everything in one executeBatch and
     * commits once. A "Table <name> not found" error is logged at debug without a reset, which
     * drops that batch. Other errors while enabled reset H2.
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
     * Runs one SQL statement as a one-element batch and commits; the delete helpers use it.
     * Failures while enabled reset H2.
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
     * Only a count of 0 or less lets the reset run; for example, 5 returns at once and a table
     * created moments ago, passed 0, is always reset. The SQL comes from
     * formSqlResetAutoincrement.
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
     * Wraps a single id in a list so row deletion has one code path.
     */
    private void removeRecordFromH2dbTable(String tableName, long h2dbRecordId) {
        List<Long> h2dbRecordIDs = new ArrayList<Long>();
        h2dbRecordIDs.add(h2dbRecordId);
        removeEntriesFromH2dbTable(tableName, h2dbRecordIDs);
    }

    private void removeEntriesFromH2dbTable(String tableName, List<Long> h2dbRecordIDs) {
        // Record the time just before this step starts
        long startTime = System.nanoTime();

        logger.debug("Preparing to delete {} records from {}", h2dbRecordIDs.size(), tableName);

        StringBuilder sql = new StringBuilder();
        // For ids [3, 4] the builder holds "DELETE FROM `T` WHERE id IN (3,4," and the trailing
        // comma becomes ");", giving "... IN (3,4);". An empty list would replace the "(" instead,
        // so both callers pass at least one id.
        sql.append("DELETE FROM `").append(tableName).append("` WHERE id IN (");
        for (Long h2dbRecordId : h2dbRecordIDs) {
            sql.append(h2dbRecordId).append(",");
        }
        sql.replace(sql.length() - 1, sql.length(), ");");

        // The DELETE runs through executeStatement, which commits and resets H2 on failure while
        // enabled.
        executeStatement(sql.toString());

        logger.debug("Finished deleting {} records from {} in {}ms", h2dbRecordIDs.size(), tableName, (System.nanoTime() - startTime) / 1000000);
    }

    private List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames, int numH2dbRecords) {
        return drainMetrics(edgeNodeDescriptor, null, tableNames, numH2dbRecords);
    }

    /**
     * Allows polymorphic deserialization only for array types and for subtypes whose class names
     * start with the Tahu, java.lang, java.util or java.math package prefixes. drainMetrics builds
     * a new validator on every call; the static validator and createTypedMapper allow the same
     * set.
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
     * Reads up to numH2dbRecords rows from the first listed table and turns them back into Metric
     * objects. If aliases are on and the name has a mapping, it swaps the name for the alias. It
     * then deletes the read IDs, and if the table is now empty it resets the counter and drops the
     * table and its partition. An empty or null list returns an empty list without any database
     * work.
     */
    private List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames, int numH2dbRecords) {
        synchronized (getLock()) {
            String deviceDesc = (deviceId == null) ? "" : ", deviceId=" + deviceId;
            List<Metric> metrics = new ArrayList<>();
            List<Long> h2dbRecordIdList = new ArrayList<>();

            if ((tableNames == null) || tableNames.isEmpty()) {
                logger.debug("No metrics to drain for {}{} - returning an empty list", edgeNodeDescriptor, (deviceId == null ? "" : "/" + deviceId));
                return metrics;
            }

            String tableName = tableNames.get(0);
            // The row limit is built into the SQL by DiskBackedHistoryUtils; callers pass -1 for
            // an unlimited drain and the flush quantity for one batch.
            String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, edgeNodeDescriptor, deviceId, numH2dbRecords);

            // Record the time just before this step starts
            long startTime = System.nanoTime();
            logger.debug("Draining metrics for edgeNodeId={}{}, numH2dbRecords={}, sql={}",
                    edgeNodeDescriptor.getDescriptorString(), deviceDesc, numH2dbRecords, sql);

            ObjectMapper mapper = new ObjectMapper();
            mapper.activateDefaultTyping(metricTypeValidator());
            // DataSet values are read through the DataSetMixin registration.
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
                        // A metric keeps its name when no alias is mapped for it, so the published
                        // batch can mix aliased and named metrics.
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
            if (!h2dbRecordIdList.isEmpty()) {
                removeEntriesFromH2dbTable(tableName, h2dbRecordIdList);
                // After the delete, the "has history" count decides whether the table is now
                // empty.
                int numOfEntries = getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName));
                if (numOfEntries == 0) {
                    resetAutoincrement(tableName, numOfEntries);
                    isTableEmpty = true;
                }
            } else {
                // When nothing was read, a count limited to 1 checks for any row. An existing but
                // empty table is dropped here, which clears tables created by stores that inserted
                // no rows.
                isTableEmpty = (getNumberOfEntriesInternal(tableName, 1) <= 0);
            }

            if (isTableEmpty) {
                try {
                    logger.debug("Deleting now empty table: {}", tableName);
                    // Here the table is dropped before its partition entry; several other paths do
                    // it the other way round.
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

            return metrics;
        }
    }

    /**
     * Shared validator for record draining, allowing the same packages and arrays as
     * metricTypeValidator.
     */
    private static final PolymorphicTypeValidator METRIC_TYPE_VALIDATOR = BasicPolymorphicTypeValidator.builder()
            .allowIfSubTypeIsArray()
            .allowIfSubType("java.lang.")
            .allowIfSubType("java.util.")
            .allowIfSubType("java.math.")
            .allowIfSubType("org.eclipse.tahu.")
            .build();


    /****
     * Retrieves the record history from the Database for the specified table and edgeNode and returns an Alias-swapped HistoryRecord.
     *
     * @param edgeNodeDescriptor Edge node to which it applies.
     * @param tableNames First table to try to remove the record from
     * @return HistoryRecord for the EdgeNode, Null otherwise.
     */
    private HistoryRecord flushHistoryRecord(final EdgeNodeDescriptor edgeNodeDescriptor, final String deviceId, final List<String> tableNames) {
        synchronized (getLock()) {
            HistoryRecord historyRecord = null;
            // A null or empty list means nothing remains, and null is returned.
            if (tableNames == null || tableNames.isEmpty()) {
                logger.debug("No record history left for {}{}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
                return null;
            }
            String tableName = tableNames.get(0);
            // A table without rows returns null here before any read, so this path never drops
            // that table.
            if (!hasHistory(tableName)) {
                logger.debug("No record history for {}", tableName);
                return null;
            }
            // Only one row is read per call, so every call returns at most one record.
            String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, edgeNodeDescriptor, deviceId, 1);
            logger.debug("Flushing history record from {} for edgeNodeId={}{}, sql={}",
                    new Object[] {tableName, edgeNodeDescriptor.getDescriptorString(), deviceId == null ? "" : ", deviceId=" + deviceId, sql});
            ObjectMapper mapper = new ObjectMapper();
            mapper.activateDefaultTyping(METRIC_TYPE_VALIDATOR);
            // Here DataSet uses DataSetDeserializer as its mixin, unlike the mixin drainMetrics
            // registers.
            mapper.addMixIn(DataSet.class, DataSetDeserializer.class);
            // ID 0 means "no row read" and decides between the delete and the emptiness check
            // below.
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
                            // Alias swapping looks only in the per-device name-to-alias map, keyed
                            // by a DeviceDescriptor built from this node and deviceId.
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
            // The row just read is deleted; if the table then reports no history, its counter is
            // reset and it is flagged for removal.
            if (h2dbRecordId > 0) {
                removeRecordFromH2dbTable(tableName, h2dbRecordId);
                // reset autoincrement if table is empty
                int numOfEntries = getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName));
                if (numOfEntries == 0) {
                	resetAutoincrement(tableName, numOfEntries);
                    isTableEmpty = true;
                }
            } else {
                // Only reached when nothing was read despite hasHistory being true, for example
                // after a read error; the table is dropped only if a count limited to 1 finds
                // nothing.
                isTableEmpty = getNumberOfEntriesInternal(tableName, 1) <= 0;
            }

            if (isTableEmpty) {
                try {
                    // table is empty, delete it!
                    logger.debug("Deleting now empty table: {}", tableName);
                    // Dropping the emptied table makes the next table-name lookup return the next
                    // table, which lets later flushes move on.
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

    private List<HistoryRecord> drainRecords(final EdgeNodeDescriptor edgeNodeDescriptor, final List<String> tableNames) {
        return drainRecords(edgeNodeDescriptor, null, tableNames);
    }

    /**
     * Repeats flushHistoryRecord until it returns null, holding the lock for the whole loop, so no
     * store can interleave with it.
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
        // "NODE_METRICS_GroupA_Node1_%".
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
        // Any suffix is allowed after the node or device part, so every date-stamped table of that
        // owner is counted.
        sb.append("_%");
        synchronized (getLock()) {
            int count = 0;
            // Adds the full row counts of all matching tables; for example, two tables holding 10
            // and 5 rows give 15.
            List<String> tableNames = tableManager.getExistingTableNames(sb.toString());
            for (String tableName : tableNames) {
                count += getNumberOfEntriesInternal(tableName, -1);
            }
            return count;
        }
    }

    /**
     * Builds the count SQL from the table name and maxCount through DiskBackedHistoryUtils.
     */
    private int getNumberOfEntriesInternal(String tableName, int maxCount) {
        return getNumberOfEntriesInternal(tableName, DiskBackedHistoryUtils.formSqlGetEntryCountStatement(tableName, maxCount));
    }

    /**
     * Skips the query and returns 0 for a table the manager does not know. Otherwise it tries up
     * to three times: a successful read breaks out, and a failure goes through
     * handleGetNumberOfEntriesInternalException, which may restart H2 before the next try. If
     * every try fails, the result stays 0.
     */
    private int getNumberOfEntriesInternal(String tableName, String sql) {
        synchronized (getLock()) {
            long startTime = System.nanoTime();
            logger.debug("Getting number of records, sql={}", sql);
            int numRecords = 0;
            if (tableManager.tableExists(tableName)) {
                for (int i = 0; i < 3; i++) {
                    if (i > 0) {
                        logger.debug("Retrying to get the number of entries after DB connection failure...");
                    }
                    // dataSource is read again on every attempt because a reset during the
                    // previous attempt replaces it.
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
                                if (resultSet.next()) {
                                    numRecords = resultSet.getInt(1);
                                } else {
                                    numRecords = 0;
                                }
                            } catch (Exception e) {
                                handleGetNumberOfEntriesInternalException(e, tableName, sql);
                                // continue skips the break, so a failed read is retried on a new
                                // connection.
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
     * Treats "table not found", with or without quotes around the name, as a normal race with
     * table deletion: it logs at info and does not reset. Other failures reset H2 while enabled
     * and only log while shutting down.
     */
    private void handleGetNumberOfEntriesInternalException(Exception e, String tableName, String sql) {
        if (isEnabled()) {
            String tableNotFoundMessage1 = "Table " + tableName + " not found";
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

    private String formDatabaseName() {
        StringBuilder sb = new StringBuilder();
        // All whitespace is removed; for example, name "Store 1" and id 3 give "Store1-3".
        sb.append(getName().replaceAll("\\s+", "")).append('-').append(getId());
        return sb.toString();
    }

    /**
     * Does nothing when disabled. It sums the partition sizes (a negative result keeps the last
     * value) and publishes "Disk Used" from the H2 file length when a file is known. It then
     * publishes "Database Size" from the total and refreshes every registered node and device
     * count tag.
     */
    @Override
    protected void monitorStorageSize() {
        if (!isEnabled()) {
            return;
        }
        long storageSize = obtainStorageSize();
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

        // The file length counts space H2 has not yet reclaimed, which is why "Disk Used" can
        // exceed "Database Size".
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

        // Each of these runs one LIKE-based count per registered node or device; the counts come
        // from live tables, not from the registration sets.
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
        // Uses the size measured on the last monitor run, not a fresh one. Each call trims at most
        // the oldest period, and later runs continue if the store is still too large.
        if (totalStorageSize.get() > getMaxHistorySizeBytes()) {
            logger.warn("{} size {} exceeds the allowed max of {} bytes. Attempting to trim.",
                    getName(), totalStorageSize.get(), getMaxHistorySizeBytes());
            trim();
        }
    }

    private void updateEdgeNodeInfoTags() {
        // For example, the entry "G1/N1" becomes group "G1" and node "N1" by splitting at the
        // first '/'. An entry without '/' would make substring throw.
        nodeSet.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    edgeNode.substring(0, edgeNode.indexOf('/')),
                    edgeNode.substring(edgeNode.indexOf('/') + 1)
            );
            int numNodeEntries = getNumEntries("NODE_METRICS_", edgeNodeDescriptor, null);
            logger.trace("Updating Edge Node Info tags for {} with {} entries", edgeNode, numNodeEntries);
            // Counts are published as Int32 tags under the store name and node string.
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
            int numNodeEntries = getNumEntries("NODE_RECORDS_", edgeNodeDescriptor, null);
            logger.trace("Updating Edge Node Record Info tags for {} with {} entries", edgeNode, numNodeEntries);
            getHistoryStoreCallback().onMetricUpdate(formTagPath("Records Stored", getName(), edgeNode),
                    MetricDataType.Int32, numNodeEntries,
                    "Number of Edge Node records stored. This tag is updated every 30 seconds", null);
        });
    }

    private void updateDeviceInfoTags() {
        // Iterates the live key set, so registrations made during the walk are not guarded
        // against.
        Set<String> edgeNodes = deviceMap.keySet();
        edgeNodes.forEach(edgeNode -> {
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(
                    edgeNode.substring(0, edgeNode.indexOf('/')),
                    edgeNode.substring(edgeNode.indexOf('/') + 1)
            );
            // Each device gets its own count from its DEVICE_METRICS_ tables.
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

    private void updateDeviceRecordInfoTags() {
        // Same walk as updateDeviceInfoTags over record registrations, publishing "Records Stored"
        // per device.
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
            // Adding an entry that is already present has no effect, since the set ignores
            // duplicates.
            synchronized (getLock()) {
                if (!nodeSet.contains(edgeNodeDescriptor.getDescriptorString())) {
                    nodeSet.add(edgeNodeDescriptor.getDescriptorString());
                }
            }
        } catch (Exception e) {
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
                // Only a registered node is cleaned up: its tag folder path is formed from the
                // node descriptor and the store name, its metrics tables are deleted and its
                // SPARKPLUG_IDS data is removed. Any failure is wrapped as INTERNAL_ERROR.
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
                // Record registrations are kept apart from metric registrations, so each kind gets
                // its own tags.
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
                // Mirrors unregisterEdgeNode for records; the SPARKPLUG_IDS delete runs again here
                // and finds nothing if the metric side already removed the row.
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

	private void registerDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				// The first device of a node creates that node's set; the duplicate check keeps
				// one entry per device id.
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

	private void unregisterDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				// Removes the node's whole entry, so every device of that node stops receiving
				// "Metrics Stored" updates. The tag folder, tables and ids of this device are then
				// removed even if the node was not registered.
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
				// Record counterpart of registerDevice, keyed by the same node descriptor string.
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

	private void unregisterRecordDevice(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				// Like unregisterDevice, this drops the node's whole record entry, then deletes
				// this device's records tables and SPARKPLUG_IDS data.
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
	 * Creates the stamped metrics table, resets its counter and makes sure an id row exists. It
	 * returns the name from addPartition, or null when the partition insert fails or dataSource is
	 * null. A failure while creating the table is rethrown as INTERNAL_ERROR and the remaining
	 * steps are skipped.
	 */
	private String setupMetricsTable(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Date timestamp)
			throws CirrusException {
		synchronized (getLock()) {
			final String prefix = (deviceId == null) ? "NODE_METRICS_" : "DEVICE_METRICS_";
			final String partitionTableName = getStampedTableName(prefix, edgeNodeDescriptor, deviceId, timestamp);

			try {
				final String tableNamePrefix = getTableNamePrefix(prefix, edgeNodeDescriptor, deviceId);
				// The LIKE pattern is the owner's table prefix followed by "%", covering all of
				// that owner's existing date-stamped tables.
				tableManager.updateExistingTableCounts(StringUtils.join(new String[]{tableNamePrefix, "%"}));
				logger.debug("Creating {} database table", partitionTableName);
				tableManager.createH2dbTable(partitionTableName, GetMetricsTableSchema(schemaConfig.getDbFieldMetricSize()));
				logger.debug("Resetting auto-increment for {} database table", partitionTableName);
				resetAutoincrement(partitionTableName, 0);
			} catch (Exception e) {
				logger.error("Failed to create the table: {}", partitionTableName, e);
				throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
			}

			// overwrite=false inserts a row with a NULL BIRTH only when none exists, so an already
			// cached BIRTH is kept.
			setupSparkplugIdRow(edgeNodeDescriptor, deviceId, null, false);

			if (dataSource != null) {
				try {
					// The name returned here is the one callers insert into.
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

	/**
	 * Deletes each matching table's partition entry and then the table. When a delete fails while
	 * enabled, H2 is reset and the loop goes on; while disabled, the loop stops at the first
	 * failure.
	 */
	private void deleteMetricsTables(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				List<String> tableNames = tableManager.getExistingTableNames(
						"DEVICE_METRICS_", edgeNodeDescriptor, deviceId);
				for (String tableName : tableNames) {
					try {
						logger.debug("Deleting Metrics table: {}", tableName);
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
	 * Same steps as setupMetricsTable with the records layout, except that table creation errors
	 * are only logged and the id row and partition steps still run.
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

	/**
	 * Drops each matching table before its partition entry, with the same reset-or-stop handling
	 * as deleteMetricsTables.
	 */
	private void deleteRecordsTables(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
			throws CirrusException {
		try {
			synchronized (getLock()) {
				List<String> tableNames = tableManager.getExistingTableNames(
						"DEVICE_RECORDS_", edgeNodeDescriptor, deviceId);
				for (String tableName : tableNames) {
					try {
						logger.debug("Deleting Records table: {}", tableName);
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
	 * Creates the message table for the timestamp and resets its counter, then records a partition
	 * whose name is built the same way as the table name. It returns addPartition's result, or the
	 * table name if the partition insert fails. A table creation error is thrown to the caller.
	 */
	private String setupMessagesTable(Date timestamp) throws Exception {
		synchronized (getLock()) {
			final String tableName = getMessageTableName(timestamp);

			logger.debug("Creating {} database table", tableName);
			tableManager.createH2dbTable(tableName, GetMessagesTableSchema(schemaConfig.getDbFieldMessageSize()));
			logger.debug("Resetting auto-increment for {} database table", tableName);
			resetAutoincrement(tableName, 0);

			final String partitionTableName = messageTableNamePrefix + getTableDateFormat().format(timestamp.getTime());
			try {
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
		// For example, with prefix "MESSAGES_a_b_7_" the name is that prefix followed by the
		// timestamp in the shared table date format.
		return StringUtils.join(new String[]{messageTableNamePrefix, getTableDateFormat().format(timestamp.getTime())});
	}

	/**
	 * Deletes the SPARKPLUG_IDS data selected by formSqlSparkplugIdDeleteStatement for the node or
	 * device. Failures are rethrown as INTERNAL_ERROR, while a null dataSource is only logged.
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
	 * Used as generic recovery by most catch blocks: it stops and restarts H2 under the lock, but
	 * only while enabled, so shutdown and enable-time errors do not trigger a restart. The lock is
	 * reentrant, so callers that already hold it can call this.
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

	private void startH2DbService() {
		synchronized (getLock()) {
			try {
				// Start the embedded database server if it's not already started
				logger.info("Starting H2 database server if needed");
				// The server manager is a shared singleton; start is given the port and this
				// store's name.
				h2ServerManager = H2DbServerManager.getInstance();
				h2ServerManager.start(tcpPort, getName());

				// Create the service object
				logger.info("Starting H2 database service");
				// The connection service is obtained per database name, module and directory, then
				// started on the same port.
				h2dbConnectionService = H2DbConnectionService.getInstance(dbName, moduleId, dataDir);
				h2dbConnectionService.start(tcpPort);

				// Create the embedded database connection
				dataSource = h2dbConnectionService.obtainDataSource(tcpPort);
				dataSource.setLoginTimeout(queryTimeout);
				// The table manager gets the same DataSource, so its DDL and this class's queries
				// use the same database.
				tableManager.setDataSource(dataSource);
			} catch (Exception e) {
				logger.error("Failed to enable the {} history store", getName(), e);
			}
		}
	}

	/**
	 * Closes the DataSource through the connection service and stops this store's use of the
	 * server. The finally block nulls all three handles even on error, so every later method sees
	 * the database as unavailable until the next start.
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
		logger.debug("Finished getting History Store table information in {}ms",
				(System.nanoTime() - startTime) / 1000000);

		return builder.toString();
	}

	/**
	 * Collects the names of all partitions whose period index is strictly below the given index;
	 * for example, with indexes 5, 6 and 8 and an argument of 7, the first two are returned. An
	 * empty list comes back when dataSource is null.
	 */
	public List<String> getDataTableNamesBefore(long periodIndex) {
		logger.debug("Looking for table names older than index={}", periodIndex);
		final List<String> tableList = new ArrayList<>();
		if (dataSource != null) {
			final List<DiskBackedHistoryPartition> partitions = tableManager.getAllPartitions();
			for (DiskBackedHistoryPartition partition : partitions) {
				final String tableName = partition.getName();
				final long existingIndex = partition.getPeriodIndex();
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

	/**
	 * Groups the tables of non-empty partitions by period index and deletes empty partitions and
	 * their tables along the way. A CirrusException while enabled resets H2 and starts another
	 * pass, up to three passes; a null dataSource returns what has been gathered.
	 */
	public Map<Long, List<String>> getDataTables() {
		final Map<Long, List<String>> tableMap = new HashMap<>();
		for (int i = 0; i < 3; i++) {
			if (dataSource != null) {
				try {
					final List<DiskBackedHistoryPartition> partitions = tableManager.getAllPartitions();
					for (DiskBackedHistoryPartition partition : partitions) {
						final String tableName = partition.getName();
						int numMessagesRemaining = getNumberOfEntriesInternal(tableName, -1);
						if (numMessagesRemaining == 0) {
							logger.debug("Table {} is empty - deleting it", tableName);
							tableManager.deletePartition(tableName);
							tableManager.deleteH2dbTable(tableName);
						} else {
							final long periodIndex = partition.getPeriodIndex();
							logger.debug("Adding table '{}' (periodIndex={}) to the list of tables", tableName, periodIndex);
							// computeIfAbsent creates the list for a new index, so several tables
							// that share a period end up under one key.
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

	/**
	 * Stops at the first message table holding at least one row, using a count limited to 1 so no
	 * full count is needed. Any failure is reported as no history.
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

	/**
	 * Sums the full row counts of all message tables; the result is 0 when disabled or on failure.
	 */
	@Override
	public int getMessageHistorySize() {
		int totalSize = 0;
		try {
			if (isEnabled()) {
				synchronized (getLock()) {
					// Get the total number of records across all messages tables
					List<String> existingTableNames = tableManager.getExistingMessageTableNames();
					if (existingTableNames != null) {
						logger.debug("Message history number of tables: {}", existingTableNames.size());
						for (String tableName : existingTableNames) {
							int tableSize = getNumberOfEntriesInternal(tableName, -1);
							if (tableSize > 0) {
								totalSize += tableSize;
								logger.trace("Disk-backed history store {} has message history: {} with "
										+ "totalSize now {}", tableName, tableSize, totalSize);
							} else {
								logger.debug("No history in {}", tableName);
							}
						}
					}
				}
			} else {
				logger.debug("Disk-backed history store is disabled");
			}
		} catch (Exception e) {
			logger.error("Failed to see if there is message history", e);
		}
		return totalSize;
	}

	/**
	 * Always appends to the oldest existing message table; a new one, stamped with the payload
	 * timestamp, is created only when none exists. A message whose payload has no metrics is not
	 * stored. Stored metrics are flagged historical in the caller's message, and messageCount
	 * rises by one per stored message.
	 */
	@Override
	public void storeMessage(Message message) {
		synchronized (getLock()) {
			try {
				String tableName = tableManager.getOldestMessageTableName();
				if (tableName == null) {
					try {
						tableName = setupMessagesTable(message.getPayload().getTimestamp());
					} catch (CirrusException e) {
						logger.error("Failed to set up the message table: {}", tableName);
					}
				}

				logger.debug("About to insert 1 message into the messages table: {}", tableName);
				if (dataSource == null) {
					logger.error("Failed to store the message on {} the '{}' history store", message.getTopic(), getName());
				} else {
					try (Connection h2dbConnection = dataSource.getConnection();
							Statement statement = h2dbConnection.createStatement();) {
						statement.setQueryTimeout(queryTimeout);

						if (message.getPayload().getMetrics() != null && !message.getPayload().getMetrics().isEmpty()) {
							// Mark all metrics as historical before storing them
							message.getPayload().getMetrics().forEach(metric -> {
								logger.trace("Storing historical metric in message: {} :: {}", metric.getName(), metric.getTimestamp());
								metric.setHistorical(true);
							});
							// The SQL text comes from formSqlMessageInsertStatement with the
							// message already built in, so a plain Statement is used.
							String sql = DiskBackedHistoryUtils.formSqlMessageInsertStatement(tableName, message);
							logger.trace("Inserting message into {} table, sql={}", tableName, sql);
							statement.execute(sql);
							logger.debug("Finished inserting 1 message into the messages table: {}", tableName);
							messageCount++;
							if (getHistoryStoreCallback() != null) {
								getHistoryStoreCallback().onMessageUpdate(messageCount);
							}
						}
					} catch (Exception e) {
						if (isEnabled()) {
							logger.error("Failed to insert into messages {} table", tableName, e);
							resetH2DbService();
						} else {
							logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
						}
					}
				}
			} catch (Exception e) {
				logger.error("Failed to store into messages table", e);
			}
		}
	}

	/**
	 * Reads one row from the oldest message table, deserializes it as a Message and deletes the
	 * row. If the table is then empty, its counter is reset and its partition and table are
	 * dropped. messageCount goes down by one and the new value is reported. null is returned when
	 * no table exists, when nothing is read, or on error.
	 */
	@Override
	public Message drainNextMessage() {
		try {
			if (isEnabled()) {
				synchronized (getLock()) {
					String tableName = tableManager.getOldestMessageTableName();
					// With no message table left, the count is forced to 0 and reported, which
					// corrects any drift in the in-memory counter.
					if (tableName == null) {
						logger.debug("No messages to drain");
						messageCount = 0;
						getHistoryStoreCallback().onMessageUpdate(messageCount);
						return null;
					}

					String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, null, null, 1);
					logger.debug("Flushing history message for with sql={}", sql);

					// The typed mapper limits which classes the stored type information may name,
					// and DataSet values use DataSetDeserializer.
					ObjectMapper mapper = createTypedMapper();
					mapper.addMixIn(DataSet.class, DataSetDeserializer.class);

					int h2dbRecordId = 0;
					if (dataSource == null) {
						logger.error("Failed to drain the next message from the '{}' history store", getName());
						return null;
					} else {
						try (Connection h2dbConnection = dataSource.getConnection();
								PreparedStatement statement = h2dbConnection.prepareStatement(sql);) {
							statement.setQueryTimeout(queryTimeout);
							try (ResultSet resultSet = statement.executeQuery()) {

								Message message = null;

								if (resultSet.next()) {
									h2dbRecordId = resultSet.getInt("ID");
									String resultString = resultSet.getString("MESSAGES");

									logger.trace("mapper.readValue - Messages: {}", resultString);

									message = mapper.readValue(resultString, Message.class);

									boolean isTableEmpty = false;

									// If we found an entry in H2db, delete it now
									if (h2dbRecordId > 0) {
										removeRecordFromH2dbTable(tableName, h2dbRecordId);

										// Did we just delete the last message?  If so, mark the table as empty
										sql = DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName);
										// The "has history" count is taken after the delete, so 0
										// means the message just read was the last one in this
										// table.
										int numOfEntries = getNumberOfEntriesInternal(tableName, sql);
										if (numOfEntries == 0) {
											// Reset the table's record ID autoincrement
											resetAutoincrement(tableName, 0);	
											isTableEmpty = true;
										}
									} else {
										isTableEmpty = getNumberOfEntriesInternal(tableName, 1) <= 0;
									}

									messageCount--;
									getHistoryStoreCallback().onMessageUpdate(messageCount);

									// Delete the H2db table (if we just drained the last message in this table)
									if (isTableEmpty) {
										try {
											logger.debug("Table {} is now empty after draining message - deleting it", tableName);

											// Remove the H2db-partition for the table we're going to be deleting
											tableManager.deletePartition(tableName);

											tableManager.deleteH2dbTable(tableName);
										} catch (CirrusException e) {
											if (isEnabled()) {
												logger.error("Failed to delete the empty table: {}", tableName);
												resetH2DbService();
											} else {
												logger.debug("Not Enabled - not attempting to recover DB connection", e);
											}
										}
									}

									return message;
								}
							} catch (Exception e) {
								if (isEnabled()) {
									logger.error("Failed to flush history message after setting the queryTimeout={} for tableName={}",
										queryTimeout, tableName, e);
									resetH2DbService();
								} else {
									logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
								}
							}
						} catch (Exception e) {
							if (isEnabled()) {
								logger.error("Failed to flush history message for tableName={}", tableName, e);
								resetH2DbService();
							} else {
								logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
							}
						}
					}
				}
			} else {
				logger.debug("Not draining message - history store is not enabled");
			}
			// Reached whenever no message was returned: disabled store, no readable row, or a
			// handled error.
			logger.error("Failed to drain the next message");
			return null;
		} catch (Exception e) {
			logger.error("Failed to drain the next message", e);
			return null;
		}
	}

	/**
	 * Puts a message back into the oldest message table, the table drainNextMessage reads from,
	 * and increases messageCount. Unlike storeMessage, it stores the message even when its payload
	 * has no metrics.
	 */
	@Override
	public void returnMessage(Message message, Date date) {
		if (isEnabled()) {
			synchronized (getLock()) {
				try {
					String tableName = tableManager.getOldestMessageTableName();
					if (tableName == null) {
						try {
							tableName = setupMessagesTable(message.getPayload().getTimestamp());
						} catch (CirrusException e) {
							logger.error("Failed to set up the message table: {}", tableName);
						}
					}

					logger.debug("Replenishing 1 history message into {} table", tableName);
					if (dataSource == null) {
						logger.error("Failed to return the message on {} to the '{}' history store", message.getTopic(), getName());
					} else {
						try (Connection h2dbConnection = dataSource.getConnection();
								Statement statement = h2dbConnection.createStatement();) {
							statement.setQueryTimeout(queryTimeout);

							String sql = DiskBackedHistoryUtils.formSqlMessageInsertStatement(tableName, message);
							logger.trace("Inserting message into {} table wtih sql={}", tableName, sql);
							statement.execute(sql);
							logger.debug("Finished inserting a message into the messages table");
							messageCount++;
							getHistoryStoreCallback().onMessageUpdate(messageCount);
						} catch (Exception e) {
							if (isEnabled()) {
								logger.error("Failed to insert into messages {} table", tableName, e);
								resetH2DbService();
							} else {
								logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
							}
						}
					}
				} catch (Exception e) {
					logger.error("Failed to return the message", e);
				}
			}
		}
	}

	/**
	 * Returns each message in list order through returnMessage under one lock hold; a null list
	 * does nothing.
	 */
	@Override
	public void returnMessages(List<Message> messages, Date date) {
		if (isEnabled()) {
			synchronized (getLock()) {
				if (messages != null) {
					for (Message message : messages) {
						returnMessage(message, date);
					}
				}
			}
		}
	}

	/**
	 * Deletes the tables of the oldest period
	 */
	private void trim() {
		synchronized (getLock()) {
			// getDataTables also drops any empty tables it finds. The tables under the smallest
			// period index are then deleted, partition entry first; for example, with keys 5 and 7
			// only the tables under 5 go.
			Map<Long, List<String>> dataTables = getDataTables();
			if (dataTables != null && !dataTables.isEmpty()) {
				List<String> tablesToTrim = getDataTablesToTrim(dataTables);
				if (tablesToTrim != null && !tablesToTrim.isEmpty()) {
					for (String tableToDelete : tablesToTrim) {
						try {
							logger.debug("Trimming {}. Deleting H2db table: {}", getName(), tableToDelete);

							// Remove the H2db-partition for the table we're going to be deleting
							tableManager.deletePartition(tableToDelete);

							tableManager.deleteH2dbTable(tableToDelete);
						} catch (CirrusException e) {
							if (isEnabled()) {
								// A failed delete resets H2 while enabled, and the loop goes on to
								// the next table.
								logger.warn("Failed to trim {}. Error deleting H2Db table: {}", getName(), tableToDelete, e);
								resetH2DbService();
							} else {
								logger.debug("Not Enabled - not attempting to recover DB connection", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the smallest key; for keys {9, 4, 6} it returns the list under 4. An empty map yields
	 * null, which trim treats as nothing to do.
	 */
	private List<String> getDataTablesToTrim(Map<Long, List<String>> dataTables) {
		Long oldestInd = null;
		for (Long ind : dataTables.keySet()) {
			if (oldestInd == null || ind < oldestInd) {
				oldestInd = ind;
			}
		}
		return oldestInd != null ? dataTables.get(oldestInd) : null;
	}

	/**
	 * Removes the tables older than the given maximum age
	 */
	@Override
	public void prune(long historyMaxAge) {
		if (isEnabled()) {
			synchronized (getLock()) {
				Calendar oldestDateTime = Calendar.getInstance();
				// Need to decrement because we're getting an AGE, not a setting
				oldestDateTime.add(Calendar.SECOND, (int)(-1 * historyMaxAge/1000));

				// The cutoff index is that moment formatted with the table date format and read as
				// a long, so the format has to produce digits only, or parseLong throws.
				long periodIndex = Long.parseLong(getTableDateFormat().format(oldestDateTime.getTime()));

				logger.debug("Current time => {} - Looking for tables to prune older than periodIndex={}", System.currentTimeMillis(), periodIndex);
				// Only whole tables older than the cutoff period are removed; rows inside the
				// current period's tables are kept whatever their age.
				List<String> tablesToPrune = getDataTableNamesBefore(periodIndex);
				if (tablesToPrune != null) {
					for (String tableToPrune : tablesToPrune) {
						try {
							logger.debug("Pruning table: {} which is older than {}", tableToPrune, periodIndex);

							// Remove the partition for the table before deleting the table
							tableManager.deletePartition(tableToPrune);

							tableManager.deleteH2dbTable(tableToPrune);
						} catch (CirrusException e) {
							if (isEnabled()) {
								logger.warn("Failed to prune table: {} ", tableToPrune, e);
								resetH2DbService();
							} else {
								logger.debug("Not Enabled - not attempting to recover DB connection", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Counts the SPARKPLUG_IDS rows for the node or device. With no row it inserts one holding the
	 * payload or NULL; with one row it updates the blob only when overwrite is set; with more than
	 * one it only logs a warning. After writing a non-empty payload, it reads the payload back to
	 * log whether it was stored.
	 */
	private void setupSparkplugIdRow(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload, boolean overwrite) {
		synchronized (getLock()) {
			int rowCount = getNumSparkplugIdRows(edgeNodeDescriptor, deviceId);
			logger.debug("Row count for {}{}: {}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, rowCount);
			if (rowCount == 0) {
				StringBuilder sql = new StringBuilder();
				ObjectMapper mapper = createTypedMapper();

				// Create the insert statement for the Sparkplug ID row
				sql.append("INSERT INTO ")
						.append("SPARKPLUG_IDS")
						.append(" (")
						.append("EDGENODEID")
						.append(',')
						.append("DEVICEID")
						.append(',')
						.append("CACHEDBIRTH")
						.append(')')
						.append(" VALUES ")
						.append("(?, ?, ?);");
				if (dataSource == null) {
					logger.error("Failed to store the {} '{}' in table '{}' in the '{}' history store",
							deviceId == null ? "NBIRTH" : "DBIRTH", sql.toString(),
							"SPARKPLUG_IDS", getName());
				} else {
					try (Connection h2dbConnection = dataSource.getConnection();
							PreparedStatement statement = h2dbConnection.prepareStatement(sql.toString())) {
						statement.setQueryTimeout(queryTimeout);
						// The node key is descriptor.toString(), matching the BIRTH lookups and
						// clears.
						statement.setString(1, edgeNodeDescriptor.toString());

						if (deviceId == null) {
							// A typed VARCHAR NULL marks the row as node-level, which the IS NULL
							// lookups select.
							statement.setNull(2, Types.VARCHAR);
						} else {
							statement.setString(2, deviceId);
						}

						// An empty or null payload is stored as NULL, the same state
						// clearEdgeNodeBirth leaves.
						if (payload != null && payload.length > 0) {
							ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
							statement.setBlob(3, inputStream);
						} else {
							statement.setNull(3, Types.BLOB);
						}
						statement.execute();
						h2dbConnection.commit();
						logger.debug("Updated the {} (initial) for {}{} of size: {}", 
								deviceId == null ? "NBIRTH" : "DBIRTH", 
								edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, 
								payload != null ? payload.length : "0");
						logger.trace("\tUsing sql: {} with 1={} and 2={} and 3={}", 
								sql, edgeNodeDescriptor.toString(), deviceId, "inputStream");

						// Debugging
						if (payload != null && payload.length > 0) {
							if (deviceId == null) {
								// This read-back runs a second query on every stored BIRTH, only
								// to decide between a debug and an error log.
								byte[] payloadResult = getEdgeNodeBirth(edgeNodeDescriptor);
								if (payloadResult != null && payloadResult.length > 0) {
									logger.debug("Found an NBIRTH for {}", edgeNodeDescriptor);
								} else {
									logger.error("{} doesn't have an NBIRTH", edgeNodeDescriptor);
								}
							} else {
								byte[] payloadResult = getDeviceBirth(edgeNodeDescriptor, deviceId);
								if (payloadResult != null && payloadResult.length > 0) {
									logger.debug("Found a DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
								} else {
									logger.error("{}/{} doesn't have a DBIRTH", edgeNodeDescriptor, deviceId);
								}
							}
						} else {
							logger.debug("{}{} Has BIRTH? NO - it has been cleared",
									edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
						}
					} catch (Exception e) {
						if (isEnabled()) {
							// If this is the first time through the table won't be set up, so this isn't an error
							String tableNotFoundMessage = "Table SPARKPLUG_IDS not found";
							if (e.getMessage() != null && e.getMessage().contains(tableNotFoundMessage)) {
								logger.debug("Table Not Found in executePreparedStatement: {}", sql, e.getMessage());
							} else {
								logger.error("Failed to execute prepared statement: {}", sql, e);
								resetH2DbService();
							}
						} else {
							logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
						}
					}
				}
			} else if (rowCount == 1) {
				if (overwrite) {
					// Update the ONE entry in the table
					StringBuilder sb = new StringBuilder()
							.append("UPDATE ").append("SPARKPLUG_IDS")
							.append(" SET ").append("CACHEDBIRTH")
							.append(" = ? WHERE ").append("EDGENODEID")
							.append(" = ? AND ").append("DEVICEID");
					// For a node row the DEVICEID condition is IS NULL, which leaves two
					// placeholders instead of three.
					if (deviceId == null) {
						sb.append(" IS NULL;");
					} else {
						sb.append(" = ?;");
					}

					String sql = sb.toString();
					if (dataSource == null) {
						logger.error("Failed to store the {} for {} the '{}' history store",
								deviceId == null ? "NBIRTH" : "DBIRTH", edgeNodeDescriptor + (deviceId == null ? "" : "/" + deviceId), getName());
					} else {
						try (Connection h2dbConnection = dataSource.getConnection();
								PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
							statement.setQueryTimeout(queryTimeout);

							if (payload != null && payload.length > 0) {
								ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
								statement.setBlob(1, inputStream);
							} else {
								statement.setNull(1, Types.BLOB);
							}

							statement.setString(2, edgeNodeDescriptor.toString());
							if (deviceId != null) {
								statement.setString(3, deviceId);
							}

							statement.executeUpdate();
							h2dbConnection.commit();
							logger.debug("Updated the {} for {}{} of size: {}", 
									deviceId == null ? "NBIRTH" : "DBIRTH", 
									edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, 
									payload != null ? payload.length : "0");
							logger.trace("\tUsing sql: {} with 1={} and 2={} and 3={}", 
									sql, "inputStream", edgeNodeDescriptor.toString(), deviceId);

							// Debugging
							if (payload != null && payload.length > 0) {
								if (deviceId == null) {
									byte[] payloadResult = getEdgeNodeBirth(edgeNodeDescriptor);
									if (payloadResult != null && payloadResult.length > 0) {
										logger.debug("Found an NBIRTH for {}", edgeNodeDescriptor);
									} else {
										logger.error("{} doesn't have an NBIRTH", edgeNodeDescriptor);
									}
								} else {
									byte[] payloadResult = getDeviceBirth(edgeNodeDescriptor, deviceId);
									if (payloadResult != null && payloadResult.length > 0) {
										logger.debug("Found a DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
									} else {
										logger.error("{}/{} doesn't have a DBIRTH", edgeNodeDescriptor, deviceId);
									}
								}
							} else {
								logger.debug("{}{} Has BIRTH? NO - it has been cleared",
										edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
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
				}
			} else {
				// Several rows for one key are left as they are; no write happens and only a
				// warning is logged.
				logger.warn("Invalid number or rows on storing BIRTH for {}{}: {}",
						edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, rowCount);
			}
		}
	}

	/**
	 * Returns a new mapper on each call with default typing limited to arrays and the same package
	 * prefixes as the other validators.
	 */
	private static ObjectMapper createTypedMapper() {
		PolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
				.allowIfSubTypeIsArray()
				.allowIfSubType("org.eclipse.tahu.")
				.allowIfSubType("java.util.")
				.allowIfSubType("java.lang.")
				.allowIfSubType("java.math.")
				.build();
		ObjectMapper mapper = new ObjectMapper();
		mapper.activateDefaultTyping(typeValidator);
		return mapper;
	}

	/**
	 * Builds a COUNT over SPARKPLUG_IDS. A null descriptor counts every row; otherwise EDGENODEID
	 * and DEVICEID are compared with LIKE, and a null device id selects only node rows. Any
	 * failure returns 0, which setupSparkplugIdRow treats as "no row" and answers with an insert
	 * attempt.
	 */
	private int getNumSparkplugIdRows(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT (*)")
				.append(" FROM ").append("SPARKPLUG_IDS");
		if (edgeNodeDescriptor != null) {
			sql.append(" WHERE ").append("EDGENODEID").append(" LIKE ?");
			if (deviceId != null) {
				sql.append(" AND ").append("DEVICEID")
						.append(" LIKE ?;");
			} else {
				sql.append(" AND ").append("DEVICEID").append(" IS NULL;");
			}
		}

		synchronized (getLock()) {
			try (Connection h2dbConnection = dataSource.getConnection();
					PreparedStatement statement = h2dbConnection.prepareStatement(sql.toString())) {
				statement.setQueryTimeout(queryTimeout);
				if (edgeNodeDescriptor != null) {
					statement.setString(1, edgeNodeDescriptor.toString());
					if (deviceId != null) {
						statement.setString(2, deviceId);
					}
				}
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					}
				} catch (Exception e) {
					// Failures go through the same table-not-found filter as row counting, so a
					// missing SPARKPLUG_IDS table does not reset H2.
					handleGetNumberOfEntriesInternalException(e, "SPARKPLUG_IDS", sql.toString());
				}
			} catch (Exception e) {
				handleGetNumberOfEntriesInternalException(e, "SPARKPLUG_IDS", sql.toString());
			}
		}

		return 0;
	}
}
