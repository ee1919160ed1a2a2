/*
 * Builds and reads the 12-byte numeric CFX alarm record, laid out as a little-endian int
 * timestamp, short code, short state and float value. One factory encodes the fields into a
 * ByteBuffer held by the base class, and the other decodes them from a file already positioned at
 * the record. Both factories log and return null when the meter id is null, the code or state is
 * unknown, or the code does not allow the state.
 */
package com.valsaria.common.flowcal.cfx.alarm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxFlowcalAlarmRecord extends CfxAlarmRecord implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxFlowcalAlarmRecord.class.getName());
 
    /**
     * 4 bytes of timestamp, plus 2 bytes each for the code and the state, plus 4 bytes of float.
     */
    private static final int SIZE = 12;
    
    private final CfxAlarmState cfxAlarmState;
    private final Float value;
    
    public static CfxFlowcalAlarmRecord getInstance(String meterId, int timestamp, CfxAlarmCode alarmCode, CfxAlarmState alarmState, Float value) {
        // Check input
        if ((meterId == null) || (alarmCode == null) || (alarmState == null) || !alarmCode.isValidState(alarmState)) {
            // For example, code THREE with state TWO ends here, because THREE allows only ZERO and
            // ONE.
            logger.error("Failed to create an instance of the {} class. MeterId={}, alarmCode={}, alarmState={}",
                          CfxFlowcalAlarmRecord.class.getSimpleName(),
                          meterId, alarmCode, alarmState);
            return null;
        }
        
        // Create a ByteBuffer object
        ByteBuffer bb = ByteBuffer.allocate(SIZE);
        // Each put advances the position, so the order of these calls fixes the byte layout.
        // Calling order() only sets the byte order and returns the same buffer.
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) alarmCode.getValue());
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) alarmState.getValue());
        bb.order(ByteOrder.LITTLE_ENDIAN).putFloat(value);
        
        // A ByteBuffer object is ready for reading
        bb.rewind();

        // Return a new CfxFlowcalAlarmRecord object
        return new CfxFlowcalAlarmRecord(meterId, timestamp, alarmCode, alarmState, value, bb);
    }
    
    public static CfxFlowcalAlarmRecord getInstance(String meterId, RandomAccessFile cfxRaf) throws IOException {
        // Read the data from the CFX file
        byte[] buf = new byte[SIZE];
        // Reads from the current file pointer, which the caller must have set to the record's
        // first byte.
        cfxRaf.read(buf);
        ByteBuffer bb = ByteBuffer.wrap(buf);
        int timestamp = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The signed short is widened to int before the lookup; an unknown code yields null and
        // fails the check below.
        CfxAlarmCode alarmCode = CfxAlarmCode.getInstance(bb.order(ByteOrder.LITTLE_ENDIAN).getShort());
        CfxAlarmState alarmState = CfxAlarmState.getInstance(bb.order(ByteOrder.LITTLE_ENDIAN).getShort());
        Float value = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

        // Check data
        if ((meterId == null) || (alarmCode == null) || (alarmState == null) || !alarmCode.isValidState(alarmState)) {
            logger.error("Failed to create an instance of the {} class. MeterId={}, alarmCode={}, alarmState={}",
                          CfxFlowcalAlarmRecord.class.getSimpleName(),
                          meterId, alarmCode, alarmState);
            return null;
        }

        // Return created object
        return new CfxFlowcalAlarmRecord(meterId, timestamp, alarmCode, alarmState, value, bb);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        result = prime * result + ((cfxAlarmState == null) ? 0 : cfxAlarmState.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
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
        CfxFlowcalAlarmRecord other = (CfxFlowcalAlarmRecord) obj;
        // The state, the value and the base fields (meter id, timestamp, code) must all match; the
        // buffer is not compared.
        return (cfxAlarmState == other.cfxAlarmState) && 
               (value.equals(other.value)) &&
               super.equals(other);
    }

    @Override
    public int getSize() {
        return SIZE;
    }
    
    public CfxAlarmState getCfxAlarmState() {
        return cfxAlarmState;
    }

    public Float getValue() {
        return value;
    }
    
    /**
     * Private, so every instance comes from a factory that has validated the fields.
     */
    private CfxFlowcalAlarmRecord(String meterId, int timestamp, CfxAlarmCode cfxAlarmCode, CfxAlarmState cfxAlarmState, Float value, ByteBuffer byteBuffer) {
        super(meterId, timestamp, cfxAlarmCode, byteBuffer);
        this.cfxAlarmState = cfxAlarmState;
        this.value = value;
    }

}
