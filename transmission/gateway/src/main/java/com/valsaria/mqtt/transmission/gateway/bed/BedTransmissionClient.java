/*
 * Publishes register data for one edge node over MQTT in a compact binary form, together with
 * BIRTH and DEATH announcements for the node and for each channel/RTU pair. publishBirthSequence
 * brings everything online: for each channel it marks every RTU offline, sends the node BIRTH,
 * then for each RTU sends its data followed by its RTU BIRTH, which marks it online again. Later
 * updates arrive through publishPayload. It validates every metric, re-births an RTU that failed
 * validation or is marked offline, and otherwise publishes to the RTU's data topic.
 * getBytesToPublish turns a payload into bytes: a 4-byte sequence number followed by blocks of
 * contiguous register addresses, each led by a packed 4-byte header. The client lock guards
 * publishing and the sequence counter, and the offlineRtus set is the shared record of which RTUs
 * still need a birth.
 */
package com.valsaria.mqtt.transmission.gateway.bed;

import com.valsaria.common.util.HexUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.model.bed.RegisterDataType;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionMqttCallback;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.bed.register.Bool;
import com.valsaria.mqtt.transmission.gateway.bed.register.Real32;
import com.valsaria.mqtt.transmission.gateway.bed.register.Real64;
import com.valsaria.mqtt.transmission.gateway.bed.register.SignedInt16;
import com.valsaria.mqtt.transmission.gateway.bed.register.SignedInt32;
import com.valsaria.mqtt.transmission.gateway.bed.register.SignedInt64;
import com.valsaria.mqtt.transmission.gateway.bed.register.String256;
import com.valsaria.mqtt.transmission.gateway.bed.register.String32;
import com.valsaria.mqtt.transmission.gateway.bed.register.UnsignedInt16;
import com.valsaria.mqtt.transmission.gateway.bed.register.UnsignedInt32;
import com.valsaria.mqtt.transmission.gateway.bed.register.UnsignedInt64;
import com.valsaria.mqtt.transmission.gateway.bed.register.UnsignedInt8;
import com.valsaria.mqtt.transmission.gateway.bed.register.Value;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the channel set and the offline-RTU record that the birth, publish and death methods all
 * share; each instance serves the single edge node whose id is given to the constructor.
 */
public class BedTransmissionClient extends TransmissionClient {

	private static Logger logger = LoggerFactory.getLogger(BedTransmissionClient.class.getName());

	/**
	 * Channel names this client births. Each one becomes part of the key looked up in the agent's
	 * payload map and a topic segment for its RTUs. Because it is a set, adding the same channel
	 * twice has no effect.
	 */
	private final Set<String> channelSet = new HashSet<>();
	/**
	 * Kept so shutdown can stop the callback created by getMqttCallback; it is null after
	 * shutdown.
	 */
	private BedMqttCallback bedMqttCallback;

	/**
	 * Ids of the form channel/rtu for RTUs currently treated as offline. An RTU absent from the
	 * set counts as online, including one never seen, so membership means the RTU still needs a
	 * birth.
	 */
	private final Set<String> offlineRtus;
	/**
	 * Passed on to each BedMqttCallback that getMqttCallback creates.
	 */
	private final int echoRequestTimeout;

	public BedTransmissionClient(
			String transmitterName, String serverSetName, String primaryHostId, BedEdgeNodeId edgeNodeId,
			String channelName, boolean useAliases, boolean blockCommands, AuditProfile auditProfile,
			final IHistoryStore history, final boolean enableStoreForwardByDefault,
			final HistoryFlushType historyFlushType, final long reconciliationWindow,
			boolean randomizeServerConnections, AgentAccessor agentAccessor, final String hcpId, final int echoRequestTimeout,
			final ActionTrigger actionTrigger) {
		// The edge node id is handed to the base class as its descriptor, which
		// getEdgeNodeDescriptor and getHcpId later cast back to BedEdgeNodeId.
		super(transmitterName, serverSetName, primaryHostId, edgeNodeId, useAliases, blockCommands, auditProfile,
				false, null, history, enableStoreForwardByDefault, historyFlushType,
				0, reconciliationWindow, true, false, randomizeServerConnections, agentAccessor, true, -1, actionTrigger);
		// The first channel seeds the set; more can be added with addChannel.
		this.channelSet.add(channelName);
		// Starts empty, so every RTU counts as online until publishBirthSequence marks it offline.
		this.offlineRtus = new HashSet<>();
		this.echoRequestTimeout = echoRequestTimeout;
	}

	/**
	 * A channel added here is only birthed by the next publishBirthSequence run, which iterates
	 * channelSet.
	 */
	public void addChannel(String channelName) {
		this.channelSet.add(channelName);
	}

	/**
	 * Returns the hcp id segment used in every RBE topic, read from the BedEdgeNodeId given to the
	 * constructor.
	 */
	protected String getHcpId() {
		return ((BedEdgeNodeId)super.getEdgeNodeDescriptor()).getHcpId();
	}

	/**
	 * Narrows the base descriptor to BedEdgeNodeId; the cast holds because the constructor passes
	 * a BedEdgeNodeId to super.
	 */
	public BedEdgeNodeId getEdgeNodeDescriptor() {
		return (BedEdgeNodeId)super.getEdgeNodeDescriptor();
	}

	/**
	 * Runs the full birth for every channel. birthBuildInProgress is set first so that
	 * publishPayload drops updates while the RTU list is rebuilt, and the outer finally clears it
	 * even when an exception escapes. One node BIRTH goes out for each channel whose agent payload
	 * map is non-empty, followed by that channel's RTU data and RTU BIRTH messages.
	 */
	@Override
	protected void publishBirthSequence(ActionTrigger actionTrigger, boolean forceScan, Date onlineDateTime) {
		try {
			this.setBirthBuildInProgress(true);
			this.setSeq(0);
			logger.debug("Bringing {} online with Birth certs", this.getEdgeNodeDescriptor());

			for (String channelName : channelSet) {

				// Get edge node id
				EdgeNodeDescriptor sparkplugEdgeNodeId = new EdgeNodeDescriptor(
						this.getEdgeNodeDescriptor().getEdgeNodeId(),
						channelName);

				logger.debug("Requesting associated Agent implementation with this ID: {}", sparkplugEdgeNodeId);
				// registerEventHandler is called once per channel, and its result is looked up
				// with a descriptor built from the edge node id and the channel name. A null map
				// or a missing entry only logs, and the loop moves on to the next channel.
				Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> payloadMap = getAgentAccessor().registerEventHandler();
				logger.trace("sparkplugEdgeNodeId={} and getEdgeNodeDescriptor={}", sparkplugEdgeNodeId, this.getEdgeNodeDescriptor());

				if (payloadMap != null && payloadMap.get(sparkplugEdgeNodeId) != null) {

					Map<SparkplugDescriptor, SparkplugBPayloadMap> edgeNodePayloadMap = payloadMap.get(sparkplugEdgeNodeId);

					if (edgeNodePayloadMap != null && !edgeNodePayloadMap.isEmpty()) {

						// Reset the sequence number
						this.setSeq(0);

						// Create the birth payload
						SparkplugBPayload nbirthPayload = new SparkplugBPayload.SparkplugBPayloadBuilder().createPayload();
						// The node BIRTH payload is built with no metrics, only this timestamp.
						nbirthPayload.setTimestamp(new Date());

						// Get the RTU birth data
						Map<String,Map<String,SparkplugBPayload>> channelBirthMap = new HashMap<>();
						// Reassigned to the Sparkplug descriptor for this channel; from here on it
						// is used only for logging.
						sparkplugEdgeNodeId = this.getEdgeNodeDescriptor().getSparkplugEdgeNodeId(channelName);
						logger.debug("Getting RTU birth data for: {} -> {}", sparkplugEdgeNodeId, channelName);
						// Maps RTU name to birth payload for this channel. channelBirthMap wraps
						// it keyed by channel, so the publish loop below carries the channel name
						// with each RTU.
						Map<String,SparkplugBPayload> rtuBirthMap = new HashMap<>();
						channelBirthMap.put(channelName, rtuBirthMap);

						// Only device entries are RTUs; other entries in the agent map are
						// skipped. Each RTU is marked offline here, so publishPayload treats it as
						// needing a birth until publishRtuBirth below marks it online.
						edgeNodePayloadMap.entrySet().forEach(entry -> {
							// Add only DeviceDescriptor entries
							if (DeviceDescriptor.class.isAssignableFrom(entry.getKey().getClass())) {
								String rtuName = entry.getKey().getDeviceId();
								logger.debug("Adding RTU BIRTH: {}: {}", rtuName);
								rtuBirthMap.put(rtuName, entry.getValue());
								markRtuOffline(channelName, rtuName);
							}
						});

						// Publish the data
						synchronized (getClientLock()) {

							// Every publish for this channel runs under the client lock, and the
							// finally wakes the threads waiting on it whether or not the publishes
							// succeeded.
							try {
								// Indicate that birth build is no longer in progress

								this.setBirthBuildInProgress(false);

								// Publish node birth
								String nbirthTopic = StringUtils.join(
										new String[]{"RBE","/", getHcpId(),"/BIRTH/",getEdgeNodeDescriptor().getEdgeNodeId()});
								// Node BIRTH topic is RBE/<hcpId>/BIRTH/<edgeNodeId>.
								logger.debug("Publishing BIRTH on Topic: {} with seq: {}", nbirthTopic, nbirthPayload.getSeq());
								this.performPublish(nbirthTopic, nbirthPayload, 0, false);

								// Delay after the birth
								Thread.sleep(5);

								// For each RTU the data goes first and then the RTU BIRTH, and
								// only the BIRTH marks the RTU online. If either publish throws,
								// the RTU is still in offlineRtus, so publishRtuDeath sends
								// nothing and only logs that it is already offline; the loop then
								// continues with the next RTU. When all RTUs are done, the birth
								// sequence is recorded as published with onlineDateTime.
								for (Map.Entry<String,Map<String,SparkplugBPayload>> channelEntry : channelBirthMap.entrySet()) {
									for (Map.Entry<String,SparkplugBPayload> rtuEntry : channelEntry.getValue().entrySet()) {
										try {
											logger.debug("Publishing RTU DATA for channelEntry={}, rtuEntry={}", channelEntry.getKey(), rtuEntry.getKey());
											this.publishRtuData(channelEntry.getKey(), rtuEntry.getKey(), rtuEntry.getValue());
											logger.debug("Publishing RTU BIRTH for channelEntry={}, rtuEntry={}", channelEntry.getKey(), rtuEntry.getKey());
											this.publishRtuBirth(channelEntry.getKey(), rtuEntry.getKey());
										} catch (Exception e) {
											logger.error(StringUtils.join(new String[]{"Failed to publish data and birth for ", channelEntry.getKey(), "/", rtuEntry.getKey()}), e);
											publishRtuDeath(channelEntry.getKey(), rtuEntry.getKey());
										}
									}
								}

								// BIRTH sequence is published
								this.setBirthSequencePublished(true, onlineDateTime);
							} catch (Exception e) {
								// A failure in the node BIRTH publish or the sleep lands here, and
								// the birth sequence is then not recorded as published for this
								// channel.
								logger.error("Failed to publishBirthSequence", e);
							} finally {
								logger.debug("{}: Notifying waiting publish threads based on completion of publishBirthSequence", Thread.currentThread());
								// Runs once per channel that reached the publish block.
								getClientLock().notifyAll();
							}
						}
					}
				} else {
					logger.debug("No Edge Nodes found for {}", sparkplugEdgeNodeId);
				}
			}
		} catch (Exception e) {
			logger.error("Publish Birth Exception: ", e);
		} finally {
			// Cleared on every exit path, so a failed birth does not leave publishPayload refusing
			// updates.
			this.setBirthBuildInProgress(false);
		}
	}

	/**
	 * Publishes one RTU's register data to RBE/<hcpId>/<edgeNodeId>/<channel>/<rtu> under the
	 * client lock. A null payload is replaced by the RTU's current birth payload from the agent.
	 * On failure the sequence counter is stepped back and the exception propagates, and callers
	 * respond by attempting an RTU death.
	 */
	public void publishRtuData(String channelName, String rtuName, SparkplugBPayload payload) throws Exception {
		synchronized (getClientLock()) {
			try{
				String bedTopic = StringUtils.join(
						new String[]{"RBE","/", getHcpId(),"/",getEdgeNodeDescriptor().getEdgeNodeId(), "/", channelName, "/", rtuName});
				if (payload == null) {
					payload = this.getRtuBirthPayload(channelName, rtuName, ActionTrigger.BED_PUBLISH);
				}
				logger.debug("Publishing BED RTU data on Topic: {} with seq: {}", bedTopic, payload.getSeq());
				this.performPublish(bedTopic, payload, 0, false);
			} catch (Exception e) {
				// If the publish fails - decrement the seq number
				this.decSeqNum();

				// Rethrown so that the caller can decide whether to publish an RTU death.
				throw e;
			} finally {
				logger.debug("{}: Notifying waiting publish threads based on completion of HistoryPublisher", Thread.currentThread());
				getClientLock().notifyAll();
			}
		}
	}

	/**
	 * Sends an empty payload to RBE/<hcpId>/BIRTH/<edgeNodeId>/<channel>/<rtu>, and only after
	 * that publish returns does it remove the RTU from offlineRtus. Callers send the RTU's data
	 * first, so the birth announces an RTU whose values have already been sent.
	 */
	public void publishRtuBirth(String channelName, String rtuName) throws Exception {
		synchronized (getClientLock()) {
			try {
				String dbirthTopic = StringUtils.join(
						new String[]{"RBE","/", getHcpId(),"/BIRTH/",this.getEdgeNodeDescriptor().getEdgeNodeId(), "/", channelName, "/", rtuName});
				SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder().createPayload();
				logger.debug("Publishing BED RTU birth on Topic: {} with seq: {}", dbirthTopic, payload.getSeq());
				this.performPublish(dbirthTopic, payload, 0, false);

				// Skipped when performPublish throws, so the RTU stays offline.
				this.markRtuOnline(channelName, rtuName);
			} catch (Exception e) {
				// If the publish fails - decrement the seq number
				this.decSeqNum();

				throw e;
			} finally {
				logger.debug("{}: Notifying waiting publish threads based on completion of HistoryPublisher", Thread.currentThread());
				getClientLock().notifyAll();
			}
		}
	}

	/**
	 * Asks the agent for the current device birth messages of the channel's Sparkplug edge node
	 * and returns the payload stored under rtuName. rtuName must be a key of that map, because the
	 * lookup result is dereferenced directly.
	 */
	private SparkplugBPayload getRtuBirthPayload(String channelName, String rtuName, ActionTrigger actionTrigger) throws CirrusException {
		Map<String,Message> birthPairMap = getAgentAccessor().getDeviceBirthMessages(actionTrigger, getHistoryFlushType(), true, getEdgeNodeDescriptor().getSparkplugEdgeNodeId(channelName));

		return birthPairMap.get(rtuName).getPayload();
	}

	/**
	 * Returns null; for this transmitter, births are built and sent by publishBirthSequence and
	 * publishRtuBirth instead.
	 */
	@Override
	protected Message prepNodeBirthMessage(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayloadMap nBirthPayload) {
		return null;
	}

	/**
	 * Returns null for the same reason as prepNodeBirthMessage.
	 */
	@Override
	protected Message prepDeviceBirthMessage(DeviceDescriptor deviceDescriptor, SparkplugBPayloadMap dBirthPayload) {
		return null;
	}

	/**
	 * Creates a new BedMqttCallback on each call and keeps it in bedMqttCallback so that shutdown
	 * can stop it.
	 */
	@Override
	protected TransmissionMqttCallback getMqttCallback(boolean blockCommands, AuditProfile auditProfile) {
		bedMqttCallback = new BedMqttCallback(TransmissionSettings.getInstance().getContext(), this, blockCommands, auditProfile, echoRequestTimeout);
		return bedMqttCallback;
	}

	/**
	 * Stops the callback and drops the reference before the base shutdown runs; the next
	 * getMqttCallback call supplies a new callback.
	 */
	@Override
	public void shutdown(boolean cleanup, boolean resetFirstConnection) {
		bedMqttCallback.shutdown();
		bedMqttCallback = null;
		super.shutdown(cleanup,  resetFirstConnection);
	}

	/**
	 * Entry point for updates to one RTU: the topic's edge node id is taken as the channel and its
	 * device id as the RTU. Nothing is sent while a birth is being built, or unless the client is
	 * connected to both the broker and the primary host. Under the client lock every metric is
	 * validated first, and on any failure the RTU is re-birthed from the agent and this payload is
	 * dropped. An RTU marked offline is brought online from its birth message instead of this
	 * payload; only an online RTU has this payload published as-is.
	 */
	@Override
	public void publishPayload(Topic topic, SparkplugBPayload payload) {
		if (!this.isBirthBuildInProgress() && this.isConnected() && this.isConnectedToPrimaryHost()) {
			// Get the edge node data
			String channelName = topic.getEdgeNodeId();
			String rtuName = topic.getDeviceId();
			// A missing channel, RTU or payload, or an empty metric list, leaves nothing to
			// encode, so the update is dropped with a warning.
			if (channelName == null || rtuName == null || payload == null || payload.getMetricCount() == 0) {
				logger.warn("Not publishing invalid payload - state of the BED client has changed");
				return;
			}

			// Publish the data
			synchronized (getClientLock()) {
				try {
					// Before we publish data - check if any of the metrics have non-good quality
					for (Metric metric : payload.getMetrics()) {
						logger.trace("Validating metric: {} with value: {}", metric.getName(), metric.getValue());
						// handleMetricValidation is called with pubDeath true, so a failure here
						// has already tried to publish an RTU death, which marks the RTU offline
						// if it was online.
						if (!handleMetricValidation(channelName, rtuName, metric, true)) {
							logger.warn("Metric validation failed for {}/{} - attempting new device BIRTH", channelName, rtuName);
							try {
								// The re-birth uses the agent's current values rather than the
								// rejected payload; when that birth payload has zero metrics,
								// nothing is sent.
								SparkplugBPayload birthPayload = this.getRtuBirthPayload(channelName, rtuName, ActionTrigger.BED_PUBLISH);
								if (birthPayload.getMetricCount() > 0) {
									this.publishRtuData(channelName, rtuName, birthPayload);
									this.publishRtuBirth(channelName, rtuName);
									logger.info("Published new device BIRTH for channelName={} and rtuName={}", channelName, rtuName);
								} else {
									logger.info("Not publishing BIRTH - unable to build up data for channelName={} and rtuName={}", channelName, rtuName);
								}
							} catch (Exception e) {
								logger.error("Failed to publish new device BIRTH for channelName={} and rtuName={}", channelName, rtuName, e);
							}
							// Returns after the first failing metric, so the remaining metrics are
							// never checked and the payload is never sent.
							return;
						}
					}

					// An RTU is offline while it is in offlineRtus, for example after the birth
					// sequence marked it and its RTU BIRTH failed, or after an RTU death.
					if (!this.isRtuMarkedOnline(channelName, rtuName)) {
						// Publish the RTU data and BIRTH to bring the RTU online

						EdgeNodeDescriptor sparkplugEdgeNodeDescriptor = this.getEdgeNodeDescriptor().getSparkplugEdgeNodeId(channelName);
						logger.trace("Getting RTU birth data for: {}", sparkplugEdgeNodeDescriptor);
						// Only the message whose topic device id equals rtuName is published; if
						// the agent has no message for this RTU, nothing is sent and the RTU stays
						// offline.
						Map<String, Message> messageList = getAgentAccessor().getDeviceBirthMessages(ActionTrigger.BED_PUBLISH, getHistoryFlushType(), true, sparkplugEdgeNodeDescriptor);
						for (Message message : messageList.values()) {
							String iteratorRtuName = message.getTopic().getDeviceId();
							if (iteratorRtuName.equals(rtuName)) {
								try {
									this.publishRtuData(channelName, rtuName, message.getPayload());
									this.publishRtuBirth(channelName, rtuName);
								} catch (Exception e) {
									logger.error(StringUtils.join(new String[]{"Failed to publish data and birth for ", channelName, "/", rtuName}), e);
									publishRtuDeath(channelName, rtuName);
								}
							}
						}
					} else {
						// Online RTU: the incoming payload itself goes to the data topic.
						String bedTopic = StringUtils.join(
								new String[]{"RBE","/", getHcpId(),"/",this.getEdgeNodeDescriptor().getEdgeNodeId(), "/", channelName, "/", rtuName});
						try {
							logger.debug("Publishing Message on topic: {}", bedTopic);
							// The connection is checked again under the lock because it may have
							// changed since the guard at the top. A lost connection only logs a
							// warning and publishes no RTU death.
							if (this.getCirrusClient() != null &&
									this.getCirrusClient().isConnected() &&
									this.isConnectedToPrimaryHost()) {
								try {
									this.performPublish(bedTopic, payload, 0, false);
								} catch (Exception e) {
									// If the publish fails - decrement the seq number
									this.decSeqNum();
									// A failed send is logged and not rethrown, so this path
									// publishes no RTU death either.
									logger.warn("publish has failed", e);
								}
							} else {
								String message = this.getCirrusClient() == null ? "null" :
										(!this.getCirrusClient().isConnected() ? "not connected" :
												(this.isConnectedToPrimaryHost() ? "connected to primary host" : "not connected to primary host"));
								logger.warn("Failed to publish - client is {}", message);
							}
						} catch (Exception e) {
							// Reached only by exceptions outside the inner publish, such as from
							// building the topic or from the client checks; the RTU is then
							// announced dead.
							logger.error("Failed to publish", e);
							publishRtuDeath(channelName, rtuName);
						}
					}
				} catch (Exception e) {
					logger.error("Failed to publishPayload", e);
				} finally {
					logger.debug("{}: Notifying waiting publish threads based on completion of publishPayload", Thread.currentThread());
					this.getClientLock().notifyAll();
				}
			}
		} else {
			logger.debug("Unable to publish BED message - waiting for full connect");
		}
	}

	/**
	 * Encodes a payload as the binary body. It writes a 4-byte sequence number, then the blocks
	 * for each register type in a fixed order: BOOLEAN, UINT8, SINT16, UINT16, SINT32, UINT32,
	 * REAL32, REAL64, STRING32, STRING256, SINT64, UINT64. Within a type, values are in ascending
	 * address order. Any exception while building, including the quality and range failures thrown
	 * below, is caught and rethrown wrapped in an INVALID_ARGUMENT CirrusException.
	 */
	@Override
	public byte[] getBytesToPublish(SparkplugBPayload payload, boolean stripDataTypeBytes) throws CirrusException {
		// Build up the payload
		try {
			if (payload.getMetrics() == null || payload.getMetrics().isEmpty()) {
				// A payload without metrics, like the node and RTU BIRTH payloads built in this
				// class, encodes to just its 4-byte sequence number.
				return HexUtils.longToBytes32(payload.getSeq());
			} else {
				// Build up the data maps
				Map<Integer,Bool> booleanMap = new TreeMap<>();
				Map<Integer,UnsignedInt8> uint8Map = new TreeMap<>();
				Map<Integer,SignedInt16> sint16Map = new TreeMap<>();
				Map<Integer,UnsignedInt16> uint16Map = new TreeMap<>();
				Map<Integer,SignedInt32> sint32Map = new TreeMap<>();
				Map<Integer,UnsignedInt32> uint32Map = new TreeMap<>();
				Map<Integer,Real32> real32Map = new TreeMap<>();
				Map<Integer,Real64> real64Map = new TreeMap<>();
				Map<Integer,String32> string32Map = new TreeMap<>();
				Map<Integer,String256> string256Map = new TreeMap<>();
				Map<Integer,SignedInt64> sint64Map = new TreeMap<>();
				Map<Integer,UnsignedInt64> uint64Map = new TreeMap<>();

				if (payload != null && payload.getMetricCount() > 0) {
					for (Metric metric : payload.getMetrics()) {
						// bdSeq is not a register and is left out of the body.
						if (metric.getName().equals("bdSeq")) {
							continue;
						}
						logger.trace("Handling metric: {} with value: {}", metric.getName(), metric.getValue());
						// Metric names have the form <TYPE>/<address>; for example UINT16/40001
						// gives the type string UINT16 and address 40001. The split is at the last
						// slash, so a name without a slash, or a non-numeric address, throws and
						// the whole encode fails.
						String dataTypeString = metric.getName().substring(0, metric.getName().lastIndexOf("/"));
						RegisterDataType dataType = RegisterDataType.fromString(dataTypeString);

						Integer address = Integer.parseInt(metric.getName().substring(metric.getName().lastIndexOf("/") + 1));
						logger.trace("BED address is: {}", address);
						logger.trace("BED dataType is: {}", dataType);

						// A single bad-quality metric fails the whole payload rather than being
						// skipped.
						if (!validateMetricQuality(metric)) {
							throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Bad quality for metric: " + metric + " for " + address);
						}

						try {
							switch (dataType) {
								case BOOLEAN:
									booleanMap.put(address, new Bool(address, (Boolean)metric.getValue()));
									break;
								case UINT8:
									// Add a range check since Java doesn't have unsigned byte data type
									short shortMetricValue = (short)metric.getValue();
									if (!validateUint8Metric(metric)) {
										logger.error("Invalid UINT8 value: {} for {}", shortMetricValue, address);
										throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid UINT8 value: " + shortMetricValue + " for " + address);
									}
									uint8Map.put(address, new UnsignedInt8(address, shortMetricValue));
									break;
								case SINT16:
									sint16Map.put(address, new SignedInt16(address, (short)metric.getValue()));
									break;
								case UINT16:
									// Add a range check since Java don't have unsigned short data type
									int intMetricValue = (int)metric.getValue();
									if (!validateUint16Metric(metric)) {
										logger.error("Invalid UINT16 value: {} for {}", intMetricValue, address);
										throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid UINT16 value: " + intMetricValue + " for " + address);
									}
									uint16Map.put(address, new UnsignedInt16(address, (int)metric.getValue()));
									break;
								case SINT32:
									sint32Map.put(address, new SignedInt32(address, (int)metric.getValue()));
									break;
								case UINT32:
									// Add a range check since Java don't have unsigned int data type
									long longMetricValue = (long)metric.getValue();
									if (!validateUint32Metric(metric)) {
										logger.error("Invalid UINT32 value: {} for {}", longMetricValue, address);
										throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid UINT32 value: " + longMetricValue + " for " + address);
									}
									uint32Map.put(address, new UnsignedInt32(address, (long)metric.getValue()));
									break;
								case REAL32:
									real32Map.put(address, new Real32(address, (float)metric.getValue()));
									break;
								case REAL64:
									real64Map.put(address, new Real64(address, (double)metric.getValue()));
									break;
								case STRING32:
									string32Map.put(address, new String32(address, (String)metric.getValue()));
									break;
								case STRING256:
									string256Map.put(address, new String256(address, (String)metric.getValue()));
									break;
								case SINT64:
									sint64Map.put(address, new SignedInt64(address, (long)metric.getValue()));
									break;
								case UINT64:
									// Add a range check since Java don't have unsigned long data type
									longMetricValue = (long)metric.getValue();
									if (!validateUint64Metric(metric)) {
										logger.error("Invalid UINT64 value: {} for {}", longMetricValue, address);
										throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid UINT64 value: " + longMetricValue + " for " + address);
									}
									uint64Map.put(address, new UnsignedInt64(address, (long)metric.getValue()));
									break;
								// Any other type makes the whole encode return null rather than
								// throw.
								default:
									logger.error("Failed to handle datatype: {}", dataType);
									return null;
							}
						} catch (ClassCastException cce) {
							logger.error(StringUtils.join(new Object[]{"Wrong DataType for tag at datatype/register: ", dataType, "/", address}));
							throw cce;
						}
					}

					// Now we have our maps so let's build up the message
					ByteBuffer bedByteBuffer = ByteBuffer.allocate(1024*8);

					// Get the seq number
					bedByteBuffer.put(HexUtils.longToBytes32(payload.getSeq()));

					// Handle booleans
					if (!booleanMap.isEmpty()) {
						// The buffer has a fixed size of 8192 bytes. Output larger than that makes
						// a put throw BufferOverflowException, which the outer catch wraps. Types
						// are written in this order whatever order the metrics arrived in.
						handleDataType(bedByteBuffer, RegisterDataType.BOOLEAN, booleanMap);
					}

					// Handle uint8
					if (!uint8Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.UINT8, uint8Map);
					}

					// Handle sint16
					if (!sint16Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.SINT16, sint16Map);
					}

					// Handle uint16
					if (!uint16Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.UINT16, uint16Map);
					}

					// Handle sint32
					if (!sint32Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.SINT32, sint32Map);
					}

					// Handle uint32
					if (!uint32Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.UINT32, uint32Map);
					}

					// Handle real32
					if (!real32Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.REAL32, real32Map);
					}

					// Handle real64
					if (!real64Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.REAL64, real64Map);
					}

					// Handle string32
					if (!string32Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.STRING32, string32Map);
					}

					// Handle string256
					if (!string256Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.STRING256, string256Map);
					}

					// Handle sint64
					if (!sint64Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.SINT64, sint64Map);
					}

					// Handle uint64
					if (!uint64Map.isEmpty()) {
						handleDataType(bedByteBuffer, RegisterDataType.UINT64, uint64Map);
					}

					// Trim buffer
					int finalPosition = bedByteBuffer.position();
					byte [] retArray = new byte[finalPosition];
					bedByteBuffer.rewind();
					bedByteBuffer.get(retArray, 0, finalPosition);
					logger.trace("Sending : {}", HexUtils.bytesToHex(retArray));

					return retArray;
				} else {
					logger.error("Payload is null - failing to send BED message");
					return null;
				}
			}
		} catch (Exception e) {
			logger.warn("Failed to build up payload", e);
			throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, e);
		}
	}

	@Override
	protected TransmitterType getTransmitterType() {
		return TransmitterType.BED;
	}

	/**
	 * Returns the current sequence number and stores the next one under the client lock; for
	 * example, with seq 5 it returns 5 and leaves 6. Returns -1 if reading or storing fails.
	 */
	@Override
	public long getNextSeqNum() {
		synchronized (getClientLock()) {
			try {
				long seq = getSeq();
				logger.trace("INC: SEQ number is: {}", seq);
				super.setSeq(seq + 1);
				return seq;
			} catch (Exception e) {
				logger.error("Failed to getNextSeqNum", e);
				return -1;
			} finally {
				logger.debug("{}: Notifying waiting publish threads based on completion of getNextSeqNum", Thread.currentThread());
				getClientLock().notifyAll();
			}
		}
	}

	/**
	 * Steps the sequence number back by one and never below zero: 6 becomes 5, and 0 stays 0.
	 */
	@Override
	public void decSeqNum() {
		synchronized (getClientLock()) {
			try {
				long seq = this.getSeq();
				seq -= 1;
				if (seq < 0L) {
					seq = 0L;
				}
				super.setSeq(seq);
				logger.trace("DEC: SEQ number is: {}", seq);
			} catch (Exception e) {
				logger.error("Failed to getNextSeqNum", e);
			} finally {
				logger.debug("{}: Notifying waiting publish threads based on completion of getNextSeqNum", Thread.currentThread());
				getClientLock().notifyAll();
			}
		}
	}

	/**
	 * Splits one type's address-sorted values into runs of consecutive addresses and writes each
	 * run as one or more blocks. For addresses 10, 11, 12 and 20, it writes a run starting at 10
	 * with count 3, then a run starting at 20 with count 1. Booleans go to the bit-packing writer,
	 * and every other type goes to the per-value writer.
	 */
	private <T, V extends Value<T>> void handleDataType(ByteBuffer bedByteBuffer, RegisterDataType dataType, Map<Integer,V> dataMap) {
		// A count of -1 with a null lastAddress means no run has started yet; an empty map leaves
		// count at -1 and writes nothing.
		int count = -1;
		Integer startingAddress = null;
		Integer lastAddress = null;
		List<V> currentBuffer = new ArrayList<>();
		for (Map.Entry<Integer,V> entry : dataMap.entrySet()) {
			logger.trace("Handling address: {}", entry.getKey());
			int currentAddress = entry.getKey().intValue();

			 if (lastAddress == null) {
				 count = 1;
				 lastAddress = currentAddress;
				 startingAddress = currentAddress;
				 currentBuffer.add(entry.getValue());
			} else if (currentAddress - lastAddress.intValue() == 1) {
				count += 1;
				lastAddress = currentAddress;
				currentBuffer.add(entry.getValue());
			} else {
				// Add the block of data to the buffer
				if (count > 0) {
					// Add the bytes to the buffer
					logger.trace("Adding block of data at {} with {} and {}", startingAddress, dataType, count);
					if (dataType == RegisterDataType.BOOLEAN) {
						handleBooleanWrap(bedByteBuffer, currentBuffer, startingAddress, count);
					} else {
						handleWrap(bedByteBuffer, currentBuffer, startingAddress, dataType, count);
					}
				}
				count = 1;
				lastAddress = currentAddress;
				startingAddress = currentAddress;
				// The finished run is written before the list is cleared and reused for the next
				// run.
				currentBuffer.clear();
				currentBuffer.add(entry.getValue());
			}
		}

		// The loop writes a run only when a later address breaks it, so the final run is written
		// here.
		if (count > 0) {
			logger.trace("Adding last block of data at {} with {} and {}", startingAddress, dataType, count);
			// Add the bytes to the buffer
			if (dataType == RegisterDataType.BOOLEAN) {
				handleBooleanWrap(bedByteBuffer, currentBuffer, startingAddress, count);
			} else {
				handleWrap(bedByteBuffer, currentBuffer, startingAddress, dataType, count);
			}
		}
	}

	/**
	 * The count shares the header's low bits with the type value rotated left by 7, so it must
	 * stay at or below 127. Longer runs are therefore cut into blocks of 127 with advancing start
	 * addresses. For 300 values starting at 1000, it writes blocks (1000, 127), (1127, 127) and
	 * (1254, 46).
	 */
	private <T, V extends Value<T>> void handleWrap(ByteBuffer bedByteBuffer, List<V> currentBuffer,
			int startingAddress, RegisterDataType dataType, int count) {

		while (count > 0) {
			if (count > 127) {
				// Need to wrap and create a new instruction
				List<V> partialBuffer = currentBuffer.subList(0, 127);
				this.addBytesToBuffer(bedByteBuffer, partialBuffer, startingAddress, dataType, 127);
				// Each pass narrows a subList view by 127 elements instead of copying the list.
				currentBuffer = currentBuffer.subList(127, currentBuffer.size());
				startingAddress = startingAddress + 127;
				count = count - 127;
			} else {
				// Add the bytes to the buffer
				this.addBytesToBuffer(bedByteBuffer, currentBuffer, startingAddress, dataType, count);
				count = 0;
			}
		}
	}

	/**
	 * Writes one block: a 4-byte header, then each value at its type's width. The header is the
	 * sum of the start address rotated left 12, the type value rotated left 7, and the count. For
	 * an address whose top 12 bits are zero, the rotation equals a shift, so address 100
	 * contributes 409600. ByteBuffer writes SINT16 in 2 bytes, SINT32 and REAL32 in 4, and REAL64,
	 * SINT64 and UINT64 in 8; UINT8, UINT16 and UINT32 bytes come from HexUtils.
	 */
	private <T, V extends Value<T>> void addBytesToBuffer(ByteBuffer bedByteBuffer, List<V> currentBuffer,
			int startingAddress, RegisterDataType dataType, int count) {

		// Build up the address and the datatype
		int packedBlockHeaderBytes = Integer.rotateLeft(startingAddress, 12) +
				Integer.rotateLeft(dataType.getValue(), 7) + count;
		bedByteBuffer.putInt(packedBlockHeaderBytes);

		// Now add the data values
		for (V value : currentBuffer) {
			logger.trace("\tAdding {} to block: {} :: {} :: {}", value, startingAddress, dataType.getValue(), count);
			if (dataType == RegisterDataType.UINT8) {
				bedByteBuffer.put(HexUtils.shortToBytes8(((Short)value.getValue()).shortValue()));
			} else if (dataType == RegisterDataType.SINT16) {
				bedByteBuffer.putShort(((Short)value.getValue()).shortValue());
			} else if (dataType == RegisterDataType.UINT16) {
				bedByteBuffer.put(HexUtils.intToBytes16(((Integer)value.getValue()).intValue()));
			} else if (dataType == RegisterDataType.SINT32) {
				bedByteBuffer.putInt(((Integer)value.getValue()).intValue());
			} else if (dataType == RegisterDataType.UINT32) {
				bedByteBuffer.put(HexUtils.longToBytes32(((Long)value.getValue()).longValue()));
			} else if (dataType == RegisterDataType.REAL32) {
				bedByteBuffer.putFloat(((Float)value.getValue()).floatValue());
			} else if (dataType == RegisterDataType.REAL64) {
				bedByteBuffer.putDouble(((Double)value.getValue()).doubleValue());
			} else if (dataType == RegisterDataType.STRING32) {
				// Strings are padded with zero bytes to a fixed 32 (or 256) bytes, and longer ones
				// are cut at that length. getBytes uses the platform default charset, so the limit
				// counts bytes, not characters.
				byte[] dest = new byte[32];
				byte[] src = ((String)value.getValue()).getBytes();
				if (src.length > 32) {
					logger.warn("32 byte string is too long - truncating to 32 bytes: {}", (String)value.getValue());
					System.arraycopy(src, 0, dest, 0, 32);
				} else {
					System.arraycopy(src, 0, dest, 0, src.length);
				}
				bedByteBuffer.put(dest);
			} else if (dataType == RegisterDataType.STRING256) {
				byte[] dest = new byte[256];
				byte[] src = ((String)value.getValue()).getBytes();
				if (src.length > 256) {
					logger.warn("256 byte string is too long - truncating to 256 bytes: {}", (String)value.getValue());
					System.arraycopy(src, 0, dest, 0, 256);
				} else {
					System.arraycopy(src, 0, dest, 0, src.length);
				}
				bedByteBuffer.put(dest);
			} else if (dataType == RegisterDataType.SINT64 || dataType == RegisterDataType.UINT64) {
				// UINT64 shares the signed long encoding; validation has already limited it to
				// non-negative values.
				bedByteBuffer.putLong(((Long)value.getValue()).longValue());
			} else {
				logger.error("Invalid dataType: {}", dataType);
			}
		}
	}

	/**
	 * Uses the same 127-per-block split as handleWrap, but feeds the bit-packing boolean writer.
	 */
	private <T, V extends Value<T>> void handleBooleanWrap(ByteBuffer bedByteBuffer, List<V> currentBuffer,
			int startingAddress, int count) {

		while (count > 0) {
			if (count > 127) {
				// Need to wrap and create a new instruction
				List<V> partialBuffer = currentBuffer.subList(0, 127);
				this.addBooleanBytesToBuffer(bedByteBuffer, partialBuffer, startingAddress, 127);
				currentBuffer = currentBuffer.subList(127, currentBuffer.size());
				startingAddress = startingAddress + 127;
				count = count - 127;
			} else {
				// Add the bytes to the buffer
				this.addBooleanBytesToBuffer(bedByteBuffer, currentBuffer, startingAddress, count);
				count = 0;
			}
		}
	}

	/**
	 * Writes a BOOLEAN block header the same way as addBytesToBuffer, then packs the values eight
	 * to a byte, with the first value in the lowest bit. For example, true, false, true packs to
	 * binary 00000101, which is 5. A block of count values takes (count + 7) / 8 bytes, so 9
	 * values take 2.
	 */
	private <T, V extends Value<T>> void addBooleanBytesToBuffer(ByteBuffer bedByteBuffer, List<V> currentBuffer,
			int startingAddress, int count) {

		// Build up the address and the datatype
		int packedBlockHeaderBytes = Integer.rotateLeft(startingAddress, 12) +
				Integer.rotateLeft(RegisterDataType.BOOLEAN.getValue(), 7) + count;
		bedByteBuffer.putInt(packedBlockHeaderBytes);

		// Now add the data values
		byte bitPack = 0x00;
		byte bitMask = 0x0000001;
		int currentBufferIndex = 0;
		boolean gotByte = false;
		for (int i = 0; i < count; i++) {
			// At every eighth value, the previous byte is flushed and a new one is started;
			// gotByte stops an empty byte from being written before the first value.
			if (i % 8 == 0) {
				// Need a new byte
				if (gotByte) {
					bedByteBuffer.put(bitPack);
				}
				bitPack = 0x00;
				bitMask = 0x0000001;
				gotByte = true;
			}

			if (logger.isTraceEnabled()) {
				logger.trace("currentBuffer.size(): {}", currentBuffer.size());
				logger.trace("total count: {}", count);
				logger.trace("currentBufferIndex: {}", currentBufferIndex);
				logger.trace("currentBuffer.get(currentBufferIndex): {}", currentBuffer.get(currentBufferIndex));
				logger.trace("currentBuffer.get(currentBufferIndex).getValue(): {}", currentBuffer.get(currentBufferIndex).getValue());
			}
			// A true value is all ones, so ANDing it with the mask keeps only this position's bit,
			// while a false value adds nothing.
			byte value = (byte)(((Boolean)currentBuffer.get(currentBufferIndex).getValue()).booleanValue() ? 0xFF : 0x00);
			logger.debug("Boolean value is: {}", value);

			bitPack |= value & bitMask;

			if (logger.isDebugEnabled()) {
				String stringBitPack = String.format("%8s", Integer.toBinaryString(bitPack & 0xFF)).replace(' ', '0');
				logger.debug("Got boolean value of: '{}' - in binary: {}", bitPack, stringBitPack);
			}

			// Move the bitmask over
			bitMask <<=  1;
			currentBufferIndex += 1;
		}
		// Flushes the last byte, which may be partial; its unused high bits stay zero.
		bedByteBuffer.put(bitPack);
	}

	/**
	 * Node death topic RBE/<hcpId>/DEATH/<edgeNodeId>, matching the node BIRTH topic with DEATH in
	 * place of BIRTH.
	 */
	@Override
	protected String getDeathTopic() {
		return StringUtils.join(new String[]{"RBE","/",getHcpId(),"/DEATH/",this.getEdgeNodeDescriptor().getEdgeNodeId()});
	}

	/**
	 * The death payload is fixed text, encoded in the platform default charset rather than as a
	 * binary body.
	 */
	@Override
	protected byte[] getDeathPayloadBytes() throws Exception {
		return "MQTT Session Terminated".getBytes();
	}

	/**
	 * Subscribes to everything under sys/<edgeNodeId>/ and cmd/<edgeNodeId>/. The qos array is
	 * index-aligned with the topics, with 0 for both.
	 */
	@Override
	protected Pair<String[], int[]> getSubscriptionTopics() {
		String[] topics = new String[] {
				StringUtils.join(new String[] {"sys/", this.getEdgeNodeDescriptor().getEdgeNodeId(), "/#"}),
				StringUtils.join(new String[] {"cmd/", this.getEdgeNodeDescriptor().getEdgeNodeId(), "/#"})
		};
		int[] qos = new int[] {0, 0};
		return Pair.of(topics, qos);
	}

	/**
	 * Does nothing for this transmitter.
	 */
	@Override
	public void handleAlarms() throws Exception {
	}

	/**
	 * Publishes an empty payload on the RTU death topic only when the RTU is currently online,
	 * then marks it offline; repeated calls for an offline RTU only log. If the publish throws,
	 * the RTU stays marked online, and the error is logged but not rethrown.
	 */
	private void publishRtuDeath(String channelName, String rtuName) {
		if (isRtuMarkedOnline(channelName, rtuName)) {
			logger.error("Publishing RTU Death on channel/rtu: {}/{}", channelName, rtuName);

			// Publish RTU death on given channel/rtu
			String rtuDeathTopic = getRtuDeathTopic(channelName, rtuName);
			SparkplugBPayload rtuDeathPayload = new SparkplugBPayload.SparkplugBPayloadBuilder().createPayload();
			try {
				this.performPublish(rtuDeathTopic, rtuDeathPayload, 0, false);
				markRtuOffline(channelName, rtuName);
			} catch (Exception e) {
				logger.error("Failed to publish RTU Death", e);
			}
		} else {
			logger.debug("RTU is already properly offline: {}", getRtuId(channelName, rtuName));
		}
	}

	/**
	 * Online means the channel/rtu id is absent from offlineRtus.
	 */
	private void markRtuOnline(String channelName, String rtuName) {
		logger.trace("Marking RTU online: {}/{} - {}", channelName, rtuName, offlineRtus);
		offlineRtus.remove(getRtuId(channelName, rtuName));
	}

	private void markRtuOffline(String channelName, String rtuName) {
		logger.trace("Marking RTU offline: {}/{} - {}", channelName, rtuName, offlineRtus);
		offlineRtus.add(getRtuId(channelName, rtuName));
	}

	private boolean isRtuMarkedOnline(String channelName, String rtuName) {
		if (offlineRtus.contains(getRtuId(channelName, rtuName))) {
			logger.trace("RTU is offline: {}/{} - {}", channelName, rtuName, offlineRtus);
			return false;
		} else {
			logger.trace("RTU is online: {}/{} - {}", channelName, rtuName, offlineRtus);
		}
		return true;
	}

	/**
	 * Builds the key used in offlineRtus: channel A and RTU 7 give A/7.
	 */
	private String getRtuId(String channelName, String rtuName) {
		return StringUtils.join(new String[]{channelName, "/", rtuName});
	}

	/**
	 * RTU death topic is RBE/<hcpId>/DEATH/<edgeNodeId>/<channel>/<rtu>.
	 */
	private String getRtuDeathTopic(String channelName, String rtuName) {
		return StringUtils.join(
				new String[]{"RBE","/", getHcpId(),"/DEATH/",getEdgeNodeDescriptor().getEdgeNodeId(), "/", channelName, "/", rtuName});
	}

	/**
	 * Checks quality first. For names starting with UINT, it then checks the value range for the
	 * width found between UINT and the first slash, so UINT16/40001 gives 16. Widths other than 8,
	 * 16, 32 and 64, or a name or value that throws while parsing or casting, fail validation, and
	 * these paths call publishRtuDeath directly.
	 */
	private boolean handleMetricValidation(String channelName, String rtuName, Metric metric, boolean pubDeath) {
		if (!handleMetricQualityValidation(channelName, rtuName, metric, pubDeath)) {
			return false;
		}

		if (metric.getName().startsWith("UINT")) {
			try {
				int uintSize = Integer.parseInt(metric.getName().substring(4, metric.getName().indexOf("/")));
				switch (uintSize) {
					case 8:
						if (!handleUint8MetricValidation(channelName, rtuName, metric, pubDeath)) {
							return false;
						}
						break;
					case 16:
						if (!handleUint16MetricValidation(channelName, rtuName, metric, pubDeath)) {
							return false;
						}
						break;
					case 32:
						if (!handleUint32MetricValidation(channelName, rtuName, metric, pubDeath)) {
							return false;
						}
						break;
					case 64:
						if (!handleUint64MetricValidation(channelName, rtuName, metric, pubDeath)) {
							return false;
						}
						break;
					default:
						logger.error("Invalid UINT byte size: {}", uintSize);
						this.publishRtuDeath(channelName, rtuName);
						return false;
				}
			} catch (Exception e) {
				logger.error("Failed to validate UINT sizes", e);
				publishRtuDeath(channelName, rtuName);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true for good quality; otherwise it logs and, when pubDeath is set, publishes an RTU
	 * death.
	 */
	private boolean handleMetricQualityValidation(String channelName, String rtuName, Metric metric, boolean pubDeath) {
		if (validateMetricQuality(metric)) {
			return true;
		}
		if (pubDeath) {
			logger.error("Found non-good quality for {}. Publishing RTU DEATH", metric);
			publishRtuDeath(channelName, rtuName);
		} else {
			logger.error("Found non-good quality for {}", metric);
		}
		return false;
	}

	/**
	 * Only a quality code numerically equal to QualityCode.Good's code passes.
	 */
	private boolean validateMetricQuality(Metric metric) {
		QualityCode qualityCode = SparkplugUtils.getIgnitionQualityCode(metric);

		// Make sure the value is good
		if (qualityCode.getCode() != QualityCode.Good.getCode()) {
			return false;
		}
		return true;
	}


	/**
	 * All four handleUint*MetricValidation methods have the same shape: run the matching range
	 * check and, if it fails while pubDeath is set, publish an RTU death.
	 */
	private boolean handleUint8MetricValidation(String channelName, String rtuName, Metric metric, boolean pubDeath) {
		if (!validateUint8Metric(metric)) {
			if (pubDeath) {
				this.publishRtuDeath(channelName, rtuName);
			}
			return false;
		}
		return true;
	}

	/**
	 * Accepts 0 to 255; the value must be boxed as Short, or the cast throws.
	 */
	private boolean validateUint8Metric(Metric metric) {
		short shortMetricValue = (short)metric.getValue();
		if (shortMetricValue < 0 || shortMetricValue > 255) {
			logger.error("Invalid UINT8 value: {} for {}", shortMetricValue, metric.getName());
			return false;
		}
		return true;
	}

	private boolean handleUint16MetricValidation(String channelName, String rtuName, Metric metric, boolean pubDeath) {
		if (!validateUint16Metric(metric)) {
			if (pubDeath) {
				this.publishRtuDeath(channelName, rtuName);
			}
			return false;
		}
		return true;
	}

	/**
	 * Accepts 0 to 65535 from an Integer-boxed value.
	 */
	private boolean validateUint16Metric(Metric metric) {
		int intMetricValue = (int)metric.getValue();
		if (intMetricValue < 0 || intMetricValue > 65535) {
			logger.error("Invalid UINT16 value: {} for {}", intMetricValue, metric.getName());
			return false;
		}
		return true;
	}

	private boolean handleUint32MetricValidation(String channelName, String rtuName, Metric metric, boolean pubDeath) {
		if (!validateUint32Metric(metric)) {
			if (pubDeath) {
				this.publishRtuDeath(channelName, rtuName);
			}
			return false;
		}
		return true;
	}

	/**
	 * Accepts 0 to 4294967295, the largest 32-bit unsigned value, from a Long-boxed value.
	 */
	private boolean validateUint32Metric(Metric metric) {
		long longMetricValue = (long)metric.getValue();
		if (longMetricValue < 0 || longMetricValue > 4294967295L) {
			logger.error("Invalid UINT32 value: {} for {}", longMetricValue, metric.getName());
			return false;
		}
		return true;
	}

	private boolean handleUint64MetricValidation(String channelName, String rtuName, Metric metric, boolean pubDeath) {
		if (!validateUint64Metric(metric)) {
			if (pubDeath) {
				this.publishRtuDeath(channelName, rtuName);
			}
			return false;
		}
		return true;
	}

	/**
	 * A Java long cannot exceed 2^63-1, so only the lower bound is checked.
	 */
	private boolean validateUint64Metric(Metric metric) {
		long longMetricValue = (long)metric.getValue();
		if (longMetricValue < 0) {
			logger.error("Invalid UINT64 value: {} for {}", longMetricValue, metric.getName());
			return false;
		}
		return true;
	}
}
