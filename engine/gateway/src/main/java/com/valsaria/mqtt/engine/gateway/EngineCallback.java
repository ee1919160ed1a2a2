/*
 * Receives MQTT client events and routes each incoming message to a payload handler that runs on
 * one of several single-thread executors, chosen by topic. Topics starting with "SM/" go to a
 * system-metric executor. Sparkplug B matches go to one of threadCount executors keyed by group
 * and edge node, and custom namespace matches go to one keyed by the whole topic. Everything else
 * runs on a single general executor, which picks among the Sparkplug A, Elecsys, Xirgo, STATE,
 * tags and Kura handlers. Sparkplug B, custom namespace and general tasks scheduled here record
 * their elapsed time in messageProcessingLatency. On connection loss it clears client state,
 * disconnects edge nodes, stamps offline tags and may reconnect; setMqttClients has to be called
 * before any events arrive, and shutdown stops every executor.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.mqtt.util.TopicUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.asset.AssetEdgeNode;
import com.valsaria.mqtt.engine.gateway.asset.LocationServicePayloadHandler;
import com.valsaria.mqtt.engine.gateway.bed.BedCmdPayloadHandler;
import com.valsaria.mqtt.engine.gateway.bed.BedEdgeNode;
import com.valsaria.mqtt.engine.gateway.bed.BedPayloadHandler;
import com.valsaria.mqtt.engine.gateway.bed.BedTagsPayloadHandler;
import com.valsaria.mqtt.engine.gateway.bed.JpegPayloadHandler;
import com.valsaria.mqtt.engine.gateway.json.JsonPayloadHandler;
import com.valsaria.mqtt.engine.gateway.kura.KuraEdgeNode;
import com.valsaria.mqtt.engine.gateway.kura.KuraPayloadHandler;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceType;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugAPayloadHandler;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugBPayloadHandler;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.valsaria.mqtt.engine.gateway.string.StringPayloadHandler;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.ClientCallback;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.eclipse.tahu.util.TopicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineCallback implements ClientCallback {

    private static Logger logger = LoggerFactory.getLogger(EngineCallback.class.getName());

    /**
     * Executor count per group when latching is off; with latching on, the constructor uses 1
     * instead.
     */
    private static final int DEFAULT_NUM_OF_THREADS = 100;

    /**
     * Sparkplug B executors, each single-threaded; a message's slot comes from hashing its group
     * and edge node, so one node's messages are handled one at a time in arrival order.
     */
    private final ThreadPoolExecutor[] sparkplugBExecutors;
    /**
     * Custom namespace executors, sized like sparkplugBExecutors but indexed by a hash of the full
     * topic.
     */
    private final ThreadPoolExecutor[] customNamespaceExecutors;
    /**
     * Single thread for every message that matches neither the system-metric prefix, Sparkplug B
     * nor a custom namespace, so those messages are processed strictly one after another.
     */
    private final ThreadPoolExecutor generalExecutor;
    /**
     * Separate single thread for "SM/" topics, so system metrics never wait behind namespace
     * traffic in another queue.
     */
    private final ThreadPoolExecutor sysMetricExecutor;
    private final EdgeNodeManager edgeNodeManager;

    /**
     * Server-name-to-client map, used to drop messages from unknown servers and to act on
     * connection loss; it stays null until setMqttClients is called.
     */
    private Map<MqttServerName, CirrusClient> cirrusClients;
    private EngineSettingsAccessor engineSettingsAccessor;

    private NamespaceSettings namespaceSettings;

    /**
     * Length of both executor arrays; getThreadPoolExecutorIndex and shutdown rely on it matching
     * them.
     */
    private int threadCount;

    /**
     * Nanoseconds from arrival to end of handling for the most recently finished task, overwritten
     * by whichever executor thread finishes last; it stays -1 until the first task completes.
     */
    private long messageProcessingLatency = -1;

    /**
     * Namespace names that are skipped even when their subscription matches; a filtered name lets
     * the message fall through to the next routing branch.
     */
    private Set<String> filteredNamespaces;
    /**
     * Subscription filters per built-in namespace, held as arrays so matchesNamespace can test
     * each filter in turn.
     */
    private final Map<NamespaceType, String[]> namespaceSubscriptions;

    /**
     * Passed unchanged to the Sparkplug and Elecsys handler constructors.
     */
    private final boolean isBlockAutoRebirth;

    /**
     * True exactly when a SequenceReorderManager was supplied; it sends Sparkplug B messages
     * through that manager instead of queuing them directly.
     */
    private final boolean enableSequenceReordering;
    private final SequenceReorderManager sequenceReorderManager;

    /**
     * Created only when latching is enabled and null otherwise; it is handed to the JSON and
     * string custom namespace handlers in either case.
     */
    private final LatchHandler latchHandler;

    public EngineCallback(EngineSettingsAccessor engineSettingsAccessor,
                          EdgeNodeManager edgeNodeManager,
                          List<Map<String, String>> elecsysTopicTokenFilters,
                          List<Map<String, String>> spaTopicTokenFilters,
                          List<Map<String, String>> spbTopicTokenFilters,
                          Set<String> filteredNamespaces,
                          boolean isBlockAutoRebirth,
                          SequenceReorderManager sequenceReorderManager) {
        // The general and system-metric executors exist regardless of the latching setting.
        generalExecutor = ThreadUtils.getNamedSingleThreadExecutor("MQTTEngineGen");
        sysMetricExecutor = ThreadUtils.getNamedSingleThreadExecutor("MQTTEngineSys");

        this.engineSettingsAccessor = engineSettingsAccessor;
        this.edgeNodeManager = edgeNodeManager;
        namespaceSettings = NamespaceSettings.getInstance();

        // With latching on, each executor group has one slot, so every Sparkplug B message, and
        // likewise every custom namespace message, is handled in a single global order.
        if (EngineSettings.getInstance().isEnableLatching()) {
            threadCount = 1;
        } else {
            threadCount = DEFAULT_NUM_OF_THREADS;
        }

        // Create thread pool groups for the Sparkplug B and custom namespace executors
        sparkplugBExecutors = new ThreadPoolExecutor[threadCount];
        customNamespaceExecutors = new ThreadPoolExecutor[threadCount];

        this.filteredNamespaces = filteredNamespaces;

        // Thread names carry the slot index; for example, slot 7 runs on "MQTTEngineSparkplug-7"
        // and "MQTTEngineCust-7".
        for (int i = 0; i < threadCount; i++) {
            sparkplugBExecutors[i] = ThreadUtils.getNamedSingleThreadExecutor(StringUtils.join("MQTTEngineSparkplug-", i));
            customNamespaceExecutors[i] = ThreadUtils.getNamedSingleThreadExecutor(StringUtils.join("MQTTEngineCust-", i));
        }

        // These calls only log the generated subscriptions; the same strings are generated again
        // below for namespaceSubscriptions.
        logger.trace("Elecsys Subscriptions: {}", NamespaceType.Elecsys.getSubscriptions(elecsysTopicTokenFilters));
        logger.trace("Sparkplug A Subscriptions: {}", NamespaceType.SparkplugA.getSubscriptions(spaTopicTokenFilters));
        logger.trace("Sparkplug B Subscriptions: {}", NamespaceType.SparkplugB.getSubscriptions(spbTopicTokenFilters));

        namespaceSubscriptions = new HashMap<>();
        // Each namespace's subscriptions come back as one comma-separated string, which is split
        // here into individual topic filters.
        namespaceSubscriptions.put(NamespaceType.SparkplugB, NamespaceType.SparkplugB.getSubscriptions(spbTopicTokenFilters).split(","));
        namespaceSubscriptions.put(NamespaceType.SparkplugA, NamespaceType.SparkplugA.getSubscriptions(spaTopicTokenFilters).split(","));
        namespaceSubscriptions.put(NamespaceType.Elecsys, NamespaceType.Elecsys.getSubscriptions(elecsysTopicTokenFilters).split(","));
        // Xirgo takes no token filters, so its subscriptions are generated from null.
        namespaceSubscriptions.put(NamespaceType.Xirgo, NamespaceType.Xirgo.getSubscriptions(null).split(","));

        this.isBlockAutoRebirth = isBlockAutoRebirth;

        // A null manager disables reordering; both final fields are assigned in each branch.
        if (sequenceReorderManager != null) {
            this.enableSequenceReordering = true;
            this.sequenceReorderManager = sequenceReorderManager;
        } else {
            this.enableSequenceReordering = false;
            this.sequenceReorderManager = null;
        }

        // Latching is read again from EngineSettings here, and the handler gets its context, tag
        // provider, timeout and latch tags from those settings at construction.
        if (EngineSettings.getInstance().isEnableLatching()) {
            EngineSettings engineSettings = EngineSettings.getInstance();
            this.latchHandler = new LatchHandler(
                    engineSettings.getContext(),
                    engineSettings.getManagedTagProvider(),
                    engineSettings.getManagedTagProviderName(),
                    engineSettings.isEnableLatching(),
                    engineSettings.getLatchTimeout(),
                    engineSettings.getLatchTags()
                );
        } else {
            this.latchHandler = null;
        }
    }

    /**
     * Iterates threadCount slots, which covers both executor arrays because they share that
     * length.
     */
    public void shutdown() {
        logger.info("Shutting down EngineCallback");
        ThreadUtils.shutdownExecutorNow(generalExecutor);
        ThreadUtils.shutdownExecutorNow(sysMetricExecutor);
        for (int i = 0; i < threadCount; i++) {
            ThreadUtils.shutdownExecutorNow(sparkplugBExecutors[i]);
            ThreadUtils.shutdownExecutorNow(customNamespaceExecutors[i]);
        }
    }

    /**
     * Must be set before any messageArrived or connectionLost call, since both look up clients in
     * this map.
     */
    public void setMqttClients(Map<MqttServerName, CirrusClient> cirrusClients) {
        this.cirrusClients = cirrusClients;
    }

    public long getMessageProcessingLatency() {
        return messageProcessingLatency;
    }

    /**
     * Called from executor threads at the end of each handled message; the value is replaced, not
     * accumulated.
     */
    public void updateMessageProcessingLatency(long latency) {
        this.messageProcessingLatency = latency;
    }

    /**
     * Only validates and dispatches here; payload parsing happens later on the chosen executor
     * thread.
     */
    @Override
    public void messageArrived(MqttServerName server, MqttServerUrl url, MqttClientId clientId, String topic, MqttMessage message) {
        try {
            CirrusClient client = cirrusClients.get(server);
            // A message from a server not in cirrusClients is dropped, and the known server names
            // are logged one by one to show what was expected.
            if (client == null) {
                logger.error("Message arrived on topic {} from unknown client {} on {}", topic, clientId, server);
                for (Map.Entry<MqttServerName, CirrusClient> entry : cirrusClients.entrySet()) {
                    logger.error("Failed - but found: {}", entry.getKey());
                }
                return;
            }
            logger.trace("Message arrived on topic {} from client {}", topic, clientId);

            if (topic == null) {
                logger.error("Invalid null topic");
                return;
            } else {
                // The split topic and arrival time are computed once and captured by whichever
                // task runs, so the recorded latency includes time spent waiting in the executor
                // queue.
                String[] splitTopic = TopicUtil.getSplitTopic(topic);
                long arrivedTime = System.nanoTime();
                // System-metric topics are tested first, so an "SM/" topic never reaches namespace
                // matching; these tasks do not update the latency.
                if (topic.startsWith("SM/")) {
                    sysMetricExecutor.execute(() -> {
                        try {
                            // A new handler is built for each message, as are all the handlers
                            // below.
                            new SystemMetricPayloadHandler(this.engineSettingsAccessor)
                                .handlePayload(topic, splitTopic, message, server, clientId);
                        } catch (Throwable t1) {
                            logger.error("Failed to handle message on topic {}", topic, t1);
                        }
                    });
                } else if (matchesNamespace(topic, NamespaceType.SparkplugB)
                        && namespaceSettings.isEnabled(NamespaceType.SparkplugB.getName())
                        && !filteredNamespaces.contains(NamespaceType.SparkplugB.getName())) {

                    // Messages from the same group and edge node always go to the same executor
                    String key = StringUtils.join(splitTopic[1], "/", splitTopic[3]);
                    // Example: topic spBv1.0/G1/NDATA/E1 gives the key "G1/E1", so all G1/E1
                    // messages share one slot whatever the message type.
                    int index = getThreadPoolExecutorIndex(key, this.threadCount);
                    logger.debug("Adding Sparkplug B message to ThreadPoolExecutor {} :: {}", index, sparkplugBExecutors[index].getQueue().size());

                    ThreadPoolExecutor executor = sparkplugBExecutors[index];

                    // When reordering, the manager receives this callback, the chosen executor and
                    // the arrival time instead of a task being queued here.
                    if (enableSequenceReordering) {
                        // Will call executor internally
                        sequenceReorderManager.handlePayload(this, executor, engineSettingsAccessor, edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class), topic, splitTopic, message, server, clientId, arrivedTime);
                    } else {
                        executor.execute(() -> {
                            try {
                                // The tag provider, property-change blocking and latching settings
                                // are read from EngineSettings when the task runs, not when the
                                // message arrived.
                                new SparkplugBPayloadHandler(
                                        EngineSettings.getInstance().getManagedTagProvider(),
                                        "MQTT Engine",
                                        engineSettingsAccessor,
                                        edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
                                        isBlockAutoRebirth,
                                        EngineSettings.getInstance().isBlockTagPropertyChanges(),
                                        EngineSettings.getInstance().isEnableLatching(),
                                        EngineSettings.getInstance().getLatchTimeout(),
                                        engineSettingsAccessor.getDefaultNamespaceConversions(EngineGwHook.NAMESPACE_SPARKPLUG_B_RECORD_ID))
                                    .handlePayload(topic, splitTopic, message,
                                            server, clientId);
                            } catch (Throwable t1) {
                                logger.error("Failed to handle Sparkplug B message on topic {}", topic, t1);
                            } finally {
                                // Always update the message processing latency
                                long latency = System.nanoTime() - arrivedTime;
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Updating message processing latency {}", latency);
                                }
                                updateMessageProcessingLatency(latency);
                            }
                        });
                    }
                } else {
                    // Reached for any non-"SM/" topic that is not an enabled, unfiltered Sparkplug
                    // B match, including Sparkplug B topics whose namespace is disabled or
                    // filtered.
                    CustomNamespaceRecord customNamespaceRecord;
                    // Only the first record whose subscription matches is considered; if that
                    // record is filtered, the message goes to the general executor even if a later
                    // record would match.
                    if ((customNamespaceRecord = matchesCustomNamespace(topic)) != null
                            && !filteredNamespaces.contains(customNamespaceRecord.getName())) {
                        // Messages on the same topic always go to the same custom namespace
                        // executor, so they are handled in arrival order.
                        int index = getThreadPoolExecutorIndex(topic, this.threadCount);
                        ThreadPoolExecutor executor = customNamespaceExecutors[index];
                        logger.trace("Adding Custom Namespace message to ThreadPoolExecutor MQTTEngineCust :: {}", executor.getQueue().size());

                        executor.execute(() -> {
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Custom Namespace match on topic {}", topic);
                                }
                                // The record's JSON flag picks the handler; both handlers get the
                                // latch handler, which is null without latching, and the record's
                                // conversions fetched for each message.
                                if (customNamespaceRecord.getJsonPayload()) {
                                    new JsonPayloadHandler(customNamespaceRecord, latchHandler, engineSettingsAccessor.getCustomNamespaceConversions(customNamespaceRecord.getId()))
                                        .handlePayload(topic, splitTopic, message, server, clientId);
                                } else {
                                    new StringPayloadHandler(customNamespaceRecord, latchHandler, engineSettingsAccessor.getCustomNamespaceConversions(customNamespaceRecord.getId()))
                                        .handlePayload(topic, splitTopic, message, server, clientId);
                                }
                            } catch (Throwable t1) {
                                logger.error("Failed to handle message on topic {}", topic, t1);
                            } finally {
                                // Always update the message processing latency
                                long latency = System.nanoTime() - arrivedTime;
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Updating message processing latency {}", latency);
                                }
                                updateMessageProcessingLatency(latency);
                            }
                        });
                    } else {
                        logger.debug("Adding General message (non-SparkplugB) to ThreadPoolExecutor MQTTEngineGen :: {}", generalExecutor.getQueue().size());
                        // The general task tests namespaces in a fixed order and the first match
                        // wins: Sparkplug A, Elecsys, Xirgo, STATE, five-token tags, Kura
                        // lifecycle, then BLE_APP_V1. A topic that matches none is ignored but
                        // still updates the latency.
                        generalExecutor.execute(() -> {
                            try {
                                // head is the first topic token, used by the Elecsys, STATE and
                                // tags branches.
                                String head = splitTopic[0];
                                if (matchesNamespace(topic, NamespaceType.SparkplugA)
                                        && namespaceSettings.isEnabled(NamespaceType.SparkplugA.getName())
                                        && !filteredNamespaces.contains(NamespaceType.SparkplugA.getName())) {
                                    new SparkplugAPayloadHandler(engineSettingsAccessor,
                                            edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
                                            isBlockAutoRebirth,
                                            EngineSettings.getInstance().getManagedTagProvider(),
                                            "MQTT Engine",
                                            EngineSettings.getInstance().getPropertyMatcher(),
                                            EngineSettings.getInstance().isBlockTagPropertyChanges()).handlePayload(topic, splitTopic, message, server, clientId);
                                } else if (matchesNamespace(topic, NamespaceType.Elecsys)
                                        && namespaceSettings.isEnabled(NamespaceType.Elecsys.getName())
                                        && !filteredNamespaces.contains(NamespaceType.Elecsys.getName())) {
                                    // Elecsys sub-types are chosen by substring of head, checked
                                    // in this order, so a head containing both "RBE" and "tags"
                                    // goes to BedPayloadHandler; a head containing none of the
                                    // four markers is not handled.
                                    if (head.contains("RBE")) {
                                        new BedPayloadHandler(
                                                engineSettingsAccessor,
                                                edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class),
                                                isBlockAutoRebirth)
                                            .handlePayload(topic, splitTopic, message, server, clientId);
                                    } else if (head.contains("JPG")) {
                                        new JpegPayloadHandler(
                                                engineSettingsAccessor,
                                                edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class),
                                                isBlockAutoRebirth)
                                            .handlePayload(topic, splitTopic, message, server, clientId);
                                    } else if (head.contains("sys") || head.contains("cmd")) {
                                        new BedCmdPayloadHandler().handlePayload(topic, splitTopic, message, server, clientId);
                                    } else if (head.contains("tags")) {
                                        new BedTagsPayloadHandler(
                                                engineSettingsAccessor,
                                                edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class),
                                                isBlockAutoRebirth)
                                            .handlePayload(topic, splitTopic, message, server, clientId);
                                    }
                                } else if (matchesNamespace(topic, NamespaceType.Xirgo)
                                        && namespaceSettings.isEnabled(NamespaceType.Xirgo.getName())
                                        && !filteredNamespaces.contains(NamespaceType.Xirgo.getName())) {
                                    new LocationServicePayloadHandler(
                                            engineSettingsAccessor,
                                            edgeNodeManager.getEdgeNodeAccessor(AssetEdgeNode.class))
                                        .handlePayload(topic, splitTopic, message, server, clientId);
                                } else if ("STATE".equals(head) || "State".equals(head)) {
                                    // Both "STATE" and "State" heads are accepted; any other
                                    // casing falls through.
                                    new StatePayloadHandler(engineSettingsAccessor).handlePayload(topic, splitTopic, message, server, clientId);
                                } else if (splitTopic.length == 5 && "tags".equals(head)) {
                                    // Example: tags/a/b/c/d has five tokens and the head "tags",
                                    // so it lands here; this branch is reached only when the
                                    // Elecsys branch above did not match.
                                    new BedTagsPayloadHandler(
                                            engineSettingsAccessor,
                                            edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class),
                                            isBlockAutoRebirth).handlePayload(topic, splitTopic, message, server, clientId);
                                } else if (splitTopic.length == 5 && "MQTT".equals(splitTopic[3])) {
                                    // Standard/official Kura Cloud
                                    logger.info("Got official Kura lifycycle message: {}", topic);

                                    // Reached for five-token topics whose fourth token is "MQTT",
                                    // e.g. $EDC/acct/client/MQTT/BIRTH.
                                    new KuraPayloadHandler(
                                            engineSettingsAccessor,
                                            edgeNodeManager.getEdgeNodeAccessor(KuraEdgeNode.class),
                                            EngineSettings.getInstance().getManagedTagProvider(),
                                            "MQTT Engine")
                                                .handlePayload(topic, splitTopic, message, server, clientId);
                                } else if (splitTopic.length >= 4 && "BLE_APP_V1".equals(splitTopic[2])) {
                                    // Topics with at least four tokens and "BLE_APP_V1" as the
                                    // third token also go to the Kura handler; the inner catch
                                    // logs their failures separately, so these failures never
                                    // reach the outer catch.
                                    try {
                                        new KuraPayloadHandler(
                                                engineSettingsAccessor,
                                                edgeNodeManager.getEdgeNodeAccessor(KuraEdgeNode.class),
                                                EngineSettings.getInstance().getManagedTagProvider(),
                                                "MQTT Engine")
                                            .handlePayload(topic, splitTopic, message, server, clientId);
                                    } catch (Throwable t1) {
                                        logger.error("Failed to handle kura subnode data on topic: {}", topic, t1);
                                    }
                                }
                            } catch (Throwable t1) {
                                logger.error("Failed to handle message on topic {}", topic, t1);
                            } finally {
                                // Always update the message processing latency
                                long latency = System.nanoTime() - arrivedTime;
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Updating message processing latency {}", latency);
                                }
                                updateMessageProcessingLatency(latency);
                            }
                        });
                    }
                }
            }
        } catch (Throwable t) {
            // Catches anything thrown during lookup, matching or dispatch, so the callback itself
            // never throws back to its caller.
            logger.error("Failed to handle message on topic {}", topic, t);
        }
    }

    // Method returns the index for which the ThreadPoolExecutor needs to go in
    // "sparkplugBExecutors"
    private int getThreadPoolExecutorIndex(String key, int numOfThreadPoolExecutors) {
        // The remainder of hashCode by n lies between -(n-1) and n-1, so its absolute value is a
        // valid index. For example, hashCode -250 with 100 executors gives -50, then 50; with one
        // executor the index is always 0.
        return Math.abs(key.hashCode() % numOfThreadPoolExecutors);
    }

    /**
     * Returns true on the first filter that TopicUtils.matchTopic accepts; the namespace must be
     * one of the four keys filled in by the constructor.
     */
    private boolean matchesNamespace(String topic, NamespaceType namespace) {
        for (String sub : namespaceSubscriptions.get(namespace)) {
            if (TopicUtils.matchTopic(topic, sub)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Custom namespace records are fetched from settings on every call. Each record's subscription
     * is split on commas and tested filter by filter, and the method returns null when nothing
     * matches.
     */
    private CustomNamespaceRecord matchesCustomNamespace(String topic) {
        List<CustomNamespaceRecord> records = engineSettingsAccessor.getCustomNamespaceRecords();
        for (CustomNamespaceRecord record : records) {
            String[] subs = record.getSubscription().split(",");
            for (String sub : subs) {
                if (TopicUtils.matchTopic(topic, sub)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Steps run in order: clear the client's connection count, disconnect all edge nodes tied to
     * that client, stamp the offline date, mark the primary host offline, then reconnect if the
     * client allows it.
     */
    @Override
    public void connectionLost(MqttServerName mqttServerName, MqttServerUrl url, MqttClientId cliendId, Throwable cause) {
        logger.warn("Connection Lost to - {} :: {} :: {}", mqttServerName, url, cliendId);

        if (cause != null) {
            logger.error("Connection lost due to - {}", cause.getMessage(), cause);
        }

        logger.info("Clear out all connection counts to this MQTT Server");
        cirrusClients.get(mqttServerName).clearConnectionCount();

        CirrusClient cirrusClient = cirrusClients.get(mqttServerName);
        edgeNodeManager.disconnectAllEdgeNodes(cirrusClient);

        updateEngineInfoDateTag(mqttServerName, EngineTag.DATE_OFFLINE);

        String lwtTopic = cirrusClients.get(mqttServerName).getLwtTopic();
        // Only a last-will topic starting with "STATE/" carries a primary host ID; e.g.
        // "STATE/scada1" yields "scada1", and the tag "Engine Info/MQTT
        // Clients/<server>/<PRIMARY_HOST_STATE>/scada1/Payload" is set to "OFFLINE".
        if (lwtTopic != null && lwtTopic.startsWith("STATE/")) {
            // Set the Primary Host state info tag to OFFLINE
            String primaryHostId = lwtTopic.substring("STATE/".length(), lwtTopic.length());

            logger.debug("Setting Primary Host ID info tag for {} to OFFLINE", primaryHostId);

            String clientTagPath = StringUtils.join("Engine Info/MQTT Clients/",
                    mqttServerName, "/", EngineTag.PRIMARY_HOST_STATE, "/",
                    primaryHostId, "/");

            ModuleTagUtils.updateModuleTagValue(
                    EngineSettings.getInstance().getContext(),
                    EngineSettings.getInstance().getManagedTagProvider(),
                    EngineSettings.getInstance().getManagedTagProviderName(),
                    StringUtils.join(clientTagPath, "Payload"),
                    DataType.String,
                    "OFFLINE");
        }

        CirrusClient client = cirrusClients.get(mqttServerName);
        // Reconnecting last means the offline tags are written before any new connection is
        // attempted.
        if (client.getAutoReconnect()) {
            client.connect();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, MqttServerName server, MqttServerUrl url, MqttClientId clientId) {
        // Reconnects and first connects are treated alike; only the online date is stamped.
        updateEngineInfoDateTag(server, EngineTag.DATE_ONLINE);
    }

    /**
     * Writes the current time as a DateTime tag at "Engine Info/MQTT Clients/<server>/<tagName>",
     * and is used for both DATE_ONLINE and DATE_OFFLINE.
     */
    private void updateEngineInfoDateTag(MqttServerName server, String tagName) {
        ModuleTagUtils.updateModuleTagValue(
                EngineSettings.getInstance().getContext(),
                EngineSettings.getInstance().getManagedTagProvider(),
                EngineSettings.getInstance().getManagedTagProviderName(),
                StringUtils.join("Engine Info/MQTT Clients/", server, "/", tagName),
                DataType.DateTime,
                new Date());
    }

}
