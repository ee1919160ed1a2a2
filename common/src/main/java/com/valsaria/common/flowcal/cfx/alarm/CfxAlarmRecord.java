package com.valsaria.common.flowcal.cfx.alarm;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.flowcal.cfx.CfxUtil;
import com.valsaria.common.util.StringUtils;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the alarm record types; the byte buffer is transient, so it is not serialized and is
 * null after deserialization.
 */
public abstract class CfxAlarmRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxAlarmRecord.class.getName());

    private final String meterId;
    private final int timestamp;
    private final CfxAlarmCode cfxAlarmCode;
    private transient ByteBuffer byteBuffer;

	public static CfxAlarmRecord getInstance(List<String> meterIds, com.valsaria.common.sparkplug.model.record.Record record) {
        final String errMsg = StringUtils.join(new String[] { "Failed to create an instance of the ", CfxAlarmRecord.class.getSimpleName(), " class." });

		// Get the meter id from the current record.
        // If the meter id hasn't been found, then we should get the meter id from the String field.
		String mtrId = (String) CfxUtil.getRecordFieldValue(EfmRecordColumn.METER_ID, record);
		String stringValue = (String) CfxUtil.getRecordFieldValue(EfmRecordColumn.STRING_VALUE, record);
        // The meter id is taken from the start of the string value only when the record has no
        // METER_ID field.
        if ((mtrId == null) && (stringValue != null) && (meterIds != null)) {
            mtrId = getMeterId(stringValue, meterIds);
        }

        // Return null if the meter id wasn't found to drop this unusual record
        if (mtrId == null) {
            logger.warn("{} Meter ID not specified. Dropping this Alarm Record {}", errMsg, record);
            return null;
        }

        // Get the timestamp
        int tstamp = CfxUtil.unixMillisecondsToCfxTimestamp(record.getTimestamp().getTime());

        // Get the value
        Object value = CfxUtil.getRecordFieldValue(EfmRecordColumn.VALUE, record);

        // CfxAlarmRecord object instance container
        CfxAlarmRecord cfxAlarmRecord = null;

        // Get the transaction name
        String eventName = (String) CfxUtil.getRecordFieldValue(EfmRecordColumn.EVENT, record);

        // Get the alarm code
        CfxAlarmCode alarmCode = CfxUtil.getAlarmCode(eventName);

        // Get the alarm state
        Integer alState = (Integer) CfxUtil.getRecordFieldValue(EfmRecordColumn.ALARM_STATE, record);
        // An unknown state number also gives null here, which selects the string form below.
        CfxAlarmState alarmState = alState != null ? CfxAlarmState.getInstance(alState) : null;

        // Check if the record is unusual and the data should be written to the CFX file as a string
        if ((alarmCode == null) || (alarmState == null)) {
            // Records with no known code or state are kept as code 99 with text "<string> -
            // <value>"; a null part appears as "null".
            cfxAlarmRecord = CfxStringAlarmRecord.getInstance(mtrId, tstamp, CfxAlarmCode.NINETY_NINE, StringUtils.join(new String[] { stringValue, " - ", String.valueOf(value) }));
        }
        // Otherwise, the data is consistent and can be written to the CFX file as a numeric value
        else {
            // The value field must hold a Float here or the cast fails.
            cfxAlarmRecord = CfxFlowcalAlarmRecord.getInstance(mtrId, tstamp, alarmCode, alarmState, (Float) value);
        }

		return cfxAlarmRecord;
	}

    /**
     * alStart is the file offset of the alarm record; the code is read first to pick the record
     * type.
     */
    public static CfxAlarmRecord getInstance(String meterId, String filePath, int alStart) {
        final String errMsg = StringUtils.join(new String[] { "Failed to create an instance of the ", CfxAlarmRecord.class.getSimpleName(), " class." });

        // Create path object
        Path path = Paths.get(filePath);

        // Check if the file exists and it's actual a file
        if (!Files.exists(path) || Files.isDirectory(path)) {
        	if (Files.exists(path)) {
        		logger.error("{} The '{}' file is a directory.", errMsg, filePath);
        	}
        	else {
        		logger.error("{} The {} file doen't exist.", errMsg, filePath);
        	}

        	return null;
        }

        // Object container
        CfxAlarmRecord cfxAlarmRecord = null;

        // The file is available
        try (RandomAccessFile cfxRaf = new RandomAccessFile(filePath, "r")) {
            // Set position corresponding the alarm code
            cfxRaf.seek(alStart + 4L);

            // Read the alarm code
            ByteBuffer bbAlarmCode = ByteBuffer.allocate(2);
            // readShort reads big-endian; re-reading the same two bytes as little-endian gives the
            // file's little-endian code.
            bbAlarmCode.putShort(cfxRaf.readShort());
            bbAlarmCode.rewind();
            int alCode = bbAlarmCode.order(ByteOrder.LITTLE_ENDIAN).getShort();
            CfxAlarmCode alarmCode = CfxAlarmCode.getInstance(alCode);
            if (alarmCode == null) {
                logger.error("{} Failed to read the {} file. The alarmCode read: {}", errMsg, filePath, alCode);
                return null;
            }

            // Set position to the beginning of the alarm record
            cfxRaf.seek(alStart);

            switch (alarmCode) {
            case ZERO:
            case ONE:
            case TWO:
            case THREE:
            case FOUR:
            case FIVE:
                cfxAlarmRecord = CfxFlowcalAlarmRecord.getInstance(meterId, cfxRaf);
                break;
            case NINETY_NINE:
                cfxAlarmRecord = CfxStringAlarmRecord.getInstance(meterId, cfxRaf);
                break;
            }
        }
        catch (Exception e) {
            // Any read error, including a short file, is logged and null is returned.
            logger.error("{} Failed to read the {} file.", errMsg, filePath, e);
        }

        return cfxAlarmRecord;
    }

    /**
     * Covers only meter id, timestamp and code, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((meterId == null) ? 0 : meterId.hashCode());
        result = prime * result + Integer.valueOf(timestamp).hashCode();
        result = prime * result + ((cfxAlarmCode == null) ? 0 : cfxAlarmCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CfxAlarmRecord other = (CfxAlarmRecord) obj;
        // meterId is non-null for every instance built by the factories shown.
        return meterId.equals(other.meterId) && (timestamp == other.timestamp) && (cfxAlarmCode == other.cfxAlarmCode);
    }

    protected CfxAlarmRecord(String meterId, int timestamp, CfxAlarmCode cfxAlarmCode, ByteBuffer byteBuffer) {
        this.meterId = meterId;
        this.timestamp = timestamp;
        this.cfxAlarmCode = cfxAlarmCode;
        this.byteBuffer = byteBuffer;
    }
    
    public String getMeterId() {
        return meterId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public CfxAlarmCode getCfxAlarmCode() {
        return cfxAlarmCode;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
    
    public void setByteBuffer(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    public abstract int getSize();

    /**
     * The first listed id that prefixes the string wins, so list order matters when one id is a
     * prefix of another.
     */
    public static String getMeterId(String strValue, List<String> meterIds) {
    	String ret = null;
    	for (String meterId : meterIds) {
    		if (strValue.startsWith(meterId)) {
    			ret = strValue.substring(0, meterId.length());
    			break;
    		}
    	}
    	return ret;
    }

}
