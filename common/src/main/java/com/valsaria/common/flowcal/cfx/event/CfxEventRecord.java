/*
 * Abstract base for CFX event records: it holds the meter id, timestamp, event table, event item
 * and encoded bytes, and chooses which subclass to build. One factory maps a generic Record to a
 * string, numeric, alpha or date event from its field values and the declared type of its VALUE
 * field. Another opens a CFX event file, peeks at the type byte 8 bytes into a record, and hands
 * the file, positioned at the record start, to the matching subclass reader. Subclasses supply
 * getSize and extend hashCode and equals with their own fields.
 */
package com.valsaria.common.flowcal.cfx.event;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.flowcal.cfx.CfxUtil;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.util.StringUtils;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CfxEventRecord represents the second level (sub-classed) classes that handle multiple types of EFM
 * event records.<br>
 * The event records were isolated in the sub-classes due to the fact that each type of the event record has 
 * a different number of fields. This also helps us to separate the naming and the number of fields for 
 * different types of event records. 
 */
public abstract class CfxEventRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxEventRecord.class.getName());

    private final String meterId;
    private final int timestamp;
    private final int eventTable;
    private final int eventItem;
    /**
     * Because it is transient, this field is not serialized and is null after Java deserialization
     * until setByteBuffer supplies it.
     */
    private transient ByteBuffer byteBuffer;
    
    public static CfxEventRecord getInstance(com.valsaria.common.sparkplug.model.record.Record rec, 
            int evtTable, int evtItem) {
        // Delegates with no description, so a record with a negative table or item and no string
        // value yields null.
        return getInstance(rec, evtTable, evtItem, null);
    }

    /**
     * Returns null when no branch produces a record: an unsupported or null VALUE type,
     * non-numeric strings with a null side, or a negative table or item with neither a string
     * value nor a description.
     */
    public static CfxEventRecord getInstance(com.valsaria.common.sparkplug.model.record.Record rec, 
            int evtTable, int evtItem, String evtDescription) {
        
        String errMsg = StringUtils.join(new String[]{"Failed to create an instance of the ",
                CfxEventRecord.class.getSimpleName(), " class."});
        
        CfxEventRecord cfxEventRecord = null;
        
        String mtrId = (String) CfxUtil.getRecordFieldValue(EfmRecordColumn.METER_ID, rec);
        Object oldValue = CfxUtil.getRecordFieldValue(EfmRecordColumn.OLD_VALUE, rec);
        Object newValue = CfxUtil.getRecordFieldValue(EfmRecordColumn.VALUE, rec);
        // Converts the record's millisecond timestamp to the integer CFX timestamp through
        // CfxUtil.
        int tstamp = CfxUtil.unixMillisecondsToCfxTimestamp(rec.getTimestamp().getTime());
        String stringValue = (String) CfxUtil.getRecordFieldValue(EfmRecordColumn.STRING_VALUE, rec);
        
        // A string value with a missing old or new value takes priority over every other branch.
        // For example, stringValue "Reset", oldValue null and newValue 5 give a string event.
        if (isStringEventRecord(oldValue, newValue, stringValue)) {
            cfxEventRecord = CfxStringEventRecord.getInstance(mtrId, tstamp, evtTable, evtItem, stringValue);
        } else {
            // Non-negative table and item lead to the choice by VALUE type; a negative one leads
            // to the string fallback further down.
            if ((evtTable >= 0) && (evtItem >= 0)) {
                /*
                 *  There is a high probability that this is a record of one of the following
                 *  types: 'N', 'A', 'D'.
                 *   
                 */
                BasicType type = CfxUtil.getRecordFieldType(EfmRecordColumn.VALUE, rec);
                if (type != null) {
                    Double dOldValue = null;
                    Double dNewValue = null;
                    switch (type) {
                    case Int8:
                    case Int16:
                    case Int32:
                    case Int64:
                    case UInt8:
                    case UInt16:
                    case UInt32:
                    case UInt64:
                    case Float:
                    case Double:
                        // Integer and floating values are widened to double, and a null side stays
                        // null for the numeric record.
                        dOldValue = (oldValue != null) ? ((Number) oldValue).doubleValue() : null;
                        dNewValue = (newValue != null) ? ((Number) newValue).doubleValue() : null;
                        cfxEventRecord = CfxNumericEventRecord.getInstance(mtrId, tstamp, evtTable,
                                evtItem, dOldValue, dNewValue);
                        break;
                    case String:
                        /*
                         * This is a string field but we intended to check if the string holds a 
                         * numeric value.
                         */
                        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
                        // Both values must be numeric strings; a null old or new value is allowed
                        // and stays null below.
                        if ((oldValue == null || pattern.matcher((String) oldValue).matches()) && 
                                (newValue == null || pattern.matcher((String) newValue).matches())) {  // numeric string
                            dOldValue = (oldValue != null) ? Double.parseDouble((String) oldValue) : null;
                            dNewValue = (newValue != null) ? Double.parseDouble((String) newValue) : null;
                            cfxEventRecord = CfxNumericEventRecord.getInstance(mtrId, tstamp, evtTable,
                                    evtItem, dOldValue, dNewValue);                       
                        } else if (oldValue != null && newValue != null) {  // not a numeric string
                            // Non-numeric strings become alpha events and are cut to 8 characters;
                            // with a null side no record is made.
                            cfxEventRecord = CfxAlphaEventRecord.getInstance(mtrId, tstamp, evtTable,
                                    evtItem, (String) oldValue, (String) newValue);                             
                        }
                        break;
                    case DateTime:
                        // The DateTime values themselves are not passed on; the date record writes
                        // its fixed constants in their place.
                        cfxEventRecord = CfxDateEventRecord.getInstance(mtrId, tstamp, evtTable, evtItem);
                        break;
                    default:
                        /*
                         * Other types are not supported here.
                         */
                        break;
                    }
                } else {
                    // Only this branch logs a reason; the other paths that produce no record
                    // return null without logging.
                    logger.error("{} The type of the {} field is null.", errMsg, EfmRecordColumn.VALUE.getName());
                }
            } else {
                /*
                 * This is an unknown record.<br>
                 * We try to use either the String_value field or the description parameter (if one of 
                 * them is available) to create a string event record.
                 */
                if (stringValue == null && evtDescription != null) {
                    stringValue = evtDescription;
                } 
                if (stringValue != null) {
                    cfxEventRecord = CfxStringEventRecord.getInstance(mtrId, tstamp, 
                            evtTable, evtItem, stringValue);
                }
            }
        }
        
        return cfxEventRecord;
    }
    
    /**
     * Logs and returns null when the path is missing or a directory, the type byte is unknown, or
     * any exception occurs while reading. The try-with-resources closes the file in every case.
     */
    public static CfxEventRecord getInstance(String meterId, String filePath, int evtStart) {
        String errMsg = StringUtils.join(new String[]{"Failed to create an instance of the ",
                CfxEventRecord.class.getSimpleName(), " class."});
        Path path = Paths.get(filePath);
        
        if (!Files.exists(path) || Files.isDirectory(path)) {
            if (Files.exists(path)) {
                logger.error("{} The '{}' file is a directory.", errMsg, filePath);
            } else {
                logger.error("{} The {} file doen't exist.", errMsg, filePath);
            }
            return null;
        }
        
        CfxEventRecord cfxEventRecord = null;
        
        try(RandomAccessFile cfxRaf = new RandomAccessFile(filePath, "r")) {

            /*
             * Move to the event type byte
             */
            cfxRaf.seek(evtStart + 8L);
            
            // read returns -1 at end of file, which matches no type and so takes the null path
            // below.
            int evtTypeByte = cfxRaf.read();
            CfxEventType cfxEventType = CfxEventType.getInstance(evtTypeByte);
            if (cfxEventType == null) {
                logger.error("{} Failed to read the {} file. Event Type byte read: {}", 
                        errMsg, filePath, evtTypeByte);
                return null;
            }
            /*
             * Move back to the beginning of the record.
             */
            cfxRaf.seek(evtStart);
            
            switch(cfxEventType) {
            case NUMERIC:
                cfxEventRecord = CfxNumericEventRecord.getInstance(meterId, cfxRaf);
                break;
            case ALPHA:
                cfxEventRecord = CfxAlphaEventRecord.getInstance(meterId, cfxRaf);
                break;
            case DATE:
                cfxEventRecord = CfxDateEventRecord.getInstance(meterId, cfxRaf);
                break;
            case STRING:
                cfxEventRecord = CfxStringEventRecord.getInstance(meterId, cfxRaf);
                break;
            default:
                break;
            }
        } catch(Exception e) {
            logger.error("{} Failed to read the {} file.", errMsg, filePath, e);
        }
        
        return cfxEventRecord;
    }
    
    /**
     * Hashes the same four fields that equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((meterId == null) ? 0 : meterId.hashCode());
        result = prime * result + Integer.valueOf(timestamp).hashCode();
        result = prime * result + eventTable;
        result = prime * result + eventItem;
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requiring the exact same class means, for example, a numeric and an alpha record with
        // equal base fields are never equal.
        if (getClass() != obj.getClass())
            return false;
        CfxEventRecord other = (CfxEventRecord) obj;
        return (meterId.equals(other.meterId) 
                && (timestamp == other.timestamp)
                && (eventTable == other.eventTable)
                && (eventItem == other.eventItem));
    }

    protected CfxEventRecord(String meterId, int timestamp, int eventTable, int eventItem, 
            ByteBuffer byteBuffer) {
        super();
        
        this.meterId = meterId;
        this.timestamp = timestamp;
        this.eventTable = eventTable;
        this.eventItem = eventItem;
        this.byteBuffer = byteBuffer;
    }

    public String getMeterId() {
        return meterId;
    }

    public int getTimestamp() {
        return timestamp;
    }
    
    public int getEventTable() {
        return eventTable;
    }

    public int getEventItem() {
        return eventItem;
    }
    
    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
        
    public void setByteBuffer(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    public abstract int getSize();

    /**
     * True only when a string value exists and at least one of the old and new values is missing.
     */
    private static boolean isStringEventRecord(Object oldValue, Object newValue, String stringValue) {
        return (stringValue != null && (oldValue == null || newValue == null));
    }
}
