package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.util.HexUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.mqtt.common.model.bed.RegisterDataType;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles binary MQTT messages from BED edge nodes. Lifecycle topics (BIRTH, DEATH, DCERT) update
 * node and field unit state, ECHO topics refresh liveness, and all other topics are parsed as
 * packed register data.
 */
public class BedPayloadHandler implements PayloadHandler {

    private static Logger logger = LoggerFactory.getLogger(BedPayloadHandler.class.getName());

    private final EngineSettingsAccessor accessor;
    private final EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> edgeNodesAccessor;
    private final boolean isBlockAutoRebirth;

    public BedPayloadHandler(EngineSettingsAccessor accessor, EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> edgeNodesAccessor, boolean isBlockAutoRebirth) {
        this.accessor = accessor;
        this.edgeNodesAccessor = edgeNodesAccessor;
        this.isBlockAutoRebirth = isBlockAutoRebirth;
    }

    /**
     * Entry point for every message on a subscribed topic. The first 4 payload bytes are read as a
     * big-endian unsigned sequence number, and the data fields follow them. Any exception thrown
     * while handling is logged with the payload in hex and is not passed to the caller.
     */
    public void handlePayload(
            String topic,
            String[] splitTopic,
            MqttMessage mqttMessage,
            MqttServerName mqttServerName,
            MqttClientId mqttClientId)
            throws Exception {
        byte[] binaryPayload = mqttMessage.getPayload();
        if (logger.isDebugEnabled()) {
            logger.debug("handlePayload topic: {}", new String(topic));
            logger.debug("handlePayload payload length: {}", binaryPayload.length);
            logger.debug("Payload ByteBuffer length: {}", binaryPayload.length);
            logger.debug("Payload: {}", HexUtils.bytesToHex(binaryPayload));
        }
        ByteBuffer bb = ByteBuffer.wrap(binaryPayload);

        // The sequence number is placed in the low 4 bytes of an 8-byte buffer so it converts to a
        // non-negative long. For example, bytes FF FF FF FE give 4294967294, not -2.
        byte[] tmpLongBuff = new byte[8];
        Long currentMesgSeqNum = null;
        // This read moves the shared buffer past the sequence number, so the RBE field loop starts
        // at the first field header. Payloads shorter than 4 bytes leave the sequence number null
        // and the buffer at position 0.
        if( binaryPayload.length >= 4 ) {                   //check for enough data
            Arrays.fill(tmpLongBuff, (byte) 0);             //clear the buffer
            bb.get(tmpLongBuff, 4, 4);                      //get last 4 bytes and leave the first 4 zeroed
            currentMesgSeqNum = HexUtils.bytesToLongBE(tmpLongBuff);
        }

        //  Decide what kind of topic we are receiving and handle appropriately
        try {
            // Index 2 of the topic holds the message kind. A substring match is used here, while
            // handleElecsysLifecycle compares exact strings and logs an error for anything else.
            if (splitTopic[2].contains("BIRTH") || splitTopic[2].contains("DEATH") || splitTopic[2].contains("DCERT"))
                handleElecsysLifecycle(topic, splitTopic, mqttMessage.getPayload(), currentMesgSeqNum, mqttServerName, mqttClientId);
            else
                handleElecsysRBE(topic, splitTopic, mqttMessage.getPayload(), bb, currentMesgSeqNum, mqttServerName, mqttClientId);
        } catch (Exception e) {
            logger.error("Failed to handle the message on {} with the payload {}", topic, HexUtils.bytesToHex(mqttMessage.getPayload()), e);
        }
    }

    /**
     * Processes ECHO and RBE data messages. The result is the edge node that was touched, a new
     * unregistered node passed through sendAutoUpdateCmd, or null when the topic is not usable.
     * RBE topics must have exactly 5 parts: index 1 is the group, index 2 the edge node, and
     * indexes 3 and 4 together name the field unit.
     */
    private BedEdgeNode handleElecsysRBE(
            String topic,
            String[] splitTopic,
            byte[] binaryPayload,
            ByteBuffer byteBuffer,
            long currentMesgSeqNum,
            MqttServerName mqttServerName,
            MqttClientId mqttClientId) {
        String groupId = splitTopic[1];
        //  Check for ECHO - make sure it came from a known gateway/group
        if (splitTopic[2].contains("ECHO")) {
            // For ECHO the edge node id is at index 3, not index 2 as for data topics.
            String edgeNodeId = splitTopic[3];
            String edgeNodeKey = groupId + "_" + edgeNodeId;
            BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(edgeNodeKey);
            if (edgeNode != null) {
                //  Update mqtt diagnostics message topic
                edgeNode.setMessageSequenceNumber(currentMesgSeqNum);
                edgeNode.incTotalBytesRecvd(binaryPayload.length);
                updateMqttDiagnosticsMessage(groupId, edgeNodeId, topic, splitTopic, binaryPayload);
                // The last-echo time is stamped only when the node uses echo.
                if (edgeNode.getUseEcho()) {
                    edgeNode.setLastEchoMesgRecvd(System.currentTimeMillis());
                }
                return edgeNode;
            } else {
                logger.debug("Invalid ECHO - skipping");
                return null;
            }
        }

        // Every data topic past this point must have 5 parts, since indexes 3 and 4 are read
        // below.
        if (splitTopic.length != 5) {
            logger.error("This should be an RBE data message but incorrect topic namespace being used: {}", topic);
            return null;
        }
        String edgeNodeId = splitTopic[2];
        String edgeNodeKey = groupId + "_" + edgeNodeId;

        //  Update mqtt diagnostics message topic
        updateMqttDiagnosticsMessage(groupId, edgeNodeId, topic, splitTopic, binaryPayload);

        //  Get the Edge/Gateway, field unit and corresponding IDs
        BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(edgeNodeKey);
        if (edgeNode != null) {
            // Data from an offline node is not parsed. The client id is stored so the sys02
            // command built in sendAutoUpdateCmd has a client to go out on.
            if (!edgeNode.isOnline()) {
                logger.info("Requesting auto-update from offline gateway {}", edgeNodeKey);

                //  Just save Mqtt Client Id to the map so that we can send out sys0002 cmd
                edgeNode.setAssociatedHostAppMqttClientId(mqttClientId);
                edgeNode.incNumDataMessages();
                return sendAutoUpdateCmd(edgeNode);
            } else {
                //  We are Online. Move on with the processing
                logger.info("Not requesting auto-update from {}", edgeNodeKey);

                // The field unit key joins the last two topic parts with "/". The same key form is
                // used for field unit BIRTH and DEATH, taken from indexes 4 and 5 there.
                String fieldUnitId = splitTopic[3] + "/" + splitTopic[4];
                FieldUnitDevice fieldUnit = edgeNode.getDevice(fieldUnitId);
                if (fieldUnit == null) {
                    //  Add the field unit to the map
                    logger.debug("Adding {} to data structure", fieldUnitId);

                    //  Create a new Payload Handler for our data processor
                    PayloadHandler handler = new BedPayloadHandler(accessor, edgeNodesAccessor, isBlockAutoRebirth);

                    //  Create the new Field Unit Device
                    fieldUnit = new FieldUnitDevice(fieldUnitId, edgeNode, handler, accessor);
                    // A field unit is added the first time it sends data, so the register updates
                    // below have a device to go to.
                    edgeNode.addDevice(fieldUnitId, fieldUnit);
                }

                //  Finally - check for a sequence number issue
                long storedSeqNum = edgeNode.getMessageSequenceNumber();
                long lastSeqNum = storedSeqNum;
                // Data is accepted only when the sequence number is exactly one more than the
                // stored value. For example, stored 41 accepts 42. A repeat of 41 or a jump to 44
                // marks the node offline with cause SEQ_NUM and drops the rest of the payload.
                if ((currentMesgSeqNum - lastSeqNum) != 1) {
                    logger.error("{} Message Sequence number ERROR: {} :: lastSeqNum={} for currentMesgSeqNum={}", edgeNodeId, lastSeqNum, currentMesgSeqNum, topic);
                    edgeNode.setOnline(false);
                    edgeNode.setCause(AbstractEdgeNodeContainer.Cause.SEQ_NUM);
                    //  Do not wait for a LWT from Director, change the onLine value
                    //  So that we can issue a sys0002 cmd on the correct namespace
                    sendAutoUpdateCmd(edgeNode);
                    // The stored sequence number is not advanced here, so the node stays out of
                    // step until a BIRTH or ECHO resets it.
                    return edgeNode;
                }

                //  Increment the messages sequence numbers
                edgeNode.setMessageSequenceNumber(currentMesgSeqNum);
                // Data messages count topic plus payload bytes. ECHO counts only the payload.
                edgeNode.incTotalBytesRecvd(topic.length() + binaryPayload.length);
                edgeNode.incNumDataMessages();

                //  ..and the specific field unit metrics
                fieldUnit.incDataMessageCount();
                fieldUnit.setSizeOfLastDataMessage(binaryPayload.length);

                //  Process data messages and update field unit
                Date now = new Date();

                // Each field header is 32 bits. Bits 0-6 hold the count, bits 7-11 the type, and
                // bits 12-31 the starting address.
                long cntTypAddr;                  //used for bit math on 8byte field values
                final byte[] tmpLongBuff = new byte[8];   //buffer for long math
                boolean sendAutoUpdateCommand = false;

                // Fields are read until fewer than 4 bytes remain. A field whose values run past
                // the end of the buffer makes the get calls throw. handlePayload catches that, but
                // updates already made from this message are kept.
                while (byteBuffer.remaining() >= 4) {
                    //each field starts with a 4 byte header holding count, type and address
                    //   read into the low 4 bytes of an 8 byte buffer for the 64bit conversion routine
                    Arrays.fill(tmpLongBuff, (byte) 0);             //clear the buffer
                    byteBuffer.get(tmpLongBuff, 4, 4);              //put 4 bytes at the 4th byte
                    cntTypAddr = HexUtils.bytesToLongBE(tmpLongBuff);

                    // Worked example: header 0x00100483 gives count = 0x483 & 0x7F = 3, type =
                    // (0x483 >> 7) & 0x1F = 9 (UINT32), and address = 0x00100483 >> 12 = 0x100 =
                    // 256. The masks discard the bits that rotation wraps into the high half,
                    // because the upper 32 bits of the value are zero.
                    int count = (int) cntTypAddr & 0x7F;
                    int type = (int) Long.rotateRight(cntTypAddr, 7) & 0x1F;
                    int address = (int) Long.rotateRight(cntTypAddr, 12) & 0xFFFFF;

                    //break this thing down by tag type
                    switch (type) {
                        // Booleans are packed 8 to a byte, least significant bit first. A new byte
                        // is read at every multiple of 8, so 10 booleans take 2 bytes and the top
                        // 6 bits of the second byte are ignored.
                        case 1:   //READ BOOLEAN
                        {
                            logger.trace("For edgeNodeID={}, fieldUnitId={}: {} BOOLEANs starting @ {}", edgeNode.getId(), fieldUnit.getId(), count, address);
                            byte bitPack = 0;
                            int bitMask = 1;
                            for (int index = 0; index < count; index++) {
                                //to get at bits we need to read bytes and apply mask
                                if (index % 8 == 0) {
                                    bitPack = byteBuffer.get();
                                    bitMask = 0x01;
                                    if (logger.isDebugEnabled()) {
                                        String stringBitPack = String.format("%8s", Integer.toBinaryString(bitPack & 0xFF)).replace(' ', '0');
                                        logger.debug("For edgeNodeID={}, fieldUnitId={}: read booleans: '{}' - in binary: {}", edgeNode.getId(), fieldUnit.getId(), bitPack, stringBitPack);
                                    }
                                }
                                String bitValue = "0";
                                if ((bitPack & bitMask) != 0)
                                    bitValue = "1";

                                logger.trace("For edgeNodeID={}, fieldUnitId={}: setting address '{}' to BOOLEAN value of: {}", edgeNode.getId(), fieldUnit.getId(), address, bitValue);
                                try {
                                    // Each boolean goes to its own address, counting up from the
                                    // header address one per bit.
                                    fieldUnit.updateRegisterValues(address, bitValue, RegisterDataType.BOOLEAN, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a BOOLEAN value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    // An unknown register does not stop parsing. Decoding
                                    // continues so the buffer stays aligned with the following
                                    // fields, and one sys02 is sent after the whole payload is
                                    // handled.
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                    // After eight shifts the mask is 0x100, but it is reset to
                                    // 0x01 when the next byte is read, so it never tests past bit
                                    // 7.
                                    bitMask = bitMask << 1;

                                }
                            }
                            break;
                        }
                        // This trace call sits between the case label and the block, so it runs
                        // before the block. Every case from here on has the same layout.
                        case 3:   // UINT8
                            logger.trace("{} UINT8s starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                // Each UINT8 is one byte, read as 0 to 255.
                                int uint8val = Byte.toUnsignedInt(byteBuffer.get());
                                try {
                                    fieldUnit.updateRegisterValues(address, Integer.toString(uint8val), RegisterDataType.UINT8, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a UINT8 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {

                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                            break;
                        }
                        case 4:   //READ SINT16
                            logger.trace("{} SINT16 starting @ {}", count, address);
                        {
                            // Each SINT16 is 2 big-endian bytes, read as a signed short. For
                            // example, FF FE gives -2.
                            byte[] shortBuff = new byte[2];

                            ByteBuffer buffer = ByteBuffer.allocate(2);
                            Arrays.fill(shortBuff, (byte) 0);             //clear the buffer
                            for (int index = 0; index < count; index++) {
                                byteBuffer.get(shortBuff, 0, 2);              //get the short
                                buffer.put(shortBuff);                        //put the short into ByteBuffer
                                buffer.flip();                                //getting ready to read from BB
                                short shortVal = buffer.getShort();
                                // The rewind makes the 2-byte buffer ready for the next put.
                                buffer.rewind();                                          //reset ByteBuffer
                                try {
                                    fieldUnit.updateRegisterValues(address, Short.toString(shortVal), RegisterDataType.SINT16, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a SINT16 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 5:   //READ UINT16
                            logger.trace("{} UINT16 starting @ {}", count, address);
                        {
                            // The UINT16 bytes go into indexes 2 and 3 of a 4-byte array. Indexes
                            // 0 and 1 stay zero, so FF FE reads as 65534 rather than -2.
                            byte[] intBuff = new byte[4];
                            ByteBuffer buffer = ByteBuffer.allocate(4);
                            Arrays.fill(intBuff, (byte) 0);             //clear the buffer
                            for (int index = 0; index < count; index++) {
                                //the uint16 goes into the low 2 bytes of an int so it stays unsigned

                                byteBuffer.get(intBuff, 2, 2);                   //get the int (really uint16)
                                // The whole 4-byte array is written on each pass, including the
                                // two leading zeros.
                                buffer.put(intBuff);                            //put the byte into ByteBuffer as a int
                                buffer.flip();                                  //getting ready to read from BB
                                int intVal = buffer.getInt();
                                buffer.rewind();                                             //reset ByteBuffer
                                try {
                                    fieldUnit.updateRegisterValues(address, Integer.toString(intVal), RegisterDataType.UINT16, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a UINT16 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 8:  // SINT32
                            logger.trace("{} SINT32 starting @ {}", count, address);
                        {
                            Integer intVal;
                            for (int index = 0; index < count; ++index) {
                                // Each SINT32 is 4 big-endian signed bytes.
                                intVal = byteBuffer.getInt();
                                try {
                                    fieldUnit.updateRegisterValues(address, Integer.toString(intVal), RegisterDataType.SINT32, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a SINT32 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 9:  // UINT32
                            logger.trace("{} UINT32 starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                Arrays.fill(tmpLongBuff, (byte) 0);             //clear the buffer
                                // Each UINT32 uses the same zero-padded long conversion as the
                                // sequence number, so FF FF FF FF gives 4294967295.
                                byteBuffer.get(tmpLongBuff, 4, 4);               //get last 4 bytes and leave the first 4 zeroed
                                String value = Long.toString(HexUtils.bytesToLongBE(tmpLongBuff));  //get the unsigned 32 bit value as a long

                                try {
                                    fieldUnit.updateRegisterValues(address, value, RegisterDataType.UINT32, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a UINT32 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 10:    //READ REAL32
                            logger.trace("{} REAL32 starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                // REAL32 is a 4-byte big-endian IEEE 754 float. REAL64, below, is
                                // an 8-byte double.
                                float floatVal = byteBuffer.getFloat();
                                try {
                                    fieldUnit.updateRegisterValues(address, Float.toString(floatVal), RegisterDataType.REAL32, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a REAL32 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 11:   //READ STRING32
                            logger.trace("{} STRING32 starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                // STRING32 values are fixed 32-byte slots decoded with the
                                // platform default charset. Trim removes padding and control
                                // characters at both ends, including NUL bytes. STRING256, below,
                                // follows the same rule with 256-byte slots.
                                byte[] string32binary = new byte[32];
                                byteBuffer.get(string32binary, 0, 32);
                                String string32 = new String(string32binary);
                                string32 = string32.trim();
                                try {
                                    fieldUnit.updateRegisterValues(address, string32, RegisterDataType.STRING32, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a STRING32 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 12:   //READ STRING256
                            logger.trace("{} STRING256 starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                byte[] string256binary = new byte[256];
                                byteBuffer.get(string256binary, 0, 256);
                                String string256 = new String(string256binary);
                                string256 = string256.trim();
                                try {
                                    fieldUnit.updateRegisterValues(address, string256, RegisterDataType.STRING256, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a STRING256 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 15:   //READ REAL64
                            logger.trace("{} REAL64 starting @ {}", count, address);

                        {
                            for (int index = 0; index < count; index++) {
                                double doubleVal = byteBuffer.getDouble();

                                try {
                                    fieldUnit.updateRegisterValues(address, Double.toString(doubleVal), RegisterDataType.REAL64, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a REAL64 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        // Types 16 and 17 are both read as a signed 64-bit long. A UINT64 with the
                        // top bit set is therefore passed on as a negative decimal string.
                        case 16:
                            logger.trace("{} S/U SINT64 starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                Arrays.fill(tmpLongBuff, (byte) 0);             //clear the buffer
                                byteBuffer.get(tmpLongBuff, 0, 8);               //get all 8 bytes
                                String value = Long.toString(HexUtils.bytesToLongBE(tmpLongBuff));  //get the 64 bit long value
                                try {
                                    fieldUnit.updateRegisterValues(address, value, RegisterDataType.SINT64, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a SINT64 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {

                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;
                                }
                            }
                        }
                        break;
                        case 17:    // UINT64
                            logger.trace("{} S/U UINT64 starting @ {}", count, address);
                        {
                            for (int index = 0; index < count; index++) {
                                Arrays.fill(tmpLongBuff, (byte) 0);             //clear the buffer
                                byteBuffer.get(tmpLongBuff, 0, 8);               //get all 8 bytes
                                String value = Long.toString(HexUtils.bytesToLongBE(tmpLongBuff));  //get the 64 bit long value
                                try {
                                    fieldUnit.updateRegisterValues(address, value, RegisterDataType.UINT64, QualityCode.Good, now);
                                } catch (UnknownMetricException e) {
                                    /*
                                        If auto-update is enabled in Director and we added a new device after the
                                        gateway came online, we might not have an accurate definition map for the device.
                                        We should send out a sys0002 cmd at the end of processing this day
                                     */
                                    logger.debug("Got UnknownMetricException while updating a UINT64 value (edgeNodeId={}, fieldUnitId={}, address={})", edgeNode.getId(), fieldUnit.getId(), address);
                                    sendAutoUpdateCommand = true;
                                } finally {
                                    //  Always remove from our zero-value list
                                    fieldUnit.removeKnownZeroValueTag(address);

                                    //  Increment next address
                                    address++;

                                }
                            }
                        }
                        break;
                        // An unknown type consumes no value bytes. The next 4 bytes are read as a
                        // new header.
                        default:
                            logger.warn("Unknown data type: {}", type);
                            break;
                    }
                }

                //  Send auto-update command
                if (sendAutoUpdateCommand) {
                    // At most one sys02 is sent per message, however many registers were unknown.
                    sendAutoUpdateCmd(edgeNode);
                }
            }

            // Data from a node that is already online is processed. The node is returned whether
            // its data was applied or it was sent back offline.
            return edgeNode;

        } else {
            //  The edge node is undefined
            logger.info("Sending auto-update command to {}", edgeNodeKey);

            // An unknown node is built only to send sys02. It is not added to the accessor, so it
            // is registered only when its BIRTH arrives.
            return sendAutoUpdateCmd(
                    new BedEdgeNode(
                            edgeNodeId, groupId, mqttServerName, mqttClientId, accessor)
            );
        }
    }

    /**
     * Sends sys02 (payload 0x00 0x02) on "sys/<edge node id>/UPDATE" through the node's stored
     * server and client. Nothing is sent when auto-rebirth is blocked, or when the last send was
     * less than 10000 ms ago. Returns the node it was given in every case.
     */
    private BedEdgeNode sendAutoUpdateCmd(BedEdgeNode edgeNode) {
        if (isBlockAutoRebirth) {
            logger.debug("Not sending auto sys02 because blockAutoRebirth is set");
            return edgeNode;
        }

        logger.debug("{}_{} is new previously OFFLINE. Sending a sys 0x0002 Command on Client", edgeNode.getGroupId(), edgeNode.getId());

        //  sys 2 on the previously OFFLINE node
        //  Check timer for recent sys02 - don't issue unless its been at least 10 seconds
        if ((System.currentTimeMillis() - edgeNode.getCmdSentTimestamp()) < 10000L) {
            logger.debug("sys02 command already outstanding. Waiting at least 10 sec before issueing another");
            return edgeNode;
        }

        //  We are changing the Online value here so that we do not continually send the sys command
        edgeNode.setOnline(false);
        // All causes are cleared, so a SEQ_NUM cause set just before this call does not survive a
        // send. It does survive when the send is blocked or throttled.
        edgeNode.clearAllCause();

        byte[] sys02cmd = new byte[]{(byte) 0x00, (byte) 0x02};
        String sysCmdTopic = "sys/" + edgeNode.getId() + "/UPDATE";
        // The timestamp is set before queueing, so the throttle applies even if queueing throws.
        edgeNode.setCmdSentTimestamp(System.currentTimeMillis());
        logger.debug("Sending sys02 command on topic: {}", sysCmdTopic);
        accessor.addMqttCmd(
                new MqttCmd(
                        sysCmdTopic,
                        edgeNode.getMqttServerName(),
                        edgeNode.getAssociatedHostAppMqttClientId(),
                        sys02cmd));
        // Transmit bytes count the topic plus the 2 command bytes.
        edgeNode.incTotalBytesXmit(sysCmdTopic.length() + 2);

        return edgeNode;
    }

    /**
     * BIRTH, DEATH and DCERT topics have 4 parts for an edge node and 6 parts for a field unit.
     * The group is at index 1 and the edge node at index 3. A field unit is named by indexes 4 and
     * 5 joined with "/".
     */
    private void handleElecsysLifecycle(String topic,
                                        String[] splitTopic,
                                        byte[] binaryPayload,
                                        Long currentMesgSeqNum,
                                        MqttServerName mqttServerName,
                                        MqttClientId mqttClientId) {
        if (splitTopic[2].equals("BIRTH")) {
            String groupId = splitTopic[1];
            String edgeNodeId = splitTopic[3];
            String edgeNodeKey = groupId + "_" + edgeNodeId;

            //  Update mqtt diagnostics messages topic
            updateMqttDiagnosticsMessage(groupId, edgeNodeId, topic, splitTopic, binaryPayload);

            //  Get the Edge/Gateway and field unit
            logger.trace("Processing BIRTH message from {} with Seq# {}", edgeNodeId, currentMesgSeqNum);
            BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(edgeNodeKey);
            if (edgeNode != null) {
                // A BIRTH refreshes the server and client used for outgoing commands, so sys02
                // goes out over the connection the node last announced on.
                edgeNode.setMqttServerName(mqttServerName);
                edgeNode.setAssociatedHostAppMqttClientId(mqttClientId);
            } else {
                edgeNode = new BedEdgeNode(edgeNodeId, groupId, mqttServerName, mqttClientId, accessor);
                edgeNodesAccessor.addEdgeNode(edgeNodeKey, edgeNode);
            }
            // A BIRTH sets the sequence baseline, so the first data message after it must carry
            // this value plus one.
            edgeNode.setMessageSequenceNumber(currentMesgSeqNum);
            edgeNode.incTotalBytesRecvd(topic.length() + binaryPayload.length);

            if (splitTopic.length == 4) {
                logger.debug("Edge Node BIRTH, {}", edgeNodeId);
                edgeNode.incBirthMessageCount();
                edgeNode.setOnline(true);
                edgeNode.clearAllCause();
                // The echo timer restarts at BIRTH, so the gap since any earlier echo does not
                // count against the new session.
                edgeNode.setLastEchoMesgRecvd(System.currentTimeMillis());

                //  Capture the zero value tags and save them
                for (FieldUnitDevice fieldUnitDevice : edgeNode.getAllDevices().values()) {
                    // On edge node BIRTH, every register a field unit currently knows becomes a
                    // zero candidate. Each candidate leaves the set when it next reports data.
                    // Candidates still present at the field unit's BIRTH are written as "0".
                    fieldUnitDevice.setKnownZeroValueTags(fieldUnitDevice.getAllKnownTagValues());
                    fieldUnitDevice.setKnownZeroValueDate(new Date());
                }
            } else if (splitTopic.length == 6) {
                String fieldUnitName = splitTopic[4] + "/" + splitTopic[5];
                // A field unit BIRTH is ignored until its edge node is online. The sys02 asks the
                // node to announce again.
                if (edgeNode == null || !edgeNode.isOnline()) {
                    logger.warn("Edge Node {} is offline but we got a field unit birth from device {}", edgeNodeId, fieldUnitName);
                    sendAutoUpdateCmd(edgeNode);
                    return;
                }

                //  Now process the device
                FieldUnitDevice fieldUnit = edgeNode.getDevice(fieldUnitName);
                if (fieldUnit != null) {
                    //  Check to see if we have any 'sticking' tag values
                    Map<Integer, RegisterDataType> knownZeroValueTags = fieldUnit.getKnownZeroValueTags();

                    if (knownZeroValueTags != null && !knownZeroValueTags.isEmpty()) {
                        Date zeroDate = fieldUnit.getKnownZeroValueDate();
                        for (Map.Entry<Integer, RegisterDataType> entry: knownZeroValueTags.entrySet())
                        {
                            logger.trace("Setting zero based value for {} of type {}", entry.getKey(), entry.getValue());
                            try {
                                // Zero values are stamped with the date captured at edge node
                                // BIRTH, not with the time of this message.
                                fieldUnit.updateRegisterValues(entry.getKey(), "0", entry.getValue(), QualityCode.Good, zeroDate);
                            } catch (UnknownMetricException e) {
                                // We shouldn't throw this because we are matching the keys to the fieldUnit's set of tags
                                logger.error("Failed to update register values", e);
                            }
                        }
                    }

                    fieldUnit.incBirthMessageCount();
                    fieldUnit.setOnline(true);
                    fieldUnit.setSizeOfLastDataMessage(binaryPayload.length);
                } else {
                    // Unknown field units are not created on BIRTH. They are added on their first
                    // data message or DEATH.
                    logger.debug("Received BIRTH from undefined field unit {}, waiting for RBE data message", fieldUnitName);
                }
            } else {
                logger.error("Incorrect Version of Topic Namespace being used for Edge Node {}", edgeNodeKey);
                return;
            }

            // The node is stored again under its key for both 4-part and 6-part BIRTH topics.
            // Wrong topic lengths return before this.
            edgeNodesAccessor.addEdgeNode(edgeNodeKey, edgeNode);

        } else if (splitTopic[2].equals("DEATH") || splitTopic[2].equals("DCERT")) {
            String groupId = splitTopic[1];
            String edgeNodeId = splitTopic[3];
            String edgeNodeKey = groupId + "_" + edgeNodeId;

            //  Check to make sure the BED Edge Node wasn't just deleted (we'll get a LW&T if it was)
            TagPath edgeNodeTagPath = TagPathParser.parseSafe("MQTT Engine",
                    StringUtils.join(new String[]{"Edge Nodes", "/", groupId, "/", edgeNodeId}));
            if (!TagUtils.tagExists(accessor.getGatewayContext(), "MQTT Engine", edgeNodeTagPath)) {
                logger.warn("Recieved a DEATH from a BED Edge Node that has been deleted in MQTT Engine");
                BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(edgeNodeKey);
                if (edgeNode != null) {
                    edgeNodesAccessor.removeEdgeNode(edgeNodeKey);
                }
                return;
            }

            //  Update mqtt diagnostics message topic
            updateMqttDiagnosticsMessage(groupId, edgeNodeId, topic, splitTopic, binaryPayload);

            //  Get the Edge/Gateway and field unit
            BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(edgeNodeKey);
            if (edgeNode == null) {
                logger.warn("Received a DEATH message from {} that was not registered, ignoring", edgeNodeKey);
                return;
            }
            if (splitTopic.length == 4) {
                //  Director just went offline
                logger.debug("Processing Director DEATH message for {}", edgeNodeKey);
                edgeNode.incDeathMessageCount();
                // An edge node DEATH records cause LWT. Its sequence number is left unchanged.
                edgeNode.setOnline(false);
                edgeNode.setCause(AbstractEdgeNodeContainer.Cause.LWT);
            } else if (splitTopic.length == 6) {
                // The sequence number may be null for a short payload, so it is checked before
                // use.
                if (currentMesgSeqNum != null)
                    edgeNode.setMessageSequenceNumber(currentMesgSeqNum);

                groupId = splitTopic[1];
                String fieldUnitName = splitTopic[4] + "/" + splitTopic[5];
                logger.debug("Processing DEATH message for Field Unit {}", fieldUnitName);
                FieldUnitDevice fieldUnit = edgeNode.getDevice(fieldUnitName);
                if (fieldUnit != null) {
                    fieldUnit.incDeathMessageCount();
                    fieldUnit.setOnline(false);
                } else {
                    // A DEATH from an unknown field unit creates it already offline, so it appears
                    // in the device map with its death counted.
                    logger.debug("Adding Field Unit {} to data structure", fieldUnitName);

                    //  Create a new Payload Handler for our data processor
                    PayloadHandler handler = new BedPayloadHandler(accessor, edgeNodesAccessor, isBlockAutoRebirth);

                    //  Create the new Field Unit Device
                    fieldUnit = new FieldUnitDevice(fieldUnitName, edgeNode, handler, accessor);

                    //  Add the field unit to the edge node device map
                    edgeNode.addDevice(fieldUnitName, fieldUnit);

                    fieldUnit.incDeathMessageCount();
                    fieldUnit.setOnline(false);
                    fieldUnit.setSizeOfLastDataMessage(binaryPayload.length);
                }
            } else {
                logger.error("Incorrect Namespace version or MQTT LW&T Topic");
                return;
            }

            // As for BIRTH, the node is stored again only after a valid 4-part or 6-part topic.
            edgeNodesAccessor.addEdgeNode(edgeNodeKey, edgeNode);
        } else {
            // Malformed message, should be a BIRTH or DEATH
            logger.error("Expecting BIRTH/DEATH message but topic was neither");
        }

    }

    /**
     * Publishes "topic:hex:size" to the message diagnostics tag, but only for the node selected
     * for diagnostics. The hex is cut to 96 characters (48 payload bytes) plus "...". The size is
     * the full topic length plus payload length.
     */
    private void updateMqttDiagnosticsMessage(String groupId, String gatewayId, String topic, String[] splitTopic, byte[] payload) {
        //  Update mqtt diagnostics message topic
        groupId = splitTopic[1];
        // The selected node is matched as "<group>/<edge node>", which differs from the
        // "<group>_<edge node>" key used in the edge node accessor.
        String edgeNodeId = groupId + "/" + gatewayId;
        logger.trace("Comparing this edge node ({}) to selected node ID: {}", edgeNodeId, accessor.getSelectedDiagnosticsNode());

        if (edgeNodeId.equals(accessor.getSelectedDiagnosticsNode())) {
            StringBuilder sb = new StringBuilder();
            sb.append(topic).append(":");
            String hexPayload = HexUtils.bytesToHex(payload);
            if (hexPayload.length() > 96)
                hexPayload = hexPayload.substring(0, 96) + "...";
            sb.append(hexPayload).append(":").append(Integer.toString(payload.length + topic.length()));
            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(),
                    EngineSettings.getInstance().getManagedTagProvider(),
                    EngineSettings.getInstance().getManagedTagProviderName(),
                    "Message Diagnostics/Message",
                    DataType.String,
                    sb.toString());
        }
    }
}
