/*
 * Decodes a binary tag-definition message for one field unit device and registers a tag for each
 * name it lists. handlePayload finds or creates the edge node from topic levels 1 and 2 and the
 * device from levels 3 and 4. It then walks the payload as a series of blocks, each a packed
 * header word followed by null-terminated tag names. A gzipped body is inflated first and parsing
 * restarts at offset zero. The device is added to the edge node only after every block has been
 * read.
 */
package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.bed.util.BedUtils;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BedTagsPayloadHandler implements PayloadHandler {

    private static Logger logger = LoggerFactory.getLogger(BedTagsPayloadHandler.class.getName());
    
    private final EngineSettingsAccessor accessor;
    private final EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> edgeNodesAccessor;
    /**
     * Not used by the parsing itself; it is handed to each BedPayloadHandler created for a new
     * device.
     */
    private final boolean isBlockAutoRebirth;

    public BedTagsPayloadHandler(EngineSettingsAccessor accessor, 
                                 EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> edgeNodesAccessor,
                                 boolean isBlockAutoRebirth) {
        this.accessor = accessor;
        this.edgeNodesAccessor = edgeNodesAccessor;
        this.isBlockAutoRebirth = isBlockAutoRebirth;
    }
    
    public void handlePayload(String topic, String[] splitTopic, MqttMessage mqttMessage, 
                              MqttServerName mqttServerName, MqttClientId mqttClientId) throws Exception {
        
        logger.trace("Handling payload on topic {}", topic);
        String groupId = splitTopic[1];
        String edgeNodeId  = splitTopic[2];
        // Edge nodes are keyed by group and node joined with an underscore, e.g. group "G1" and
        // node "N7" give "G1_N7".
        String edgeNodeKey = groupId + "_" + edgeNodeId;
        
        BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(edgeNodeKey);
        if (edgeNode == null) {
            edgeNode = new BedEdgeNode(edgeNodeId, groupId, 
                                        mqttServerName, mqttClientId,
                                        accessor);
            edgeNodesAccessor.addEdgeNode(edgeNodeKey, edgeNode);
        }
        
        
        
        // An existing device is reused, so its current values can seed the tags defined below; a
        // newly built one starts offline.
        String fieldUnitDeviceName = splitTopic[3] + "/" + splitTopic[4];
        FieldUnitDevice fieldUnitDevice = edgeNode.getDevice(fieldUnitDeviceName);
        if (fieldUnitDevice == null) {
            logger.debug("Creating new device {}", fieldUnitDeviceName);
            PayloadHandler handler = new BedPayloadHandler(accessor, edgeNodesAccessor, isBlockAutoRebirth);
            fieldUnitDevice = new FieldUnitDevice(fieldUnitDeviceName, edgeNode, handler, accessor);
            fieldUnitDevice.setOnline(false);
        }
        
        byte[] payload = mqttMessage.getPayload();
        
        int marker = 0;
        int start = marker;
        marker += 4;
        byte[] numOfTagBytes = Arrays.copyOfRange(payload, start, marker);
        long numOfTags = bytesToInt(numOfTagBytes);
        // A set sign bit in the header flags a gzipped body; the remaining bits hold the uncompressed size
        boolean isGzipped = numOfTags<0;
        logger.debug("is gzipped? {}", isGzipped);
        if (isGzipped) {
            logger.debug("The payload is gzipped");
            // Adding 2^31 clears the sign bit: a header of 0x80000010 reads as -2147483632 and
            // becomes 16, the number of uncompressed bytes to read.
            numOfTags = numOfTags + (long)Integer.MAX_VALUE + 1;
            logger.debug("Num of payload bytes: {}", payload.length);
            logger.debug("Num of gzipped bytes: {}", numOfTags);
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(Arrays.copyOfRange(payload, marker, payload.length)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            long remaining = numOfTags;
            int bytesRead;
            // Each read is capped at the bytes still wanted, so inflation stops at the announced
            // size even if the stream holds more.
            while (remaining > 0 && (bytesRead = gis.read(chunk, 0, (int)Math.min(chunk.length, remaining))) > 0) {
                out.write(chunk, 0, bytesRead);
                remaining -= bytesRead;
            }
            payload = out.toByteArray();
            marker = 0;
            // From here numOfTags only feeds the log line below; parsing is driven by the byte
            // offset alone.
            numOfTags = payload.length;
        }
        logger.debug("Num of Tags: {}", numOfTags);
        
        while(marker<payload.length) {
            
            int tagStart = marker;
            marker += 4;
            byte[] tagBytes = Arrays.copyOfRange(payload, tagStart, marker);
            // Packed word: bits 0-6 count, bits 7-11 type, bits 12-31 start address
            long cntTypAddr = bytesToInt(tagBytes);
            // Example: word 0x00012283 gives count 3, type 5 and address 18, so the next three
            // names map to addresses 18, 19 and 20.
            int count = (int)cntTypAddr & 0b1111111;
            int type = (int)Long.rotateRight(cntTypAddr, 7) & 0b11111;
            int address = (int)Long.rotateRight(cntTypAddr, 12) & 0xfffff;
            logger.trace("count: {}", count);
            logger.trace("type: {}", type);
            logger.trace("address: {}", address);
            
            for (int tagIndex = 0 ; tagIndex < count ; tagIndex++ ) {
                int nameLength = 0;
                // Tag names are null-terminated strings
                while(nameLength < payload.length - marker){
                    if (payload[nameLength+marker] == 0) {
                        // The from argument is evaluated before marker is advanced, so the range
                        // covers exactly the name bytes, and the increment below steps over the
                        // terminator.
                        String tagName = new String(Arrays.copyOfRange(payload, marker, marker+=nameLength)).replace(".", "_");
                        logger.debug("Tag Name: {}", tagName);
                        marker += 1;

                        try {
                            // The device's current string for this name is converted using the
                            // block's type code, and the tag is stamped with the current time and
                            // Bad_Stale quality.
                            String stringTagValue = fieldUnitDevice.getTagValueString(tagName);
                            DataType ignitionDataType = BedUtils.directorToIgnitionDataType(type);
                            Object value = BedUtils.directorToIgnitionValue(stringTagValue, type);
                            fieldUnitDevice.initRegisterTag(tagName, new Alias<Object>(address), ignitionDataType, type, 
                                                            value, stringTagValue, new Date(), QualityCode.Bad_Stale);
                        } catch (Exception e) {
                            logger.error(StringUtils.join(new String[] { "Error initializing device metric tag for: ", tagName }), e);
                        }
                        // Incremented even when initialisation failed, so the names after it in
                        // the block keep their addresses.
                        address++;
                        break;
                    }
                    nameLength++;
                }
                
            }
        }
        
        // Runs for new and existing devices alike, once the whole payload has been parsed.
        edgeNode.addDevice(fieldUnitDeviceName, fieldUnitDevice);

    }

    /**
     * Reads the bytes as a signed big-endian int and widens it to long, so the sign bit survives
     * for the gzip check. Arrays.copyOfRange zero-pads a header that is cut short at the end of
     * the payload, so four bytes are always present.
     */
    private static long bytesToInt(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.BIG_ENDIAN);
        return buffer.getInt();
    }    

}
