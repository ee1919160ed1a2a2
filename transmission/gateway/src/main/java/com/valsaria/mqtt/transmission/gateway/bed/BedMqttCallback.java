/*
 * Receives MQTT messages for a transmission client and processes each one on the inherited
 * executor, off the delivering thread. Each worker dispatches on the topic: legacy and JSON
 * Sparkplug STATE messages go to the client's state handlers, and cmd/ payloads are decoded into
 * register write metrics and delivered as one batch. sys/ payloads trigger births, RTU data, echo
 * replies or a disconnect, and topics matching none of these are ignored. An echo watchdog thread
 * starts at construction and restarts on each echo request; if none arrives within
 * echoRequestTimeout seconds it disconnects the client, and shutdown cancels it.
 */
package com.valsaria.mqtt.transmission.gateway.bed;

import com.valsaria.common.util.HexUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.model.bed.RegisterDataType;
import com.valsaria.mqtt.transmission.gateway.TransmissionClient;
import com.valsaria.mqtt.transmission.gateway.TransmissionMqttCallback;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.StatePayload;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BedMqttCallback extends TransmissionMqttCallback {
	
	private static Logger logger = LoggerFactory.getLogger(BedMqttCallback.class.getName());

	/**
	 * Watchdog period in seconds; zero or less disables the watchdog.
	 */
	private final int echoRequestTimeout;
	private Thread echoRequestWorkerThread; 
	private EchoRequestWorker echoRequestWorker;
	
	/**
	 * The watchdog starts counting immediately, so the first echo request must arrive within the
	 * timeout of construction.
	 */
	BedMqttCallback(GatewayContext context, TransmissionClient transmissionClient, boolean blockCommands, AuditProfile auditProfile, int echoRequestTimeout) {
		super(context, transmissionClient, blockCommands, auditProfile);
		this.echoRequestTimeout = echoRequestTimeout;
		resetEchoTimer();
	}
	
	@Override
	public void shutdown() {
		// The watchdog is cancelled before the base shutdown, so a timeout cannot trigger a
		// disconnect during or after shutdown.
		clearEchoTimer();
		super.shutdown();
	}
	
	public void messageArrived(final MqttServerName mqttServerName, final MqttServerUrl serverUrl,
			final MqttClientId clientId, final String topic, final MqttMessage message) {

		logger.debug("Message arrived on client: {}, topic: {}, server: {}", clientId, topic, serverUrl);
		// Work is only queued here. When more than five tasks are waiting, a warning with the
		// pool's description is logged, but the message is still accepted.
		getExecutor().execute(new MessageArrivedWorker(mqttServerName, serverUrl, clientId, topic, message));
		if (getExecutor().getQueue().size() > 5) {
			logger.warn("Active workers in message arrive queue is {}", getExecutor().getQueue().size());
			logger.warn(ThreadUtils.getThreadPoolDescription(getExecutor()));
		}
	}

	/**
	 * Holds everything from one delivery so it can be processed later on an executor thread.
	 */
	private class MessageArrivedWorker implements Runnable {

		private final MqttServerName mqttServerName;
		private final MqttServerUrl serverUrl;
		private final MqttClientId clientId;
		private final String topic;
		private final MqttMessage message;

		public MessageArrivedWorker(final MqttServerName mqttServerName, final MqttServerUrl serverUrl,
				final MqttClientId clientId, final String topic, final MqttMessage message) {
			this.mqttServerName = mqttServerName;
			this.serverUrl = serverUrl;
			this.clientId = clientId;
			this.topic = topic;
			this.message = message;
		}

		public void run() {
			try {
				// Every branch below works on the same "/"-separated segments; for example
				// "cmd/E1/C1/R1" gives four segments.
				String[] splitTopic = topic.split("/");
				byte[] payload = message.getPayload();
				logger.debug("TargetCallback.messageArrived: {} messageArrived():: Topic = {} brokerUrl = {} Payload = {}", 
						clientId, topic, serverUrl, HexUtils.bytesToHex(payload));
				/*
				 * Legacy STATE messages are of the form:
				 * topic = STATE/hostId
				 */
				if (topic.startsWith("STATE") && (splitTopic.length == 2)) {
					// This should be a legacy Sparkplug STATE message
					logger.info("Got STATE message: {} :: {}", topic, new String(payload));
					// For "STATE/host1", splitTopic[1] is "host1"; the payload is passed on as
					// text.
					getTransmissionClient().handleLegacyStateMessage(splitTopic[1], new String(payload));
				} 
				/*
				 * JSON STATE messages are of the form:
				 * topic = spBv1.0/STATE/hostId
				 */
				else if (topic.startsWith("spBv1.0/STATE") && (splitTopic.length == 3)) {
					// This should be a JSON Sparkplug STATE message
					String stringPayload = new String(payload);
					logger.info("Got JSON STATE message: {} :: {}", topic, stringPayload);
					// Parse the StatePayload to find out what the online status is simply
					ObjectMapper mapper = new ObjectMapper();
					// Malformed JSON makes readValue throw; the outer catch logs it and nothing
					// reaches the client.
					StatePayload statePayload = mapper.readValue(stringPayload, StatePayload.class);
					getTransmissionClient().handleStateMessage(mqttServerName, splitTopic[2], statePayload);
				} else if (topic.startsWith("cmd/")) {
					// The topic must be cmd/edge/channel/rtu. Segments beyond the fourth are
					// ignored, and shorter topics drop the whole command.
					if (splitTopic.length < 4) {
						logger.error("Invalid TOPIC Structure for BED cmd format!. Command discarded.");
						return;
					}
					
					String edgeId = splitTopic[1];
					String channelId = splitTopic[2];
					String rtuId = splitTopic[3];
					
					// Get the payload and parse into board register packets
					byte[] binaryPayload = message.getPayload();
					// ByteBuffer defaults to big-endian order, so every multi-byte value below is
					// read most significant byte first.
					ByteBuffer bb = ByteBuffer.wrap(binaryPayload);
					byte[] tmpLongBuff = new byte[8];

					// Collect the register writes into a single batch
					List<Metric> batchMetrics = new ArrayList<>();
					// Each packet is a four-byte header followed by one value. Trailing data
					// shorter than a header is ignored. A value cut short throws
					// BufferUnderflowException, so no batch is sent.
					while (bb.remaining() >= 4) {

						// Get the cnt_type_addr from the packet
						Arrays.fill(tmpLongBuff, (byte) 0);
						// The zeroed eight-byte buffer receives the header in its last four bytes,
						// so no bytes from the previous packet remain in the upper half.
						bb.get(tmpLongBuff, 4, 4);
						long cntTypAddr = HexUtils.bytesToLongBE(tmpLongBuff);
						
						// Header layout: count in bits 0 to 6, type in bits 7 to 11, address in
						// bits 12 to 31. With the upper half zero, rotating and masking acts as a
						// right shift. For header 0x00005281, count is 1, type is 5 (unsigned
						// 16-bit) and address is 5. The count is only logged; the switch reads one
						// value per packet.
						int count = (int)(cntTypAddr & 0x7f);
						int type = (int)(Long.rotateRight(cntTypAddr, 7) & 0x1f);
						int address = (int)(Long.rotateRight(cntTypAddr, 12) & 0xfffff);
						
						logger.trace("Edge ID={}, RTUName={}, Count={}, DataType={}, Address={}", edgeId, StringUtils.join(new String[] { channelId, "/", rtuId }), count, type, address);
		
						// Break them up into the correct data types and send them on
						Metric metric = null;
						String metricName = null;
						long now = System.currentTimeMillis();
						// The type sets how many bytes the value consumes (1, 2, 4, 8, 32 or 256)
						// and the Sparkplug type. The metric name is the register type name, a
						// slash and the address.
						switch (type) {
							case 0x01:
								int coilState = bb.get();
								// Only a byte of exactly 0x01 is true; any other value is false.
								boolean booleanValue = 0x01 == coilState ? true : false;
								metricName = new StringBuilder().append(RegisterDataType.BOOLEAN.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.Boolean, now).value(booleanValue).createMetric();
								break;
								
							case 0x03:
								byte byteValue = bb.get();
								// Widened without sign, so byte 0xFF becomes 255.
								short shortValue = (short)(Byte.toUnsignedInt(byteValue));
								metricName = new StringBuilder().append(RegisterDataType.UINT8.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.UInt8, now).value(shortValue).createMetric();
								break;
								
							case 0x04:
								short newShort = bb.getShort();
								metricName = new StringBuilder().append(RegisterDataType.SINT16.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.Int16, now).value(newShort).createMetric();
								break;
								
							case 0x05:
								newShort = bb.getShort();
								// Widened without sign, so 0xFFFF becomes 65535 rather than -1.
								int newInt = Short.toUnsignedInt(newShort);
								metricName = new StringBuilder().append(RegisterDataType.UINT16.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.UInt16, now).value(newInt).createMetric();
								break;
								
							case 0x08:
								int newSInt32 = bb.getInt();
								metricName = new StringBuilder().append(RegisterDataType.SINT32.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.Int32, now).value(newSInt32).createMetric();
								break;
								
							case 0x09:
								newSInt32 = bb.getInt();
								// Widened without sign, so 0xFFFFFFFF becomes 4294967295.
								long newUInt32 = Integer.toUnsignedLong(newSInt32);
								metricName = new StringBuilder().append(RegisterDataType.UINT32.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.UInt32, now).value(newUInt32).createMetric();
								break;
	
							case 0x0A:
								float newFloat = bb.getFloat();
								metricName = new StringBuilder().append(RegisterDataType.REAL32.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.Float, now).value(newFloat).createMetric();
								break;
								
							case 0x0B:
								byte[] dstArray = new byte[32];
								bb.get(dstArray);
								// All 32 bytes are decoded with the platform default charset,
								// padding included.
								String newString = new String(dstArray);
								metricName = new StringBuilder().append(RegisterDataType.STRING32.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.String, now).value(newString).createMetric();
								break;
								
							case 0x0C:
								dstArray = new byte[256];
								bb.get(dstArray);
								newString = new String(dstArray);	
								metricName = new StringBuilder().append(RegisterDataType.STRING256.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.String, now).value(newString).createMetric();
								break;
								
							case 0x0F:
								double newDouble = bb.getDouble();
								metricName = new StringBuilder().append(RegisterDataType.REAL64.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.Double, now).value(newDouble).createMetric();
								break;
								
							case 0x10:
								long newSInt64 = bb.getLong();
								metricName = new StringBuilder().append(RegisterDataType.SINT64.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.Int64, now).value(newSInt64).createMetric();
								break;
								
							case 0x11:
								newSInt64 = bb.getLong();
								// The long is read as unsigned, so values at or above 2^63
								// stay positive.
								BigInteger unsignedLong = new BigInteger(Long.toUnsignedString(newSInt64));
								metricName = new StringBuilder().append(RegisterDataType.UINT64.getName()).append("/").append(address).toString();
								metric = new Metric.MetricBuilder(metricName, MetricDataType.UInt64, now).value(unsignedLong).createMetric();
								break;
								
							// No bytes are consumed for an unknown type, so the rest cannot be
							// parsed and the whole command is discarded.
							default:
								logger.error("Unsupported DataType in command. Command Discarded.");
								return;
						}
						// Metrics only accumulate here; nothing is written until every packet has
						// parsed.
						batchMetrics.add(metric);
					}
					
					// Identifiers from the topic and the audit profile go with the batch. A
					// payload shorter than four bytes yields an empty batch, which is still passed
					// on.
					getTransmissionClient().getAgentAccessor().handleDeviceMetricWrites(getAuditProfile(), edgeId, channelId, rtuId, batchMetrics);
				} 
				
				
				else if (topic.startsWith("sys/")) {
	
					// Look at the type which is the second byte
					int sysCmd = payload[1];
	
					// Handle the requested command
					switch (sysCmd) {
						// The command type is the second payload byte, so a payload under two
						// bytes throws and is logged by the outer catch. Commands 0x02 and 0x08
						// both resend the birth.
						case 0x02:
							// STATUS REQUEST RECVD
							
							getTransmissionClient().sendBirth(ActionTrigger.BED_SYS, true);
							break;
							
						case 0x03:
							// RTU STATUS REQUEST
							String[] tokens = topic.split("/");
							// The topic must have at least four segments, giving channel and RTU
							// from the third and fourth; this branch requires the client to be a
							// BedTransmissionClient.
							String channelName = tokens[2];
							String rtuName = tokens[3];
	
							// Publish the RTU data followed by the RTU birth
							((BedTransmissionClient)getTransmissionClient()).publishRtuData(channelName, rtuName, null);
							((BedTransmissionClient)getTransmissionClient()).publishRtuBirth(channelName, rtuName);
							break;
							
						case 0x06:
							// ECHO REQUEST RECVD
							resetEchoTimer();
							// The watchdog was restarted just before this. The reply carries the
							// next sequence number packed into four bytes and goes to
							// RBE/hcpId/ECHO/edgeNodeName.
							long seqNum = getTransmissionClient().getNextSeqNum();
							byte[] binaryPayload = HexUtils.longToBytes32(seqNum);
							String hcpId = ((BedTransmissionClient)getTransmissionClient()).getHcpId();
							String edgeNodeName = ((BedEdgeNodeId)getTransmissionClient().getEdgeNodeDescriptor()).getEdgeNodeId();
							getTransmissionClient().performPublish(StringUtils.join(new String[] { "RBE/", hcpId, "/ECHO/", edgeNodeName }) , 
									binaryPayload, 0, false);
							break;
	
						case 0x07:
							// DISCONNECT
							getTransmissionClient().disconnectFromTargetServer(false);
							break;
		
						case 0x08:
							// DATA/BIRTH REQUEST
							getTransmissionClient().sendBirth(ActionTrigger.BED_SYS, true);
							break;
							
						default:
							// Unknown commands are only logged and leave the connection untouched.
							logger.warn("Unknown SYS command recvd.");
							break;
					}
				}
			} catch (Exception e) {
				// Any exception in one message is logged with its topic, and the executor goes on
				// with later messages.
				logger.error("Failed to handle callback on topic: {}", topic, e);
			}
		}
	}
	
	/**
	 * Interrupting wakes the sleeping worker, whose catch treats it as a cancellation, so no
	 * disconnect follows.
	 */
	private void clearEchoTimer() {
		if (echoRequestWorkerThread != null) {
			echoRequestWorkerThread.interrupt();
			echoRequestWorkerThread = null;
		}
		if (echoRequestWorker != null) {
			echoRequestWorker = null;
		}
	}
	
	/**
	 * Each reset starts a new thread with a full timeout.
	 */
	private void resetEchoTimer() {
		clearEchoTimer();
		if (echoRequestTimeout > 0) {
			echoRequestWorker = new EchoRequestWorker(getTransmissionClient(), echoRequestTimeout);
			echoRequestWorkerThread = new Thread (echoRequestWorker);
			echoRequestWorkerThread.start();
		}
	}
}
