/*
 * Builds and parses the string alarm record of a CFX alarm file. The record is a 4-byte
 * little-endian timestamp, a 2-byte alarm code and a 2-byte message length, followed by the
 * message bytes. One factory encodes a record from values. The other reads one record from the
 * current position of an open file, checking that its code is NINETY_NINE and its length falls in
 * 1..63. Both pass the decoded fields and the encoded bytes, rewound to position 0, to the private
 * constructor and the CfxAlarmRecord superclass.
 */
package com.valsaria.common.flowcal.cfx.alarm;

import com.valsaria.common.util.StringUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CfxStringAlarmRecord represents the string alarm records in CFX alarm files.<br>
 * This class is immutable.
 */
public class CfxStringAlarmRecord extends CfxAlarmRecord implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxStringAlarmRecord.class.getName());
    
    private static final CfxAlarmCode ALARM_CODE = CfxAlarmCode.NINETY_NINE;
    private static final int HEADER_SIZE = 8;
    /**
     * Upper bound on message characters: a 100-character message is stored and written as its
     * first 63, giving a 71-byte record.
     */
    private static final int MAX_ALARM_MSG_LENGTH = 63;
    
    private String alarmMessage;
    
    /**
     * Logs and returns null when meterId or alarmCode is null. The alarmMessage is read for its
     * length before anything else, so it has to be present.
     */
    public static CfxStringAlarmRecord getInstance(String meterId, int timestamp, CfxAlarmCode alarmCode, String alarmMessage) {
        if ((meterId == null) || (alarmCode == null)) {
            logger.error("Failed to create an instance of the {} class. MeterId={}, alarmCode={}", 
                    CfxFlowcalAlarmRecord.class.getSimpleName(), meterId, alarmCode);
            return null;
        }
        
        // Capacity is 8 plus the capped message length, so "Low flow" gives 16 bytes and the puts
        // below fill the buffer exactly.
        ByteBuffer bb = ByteBuffer.allocate(getSize(alarmMessage));
        
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) alarmCode.getValue());
        // The length field stores the capped character count, which matches the number of message
        // bytes put next.
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) getAlarmMessageLength(alarmMessage));
        // Length is counted in characters and the bytes are ASCII, so characters outside ASCII are
        // written as '?'; a surrogate pair gives one '?', and the copy pads to the length with zeros.
        bb.put(Arrays.copyOf(alarmMessage.getBytes(StandardCharsets.US_ASCII), getAlarmMessageLength(alarmMessage)));
        // Rewinding leaves position 0 so whoever reads the buffer sees the record from its first
        // byte.
        bb.rewind();
        
        return new CfxStringAlarmRecord(meterId, timestamp, alarmCode, alarmMessage, bb);
    }
    
    /**
     * Reads exactly 8 plus the message length in bytes, leaving the file pointer at the following
     * record. When the code or length is rejected, the 8 header bytes have already been consumed.
     */
    public static CfxStringAlarmRecord getInstance(String meterId, RandomAccessFile cfxRaf) throws IOException {
        String errMsg = StringUtils.join(new String[]{"Failed to create an instance of the ",
                CfxAlarmRecord.class.getSimpleName(), " class."});
        
        byte[] headerBuf = new byte[HEADER_SIZE];
        cfxRaf.read(headerBuf);
        ByteBuffer bbHeader = ByteBuffer.wrap(headerBuf);

        int timestamp = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getInt();
        int alCode = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getShort();
        CfxAlarmCode alarmCode = CfxAlarmCode.getInstance(alCode);
        
        if ((alarmCode == null) || (alarmCode != ALARM_CODE)) {
            logger.error("{} Invalid alarm code: {}", errMsg, alCode);
            return null;
        }
        
        // The length is read as a signed short, so a stored value of 0x8000 or above comes back
        // negative. It fails the check below along with 0 and anything over 63.
        int alarmMessageLength = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getShort();
        if ((alarmMessageLength <= 0) || (alarmMessageLength > MAX_ALARM_MSG_LENGTH)) {
            logger.error("{} Invalid message length: {}.", errMsg, alarmMessageLength);
            return null;            
        }
        byte[] msgBuf = new byte[alarmMessageLength];
        cfxRaf.read(msgBuf);
        // The message bytes are decoded with the platform default charset.
        String alarmMsg = new String(msgBuf);
        
        // Rebuilds the raw record from the header and message bytes exactly as read, so the buffer
        // keeps the file's byte layout.
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + alarmMessageLength);
        bb.put(headerBuf);
        bb.put(msgBuf);
        bb.rewind();
        
        return new CfxStringAlarmRecord(meterId, timestamp, alarmCode, alarmMsg, bb);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        // Hashing combines the message with the superclass hash, matching equals, which also needs
        // both to agree.
        result = prime * result + ((alarmMessage == null) ? 0 : alarmMessage.hashCode());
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
        CfxStringAlarmRecord other = (CfxStringAlarmRecord) obj;
        return (alarmMessage.equals(other.alarmMessage) && super.equals(other));
    }

    @Override
    public int getSize() {
        return HEADER_SIZE + getAlarmMessageLength();
    }

    private CfxStringAlarmRecord(String meterId, int timestamp, CfxAlarmCode alarmCode, 
            String alarmMessage, ByteBuffer byteBuffer) {
        
        super(meterId, timestamp, alarmCode, byteBuffer);
        
        // Applies the same 63-character cap as the length field, so the stored message agrees with
        // getSize and the encoded bytes.
        this.alarmMessage = alarmMessage.length() < MAX_ALARM_MSG_LENGTH 
                ? alarmMessage 
                : alarmMessage.substring(0, MAX_ALARM_MSG_LENGTH); 
    }

    private int getAlarmMessageLength() {
        return alarmMessage.length() < MAX_ALARM_MSG_LENGTH 
                ? alarmMessage.length() 
                : MAX_ALARM_MSG_LENGTH;
    }

    private static int getAlarmMessageLength(String alarmMessage) {
        return alarmMessage.length() < MAX_ALARM_MSG_LENGTH 
                ? alarmMessage.length() 
                : MAX_ALARM_MSG_LENGTH;
    }

    private static int getSize(String alarmMessage) {
        int strLenth = alarmMessage.length() < MAX_ALARM_MSG_LENGTH 
                ? alarmMessage.length() 
                : MAX_ALARM_MSG_LENGTH;
        return HEADER_SIZE + strLenth;
    }    
}
