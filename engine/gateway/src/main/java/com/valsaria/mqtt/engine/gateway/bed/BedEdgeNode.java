/*
 * Models one BED edge node as a set of Ignition tags backed by a BedTagProvider, and turns tag
 * writes into MQTT system commands and echo-health settings. The SYS command needs two writes in
 * order: a numeric code goes to the value tag, which stores it in sysCmdValue, and a later write
 * to the send tag reads that field, queues a two-byte command through the accessor, and resets the
 * code. checkOnline adds an echo timeout to the base online check; setCause and clearAllCause keep
 * three cause tags in step. A small map keyed by sequence number holds outgoing commands for later
 * lookup.
 */
package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bed edge node model container.
 * Serves as an interface for virtual MQTT clients and an Ignition Tag Provider
 * for edge node/device/tag management and updates.
 * For extended details, checkOut the methods in the {@link AbstractEdgeNodeContainer} base class.
 */
public class BedEdgeNode extends EngineEdgeNode<FieldUnitDevice, Object> {
    private static Logger logger = LoggerFactory.getLogger(BedEdgeNode.class.getName());
    private static final String BED_EDGE_NODE_KEY_DELIMITER = "_";

    /**
     * Epoch milliseconds of the last echo; it starts at 0, so it is reset when echo is toggled,
     * before checkOnline can time out against it.
     */
    private long lastEchoMesgRecvd = 0;
    /**
     * Timeout in milliseconds, compared against elapsed wall-clock time in checkOnline.
     */
    private long echoPeriod = 60000;
    private boolean useEcho = false;
    private long cmdSentTimestamp;
    /**
     * Shared by the value and send write handlers: the first sets it, and the second reads it and
     * then sets it to 0 or -1.
     */
    private int sysCmdValue;
    /**
     * pushMesg rejects only when size already exceeds this, so the map holds up to 9 entries; the
     * tenth push sees 9 > 8, clears the map and drops that message.
     */
    private static int MAX_MESG_QUEUE = 8;
    private boolean lwtCause = false;
    private boolean echoCause = false;
    private boolean sequenceCause = false;
    private Map<Long, MqttCmd> mesgQue = new HashMap<Long, MqttCmd>();

    /**
     * Bed Edge Device constructor
     *
     * @param id      id of edge node
     * @param groupId group id of edge node
     */
    public BedEdgeNode(String id, String groupId, MqttServerName mqttServerName,
                       MqttClientId mqttClientId, final EngineSettingsAccessor accessor) {
        // The tag provider is backed by a BedAliasedMap, so aliases made for this node are random
        // UUIDs.
        super(EngineSettings.getInstance().getContext(), groupId, id, BED_EDGE_NODE_KEY_DELIMITER, mqttServerName,
              mqttClientId, new BedTagProvider(new BedAliasedMap()));
        this.cmdSentTimestamp = 0;
        initTag("Message Schema", DataType.String, "BED Edge Node", true);

        /*
         * Command Tags that will send MQTT messages to the Device on Update
         */
        // Tag holding the SYS command to send
        sysCmdValue = 0;
        initTag(BedTag.NAME_SYS_COMMAND_VALUE, DataType.Int2, 0, true);
        registerWriteHandler(BedTag.NAME_SYS_COMMAND_VALUE, new WriteHandler() {
            @Override
            public QualityCode write(TagPath path, Object rawOldValue) {
                QualifiedValue oldValue = BasicQualifiedValue.fromObject(rawOldValue);
                // The written value arrives wrapped; it is unwrapped before being converted to an
                // int code.
                rawOldValue = oldValue.getValue();
                sysCmdValue = TypeUtilities.toInteger(rawOldValue);
                // Writing the stored code back makes the tag show the code that the send handler
                // will use.
                updateTag(BedTag.NAME_SYS_COMMAND_VALUE, sysCmdValue, QualityCode.Good, true);
                return QualityCode.Good;
            }
        }, true);

        initTag(BedTag.NAME_SYS_COMMAND_SEND, DataType.Boolean, false, true);
        registerWriteHandler(BedTag.NAME_SYS_COMMAND_SEND, new WriteHandler() {

            @Override
            public QualityCode write(TagPath path, Object rawValue) {
                // The id comes from the constructor argument; for example, id "node7" with code 6
                // gives topic "sys/node7/ECHO" and payload {0, 6}.
                StringBuilder cmdTopic = new StringBuilder("sys/").append(id).append("/");
                switch (sysCmdValue) {
                    case 1:
                        sendCommand(cmdTopic.append("REBOOT"), new byte[] {0, 1});
                        break;
                    case 2:
                        sendCommand(cmdTopic.append("UPDATE"), new byte[] {0, 2});
                        break;
                    case 6:
                        sendCommand(cmdTopic.append("ECHO"), new byte[] {0, 6});
                        break;
                    case 7:
                        sendCommand(cmdTopic.append("NEXT"), new byte[] {0, 7});
                        break;
                    case 8:
                        sendCommand(cmdTopic.append("POLL"), new byte[] {0, 8});
                        break;
                    // Codes 0 and 3 to 5, and any other unlisted code, send nothing and mark the
                    // value tag -1.
                    default:
                        updateSysCmdValue(-1);
                        return QualityCode.Good;
                }
                // After a send the code returns to 0, so a second send write without a new code
                // falls into the default branch and only sets -1.
                updateSysCmdValue(0);
                return QualityCode.Good;
            }

            private void updateSysCmdValue(int value) {
                sysCmdValue = value;
                logger.debug("Updating Tag: {}, value: {}", BedTag.NAME_SYS_COMMAND_VALUE, value);
                updateTag(BedTag.NAME_SYS_COMMAND_VALUE, value, QualityCode.Good, true);
            }

            private void sendCommand(StringBuilder cmdTopic, byte[] cmdPayload) {
                final String topic = cmdTopic.toString();
                // The command goes to this node's server under the associated host application's
                // client id; the accessor queues it rather than publishing here.
                MqttCmd cmd = new MqttCmd(topic, getMqttServerName(), getAssociatedHostAppMqttClientId(),
                        cmdPayload);
                logger.debug("Sending Director sys Command on Topic {}", topic);
                accessor.addMqttCmd(cmd);
                // Counts topic characters plus payload bytes, e.g. "sys/node7/ECHO" (14) + 2 = 16.
                incTotalBytesXmit(topic.length() + cmdPayload.length);
            }
        }, true);

        // Health Tag to configure the ECHO request period
        initTag(BedTag.NAME_HEALTH_ECHO_PERIOD, DataType.Int8, getEchoPeriod(), true);
        registerWriteHandler(BedTag.NAME_HEALTH_ECHO_PERIOD, new WriteHandler() {

            @Override
            public QualityCode write(TagPath path, Object rawOldValue) {
                QualifiedValue oldValue = BasicQualifiedValue.fromObject(rawOldValue);
                rawOldValue = oldValue.getValue();
                // The value is taken as milliseconds, because checkOnline compares it with
                // differences of currentTimeMillis.
                setEchoPeriod(TypeUtilities.toLong(rawOldValue));
                updateTag(BedTag.NAME_HEALTH_ECHO_PERIOD, getEchoPeriod(), QualityCode.Good, true);
                return QualityCode.Good;
            }
        }, true);

        // Health Tag to enable ECHO to determine if the device is offline
        initTag(BedTag.NAME_HEALTH_ECHO_ENABLE, DataType.Boolean, getUseEcho(), true);
        registerWriteHandler(BedTag.NAME_HEALTH_ECHO_ENABLE, new WriteHandler() {
            @Override
            public QualityCode write(TagPath path, Object rawValue) {
                QualifiedValue value = BasicQualifiedValue.fromObject(rawValue);
                rawValue = value.getValue();
                setUseEcho(TypeUtilities.toBool(rawValue));
                // Without this, enabling echo with the initial 0 timestamp would make elapsed time
                // roughly the current epoch in milliseconds, far over 60000, and the next check
                // would fail at once.
                setLastEchoMesgRecvd(System.currentTimeMillis());
                updateTag(BedTag.NAME_HEALTH_ECHO_ENABLE, getUseEcho(), QualityCode.Good, true);
                return QualityCode.Good;
            }
        }, true);

        // Tag to signify cause of an offline NODE is received LWT
        initTag(BedTag.NAME_CAUSE_LWT, DataType.Boolean, lwtCause, true);
        // Tag to signify cause of an offline NODE is ECHO Failure
        initTag(BedTag.NAME_CAUSE_ECHO, DataType.Boolean, echoCause, true);
        // Tag to signify cause of an offline NODE is Sequence Number Failure
        initTag(BedTag.NAME_CAUSE_SEQUENCE, DataType.Boolean, sequenceCause, true);
    }

    public void setLastEchoMesgRecvd(long timestampMs) {
        this.lastEchoMesgRecvd = timestampMs;
    }

    public long getLastEchoMesgRecvd() {
        return lastEchoMesgRecvd;
    }

    public void setEchoPeriod(long newPeriod) {
        echoPeriod = newPeriod;
    }

    public long getEchoPeriod() {
        return echoPeriod;
    }

    public void setUseEcho(boolean state) {
        useEcho = state;
    }

    public boolean getUseEcho() {
        return useEcho;
    }

    private void updateCauseTags(Cause cause) {

        // At most one cause tag is true; Cause.NONE sets all three false.
        updateTag(BedTag.NAME_CAUSE_LWT, Cause.LWT.equals(cause), QualityCode.Good, true);
        updateTag(BedTag.NAME_CAUSE_ECHO, Cause.ECHO.equals(cause), QualityCode.Good, true);
        updateTag(BedTag.NAME_CAUSE_SEQUENCE, Cause.SEQ_NUM.equals(cause), QualityCode.Good, true);
    }

    @Override
    public void setCause(Cause cause) {
        // The base class records the cause first; the tags then mirror it.
        super.setCause(cause);
        updateCauseTags(cause);
    }

    @Override
    public void clearAllCause() {
        super.clearAllCause();
        updateCauseTags(Cause.NONE);
    }

    /**
     * @return the cmdSentTimestamp
     */
    public long getCmdSentTimestamp() {
        return cmdSentTimestamp;
    }

    /**
     * @param timestamp the cmdSentTimestamp to set
     */
    public void setCmdSentTimestamp(long timestamp) {
        this.cmdSentTimestamp = timestamp;
    }

    /**
     * Checks whether this device is online
     *
     * @param clientMap map with mqtt client data
     * @return true if device is online, false if device is offline
     */
    @Override
    public boolean checkOnline(Map<MqttServerName, CirrusClient> clientMap) {
        // The echo check runs only when the base check reports online and echo is enabled. With a
        // period of 60000 and the last echo at time t, a check at t+60000 stays online, while one
        // at t+60001 sets offline with cause ECHO.
        if (super.checkOnline(clientMap) && getUseEcho()) {
            // If echo is enabled check whether the ECHO MESG timeout has expired
            if ((System.currentTimeMillis() - getLastEchoMesgRecvd()) > getEchoPeriod()) {
                setOnline(false);
                setCause(Cause.ECHO);
            }
        }

        return isOnline();
    }

    public boolean pushMesg(long seqNum, MqttCmd mesg) {
        if (mesgQue.size() > MAX_MESG_QUEUE) {
            mesgQue.clear();
            return false;
        }
        // A repeated sequence number replaces the earlier command.
        mesgQue.put(seqNum, mesg);
        return true;
    }
    public boolean isMesgQueueEmpty() {
        return mesgQue.isEmpty();
    }
    public void clearQueue() {
        mesgQue.clear();
    }
    /**
     * Returns null when no command is stored under seqNum; a found command is removed, so each one
     * can be pulled only once.
     */
    public MqttCmd pullMesg(long seqNum) {
        MqttCmd mesg = mesgQue.get(seqNum);
        if (null != mesg) {
            mesgQue.remove(seqNum);
        }
        return mesg;
    }
}
