/*
 * Represents one variable-length text event in a CFX event log: an 11-byte little-endian header
 * followed by up to 63 ASCII message bytes. The value-based factory puts 99 in for a negative
 * table or item, encodes header and message, and passes the full text to the constructor, which
 * truncates it to 63 characters. The file-based factory reads and checks the header, then reads
 * the number of message bytes the header gives. Any mismatch there is logged and yields null. Size
 * and equality use the truncated message held by the instance.
 */
package com.valsaria.common.flowcal.cfx.event;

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

public class CfxStringEventRecord extends CfxEventRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxStringEventRecord.class.getName());

    private static final int TABLE_NUMBER = 99;
    private static final int ITEM_NUMBER = 99;
    private static final CfxEventType EVENT_TYPE = CfxEventType.STRING;
    /**
     * 4 timestamp + 2 table + 2 item + 1 data type + 2 message length = 11 bytes. The message
     * follows and is not counted here.
     */
    private static final int HEADER_SIZE = 11;
    private static final int MAX_EVENT_MSG_LENGTH = 63; // longer event messages are truncated to this size

    private String eventMessage;

    public static CfxStringEventRecord getInstance(String meterId, int timestamp, int eventTable, int eventItem, String eventMessage)
    {
        if ((meterId == null) || (eventMessage == null))
        {
            logger.error("Failed to create an instance of the {} class.", CfxStringEventRecord.class.getSimpleName());
            return null;
        }

        // A negative table or item number falls back to 99, the only value the file reader
        // accepts. A non-negative value other than 99 is encoded as given.
        if (eventTable < 0)
        {
            eventTable = TABLE_NUMBER;
        }
        if (eventItem < 0)
        {
            eventItem = ITEM_NUMBER;
        }

        // Allocates exactly the header plus the capped message length. For example, "Pump off" (8
        // characters) gives 11 + 8 = 19 bytes, and a 100-character message gives 11 + 63 = 74.
        ByteBuffer bb = ByteBuffer.allocate(getSize(eventMessage));
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventTable);
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) eventItem);
        bb.put(CfxEventType.STRING.getByteValue());
        // The length written is the character count capped at 63, and the bytes copied use that
        // same count. The bytes are ASCII, so characters outside ASCII are written as '?'; a
        // surrogate pair gives one '?', and the copy pads to the length with zeros.
        bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) getEventMessageLength(eventMessage));
        bb.put(Arrays.copyOf(eventMessage.getBytes(StandardCharsets.US_ASCII), getEventMessageLength(eventMessage)));
        bb.rewind();

        // The untruncated text is passed on, and the constructor applies the 63-character cap so
        // the stored message matches the bytes written.
        return new CfxStringEventRecord(meterId, timestamp, eventTable, eventItem, eventMessage, bb);
    }

    public static CfxStringEventRecord getInstance(String meterId, RandomAccessFile cfxRaf) throws IOException
    {
        /*
            CFX Event Record Format:
            =======================
            Timestamp              int            4 bytes
            Event Table            short          2 bytes
            Event Item             short          2 bytes
            Data Type              byte           1 byte
            String Length          short          2 bytes
            String                 byte[]         n bytes (MAX 63 bytes)
         */
        String errMsg = StringUtils.join("Failed to create an instance of the ", CfxStringEventRecord.class.getSimpleName(), " class.");
        byte[] headerBuf = new byte[HEADER_SIZE];

        // The header is read in one call from the current file position, which the caller must
        // have placed at the start of a string record. The message bytes are read right after it.
        cfxRaf.read(headerBuf);
        ByteBuffer bbHeader = ByteBuffer.wrap(headerBuf);
        int timestamp = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getInt();
        int evtTable = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getShort();
        // Each rejection returns null after the header has already been consumed, so the file
        // pointer is left past the header of the rejected record.
        if (evtTable != TABLE_NUMBER)
        {
            logger.error("{} Invalid Event Table: {}", errMsg, evtTable);
            return null;
        }
        int evtItem = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getShort();
        if (evtItem != ITEM_NUMBER)
        {
            logger.error("{} Invalid Event Item: {}", errMsg, evtItem);
            return null;
        }
        int dataTypeByte = bbHeader.get();
        CfxEventType dataType = CfxEventType.getInstance(dataTypeByte);
        if ((dataType == null) || (dataType != EVENT_TYPE))
        {
            logger.error("{} Invalid Data Type byte: {}", errMsg, dataTypeByte);
            return null;
        }

        // A length of zero, a negative length from a sign-extended short, or a length above 63 is
        // rejected, so an empty message is never accepted on read.
        int eventMessageLength = bbHeader.order(ByteOrder.LITTLE_ENDIAN).getShort();
        if ((eventMessageLength <= 0) || (eventMessageLength > MAX_EVENT_MSG_LENGTH))
        {
            logger.error("{} Invalid message length: {}.", errMsg, eventMessageLength);
            return null;
        }
        byte[] msgBuf = new byte[eventMessageLength];
        cfxRaf.read(msgBuf);
        // Decodes with the platform's default charset, unlike the US-ASCII encoding used when
        // writing.
        String eventMsg = new String(msgBuf);

        // Rebuilds the raw record as header then message, so the base class holds the same bytes
        // that were read.
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + eventMessageLength);
        bb.put(headerBuf);
        bb.put(msgBuf);
        bb.rewind();

        return new CfxStringEventRecord(meterId, timestamp, evtTable, evtItem, eventMsg, bb);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + super.hashCode();
        result = (prime * result) + ((eventMessage == null) ? 0 : eventMessage.hashCode());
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
        CfxStringEventRecord other = (CfxStringEventRecord) obj;
        return this.eventMessage.equals(other.eventMessage) && super.equals(other);
    }

    @Override
    public int getSize()
    {
        // Uses the stored message, which is already capped at 63 characters, so a 100-character
        // input reports 11 + 63 = 74.
        return HEADER_SIZE + getEventMessageLength();
    }

    public String getEventMessage()
    {
        return eventMessage;
    }

    private CfxStringEventRecord(String meterId, int timestamp, int eventTable, int eventItem, String eventMessage, ByteBuffer byteBuffer)
    {
        super(meterId, timestamp, eventTable, eventItem, byteBuffer);

        // A message of 63 characters or more is cut to exactly 63, and a shorter one is kept
        // whole.
        this.eventMessage = (eventMessage.length() < MAX_EVENT_MSG_LENGTH) ? eventMessage
                : eventMessage.substring(0, MAX_EVENT_MSG_LENGTH);
    }

    private int getEventMessageLength()
    {
        return (eventMessage.length() < MAX_EVENT_MSG_LENGTH) ? eventMessage.length() : MAX_EVENT_MSG_LENGTH;
    }

    private static int getEventMessageLength(String value)
    {
        return (value.length() < MAX_EVENT_MSG_LENGTH) ? value.length() : MAX_EVENT_MSG_LENGTH;
    }

    private static int getSize(String value)
    {
        int strLenth = (value.length() < MAX_EVENT_MSG_LENGTH) ? value.length() : MAX_EVENT_MSG_LENGTH;
        return HEADER_SIZE + strLenth;
    }
}
