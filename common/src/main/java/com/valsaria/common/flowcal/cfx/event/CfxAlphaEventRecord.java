/*
 * Encodes and decodes the 25-byte alpha event record of a CFX event file. The layout is a
 * little-endian 4-byte timestamp, 2-byte event table and 2-byte event item, then the type byte 'A'
 * and two 8-byte text fields for the old and new values. One factory builds the bytes from values;
 * the other reads one record from the current position of an open file. Both hand the fields and
 * the rewound buffer to the private constructor, which cuts each value to 8 characters before
 * CfxEventRecord stores the shared fields.
 */
package com.valsaria.common.flowcal.cfx.event;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CfxAlphaEventRecord represents the 'A' type alpha event records in the CFX event files.
 */
public class CfxAlphaEventRecord extends CfxEventRecord implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerFactory.getLogger(CfxAlphaEventRecord.class.getName());    

    /**
     * 4 + 2 + 2 + 1 + 8 + 8 = 25 bytes.
     */
    private static final int SIZE = 25;

    private final String oldValue;
    private final String newValue;
    
    /**
     * Logs and returns null for a null meterId or a negative table or item. Table and item are
     * written as 16-bit shorts, so only values up to 32767 read back as the same non-negative
     * number.
     */
    public static CfxAlphaEventRecord getInstance(String meterId, int timestamp, int eventTable, int eventItem,
            String oldValue, String newValue) {
        if ((meterId == null) || (eventTable < 0) || (eventItem < 0)) {
            logger.error("Failed to create an instance of the {} class - meterId={}, eventTable={}, eventItem={}",
                    CfxAlphaEventRecord.class.getSimpleName(), meterId, eventTable, eventItem);
            return null;
        }
        
        ByteBuffer bb = ByteBuffer.allocate(SIZE);
        
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventTable);  
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventItem);
        bb.put(CfxEventType.ALPHA.getByteValue());
        // each value occupies a fixed 8-byte field
        bb.put(Arrays.copyOf(oldValue.getBytes(), 8));
        bb.put(Arrays.copyOf(newValue.getBytes(), 8));
        bb.rewind();
        
        return new CfxAlphaEventRecord(meterId, timestamp, eventTable, eventItem, oldValue, newValue, bb);        
    }
    
    /**
     * Reads all 25 bytes in one call, so the file pointer ends at the next record even though the
     * type byte is skipped.
     */
    public static CfxAlphaEventRecord getInstance(String meterId, RandomAccessFile cfxRaf) throws IOException {
        byte[] buf = new byte[SIZE];
        cfxRaf.read(buf);
        ByteBuffer bb = ByteBuffer.wrap(buf);
 
        byte[] valueBuf = new byte[8];
        
        int timestamp = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        int evtTable = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        int evtItem = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        bb.get();   // get the type byte without making any use of it
        bb.get(valueBuf);
        // The decoded string keeps zero padding bytes as characters, so "abc" written by the other
        // factory reads back with trailing NUL characters.
        String oldValue = new String(valueBuf);
        bb.get(valueBuf);
        String newValue = new String(valueBuf);
        
        // Resets position to 0 after the field reads, so the stored buffer presents the whole
        // record.
        bb.rewind();
        
        return new CfxAlphaEventRecord(meterId, timestamp, evtTable, evtItem, oldValue, newValue, bb);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        result = prime * result + ((oldValue == null) ? 0 : oldValue.hashCode());
        result = prime * result + ((newValue == null) ? 0 : newValue.hashCode());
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
        CfxAlphaEventRecord other = (CfxAlphaEventRecord) obj;
        
        // Equality needs both truncated values plus the base fields to match.
        return (oldValue.equals(other.oldValue) 
                && newValue.equals(other.newValue)
                && super.equals(other));
    }

    @Override
    public int getSize() {
        return SIZE;
    }
    
    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    private CfxAlphaEventRecord(String meterId, int timestamp, int eventTable, int eventItem,
            String oldValue, String newValue, ByteBuffer byteBuffer) {
        super(meterId, timestamp, eventTable, eventItem, byteBuffer);
        
        // Truncation counts characters while the byte field counts bytes, so the two limits differ
        // for characters that encode to more than one byte.
        this.oldValue = oldValue.length() > 8 ? oldValue.substring(0, 8) : oldValue;
        this.newValue = newValue.length() > 8 ? newValue.substring(0, 8) : newValue;
    }
}
