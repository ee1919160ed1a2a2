/*
 * Publishes tag metrics to MQTT as JSON, one topic per metric, instead of as Sparkplug-encoded
 * payloads, while reusing the connection, history and birth handling of TransmissionClient.
 * publishBirthSequence takes the birth payloads registered for this edge node and keeps only the
 * device-level ones. It feeds each of those through performPublish, which turns every metric into
 * a value message and, for births, an extra ".props" message. Sequence numbers, subscriptions,
 * death messages, encoded payload bytes and the MQTT callback are stubbed to 0, null or no-op, so
 * the client only publishes. QoS and retain for both message kinds come from the
 * UnsPublishContext, never from the caller's arguments.
 */
package com.valsaria.mqtt.transmission.gateway.uns;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.model.tag.ValsaRiaTagProps;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionMqttCallback;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.uns.model.MetricValue;
import com.valsaria.mqtt.transmission.gateway.uns.model.UnsPublishContext;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A publish-only transmitter whose output topics are derived from metric names rather than from
 * Sparkplug group, edge node and device IDs.
 */
public class UnsTransmissionClient extends TransmissionClient {

	private static Logger logger = LoggerFactory.getLogger(UnsTransmissionClient.class.getName());

	/**
	 * Holds separate QoS and retain settings for property messages and for value messages;
	 * performPublish reads it for every outgoing message.
	 */
	private final UnsPublishContext unsPublishContext;

	/**
	 * When true, every metric topic is prefixed with "unsAv1.0/"; when false, the metric name
	 * alone is the topic.
	 */
	private final boolean useTopicPrefixToken;

	public UnsTransmissionClient(final String transmitterName, final String serverSetName,
	                             final EdgeNodeDescriptor edgeNodeDescriptor, final boolean useAliases,
	                             final boolean blockCommands, final AuditProfile auditProfile,
	                             final IHistoryStore historyStore,
	                             final boolean enableStoreForwardByDefault, final HistoryFlushType historyFlushType,
	                             final long rebirthDebounceDelay, final boolean includeSparkplugDataTypes,
	                             final boolean randomizeServerConnections, final AgentAccessor agentAccessor,
	                             final int multiClientIndex, final ActionTrigger actionTrigger,
	                             final UnsPublishContext unsPublishContext, final boolean useTopicPrefixToken) {
		// The parent's parameters that this subclass does not take are passed as null, false or 0;
		// what they mean is defined by TransmissionClient.
		super(transmitterName, serverSetName, null, edgeNodeDescriptor, useAliases, blockCommands, auditProfile,
				false, null, historyStore, enableStoreForwardByDefault, historyFlushType,
				rebirthDebounceDelay, 0, includeSparkplugDataTypes, false, randomizeServerConnections,
				agentAccessor, false, multiClientIndex, actionTrigger);

		this.unsPublishContext = unsPublishContext;
		this.useTopicPrefixToken = useTopicPrefixToken;
	}

	@Override
	public long getNextSeqNum() {
		// This will always be 0
		logger.debug("Returning 0 for the sequence number for the UNS Transmission Client: {}", getEdgeNodeDescriptor());
		// No counter is kept, so whatever setSeq stored is never read back here.
		return 0;
	}

	@Override
	public void decSeqNum() {
		// Does nothing, because getNextSeqNum is fixed at 0 and there is no counter to roll back.
		logger.debug("Not decrementing the sequence number for the UNS Transmission Client: {}", getEdgeNodeDescriptor());
	}

	@Override
	public byte[] getBytesToPublish(SparkplugBPayload payload, boolean stripDataTypeBytes)
			throws IOException, SparkplugException, CirrusException {
		// Returns null because performPublish serializes each metric to JSON itself, so no
		// whole-payload encoding is produced.
		return null;
	}

	@Override
	protected Pair<String[], int[]> getSubscriptionTopics() {
		logger.debug("No subscription topics for the UNS Transmission Client: {}", getEdgeNodeDescriptor());
		// Null means this client declares no topics to subscribe to.
		return null;
	}

	@Override
	protected String getDeathTopic() {
		logger.debug("No death topic for the UNS Transmission Client: {}", getEdgeNodeDescriptor());
		// Null here, together with the null death payload below, means no last-will message is
		// defined for this client.
		return null;
	}

	@Override
	protected byte[] getDeathPayloadBytes() throws Exception {
		logger.debug("No death payload for the UNS Transmission Client: {}", getEdgeNodeDescriptor());
		return null;
	}

	@Override
	protected void publishBirthSequence(ActionTrigger actionTrigger, boolean forceScan, Date onlineDateTime) {
		try {
			// The flag is raised before the client lock is taken and lowered once the device
			// births are collected; the outer finally lowers it again, so exceptions and early
			// exits never leave it set.
			setBirthBuildInProgress(true);
			// Resets the inherited sequence counter for the new birth, even though getNextSeqNum
			// ignores it.
			setSeq(0L);

			logger.debug("Bringing {} online with Birth certs", getEdgeNodeDescriptor());

			Date now = new Date();
			logger.debug("For {} - Starting Birth Sequence at {}", getEdgeNodeDescriptor(), now);

			// Ensure that only a single client at a time is using publishBirthSequence
			synchronized (getClientLock()) {
				try {
					logger.debug("Getting NBIRTH with actionTrigger={} and forceScan={} for {}",
							actionTrigger, forceScan, getEdgeNodeDescriptor());
					// The returned map is keyed first by edge node, then by node or device
					// descriptor; only this client's edge node entry is used.
					Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, SparkplugBPayloadMap>> payloadMap = getAgentAccessor().registerEventHandler();

					if (payloadMap != null) {
						Map<SparkplugDescriptor, SparkplugBPayloadMap> edgeNodePayloadMap = payloadMap.get(getEdgeNodeDescriptor());

						// Publish the DBIRTH certificates
						if ((edgeNodePayloadMap != null) && (!edgeNodePayloadMap.isEmpty())) {
							Map<SparkplugDescriptor, SparkplugBPayloadMap> deviceBirthMap = new HashMap<>();

							// First - collect the device BIRTH certificates
							for (Map.Entry<SparkplugDescriptor, SparkplugBPayloadMap> payloadEntry : edgeNodePayloadMap.entrySet()) {
								SparkplugDescriptor edgeDescriptor = payloadEntry.getKey();

								// Only device descriptors are kept; any node-level entry is logged
								// at trace and dropped, so this sequence publishes no node-level
								// metrics.
								if (DeviceDescriptor.class.isAssignableFrom(payloadEntry.getKey().getClass())) {
									logger.debug("Found DBIRTH for {}", payloadEntry.getKey());
									deviceBirthMap.put(payloadEntry.getKey(), payloadEntry.getValue());
								} else {
									logger.trace("Found unused BIRTH for {}", payloadEntry.getKey());
								}
							}

							// Lowered before the connection check, so bailing out below still
							// leaves the flag down.
							setBirthBuildInProgress(false);

							// If the client was stopped or disconnected, this returns without
							// marking the birth published; the finally block still notifies
							// waiting threads.
							if (!canPublish()) {
								return;
							}

							// Names the history store after this edge node before any device is
							// published, so the per-device names set below attach to it.
							if (isRollingHistoryEnabled()) {
								getHistoryStore().setEdgeNodeName(getEdgeNodeDescriptor());
							}

							// Now publish the certificate messages
							for (Map.Entry<SparkplugDescriptor, SparkplugBPayloadMap> entry : deviceBirthMap.entrySet()) {
								// Rechecked for each device, so a shutdown or disconnect partway
								// through stops before the next device is published.
								if (!canPublish()) {
									return;
								}

								SparkplugDescriptor sparkplugDesc = entry.getKey();
								// Rebuilds a plain DeviceDescriptor from the map key's group, edge
								// node and device IDs.
								DeviceDescriptor descriptor = new DeviceDescriptor(sparkplugDesc.getGroupId(), sparkplugDesc.getEdgeNodeId(), sparkplugDesc.getDeviceId());
								// The DBIRTH message serves only as an envelope: its payload goes
								// to performPublish, which ignores the QoS 0 and non-retained
								// arguments and uses the UnsPublishContext settings instead.
								Message dbirthMessage = prepDeviceBirthMessage(descriptor, entry.getValue());
								Topic dbirthTopic = new Topic("spBv1.0", descriptor, MessageType.DBIRTH);
								performPublish(dbirthTopic, dbirthMessage.getPayload(), 0, false);

								if (isRollingHistoryEnabled()) {
									getHistoryStore().setDeviceName(getEdgeNodeDescriptor(), entry.getKey().getDeviceId());
								}
							}

							// Reached only when this edge node had at least one birth entry and
							// the connection held for every device; a missing or empty map leaves
							// the birth unmarked.
							setBirthSequencePublished(true, onlineDateTime);
						}
					}
				} catch(InterruptedException e) {
					logger.error("Failed to publish birth sequence", e);
					// Restores the interrupt flag so code further up the stack can still see the
					// interruption.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					logger.error("Failed to publish birth sequence", e);
				} finally {
					logger.debug ("{}: Notifying waiting publish threads based on completion of publishBirthSequence", Thread.currentThread());
					// Runs on every exit from the synchronized block, including the early returns,
					// so publish threads waiting on the client lock are woken whether or not the
					// birth succeeded.
					getClientLock().notifyAll();
				}
			}
			if (logger.isDebugEnabled()) {
				Date later = new Date();
				logger.info("For {} - Finished Birth Sequence at {} in {}", getEdgeNodeDescriptor(), later, (later.getTime() - now.getTime()));
			}
		} catch (Exception e) {
			logger.error ("Publish Birth Exception: ", e);
		} finally {
			setBirthBuildInProgress (false);
		}
	}

	/**
	 * Returns false when the client has been told to stop, or when the MQTT client is null or not
	 * connected; the stop check comes first, so a stopped and disconnected client logs only the
	 * shutdown message.
	 */
	private boolean canPublish() {
		if(!isStayRunning()) {
			logger.info("{}: Client has been shut down - bailing on BIRTH sequence publish for {}",
					getCirrusClient() != null ? getCirrusClient().getClientId() : "null",
					getEdgeNodeDescriptor());
			return false;
		} else if (getCirrusClient() == null || !getCirrusClient().isConnected()) {
			logger.info("{}: Client is {} - bailing on BIRTH sequence publish for {}",
					getCirrusClient() != null ? getCirrusClient().getClientId() : "null",
					getCirrusClient() == null ? "null" : "not connected",
					getEdgeNodeDescriptor());
			return false;
		}
		return true;
	}

	@Override
	public void performPublish(Topic topic, SparkplugBPayload payload, int qos, boolean retained) throws Exception {
		// A null payload, or one with no metrics, publishes nothing.
		if (payload != null && !payload.getMetrics().isEmpty()) {
			for (Metric metric : payload.getMetrics()) {
				// For example, metric "Line1/Temp" goes to "unsAv1.0/Line1/Temp" with the prefix
				// token and to "Line1/Temp" without it.
				String baseTopic = useTopicPrefixToken ?
						StringUtils.join(new String[]{"unsAv1.0", "/", metric.getName()}) : metric.getName();

				MetricValue metricValue = null;

				// The Sparkplug birth sequence metric carries no tag data, so it gets neither a
				// value nor a props message.
				if(("bdSeq").equals(metric.getName())) {
					logger.trace("Ignoring BIRTH metric {}", metric.getName());
					continue;
				}

				// The Quality property's value is cast to Integer, so it must hold an integer
				// quality code.
				if(metric.getProperties() != null && metric.getProperties().get("Quality") != null) {
					// Use the Quality property as the value's quality and drop it from the properties
					metricValue = new MetricValue(metric.getName(),
							metric.getDataType(),
							metric.getValue(),
							metric.getTimestamp(),
							(Integer) metric.getProperties().get("Quality").getValue());
					// Removed before the props message is serialized, so quality appears only in
					// the value message; this changes the caller's metric in place.
					metric.getProperties().remove("Quality");
				} else {
					metricValue = new MetricValue(metric.getName(),
							metric.getDataType(),
							metric.getValue(),
							metric.getTimestamp(),
							192); // Good Quality
				}

				// Birth messages also publish the metric's properties, and they go out before the
				// value message.
				if (topic.getType().isBirth()) {
					logger.trace("This is a BIRTH - publishing properties for {}: {}", metric.getName(), metric.getProperties());
					PropertySet propertySet = metric.getProperties();

					// Check to see if we're publishing a BIRTH for a UDT Instance Member and
					// if so - set the Group ID, Edge Node ID and Device ID properties based
					// on the UDT Instance's Tag Config.
					MetricManager metricManager = getAgentAccessor().getMetricManager(topic.getEdgeNodeDescriptor(), topic.getDeviceId());
					MetricContext context = metricManager.getMetricContext(metric.getName());
					// For a UDT instance member, the group, edge node and device ID properties are
					// overwritten with those in the parent UDT instance's tag configuration, found
					// by joining the metric's tag path with the parent UDT metric name.
					if (metricManager.isUdtInstanceMember(metric.getName())) {
						// get the parent UDT Instance Tag Config
						String tagPathStr = StringUtils.join(new String[] {context.getTagPathToMetric(), context.getParentUdtMetricName()});
						TagPath tagPath = TagUtils.getTagPath(context.getTagProviderName(), tagPathStr);
						TagConfiguration tagConfig = TagUtils.getTagConfiguration(getGatewayContext(), context.getTagProviderName(), tagPath);
						logger.trace("Parent UDT Inst TagConfig: {}", tagConfig);

						//  set the Group ID
						String groupId = (String) tagConfig.get(ValsaRiaTagProps.SparkplugGroupId);
						logger.trace("Setting Group ID proptery of UDT Instance member to: {}", groupId);
						propertySet.put(ValsaRiaTagProps.SparkplugGroupId.getName(), new PropertyValue(PropertyDataType.String, groupId));

						//  set the Edge Node ID
						String edgeNodeId = (String) tagConfig.get(ValsaRiaTagProps.SparkplugEdgeNodeId);
						logger.trace("Setting Edge Node ID proptery of UDT Instance member to: {}", edgeNodeId);
						propertySet.put(ValsaRiaTagProps.SparkplugEdgeNodeId.getName(), new PropertyValue(PropertyDataType.String, edgeNodeId));


						// set the Device ID
						String deviceId = (String) tagConfig.get(ValsaRiaTagProps.SparkplugDeviceId);
						logger.trace("Setting Device ID proptery of UDT Instance member to: {}", deviceId);
						propertySet.put(ValsaRiaTagProps.SparkplugDeviceId.getName(), new PropertyValue(PropertyDataType.String, deviceId));
					} else {
						logger.trace("'{}' is not a UDT instance member for {}", metric.getName(), topic.getSparkplugDescriptor());
					}

					// For example, metric topic "unsAv1.0/Line1/Temp" gets its properties on
					// "unsAv1.0/Line1/Temp.props".
					String propsTopic = baseTopic + ".props";
					String propsPayloadString = toJsonString(propertySet);
					if (logger.isTraceEnabled()) {
						logger.debug("Publishing on topic={} with: {}", propsTopic, propsPayloadString);
					} else {
						logger.debug("Publishing on topic={}", propsTopic);
					}
					// Sent through the string-topic overload with the props QoS and retain
					// settings.
					performPublish(propsTopic, propsPayloadString.getBytes(), unsPublishContext.getPropsQos(),
							unsPublishContext.isPropsRetain());
				}

				// Every metric except bdSeq gets a value message carrying name, data type, value,
				// timestamp and quality, whether or not it is a birth.
				String payloadString = toJsonString(metricValue);
				if (logger.isTraceEnabled()) {
					logger.debug("Publishing on topic={} with: {}", baseTopic, payloadString);
				} else {
					logger.debug("Publishing on topic={}", baseTopic);
				}
				// Uses the data QoS and retain settings, not the qos and retained arguments of
				// this method.
				performPublish(baseTopic, payloadString.getBytes(), unsPublishContext.getDataQos(),
						unsPublishContext.isDataRetain());
			}
		}
	}

	/**
	 * Returns null for a null payload, during shutdown, or if building fails; otherwise it wraps
	 * the payload in an spBv1.0 NBIRTH topic for the given edge node.
	 */
	@Override
	protected Message prepNodeBirthMessage(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayloadMap nBirthPayload) {
		try {
			if (nBirthPayload == null) {
				logger.info("Invalid payload to use in the NBIRTH");
				return null;
			}

			if (!isStayRunning()) {
				logger.info("Shutdown in progress - bailing on NBIRTH publish for transmitterName={} and edgeNodeDescriptor={}", getTransmitterName(), edgeNodeDescriptor);
				return null;
			}

			return new Message.MessageBuilder(new Topic("spBv1.0", edgeNodeDescriptor, MessageType.NBIRTH), nBirthPayload).build();
		} catch (Exception e) {
			logger.error("Failed to build the NBIRTH message for transmitterName={} and edgeNodeDescriptor={}", getTransmitterName(), edgeNodeDescriptor, e);
		}

		return null;
	}

	/**
	 * Same rules as the NBIRTH builder, but for a device; the birth sequence above passes the
	 * result's payload on to performPublish.
	 */
	@Override
	protected Message prepDeviceBirthMessage(DeviceDescriptor deviceDescriptor, SparkplugBPayloadMap dBirthPayload) {
		try {
			if (dBirthPayload == null) {
				logger.info("Invalid payload to use in the DBIRTH");
				return null;
			}

			if (!isStayRunning()) {
				logger.info("Shutdown in progress - bailing on DBIRTH publish for transmitterName={} and DeviceDescriptor={}", getTransmitterName(), deviceDescriptor);
				return null;
			}

			return new Message.MessageBuilder(new Topic("spBv1.0", deviceDescriptor, MessageType.DBIRTH), dBirthPayload).build();
		} catch (Exception e) {
			logger.error("Failed to build the DBIRTH message for transmitterName={} and edgeNodeDescriptor={}", getTransmitterName(), dBirthPayload, e);
		}

		return null;
	}

	/**
	 * The topic argument is ignored: transmitter "Plant" always yields "UNS Transmitter: 'Plant'".
	 */
	public String getTopicDescription(Topic topic) {
		return StringUtils.join(new String[] {"UNS Transmitter: '", getTransmitterName(), "'"});
	}

	/**
	 * No callback is supplied, which matches the absence of subscription topics.
	 */
	@Override
	protected TransmissionMqttCallback getMqttCallback(boolean blockCommands,
	                                                   AuditProfile auditProfile) {
		return null;
	}

	@Override
	protected TransmitterType getTransmitterType() {
		// Identifies this client to shared code as the UNS kind of transmitter.
		return TransmitterType.UNS;
	}

	/**
	 * Does nothing; alarms are not published by this client.
	 */
	@Override
	public void handleAlarms() throws Exception {

	}

	/**
	 * Builds a new Jackson ObjectMapper on each call, so the JSON shape is whatever MetricValue
	 * exposes to Jackson's default serialization.
	 */
	private String toJsonString(MetricValue metricValue) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(metricValue);
	}

	/**
	 * Serializes the property set with default Jackson settings, in the same way as the value
	 * message.
	 */
	private String toJsonString(PropertySet propertySet) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(propertySet);
	}
}
