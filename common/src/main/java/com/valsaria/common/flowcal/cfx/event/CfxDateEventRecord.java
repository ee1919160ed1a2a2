/*
 * Encodes and decodes the 25-byte date event record of a CFX event file. The layout is a
 * little-endian timestamp, event table and event item, the type byte 'D' and two 8-byte doubles.
 * Written records carry the constant -32000 in both value slots. Read records keep only the
 * timestamp, table and item, with the raw bytes held in the rewound buffer passed to
 * CfxEventRecord. Equality and hashing depend only on the base fields, because the value constants
 * are the same for every instance.
 */
package com.valsaria.common.flowcal.cfx.event;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CfxDateEventRecord class represents 'D' type event records in the CFX event files.
 */
public class CfxDateEventRecord extends CfxEventRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxDateEventRecord.class.getName());

    private static final int SIZE = 25;
    
    /**
     * Both slots get the same fixed constant, written as the double -32000.0.
     */
    private static final int OLD_VALUE = -32000;
    private static final int NEW_VALUE = -32000;
    
    /**
     * Logs and returns null for a null meterId or a negative table or item.
     */
    public static CfxDateEventRecord getInstance(String meterId, int timestamp, int eventTable, int eventItem) {
        if ((meterId == null) || (eventTable < 0) || (eventItem < 0)) {
            logger.error("Failed to create an instance of the {} class.", CfxDateEventRecord.class.getSimpleName());
            return null;
        }
        
        ByteBuffer bb = ByteBuffer.allocate(SIZE);
        
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventTable);  
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventItem);
        bb.put(CfxEventType.DATE.getByteValue());
        // Each putDouble writes 8 bytes, bringing the total to 4 + 2 + 2 + 1 + 8 + 8 = 25.
        bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(OLD_VALUE);
        bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(NEW_VALUE);
        bb.rewind();
        
        return new CfxDateEventRecord(meterId, timestamp, eventTable, eventItem, bb);
    }
    
    public static CfxDateEventRecord getInstance(String meterId, RandomAccessFile cfxRaf) throws IOException {
        byte[] buf = new byte[SIZE];
        // All 25 bytes are read, so the file pointer moves past the type byte and both values even
        // though they are not parsed.
        cfxRaf.read(buf);
        ByteBuffer bb = ByteBuffer.wrap(buf);
 
        int timestamp = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        int evtTable = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        int evtItem = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        bb.rewind();
        
        return new CfxDateEventRecord(meterId, timestamp, evtTable, evtItem, bb);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        // Adding constants shifts every hash by the same amount, so the result still varies only
        // with the base fields.
        result = prime * result + OLD_VALUE;
        result = prime * result + NEW_VALUE;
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
        CfxDateEventRecord other = (CfxDateEventRecord) obj;
        
        return super.equals(other);
    }
    
    @Override
    public int getSize() {
        return SIZE;
    }

    private CfxDateEventRecord(String meterId, int timestamp, int eventTable, int eventItem,
            ByteBuffer byteBuffer) {
        super(meterId, timestamp, eventTable, eventItem, byteBuffer);
    }
}
