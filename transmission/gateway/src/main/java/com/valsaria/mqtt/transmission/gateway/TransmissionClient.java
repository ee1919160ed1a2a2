/*
 * Runs one MQTT Sparkplug B edge-node connection as an abstract client. Subclasses supply payload
 * encoding, topics, the death message and birth building. The run loop picks a target server,
 * connects with a death message, subscribes, and then either waits for the primary host's STATE
 * message or goes online at once. Going online publishes a birth sequence, then NDATA/DDATA and
 * record payloads follow through publishPayload. Payloads go to the history store while offline,
 * before a birth, or during an in-order flush. Shared state is guarded by clientLock, and its
 * notifyAll calls wake publish threads waiting in publishPayload for their turn per descriptor.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.util.CirrusPayloadUtil;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.agent.AgentTagCallback;
import com.valsaria.mqtt.common.gateway.agent.BirthCache;
import com.valsaria.mqtt.common.gateway.record.DataFormatType;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.model.ModuleStatTracker;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.common.util.SimpleTagConfigCache;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.HistoryClient;
import com.valsaria.mqtt.edge.history.HistoryFlushCallbackImpl;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.NoOpHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.files.AutoPublishTaskManager;
import com.valsaria.mqtt.transmission.gateway.files.AutoPublisher;
import com.valsaria.mqtt.transmission.gateway.files.FilePublishTaskManager;
import com.valsaria.mqtt.transmission.gateway.files.FilePublisher;
import com.valsaria.mqtt.transmission.gateway.files.FilesResourceMonitor;
import com.valsaria.mqtt.transmission.gateway.model.ClientIdentifierType;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.StatePayload;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valsaria.common.util.StringUtils.join;
import static org.eclipse.tahu.util.TopicUtil.parseTopic;

/**
 * The thread running run() owns connect and reconnect, while other threads call publish, STATE and
 * birth methods concurrently. The history store is handed this object as its client in every flush
 * call, and getAvailablePublishPermits is one of the interface methods overridden here.
 */
public abstract class TransmissionClient implements Runnable, AgentTagCallback, HistoryClient {
    private static final Logger logger = LoggerFactory.getLogger(TransmissionClient.class.getName());

    /**
     * A compile-time false, so debugLockLog never writes anything. Setting it true logs every lock
     * entry, wait and release in publishPayload at info level, which is how ordering stalls can be
     * traced.
     */
    private static final boolean ENABLE_LOCK_DEBUGGING = false;

    /**
     * A record gives value equality and hashing, so two clients using the same server connection
     * name and the same static client ID produce equal keys and share one entry in
     * activeStaticClientIds.
     */
    private record CollisionKey(String serverName, String clientId) {}
    /**
     * Static, so it is shared by every client in the JVM. connectToTargetServer adds an entry only
     * for static client IDs, and more than one edge node in a set triggers the collision warning.
     * removeFromCollisionTracking removes entries again on disconnect.
     */
    private static final ConcurrentHashMap<CollisionKey, Set<EdgeNodeDescriptor>> activeStaticClientIds = new ConcurrentHashMap<>();
    private volatile CollisionKey currentCollisionKey;

    // Time between publish operations in ms
    protected static final int INTER_PUBLISH_DELAY = 5;

    /**
     * A new instance is created on every connect attempt, and clearClient sets it to null at the
     * end of each disconnect. The publish methods test it for null to decide whether to drop a
     * message, so a null client means "stopped".
     */
    private CirrusClient cirrusClient;

    /**
     * Read from the settings singleton when the object is built, so TransmissionSettings must
     * already hold a context before any client is constructed.
     */
    private final GatewayContext gatewayContext = TransmissionSettings.getInstance().getContext();
    private final String transmitterName;
    private final String serverSetName;
    /**
     * Normalised by the constructor so a blank ID becomes null. A simple null check therefore
     * tells whether the run loop has to wait for a primary host STATE message.
     */
    private final String primaryHostId;
    private final EdgeNodeDescriptor edgeNodeDescriptor;

    private final boolean useAliases;
    /**
     * Passed only to getMqttCallback, together with auditProfile, when the callback for each new
     * connection is fetched.
     */
    private final boolean blockCommands;
    private final AuditProfile auditProfile;

    private final boolean alarmEventEnabled;
    private final String alarmJournalName;

    /**
     * Tag path prefix shared by all clients of this edge node; the client prefix below extends it
     * with a per-client folder.
     */
    private final String infoTagPrefix;
    private final String clientTagPrefix;

    // This is used to create a unique clientId
    private final String clientIdUuid = UUID.randomUUID().toString().substring(0, 18);

    /**
     * Taken from the store's isEnabled() once at construction and false when no store is given.
     * Later changes to the store's enabled flag do not reach this field.
     */
    private final boolean historyEnabled;
    /**
     * Never null after construction: a missing store is replaced with a no-op store, so callers
     * can use it without null checks.
     */
    private final IHistoryStore historyStore;
    /**
     * NONE disables storing entirely in storeHistory and publishPayload. IN_ORDER turns on the
     * ordered flush path in handleOnlineTransition and initInOrderFlushing.
     */
    private final HistoryFlushType historyFlushType;

    /**
     * Milliseconds added to the server's random startup delay to form the rebirth debounce period.
     * Divided by 1000, it also adds seconds to the connect timeout.
     */
    private final long rebirthDebounceDelay;
    /**
     * Milliseconds after birthDate during which publishPayload moves data timestamps just past
     * their birth timestamps.
     */
    private final long reconciliationWindow;

    /**
     * When true, getBytesToPublish is always called with dataMessage=false, even for NDATA and
     * DDATA, which otherwise pass true.
     */
    private final boolean includeSparkplugDataTypes;
    /**
     * Passed to the payload encoder when births are stored in the history store.
     */
    private final boolean useCirrusEncoder;

    /**
     * Makes getServerContext pick a random server index instead of walking the list in order.
     */
    private final boolean randomizeServerConnections;

    /**
     * False when no store is given. When true, every successfully published live payload is also
     * written to history as a rolling insert, and shouldStoreBirths uses its stricter rules.
     */
    private final boolean rollingHistoryEnabled;

    /**
     * Source of device IDs, birth payloads, bdSeq and readiness flags for this edge node.
     */
    private final AgentAccessor agentAccessor;

    /**
     * When true, the run loop skips the 30-second primary-host response timer and the
     * spBv1.0/STATE subscription, but still subscribes to the legacy STATE topic if configured.
     */
    private final boolean bedTransmitter;

    // Index of this client for multi-client transmitters, -1 when not used
    private final Integer multiClientIndex;

    /**
     * Applied through setMaxInflightMessages to every new client before it connects.
     */
    private static final int MAX_INFLIGHT_MESSAGES = 32768;

    /**
     * Volatile because shutdown on another thread must stop the run loop, the connect wait loop
     * and the startup wait in handleOnlineTransition. initialize sets it back to true, so a
     * stopped object can be started again.
     */
    private volatile boolean stayRunning;

    // Current server that is being connected to in the ordered list of enabled servers
    private Integer currentServerIndex = null;
    /**
     * Set only after a connection succeeds and cleared by disconnect, so a null value means no
     * broker connection is established.
     */
    private String currentMqttServerUrl;

    /**
     * True only after handleOnlineTransition has published the birth sequence. This happens even
     * when no primary host is configured. publishPayload publishes live data only while both this
     * flag and the broker connection are true.
     */
    private boolean connectedToPrimaryHost;
    /**
     * Started when the client waits for the primary host. It is cancelled when an ONLINE STATE
     * message arrives or on disconnect, and otherwise fires PrimaryHostIdResponseTask after 30
     * seconds.
     */
    private Timer primaryHostIdResponseTimer;
    /**
     * Non-null while a rebirth debounce period is running; sendBirth ignores requests until
     * RebirthDelayTask resets it to null.
     */
    private Timer rebirthDelayTimer;

    /**
     * Copied from the server context on every connect attempt. The JSON format skips the
     * primary-host wait and logs encoded bytes at trace level.
     */
    private DataFormatType dataFormatType;

    // Used for Sparkplug B message seq
    private long seq;

    // If activated, we are flushing in order
    private boolean globalInOrderFlushingActive;

    // We keep a map indicating if the SparkplugDescriptor for metrics/devices should be actively
    // flushing in order. This is here because there is a race condition where we enable all
    // metrics/devices first (back filling all metrics/devices with local historical data) and
    // the if metric/device history shows up later, we don't want to try to enable flushing
    // again.
    private final Map<SparkplugDescriptor, Boolean> orderedMetricFlushingActive = new ConcurrentHashMap<>();
    /**
     * Same role as the metric map above, but for NRECORD and DRECORD. A true entry sends live
     * records for that descriptor to history until onFlushRecordsComplete sets it to false.
     */
    private final Map<SparkplugDescriptor, Boolean> orderedRecordFlushingActive = new ConcurrentHashMap<>();

    // True once the client has come online. This tells us if we
    // should bother sending the birth sequence if we
    // genuinely lost the client or this was just a reconnection.
    private boolean wasOnline;

    // This tells us that we are in the process of building a birth
    private boolean birthBuildInProgress;

    // This tells us that we successfully published a birth
    private boolean birthPublished;

    // Time the BIRTH was published and, per descriptor, the metric timestamps from the BIRTH.
    // Within the reconciliation window, data metrics that are not newer than their BIRTH
    // timestamp get their timestamp moved just past it.
    private Date birthDate;
    /**
     * Filled by publishCachedBirthSequence, and by subclasses through getReconciliationMap. Metric
     * entries are removed once newer data arrives, and the whole map is cleared whenever the birth
     * is marked unpublished or the client disconnects.
     */
    private final Map<SparkplugDescriptor, Map<String, Date>> reconciliationMap = new ConcurrentHashMap<>();

    /**
     * When true, the next birth in handleOnlineTransition is built fresh instead of taken from the
     * cache. It is reset to false after a birth is published or an in-order flush succeeds.
     */
    private boolean forceTagScan;
    /**
     * Set on connect, subscribe, primary-host and cached-birth failures and cleared when an online
     * transition starts. Callers read it through lastConnectAttemptFailed().
     */
    private boolean lastConnectAttemptFailed;
    /**
     * Together with the timestamp below, identifies the last accepted ONLINE STATE message, so
     * handleStateMessage can drop older ones from the same server.
     */
    private MqttServerName lastHostStateMqttServerName;
    private long lastHostStateTimestamp;
    /**
     * Once a Sparkplug v3 STATE message for the primary host arrives, legacy STATE messages are
     * ignored until initialize resets this flag.
     */
    private volatile boolean usingSparkplugV3State;

    private long debugLogStartTime = System.currentTimeMillis();

    /**
     * Device names registered through addDeviceName. hasDevice answers from this set, and saved
     * device records wait until their name appears here.
     */
    private final Set<String> deviceIds = new HashSet<>();
    /**
     * Records saved per device before that device is born. addDeviceName publishes them and
     * removes the list.
     */
    private final Map<String, List<com.valsaria.common.sparkplug.model.record.Record>> pendingRecords = new ConcurrentHashMap<>();
    /**
     * storeHistory hands StoreHistoryRunnable jobs to this pool, so history writes run on its
     * threads instead of the publishing thread.
     */
    ThreadPoolExecutor executor = ThreadUtils.getNamedThreadPoolExecutor(10, "TxStoreHistory");


    /**
     * Used only by getServerContext when server connections are randomised.
     */
    private final Random random = new Random();

    /**
     * Monitor for all connection, birth and publish state. Every method that changes that state
     * calls notifyAll on it when done, so threads waiting in publishPayload's ordering loop
     * re-check whether they may publish.
     */
    private final Object clientLock = new Object();

    /**
     * Per descriptor, a sorted map from a payload's original timestamp in ms to the indices of
     * live publishes still in progress with that timestamp. The smallest timestamp, then the
     * smallest index, publishes first. Example: two payloads stamped 1000 get indices 0 and 1, and
     * a payload stamped 990 goes before both.
     */
    private final Map<SparkplugDescriptor, ConcurrentSkipListMap<Long, ConcurrentSkipListSet<Integer>>> incompletePublishTasks = new ConcurrentHashMap<>();
    /**
     * One monitor per descriptor, created on demand, that guards index assignment and reads and
     * removals of that descriptor's entry in incompletePublishTasks.
     */
    private final ConcurrentHashMap<SparkplugDescriptor, Object> incompletePublishTasksLocks = new ConcurrentHashMap<>();

    /**
     * Stores the configuration and derives the tag prefixes. It then calls initialize, so
     * registration with the agent tag manager happens inside this constructor, before any subclass
     * constructor body runs.
     */
    public TransmissionClient(
            String transmitterName,
            String serverSetName,
            String primaryHostId,
            EdgeNodeDescriptor edgeNodeDescriptor,
            boolean useAliases,
            boolean blockCommands,
            AuditProfile auditProfile,
            boolean alarmEventEnabled,
            String alarmJournalName,
            IHistoryStore historyStore,
            boolean enableStoreForwardByDefault,
            HistoryFlushType historyFlushType,
            long rebirthDebounceDelay,
            long reconciliationWindow,
            boolean includeSparkplugDataTypes,
            boolean useCirrusEncoder,
            boolean randomizeServerConnections,
            AgentAccessor agentAccessor,
            boolean bedTransmitter,
            Integer multiClientIndex,
            ActionTrigger actionTrigger) {

        logger.trace("Instantiating TransmissionClient: {}", edgeNodeDescriptor);

        this.transmitterName = transmitterName;
        this.serverSetName = serverSetName;
        // Blank or whitespace-only IDs become null. For example "  " means the client goes online
        // without waiting for a STATE message.
        if (primaryHostId == null || primaryHostId.trim().isEmpty()) {
            this.primaryHostId = null;
        } else {
            this.primaryHostId = primaryHostId;
        }
        this.edgeNodeDescriptor = edgeNodeDescriptor;

        this.useAliases = useAliases;
        this.blockCommands = blockCommands;
        this.auditProfile = auditProfile;

        this.alarmEventEnabled = alarmEventEnabled;
        this.alarmJournalName = alarmJournalName;

        // Without a store, history is off and a no-op store with id -1 is used, so other methods
        // never have to test historyStore for null.
        if (historyStore == null) {
            logger.debug("Edge Node History Store: No-op");
            this.historyEnabled = false;
            this.historyStore = new NoOpHistoryStore(-1);
        } else {
            logger.debug("Edge Node History Store: {}", historyStore.getId());
            this.historyEnabled = historyStore.isEnabled();
            this.historyStore = historyStore;
        }

        this.historyFlushType = historyFlushType;
        this.rebirthDebounceDelay = rebirthDebounceDelay;
        this.reconciliationWindow = reconciliationWindow;

        this.includeSparkplugDataTypes = includeSparkplugDataTypes;
        this.useCirrusEncoder = useCirrusEncoder;

        this.randomizeServerConnections = randomizeServerConnections;

        // Rolling history comes from the supplied store only; with no store it stays false.
        this.rollingHistoryEnabled = (historyStore == null) ? false : historyStore.isRollingHistoryEnabled();

        this.agentAccessor = agentAccessor;
        this.bedTransmitter = bedTransmitter;
        this.multiClientIndex = multiClientIndex;

        // The pieces already contain their "/" separators. Transmitter T1, group G and node N give
        // "Transmission Info/Transmitters/T1/Edge Nodes/G/N/".
        this.infoTagPrefix = join(new String[]
                {"Transmission Info", "/", "Transmitters", "/", transmitterName, "/Edge Nodes/", edgeNodeDescriptor.getGroupId(), "/", edgeNodeDescriptor.getEdgeNodeId(), "/"});

        // Index -1 marks a single-client transmitter and yields the folder "MQTT Client/"; index 2
        // yields "MQTT Client-2/". multiClientIndex must not be null, because equals is called on
        // it.
        if (multiClientIndex.equals(-1)) {
            this.clientTagPrefix = join(new String[] {infoTagPrefix, "MQTT Client/"});
        } else {
            this.clientTagPrefix = join(new String[] {infoTagPrefix, "MQTT Client-" + multiClientIndex + "/"});
        }

        initialize(actionTrigger);
    }

    /**
     * Puts every connection, birth and sequence field back to its starting value, clears
     * reconciliation and forces a fresh tag scan. It then captures births for in-order history and
     * registers the edge node and its tag prefixes with the agent tag manager. Because it also
     * sets stayRunning to true, it can restart a client after shutdown.
     */
    public void initialize(ActionTrigger actionTrigger) {
        logger.debug("Setting forceTagScan to true: initialize with ActionTrigger={}", actionTrigger);
        this.stayRunning = true;
        this.currentServerIndex = null;
        this.currentMqttServerUrl = null;
        this.seq = 0L;
        this.globalInOrderFlushingActive = false;
        this.wasOnline = false;
        this.birthBuildInProgress = false;
        this.birthPublished = false;
        this.birthDate = null;
        this.reconciliationMap.clear();
        this.forceTagScan = true;
        this.lastConnectAttemptFailed = false;
        this.lastHostStateMqttServerName = null;
        this.lastHostStateTimestamp = -1;
        this.usingSparkplugV3State = false;

        // Must follow the stayRunning assignment, because initInOrderFlushing does nothing when
        // the client is not running. INITIAL as the trigger keeps an existing stored birth when
        // rolling history is off.
        initInOrderFlushing(actionTrigger, true);

        // Passes this object as the callback together with both tag prefixes, so the tag manager
        // can create this client's diagnostic tags.
        TransmissionSettings.getInstance().getAgentTagManager().onEdgeNodeAdded(transmitterName, edgeNodeDescriptor, this, multiClientIndex, infoTagPrefix, clientTagPrefix);
    }

    /**
     * dataMessage is true only for NDATA and DDATA when includeSparkplugDataTypes is false;
     * births, records and deaths always pass false.
     */
    public abstract byte[] getBytesToPublish(SparkplugBPayload payload, boolean dataMessage) throws IOException, SparkplugException, CirrusException;
    /**
     * The left array holds topic filters and the right array their QoS values, in matching
     * positions. Returning null makes the run loop subscribe to nothing and still go online.
     */
    protected abstract Pair<String[], int[]> getSubscriptionTopics();
    /**
     * Together with the death payload, passed to the client as its death message. A null topic
     * aborts the connect unless the transmitter type is UNS.
     */
    protected abstract String getDeathTopic();
    /**
     * A CirrusException thrown here stops the client permanently; other failures that yield null
     * only fail the current connect attempt.
     */
    protected abstract byte[] getDeathPayloadBytes() throws Exception;
    /**
     * Called by sendBirth and by handleOnlineTransition. forceTagScan tells the implementation
     * whether to rebuild the birth or use cached data, and onlineDateTime is the moment the birth
     * is published for.
     */
    protected abstract void publishBirthSequence(ActionTrigger actionTrigger, boolean forceTagScan, Date onlineDateTime);
    /**
     * Used by handleHistoricalBirths to build the NBIRTH that is stored in the history store for
     * later replay.
     */
    protected abstract Message prepNodeBirthMessage(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayloadMap edgeNodePayload);
    /**
     * Used by handleHistoricalBirths to build each device's DBIRTH before it is stored in the
     * history store.
     */
    protected abstract Message prepDeviceBirthMessage(DeviceDescriptor deviceDescriptor, SparkplugBPayloadMap edgeNodePayload);
    /**
     * May return null only for UNS transmitters; for any other type connectToTargetServer treats
     * null as a failure.
     */
    protected abstract TransmissionMqttCallback getMqttCallback(boolean blockCommands, AuditProfile auditProfile);
    /**
     * UNS transmitters skip the callback and death message requirements in connectToTargetServer.
     */
    protected abstract TransmitterType getTransmitterType();
    /**
     * Invoked after every in-order history flush completes, successful or not.
     */
    public abstract void handleAlarms() throws Exception;

    /**
     * Stops the run loop and disconnects hard, publishing the death message. With cleanup it also
     * removes every diagnostic tag configuration under both prefixes from the tag configuration
     * cache. resetForceTagScan decides whether the next start rebuilds the birth.
     */
    public void shutdown(boolean cleanup, boolean resetForceTagScan) {
        logger.trace("Stop - TransmissionClient {}", edgeNodeDescriptor);
        // Cleared before disconnecting so offline(), called inside disconnect, skips the birth
        // snapshot in initInOrderFlushing and the loops see the stop request.
        this.stayRunning = false;
        disconnectFromTargetServer(resetForceTagScan);
        if (cleanup) {
            String tagProviderName = TransmissionSettings.getInstance().getTransmissionTagProviderName();
            SimpleTagConfigCache simpleTagConfigCache = SimpleTagConfigCache.getInstance();

            // The latency tags exist only for single-client transmitters, matching offline(),
            // which updates them only in that case.
            if (multiClientIndex.equals(-1)) {
                simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Enable Latency Check"})));
                simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Command Latency"})));
            }
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "MQTT Client ID"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Offline DateTime"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Online"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Online DateTime"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Target Server URL"})));
            // Removes the client folder itself after its member tags.
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, getClientTagPrefix()));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Actual In Flight Count"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Buffered Message Count"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "In Flight Message Count"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Max In Flight Allowed"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getClientTagPrefix(), "Pending Message Count"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getInfoTagPrefix(), "Reset Metrics"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getInfoTagPrefix(), "Total Bytes Xmit"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getInfoTagPrefix(), "Total Mesg Xmit"})));
            simpleTagConfigCache.removeTagConfiguration(TagPathParser.parseSafe(tagProviderName, join(new String[]{getInfoTagPrefix(), "Largest Mesg Xmit Timestamp"})));
        }
    }

    /**
     * Runs whenever the connection is lost or torn down. It withdraws primary-host and birth
     * state, tells the history store it is offline, snapshots births for in-order history, resets
     * diagnostic tags and pauses file publishing. The tag reset differs on whether the client had
     * been online.
     */
    public void offline() {
        logger.debug("Transmission Client '{}' has gone offline", edgeNodeDescriptor);

        // If the client was connected to the primary host, it needs to come back up fully
        // to go online
        setConnectedToPrimaryHost(false);
        // Marking the birth unpublished also clears the reconciliation map, so later data goes to
        // history or is dropped instead of being published.
        this.setBirthSequencePublished(false, null);

        // The store is told it is offline before births are snapshotted below.
        this.historyStore.setOnline(false);

        // Only a real online period triggers a snapshot, using CONNECTION_LOST so rolling history
        // keeps an existing stored birth. wasOnline is still true here because it is reset further
        // down.
        if (this.wasOnline) {
            initInOrderFlushing(ActionTrigger.CONNECTION_LOST, false);
        }

        logger.debug("Setting {} to OFFLINE", getClientTagPrefix());

        ManagedTagProvider managedTagProvider = TransmissionSettings.getInstance().getManagedTagProvider();
        String managedTagProviderName = TransmissionSettings.getInstance().getTransmissionTagProviderName();

        // The latency tags belong only to single-client transmitters; they are turned off and set
        // to -1.
        if (multiClientIndex.equals(-1)) {
            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Enable Latency Check"}),
                    DataType.Boolean,
                    false);

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Command Latency"}),
                    DataType.Int8,
                    -1L);
        }

        // Read before any update, so a client that was never online writes Offline DateTime only
        // when that tag is still empty.
        Date offlineDate = null;
        QualifiedValue qv = TagUtils.getTagValue(gatewayContext, managedTagProviderName, TagPathParser.parseSafe(join(new String[]{getClientTagPrefix(), "Offline DateTime"})));
        if (qv != null) {
            offlineDate = (Date) qv.getValue();
        }

        // Clears the client ID, URL and message counters to 0 and stamps the offline time once per
        // online period. Resetting wasOnline keeps later calls from repeating the reset.
        if (this.wasOnline) {
            // Only reset these if we were previously online
            this.wasOnline = false;

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "MQTT Client ID"}),
                    DataType.String,
                    "");

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Offline DateTime"}),
                    DataType.DateTime,
                    new Date());

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Target Server URL"}),
                    DataType.String,
                    "");

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Actual In Flight Count"}),
                    DataType.Int4,
                    0);

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Buffered Message Count"}),
                    DataType.Int4,
                    0);

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "In Flight Message Count"}),
                    DataType.Int4,
                    0);

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Max In Flight Allowed"}),
                    DataType.Int4,
                    0);

            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Pending Message Count"}),
                    DataType.Int4,
                    0);
        } else if (offlineDate == null) {
            // A client that never came online stamps the offline time on its first failure only,
            // so retries keep the earliest time.
            ModuleTagUtils.updateModuleTagValue(gatewayContext,
                    managedTagProvider,
                    managedTagProviderName,
                    join(new String[]{getClientTagPrefix(), "Offline DateTime"}),
                    DataType.DateTime,
                    new Date());
        }

        // Online is set to false in every case, whatever the earlier state.
        ModuleTagUtils.updateModuleTagValue(gatewayContext,
                managedTagProvider,
                managedTagProviderName,
                join(new String[]{getClientTagPrefix(), "Online"}),
                DataType.Boolean,
                false);

        // Make sure to put auto-publish resources into a state where they will automatically start
        // or resume publishing without manual intervention
        handleFilePublishing(
                TransmissionSettings.getInstance(),
                false);
    }

    /**
     * Remove this edge node from collision tracking. Called during disconnect.
     */
    void removeFromCollisionTracking() {
        // Reads the volatile field once and nulls it before touching the map, so a second call
        // finds no key and does nothing.
        CollisionKey key = this.currentCollisionKey;
        if (key != null) {
            this.currentCollisionKey = null;
            Set<EdgeNodeDescriptor> edgeNodes = activeStaticClientIds.get(key);
            if (edgeNodes != null) {
                edgeNodes.remove(this.edgeNodeDescriptor);
                // Empty sets are dropped, so the next client with the same key starts with a fresh
                // set.
                if (edgeNodes.isEmpty()) {
                    activeStaticClientIds.remove(key);
                }
            }
        }
    }

    /**
     * Clear all collision tracking state.
     */
    static void clearCollisionTracking() {
        // Static and package-private; it clears tracking for every client in the JVM at once.
        activeStaticClientIds.clear();
    }

    /**
     * Null until the first connect attempt copies the format from a server context.
     */
    public Object getDataFormatType() {
        return dataFormatType;
    }

    public EdgeNodeDescriptor getEdgeNodeDescriptor() {
        return edgeNodeDescriptor;
    }

    public AgentAccessor getAgentAccessor() {
        return agentAccessor;
    }

    public String getPrimaryHostId() {
        return primaryHostId;
    }

    public String getServerSetName() {
        return serverSetName;
    }

    public boolean isDisconnectedOrDisconnecting() {
        return this.cirrusClient.isDisconnectInProgress() || !cirrusClient.isConnected();
    }

    /**
     * The agent's current bdSeq for this node; publishCachedBirthSequence writes it into the
     * cached NBIRTH.
     */
    public long getLastBdSeq() throws Exception {
        return agentAccessor.getLastBdSeq(edgeNodeDescriptor);
    }

    /**
     * Once a device is known, records saved for it are published in the order they were saved, and
     * its list is dropped.
     */
    public void addDeviceName(String deviceId) {
        deviceIds.add(deviceId);

        // Each record goes through publishPayload, so it is still subject to the birth, connection
        // and history rules there.
        if (pendingRecords.containsKey(deviceId)) {
            pendingRecords.get(deviceId)
                    .forEach(rec -> {
                        logger.debug("Publishing pending {} record for the '{}' device", rec.getType(), deviceId);
                        publishDeviceRecord(deviceId, rec);
                    });
            pendingRecords.remove(deviceId);
        }
    }

    public boolean hasDevice(String deviceId) {
        if (deviceIds.contains(deviceId)) {
            return true;
        }
        return false;
    }

    /**
     * Lets other code synchronize on the same monitor; anything waiting on it is woken by the
     * notifyAll calls in this class.
     */
    public Object getClientLock() {
        return this.clientLock;
    }

    public String getTransmitterName() {
        return transmitterName;
    }

    protected GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    protected boolean isUseCirrusEncoder() {
        return useCirrusEncoder;
    }

    protected boolean isBirthBuildInProgress() {
        return birthBuildInProgress;
    }

    protected void setBirthBuildInProgress(boolean birthBuildInProgress) {
        this.birthBuildInProgress = birthBuildInProgress;
    }

    public boolean isBirthPublished() {
        return birthPublished;
    }

    /**
     * False clears the reconciliation map but leaves birthDate as it was. True sets birthDate,
     * which publishPayload reads as the start of the reconciliation window. A caller passing true
     * must therefore also pass a date.
     */
    public void setBirthSequencePublished(boolean birthPublished, Date birthDate) {
        this.birthPublished = birthPublished;
        if (!birthPublished) {
            this.reconciliationMap.clear();
        } else {
            this.birthDate = birthDate;
        }
    }

    protected Map<SparkplugDescriptor, Map<String, Date>> getReconciliationMap() {
        return reconciliationMap;
    }

    protected long getSeq() {
        return seq;
    }

    protected void setSeq(long seq) {
        this.seq = seq;
    }

    protected boolean isUseAliases() {
        return useAliases;
    }

    protected boolean isAlarmEventEnabled() {
        return alarmEventEnabled;
    }

    protected String getAlarmJournalName() {
        return alarmJournalName;
    }

    public IHistoryStore getHistoryStore() {
        return historyStore;
    }

    protected HistoryFlushType getHistoryFlushType() {
        return historyFlushType;
    }

    protected boolean isRollingHistoryEnabled() {
        return rollingHistoryEnabled;
    }

    protected boolean isStayRunning() {
        return stayRunning;
    }

    /**
     * Ignored without a client, while shutting down, or while a debounce period is running.
     * Otherwise the birth is marked unpublished, so publishPayload stores or drops data until the
     * new birth is sent. The birth is then published, and a debounce timer starts. An initial
     * birth passes forceTagScan=true; a rebirth passes false.
     */
    public void sendBirth(ActionTrigger actionTrigger, boolean isRebirth) {
        if (cirrusClient == null) {
            logger.warn("Not processing {} request, client is null", isRebirth ? "Rebirth" : "Birth");
        } else if (!isStayRunning()) {
            logger.warn("Not processing {} request, client is shutting down", isRebirth ? "Rebirth" : "Birth");
        } else if (rebirthDelayTimer == null) {

            // When issuing a rebirth, prevent publishing until the birth is published
            setBirthSequencePublished(false, null);

            TransmissionSettings transmissionSettings = TransmissionSettings.getInstance();
            // Relies on currentServerIndex having been set by getServerContext during connect,
            // since the Integer is unboxed as a list index.
            List<ServerContext> serverContextList = transmissionSettings.getEnabledServerDefinitions(serverSetName);
            ServerContext serverContext = serverContextList.get(currentServerIndex);

            logger.info("Processing {} request for {}", isRebirth ? "Rebirth" : "Birth", getEdgeNodeDescriptor());

            // File publishing for this node is stopped before a rebirth and relaunched afterwards,
            // so no file payloads go out between them.
            if (isRebirth) {
                // Pause auto-publishing if running before publishing the BIRTH
                handleFilePublishing(
                        TransmissionSettings.getInstance(),
                        false);
            }

            this.publishBirthSequence(actionTrigger, !isRebirth, new Date());

            if (isRebirth) {
                // Resume auto-publishing after publishing the BIRTH
                handleFilePublishing(
                        TransmissionSettings.getInstance(),
                        true);
            }

            // A fresh Timer each time, because RebirthDelayTask cancels the previous one. Example:
            // a random startup delay of 2000 ms and a debounce of 5000 ms ignore rebirth requests
            // for 7000 ms.
            rebirthDelayTimer = new Timer(String.format("RebirthDelayTimer-%s", edgeNodeDescriptor.toString()));
            logger.debug("Setting RebirthDelayTimer to {}ms", serverContext.getRandomStartupDelay() + rebirthDebounceDelay);
            rebirthDelayTimer.schedule(new RebirthDelayTask(), serverContext.getRandomStartupDelay() + rebirthDebounceDelay);
        } else {
            logger.info("Rebirth request but just issued a rebirth - ignoring");
        }
    }

    /**
     * Asks the agent for all device birth messages of this node without forcing a flag, then
     * publishes only the requested device's message through publishPayload. notifyAll in finally
     * wakes waiting publishers whatever the outcome.
     */
    public void sendDeviceBirth(String deviceId, ActionTrigger actionTrigger) {
        synchronized (clientLock) {
            try {

                if (cirrusClient == null) {
                    logger.warn("Not processing Device Rebirth request, client is null");
                } else if (!isStayRunning()) {
                    logger.warn("Not processing Device Rebirth request, client is shutting down");
                } else {

                    logger.info("Processing Device Rebirth for {}/{}", getEdgeNodeDescriptor(), deviceId);

                    // The third argument is false and the history flush type is passed on; the
                    // agent builds the whole map, from which one entry is used.
                    Map<String, Message> messageMap =
                            getAgentAccessor().getDeviceBirthMessages(
                                    actionTrigger,
                                    this.historyFlushType,
                                    false,
                                    getEdgeNodeDescriptor());

                    if (messageMap != null) {
                        logger.debug("Publishing Device Rebirth for {}/{}", getEdgeNodeDescriptor(), deviceId);
                        Message message = messageMap.get(deviceId);

                        publishPayload(message.getTopic(), message.getPayload());
                        // Counts the device birth with the payload's metric count in the module
                        // statistics.
                        ModuleStatTracker.getInstance().onDeviceBirth(new DeviceDescriptor(getEdgeNodeDescriptor(), deviceId), message.getPayload().getMetricCount());
                    } else {
                        logger.error("Failed to publish Device Rebirth for {}/{}", getEdgeNodeDescriptor(), deviceId);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to send Device Birth for {}/{}", getEdgeNodeDescriptor(), deviceId, e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on completion of sendDeviceBirth from {}/{}",
                        Thread.currentThread(), getEdgeNodeDescriptor(), deviceId);
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Acts only for the configured primary host, and only until a v3 STATE message has been seen.
     * "ONLINE" while not yet connected cancels the response timer and goes online. "OFFLINE"
     * disconnects, and any other state string is ignored.
     */
    public void handleLegacyStateMessage(String primaryHostId, String state) {
        synchronized (clientLock) {

            try {
                if (this.primaryHostId != null &&
                        this.primaryHostId.equals(primaryHostId)) {

                    if (!usingSparkplugV3State) {
                        if ("ONLINE".equals(state)) {
                            if (!isConnectedToPrimaryHost()) {
                                logger.info("Legacy Critical/Primary app is ONLINE - cancelling disconnect timer");

                                if (primaryHostIdResponseTimer != null) {
                                    primaryHostIdResponseTimer.cancel();
                                    primaryHostIdResponseTimer = null;
                                }

                                handleOnlineTransition(ActionTrigger.PHID_ONLINE, "STATE CHANGE", new Date());
                            }
                        } else if ("OFFLINE".equals(state)) {
                            logger.error("Legacy Critical/Primary app went OFFLINE - disconnecting from this server");

                            // When the node was online with the primary host, the disconnect
                            // publishes the death message. Otherwise a clean DISCONNECT without
                            // the death message is sent.
                            if (isConnectedToPrimaryHost()) {
                                setConnectedToPrimaryHost(false);
                                this.setBirthSequencePublished(false, null);
                                disconnectFromTargetServer(false);
                            } else {
                                this.setBirthSequencePublished(false, null);
                                disconnectCleanlyFromTargetServer(false);
                            }
                        }
                    } else {
                        logger.debug("Ignoring v2.2 State message with STATE={}", state);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to handle legacy state message for {} with state={}", primaryHostId, state, e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on completion of handleLegacyStateMessage for {} with state={}",
                        Thread.currentThread(), primaryHostId, state);
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Handles Sparkplug v3 STATE payloads for the configured primary host and permanently switches
     * off legacy STATE handling. ONLINE messages go online and remember server and timestamp.
     * OFFLINE messages disconnect, but do not update the stored timestamp.
     */
    public void handleStateMessage(MqttServerName mqttServerName, String primaryHostId, StatePayload statePayload) {
        synchronized (clientLock) {
            try {
                if (this.primaryHostId != null &&
                        this.primaryHostId.equals(primaryHostId)) {

                    logger.debug("Setting usingSparkplugV3State to true - ignoring Legacy STATE messages from now on for {}", getEdgeNodeDescriptor());
                    // Set before the staleness check, so even an ignored v3 message disables
                    // legacy handling.
                    usingSparkplugV3State = true;

                    // Example: after accepting timestamp 1000 from a server name object, a message
                    // with 900 from that same object is ignored, while 900 from another server
                    // object is processed.
                    if (mqttServerName == lastHostStateMqttServerName &&
                            statePayload.getTimestamp() < lastHostStateTimestamp) {
                        logger.warn("{}: Received STATE message from {} with online={} - but ignoring due to new STATE timestamp being older than the current - current={}, new/incoming={}",
                                getEdgeNodeDescriptor(), primaryHostId, statePayload.isOnline(), lastHostStateTimestamp, statePayload.getTimestamp());
                    } else {
                        // The server and timestamp are recorded even when already connected, so
                        // later stale messages are still detected.
                        if (statePayload.isOnline()) {
                            if (!isConnectedToPrimaryHost()) {
                                logger.info("Critical/Primary app is ONLINE - cancelling disconnect timer for {}", getEdgeNodeDescriptor());

                                if (primaryHostIdResponseTimer != null) {
                                    primaryHostIdResponseTimer.cancel();
                                    primaryHostIdResponseTimer = null;
                                }

                                handleOnlineTransition(ActionTrigger.PHID_ONLINE, "STATE CHANGE", new Date());
                            }

                            this.lastHostStateMqttServerName = mqttServerName;
                            this.lastHostStateTimestamp = statePayload.getTimestamp();
                        } else {
                            logger.error("Critical/Primary app went OFFLINE - disconnecting from this server for {}", getEdgeNodeDescriptor());

                            // Same split as in the legacy handler: a death message when online
                            // with the primary host, a clean disconnect otherwise.
                            if (isConnectedToPrimaryHost()) {
                                setConnectedToPrimaryHost(false);
                                this.setBirthSequencePublished(false, null);
                                disconnectFromTargetServer(false);
                            } else {
                                this.setBirthSequencePublished(false, null);
                                disconnectCleanlyFromTargetServer(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to handle the state message for mqttServerName '{}': {}", mqttServerName, primaryHostId, e);
            } finally {
                logger.debug("{}: Notifying waiting publish threads based on completion of handleStateMessage for mqttServerName '{}': {}",
                        Thread.currentThread(), mqttServerName, primaryHostId);
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Hard disconnect: no quiesce, a 1 ms timeout, no DISCONNECT packet and publishLwt=true. Used
     * on errors, timeouts and primary host loss after going online.
     */
    public void disconnectFromTargetServer(boolean resetForceTagScan) {
        disconnect(0, 1, false, true, false, resetForceTagScan);
    }

    /**
     * Clean disconnect: 50 ms quiesce and timeout, a DISCONNECT packet, and publishLwt=false. Used
     * when the primary host goes offline before this node went online with it.
     */
    public void disconnectCleanlyFromTargetServer(boolean resetForceTagScan) {
        disconnect(50, 50, true, false, false, resetForceTagScan);
    }

    /**
     * Under clientLock it cancels the primary-host timer, resets primary-host, birth and
     * reconciliation state and optionally forces a new tag scan. It then closes the client, runs
     * offline(), drops collision tracking and clears the client. Errors are logged and notifyAll
     * always runs.
     */
    private void disconnect(
            long disconnectQuieseTime,
            long disconnectTimeout,
            boolean sendDisconnect,
            boolean publishLwt,
            boolean waitForLwt,
            boolean resetForceTagScan) {

        synchronized (clientLock) {
            try {
                logger.debug("{} Attempting to disconnect from target server", getClientIdString());

                // A pending response timer would otherwise fire later and disconnect again.
                if (primaryHostIdResponseTimer != null) {
                    logger.debug("Cancelling the primary host ID timer");
                    primaryHostIdResponseTimer.cancel();
                    primaryHostIdResponseTimer = null;
                }

                // Set directly rather than through setBirthSequencePublished, so birthDate is
                // nulled too.
                connectedToPrimaryHost = false;
                this.birthBuildInProgress = false;
                this.birthPublished = false;
                this.birthDate = null;
                this.reconciliationMap.clear();
                this.currentMqttServerUrl = null;
                // Only some callers ask for a new scan; the rest let the next birth reuse cached
                // data.
                if (resetForceTagScan) {
                    logger.debug("Setting forceTagScan to true: disconnect");
                    forceTagScan = true;
                }

                if (cirrusClient != null) {
                    String connectionId = cirrusClient.getMqttServerUrl() + " :: " + cirrusClient.getClientId();
                    logger.info(
                            "Attempting disconnect {} with sendDisconnect={}, publishLwt={}, waitForLwt={}, resetForceTagScan={}",
                            connectionId, sendDisconnect, publishLwt, waitForLwt, resetForceTagScan);
                    try {
                        // Failures while closing are logged and swallowed, so offline() and the
                        // cleanup below always run.
                        cirrusClient.disconnect(disconnectQuieseTime, disconnectTimeout, sendDisconnect, publishLwt, waitForLwt);
                        logger.info("Successfully disconnected {}", connectionId);
                    } catch (Throwable t) {
                        logger.error("Error while attempting to close client: {}", connectionId, t);
                    }
                }

                // Runs while cirrusClient is still set; clearClient below is the last step.
                offline();

                // Stop tracking this edge node's static client ID
                removeFromCollisionTracking();

                // Publishes issued after this point find a null client and are dropped.
                clearClient();
            } catch (Exception e) {
                logger.error("Failed to disconnect", e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on completion of disconnect", Thread.currentThread());
                clientLock.notifyAll();
            }
        }
    }

    public boolean isConnected() {
        if (cirrusClient != null && cirrusClient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Becomes true at the end of every successful online transition, also when no primary host is
     * configured.
     */
    public boolean isConnectedToPrimaryHost() {
        return connectedToPrimaryHost;
    }

    private void setConnectedToPrimaryHost(boolean connectedToPrimaryHost) {
        this.connectedToPrimaryHost = connectedToPrimaryHost;
    }

    public String getCurrentMqttServerUrl() {
        return currentMqttServerUrl;
    }

    // Records ***********************************

    /**
     * Publishes an NRECORD
     *
     * @param record The Record
     */
    public void publishNodeRecord(Record record) {
        // Builds the topic spBv1.0/<group>/NRECORD/<node>, wraps the record as one metric and uses
        // that metric's timestamp as the payload timestamp. Errors are only logged.
        try {
            Topic topic = parseTopic(join(new String[]{"spBv1.0", "/", edgeNodeDescriptor.getGroupId(), "/NRECORD/", edgeNodeDescriptor.getEdgeNodeId() }));
            org.eclipse.tahu.message.model.Metric recordMetric = RecordUtils.recordToMetric(record);
            SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(recordMetric.getTimestamp()).createPayload();
            payload.addMetric(recordMetric);
            logger.debug("About to publish NRECORD on topic={}", topic);
            // Goes through publishPayload, so the record is reconciled, ordered or stored exactly
            // like data.
            publishPayload(topic, payload);
        } catch (Exception e) {
            logger.error("Error publishing Edge Node record", e);
        }
    }

    /**
     * Saves a record associated with the device. Record can't be published until the respective DBIRTH is sent
     *
     * @param record
     */
    public void saveDeviceRecord(String deviceId, Record record) {
        // The first record for a device creates its list; later ones append. All of them wait
        // until addDeviceName publishes them.
        if (pendingRecords.containsKey(deviceId)) {
            List<Record> records = pendingRecords.get(deviceId);
            records.add(record);
        } else {
            List<Record> records = new ArrayList<>();
            records.add(record);
            pendingRecords.put(deviceId, records);
        }
    }

    /**
     * Returns the stored list itself when one exists, or a new empty list that is not kept.
     */
    public List<Record> getPendingDeviceRecords(String deviceId) {
        return pendingRecords.containsKey(deviceId) ? pendingRecords.get(deviceId) : new ArrayList<>();
    }

    /**
     * Publishes a DRECORD
     *
     * @param record The Record
     */
    public void publishDeviceRecord(String deviceId, Record record) {
        try {
            // Topic spBv1.0/<group>/DRECORD/<node>/<device>.
            Topic topic = parseTopic(join(new String[]{
                    "spBv1.0",
                    "/",
                    edgeNodeDescriptor.getGroupId(),
                    "/DRECORD/",
                    edgeNodeDescriptor.getEdgeNodeId(),
                    "/",
                    deviceId }));

            org.eclipse.tahu.message.model.Metric recordMetric = RecordUtils.recordToMetric(record);
            SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(recordMetric.getTimestamp()).createPayload();
            payload.addMetric(recordMetric);
            logger.debug("About to publish DRECORD on topic={}", topic);
            publishPayload(topic, payload);
        } catch (Exception e) {
            logger.error("Error publishing Device record for {}", deviceId, e);
        }
    }

    // Raw publish handlers ***************************
    public void performPublish(Topic topic, SparkplugBPayload payload, int qos, boolean retained) throws Exception {
        // Under clientLock it drops empty payloads except DDEATH, stamps the next sequence number,
        // encodes and publishes. It then updates statistics and counters. Exceptions are logged
        // inside, so callers see a normal return.
        synchronized (clientLock) {
            try {

                // A DDEATH may have no metrics; any other message with a null or empty metric list
                // is not sent and takes no sequence number.
                if (MessageType.DDEATH != topic.getType()) {
                    if (payload == null || payload.getMetrics() == null || payload.getMetrics().isEmpty()) {
                        logger.debug("Not publishing message with no metrics on {}", topic);
                        return;
                    }
                }

                if (cirrusClient != null) {

                    // The sequence is taken only when a client exists, and before encoding so the
                    // number ends up in the bytes.
                    payload.setSeq(getNextSeqNum());

                    byte[] payloadBytes = null;
                    // Example: a DBIRTH encodes with false; an NDATA encodes with true unless
                    // includeSparkplugDataTypes is set.
                    if (includeSparkplugDataTypes) {
                        payloadBytes = getBytesToPublish(payload, false);
                    } else if (MessageType.NDATA.equals(topic.getType()) || MessageType.DDATA.equals(topic.getType())) {
                        payloadBytes = getBytesToPublish(payload, true);
                    } else {
                        payloadBytes = getBytesToPublish(payload, false);
                    }

                    if (logger.isTraceEnabled()) {
                        if (DataFormatType.Sparkplug_B_v1_0_JSON.equals(this.getDataFormatType())) {
                            logger.trace("Publishing (JSON) {}: {}", topic, new String(payloadBytes));
                        } else {
                            logger.trace("Publishing {}: {}", topic, payload);
                        }
                    } else {
                        logger.debug("Publishing {}", topic);
                    }

                    cirrusClient.publish(SparkplugUtils.expandTopicDevice(topic), payloadBytes, qos, retained);

                    // Births are always counted; data counts are recorded only when tag tracking
                    // is enabled for this client.
                    switch (topic.getType()) {
                        case NBIRTH :
                            ModuleStatTracker.getInstance().onNodeBirth(topic.getEdgeNodeDescriptor(), payload.getMetricCount());
                            break;
                        case DBIRTH :
                            ModuleStatTracker.getInstance().onDeviceBirth((DeviceDescriptor) topic.getSparkplugDescriptor(), payload.getMetricCount());
                            break;
                        case NDATA :
                            if (TransmissionSettings.getInstance().getAgentTagManager().isTagTrackingEnabled(transmitterName, edgeNodeDescriptor, multiClientIndex)) {
                                ModuleStatTracker.getInstance().onNodeData(topic.getEdgeNodeDescriptor(), payload.getMetricCount());
                            }
                            break;
                        case DDATA :
                            if (TransmissionSettings.getInstance().getAgentTagManager().isTagTrackingEnabled(transmitterName, edgeNodeDescriptor, multiClientIndex)) {
                                ModuleStatTracker.getInstance().onDeviceData((DeviceDescriptor) topic.getSparkplugDescriptor(), payload.getMetricCount());
                            }
                            break;
                        default:
                            break;
                    }

                    // Each call adds one message and the encoded byte length to the agent info
                    // tags.
                    TransmissionSettings.getInstance().getAgentTagManager().updateAgentInfoTags(transmitterName, edgeNodeDescriptor, multiClientIndex, cirrusClient, payloadBytes.length, 1);

                } else {
                    logger.debug("Edge Node '{}' client has stopped - dropping pending publish on topic={}", edgeNodeDescriptor, topic);
                }
            } catch (Exception e) {
                logger.error("Failed to performPublish on: {}", topic, e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on performPublish: {}", Thread.currentThread(), topic);
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Sends already encoded bytes as they are, with no sequence number, encoding or birth and data
     * statistics; only the info tag counters change.
     */
    public void performPublish(String topic, byte[] payload, int qos, boolean retained) throws Exception {
        synchronized (clientLock) {
            try {
                if (cirrusClient != null) {
                    logger.debug("Publishing {}: [BINARY_PAYLOAD]", topic);
                    cirrusClient.publish(topic, payload, qos, retained);
                    TransmissionSettings.getInstance().getAgentTagManager().updateAgentInfoTags(getTransmitterName(), getEdgeNodeDescriptor(), multiClientIndex, cirrusClient, payload.length, 1);
                } else {
                    logger.debug("Edge Node '{}' client has stopped - dropping pending publish on topic={}", getEdgeNodeDescriptor(), topic);
                }
            } catch (Exception e) {
                logger.error("Failed to performPublish on: {}", topic, e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on performPublish: {}", Thread.currentThread(), topic);
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Same as the Topic overload except that the topic string is parsed only to pick the encoding
     * mode. There is no empty-payload check and no birth or data statistics.
     */
    protected void performPublish(String topic, SparkplugBPayload payload, int qos, boolean retained) throws Exception {
        synchronized (clientLock) {
            try {
                if (cirrusClient != null) {

                    payload.setSeq(getNextSeqNum());

                    byte[] payloadBytes = null;
                    if (includeSparkplugDataTypes) {
                        payloadBytes = getBytesToPublish(payload, false);
                    } else {
                        MessageType messageType = Topic.parseTopic(topic).getType();
                        if (MessageType.NDATA.equals(messageType) || MessageType.DDATA.equals(messageType)) {
                            payloadBytes = getBytesToPublish(payload, true);
                        } else {
                            payloadBytes = getBytesToPublish(payload, false);
                        }
                    }

                    if (logger.isTraceEnabled()) {
                        logger.trace("Publishing {}: {}", topic, payload);
                    } else {
                        logger.debug("Publishing {}", topic);
                    }

                    cirrusClient.publish(topic, payloadBytes, qos, retained);

                    TransmissionSettings.getInstance().getAgentTagManager().updateAgentInfoTags(transmitterName, edgeNodeDescriptor, multiClientIndex, cirrusClient, payloadBytes.length, 1);

                } else {
                    logger.debug("Edge Node '{}' client has stopped - dropping pending publish on topic={}", edgeNodeDescriptor, topic);
                }
            } catch (Exception e) {
                logger.error("Failed to performPublish on: {}", topic, e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on performPublish: {}", Thread.currentThread(), topic);
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Produces "[<descriptor>][<client id>]" for log lines, with an empty ID when no client
     * exists.
     */
    private String getClientIdString() {
        return join(new Object[]{"[", this.edgeNodeDescriptor, "][", cirrusClient == null ? "" : cirrusClient.getClientId().toString(), "]" });
    }

    /**
     * Zero when there is no client, so callers asking for publish capacity see none while
     * disconnected.
     */
    @Override
    public int getAvailablePublishPermits() {
        return cirrusClient != null ? cirrusClient.getAvailablePublishPermits() : 0;
    }

    public String getGroupId() {
        return edgeNodeDescriptor.getGroupId();
    }

    public EdgeNodeDescriptor getEdgeNodeDescriptorObject() {
        return edgeNodeDescriptor;
    }

    public CirrusClient getCirrusClient() {
        return this.cirrusClient;
    }

    /**
     * Loops until stayRunning is false. When the agent is ready, one pass under clientLock
     * reconnects if needed, subscribes, and then either starts the primary-host wait or goes
     * online at once. The reconnect delay is slept outside the lock, and having no enabled servers
     * ends the loop.
     */
    @Override
    public void run() {

        logger.trace("Running TransmissionClient: {}", edgeNodeDescriptor);

        while (stayRunning) {

            // Connecting is put off while the agent is shut down, still populating or starting up.
            if (agentAccessor.isShutdown() || !agentAccessor.isAgentPopulationComplete() || agentAccessor.isStartupInProgress()) {
                logger.info("Agent isn't ready for {} with isShutdown={}, isAgentPopulationComplete={}, and isStartupInProgress={} - delaying connect attempts",
                        edgeNodeDescriptor,
                        agentAccessor.isShutdown(),
                        agentAccessor.isAgentPopulationComplete(),
                        agentAccessor.isStartupInProgress());
            } else {
                synchronized (clientLock) {
                    try {

                        boolean tryToConnect = false;
                        boolean transitionToOnline = false;

                        //We check to see if we're supposed to be connected but we're not. If that's the case let's
                        //attempt to connect and start publishing.
                        if ((cirrusClient == null) || !cirrusClient.isConnected()) {

                            logger.info("{} Not connected - attempting connect with isStayRunning={}", getClientIdString(),
                                    stayRunning);
                            tryToConnect = true;

                            logger.debug("{}: wasOnline? {}", edgeNodeDescriptor, wasOnline);

                            // Going offline only after a real online period keeps failed retries
                            // before the first connection from repeating the offline bookkeeping.
                            if (this.wasOnline) {
                                logger.debug("{} Setting to offline because we were already online", getClientIdString());
                                offline();
                            } else {
                                logger.debug("{} Not setting to offline because we were weren't already online", getClientIdString());
                            }
                        }

                        //Now we attempt to connect to a new target server
                        if (stayRunning && tryToConnect) {

                            // Each call advances to the next server, so consecutive failed passes
                            // walk through the server list.
                            boolean connectedToServer = connectToTargetServer();

                            if (connectedToServer) {
                                try {
                                    // Subscribe to the transmitter's topics
                                    transitionToOnline = true;

                                    Pair<String[], int[]> subscriptionTopics = this.getSubscriptionTopics();
                                    if (subscriptionTopics != null) {
                                        // A null or empty granted array is treated as failure;
                                        // individual QoS values in it are not checked.
                                        int[] grantedQos = cirrusClient.subscribe(subscriptionTopics.getLeft(), subscriptionTopics.getRight());
                                        if (grantedQos == null || grantedQos.length == 0) {
                                            logger.error("Failed to subscribe to: {}", Arrays.asList(subscriptionTopics.getLeft()));
                                            transitionToOnline = false;
                                            lastConnectAttemptFailed = true;
                                            disconnectFromTargetServer(false);
                                        }
                                    } else {
                                        logger.warn("Not subscribing to any topics");
                                    }
                                } catch (TahuException e) {
                                    logger.error("Failed to subscribe to TARGET elements", e);
                                    // After a TahuException the connection is dropped, and this
                                    // pass does not go online.
                                    connectedToServer = false;
                                    transitionToOnline = false;
                                    lastConnectAttemptFailed = true;
                                    disconnectFromTargetServer(false);
                                }
                            } else {
                                lastConnectAttemptFailed = true;
                                disconnectFromTargetServer(false);
                            }
                        }

                        if (transitionToOnline) {
                            // With a non-JSON format and a primary host set, the online transition
                            // is left to handleStateMessage or handleLegacyStateMessage once the
                            // host reports ONLINE. Otherwise the client goes online right away.
                            transitionToOnline = false;

                            //If this is not using the JSON data format and we have a primary host - then
                            //wait for that host to come online before we do anything else.
                            if (!DataFormatType.Sparkplug_B_v1_0_JSON.equals(this.getDataFormatType()) && primaryHostId != null && !primaryHostId.trim().isEmpty()) {

                                // For BED Transmitters - Critical/Primary Applications are ignored, as there isn't a filter applied to which metrics are being sent to BED.
                                // Therefore, there isn't any reason to wait for the Critical/Primary Application to be ONLINE.
                                if (!bedTransmitter) {
                                    // Data published in this state is stored or dropped by
                                    // publishPayload, because primary-host and birth flags are
                                    // false.
                                    logger.info("Waiting for primary host {} to be online", primaryHostId);

                                    // Start a timer here to disconnect if the other guy doesn't respond with an ONLINE message
                                    setConnectedToPrimaryHost(false);
                                    this.setBirthSequencePublished(false, null);

                                    if (primaryHostIdResponseTimer != null) {
                                        primaryHostIdResponseTimer.cancel();
                                        primaryHostIdResponseTimer = null;
                                    }

                                    // After 30 seconds without an ONLINE STATE, the task
                                    // disconnects and the next pass of the loop moves to the next
                                    // server.
                                    primaryHostIdResponseTimer = new Timer(String.format("PrimaryHostIdResponseTimer-%s", edgeNodeDescriptor.toString()));
                                    primaryHostIdResponseTimer.schedule(new PrimaryHostIdResponseTask(), 30 * 1000);

                                    // Topic spBv1.0/STATE/<primaryHostId> at QoS 1; any other
                                    // granted QoS counts as failure.
                                    String subStateTopic = join(new String[]{"spBv1.0/STATE", "/", primaryHostId});
                                    int grantedQos = cirrusClient.subscribe(subStateTopic, 1);
                                    if (grantedQos != 1) {
                                        logger.error("Failed to subscribe to '{}'", subStateTopic);

                                        if (primaryHostIdResponseTimer != null) {
                                            primaryHostIdResponseTimer.cancel();
                                            primaryHostIdResponseTimer = null;
                                        }

                                        lastConnectAttemptFailed = true;
                                        disconnectFromTargetServer(false);
                                    }
                                }

                                boolean subscribeToLegacyStateTopic = true;
                                // Read without advancing the index. The legacy subscription
                                // defaults to true when no server context can be found.
                                ServerContext serverContext = getServerContext(false);
                                if (serverContext != null) {
                                    subscribeToLegacyStateTopic = serverContext.isSubscribeToLegacyStateTopic();
                                }

                                // The legacy topic is STATE/<primaryHostId>, also required at QoS
                                // 1.
                                if (subscribeToLegacyStateTopic) {
                                    String legacySubStateTopic = join(new String[]{"STATE", "/", primaryHostId});
                                    int grantedQos = cirrusClient.subscribe(legacySubStateTopic, 1);
                                    if (grantedQos != 1) {
                                        logger.error("Failed to subscribe to '{}'", legacySubStateTopic);

                                        if (primaryHostIdResponseTimer != null) {
                                            primaryHostIdResponseTimer.cancel();
                                            primaryHostIdResponseTimer = null;
                                        }

                                        lastConnectAttemptFailed = true;
                                        disconnectFromTargetServer(false);
                                    }
                                }
                            } else {
                                // No primary host to wait for, so the online transition runs on
                                // this thread under clientLock.
                                handleOnlineTransition(ActionTrigger.CONNECTION_ESTABLISHED, "MAIN THREAD", new Date());
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Stay Running Exception", e);
                    } finally {
                        debugLockLog("{}: Notifying waiting publish threads based on stay running", Thread.currentThread());
                        clientLock.notifyAll();
                    }
                }

                // Sleeping outside the lock lets STATE handlers and publishers use clientLock
                // during the delay; the current server is looked up without moving on.
                ServerContext serverContext = getServerContext(false);
                if (serverContext != null) {
                    try {
                        Thread.sleep(serverContext.getReconnectDelay());
                    } catch (InterruptedException e) {
                        logger.debug("InterruptedException", e);
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // With no enabled servers the loop ends for good; only initialize can start it
                    // again.
                    logger.warn("There are no Target Servers defined for Transmission {}. Terminating TransmissionClient..", edgeNodeDescriptor);
                    stayRunning = false;
                }
            }
        }
    }

    /**
     * When running, history is on, the flush type is IN_ORDER and no ordered flush is active, it
     * clears the per-descriptor flags under clientLock and stores current births in the history
     * store. Otherwise it only logs why nothing was done.
     */
    private void initInOrderFlushing(ActionTrigger actionTrigger, boolean forceScan) {
        if (isStayRunning()) {
            logger.trace("{} is OFFLINE and isStayRunning", edgeNodeDescriptor);
            if (historyEnabled) {
                logger.trace("{} is OFFLINE and historyEnabled", edgeNodeDescriptor);
                if (this.historyFlushType == HistoryFlushType.IN_ORDER && !globalInOrderFlushingActive) {
                    synchronized (clientLock) {
                        try {
                            logger.trace("{} is OFFLINE and inOrderHistory && !globalInOrderFlushingActive", edgeNodeDescriptor);

                            // Both maps start empty so handleHistoricalBirths can reseed false
                            // entries only for descriptors the agent still reports.
                            this.orderedMetricFlushingActive.clear();
                            this.orderedRecordFlushingActive.clear();

                            // Capture and store BIRTH on disconnect - due to state change
                            logger.debug("Just went OFFLINE - Capturing and caching BIRTH with forceScan={}", forceScan);

                            handleHistoricalBirths(actionTrigger, true);

                        } catch (Exception e) {
                            logger.error("Failed to initInOrderFlushing", e);
                        } finally {
                            debugLockLog("{}: Notifying waiting publish threads based on initInOrderFlushing", Thread.currentThread());
                            clientLock.notifyAll();
                        }
                    }
                } else if (this.historyFlushType == HistoryFlushType.IN_ORDER) {
                    logger.debug("Not taking BIRTH snapshots while flushing");
                }
            } else {
                logger.debug("History is not enabled - not flushing");
            }
        } else {
            logger.debug("Transmission client has been shutdown, not caching BIRTH messages");
        }
    }

    /**
     * Gets this node's birth payloads from the agent and, when asked, seeds false flush flags. For
     * each descriptor, it then builds and encodes an NBIRTH or DBIRTH and stores it if
     * shouldStoreBirths allows. A failure on one descriptor is logged and the loop continues.
     */
    private void handleHistoricalBirths(ActionTrigger actionTrigger, boolean setOrderedMetricFlushingActive) {
        Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> payloadMap = agentAccessor.registerEventHandler();
        if (payloadMap == null || payloadMap.get(edgeNodeDescriptor) == null) {
            return;
        }
        Map<SparkplugDescriptor, SparkplugBPayloadMap> edgeNodePayloadMap = payloadMap.get(edgeNodeDescriptor);

        // The node's flags are seeded before the empty check, so they exist even when there are no
        // payloads to store.
        if (setOrderedMetricFlushingActive) {
            orderedMetricFlushingActive.put(edgeNodeDescriptor, false);
            orderedRecordFlushingActive.put(edgeNodeDescriptor, false);
        }

        if (edgeNodePayloadMap == null || edgeNodePayloadMap.isEmpty()) {
            return;
        }

        for (SparkplugDescriptor sparkplugDescriptor : edgeNodePayloadMap.keySet()) {

            SparkplugBPayloadMap edgeNodePayload = edgeNodePayloadMap.get(sparkplugDescriptor);

            try {
                // Device descriptors are tested first; their births are stored per device ID, and
                // the node's NBIRTH is stored under the node descriptor.
                if (DeviceDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {

                    byte[] storedBirth = this.historyStore.getDeviceBirth(edgeNodeDescriptor, sparkplugDescriptor.getDeviceId());

                    // The stored bytes passed in let rolling and initial rules keep an existing
                    // birth.
                    if (shouldStoreBirths(actionTrigger, sparkplugDescriptor, storedBirth)) {
                        Message dbirthMessage = prepDeviceBirthMessage((DeviceDescriptor) sparkplugDescriptor, edgeNodePayload);
                        SparkplugBPayload dBirthPayload = dbirthMessage.getPayload();

                        SparkplugBPayloadMap dBirthPayloadCopy = SparkplugUtils.copySparkplugBPayloadMap(dBirthPayload);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Storing the Edge Node DBIRTH in the history store for {}/{} with {} metrics: {}", edgeNodeDescriptor, sparkplugDescriptor.getDeviceId(), dBirthPayloadCopy.getMetricCount(), dBirthPayloadCopy);
                        }

                        this.historyStore.storeDeviceBirth(edgeNodeDescriptor, sparkplugDescriptor.getDeviceId(), SparkplugUtils.encodePayload(dBirthPayloadCopy, useCirrusEncoder, false));
                    } else {
                        logger.debug("Not overwriting stored DBIRTH in the history store for {}", sparkplugDescriptor);
                    }

                    // Device flags are seeded only for devices present in the agent's payload map.
                    if (setOrderedMetricFlushingActive) {
                        orderedMetricFlushingActive.put(sparkplugDescriptor, false);
                        orderedRecordFlushingActive.put(sparkplugDescriptor, false);
                    }

                } else if (EdgeNodeDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {

                    byte[] storedBirth = this.historyStore.getEdgeNodeBirth(edgeNodeDescriptor);

                    if (shouldStoreBirths(actionTrigger, sparkplugDescriptor, storedBirth)) {
                        Message nbirthMessage = prepNodeBirthMessage(edgeNodeDescriptor, edgeNodePayload);
                        SparkplugBPayload nBirthPayload = nbirthMessage.getPayload();

                        SparkplugBPayloadMap nBirthPayloadCopy = SparkplugUtils.copySparkplugBPayloadMap(nBirthPayload);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Storing the Edge Node NBIRTH in the history store for {} with {} metrics: {}", edgeNodeDescriptor, nBirthPayloadCopy.getMetricCount(), nBirthPayloadCopy);
                        }

                        this.historyStore.storeEdgeNodeBirth(edgeNodeDescriptor, SparkplugUtils.encodePayload(nBirthPayloadCopy, useCirrusEncoder, false));
                    } else {
                        logger.debug("Not overwriting stored NBIRTH in the history store for {}", sparkplugDescriptor);
                    }
                } else {
                    logger.debug("Not overwriting stored BIRTH in the history store for {}", sparkplugDescriptor);
                }
            } catch (InterruptedException ie) {
                logger.error("Failed to fetch the BIRTH sequence from the history store", ie);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Failed to fetch the BIRTH sequence from the history store", e);
            }
        }
    }

    /**
     * Decides whether a new birth replaces the stored one. With rolling history the checks run in
     * the order shown below. Without it, only INITIAL with a non-empty stored birth keeps the old
     * one. Example: rolling and CONNECTION_LOST with a stored birth gives false, while non-rolling
     * and CONNECTION_LOST gives true.
     */
    private boolean shouldStoreBirths(ActionTrigger actionTrigger, SparkplugDescriptor sparkplugDescriptor, byte[] storedBirth) {

        // Device ID is null for the Edge Node itself
        String deviceId = sparkplugDescriptor.getDeviceId();

        if (rollingHistoryEnabled) {
            // After a completed flush the old birth no longer matches the stored history, so it is
            // always replaced.
            if (ActionTrigger.HISTORY_FLUSH_COMPLETE.equals(actionTrigger)) {
                logger.debug("Storing BIRTHs because history flush is complete for {} with actionTrigger={}",
                        deviceId == null ? edgeNodeDescriptor : edgeNodeDescriptor.toString() + "/" + deviceId,
                        actionTrigger);
                return true;
            }

            // With nothing stored yet, a birth is always written, whatever the trigger.
            if (storedBirth == null || storedBirth.length == 0) {
                logger.debug("Storing BIRTHs because storedBirth is null or empty for {} with actionTrigger={}",
                        deviceId == null ? edgeNodeDescriptor : edgeNodeDescriptor.toString() + "/" + deviceId,
                        actionTrigger);
                return true;
            }

            // On connection loss an existing stored birth is kept.
            if (ActionTrigger.CONNECTION_LOST.equals(actionTrigger)) {
                logger.debug("Not storing BIRTHs because {} just lost connection with actionTrigger={}",
                        deviceId == null ? edgeNodeDescriptor : edgeNodeDescriptor.toString() + "/" + deviceId,
                        actionTrigger);
                return false;
            }

            // Stored metric history still refers to the stored birth, so the birth is kept.
            if (deviceId == null
                    ? historyStore.hasMetricHistory(edgeNodeDescriptor)
                    : historyStore.hasMetricHistory(edgeNodeDescriptor, deviceId)) {
                logger.debug("Not storing BIRTHs because {} has metric history with actionTrigger={}",
                        deviceId == null ? edgeNodeDescriptor : edgeNodeDescriptor.toString() + "/" + deviceId,
                        actionTrigger);
                return false;
            }

            // The same rule applies to stored record history.
            if (deviceId == null
                    ? historyStore.hasRecordHistory(edgeNodeDescriptor)
                    : historyStore.hasRecordHistory(edgeNodeDescriptor, deviceId)) {
                logger.debug("Not storing BIRTHs because {} has record history with actionTrigger={}",
                        deviceId == null ? edgeNodeDescriptor : edgeNodeDescriptor.toString() + "/" + deviceId,
                        actionTrigger);
                return false;
            }

            logger.debug("Storing BIRTHs because {} doesn't have stored history with actionTrigger={}",
                    deviceId == null ? edgeNodeDescriptor : edgeNodeDescriptor.toString() + "/" + deviceId,
                    actionTrigger);

            return true;
        } else {
            // Only the initial capture keeps a birth that is already stored; every other trigger
            // overwrites it.
            if (ActionTrigger.INITIAL.equals(actionTrigger)) {
                if (storedBirth != null && storedBirth.length > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Under clientLock it advances to the next server, builds the client ID, callback and death
     * message, and creates and connects a new client. It then polls once per second until
     * connected, the attempt ends or the timeout passes. It returns true only when connected,
     * registering static client IDs for collision checks.
     */
    private boolean connectToTargetServer() {
        synchronized (clientLock) {

            ServerContext serverContext = null;
            BrokerDefinition definition = null;

            try {
                if (cirrusClient != null && cirrusClient.isConnected()) {
                    logger.debug("Not connecting to target server, client is already connected");
                } else {

                    // Advancing here is what rotates servers between failed attempts.
                    serverContext = getServerContext(true);
                    if (serverContext == null) {
                        logger.warn("There are no Target Servers defined for Transmission {}. Failing to connect.", edgeNodeDescriptor);
                        //Need to log this path because something is likely wrong.
                        return false;
                    }

                    logger.info("Trying to connect to target MQTT server '{}' at index {} now.", serverContext.getDefinition().getMqttServerName(), currentServerIndex);

                    definition = serverContext.getDefinition();

                    // A missing server resource makes get() throw, which lands in the Throwable
                    // catch below and disconnects.
                    ClientIdentifierType clientIdentifierType = ((TransmissionServerResource) TransmissionSettings.getInstance()
                            .getServerResourceHandler()
                            .findResource(definition.getMqttServerName().getMqttServerName())
                            .get()
                            .config())
                            .clientIdentifierType();

                    // The format is copied before connecting, so run can test it right after this
                    // method returns.
                    this.dataFormatType = serverContext.getDataFormatType();

                    String clientId = null;
                    if (definition.autoGenerateClientId()) {
                        if (clientIdentifierType == null || clientIdentifierType.equals(ClientIdentifierType.UUID)) {
                            // clientIdUuid keeps the first 18 characters of a random UUID string,
                            // which are its first three hex groups with their dashes. The ID stays
                            // the same across reconnects of this object.
                            clientId = join(new Object[]{definition.getClientId(), "-", clientIdUuid});
                        } else if (clientIdentifierType.equals(ClientIdentifierType.EDGE_NODE_DESCRIPTOR)) {
                            // Example: group "plant-east-01" becomes "plant_eas" and node "line7"
                            // stays "line7", giving "<base>-plant_eas-line7".
                            int groupIdMaxLength = Math.min(edgeNodeDescriptor.getGroupId().length(), 9);
                            int edgeNodeIdMaxLength = Math.min(edgeNodeDescriptor.getEdgeNodeId().length(), 9);
                            clientId = join(new Object[]{definition.getClientId(), "-",
                                    edgeNodeDescriptor.getGroupId().replace("-", "_").substring(0, groupIdMaxLength),
                                    "-", edgeNodeDescriptor.getEdgeNodeId().replace("-", "_").substring(0, edgeNodeIdMaxLength)});
                        }
                    } else {
                        // Static IDs are the only ones tracked for collisions after a successful
                        // connect.
                        clientId = definition.getClientId().getMqttClientId();
                    }

                    // Fetched for each new client.
                    TransmissionMqttCallback mqttCallback = getMqttCallback(blockCommands, auditProfile);
                    if (mqttCallback == null) {
                        // UNS transmitters connect without a callback and without a death message;
                        // clearClient copes with the null callback.
                        if (getTransmitterType() != TransmitterType.UNS) {
                            logger.error("Failed to fetch the mqttCallback");
                            return false;
                        } else {
                            logger.debug("This is a UNS client - so a null mqttCallback is expected");
                        }
                    }

                    // Configure the NDEATH
                    String deathTopic = getDeathTopic();
                    byte[] deathPayloadBytes = null;

                    if (getTransmitterType() == TransmitterType.UNS) {
                        logger.debug("This is a UNS client - setting the deathPayload to null");
                    } else {
                        try {
                            // A CirrusException here stops the client for good, unlike the null
                            // check below, which only fails this attempt.
                            deathPayloadBytes = getDeathPayloadBytes();
                        } catch(CirrusException ce) {
                            logger.error("Failed to get the NDEATH message deathTopic={} - disconnecting and BAILING", deathTopic);
                            this.stayRunning = false;
                            disconnectFromTargetServer(false);
                            return false;
                        }

                        if (deathTopic == null || deathPayloadBytes == null) {
                            logger.error("Failed to get the NDEATH message deathTopic={} and deathPayloadBytes={}",
                                    deathTopic, deathPayloadBytes);
                            return false;
                        }
                    }

                    // A fresh client per attempt, with the death topic and bytes configured so the
                    // broker holds them for this session.
                    cirrusClient = new CirrusClient(
                            new MqttClientId(clientId, definition.autoGenerateClientId()),
                            definition.getMqttServerName(),
                            definition.getUrl(),
                            definition.getUsername(),
                            definition.getPassword(),
                            definition.isCleanSession(),
                            definition.getKeepalive(),
                            mqttCallback,
                            definition.getRandomStartupDelay(),
                            false,
                            null,
                            null,
                            false,
                            deathTopic,
                            deathPayloadBytes,
                            false,
                            definition.getCaFileContents(),
                            definition.getClientCertContents(),
                            definition.getClientPrivateKeyContents(),
                            definition.getKeyPassword(),
                            definition.isHostnameVerificationEnabled(),
                            definition.getAlpnExtensions());

                    cirrusClient.setTrackFirstConnection(true);
                    logger.debug("Setting Transmission client's connection retry interval to {} milliseconds", serverContext.getReconnectDelay());
                    // The retry interval follows the server's reconnect delay, the same value the
                    // run loop sleeps.
                    cirrusClient.setConnectRetryInterval(serverContext.getReconnectDelay());

                    // Add all diagnostic tags
                    logger.debug("Adding info metrics for {} and {}", transmitterName, edgeNodeDescriptor);
                    // Diagnostic tags are registered against the new client before it connects.
                    TransmissionSettings.getInstance().getAgentTagManager().addMQTTClientMetricTags(transmitterName, edgeNodeDescriptor, multiClientIndex, this, cirrusClient, primaryHostId);

                    // Automatic reconnect is off because the run loop reconnects and rotates
                    // servers itself.
                    cirrusClient.setAutoReconnect(false);
                    cirrusClient.setMaxInflightMessages(MAX_INFLIGHT_MESSAGES);

                    logger.info("{} Attempting to connect", getClientIdString());
                    cirrusClient.connect();

                    // In seconds: keepalive × 1.5 plus the random startup delay and the debounce
                    // delay in whole seconds. Example: keepalive 30, delay 2000 ms, debounce 5000
                    // ms give 45 + 2 + 5 = 52 iterations.
                    int totalTimeout = (int) (cirrusClient.getKeepAlive() * 1.5 +
                            (int) (serverContext.getRandomStartupDelay() / 1000) +
                            (int) rebirthDebounceDelay / 1000);

                    logger.debug("Total timeout to connect is {} seconds", totalTimeout);

                    // Each iteration sleeps one second while the client is still trying, and stops
                    // early once the attempt ends.
                    for (int i = 0; i < totalTimeout; i++) {
                        //If the server has been shutdown then we don't want to be here anymore. We were probably in this
                        //while loop when the client shut down.
                        if (cirrusClient.isAttemptingConnect()) {
                            logger.debug("{} is attempting to connect", getClientIdString());
                        } else {
                            logger.debug("{} is not attempting to connect", getClientIdString());
                        }
                        // A shutdown during the wait disconnects at once instead of waiting out
                        // the timeout.
                        if (!stayRunning) {
                            logger.debug("{} Shutting down", getClientIdString());
                            disconnectFromTargetServer(false);
                            return false;
                        }
                        if (cirrusClient.isAttemptingConnect()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                logger.error("Error occured while sleeping", ie);
                                Thread.currentThread().interrupt();
                            } catch (Exception e) {
                                logger.error("Error occured while sleeping", e);
                            }
                        } else {
                            // The attempt ended: connected returns true, otherwise the loop breaks
                            // to the failure path below.
                            if (cirrusClient.isConnected()) {
                                logger.info("{} Connected to the MQTT Server", getClientIdString());

                                // The URL is recorded only on success, so a non-null value means
                                // connected.
                                currentMqttServerUrl = definition.getUrl().getMqttServerUrl();

                                // Record this edge node in the collision tracking map
                                if (!definition.autoGenerateClientId()) {
                                    // A collision is only logged; the connection is still reported
                                    // as successful.
                                    String serverName = definition.getMqttServerName().getMqttServerName();
                                    CollisionKey collisionKey = new CollisionKey(serverName, clientId);
                                    this.currentCollisionKey = collisionKey;

                                    Set<EdgeNodeDescriptor> edgeNodes = activeStaticClientIds.computeIfAbsent(
                                            collisionKey, k -> ConcurrentHashMap.newKeySet());
                                    edgeNodes.add(this.edgeNodeDescriptor);

                                    if (edgeNodes.size() > 1) {
                                        logger.warn("CLIENT ID COLLISION DETECTED: Multiple edge nodes {} are using the same static MQTT client ID '{}' on server connection '{}' ({}). " +
                                                "The MQTT broker will repeatedly disconnect existing connections when a new one arrives with the same ID. " +
                                                "To resolve: clear the Client ID field in server connection '{}' to enable auto-generated IDs, " +
                                                "or create separate server connections with unique client IDs for each transmitter.",
                                                edgeNodes, clientId, serverName, definition.getUrl(), serverName);
                                    }
                                } else {
                                    this.currentCollisionKey = null;
                                }

                                return true;
                            } else {
                                logger.info("{} No longer attempting to connect", getClientIdString());
                                break;
                            }
                        }
                    }

                    // Reached on timeout or when the attempt ended unconnected; the hard
                    // disconnect also clears the client.
                    logger.error("{} Failed to achieve connected state", getClientIdString());
                    disconnectFromTargetServer(false);

                    return false;
                }
            } catch (Throwable t) {
                // Any Throwable, including errors from the resource lookup or client constructor,
                // is logged with context and followed by a hard disconnect before returning false.
                logger.error("{} Error while attempting to connect to target server for {}", getClientIdString(), edgeNodeDescriptor, t);

                logger.info("\tcirrusClient: {}", cirrusClient);
                logger.info("\tserverContext: {}", serverContext);
                logger.info("\tdefinition: {}", definition);
                logger.info("\tcurrentMqttServerUrl: {}", currentMqttServerUrl);

                disconnectFromTargetServer(false);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on initInOrderFlushing", Thread.currentThread());
                clientLock.notifyAll();
            }

            return false;
        }
    }

    /**
     * Returns the enabled server at the current index, advancing it first when getNext is true.
     * Null comes back for a missing or empty list and for any exception.
     */
    public ServerContext getServerContext(boolean getNext) {
        try {
            TransmissionSettings settings = TransmissionSettings.getInstance();

            List<ServerContext> serverContextList = settings.getEnabledServerDefinitions(this.serverSetName);
            // With no servers, callers either fail the connect or end the run loop.
            if (serverContextList == null || serverContextList.isEmpty()) {
                return null;
            }

            // Round-robin example with three servers: 0→1, 1→2, 2→0, and a null index on advance
            // becomes 0.
            if (getNext) {
                if (randomizeServerConnections) {
                    currentServerIndex = random.nextInt(serverContextList.size());
                    logger.info("Updated currentServerIndex to random value of {}", currentServerIndex);
                } else {
                    // An index at or past the last entry wraps to 0.
                    if (currentServerIndex != null && currentServerIndex < serverContextList.size() - 1) {
                        currentServerIndex++;
                    } else {
                        currentServerIndex = 0;
                    }

                    logger.info("Updated currentServerIndex to next value of {}", currentServerIndex);
                }
            }

            // Reached only when getNext is false and nothing has been chosen yet.
            if (currentServerIndex == null) {
                if (randomizeServerConnections) {
                    currentServerIndex = random.nextInt(serverContextList.size());
                    // The extra Exception argument makes the logger print the stack, showing which
                    // call first set the index.
                    logger.info("Initializing random server connection currentServerIndex to {}", currentServerIndex, new Exception());
                } else {
                    currentServerIndex = 0;
                    logger.info("Initializing non-random server connection currentServerIndex to {}", currentServerIndex, new Exception());
                }
            }

            return serverContextList.get(currentServerIndex);
        } catch (Exception e) {
            logger.error("{}: Failed to get the ServerContext", getClientIdString(), e);
            return null;
        }
    }

    /**
     * Requires a connected client and a running state. It sets diagnostic tags, then follows one
     * of two paths, chosen by in-order history. In-order history publishes cached births, marks
     * the primary host connected and starts an ordered flush. Otherwise it waits for agent
     * startup, publishes a birth, marks connected and starts an async flush.
     */
    private void handleOnlineTransition(ActionTrigger actionTrigger, String source, Date onlineDateTime) {

        // STATE messages can arrive after a disconnect, so the connection is checked again here.
        if (cirrusClient != null && cirrusClient.isConnected()) {

            // Return immidiately if we've been shutdown
            if (!stayRunning) {
                logger.info("{}: Not handling online transition (source={}) - client is shutting down", getEdgeNodeDescriptor(), source);
                return;
            }

            // Reset at the start; the failure paths below set it again.
            this.lastConnectAttemptFailed = false;

            // We know if history is enabled and the history flush type == IN_ORDER then when we come online
            // we block and publish cached BIRTHs - then publish the latest cached value immediately followed
            // by the live events (orderedMetricFlushingActive = true) which keep us blocked from publishing live
            // events until the in order flush is complete

            // If we are flushing in order - we need to
            // Publish the cached birth and immediately following setting orderedMetricFlushingActive to "true"
            // for the Edge and then each Device to block

            globalInOrderFlushingActive = historyEnabled && historyFlushType == HistoryFlushType.IN_ORDER;

            logger.info("{}: [{}] Handling transition to online with globalInOrderFlushingActive={}, historyEnabled={}, historyFlushType={}",
                    getEdgeNodeDescriptor(), source, globalInOrderFlushingActive, historyEnabled, historyFlushType);

            // The store is told it is online before births and flushes start.
            this.historyStore.setOnline(true);

            try {
                TransmissionSettings settings = TransmissionSettings.getInstance();
                String tagProviderName = settings.getTransmissionTagProviderName();
                ManagedTagProvider managedTagProvider = settings.getManagedTagProvider();

                // Set the URL in diagnostics
                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        tagProviderName,
                        join(new String[] {getClientTagPrefix(), "Target Server URL"}),
                        DataType.String,
                        cirrusClient.getMqttServerUrl().toString());

                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        tagProviderName,
                        join(new String[] {getClientTagPrefix(), "Online"}),
                        DataType.Boolean,
                        true);

                ModuleTagUtils.updateModuleTagValue(gatewayContext,
                        managedTagProvider,
                        tagProviderName,
                        join(new String[] {getClientTagPrefix(), "Online DateTime"}),
                        DataType.DateTime,
                        new Date());
            } catch (Exception e) {
                logger.error("Failed to configure Transmitter info tags", e);
            }

            // If we have an in-order historical queue
            if (globalInOrderFlushingActive) {
                // Only descriptors with stored history get a true flag; all others publish live
                // data at once.
                try {
                    if (this.historyStore.hasMetricHistory(edgeNodeDescriptor)) {
                        logger.debug("Setting orderedMetricFlushingActive to true for {}", edgeNodeDescriptor);
                        orderedMetricFlushingActive.put(edgeNodeDescriptor, true);
                    }

                    if (this.historyStore.hasRecordHistory(edgeNodeDescriptor)) {
                        logger.debug("Setting orderedRecordFlushingActive to true for {}", edgeNodeDescriptor);
                        orderedRecordFlushingActive.put(edgeNodeDescriptor, true);
                    }

                    // Device descriptors are built here from the agent's current device list.
                    Set<String> deviceIds = agentAccessor.getDeviceIds(edgeNodeDescriptor);

                    if (deviceIds != null) {
                        for (String deviceId : deviceIds) {
                            if (this.historyStore.hasMetricHistory(edgeNodeDescriptor, deviceId)) {
                                logger.debug("Setting orderedMetricFlushingActive to true for {}/{}", edgeNodeDescriptor, deviceId);
                                orderedMetricFlushingActive.put(new DeviceDescriptor(edgeNodeDescriptor, deviceId), true);
                            }

                            if (this.historyStore.hasRecordHistory(edgeNodeDescriptor, deviceId)) {
                                logger.debug("Setting orderedRecordFlushingActive to true for {}/{}", edgeNodeDescriptor, deviceId);
                                orderedRecordFlushingActive.put(new DeviceDescriptor(edgeNodeDescriptor, deviceId), true);
                            }
                        }
                    }

                    // publishCachedBirthSequence logs its own failures, so the catch below sees
                    // errors from the history checks and device lookup. With no stored NBIRTH it
                    // returns without marking the birth published, so live data keeps going to
                    // history.
                    this.publishCachedBirthSequence(actionTrigger, onlineDateTime);
                } catch (Exception e) {
                    logger.error("Failed to initilaize the Edge Node {} - resetting the offline state and waiting to flush history", edgeNodeDescriptor, e);

                    // Bail on connect and reset
                    historyStore.setOnline(false);
                    // All flags are forced false so no descriptor stays blocked, then the node is
                    // put offline with its birth unpublished.
                    orderedMetricFlushingActive.put(edgeNodeDescriptor, false);
                    orderedRecordFlushingActive.put(edgeNodeDescriptor, false);

                    Set<String> deviceIds = null;
                    try {
                        deviceIds = agentAccessor.getDeviceIds(edgeNodeDescriptor);
                    } catch (Exception ex) {
                        logger.warn("Failed to find device IDs for {} while resetting status", edgeNodeDescriptor, ex);
                    }

                    if (deviceIds != null) {
                        for (String deviceId : deviceIds) {
                            orderedMetricFlushingActive.put(new DeviceDescriptor(edgeNodeDescriptor, deviceId), false);
                            orderedRecordFlushingActive.put(new DeviceDescriptor(edgeNodeDescriptor, deviceId), false);
                        }
                    }

                    // connectedToPrimaryHost stays false on this path, so publishPayload stores
                    // data instead of publishing.
                    this.lastConnectAttemptFailed = true;
                    this.setBirthSequencePublished(false, null);
                    offline();
                    return;
                }

                // Now mark ourselves as connected to the primary host and
                // we are ready to process DDATA/NDATA
                setConnectedToPrimaryHost(true);

                // Resume auto-publishing upon connection to the Primary Host
                handleFilePublishing(
                        TransmissionSettings.getInstance(),
                        true);

                // We've published the BIRTHs and we will publish the latest value immediately after
                // Now replay the history and when it's done mark ourselves as not globalInOrderFlushingActive
                this.historyStore.flush(this, new HistoryFlushCallbackImpl(source) {
                    // This is specific to globalInOrderFlushingActive
                    @Override
                    public void onFlushComplete(boolean success) {
                        // Runs when the in-order flush ends. On success it marks the node online,
                        // ends global ordering and clears the stored NBIRTH. It then publishes
                        // current values as NDATA, and clears each DBIRTH and publishes DDATA.
                        // Rolling history re-snapshots births. Alarms are handled whatever the
                        // outcome.
                        logger.trace("onFlushComplete(): in-order");

                        // wasOnline is set only after a successful flush on this path, so a failed
                        // flush leaves it false.
                        if (success) {
                            // Now the data has been flushed and the device is online
                            wasOnline = true;

                            globalInOrderFlushingActive = false;
                            logger.info("History flush (in-order) completed successfully for {}", edgeNodeDescriptor);

                            logger.debug("Refreshing cached BIRTH sequence for {}", edgeNodeDescriptor);

                            // Clear the NBIRTH from the History Store
                            logger.debug("Clearing NBIRTH from the History Store for {}", edgeNodeDescriptor);
                            // Cleared before publishing current values so the next offline period
                            // captures a fresh birth.
                            historyStore.clearEdgeNodeBirth(edgeNodeDescriptor);

                            // Publish an NDATA message
                            try {
                                Topic nodeDataTopic = new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NDATA);
                                // Current values come from the birth cache, so the NDATA carries
                                // every node metric after the replayed history.
                                SparkplugBPayloadMap nodeDataPayload = BirthCache.getInstance(transmitterName).getEdgeNodeBirth(
                                        edgeNodeDescriptor,
                                        null,
                                        false);
                                // bdSeq belongs to birth and death messages in Sparkplug B, so it
                                // is removed from the data copy.
                                nodeDataPayload.removeMetric("bdSeq");

                                if (logger.isTraceEnabled()) {
                                    logger.trace("Publishing an NDATA message with all current values since we've now flushed all in-order history for {}: {}",
                                            edgeNodeDescriptor, nodeDataPayload);
                                } else {
                                    logger.debug("Publishing an NDATA message with all current values since we've now flushed all in-order history for {}",
                                            edgeNodeDescriptor);
                                }

                                // Sent directly, bypassing publishPayload's reconciliation,
                                // ordering and history rules.
                                performPublish(nodeDataTopic, nodeDataPayload, 0, false);
                            } catch (Exception e) {
                                logger.warn("Failed to clear the DBIRTHs from {}", edgeNodeDescriptor, e);
                            }

                            // Clear the DBIRTHs from the History Store
                            try {
                                // Devices are taken from the agent at completion time, not from
                                // the flags set at flush start.
                                Set<String> deviceIds = getAgentAccessor().getDeviceIds(edgeNodeDescriptor);

                                if (deviceIds != null) {
                                    for (String deviceId : deviceIds) {
                                        logger.debug("Clearing DBIRTH from the History Store for {}/{}", edgeNodeDescriptor, deviceId);
                                        historyStore.clearDeviceBirth(edgeNodeDescriptor, deviceId);

                                        // Publish a DDATA message
                                        Topic deviceDataTopic = new Topic("spBv1.0", new DeviceDescriptor(edgeNodeDescriptor, deviceId), MessageType.DDATA);
                                        SparkplugBPayloadMap deviceDataPayload = BirthCache.getInstance(transmitterName).getDeviceBirthPayload(
                                                edgeNodeDescriptor,
                                                deviceId,
                                                null);

                                        if (logger.isTraceEnabled()) {
                                            logger.trace("Publishing a DDATA message with all current values since we've now flushed all in-order history for {}/{}: {}",
                                                    edgeNodeDescriptor, deviceId, deviceDataPayload);
                                        } else {
                                            logger.debug("Publishing a DDATA message with all current values since we've now flushed all in-order history for {}/{}",
                                                    edgeNodeDescriptor, deviceId);
                                        }

                                        // Each device's current values follow its own replayed
                                        // history in the same way.
                                        performPublish(deviceDataTopic, deviceDataPayload, 0, false);
                                    }
                                }
                            } catch (Exception e) {
                                logger.warn("Failed to clear the DBIRTHs from {}", edgeNodeDescriptor, e);
                            }

                            // HISTORY_FLUSH_COMPLETE makes shouldStoreBirths overwrite births;
                            // false keeps the flush flags as they are.
                            if (rollingHistoryEnabled) {
                                handleHistoricalBirths(ActionTrigger.HISTORY_FLUSH_COMPLETE, false);
                            }

                            forceTagScan = false;
                        } else {
                            // On failure only global ordering ends; per-descriptor flags that are
                            // still true keep sending that data to history.
                            globalInOrderFlushingActive = false;
                            logger.info("History flush (in-order) completed unsuccessfully for {}", edgeNodeDescriptor);
                        }

                        // Alarms are handled after the flush on both outcomes.
                        try {
                            handleAlarms();
                        } catch (Exception e) {
                            logger.error("Failed to handle the alarms after history flush", e);
                        }

                        logger.trace("onFlushComplete(): complete");
                    }

                    @Override
                    public void onFlushMetricsComplete(SparkplugDescriptor sparkplugDescriptor) {
                        // Called async
                        if (sparkplugDescriptor != null) {
                            // A null entry means the descriptor was not flagged when the flush
                            // started; setting true to false lets its live data publish.
                            if (orderedMetricFlushingActive.get(sparkplugDescriptor) != null) {
                                // This is specific to in-order metric flushing
                                // Handling metric in-order flushing here
                                if (orderedMetricFlushingActive.get(sparkplugDescriptor)) {
                                    logger.trace("onFlushMetricsComplete() for {}: in-order", sparkplugDescriptor);
                                    // From here on, publishPayload no longer diverts this
                                    // descriptor's NDATA or DDATA to history.
                                    orderedMetricFlushingActive.put(sparkplugDescriptor, false);
                                }
                            } else {
                                logger.trace("Stale Sparkplug descriptor '{}' found on metric flush completion", sparkplugDescriptor);
                            }
                        }
                    }

                    @Override
                    public void onFlushRecordsComplete(SparkplugDescriptor sparkplugDescriptor) {
                        // Called async
                        if (sparkplugDescriptor != null) {
                            // Mirrors metric completion for NRECORD and DRECORD flags.
                            if (orderedRecordFlushingActive.get(sparkplugDescriptor) != null) {
                                // This is specific to in-order record flushing
                                // Handling record in-order flushing here
                                if (orderedRecordFlushingActive.get(sparkplugDescriptor)) {
                                    logger.trace("onFlushRecordsComplete() for {}: in-order", sparkplugDescriptor);
                                    // Later records for this descriptor can then be published
                                    // live.
                                    orderedRecordFlushingActive.put(sparkplugDescriptor, false);
                                }
                            } else {
                                logger.trace("Stale Sparkplug descriptor '{}' found on record flush completion", sparkplugDescriptor);
                            }
                        }
                    }
                });
            } else {
                // If we've just come back online and the startup is still in progress
                // wait for the agent to finish starting back up - but only wait a certain
                // amount of time.
                long delayedTimeMillis = agentAccessor.getTotalStartupDelay();
                // The wait is 1.5 times the agent's total startup delay. Example: 4000 ms gives
                // 6000 ms, polled every 100 ms.
                long adjustmentTimeMillis = delayedTimeMillis + (delayedTimeMillis / 2);
                Calendar now = Calendar.getInstance();
                Calendar expireTime = Calendar.getInstance();
                // Add the amount of time to wait
                expireTime.add(Calendar.MILLISECOND, (int) adjustmentTimeMillis);

                // The loop ends on shutdown, when startup finishes, or when the deadline passes.
                while (stayRunning && agentAccessor.isStartupInProgress() && expireTime.after(now)) {
                    logger.trace("{}: Startup is in progress for {} - waiting to publish the NBIRTH", getClientIdString(), edgeNodeDescriptor);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.debug("Interrupted", e);
                        Thread.currentThread().interrupt();
                    }
                    now = Calendar.getInstance();
                }

                // Both exits disconnect hard, and the run loop retries on its next pass unless
                // stopped.
                if (!stayRunning) {
                    logger.debug("{}: TransmissionClient is shutting down - not publishing BIRTH messages", getEdgeNodeDescriptor());
                    disconnectFromTargetServer(false);
                    return;
                } else if (agentAccessor.isStartupInProgress() && expireTime.before(now)) {
                    logger.warn("{}: Timed out attempting to startup - not publishing BIRTH messages", getEdgeNodeDescriptor());
                    disconnectFromTargetServer(false);
                    return;
                }

                // Otherwise we are online - publish the BIRTH sequence
                try {
                    // The log wording follows forceTagScan: a rebuilt birth versus a cached one.
                    String publishingMsg = join(new String[]{
                            "Publishing ",
                            forceTagScan ? "newly built" : "cached",
                            " BIRTH for ",
                            edgeNodeDescriptor.toString()});
                    logger.debug("{}", publishingMsg);
                    // forceTagScan is cleared only after a successful publish.
                    publishBirthSequence(actionTrigger, forceTagScan, onlineDateTime);
                    forceTagScan = false;
                } catch (Exception e) {
                    logger.error("Failed to publish birth - BAILING", e);

                    // A birth failure stops the client permanently instead of retrying.
                    this.stayRunning = false;
                    disconnectFromTargetServer(false);

                    return;
                }

                // Now mark ourselves as connected to the primary host and
                // we are ready to process DDATA/NDATA
                setConnectedToPrimaryHost(true);

                // Resume auto-publishing upon connection to the Primary Host
                handleFilePublishing(
                        TransmissionSettings.getInstance(),
                        true);

                // On this path the node counts as online right after its birth, before any history
                // flush.
                wasOnline = true;

                // We have to flush history that has accumulated while we were preparing/trying to publish BIRTH
                if (historyStore != null && historyStore.isEnabled()) {
                    // Flushes what was stored while the birth was being prepared, with no ordering
                    // flags. isEnabled is read from the store now, not from the value captured at
                    // construction.
                    this.historyStore.flush(this, new HistoryFlushCallbackImpl(source) {
                        @Override
                        public void onFlushComplete(boolean success) {
                            logger.info("History flush (async) completed {} for {}",
                                    (success ? "successfully" : "unsuccessfully"),
                                    edgeNodeDescriptor);
                        }
                    });
                }
            }
        } else {
            logger.info("{}: Not handling online transition (source={}) - client is not connected", getEdgeNodeDescriptor(), source);
        }
    }

    public String getClientTagPrefix() {
        return clientTagPrefix;
    }

    public String getInfoTagPrefix() {
        return infoTagPrefix;
    }

    /**
     * Acts only on file resources whose group and edge node IDs match this node. Online, it
     * relaunches auto-publishers or manual publishers whose configuration allows it. Offline, it
     * marks auto-publish resources as waiting for the primary host and stops running tasks.
     */
    private void handleFilePublishing(TransmissionSettings settings, boolean online) {
        FilesResourceMonitor filesResourceMonitor = FilesResourceMonitor.getInstance(settings, settings.getFilesResourceHandler());
        filesResourceMonitor.getFileResources().values().forEach(resource -> {
            // Both group and edge node IDs must match, so other nodes' resources are never
            // touched.
            if (resource.getGroupID().equals(edgeNodeDescriptor.getGroupId()) && resource.getEdgeNodeID().equals(edgeNodeDescriptor.getEdgeNodeId())) {
                if (online) {
                    // Auto-publish resources publish every file in a folder; other resources
                    // publish a single file.
                    if (resource.isEnableAutoPublishing()) {

                        // Launch new auto-publish task if resource isEnabled() = true
                        if (resource.isEnabled()) {
                            // The status is set to ONLINE before the folder is checked, so a
                            // missing folder leaves it ONLINE with no task running.
                            AutoPublishTaskManager autoPublishTaskManager = AutoPublishTaskManager.getInstance();
                            resource.getMetricsTagManager().setPublishOperationStatusCode(FilePublishStatus.ONLINE.getCode());
                            String folderPath = resource.getMetricsTagManager().getPublishFilesFolder();

                            // An empty, missing or non-directory path is skipped.
                            if (folderPath != null && !folderPath.isEmpty()) {
                                File sourceFolder = new File(folderPath);
                                if (sourceFolder.exists() && sourceFolder.isDirectory()) {
                                    logger.debug("Launching auto-publisher for the {} task..", resource.getName());
                                    autoPublishTaskManager.launchTask(
                                            resource.getName(),
                                            new AutoPublisher(settings, resource, folderPath),
                                            0);
                                }
                            }
                        } else {
                            logger.trace("Not launching auto-publisher for the {} task, disabled in configuration", resource.getName());
                        }

                    } else {
                        FilePublishTaskManager filePublishTaskManager = FilePublishTaskManager.getInstance();

                        // A running manual task is left alone; only idle ones may be relaunched.
                        if (!filePublishTaskManager.isTaskRunning(resource.getName())) {
                            boolean publishFileEnabled = resource.getMetricsTagManager().getPublishFile();
                            String filename = resource.getMetricsTagManager().getPublishFilePath();

                            // Launch file publisher task if enabled in configuration
                            if (publishFileEnabled) {
                                // The file must exist and be a regular file.
                                if (filename != null && !filename.isEmpty()) {
                                    File file = new File(filename);
                                    if (file.exists() && !file.isDirectory()) {
                                        logger.debug("Launching file publisher for the '{}' task", resource.getName());
                                        FilePublisher filePublisher = new FilePublisher(settings, resource, file);
                                        filePublishTaskManager.launchTask(resource.getName(), filePublisher);
                                    }
                                }
                                // Otherwise the task has to be launched or resumed manually
                            } else {
                                logger.info("File publisher for the '{}' task should be launched/resumed manually", resource.getName());
                            }
                        }
                    }
                } else {
                    if (resource.isEnableAutoPublishing()) {
                        AutoPublishTaskManager autoPublishTaskManager = AutoPublishTaskManager.getInstance();

                        if (resource.isEnabled()) {
                            // The current status is read so an existing not-connected code is not
                            // overwritten.
                            int opStatusCode = resource.getMetricsTagManager().getPublishOperationStatusCode();

                            // Queue file auto-publish task - will auto-start once client is back online
                            if (opStatusCode != FilePublishStatus.TERMINATED_NOT_CONNECTED_TO_PRIMARY_HOST.getCode() &&
                                    opStatusCode != FilePublishStatus.NOT_CONNECTED_TO_PRIMARY_HOST.getCode()) {
                                // Marks the task as waiting so the online branch can start it
                                // again.
                                resource.getMetricsTagManager().setPublishOperationStatusCode(FilePublishStatus.NOT_CONNECTED_TO_PRIMARY_HOST.getCode());
                            }
                        }

                        // Running auto-publishers are stopped whether or not the resource is
                        // enabled.
                        if (autoPublishTaskManager.isTaskRunning(resource.getName())) {
                            logger.debug("Shutting down auto-publisher for the {} task..", resource.getName());
                            autoPublishTaskManager.shutdown(resource.getName());
                        }
                    } else {
                        FilePublishTaskManager filePublishTaskManager = FilePublishTaskManager.getInstance();

                        // Manual tasks are cancelled with the offline termination status.
                        if (filePublishTaskManager.isTaskRunning(resource.getName())) {
                            filePublishTaskManager.cancelTask(resource.getName(), FilePublishStatus.TERMINATED_OFFLINE);
                        }
                    }
                }
            }
        });
    }

    public boolean lastConnectAttemptFailed() {
        return lastConnectAttemptFailed;
    }

    /**
     * Shuts down the client's callback when present, then drops the client, so later publish calls
     * drop their messages.
     */
    private void clearClient() {
        if (cirrusClient != null) {
            logger.trace("Clearing client {}", cirrusClient.getClientId());
            // UNS clients are built with a null callback, so there may be no callback to shut
            // down.
            if (cirrusClient.getCallback() != null) {
                // UNS clients have no callback, hence the null check above.
                cirrusClient.getCallback().shutdown();
            }
        }
        cirrusClient = null;
    }

    /**
     * Under clientLock it resets the sequence and decodes the stored NBIRTH. It replaces that
     * birth's bdSeq with the current one and records each metric's timestamp for reconciliation
     * before publishing. Each device's stored DBIRTH is then published with its timestamps
     * recorded, and the birth is marked published with onlineTimestamp. Errors are logged, not
     * thrown.
     */
    private void publishCachedBirthSequence(ActionTrigger actionTrigger, Date onlineTimestamp) throws Exception {
        synchronized (clientLock) {
            try {
                // The sequence restarts for the new birth sequence.
                seq = 0;

                logger.info("Bringing {} online with CACHED history store Birth certs with actionTrigger={}", this.edgeNodeDescriptor, actionTrigger);

                SparkplugBPayload edgeNodeBirthSnapshot = null;
                byte rawNodePayload[] = historyStore.getEdgeNodeBirth(edgeNodeDescriptor);

                // Without a stored NBIRTH nothing is published and birthPublished stays false.
                if (rawNodePayload == null) {
                    logger.debug("No NBIRTH to publish - not publishing cached birth sequence for {}", edgeNodeDescriptor);
                    return;
                }

                edgeNodeBirthSnapshot = SparkplugUtils.decodePayload(rawNodePayload, null);
                logger.debug("For {} - overwriting bdSeq number in Birth to current value of {} with classType={}", edgeNodeDescriptor, getLastBdSeq(), edgeNodeBirthSnapshot.getClass());

                // A fresh Int64 bdSeq metric carries the agent's current value instead of the
                // value stored with the cached birth.
                Metric bdSeqMetric = new Metric.MetricBuilder("bdSeq", MetricDataType.Int64, getLastBdSeq()).createMetric();

                ListIterator<Metric> iter = edgeNodeBirthSnapshot.getMetrics().listIterator();
                // The node's map is registered before the loop fills it.
                Map<String, Date> reconciliationEdgeNodeMap = new ConcurrentHashMap<>();
                reconciliationMap.put(edgeNodeDescriptor, reconciliationEdgeNodeMap);
                while (iter.hasNext()) {
                    Metric metric = iter.next();
                    // The old bdSeq is removed through the iterator and is not recorded for
                    // reconciliation.
                    if ("bdSeq".equals(metric.getName())) {
                        logger.debug("For {} - removing bdSeq number from cached birth: {}", edgeNodeDescriptor, metric.getValue());
                        iter.remove();
                    } else {
                        reconciliationEdgeNodeMap.put(metric.getName(), metric.getTimestamp());
                    }
                }

                // Added after iteration, so the new bdSeq is neither removed nor recorded.
                edgeNodeBirthSnapshot.addMetric(bdSeqMetric);

                if (logger.isTraceEnabled()) {
                    logger.trace("Publishing CACHED history store NBIRTH for Edge Node {} with payload: {}", edgeNodeDescriptor, edgeNodeBirthSnapshot);
                } else {
                    logger.debug("Publishing CACHED history store NBIRTH for Edge Node {}", edgeNodeDescriptor);
                }

                // Goes through performPublish, which assigns the sequence number and encodes.
                performPublish(new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NBIRTH), edgeNodeBirthSnapshot, 0, false);
                try {
                    // A 5 ms pause between the NBIRTH and the first DBIRTH; there is no pause
                    // between DBIRTHs.
                    Thread.sleep(INTER_PUBLISH_DELAY);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                Set<String> deviceIds = getAgentAccessor().getDeviceIds(edgeNodeDescriptor);

                if (deviceIds != null) {
                    logger.trace("Devices: {}", deviceIds.size());

                    for (String deviceId : deviceIds) {
                        SparkplugBPayload deviceBirthPayload = null;

                        // Find a stored DBIRTH
                        byte rawDevicePayload[] = historyStore.getDeviceBirth(edgeNodeDescriptor, deviceId);
                        // A device without a stored DBIRTH is logged and skipped; the others still
                        // go out.
                        if (rawDevicePayload != null) {

                            deviceBirthPayload = SparkplugUtils.decodePayload(rawDevicePayload, null);

                            iter = deviceBirthPayload.getMetrics().listIterator();
                            Map<String, Date> reconciliationDeviceMap = new ConcurrentHashMap<>();
                            // Every device metric, including its timestamp, is recorded for
                            // reconciliation.
                            getReconciliationMap().put(new DeviceDescriptor(edgeNodeDescriptor, deviceId), reconciliationDeviceMap);
                            while (iter.hasNext()) {
                                Metric metric = iter.next();
                                reconciliationDeviceMap.put(metric.getName(), metric.getTimestamp());
                            }

                            if (logger.isTraceEnabled()) {
                                logger.trace("Publishing CACHED history store DBIRTH for Device {}/{}: {}", edgeNodeDescriptor, deviceId, CirrusPayloadUtil.toJsonString(deviceBirthPayload));
                            } else {
                                logger.debug("Publishing CACHED history store DBIRTH for device {}/{}", edgeNodeDescriptor, deviceId);
                            }

                            performPublish(new Topic("spBv1.0", edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId(), deviceId, MessageType.DBIRTH), deviceBirthPayload, 0, false);
                        } else {
                            logger.error("Failed to find cached Device birth for {}/{}", edgeNodeDescriptor, deviceId);
                        }
                    }
                }

                // birthDate becomes onlineTimestamp. Example: with a 10000 ms window, payloads
                // stamped within 10 s of that time are reconciled.
                this.setBirthSequencePublished(true, onlineTimestamp);
            } catch (Exception e) {
                logger.error("Failed to publishCachedBirthSequence", e);
            } finally {
                debugLockLog("{}: Notifying waiting publish threads based on publishCachedBirthSequence", Thread.currentThread());
                clientLock.notifyAll();
            }
        }
    }

    /**
     * Records the metric's data type in the agent's type map for this descriptor before adding the
     * metric, so later lookups by name find its type.
     */
    protected void addMetricToPayload(SparkplugDescriptor sparkplugDescriptor, SparkplugBPayload payload, String metricName, MetricDataType type, Object value) throws SparkplugInvalidTypeException {
        // Update data type map
        this.getAgentAccessor().getEdgeNodeMetricMaps().getMetricDataTypeMap(edgeNodeDescriptor, sparkplugDescriptor).addMetricDataType(metricName, type);

        // Add the metric
        Metric.MetricBuilder builder = new Metric.MetricBuilder(metricName, type, value);
        payload.addMetric(builder.createMetric());
    }

    /**
     * Same as the overload above, plus a Documentation property holding the given text as a String
     * property value.
     */
    protected void addMetricToPayload(SparkplugDescriptor sparkplugDescriptor, SparkplugBPayload payload, String metricName, MetricDataType type, Object value, String documentation) throws SparkplugInvalidTypeException {
        // Update data type map
        this.getAgentAccessor().getEdgeNodeMetricMaps().getMetricDataTypeMap(edgeNodeDescriptor, sparkplugDescriptor).addMetricDataType(metricName, type);

        // Add the metric
        Metric.MetricBuilder builder = new Metric.MetricBuilder(metricName, type, value);
        PropertySet propertySet = new PropertySet();
        // The property name comes from the platform's well-known tag properties.
        propertySet.setProperty(WellKnownTagProps.Documentation.getName(), new PropertyValue(PropertyDataType.String, documentation));
        builder.properties(propertySet);

        payload.addMetric(builder.createMetric());
    }

    // DDATA/NDATA/NRECORD/DRECORD
    public void publishPayload(Topic topic, SparkplugBPayload payload) {
        // Path: drop during birth build; drop or store when not publishable; store before birth;
        // reconcile timestamps; under clientLock, store or wait for the in-order flush; register
        // in the per-descriptor ordering map; wait for older publishes; publish with a fresh
        // timestamp; release and optionally store history.
        try {
            logger.trace("publishPayload for {}: isConnected()={}, isConnectedToPrimaryHost={}, birthBuildInProgress={}, birthPublished={}, globalInOrderFlushingActive={}",
                    topic.getSparkplugDescriptor(), isConnected(), isConnectedToPrimaryHost(), birthBuildInProgress, birthPublished, globalInOrderFlushingActive);

            // Returns without storing or publishing.
            if (birthBuildInProgress) {
                logger.debug("Birth in progress (birthBuildInProgress={}), not storing publish task for {} to ensure this payload is merged with the BIRTH",
                        birthBuildInProgress, topic);
                return;
            }

            // Continues when connected to both broker and primary host, or when any
            // store-and-forward mode is set. Example: disconnected with NONE drops the payload,
            // while disconnected with ASYNC goes on toward storage.
            if (!((isConnected() && isConnectedToPrimaryHost()) || (historyFlushType != HistoryFlushType.NONE))) {
                logger.debug("Not publishing payload or storing event - not connected and not storing and forwarding");
                return;
            }

            // Before a birth, data is dropped with NONE and otherwise stored as non-rolling
            // history.
            if (!birthPublished) {
                // If Store and Forward is enabled, store the NDATA/DDATA so when the CFG command is issued
                // locally or from the Critical Application, it can be used to rebuild a birth
                // and send it up to the Critical Application. This has no connection to in-order flushing
                if (this.historyFlushType == HistoryFlushType.NONE) {
                    logger.debug("Birth not published (birthBuildInProgress={} birthPublished={}), not storing publish task for {}", birthBuildInProgress, birthPublished, topic);
                    return;
                } else {
                    logger.debug("Birth not published (birthBuildInProgress={} birthPublished={}), storing publish task for {}", birthBuildInProgress, birthPublished, topic);
                    storeHistory(edgeNodeDescriptor, topic, payload, false);
                    return;
                }
            }

            if (payload == null) {
                logger.error("Payload is null - Not publishing on {}", topic);
                return;
            }

            // The first two identify this publish in incompletePublishTasks. The flags decide the
            // history write after publishing and whether to wait for the store's final flush.
            Long liveStreamFirstMetricTime = null;
            Integer liveStreamFirstMetricIndex = null;
            boolean storeHistoryRequired = false;
            boolean rollingHistoryInsert = false;
            boolean waitForFinalFlush = false;

            // Check here if we're still inside the reconciliation window
            if (birthDate.getTime() + reconciliationWindow > payload.getTimestamp().getTime()) {
                // If we're sending out a NDATA or a DDATA then we need to reconcile
                if (MessageType.NDATA.equals(topic.getType()) || MessageType.DDATA.equals(topic.getType()) ||
                        MessageType.NRECORD.equals(topic.getType()) || MessageType.DRECORD.equals(topic.getType())) {

                    // If we still have stuff to reconcile
                    Map<String, Date> reconciliationSparkplugMap = reconciliationMap.get(topic.getSparkplugDescriptor());
                    // Example: the birth holds "Temp" at 1000 and data at 990 is moved to 1001,
                    // with the map updated to 1001. The next value at 1001 then becomes 1002, and
                    // data at 1500 removes the entry. When the map empties, the descriptor is
                    // dropped.
                    if (reconciliationSparkplugMap != null && !reconciliationSparkplugMap.isEmpty()) {

                        // Go through each data metric
                        for (Metric dataMetric : payload.getMetrics()) {
                            // The first historical metric ends reconciliation for the rest of the
                            // payload.
                            if (dataMetric.isHistorical()) {
                                logger.debug("Not reconciling historical payload for {}", topic);
                                break;
                            } else {
                                // Metrics sent by alias only are named through the agent's metric
                                // manager.
                                String dataMetricName = (dataMetric.getName() != null) ? dataMetric.getName() : agentAccessor.getMetricManager(topic.getEdgeNodeDescriptor(), topic.getDeviceId()).getMetricName(dataMetric.getAlias());

                                // Metrics missing from the birth map are left untouched.
                                Date birthMetricTimestamp = reconciliationSparkplugMap.get(dataMetricName);
                                if (birthMetricTimestamp != null) {
                                    // If the data timestamp is before or at the birth timestamp
                                    if (dataMetric.getTimestamp().getTime() <= birthMetricTimestamp.getTime()) {

                                        // One ms past the latest recorded timestamp keeps data
                                        // strictly after the birth value.
                                        Date updatedTimestamp = new Date(birthMetricTimestamp.getTime() + 1);

                                        logger.debug("Reconciling data metric: {} - {} - {}", topic.getSparkplugDescriptor(), dataMetricName, updatedTimestamp.getTime());

                                        dataMetric.setTimestamp(updatedTimestamp);
                                        // Storing the new time keeps successive reconciled values
                                        // increasing.
                                        reconciliationSparkplugMap.put(dataMetricName, updatedTimestamp);
                                    } else {
                                        logger.trace("Not reconciling data metric: {} - {}", topic.getSparkplugDescriptor(), dataMetricName);

                                        // Newer data ends reconciliation for that metric.
                                        reconciliationSparkplugMap.remove(dataMetricName);

                                        if (reconciliationSparkplugMap.isEmpty()) {
                                            logger.debug("Finished reconciliation for {}", topic.getSparkplugDescriptor());

                                            reconciliationMap.remove(topic.getSparkplugDescriptor());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.debug("Not reconciling for {}", topic.getSparkplugDescriptor());
                        // A missing or empty map needs no further checks, so the descriptor is
                        // dropped.
                        reconciliationMap.remove(topic.getSparkplugDescriptor());
                    }
                }
            } else {
                // Outside the window, timestamps are left as they are.
                logger.trace("Not reconciling for {} because we've passed the reconciliation window with timestamp: {}", topic, payload.getTimestamp().getTime());
            }

            // If we are flushing in-order and history isn't caught up - let's store the publish request for later
            // but only if it's NDATA/DDATA/NRECORD/DRECORD because there isn't a way to sink out-of-order control
            // operations. globalInOrderFlushingActive is shared for devices and data but the
            // orderedMetricFlushingActive/orderedRecordFlushingActive is specific to the applicable device/edge node. So
            // orderedMetricFlushingActive/orderedRecordFlushingActive should override globalInOrderFlushingActive
            synchronized (clientLock) {
                // One locked step, with three outcomes: store for later, mark to wait, or carry on
                // to the ordered publish.
                try {
                    // When not connected to broker and primary host, data goes to history instead
                    // of being published.
                    if ((isConnected() && isConnectedToPrimaryHost())) {
                        // Only a descriptor flagged true is diverted; its data joins the ordered
                        // replay instead of jumping ahead of it.
                        if (globalInOrderFlushingActive
                                && (topic.isType(MessageType.NDATA) || topic.isType(MessageType.DDATA))
                                && orderedMetricFlushingActive.get(topic.getSparkplugDescriptor()) != null
                                && orderedMetricFlushingActive.get(topic.getSparkplugDescriptor())) {

                            logger.debug("Storing metric history for {} during active in-order flush of history", topic.getSparkplugDescriptor());
                            storeHistory(edgeNodeDescriptor, topic, payload, false);
                            return;
                        } else if (globalInOrderFlushingActive
                                && (topic.isType(MessageType.NRECORD) || topic.isType(MessageType.DRECORD))
                                && orderedRecordFlushingActive.get(topic.getSparkplugDescriptor()) != null
                                && orderedRecordFlushingActive.get(topic.getSparkplugDescriptor())) {
                            logger.info("Storing record history for {} during active in-order flush of history", topic.getSparkplugDescriptor());
                            storeHistory(edgeNodeDescriptor, topic, payload, false);
                            return;
                        } else if (globalInOrderFlushingActive) {
                            // The global flush is still running but this descriptor is not
                            // flagged, so the store's final flush must finish first.
                            waitForFinalFlush = true;
                        } else {
                            logger.trace("Not storing message from {}", topic.getSparkplugDescriptor());
                        }
                    } else {
                        // The non-connected case falls here and is stored as non-rolling history.
                        logger.trace("Storing publish task for {}", topic);
                        storeHistory(edgeNodeDescriptor, topic, payload, false);
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Failed to publishPayload(1)", e);
                } finally {
                    debugLockLog("{}: Notifying waiting publish threads based on publishPayload(1)", Thread.currentThread());
                    clientLock.notifyAll();
                }
            }

            // Done outside clientLock, so other threads can take the lock while this one waits.
            if (waitForFinalFlush) {
                // Wait for the in-order history flush to finish before publishing live data
                logger.debug("Waiting for final history flush to prevent out of order messages for {}", topic);

                if (topic.isType(MessageType.NDATA) || topic.isType(MessageType.DDATA)) {
                    // The boolean selects records (true) or metrics (false) for the store's
                    // final-flush wait.
                    historyStore.waitForFinalFlush(topic.getSparkplugDescriptor(), false);
                } else if (topic.isType(MessageType.NRECORD) || topic.isType(MessageType.DRECORD)) {
                    historyStore.waitForFinalFlush(topic.getSparkplugDescriptor(), true);
                } else {
                    logger.warn("Not waiting for final flush for {}", topic);
                }
            }

            // Live publishing of the DDATA/NDATA
            debugLockLog("{}: Blocking on payload with birthDate={} and payload timestamp={}",
                    Thread.currentThread().getName(), birthDate.getTime(), payload.getTimestamp().getTime());

            // Prevent subsequent publishes from publishing while this thread is blocking on an earlier publish
            Object incompletePublishTasksLock = incompletePublishTasksLocks.computeIfAbsent(topic.getSparkplugDescriptor(), k -> new Object());
            synchronized (incompletePublishTasksLock) {

                // With no timestamp the publish is not entered in the ordering map, and the wait
                // loop below is skipped.
                if (payload.getTimestamp() == null) {
                    logger.error("Not adding blocking task for {} to the publish stream with because it doesn't have a payload timestamp: {}", topic, payload);
                } else {
                    // Orders by the payload's original timestamp, read before it is overwritten at
                    // publish time.
                    liveStreamFirstMetricTime = payload.getTimestamp().getTime();
                    debugLockLog("{}: Adding blocking task for {} to the publish stream with timestamp: {}",
                            Thread.currentThread().getName(), topic, liveStreamFirstMetricTime);

                    ConcurrentSkipListMap<Long, ConcurrentSkipListSet<Integer>> descriptorIncompletePublishTasks = incompletePublishTasks.computeIfAbsent(topic.getSparkplugDescriptor(), k -> new ConcurrentSkipListMap<>());
                    // Index example: if publishes with timestamp 1000 hold {0,1}, the next gets 2;
                    // after the set empties and is removed, the next starts at 0 again.
                    ConcurrentSkipListSet<Integer> liveStreamFirstMetricTimeSet = descriptorIncompletePublishTasks.get(liveStreamFirstMetricTime);
                    if (liveStreamFirstMetricTimeSet == null) {
                        liveStreamFirstMetricTimeSet = new ConcurrentSkipListSet<>();
                    }

                    if (!liveStreamFirstMetricTimeSet.isEmpty()) {
                        liveStreamFirstMetricIndex = liveStreamFirstMetricTimeSet.last() + 1;
                    } else {
                        liveStreamFirstMetricIndex = 0;
                    }

                    // Added under the descriptor lock, so two threads with the same timestamp
                    // never take the same index.
                    liveStreamFirstMetricTimeSet.add(liveStreamFirstMetricIndex);

                    // Puts the possibly new set back into the map.
                    descriptorIncompletePublishTasks.put(liveStreamFirstMetricTime, liveStreamFirstMetricTimeSet);

                    debugLockLog("{}: Adding {} to the incompletePublishTasks with {}",
                            Thread.currentThread().getName(), liveStreamFirstMetricTime, liveStreamFirstMetricTimeSet);
                }
            }

            // Short delay to help keep concurrent publishes in order
            try {
                Thread.sleep(25);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }

            // Stays false unless performPublish returns, and drives the sequence rollback in
            // finally.
            boolean payloadSucceeded = false;
            synchronized (clientLock) {
                try {
                    debugLockLog("{}: Entered clientLock sync block for {} with {}",
                            Thread.currentThread().getName(), topic, liveStreamFirstMetricTime);

                    // Only registered publishes wait their turn.
                    if (liveStreamFirstMetricTime != null) {
                        boolean done = false;
                        // Repeats until this publish is the oldest entry for its descriptor.
                        // Example: ours is (1000,1) and the head is (1000,0), so we wait. The head
                        // is then removed with notifyAll, the head index 1 equals ours, and we
                        // proceed. Any head with an earlier timestamp also makes us wait.
                        while (!done) {
                            // All incomplete tasks for this descriptor must completely finish before
                            // this payload can be published to ensure in order metrics

                            // Check all incompletePublishTasks for this particular SparkplugDescriptor.
                            // Block until we see ourselves as the oldest data metric.
                            synchronized (incompletePublishTasksLock) {
                                // This checks the whole map, not only this descriptor.
                                if (incompletePublishTasks.isEmpty()) {
                                    debugLockLog("{}: Not blocking - incompletePublishTasks is empty", Thread.currentThread().getName());
                                    done = true;
                                } else if (incompletePublishTasks.get(topic.getSparkplugDescriptor()) == null ||
                                        incompletePublishTasks.get(topic.getSparkplugDescriptor()).isEmpty()) {
                                    debugLockLog("{}: Not blocking - incompletePublishTasks has no tasks for this SparkplugDescriptor: {}",
                                            Thread.currentThread().getName(), topic.getSparkplugDescriptor());
                                    done = true;
                                } else {

                                    // Check the full list for this given SparkplugDescriptor for messages older than this
                                    // timestamp
                                    ConcurrentSkipListMap<Long, ConcurrentSkipListSet<Integer>> descriptorIncompletePublishTasks = incompletePublishTasks.get(topic.getSparkplugDescriptor());

                                    // A newer head means our own entry is gone, so there is
                                    // nothing to wait for.
                                    if (descriptorIncompletePublishTasks.firstKey() > liveStreamFirstMetricTime) {
                                        debugLockLog("{}: Not blocking - incompletePublishTasks contains newer payloads", Thread.currentThread().getName());
                                        done = true;
                                    } else if (descriptorIncompletePublishTasks.firstKey().equals(liveStreamFirstMetricTime)) {

                                        // If the oldest entry is empty...
                                        if (descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()) == null || descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()).isEmpty()) {
                                            debugLockLog("{}: Not blocking - incompletePublishTasks is empty", Thread.currentThread().getName());
                                            done = true;
                                        } else if (descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()).first() > liveStreamFirstMetricIndex) {
                                            // Head indices above ours mean every older one has
                                            // already finished.
                                            debugLockLog("{}: Not blocking - incompletePublishTasks contains newer payload indices", Thread.currentThread().getName());
                                            done = true;
                                        } else if (descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()).first().equals(liveStreamFirstMetricIndex)) {
                                            debugLockLog("{}: Not blocking on our own message", Thread.currentThread().getName());
                                            done = true;
                                        } else {
                                            debugLockLog("{}: Current publish for {} with oldest metric timestamp of {} and index={} is waiting for a publish with a timestamp of {} and index={} to finish",
                                                    Thread.currentThread().getName(), topic, liveStreamFirstMetricTime, liveStreamFirstMetricIndex, descriptorIncompletePublishTasks.firstKey(), (descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()) == null || descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()).isEmpty() ? 0 : descriptorIncompletePublishTasks.get(descriptorIncompletePublishTasks.firstKey()).first()));
                                        }
                                    }
                                }
                            }

                            // A head with an earlier timestamp or a smaller index for the same
                            // timestamp falls through to here.
                            if (!done) {
                                try {
                                    debugLockLog("{}: incompletePublishTasks - Waiting...", Thread.currentThread().getName());
                                    // wait releases clientLock so the older publisher can enter
                                    // its own locked section and later notify.
                                    clientLock.wait();
                                    debugLockLog("{}: incompletePublishTasks - Free...", Thread.currentThread().getName());
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    debugLockLog("{}: incompletePublishTasks - Returning...", Thread.currentThread().getName());
                                    // On interrupt the method returns, but the finally below still
                                    // rolls back the sequence and removes our entry.
                                    return;
                                }
                            }
                        }

                        debugLockLog("{}: incompletePublishTasks - Done...", Thread.currentThread().getName());
                    } else {
                        debugLockLog("{}: Not blocking because we've passed the reconciliation time", Thread.currentThread().getName());
                    }

                    // The payload is restamped with the real publish time after ordering; ordering
                    // used the original timestamp.
                    Date publishDate = new Date();
                    payload.setTimestamp(publishDate);

                    // Checked again after waiting, since the connection or primary-host state may
                    // have changed meanwhile.
                    if ((cirrusClient != null && cirrusClient.isConnected() && isConnectedToPrimaryHost())) {

                        try {
                            logger.debug("Publishing Message on topic: {} at {} from Thread {}",
                                    new Object[]{topic, publishDate, Thread.currentThread().getName()});
                            performPublish(topic, payload, 0, false);
                            payloadSucceeded = true;
                            // With rolling history, published data is also written to history,
                            // marked as a rolling insert.
                            if (rollingHistoryEnabled) {
                                storeHistoryRequired = true;
                                rollingHistoryInsert = true;
                            }
                        } catch (InterruptedException ie) {
                            logger.warn("publish has failed", ie);
                            Thread.currentThread().interrupt();

                            storeHistoryRequired = true;
                        } catch (Exception e) {
                            logger.warn("publish has failed", e);
                            storeHistoryRequired = true;
                        }
                    } else {
                        // Builds readable descriptions for the warning below; the payload is then
                        // stored as non-rolling history.
                        String clientStateMessage = (cirrusClient == null)
                                ? "null"
                                : ((!cirrusClient.isConnected())
                                ? "not connected"
                                : (isConnectedToPrimaryHost()) ? "connected to primary host" : "not connected to primary host");

                        String flushingMessage = null;
                        if (historyFlushType == HistoryFlushType.ASYNC) {
                            flushingMessage = "flushing async";
                        } else if (historyFlushType == HistoryFlushType.IN_ORDER) {
                            flushingMessage = "flushing in-order";
                        } else {
                            flushingMessage = "not configured to flush";
                        }

                        if (!isConnectedToPrimaryHost()) {
                            logger.warn("Failed to publish - client is {} and {} history - storing in history store", clientStateMessage, flushingMessage);
                        } else {
                            logger.debug("Storing message during flush {}", clientStateMessage);
                        }

                        // Stored without the rolling marker, since it was never published.
                        storeHistoryRequired = true;
                    }
                } catch (Exception e) {
                    logger.error("Failed to publish", e);
                } finally {
                    // Any outcome other than success calls decSeqNum, including the paths where
                    // nothing was sent.
                    if (!payloadSucceeded) {
                        if (!isConnectedToPrimaryHost()) {
                            logger.error("Payload failed to publish - decrementing sequence number");
                        }
                        decSeqNum();
                    }

                    // Removes our index and, if the set is now empty, the timestamp key, then
                    // wakes waiters so the next oldest can go.
                    synchronized (incompletePublishTasksLock) {
                        if (liveStreamFirstMetricTime != null) {
                            debugLockLog("{}: Releasing lock for publish on {} with timestamp={} and index={}", Thread.currentThread(), topic, liveStreamFirstMetricTime, liveStreamFirstMetricIndex);

                            ConcurrentSkipListMap<Long, ConcurrentSkipListSet<Integer>> descriptorIncompletePublishTasks = incompletePublishTasks.get(topic.getSparkplugDescriptor());
                            if (descriptorIncompletePublishTasks == null) {
                                logger.trace("No incomplete publish tasks for {}", topic.getSparkplugDescriptor());
                            } else {
                                ConcurrentSkipListSet<Integer> indexSet = descriptorIncompletePublishTasks.get(liveStreamFirstMetricTime);
                                // The set still exists here because our own index has kept it in
                                // the map until now.
                                indexSet.remove(liveStreamFirstMetricIndex);
                                debugLockLog("Removing index={} from the incompletePublishTasks for {} with set now: {}",
                                        liveStreamFirstMetricIndex, liveStreamFirstMetricTime, indexSet);

                                if (indexSet.isEmpty()) {
                                    debugLockLog("{}: Removing all locks for timestamp={}", Thread.currentThread(), liveStreamFirstMetricTime);
                                    descriptorIncompletePublishTasks.remove(liveStreamFirstMetricTime);
                                } else {
                                    debugLockLog("{}: Hanging onto lock for timestamp={} with indices={}",
                                            Thread.currentThread(), liveStreamFirstMetricTime, indexSet);
                                }
                            }
                        }

                        debugLockLog("{}: Notifying waiting publish threads based on completion of publish from {}", Thread.currentThread(), topic);
                        clientLock.notifyAll();
                    }
                }
            }

            // The history write runs after all locks are released; the marker separates copies of
            // published data from unsent data.
            if (storeHistoryRequired) {
                logger.debug("Rolling history insert on {}", topic);
                storeHistory(getEdgeNodeDescriptorObject(), topic, payload, rollingHistoryInsert);
            }
        } catch (InterruptedException ie) {
            logger.error("Publish Birth Exception: ", ie);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("Publish Birth Exception: ", e);
        }
    }

    /**
     * Does nothing for NONE. Otherwise it queues the write on the executor with the call time, so
     * the caller does not wait for the store.
     */
    private void storeHistory(final EdgeNodeDescriptor edgeNodeDescriptor, final Topic topic, final SparkplugBPayload payload, boolean rollingHistoryInsert) {
        if (this.historyFlushType == HistoryFlushType.NONE) {
            logger.debug("Early return - not storing history on {}", topic);
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Store history for {} with payload: {}", topic, payload);
        }

        // Kept to measure queue and store delays in the runnable.
        long callTimestamp = Calendar.getInstance().getTimeInMillis();
        executor.execute(new StoreHistoryRunnable(edgeNodeDescriptor, topic, payload, rollingHistoryInsert, callTimestamp));
    }

    /**
     * Executor job that writes one payload to the store method matching its message type, then
     * logs timing when a write was slow.
     */
    private class StoreHistoryRunnable implements Runnable {
        private final EdgeNodeDescriptor edgeNodeDescriptor;
        private final Topic topic;
        private final SparkplugBPayload payload;
        private final boolean rollingHistoryInsert;
        private final long callTimestamp;

        public StoreHistoryRunnable(final EdgeNodeDescriptor edgeNodeDescriptor, final Topic topic, final SparkplugBPayload payload, boolean rollingHistoryInsert, long callTimestamp) {
            this.edgeNodeDescriptor = edgeNodeDescriptor;
            this.topic = topic;
            this.payload = payload;
            this.rollingHistoryInsert = rollingHistoryInsert;
            this.callTimestamp = callTimestamp;
        }

        @Override
        public void run() {
            logger.debug("Storing history on topic={} with payload: {}", topic, payload);

            // Start of the actual store work; the difference from callTimestamp is the time spent
            // queued.
            long startTimestamp = Calendar.getInstance().getTimeInMillis();

            // Births and data share a store method per level; records have their own. Other types
            // are logged and skipped.
            if (topic.getType() == MessageType.NBIRTH) {
                historyStore.storeEdgeNodeHistory(edgeNodeDescriptor, payload);
            } else if (topic.getType() == MessageType.NDATA) {
                historyStore.storeEdgeNodeHistory(edgeNodeDescriptor, payload);
            } else if (topic.getType() == MessageType.DBIRTH) {
                historyStore.storeDeviceHistory(edgeNodeDescriptor, topic.getDeviceId(), payload);
            } else if (topic.getType() == MessageType.DDATA) {
                historyStore.storeDeviceHistory(edgeNodeDescriptor, topic.getDeviceId(), payload);
            } else if (topic.getType() == MessageType.NRECORD) {
                historyStore.storeEdgeNodeRecordHistory(edgeNodeDescriptor, payload);
            } else if (topic.getType() == MessageType.DRECORD) {
                historyStore.storeDeviceRecordHistory(edgeNodeDescriptor, topic.getDeviceId(), payload);
            } else {
                logger.warn("Not storing history on topic={}", topic);
            }

            if (logger.isDebugEnabled()) {
                long finalTimestamp = Calendar.getInstance().getTimeInMillis();

                // Timing is logged only above 100 ms in total. Example: called at 0, started at
                // 80, finished at 150 gives execute 80, store 70, total 150.
                if (finalTimestamp - callTimestamp > 100) {
                    logger.debug("On insert");
                    logger.debug("\tExecute delay: {}", (startTimestamp - callTimestamp));
                    logger.debug("\tStore delay: {}", (finalTimestamp - startTimestamp));
                    logger.debug("\tTotal delay: {}", (finalTimestamp - callTimestamp));
                }
            }
        }
    }

    /**
     * Runs on its Timer thread 30 seconds after being scheduled unless cancelled. It marks the
     * attempt failed and disconnects hard, so the run loop's next pass moves to the next server.
     */
    private class PrimaryHostIdResponseTask extends TimerTask {
        @Override
        public void run() {
            logger.error("Failed to validate the Primary/Critical app is ONLINE - walking to next server");
            lastConnectAttemptFailed = true;
            disconnectFromTargetServer(false);
        }
    }

    /**
     * Ends the debounce period. Cancelling its own Timer ends that timer's thread, and nulling the
     * field lets sendBirth accept requests again.
     */
    private class RebirthDelayTask extends TimerTask {
        @Override
        public void run() {
            rebirthDelayTimer.cancel();
            rebirthDelayTimer = null;
        }
    }

    /**
     * Logs at info only when ENABLE_LOCK_DEBUGGING is true. Callers' argument expressions are
     * still evaluated either way.
     */
    private void debugLockLog(String format, Object... arguments) {
        if (ENABLE_LOCK_DEBUGGING) {
            logger.info(format, arguments);
        }
    }
}
