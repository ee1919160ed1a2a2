/*
 * Represents one fixed-size numeric event in a CFX event log and pairs its decoded fields with the
 * 25 raw little-endian bytes behind them. One factory method takes values and encodes them. The
 * other reads exactly one record from the file's current position and decodes it. Both pass the
 * fields and a rewound buffer to the private constructor, which hands the buffer to the
 * CfxEventRecord base.
 */
package com.valsaria.common.flowcal.cfx.event;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxNumericEventRecord extends CfxEventRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxNumericEventRecord.class.getName());

    /**
     * 4 timestamp + 2 table + 2 item + 1 data type + 8 old value + 8 new value = 25 bytes, the
     * layout listed in the reader.
     */
    private static final int SIZE = 25;

    private final Double oldValue;
    private final Double newValue;

    public static CfxNumericEventRecord getInstance(String meterId, int timestamp, int eventTable, int eventItem, Double oldValue, Double newValue)
    {
        // Negative table or item numbers are rejected before encoding. Values above 32767 still
        // pass and are narrowed by the short cast, so 40000 is written as -25536 and reads back as
        // that.
        if ((meterId == null) || (eventTable < 0) || (eventItem < 0))
        {
            logger.error("Failed to create an instance of the {} class. MeterId={}, eventTable={}, eventItem={}", CfxNumericEventRecord.class.getSimpleName(), meterId, eventTable, eventItem);
            return null;
        }

        // Null values become -32000.0 here, so both stored fields are non-null, which equals
        // depends on when it calls oldValue.equals.
        if (oldValue == null)
        {
            oldValue = -32000.0;
        }
        if (newValue == null)
        {
            newValue = -32000.0;
        }

        // order(LITTLE_ENDIAN) sets the buffer's byte order for good, so the repeated calls change
        // nothing after the first. The single data type byte does not depend on byte order.
        ByteBuffer bb = ByteBuffer.allocate(SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventTable);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventItem);
        bb.put(CfxEventType.NUMERIC.getByteValue());
        bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(oldValue);
        bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(newValue);
        // Rewinding puts the position back to 0, so a reader of the stored buffer starts at the
        // record's first byte.
        bb.rewind();

        return new CfxNumericEventRecord(meterId, timestamp, eventTable, eventItem, oldValue, newValue, bb);
    }

    public static CfxNumericEventRecord getInstance(String meterId, RandomAccessFile cfxRaf) throws IOException
    {
        /*
            CFX Event Record Format:
            =======================
            Timestamp       int     4 bytes
            Event Table     short   2 bytes
            Event Item      short   2 bytes
            Data Type       byte    1 byte
            Old Value       double  8 bytes
            New Value       double  8 bytes
         */
        byte[] buf = new byte[SIZE];
        // Reads from the file pointer's current position, which the caller must have placed at the
        // start of a numeric record. The pointer advances by the bytes read, at most 25.
        cfxRaf.read(buf);
        ByteBuffer bb = ByteBuffer.wrap(buf);

        int timestamp = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        // getShort sign-extends, so a stored table or item number of 0x8000 or above comes back
        // negative.
        int evtTable = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        int evtItem = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        bb.get(); // read Data Type which is not needed
        Double oldValue = bb.order(ByteOrder.LITTLE_ENDIAN).getDouble();
        Double newValue = bb.order(ByteOrder.LITTLE_ENDIAN).getDouble();
        bb.rewind();

        return new CfxNumericEventRecord(meterId, timestamp, evtTable, evtItem, oldValue, newValue, bb);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + super.hashCode();
        result = (prime * result) + ((oldValue == null) ? 0 : oldValue.hashCode());
        result = (prime * result) + ((newValue == null) ? 0 : newValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        CfxNumericEventRecord other = (CfxNumericEventRecord) obj;
        return this.oldValue.equals(other.oldValue) && this.newValue.equals(other.newValue) && super.equals(other);
    }

    @Override
    public int getSize()
    {
        return SIZE;
    }

    public Double getOldValue()
    {
        return oldValue;
    }

    public Double getNewValue()
    {
        return newValue;
    }

    private CfxNumericEventRecord(String meterId, int timestamp, int eventTable, int eventItem, Double oldValue, Double newValue, ByteBuffer byteBuffer)
    {
        super(meterId, timestamp, eventTable, eventItem, byteBuffer);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
