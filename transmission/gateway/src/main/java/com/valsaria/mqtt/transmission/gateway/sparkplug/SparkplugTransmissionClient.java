/*
 * Publishes a Sparkplug B edge node's birth sequence. It pulls per-descriptor birth payloads from
 * the agent accessor and sorts them into one NBIRTH and any number of DBIRTHs. While holding the
 * client lock, it publishes the NBIRTH first and then each DBIRTH, recording every birth metric's
 * timestamp in the shared reconciliation map. It then marks the sequence published and sends alarm
 * reconciliation data. It also turns payloads into bytes (JSON or the binary encoder, optionally
 * compressed), hands out sequence numbers from 0 to 255, and builds the NCMD, DCMD and NDEATH
 * subscription topics and the NDEATH payload. It also creates or replaces the MQTT callback and
 * shuts it down.
 */
package com.valsaria.mqtt.transmission.gateway.sparkplug;

import com.valsaria.common.sparkplug.util.CirrusPayloadUtil;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.agent.alarm.AgentAlarmManager;
import com.valsaria.mqtt.common.gateway.record.CompressionType;
import com.valsaria.mqtt.common.gateway.record.DataFormatType;
import com.valsaria.mqtt.common.util.CompressionUtils;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionMqttCallback;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.tahu.message.CirrusSparkplugBPayloadEncoder;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DataSetDataType;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Row;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.message.model.Value;
import org.eclipse.tahu.util.CompressionAlgorithm;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sparkplug B TransmissionClient. Publishes NBIRTH and DBIRTH messages for the various tracked metrics at the
 * agent associated with this TransmissionClient.
 */
public class SparkplugTransmissionClient extends TransmissionClient {

    /**
     * Descriptions attached to the Node Info and Node Control metrics that prepNodeBirthMessage
     * appends to every NBIRTH payload it builds.
     */
    public static final String TRANSMISSION_VERSION_DOCUMENTATION = "The version of MQTT Transmission installed at the Edge Node";
    public static final String NODE_NEXT_SERVER_DOCUMENTATION = "Writeable tag to request the Edge Node to walk to the next MQTT server";
    public static final String NODE_REBIRTH_DOCUMENTATION = "Writeable tag to request the Edge Node to resend its cached NBIRTH and DBIRTH messages without disconnecting or sending DEATH " +
            "messages first";

    //Logger
    private static Logger logger = LoggerFactory.getLogger(SparkplugTransmissionClient.class.getName());
    
    /**
     * Holds the most recent callback so getMqttCallback can shut it down before making a new one
     * and shutdown can stop it; null when none has been created or after shutdown.
     */
    private SparkplugMqttCallback sparkplugMqttCallback;
    /**
     * Read only by getBytesToPublish; for binary payloads only DEFLATE and GZIP change the output,
     * and null or any other value sends the encoded payload uncompressed.
     */
    private final CompressionType compressionType;

    //-------------------------------------------------------------------------------------------
    //TransmissionClient Life Cycle Methods
    //-------------------------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param primaryHostId        primary host id that manages this TransmissionClient.
     * @param includeSparkplugDataTypes true if Sparkplug DataTypes should be included in Edge Node published payloads.
     * @param useCirrusEncoder          true if the Cirrus Encoder should be used to (de)serialize the Sparkplug payload
     */
    public SparkplugTransmissionClient(String transmitterName, String serverSetName, String primaryHostId, EdgeNodeDescriptor edgeNodeDescriptor, boolean useAliases,
                                       boolean blockCommands, AuditProfile auditProfile, boolean alarmEventEnabled, String alarmJournalName, CompressionType compressionType,
                                       IHistoryStore historyStore, boolean enableStoreForwardByDefault, HistoryFlushType historyFlushType, long rebirthDebounceDelay,
                                       long reconciliationWindow, boolean includeSparkplugDataTypes, boolean useCirrusEncoder, boolean randomizeServerConnections,
                                       AgentAccessor agentAccessor, ActionTrigger actionTrigger) {
        // The compression type is not passed up; it is kept in this class's own field below.
        super(transmitterName, serverSetName, primaryHostId, edgeNodeDescriptor, useAliases,
                blockCommands, auditProfile, alarmEventEnabled, alarmJournalName, historyStore, enableStoreForwardByDefault, historyFlushType, rebirthDebounceDelay,
                reconciliationWindow, includeSparkplugDataTypes, useCirrusEncoder, randomizeServerConnections, agentAccessor, false, -1, actionTrigger);
        this.compressionType = compressionType;
    }

    //-------------------------------------------------------------------------------------------
    //Birth Methods
    //-------------------------------------------------------------------------------------------

    /**
     * This method publishes NBIRTH and DBIRTH messages for the agent associated with this TransmissionClient.
     *
     * @param actionTrigger
     * @param forceScan
     */
    @Override
    protected void publishBirthSequence(ActionTrigger actionTrigger, boolean forceScan, Date onlineTimestamp){
        // The outer finally clears the birth-build flag on every exit, including the early returns
        // and any exception thrown while gathering payloads.
        try {
            // Marks the birth as being built; it is cleared once the payloads are sorted (when
            // writes are allowed again) and once more in the finally block.
            setBirthBuildInProgress(true);

            //Reset sequence number
            this.setSeq(0);
            logger.debug("Bringing {} online with Birth certs", this.getEdgeNodeDescriptor());

            //Starting BIRTH sequence
            Date now = new Date();
            logger.debug("For {} - Starting Birth Sequence at {}", this.getEdgeNodeDescriptor(), now);

            logger.debug("Getting NBIRTH with actionTrigger={} and forceScan={} for {}", actionTrigger, forceScan, this.getEdgeNodeDescriptor());
            // Returns birth payloads keyed first by edge node and then by node or device
            // descriptor; only the entry for this client's own edge node is used, and if it is
            // missing or empty nothing is published and setBirthSequencePublished is never called.
            Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> payloadMap = this.getAgentAccessor().registerEventHandler();

            if(payloadMap != null && payloadMap.get(this.getEdgeNodeDescriptor()) != null){

                Map<SparkplugDescriptor, SparkplugBPayloadMap> edgeNodePayloadMap = payloadMap.get(this.getEdgeNodeDescriptor());

                if(edgeNodePayloadMap != null && !edgeNodePayloadMap.isEmpty()){

                    // Stays null unless a key of edge node type is found; if several were present,
                    // the last one iterated would win.
                    SparkplugBPayloadMap nBirthPayload = null;
                    // Keyed by device id; being a HashMap, the order in which DBIRTHs are
                    // published is not tied to the order the accessor produced them.
                    Map<String, SparkplugBPayloadMap> deviceBirthMap = new HashMap<>();

                    for(Map.Entry<SparkplugDescriptor, SparkplugBPayloadMap> payloadEntry : edgeNodePayloadMap.entrySet()) {
                        // Each key is sorted by its runtime type: device descriptors go to the
                        // DBIRTH map, edge node descriptors become the NBIRTH payload, and any
                        // other kind is only logged and dropped.
                        if(DeviceDescriptor.class.isAssignableFrom(payloadEntry.getKey().getClass())) {
                            logger.debug("Found DBIRTH for {}", payloadEntry.getKey());
                            deviceBirthMap.put(payloadEntry.getKey().getDeviceId(), payloadEntry.getValue());
                        } else if(EdgeNodeDescriptor.class.isAssignableFrom(payloadEntry.getKey().getClass())) {
                            logger.debug("Found NBIRTH for {}", payloadEntry.getKey());
                            nBirthPayload = payloadEntry.getValue();
                        } else {
                            logger.warn("Found invalid BIRTH for {}", payloadEntry.getKey());
                        }
                    }

                    //Allowing GCMD and NCMD writes now
                    setBirthBuildInProgress(false);

                    //Check to make sure we can still publish or else bail
                    if (!canPublish()) {
                        // Returning here skips the timing log at the end, but the outer finally
                        // still clears the build flag.
                        return;
                    }

                    //Publish body of birth message to broker
                    synchronized (getClientLock()) {
                        // Everything below runs while holding the client lock, and the finally
                        // wakes any threads waiting on it; notifyAll is legal only because this
                        // thread owns that monitor.
                        try {

                            //Place the node birth metric name/date values into global map
                            Topic nbirthTopic = new Topic("spBv1.0", this.getEdgeNodeDescriptor(), MessageType.NBIRTH);
                            // The reconciliation map is filled before prepNodeBirthMessage appends
                            // bdSeq, the Node Control metrics and the version metric, so those
                            // added metrics get no reconciliation entries.
                            ListIterator<Metric> iter = nBirthPayload.getMetrics().listIterator();
                            // ConcurrentHashMap rejects null keys and values, so a birth metric
                            // without a name or timestamp throws here and the sequence ends in the
                            // catch below.
                            Map<String, Date> reconciliationEdgeNodeMap = new ConcurrentHashMap<>();
                            // Registers a fresh map for this node, replacing whatever the previous
                            // birth stored under the same descriptor.
                            getReconciliationMap().put(this.getEdgeNodeDescriptor(), reconciliationEdgeNodeMap);
                            while (iter.hasNext()) {
                                Metric metric = iter.next();
                                reconciliationEdgeNodeMap.put(metric.getName(), metric.getTimestamp());
                            }
                            logger.info("{}: Publishing NBIRTH on Topic: {}", getCirrusClient().getClientId(), nbirthTopic);

                            // Stamps the payload with the current time and adds the control and
                            // info metrics to the same payload object before it is wrapped.
                            Message nbirthMessage = prepNodeBirthMessage(this.getEdgeNodeDescriptor(), nBirthPayload);

                            //Publish payload
                            performPublish(nbirthTopic, nbirthMessage.getPayload(), 0, false);

                            // With rolling history on, the history store is told the node name
                            // after the NBIRTH is published, and each device name after its own
                            // DBIRTH.
                            if (isRollingHistoryEnabled()) {
                                //Set the default store enabled state
                                getHistoryStore().setEdgeNodeName(this.getEdgeNodeDescriptor());
                            }

                            //Short delay between publishes
                            try {
                                // A 5 ms pause between publishes; once the interrupt flag is
                                // restored, each later sleep in this sequence throws at once, so
                                // the remaining pauses are skipped but publishing goes on.
                                Thread.sleep(5);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }

                            //Iterate through device birth map
                            for (Map.Entry entry : deviceBirthMap.entrySet()) {

                                //Check to make sure we can still publish or else bail
                                if (!canPublish()) {
                                    // Bailing mid-loop leaves the NBIRTH and any DBIRTHs already
                                    // sent on the broker, but the sequence is never marked
                                    // published and alarms are not reconciled.
                                    return;
                                }

                                // Builds the topic spBv1.0/<group>/DBIRTH/<edge node>/<device>.
                                // Its descriptor is also the key under which this device's
                                // reconciliation map is stored.
                                Topic dbirthTopic = new Topic("spBv1.0", this.getEdgeNodeDescriptor().getGroupId(), this.getEdgeNodeDescriptor().getEdgeNodeId(), (String) entry.getKey(), MessageType.DBIRTH);
                                SparkplugBPayloadMap deviceBirthPayload = (SparkplugBPayloadMap) entry.getValue();

                                iter = deviceBirthPayload.getMetrics().listIterator();
                                Map<String, Date> reconciliationDeviceMap = new ConcurrentHashMap<>();
                                getReconciliationMap().put(dbirthTopic.getSparkplugDescriptor(), reconciliationDeviceMap);
                                while (iter.hasNext()) {
                                    Metric metric = iter.next();
                                    reconciliationDeviceMap.put(metric.getName(), metric.getTimestamp());
                                }

                                logger.info("{}: Publishing DBIRTH on Topic: {}", getCirrusClient().getClientId(), dbirthTopic);
                                // prepDeviceBirthMessage stamps the payload's timestamp and adds
                                // the Device Control/Rebirth metric, after the reconciliation map
                                // above was filled.
                                DeviceDescriptor deviceDescriptor = new DeviceDescriptor(this.getEdgeNodeDescriptor(), (String) entry.getKey());
                                Message dbirthMessage = prepDeviceBirthMessage(deviceDescriptor, (SparkplugBPayloadMap) entry.getValue());

                                //Publish payload
                                performPublish(dbirthTopic, dbirthMessage.getPayload(), 0, false);

                                // Done per device so the history store learns each device name
                                // only once its DBIRTH has been published.
                                if (isRollingHistoryEnabled()) {
                                    //Set the default store enabled state
                                    getHistoryStore().setDeviceName(this.getEdgeNodeDescriptor(), (String) entry.getKey());
                                }

                                //Short delay between publishes
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                }
                            }

                            //Set Birth Sequence Published in ready mode
                            setBirthSequencePublished(true, onlineTimestamp);

                            //Reconcile the Alarm State if there are any
                            handleAlarms();
                        } catch (InterruptedException ie) {
                            // Unlike the sleep handlers above, an interrupt reaching this catch
                            // ends the sequence before it is marked published; the flag is
                            // restored for callers.
                            logger.error("Failed to publish birth sequence", ie);
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            // Any other failure is only logged; the sequence stays unpublished and
                            // the finally still wakes the waiting threads.
                            logger.error("Failed to publish birth sequence", e);
                        } finally {
                            logger.debug("{}: Notifying waiting publish threads based on completion of publishBirthSequence", Thread.currentThread());
                            // Runs on success and on failure, so threads blocked on the client
                            // lock waiting for the birth to end are always released.
                            getClientLock().notifyAll();
                        }
                    }
                }
            }

            // The finish message is logged at info level but only when debug is enabled; the last
            // argument is elapsed milliseconds since the start time taken at the top.
            if (logger.isDebugEnabled()) {
                //Stopping BIRTH sequence
                Date later = new Date();
                logger.info("For {} - Finished Birth Sequence at {} in {}", this.getEdgeNodeDescriptor(), later, later.getTime() - now.getTime());
            }
        }catch(Exception e){
            // Catches failures from gathering and sorting the payloads, which occur outside the
            // inner try.
            logger.error("Publish Birth Exception: ", e);
        } finally {
            setBirthBuildInProgress(false);
        }
    }

    /**
     * Checked before the NBIRTH and again before each DBIRTH. It returns false if the client has
     * stopped running, or if the MQTT client is null or not connected; the client id in the log
     * falls back to the text null.
     */
    private boolean canPublish(){
        if (!isStayRunning()) {
            logger.info("{}: Client has been shut down - bailing on BIRTH sequence publish for {}", this.getCirrusClient() != null? this.getCirrusClient().getClientId() : "null", this.getEdgeNodeDescriptor());
            return false;
        }

        if (this.getCirrusClient() == null || !this.getCirrusClient().isConnected()) {
            logger.info("{}: Client is {} - bailing on BIRTH sequence publish for {}", this.getCirrusClient() != null? this.getCirrusClient().getClientId() : "null", this.getCirrusClient() == null?"null":"not connected", this.getEdgeNodeDescriptor());
            return false;
        }

        return true;
    }

    /**
     * Returns null when the payload is null, when a shutdown is in progress or when building
     * fails. Otherwise it mutates the given payload by setting its timestamp and appending four
     * metrics (bdSeq, two Node Control booleans and the version), then wraps it in a message on
     * the NBIRTH topic.
     */
    @Override
    protected Message prepNodeBirthMessage(final EdgeNodeDescriptor edgeNodeDescriptor, final SparkplugBPayloadMap nBirthPayload) {
        try {
            if (nBirthPayload == null) {
                logger.info("Invalid payload to use in the NBIRTH");
                return null;
            }

            if (!isStayRunning()) {
                logger.info("Shutdown in progress - bailing on NBIRTH publish for transmitterName={} and edgeNodeDescriptor={}", getTransmitterName(), edgeNodeDescriptor);
                return null;
            }

            //Set the timestamp
            nBirthPayload.setTimestamp(new Date());

            //Add bdSeq number
            logger.debug("Setting the BD sequence number to {}", this.getLastBdSeq());
            // bdSeq is taken from the last value held by the base class, as an Int64 metric.
            addMetricToPayload(edgeNodeDescriptor, nBirthPayload, "bdSeq", MetricDataType.Int64, this.getLastBdSeq());
            // Both control metrics are published as false with their documentation strings as
            // descriptions.
            addMetricToPayload(edgeNodeDescriptor, nBirthPayload, "Node Control/Rebirth", MetricDataType.Boolean, false, SparkplugTransmissionClient
                    .NODE_REBIRTH_DOCUMENTATION);
            addMetricToPayload(edgeNodeDescriptor, nBirthPayload, "Node Control/Next Server", MetricDataType.Boolean, false, SparkplugTransmissionClient
                    .NODE_NEXT_SERVER_DOCUMENTATION);

            //Add the Transmission Version
            String transmissionVersion = "Unknown";
            // The version falls back to Unknown when the module manager is null or when no module
            // with this id is found.
            ModuleManager moduleManager = getGatewayContext().getModuleManager();
            if(moduleManager != null) {
                GatewayModule transmissionModule = moduleManager.getModule("com.valsaria.mqtt.transmission.gateway");
                transmissionVersion = transmissionModule == null ? transmissionVersion : transmissionModule.getInfo().getVersion().toString();
            } else {
                logger.warn("Failed to get Transmission version, module manager is null. Setting version to 'Unknown'");
            }
            logger.trace("Transmission Version is {}", transmissionVersion);
            // Joins to the metric name Node Info/Transmission Version.
            String versionMetricName = StringUtils.join(new String[]{"Node Info", "/", "Transmission Version"});
            addMetricToPayload(edgeNodeDescriptor, nBirthPayload, versionMetricName, MetricDataType.String, transmissionVersion, SparkplugTransmissionClient.TRANSMISSION_VERSION_DOCUMENTATION);

            //Create the NBIRTH message
           return new Message.MessageBuilder(new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NBIRTH), nBirthPayload).build();
        } catch (Exception e) {
            // The exception is passed as the last logger argument, so slf4j logs its stack trace
            // instead of using it for a placeholder.
            logger.error("Failed to build the NBIRTH message for transmitterName={} and edgeNodeDescriptor={}", getTransmitterName(), edgeNodeDescriptor, e);
            return null;
        }
    }

    /**
     * Method to publish device BIRTH certificates.
     */
    @Override
    protected Message prepDeviceBirthMessage(final DeviceDescriptor deviceDescriptor, final SparkplugBPayloadMap dBirthPayload) {
        // Same pattern as prepNodeBirthMessage: null on a null payload, on shutdown or on failure;
        // otherwise it timestamps the payload, appends one Device Control/Rebirth boolean set to
        // false, and wraps it for the DBIRTH topic.
        try {
            if (dBirthPayload == null) {
                logger.info("Invalid payload to use in the DBIRTH");
                return null;
            }

            if (!isStayRunning()) {
                logger.info("Shutdown in progress - bailing on DBIRTH publish for transmitterName={} and DeviceDescriptor={}", getTransmitterName(), deviceDescriptor);
                return null;
            }

            //Set the timestamp
            dBirthPayload.setTimestamp(new Date());

            //Add rebirth tag
            addMetricToPayload(deviceDescriptor, dBirthPayload, "Device Control/Rebirth", MetricDataType.Boolean, false);

            //Create the DBIRTH message
            return new Message.MessageBuilder(new Topic("spBv1.0", deviceDescriptor, MessageType.DBIRTH), dBirthPayload).build();
        } catch (Exception e) {
            logger.error("Failed to build the DBIRTH message for transmitterName={} and edgeNodeDescriptor={}", getTransmitterName(), dBirthPayload, e);
            return null;
        }
    }

    /**
     * Any existing callback is shut down and cleared before the new one is built, so at most one
     * callback is held by this client at a time.
     */
    @Override
    protected TransmissionMqttCallback getMqttCallback(boolean blockCommands, AuditProfile auditProfile) {
        if(sparkplugMqttCallback != null){
            logger.debug("Shutting down old MQTT callback for {}", getEdgeNodeDescriptor());
            sparkplugMqttCallback.shutdown();
            sparkplugMqttCallback = null;
        }

        logger.debug("Creating new SparkplugMqttCallback for {}", getEdgeNodeDescriptor());
        // The new callback gets the gateway context from the settings singleton, this client, the
        // command blocking flag, the audit profile, the alarm journal name and the alias setting.
        sparkplugMqttCallback = new SparkplugMqttCallback(TransmissionSettings.getInstance().getContext(), this, blockCommands, auditProfile, getAlarmJournalName(), this.isUseAliases());
        return sparkplugMqttCallback;
    }

    /**
     * This method shuts down this client.
     *
     * @param cleanup specifies whether we should cleanup Device metrics.
     * @param resetFirstConnection determines whether the client should be treated as a first time connection or not.
     */
    @Override
    public void shutdown(boolean cleanup, boolean resetFirstConnection) {
        // The callback is stopped before the base class shuts down the client.
        if(sparkplugMqttCallback != null){
            logger.debug("Shutting down old MQTT callback for {}", getEdgeNodeDescriptor());
            sparkplugMqttCallback.shutdown();
            sparkplugMqttCallback = null;
        }

        super.shutdown(cleanup, resetFirstConnection);
    }

    /**
     * A null payload becomes an empty array. The JSON data format yields the payload's JSON text
     * passed through the compression helper. Otherwise the binary encoder is used, with the
     * payload first compressed when the type is DEFLATE or GZIP. For example, with GZIP and binary
     * format, compress produces a payload that is then encoded with the same stripDataTypes flag.
     */
    @Override
    public byte[] getBytesToPublish(SparkplugBPayload payload, boolean stripDataTypes) throws IOException, SparkplugException {
        if(payload == null){
            return new byte[0];
        } else if(DataFormatType.Sparkplug_B_v1_0_JSON.equals(getDataFormatType())){
            // String.getBytes() with no argument uses the platform default charset.
            return CompressionUtils.compressBytes(CirrusPayloadUtil.toJsonString(payload).getBytes(), compressionType);
        } else {
            //Generate payload
            CirrusSparkplugBPayloadEncoder encoder = new CirrusSparkplugBPayloadEncoder(this.isUseCirrusEncoder());
            if (compressionType != null) {
                switch (compressionType) {
                    case DEFLATE:
                        // DEFLATE and GZIP differ only in the algorithm passed to compress; both
                        // encode the resulting payload rather than the original.
                        return encoder.getBytes(CirrusPayloadUtil.compress(payload, this.isUseCirrusEncoder(), CompressionAlgorithm.DEFLATE, false), stripDataTypes);
                    case GZIP:
                        return encoder.getBytes(CirrusPayloadUtil.compress(payload, this.isUseCirrusEncoder(), CompressionAlgorithm.GZIP, false), stripDataTypes);
                }
            }

            // Reached for a null compression type and for any type other than DEFLATE or GZIP.
            return encoder.getBytes(payload, stripDataTypes);
        }
    }

    //-------------------------------------------------------------------------------------------
    //Public methods
    //-------------------------------------------------------------------------------------------


    @Override
    public long getNextSeqNum() {
        // Returns the stored value and stores the next one, so values run from 0 to 255: with 255
        // stored it returns 255 and stores 256, and the next call sees 256, returns 0 and stores
        // 1.
        long seqNum = getSeq();
        // 256 can be stored by the previous call, so the reset is done here on read rather than on
        // write.
        if (seqNum == 256) {
            seqNum = 0;
        }
        logger.trace("INC: SEQ number is: {}", seqNum);

        //Increment the sequence for next publish
        setSeq(seqNum + 1);
        return seqNum;
    }

    @Override
    public void decSeqNum() {
        // Steps the stored value back by one, wrapping 0 to 255. For example, after getNextSeqNum
        // hands out 255 and stores 256, this stores 255, so that number is handed out again.
        long seqNum = getSeq();
        if (seqNum == 0) {
            seqNum = 255;
        } else {
            seqNum = seqNum - 1;
        }
        logger.trace("DEC: SEQ number is: {}", seqNum);

        //Decrement the sequence for next publish
        setSeq(seqNum);
    }

    @Override
    protected String getDeathTopic() {
        // Builds spBv1.0/<group>/NDEATH/<edge node>, the same string used as the third
        // subscription topic.
        return StringUtils.join(new String[] {"spBv1.0", "/",  this.getEdgeNodeDescriptor().getGroupId(), "/NDEATH/", this.getEdgeNodeDescriptor().getEdgeNodeId()});
    }

    @Override
    protected byte[] getDeathPayloadBytes() throws Exception {
        // The death payload comes from the agent accessor and is encoded with data types kept,
        // using the same format and compression as other publishes; a null message throws instead
        // of publishing empty bytes.
        Message message = getAgentAccessor().getNodeDeathMessage(getEdgeNodeDescriptor());
        if(message != null){
            return getBytesToPublish(message.getPayload(), false);
        } else {
            throw new InternalErrorCirrusException("Death message is null");
        }
    }

    @Override
    protected Pair<String[], int[]> getSubscriptionTopics() {
        // The topic array and the QoS array are matched by index, with all three subscriptions at
        // QoS 0.
        String[] subscriptionTopics = new String[3];
        int[] qos = {0, 0, 0};

        //NCMD
        String topic = StringUtils.join(new String[] {"spBv1.0", "/",  this.getEdgeNodeDescriptor().getGroupId(), "/NCMD/", this.getEdgeNodeDescriptor().getEdgeNodeId()});
        // The client id is read for this trace message even when trace logging is off, so the MQTT
        // client must already exist when this method runs.
        logger.trace("Client {} subscribing on {}", this.getCirrusClient().getClientId(), topic);
        subscriptionTopics[0] = topic;

        //DCMD topic
        topic = StringUtils.join(new String[] {"spBv1.0", "/",  this.getEdgeNodeDescriptor().getGroupId(), "/DCMD/", this.getEdgeNodeDescriptor().getEdgeNodeId(), "/#"});
        logger.trace("Client {} subscribing on {}", this.getCirrusClient().getClientId(), topic);
        subscriptionTopics[1] = topic;

        //NDEATH topic
        topic = StringUtils.join(new String[] {"spBv1.0", "/",  this.getEdgeNodeDescriptor().getGroupId(), "/NDEATH/", this.getEdgeNodeDescriptor().getEdgeNodeId()});
        logger.trace("Client {} subscribing on {}", this.getCirrusClient().getClientId(), topic);
        subscriptionTopics[2] = topic;

        return Pair.of(subscriptionTopics, qos);
    }

    @Override
    protected TransmitterType getTransmitterType() {
        // Identifies this client as the Sparkplug B transmitter type.
        return TransmitterType.SPARKPLUG_B;
    }

    /**
     * Reconciles the current Alarm State at startup by publishing an AlarmReconciliation DataSet for the edge node
     * and each of its devices.
     *
     * @throws Exception occurs on an error publishing the reconciliation.
     */
    @Override
    public void handleAlarms() throws Exception {
        // With alarm events enabled, it gathers this node's descriptor and its device descriptors
        // and fetches their current alarm metrics in one bulk call. For each returned descriptor
        // that belongs to this node, it publishes one transient AlarmReconciliation DataSet metric
        // on NDATA or DDATA. With events disabled, it only logs.
        if (isAlarmEventEnabled()) {
            Set<SparkplugDescriptor> sparkplugDescriptors = new HashSet<>();
            // A null or empty device set still leaves the edge node descriptor in the request set.
            Set<String> deviceIds = getAgentAccessor().getDeviceIds(getEdgeNodeDescriptor());
            sparkplugDescriptors.add(getEdgeNodeDescriptor());
            if (deviceIds != null && !deviceIds.isEmpty()) {
                for (String deviceId : deviceIds) {
                    sparkplugDescriptors.add(new DeviceDescriptor(getEdgeNodeDescriptor(), deviceId));
                }
            }

            //Get all existing alarm state for this agent once (i.e. bulk)
            Map<SparkplugDescriptor, TreeMap<Long, List<Metric>>> currentAlarmMetrics = AgentAlarmManager.getInstance().getAllCurrentAlarmMetrics(getGatewayContext(), sparkplugDescriptors, getAgentAccessor());
            if (currentAlarmMetrics != null) {

                //Only handle the alarms for this connection
                for (Map.Entry<SparkplugDescriptor, TreeMap<Long, List<Metric>>> entry : currentAlarmMetrics.entrySet()) {
                    SparkplugDescriptor sparkplugDescriptor = entry.getKey();
                    // Only group and edge node ids are compared, so the node's own descriptor and
                    // every device descriptor under it pass, while entries for other nodes are
                    // skipped.
                    if (sparkplugDescriptor.getGroupId().equals(getEdgeNodeDescriptor().getGroupId()) && sparkplugDescriptor.getEdgeNodeId().equals(getEdgeNodeDescriptor().getEdgeNodeId())) {
                        // These are the values of a TreeMap, so the alarm lists are read in
                        // ascending key order and the DataSet rows follow that order.
                        Collection<List<Metric>> metricLists = currentAlarmMetrics.get(sparkplugDescriptor).values();

                        if (metricLists != null) {
                            //Setup the topic for the alarm reconciliation
                            Topic dataTopic;
                            // Device descriptors are published on DDATA for that device, and the
                            // node descriptor on NDATA.
                            if (sparkplugDescriptor.isDeviceDescriptor()) {
                                dataTopic = new Topic("spBv1.0", (DeviceDescriptor) sparkplugDescriptor, MessageType.DDATA);
                            } else {
                                dataTopic = new Topic("spBv1.0", (EdgeNodeDescriptor) sparkplugDescriptor, MessageType.NDATA);
                            }
                            SparkplugBPayload dataPayload = new SparkplugBPayload.SparkplugBPayloadBuilder().createPayload();
                            // Always holds exactly one metric, the AlarmReconciliation DataSet, so
                            // the count in the debug log below is 1 whenever a publish happens.
                            List<Metric> payloadMetrics = new ArrayList<>();

                            //Setup the DataSet for the Reconciliation
                            DataSet.DataSetBuilder dsb = new DataSet.DataSetBuilder(6)
                                    .addColumnNames(Arrays.asList("MetricName", "ID", "Alarm", "Protocol", "AlarmSrc", "SparkplugDescriptor"))
                                    .addTypes(Arrays.asList(DataSetDataType.String, DataSetDataType.String, DataSetDataType.String, DataSetDataType.String, DataSetDataType.String,
                                            DataSetDataType.String));

                            //Add the active alarms at the time of the snapshot
                            for (List<Metric> metricList : metricLists) {
                                // Empty or null lists add no rows; if every list is empty, a
                                // DataSet with zero rows is still published for the descriptor.
                                if (metricList != null && !metricList.isEmpty()) {
                                    for (Metric metric : metricList) {
                                        // The metadata description must parse as a JSON object
                                        // with a src string, or the JSON library throws and the
                                        // exception leaves handleAlarms.
                                        JSONObject jsonObj = new JSONObject(metric.getMetaData().getDescription());
                                        // Each row holds six strings in column order: metric name,
                                        // the id property, the metric value as the alarm, the
                                        // fixed protocol MQTT, the src from the description JSON,
                                        // and the descriptor text.
                                        dsb.addRow(
                                                new Row.RowBuilder().addValues(
                                                                Arrays.asList(
                                                                        new Value<>(DataSetDataType.String, metric.getName()),
                                                                        new Value<>(DataSetDataType.String, (String) metric.getProperties().get("id").getValue()),
                                                                        new Value<>(DataSetDataType.String, (String) metric.getValue()),
                                                                        new Value<>(DataSetDataType.String, "MQTT"),
                                                                        new Value<>(DataSetDataType.String, jsonObj.getString("src")),
                                                                        new Value<>(DataSetDataType.String, dataTopic.getSparkplugDescriptor().toString())
                                                                )
                                                        ).createRow()
                                        );
                                    }
                                }
                            }
                            DataSet alarmReconciliationDataSet = dsb.createDataSet();
                            logger.trace("Adding the AlarmReconciliation with {}", alarmReconciliationDataSet);
                            // Marked transient and given the current time, with content type
                            // AlarmReconciliation in its metadata.
                            payloadMetrics.add(
                                    new Metric.MetricBuilder("AlarmReconciliation", MetricDataType.DataSet, alarmReconciliationDataSet)
                                            .metaData(new MetaData.MetaDataBuilder().contentType("AlarmReconciliation").createMetaData())
                                            .isTransient(true).timestamp(new Date()).createMetric()
                            );
                            dataPayload.addMetrics(payloadMetrics);
                            logger.debug("Publishing {} alarms at startup for {}", payloadMetrics.size(), sparkplugDescriptor);
                            // One publish per matching descriptor at QoS 0 without retain; a
                            // failure here propagates to the caller, which for the birth sequence
                            // is the inner catch.
                            performPublish(dataTopic, dataPayload, 0, false);

                            try {
                                // Same 5 ms pause as between birth publishes; an interrupt
                                // restores the flag and the loop continues.
                                Thread.sleep(5);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    } else {
                        // Descriptors from other edge nodes are left to the client for that node.
                        logger.trace("Not handling alarms for SparkplugDescriptor={} because this is the {} TransmissionClient", sparkplugDescriptor, getEdgeNodeDescriptor());
                    }
                }
            }
        } else {
            // With alarm events disabled, nothing is fetched or published.
            logger.debug("Not reconciling alarms since they are not enabled for {}", this.getEdgeNodeDescriptor());
        }
    }
}
