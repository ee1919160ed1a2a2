/*
 * Keeps the tags of one field unit under a BedEdgeNode in step with register values, and turns
 * writes to those tags into binary MQTT commands. updateRegisterValues converts each raw value
 * with BedUtils. The first time an address is seen it creates the tag through initRegisterTag and
 * then throws UnknownMetricException; later calls update the tag through doUpdateRegisterValue.
 * Values that arrive while the device is offline are held in cachedTagValues and replayed by
 * setOnline(true). Each register tag gets a WriteHandler that checks unsigned ranges and builds a
 * payload with getCmdPayload. sendCmd then queues the payload on the accessor under "cmd/<edge
 * node>/<raw id>".
 */
package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.util.HexUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.Register;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.model.bed.BedRegister;
import com.valsaria.mqtt.common.model.bed.RegisterDataType;
import com.valsaria.mqtt.common.model.bed.util.BedUtils;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.valsaria.mqtt.engine.gateway.model.EngineDevice;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldUnitDevice extends EngineDevice<Object> {

    private static Logger logger = LoggerFactory.getLogger(FieldUnitDevice.class.getName());

    /**
     * Source of the gateway context for tag reads and the queue that every outgoing MqttCmd from
     * the register write handlers is added to.
     */
    private final EngineSettingsAccessor accessor;

    private final BedEdgeNode edgeNode;

    /**
     * Address to data type for every register update received while offline. It is only ever added
     * to here, never cleared, and callers only see copies of it.
     */
    private final Map<Integer, RegisterDataType> allKnownTags = new HashMap<>();

    /**
     * Set and read only by callers; it stays null until setKnownZeroValueTags is called.
     */
    private Map<Integer, RegisterDataType> knownZeroValueTags;
    private Date knownZeroValueDate;
    /**
     * Values that arrived while offline, keyed by register address. The map is emptied on each
     * transition to offline, so a later transition to online replays only values received during
     * the latest offline period.
     */
    private final Map<Integer, TagValue> cachedTagValues = new HashMap<>();
    /**
     * The id exactly as passed in. The device name given to super has '/' replaced by '_', but
     * both MQTT topics are built from this raw form.
     */
    private final String rawId;

    /**
     * Reads the tag from the "MQTT Engine" provider at this device's base path plus tagName and
     * converts it to a Director string. It returns null when the tag has no value and also when
     * any exception is thrown, so a null result does not tell the two cases apart.
     */
    public String getTagValueString(String tagName) {

        try {
            QualifiedValue qualifiedValue = TagUtils.getTagValue(accessor.getGatewayContext(), "MQTT Engine", TagPathParser.parseSafe(generateTagPath(false) + tagName));
            return qualifiedValue != null ? BedUtils.ignitionToDirectorValue(qualifiedValue.getValue()) : null;
        } catch (Exception ex) {
            logger.error("Error getting tag value", ex);
            return null;
        }
    }

    public FieldUnitDevice(String id, final BedEdgeNode edgeNode,
                           final PayloadHandler payloadHandler,
                           final EngineSettingsAccessor accessor) {
        // Every register tag lives in a BedTagProvider backed by a BedAliasedMap, which later code
        // casts getEngineTagProvider() back to.
        super(EngineSettings.getInstance().getContext(), id.replace("/", "_"), edgeNode.getGroupId(), edgeNode.getId(), payloadHandler,
                new BedTagProvider(new BedAliasedMap()));

        //Writeable tag that sends a sys command to the Director when written

        initInfoTag(BedTag.PUBLISH_BED_SYS_UPDATE, DataType.Boolean, false);

        // The written value is ignored. Any write sends the fixed two-byte payload {0, 3} on
        // "sys/<edge node>/<id>". The handler then puts the tag back to false so that a later
        // write triggers another send.
        registerWriteHandler(BedTag.PUBLISH_BED_SYS_UPDATE, new WriteHandler() {
            @Override
            public QualityCode write(TagPath tagPath, Object value) {
                // Inside this anonymous class, id, edgeNode and accessor are the constructor
                // parameters, not the fields. The fields are only assigned further down.
                String topic = StringUtils.join("sys/", edgeNode.getId(), "/", id);
                byte[] cmdPayload = new byte[2];
                cmdPayload[0] = 0;
                cmdPayload[1] = 3;

                MqttCmd cmd = new MqttCmd(topic, edgeNode.getMqttServerName(), edgeNode.getAssociatedHostAppMqttClientId(), cmdPayload);

                logger.debug("Sending Director sys Command on Topic {}", topic);
                accessor.addMqttCmd(cmd);
                updateTag(BedTag.PUBLISH_BED_SYS_UPDATE, false, QualityCode.Good, true);

                return QualityCode.Good;
            }
        }, true);

        this.rawId = id;
        this.accessor = accessor;
        this.edgeNode = edgeNode;
    }

    /**
     * Alias variant: the tag is configured with the alias value, then its configured value is
     * written back by alias with the caller's quality. The write handler is registered in byAlias
     * mode, so on a write it finds the address through the alias rather than the name. It returns
     * the full tag path, base path plus tagName.
     */
    public String initRegisterTag(String tagName, Alias<Object> nameAlias,
                                  DataType ignitionDataType, int rawDataType, Object value, String rawValue, Date dateOfMessageHeader, QualityCode qualityCode) throws Exception {
        String basePath = this.generateTagPath(false);
        final Register register = ((BedTagProvider)getEngineTagProvider()).configureRegisterTag(tagName, nameAlias.get(), basePath,  ignitionDataType, rawDataType, value, rawValue, qualityCode, dateOfMessageHeader);
        ((BedTagProvider)getEngineTagProvider()).updateRegisterValueByAlias(nameAlias.get(),  register != null && register.getQualifiedValue() != null ? register.getQualifiedValue().getValue() : null, qualityCode, dateOfMessageHeader);

        this.registerWriteHandler(tagName, this.getWriteHandler(basePath, tagName, rawDataType, true), false);
        return basePath + tagName;
    }

    /**
     * Name variant, used by updateRegisterValues for new addresses. The qualityCode argument goes
     * only to configureRegisterTag; the follow-up value update always uses QualityCode.Good. Its
     * write handler treats tagName itself as the decimal register address.
     */
    public String initRegisterTag(String tagName, DataType ignitionDataType, int rawDataType, Object value, String rawValue,  QualityCode qualityCode, Date date) throws Exception {
        String basePath = this.generateTagPath(false);
        final Register register =  ((BedTagProvider)getEngineTagProvider()).configureRegisterTag(tagName, basePath, ignitionDataType, rawDataType, value, rawValue, qualityCode, date);
        ((BedTagProvider)getEngineTagProvider()).updateRegisterValue(tagName, basePath, register != null && register.getQualifiedValue() != null ? register.getQualifiedValue().getValue() : null, QualityCode.Good, date);
        this.registerWriteHandler(tagName, this.getWriteHandler(basePath, tagName, rawDataType, false), false);
        return basePath + tagName;
    }

    @Override
    public void setOnline(boolean state) {

        logger.trace("Setting ONLINE state to {} for {}", state, rawId);

        // Repeated calls with the same state return early, so the timestamps, the cache replay and
        // the ONLINE tag are touched only on a real transition.
        if (isOnline() == state) {
            logger.trace("ONLINE state hasn't changed");
            return;
        }

        if (state) {
            // super.setOnline runs first, so getOnlineTimestamp and the isOnline() checks in later
            // updates see the new state.
            super.setOnline(state);
            updateTag(EngineTag.DATE_ONLINE, getOnlineTimestamp(), QualityCode.Good, true);

            logger.trace("Refreshing {} cached Tags", cachedTagValues.size());
            // Each cached value is pushed with Good quality and its own stored timestamp. The
            // cache is not emptied here; that happens on the next transition to offline.
            for (int address: cachedTagValues.keySet()) {
                Register register = (Register) cachedTagValues.get(address);
                doUpdateRegisterValue(address,  register != null && register.getQualifiedValue() != null ? register.getQualifiedValue().getValue() : null, QualityCode.Good, register.getTimestamp());
            }
        } else {
            // Tags are marked stale and the cache is emptied while isOnline() still reports true.
            // Only after that does super record the offline state and the offline timestamp.
            staleAllTags();
            clearTagCache();
            super.setOnline(state);
            updateTag(EngineTag.DATE_OFFLINE, getOfflineTimestamp(), QualityCode.Good, true);

        }

        // Runs on both transitions, so ONLINE always mirrors the state just set.
        initInfoTag(EngineTag.ONLINE, DataType.Boolean,  state);
    }

    @Override
    public void clearTagCache() {
        logger.trace("Clearing tag value cache");
        cachedTagValues.clear();
    }

    /**
     * Builds a new HashMap from the entries, so callers can change the result without touching
     * allKnownTags. The else branch returns an empty map instead.
     */
    public Map<Integer, RegisterDataType> getAllKnownTagValues() {
        if (allKnownTags != null) {
            return allKnownTags
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(e -> e.getKey(), e-> e.getValue()));
        } else {
            return new HashMap<Integer, RegisterDataType>();
        }
    }

    /**
     * Returns the stored map itself, not a copy, or null if none has been set.
     */
    public Map<Integer, RegisterDataType> getKnownZeroValueTags() {
        return knownZeroValueTags;
    }

    public void setKnownZeroValueTags(Map<Integer, RegisterDataType> knownZeroValueTags) {
        this.knownZeroValueTags = knownZeroValueTags;
    }

    /**
     * Does nothing when no zero-value map has been set.
     */
    public void removeKnownZeroValueTag(Integer register) {
        if (knownZeroValueTags != null) {
            knownZeroValueTags.remove(register);
        }
    }

    public Date getKnownZeroValueDate() {
        return knownZeroValueDate;
    }

    public void setKnownZeroValueDate(Date knownZeroValueDate) {
        this.knownZeroValueDate = knownZeroValueDate;
    }

    public void updateRegisterValues(final int address, final String rawValue, final RegisterDataType dataType, QualityCode qualityCode, Date dateOfMessageHeader) throws UnknownMetricException {

        // dataType must be non-null, because its raw code is read before any check. That code
        // picks both the Ignition type and the value conversion.
        int rawDataType = dataType.getValue();
        DataType ignitionDataType = BedUtils.directorToIgnitionDataType(rawDataType);
        String addressString = Integer.toString(address);
        Alias<Object> alias = new Alias(address);

        // A raw type that BedUtils cannot map is logged and dropped without an exception, so no
        // tag is created for it.
        if (ignitionDataType == null) {
            logger.error("Error! Unknown Director DataType - {} for {}/{}", rawDataType, getEdgeNodeId(),
                    getId());
            return;
        }

        // For existing tags the quality comes from the online state, not from the qualityCode
        // argument. That argument is only used when a tag is first created.
        QualityCode quality = isOnline() ? QualityCode.Good : QualityCode.Bad_Stale;

        //Convert the rawValue to its Ignition equivalent
        Object value = BedUtils.directorToIgnitionValue(rawValue, rawDataType);

        //If the tag doesn't exist in the tag provider cache yet, then create it
        if (!containsMetric(alias) && !containsMetric(addressString)) {
            // The tag is checked both as an alias built from the int address and as the decimal
            // name; it is created only if neither exists. If creation fails, the error is only
            // logged.
            try {
                logger.trace("Initializing tag: {} :: {} :: {} :: {}", addressString, ignitionDataType, value, dateOfMessageHeader);
                this.initRegisterTag(addressString, ignitionDataType, rawDataType, value, rawValue, qualityCode, dateOfMessageHeader);
            } catch (Exception e) {
                logger.error("Error initializing new register tag for address: {}", addressString, e);
            }
            logger.debug("Throwing UnknownMetricException for {}", addressString);
            // Thrown even when the tag was created successfully, so the first value for an address
            // always reaches the caller as an UnknownMetricException.
            throw new UnknownMetricException(addressString);
        }

        // Returns null if the tag is found neither way or the update fails, and a null result is
        // never cached.
        TagValue tagValue = doUpdateRegisterValue(address, value, quality, dateOfMessageHeader);

        //If not online, then save the tag values until we next go online.
        if (tagValue != null && !this.isOnline()) {
            // Only updates that arrive while offline are remembered, both for the later replay and
            // in allKnownTags.
            cachedTagValues.put(address, tagValue);
            allKnownTags.put(address, dataType);
        }
    }

    /**
     * Tries the alias lookup first and falls back to the provider's name lookup. Either way it
     * returns the TagValue read back after the write, or null if neither lookup matches or an
     * exception is caught.
     */
    private TagValue doUpdateRegisterValue(int address, Object value, QualityCode quality, Date dateOfMessageHeader) {
        String addressString = Integer.toString(address);
        Alias<Object> alias = new Alias(address);

        BedTagProvider provider = (BedTagProvider)this.getEngineTagProvider();

        if (containsMetric(alias)) {
            try {
                provider.updateRegisterValueByAlias(address, value, quality, dateOfMessageHeader);
                return provider.getTagValue(provider.getMetricName(alias));

            } catch (Exception e) {
                logger.error("Error updating register tag (by alias) for address: {}", addressString, e);
            }
        } else if(provider.containsMetric(addressString)) {
            try {
                provider.updateRegisterValue(addressString, generateTagPath(false), value, quality, dateOfMessageHeader);
                return provider.getTagValue(addressString);
            } catch (Exception e) {
                logger.error("Error updating register tag for address: {}", addressString, e);
            }
        }

        return null;
    }

    /**
     * regAddress is tried as a tag name first. Otherwise it is wrapped in an Alias and resolved to
     * a name. The cast assumes the stored value is a BedRegister.
     */
    public String getRegisterValue(String regAddress) {
        BedRegister value;
        if (containsMetric(regAddress)) {
            value = (BedRegister) getTagValue(regAddress);
        } else {
            value = (BedRegister) getTagValue(getNameFromAlias(new Alias(regAddress)));
        }

        return value != null ? value.getDirectorValue() : null;
    }

    /**
     * Builds the payload as a 4-byte big-endian header followed by the value in big-endian order;
     * the array size depends on the type. Example: address 5, type 8 (int32), value 300 gives a
     * header of 1 | 1024 | 20480 = 0x5401. The payload is then 00 00 54 01 00 00 01 2C.
     */
    private byte[] getCmdPayload(int address, int directorDataType, Object value) {

        byte[] cmdPayload = null;
        Integer intVal = null;
        Long longVal = null;

        logger.debug("getCmdPayload - address = {}", address);

        //Header word: count in the low bits, data type from bit 7, register address from bit 12
        int count = 1; //Count of 1 is implied
        // Count sits in bits 0-6, the data type in bits 7-11 and the address from bit 12 upward.
        // Types 1 to 17 all fit in the 5-bit type field.
        int cntTypeAddr = (count | (directorDataType << 7) | (address << 12));

        switch (directorDataType) {
            case 1:
                //Boolean
                cmdPayload = new byte[5];
                try {
                    // A Boolean becomes 1 or 0. Any other value raises ClassCastException and is
                    // converted to an integer below instead.
                    boolean bVal = (Boolean) value;
                    if (bVal == true) {
                        cmdPayload[4] = 1;
                    } else {
                        cmdPayload[4] = 0;
                    }
                } catch (ClassCastException e) {
                    //Not a Boolean, so treat it as a number
                    logger.debug("Error casting Boolean data type. Upcasting to Integer");
                    int iVal = TypeUtilities.toInteger(value);
                    // Only a positive number counts as true; 0 and negative numbers both send 0.
                    if (iVal > 0) {
                        cmdPayload[4] = 1;
                    } else {
                        cmdPayload[4] = 0;
                    }
                }

                break;
            case 3:
                //Uint8
                cmdPayload = new byte[5];
                intVal = TypeUtilities.toInteger(value);

                // Only the low 8 bits are kept, so 256 would be sent as 0x00. The write handler
                // rejects Short values outside 0-255 before this point.
                cmdPayload[4] = (byte) (intVal & 0xFF);
                break;
            case 4:
                //Int16
                cmdPayload = new byte[6];
                intVal = TypeUtilities.toInteger(value);
                // Truncated to 16 bits. For example, -2 becomes 0xFFFE and is sent as FF FE in
                // bytes 4 and 5.
                short shortVal = intVal.shortValue();

                cmdPayload[5] = (byte) (shortVal & 0xFF);
                cmdPayload[4] = (byte) ((shortVal >>> 8) & 0xFF);
                break;
            case 5:
                //Uint16
                cmdPayload = new byte[6];
                intVal = TypeUtilities.toInteger(value);

                // The low 16 bits of the int go out high byte first. For example, 65535 becomes FF
                // FF.
                cmdPayload[5] = (byte) (intVal & 0xFF);
                cmdPayload[4] = (byte) ((intVal >>> 8) & 0xFF);
                break;
            case 8:
                // int32
                cmdPayload = new byte[8];
                intVal = TypeUtilities.toInteger(value);

                cmdPayload[7] = (byte) (intVal & 0xFF);
                cmdPayload[6] = (byte) ((intVal >>> 8) & 0xFF);
                cmdPayload[5] = (byte) ((intVal >>> 16) & 0xFF);
                cmdPayload[4] = (byte) ((intVal >>> 24) & 0xFF);

                break;
            case 9:
                //uint32
                cmdPayload = new byte[8];
                // UInt32 is converted through a long so that values above Integer.MAX_VALUE
                // survive. Only the low 32 bits are written; 4294967295 becomes FF FF FF FF.
                longVal = TypeUtilities.toLong(value);

                cmdPayload[7] = (byte) (longVal & 0xFF);
                cmdPayload[6] = (byte) ((longVal >>> 8) & 0xFF);
                cmdPayload[5] = (byte) ((longVal >>> 16) & 0xFF);
                cmdPayload[4] = (byte) ((longVal >>> 24) & 0xFF);

                break;
            case 10:
                //Float
                cmdPayload = new byte[8];
                Float floatVal = TypeUtilities.toFloat(value);

                // ByteBuffer is big-endian by default, so the IEEE bytes are copied in the same
                // order. For example, 1.0f gives 3F 80 00 00 in bytes 4-7.
                byte b[] = ByteBuffer.allocate(4).putFloat(floatVal.floatValue()).array();

                cmdPayload[7] = b[3];
                cmdPayload[6] = b[2];
                cmdPayload[5] = b[1];
                cmdPayload[4] = b[0];

                break;
            case 11:
                //String32
                cmdPayload = new byte[36];

                String stringVal = TypeUtilities.toString(value);
                // getBytes uses the platform default charset. Because the array starts zeroed, a
                // shorter string is padded with zeros: "ABC" fills bytes 4-6 and leaves 7-35 as 0.
                byte s[] = stringVal.getBytes();

                // Turn s into a number of bytes without padding, but max of 32
                int numChars = s.length;
                if (numChars > 32)
                    numChars = 32;
                for (int index = 0; index < numChars; index++) {
                    cmdPayload[4 + index] = s[index];
                }
                break;
            case 12:
                //String256
                cmdPayload = new byte[260];

                String stringVal2 = TypeUtilities.toString(value);
                // Same scheme as String32, but with a 256-byte field and a 260-byte payload.
                byte s2[] = stringVal2.getBytes();

                // Turn s into a number of bytes without padding, but max of 256
                int numChars2 = s2.length;
                if (numChars2 > 256)
                    numChars2 = 256;
                for (int index = 0; index < numChars2; index++) {
                    cmdPayload[4 + index] = s2[index];
                }
                break;
            case 15:
                //Double
                cmdPayload = new byte[12];
                Double doubleVal = TypeUtilities.toDouble(value);

                // The eight big-endian IEEE 754 bytes fill payload bytes 4-11 in order.
                byte d[] = ByteBuffer.allocate(8).putDouble(doubleVal.doubleValue()).array();

                cmdPayload[11] = d[7];
                cmdPayload[10] = d[6];
                cmdPayload[9] = d[5];
                cmdPayload[8] = d[4];

                cmdPayload[7] = d[3];
                cmdPayload[6] = d[2];
                cmdPayload[5] = d[1];
                cmdPayload[4] = d[0];

                break;
            case 16: // Falls through
            case 17:
                // Uint64
                cmdPayload = new byte[12];

                // Codes 16 and 17 share this encoding: all 64 bits of the long, most significant
                // byte at index 4.
                longVal = TypeUtilities.toLong(value);

                cmdPayload[11] = (byte) (longVal & 0xFF);
                cmdPayload[10] = (byte) ((longVal >>> 8) & 0xFF);
                cmdPayload[9] = (byte) ((longVal >>> 16) & 0xFF);
                cmdPayload[8] = (byte) ((longVal >>> 24) & 0xFF);

                cmdPayload[7] = (byte) ((longVal >>> 32) & 0xFF);
                cmdPayload[6] = (byte) ((longVal >>> 40) & 0xFF);
                cmdPayload[5] = (byte) ((longVal >>> 48) & 0xFF);
                cmdPayload[4] = (byte) ((longVal >>> 56) & 0xFF);
                break;
            default:
                logger.error("ERROR - Bad DataType");
                // Returns before the header is written. sendCmd treats a null payload as nothing
                // to send.
                return null;
        }
        // The header is filled last because the array only exists once the type's case has sized
        // it.
        cmdPayload[3] = (byte) (cntTypeAddr & 0xFF);
        cmdPayload[2] = (byte) ((cntTypeAddr >>> 8) & 0xFF);
        cmdPayload[1] = (byte) ((cntTypeAddr >>> 16) & 0xFF);
        cmdPayload[0] = (byte) ((cntTypeAddr >>> 24) & 0xFF);

        logger.info("Command Payload = {}", HexUtils.bytesToHex(cmdPayload));

        return cmdPayload;
    }

    private String getRawId() {
        return rawId;
    }

    /**
     * Each register tag gets its own handler that captures metricName, rawDataType and byAlias.
     * The value of the write is taken from the QualifiedValue wrapper before it is checked.
     */
    private WriteHandler getWriteHandler(final String path, final String metricName, final int rawDataType, final boolean byAlias) {
        return new WriteHandler() {
            @Override
            public QualityCode write(TagPath tagPath, Object o) {
                QualifiedValue qv = BasicQualifiedValue.fromObject(o);
                Object value = qv.getValue();
                logger.debug("This RTU instance = {}", getId());
                logger.debug("Value = {}", value);
                logger.debug("Write Register to Tag Path - {}", tagPath.toStringFull());
                logger.debug("                  Tag Name - {}", metricName);

                // Create proper topic

                String cmdTopic = "cmd/" + getEdgeNodeId() + "/" + getRawId();

                // For the unsigned types, ensure the value written is within the range of
                // the type.  If value is out of range, log it as an error
                //
                // UInt8, Uint16, Uint32, Uint64
                //

                if ((rawDataType == 3) && (((Short) value < 0) || ((Short) value > 255))) {
                    String errorString = StringUtils.join("Value written to ", tagPath.toStringFull(), " is out of range for UInt8 - not sending CMD");
                    logger.error(errorString);
                    return new QualityCode(QualityCode.Bad_OutOfRange, errorString);
                }

                if ((rawDataType == 5) && (((Integer) value < 0) || ((Integer) value > 65535))) {
                    String errorString = StringUtils.join("Value written to ", tagPath.toStringFull(), " is out of range for UInt16 - not sending CMD");
                    logger.error(errorString);
                    return new QualityCode(QualityCode.Bad_OutOfRange, errorString);
                }

                // 4294967295 is the largest value accepted; 4294967296 is rejected.
                if ((rawDataType == 9) && (((Long) value < 0) || ((Long) value > 4294967295L))) {
                    String errorString = StringUtils.join("Value written to ", tagPath.toStringFull(), " is out of range for UInt32 - not sending CMD");
                    logger.error(errorString);
                    return new QualityCode(QualityCode.Bad_OutOfRange, errorString);
                }

                // Note: UInt64 is only checked for negative values

                if ((rawDataType == 17) && ((Long) value < 0)) {
                    String errorString = StringUtils.join("Value written to ", tagPath.toStringFull(), " is out of range for UInt64 - not sending CMD");
                    logger.error(errorString);
                    return new QualityCode(QualityCode.Bad_OutOfRange, errorString);
                }

                logger.trace("Looking for metric {} and byAlias={}", metricName, byAlias);
                // Uses the register's own Director data type, not the captured rawDataType. In
                // byAlias mode the alias value, parsed as an integer, is the address.
                if (byAlias) {
                    Alias<Object> alias = getAliasFromName(metricName);
                    logger.debug("                     Alias - {}", alias.get());

                    int address = Integer.valueOf(alias.get().toString());
                    final Register register = (Register) getTagValue(alias);

                    sendCmd(cmdTopic, address, register.getDirectorDataType(), value);
                } else {
                    // Without an alias, the metric name is parsed as the decimal address. An
                    // unknown name returns Error_Configuration instead of sending.
                    if (containsMetric(metricName)) {
                        final Register register = (Register) getTagValue(metricName);
                        sendCmd(cmdTopic, Integer.valueOf(metricName), register.getDirectorDataType(), value);
                    } else {
                        logger.error("{} was NOT found in Director register map", tagPath.toStringFull());
                        return QualityCode.Error_Configuration;
                    }

                }
                // Good is returned even when sendCmd skipped a null payload for an unknown data
                // type.
                return QualityCode.Good;
            }

            // Adds the topic length plus the payload length to the edge node's transmitted-byte
            // count before queueing the command on the accessor.
            private void sendCmd(String cmdTopic, int address, int dataType, Object value) {
                byte[] cmdPayload = getCmdPayload(address, dataType, value);

                // getCmdPayload returns null for an unknown data type
                if (cmdPayload != null) {
                    MqttCmd cmd = new MqttCmd(cmdTopic, edgeNode.getMqttServerName(), edgeNode.getAssociatedHostAppMqttClientId(), cmdPayload);

                    edgeNode.incTotalBytesXmit(cmdTopic.length() + cmdPayload.length);
                    logger.info("Director Cmd: topic = {} Server = {} ClientId = {} Payload = {}", cmdTopic, edgeNode.getMqttServerName(),
                            edgeNode.getAssociatedHostAppMqttClientId(), HexUtils.bytesToHex(cmdPayload));

                    accessor.addMqttCmd(cmd);
                }
            }
        };
    }
}
