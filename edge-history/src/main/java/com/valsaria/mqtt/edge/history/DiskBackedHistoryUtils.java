package com.valsaria.mqtt.edge.history;

import com.valsaria.mqtt.edge.history.model.PartitionPeriod;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;

/**
 * Class that provides static helper functions - mostly SQL formulation.
 */
public class DiskBackedHistoryUtils {

    /* DUMMY table name */
    public static final String DUMMY_TABLE = "DUMMY_TABLE";

    /* The SQL DB table for SPARKPLUG_IDS */
    public static final String SPARKPLUG_IDS_TABLE = "SPARKPLUG_IDS";

    /* The SQL DB table for PARTITIONS */
    public static final String PARTITIONS_TABLE = "PARTITIONS_TABLE";

    /*
     * String constants defining table name prefixes for database table code
     */
    public static final String LEGACY_METRICS_TABLE_PREFIX = "METRICS_";
    public static final String LEGACY_RECORDS_TABLE_PREFIX = "RECORDS_";
    public static final String NODE_METRICS_TABLE_PREFIX = "NODE_METRICS_";
    public static final String NODE_RECORDS_TABLE_PREFIX = "NODE_RECORDS_";
    public static final String DEVICE_METRICS_TABLE_PREFIX = "DEVICE_METRICS_";
    public static final String DEVICE_RECORDS_TABLE_PREFIX = "DEVICE_RECORDS_";
    public static final String MESSAGES_TABLE_PREFIX = "MESSAGES_";

    /* All table names and prefixes as a convenience */
    public static final Set<String> PREFIXES = new HashSet<String>(Arrays.asList(DUMMY_TABLE, SPARKPLUG_IDS_TABLE,
            PARTITIONS_TABLE, LEGACY_METRICS_TABLE_PREFIX, LEGACY_RECORDS_TABLE_PREFIX, NODE_METRICS_TABLE_PREFIX,
            NODE_RECORDS_TABLE_PREFIX, DEVICE_METRICS_TABLE_PREFIX, DEVICE_RECORDS_TABLE_PREFIX, MESSAGES_TABLE_PREFIX));

    /*
     * String constants defining database table column names
     */
    public static final String DB_FIELD_ID = "ID";
    public static final String DB_FIELD_TIMESTAMP = "TIMESTAMP";
    public static final String DB_FIELD_NODE_ID = "EDGENODEID";
    public static final String DB_FIELD_DEVICE_ID = "DEVICEID";
    public static final String DB_FIELD_CACHED_BIRTH = "CACHEDBIRTH";
    public static final String DB_FIELD_METRIC = "METRIC";
    public static final String DB_FIELD_METRICS = "METRICS";
    public static final String DB_FIELD_TOPIC = "TOPIC";
    public static final String DB_FIELD_MESSAGES = "MESSAGES";
    public static final String DB_FIELD_PARTITION_NAME = "PARTITION_NAME";
    public static final String DB_FIELD_PARTITION_PERIOD = "PARTITION_PERIOD";
    public static final String DB_FIELD_PARTITION_PERIOD_INDEX = "PARTITION_PERIOD_INDEX";
    public static final String DB_FIELD_PARTITION_START_TIME = "PARTITION_START_TIME";

    /* SQL data types and related */
    public static final String SQL_DATATYPE_INT = " INT ";
    public static final String SQL_DATATYPE_BIGINT = " BIGINT ";
    public static final String SQL_IDENTITY = "IDENTITY";
    public static final int SQL_ID_START_VAL = 1;
    public static final int SQL_ID_AUTOINC_VAL = 1;
    public static final String SQL_PRIMARY_KEY = " PRIMARY KEY, ";
    public static final String SQL_DATA_TYPE_VARCHAR = " VARCHAR ";
    public static final String SQL_DATA_TYPE_BLOB = " BLOB ";
    public static final String SQL_STATEMENT_INSERT = "INSERT INTO ";
    public static final String SQL_STATEMENT_DELETE = "DELETE FROM ";
    public static final String SQL_STATEMENT_SHOW_TABLES = "SHOW TABLES;";
    public static final String SQL_OPERATOR_AND = " AND ";
    public static final String SQL_CLAUSE_VALUES = " VALUES ";
    public static final String SQL_CLAUSE_WHERE = " WHERE ";
    public static final String SQL_CLAUSE_FROM = " FROM ";
    public static final String SQL_CLAUSE_SELECT = " SELECT ";
    public static final String SQL_CLAUSE_NOT_EXISTS = " NOT EXISTS ";
    public static final String SQL_CLAUSE_AS = " AS ";
    public static final String SQL_CLAUSE_UNION_ALL = " UNION ALL ";
    public static final String SQL_CLAUSE_LIMIT = " LIMIT ";

    /* Database field sizes */
    public static final int DB_FIELD_NODE_ID_SIZE = 1024;
    public static final int DB_FIELD_DEVICE_ID_SIZE = 1024;
    public static final int DB_FIELD_MESSAGE_TOPIC_SIZE = 4096;
    public static final int DB_FIELD_PARTITION_NAME_SIZE = 2048;
    public static final int DB_FIELD_PARTITION_PERIOD_SIZE = 1024;


    /**************************************************/
    /**************** Static Methods ******************/

    /* Doubles single quotes so a value can be placed inside an SQL string literal */
    private static String escapeSql(String value) {
        // Used for every quoted value so a single quote in an id or JSON text cannot end the SQL
        // literal early; 'O'Brien' becomes 'O''Brien'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * @param tableName                the name of the partitions table for this ingestor
     * @param partitionTableName       the name of the partition that is being tracked in this partition entry
     * @param edgeNodeDescriptor       the edge node descriptor of the partition table
     * @param deviceId                 the device ID of the partition table; may be null
     * @param partitionPeriod          the partitioning period for this partition table
     * @param partitionPeriodIndex     the partitioning period index of this partition table
     * @param partitionPeriodStartTime the start time of this partition table
     * @return qualified SQL for partitions table INSERT statement
     */
    public static String formSqlPartitionsTableInsertStatement(String tableName,
                                                               String partitionTableName,
                                                               EdgeNodeDescriptor edgeNodeDescriptor,
                                                               String deviceId,
                                                               PartitionPeriod partitionPeriod,
                                                               long partitionPeriodIndex,
                                                               long partitionPeriodStartTime) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* If the device ID passed in is null or empty, we need to use the explicity "null" identifer */
        deviceId = ((deviceId == null) || deviceId.trim().isEmpty()) ? "null" : deviceId;

        /* Formulate the partitions table INSERT statement */
        sql.append(DiskBackedHistoryUtils.SQL_STATEMENT_INSERT).append('`').append(tableName).append('`').append(" (")
                .append(DiskBackedHistoryUtils.DB_FIELD_NODE_ID).append(',')
                .append(DiskBackedHistoryUtils.DB_FIELD_DEVICE_ID).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_NAME).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_PERIOD).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_PERIOD_INDEX).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_START_TIME).append(')')
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_VALUES).append("(")
                .append("'").append(escapeSql(edgeNodeDescriptor.toString()))
                .append("', '").append(escapeSql(deviceId))
                .append("', '").append(escapeSql(partitionTableName))
                .append("', '").append(partitionPeriod.toString())
                .append("', ").append(partitionPeriodIndex)
                .append(", ").append(partitionPeriodStartTime)
                .append(")");

        return sql.toString();
    }

    /**
     * @param tableName                the name of the partitions table for this ingestor
     * @param partitionTableName       the name of the partition that is being tracked in this partition entry
     * @param partitionPeriod          the partitioning period for this partition table
     * @param partitionPeriodIndex     the partitioning period index of this partition table
     * @param partitionPeriodStartTime the start time of this partition table
     * @return qualified SQL for partitions table INSERT statement
     */
    public static String formSqlPartitionsTableMessagesInsertStatement(String tableName,
                                                                      String partitionTableName,
                                                                      PartitionPeriod partitionPeriod,
                                                                      long partitionPeriodIndex,
                                                                      long partitionPeriodStartTime) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Formulate the partitions table INSERT statement */
        sql.append(DiskBackedHistoryUtils.SQL_STATEMENT_INSERT).append('`').append(tableName).append('`').append(" (")
                .append(DiskBackedHistoryUtils.DB_FIELD_NODE_ID).append(',')
                .append(DiskBackedHistoryUtils.DB_FIELD_DEVICE_ID).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_NAME).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_PERIOD).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_PERIOD_INDEX).append(",")
                .append(DiskBackedHistoryUtils.DB_FIELD_PARTITION_START_TIME).append(')')
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_VALUES).append("(")
                .append("'").append("null")
                .append("', '").append("null")
                .append("', '").append(escapeSql(partitionTableName))
                .append("', '").append(partitionPeriod.toString())
                .append("', ").append(partitionPeriodIndex)
                .append(", ").append(partitionPeriodStartTime)
                .append(")");

        return sql.toString();
    }

    /**
     * @param edgeNodeDescriptor the edge node descriptor to fetch
     * @param deviceId           the device ID to fetch; may be null
     * @return qualified SQL for SPARKPLUG_IDS table DELETE statement
     */
    public static String formSqlSparkplugIdDeleteStatement(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId)
            throws JsonProcessingException {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* If the device ID passed in is null or empty, we need to use the explicity "null" identifer */
        deviceId = ((deviceId == null) || deviceId.trim().isEmpty()) ? "null" : deviceId;

        /* Create an ObjectMapper with default type labeling enabled */
        ObjectMapper mapper = new ObjectMapper();
        // The mapper is built but never used in this method.
        mapper.enableDefaultTyping();

        /* Formulate the SPARKPLUG_IDS table DELETE statement */
        sql.append(DiskBackedHistoryUtils.SQL_STATEMENT_DELETE).append(DiskBackedHistoryUtils.SPARKPLUG_IDS_TABLE)
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_WHERE)
                .append(DiskBackedHistoryUtils.DB_FIELD_NODE_ID).append("=").append("'")
                .append(escapeSql(edgeNodeDescriptor.getDescriptorString()))
                .append("'")
                .append(DiskBackedHistoryUtils.SQL_OPERATOR_AND)
                .append(DiskBackedHistoryUtils.DB_FIELD_DEVICE_ID).append("=").append("'")
                .append(escapeSql(deviceId))
                .append("'")
                .append(";");

        return sql.toString();
    }

    /**
     * @param tableName          the name of the table associated with the edge node descriptor/device ID pair
     * @param edgeNodeDescriptor the edge node descriptor of the Sparkplug ID pair
     * @param deviceId           the device ID of the Sparkplug ID pair; may be null
     * @param metric             the metric to insert
     * @return qualified SQL for METRICS table INSERT statement
     */
    public static String formSqlMetricsInsertStatement(String tableName,
                                                       EdgeNodeDescriptor edgeNodeDescriptor,
                                                       String deviceId,
                                                       Metric metric) throws JsonProcessingException {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Create an ObjectMapper with default type labeling enabled */
        ObjectMapper mapper = new ObjectMapper();
        // Default typing writes class information into the JSON so the metric value can be read
        // back into its original type.
        mapper.enableDefaultTyping();

        /* Formulate the METRICS table INSERT statement */
        sql.append(DiskBackedHistoryUtils.SQL_STATEMENT_INSERT).append('`').append(tableName).append('`').append(" (")
                .append(DiskBackedHistoryUtils.DB_FIELD_TIMESTAMP).append(',')
                .append(DiskBackedHistoryUtils.DB_FIELD_METRIC).append(')')
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_VALUES).append('(')
                .append(metric.getTimestamp().getTime()).append(", '")
                .append(escapeSql(mapper.writeValueAsString(metric)))
                .append("')");

        return sql.toString();
    }

    /**
     * @param tableName          the name of the table associated with the edge node descriptor/deviceID pair
     * @param edgeNodeDescriptor the edge node descriptor of the Sparkplug ID pair
     * @param deviceId           the device ID of the Sparkplug ID pair; may be null
     * @param metrics            the metrics to insert
     * @return qualified SQL for RECORDS table INSERT statement
     */
    public static String formSqlRecordInsertStatement(String tableName,
                                                      EdgeNodeDescriptor edgeNodeDescriptor,
                                                      String deviceId,
                                                      List<Metric> metrics) throws JsonProcessingException {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Convert metrics list to array */
        Metric[] aMetrics = new Metric[metrics.size()];
        metrics.toArray(aMetrics);

        /* Create an ObjectMapper with default type labeling enabled */
        ObjectMapper mapper = new ObjectMapper();
        mapper.enableDefaultTyping();

        /* Formulate the RECORDS table INSERT statement */
        sql.append(DiskBackedHistoryUtils.SQL_STATEMENT_INSERT).append('`').append(tableName).append('`').append(" (")
                .append(DiskBackedHistoryUtils.DB_FIELD_TIMESTAMP).append(',')
                .append(DiskBackedHistoryUtils.DB_FIELD_METRICS).append(')')
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_VALUES).append('(')
                .append(metrics.get(0).getTimestamp().getTime()).append(", '")
                .append(escapeSql(mapper.writeValueAsString(aMetrics)))
                .append("')");

        return sql.toString();
    }

    /**
     * @param tableName the name of the messages table for this ingestor
     * @param message   the message to insert
     * @return qualified SQL for Messages table INSERT statement
     */
    public static String formSqlMessageInsertStatement(String tableName, Message message) throws JsonProcessingException {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Create an ObjectMapper with default type labeling enabled */
        ObjectMapper mapper = new ObjectMapper();
        mapper.enableDefaultTyping();

        /* Formulate the MESSAGES table INSERT statement */
        sql.append(DiskBackedHistoryUtils.SQL_STATEMENT_INSERT).append('`').append(tableName).append('`').append(" (")
                .append(DiskBackedHistoryUtils.DB_FIELD_TIMESTAMP).append(',')
                .append(DiskBackedHistoryUtils.DB_FIELD_MESSAGES).append(')')
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_VALUES).append('(')
                .append(message.getPayload().getTimestamp().getTime()).append(", '")
                .append(escapeSql(mapper.writeValueAsString(message)))
                .append("')");

        return sql.toString();
    }

    /**
     * @param tableName          the name of the table associated with the edge node descriptor/device ID pair
     * @param edgeNodeDescriptor the edge node descriptor to fetch
     * @param deviceId           the device ID to fetch; may be null
     * @param numH2dbRecords     the number of entries to fetch
     * @return qualified SQL for table SELECT ALL statement
     */
    public static String formSqlGetDbEntriesStatement(String tableName,
                                                      EdgeNodeDescriptor edgeNodeDescriptor,
                                                      String deviceId,
                                                      int numH2dbRecords) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Formulate the table SELECT TOP statement for the provided edge node descriptor/device ID pair */
        sql.append("SELECT");

        /* Append the TOP limit clause, if specified */
        if (numH2dbRecords > 0) {
            sql.append(" TOP ").append(numH2dbRecords);
        }

        sql.append(" * FROM `").append(tableName).append('`');

        /* Order the query by TIMESTAMP */
        sql.append(" ORDER BY ").append(DiskBackedHistoryUtils.DB_FIELD_TIMESTAMP);

        return sql.toString();
    }

    /**
     * @param tableName          the name of the table associated with the edge node descriptor/device ID pair
     * @param edgeNodeDescriptor the edge node descriptor to fetch
     * @param deviceId           the device ID to fetch; may be null
     * @param numH2dbRecords     the number of entries to fetch
     * @return qualified SQL for table SELECT ALL statement
     */
    public static String formSqlGetOldestDbEntriesStatement(String tableName,
                                                            EdgeNodeDescriptor edgeNodeDescriptor,
                                                            String deviceId,
                                                            int numH2dbRecords) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Formulate the table SELECT TOP statement for the provided edge node descriptor/device ID pair */
        sql.append("SELECT");

        /* Append the TOP limit clause, if specified */
        if (numH2dbRecords > 0) {
            sql.append(" TOP ").append(numH2dbRecords);
        }

        sql.append(" * FROM `").append(tableName).append('`');

        /* Order the query by TIMESTAMP in ascending order */
        sql.append(" ORDER BY ").append(DiskBackedHistoryUtils.DB_FIELD_TIMESTAMP).append(" ASC");

        return sql.toString();
    }

    /**
     * @return qualified SQL for SPARKPLUG_IDS table SELECT DISTINCT statement
     */
    public static String formSqlGetEdgeNodesStatement() {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Formulate the SPARKPLUG_IDS table SELECT DISTINCT statement for EDGENODEID */
        sql.append("SELECT DISTINCT ").append(DiskBackedHistoryUtils.DB_FIELD_NODE_ID)
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_FROM).append(DiskBackedHistoryUtils.SPARKPLUG_IDS_TABLE);

        return sql.toString();
    }

    /**
     * @param edgeNodeDescriptor the edge node descriptor to fetch
     * @return qualified SQL for SPARKPLUG_IDS table SELECT DISTINCT statement
     */
    public static String formSqlGetDevicesStatement(EdgeNodeDescriptor edgeNodeDescriptor) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Formulate the SPARKPLUG_IDS table SELECT DISTINCT statement for DEVICEID */
        sql.append("SELECT DISTINCT ").append(DiskBackedHistoryUtils.DB_FIELD_DEVICE_ID)
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_FROM)
                .append(DiskBackedHistoryUtils.SPARKPLUG_IDS_TABLE)
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_WHERE)
                .append(DiskBackedHistoryUtils.DB_FIELD_DEVICE_ID).append(" != 'null'")
                .append(DiskBackedHistoryUtils.SQL_OPERATOR_AND)
                .append(DiskBackedHistoryUtils.DB_FIELD_NODE_ID).append("=").append("'")
                .append(escapeSql(edgeNodeDescriptor.getDescriptorString()))
                .append("';");

        return sql.toString();
    }

    /**
     * @param tableName the name of the table associated with the edge node descriptor/device ID pair
     * @return qualified SQL that returns a row if the table has any entries
     */
    public static String formSqlTableHasHistoryStatement(String tableName) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        /* Formulate a SELECT statement limited to a single row */
        sql.append("SELECT 1")
                .append(DiskBackedHistoryUtils.SQL_CLAUSE_FROM).append('`')
                .append(tableName).append('`').append(" LIMIT 1");

        return sql.toString();
    }

    /**
     * @param tableName the name of the table to count entries in
     * @param maxCount  the limit applied to the query, if greater than zero
     * @return qualified SQL for table COUNT statement
     */
    public static String formSqlGetEntryCountStatement(String tableName, int maxCount) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        // COUNT returns a single row, so LIMIT bounds the result rows, not the number of rows
        // counted.
        sql.append("SELECT COUNT (*)").append(DiskBackedHistoryUtils.SQL_CLAUSE_FROM).append('`')
                .append(tableName).append('`');

        // Append the LIMIT clause, if specified
        if (maxCount > 0) {
            sql.append(DiskBackedHistoryUtils.SQL_CLAUSE_LIMIT).append(maxCount);
        }

        return sql.toString();
    }

    /**
     * @param tableName the name of the table to reset the ID column of
     * @return qualified SQL that resets the auto increment field to 1
     */
    public static String formSqlResetAutoincrement(String tableName) {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        // Restarts the ID column at SQL_ID_START_VAL (1), so it should only run once the table is
        // empty, or new ids can collide with existing ones.
        sql.append("ALTER TABLE `").append(tableName).append("` ALTER COLUMN ")
                .append(DB_FIELD_ID).append(" RESTART WITH ").append(SQL_ID_START_VAL);

        return sql.toString();
    }

    /**
     * @return qualified SQL that looks up all Sparkplug IDs
     */
    public static String formSqlGetSparkplugIds() {

        /* SQL formatted string that can be modified at will */
        StringBuilder sql = new StringBuilder();

        sql.append(DiskBackedHistoryUtils.SQL_CLAUSE_SELECT).append("*").append(DiskBackedHistoryUtils.SQL_CLAUSE_FROM)
                .append(DiskBackedHistoryUtils.SPARKPLUG_IDS_TABLE);

        return sql.toString();
    }

}
