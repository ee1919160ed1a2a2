/*
 * Decodes Kura protobuf MQTT payloads, maps them onto edge-node and device tags, and turns tag
 * writes back into Kura command messages. handlePayload stores the topic, server, client and
 * payload size of the current message in instance fields. It then picks a handler from the split
 * topic: birth, death, app logging or device data. Birth registers or revives a node in the shared
 * edge-node accessor and creates Properties tags with write handlers, and device data is used only
 * after a birth while the node is online. Write handlers convert a written value to the tag's data
 * type, encode a one-metric KuraPayload and queue it through the settings accessor as an MqttCmd.
 */
package com.valsaria.mqtt.engine.gateway.kura;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EnginePayloadHandler;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.kura.core.cloud.CloudPayloadEncoder;
import org.eclipse.kura.core.cloud.CloudPayloadProtoBufDecoderImpl;
import org.eclipse.kura.core.cloud.CloudPayloadProtoBufEncoderImpl;
import org.eclipse.kura.message.KuraPayload;
import org.eclipse.kura.message.KuraPosition;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves many messages. The fields from groupId to rawPayloadLength describe only the
 * message being handled and are overwritten by each handlePayload call, so the private handlers
 * must run after those assignments.
 */
public class KuraPayloadHandler implements EnginePayloadHandler {
	
	private static Logger logger = LoggerFactory.getLogger(KuraPayloadHandler.class.getName());
	
	private final EngineSettingsAccessor settingsAccessor;
	/**
	 * Registry of edge nodes keyed by the string "group/node"; births, deaths, device data and the
	 * write handlers all read it through that same key.
	 */
	private final EdgeNodeAccessor<KuraEdgeNode,SparkplugDevice,Long> edgeNodesAccessor;
	private final ManagedTagProvider managedTagProvider;
	private final String managedTagProviderName;
	
	private String groupId;
	private String edgeNodeName;
	private String deviceName;
	private String topic;
	private MqttServerName mqttServerName;
	private MqttClientId mqttClientId;
	/**
	 * Byte size of the raw MQTT payload, added to the node's received-byte counter together with
	 * the topic length.
	 */
	private int rawPayloadLength;
	
	public KuraPayloadHandler(EngineSettingsAccessor paramSettingsAccessor, 
			EdgeNodeAccessor<KuraEdgeNode,SparkplugDevice,Long> paramEdgeNodesAccessor,
			ManagedTagProvider paramTagProvider,
			String paramTagProviderName) {
		this.settingsAccessor = paramSettingsAccessor;
		this.edgeNodesAccessor = paramEdgeNodesAccessor;
		this.managedTagProvider = paramTagProvider;
		this.managedTagProviderName = paramTagProviderName;
	}

	public void handlePayload(String paramTopic, String[] paramSplitTopic, MqttMessage paramMessage, MqttServerName paramMqttServerName, MqttClientId paramClientId) throws Exception {
		topic = paramTopic;
		mqttServerName = paramMqttServerName;
		mqttClientId = paramClientId;
		// Captured before decoding, so the counters use the encoded size rather than anything
		// derived from the decoded metrics.
		rawPayloadLength = paramMessage.getPayload().length;
		
		//Build KuraPayload
		CloudPayloadProtoBufDecoderImpl decoder = new CloudPayloadProtoBufDecoderImpl(paramMessage.getPayload());
		KuraPayload payload = decoder.buildFromByteArray();
		
		// A null decode result ends handling here, before any counters or tags are touched.
		if (payload == null) {
			logger.error("Invalid Kura payload (null): {}", paramTopic);
			return;
		}
		
		// Five segments with "MQTT" in the fourth mark a Kura lifecycle topic. For a split [a, g,
		// n, MQTT, BIRTH], g becomes the group and n the node, and the first segment is not
		// checked.
		if ((paramSplitTopic.length == 5) && paramSplitTopic[3].equals("MQTT")) {
			groupId = paramSplitTopic[1];
			edgeNodeName = paramSplitTopic[2];
			if (paramSplitTopic[4].equals("BIRTH")) {
				logger.info("Got official Kura birth message: {} :: {}", groupId, edgeNodeName);
				handleBirth(payload);
			} else if (paramSplitTopic[4].equals("DC")) {
				logger.info("Got official Kura disconnect message: {} :: {}", groupId, edgeNodeName);
				// DC and LWT take the same path: both count a death and mark the node offline.
				handleDeath();
			} else if (paramSplitTopic[4].equals("LWT")) {
				logger.info("Got official Kura lwt message: {} :: {}", groupId, edgeNodeName);
				handleDeath();
			} else if (paramSplitTopic[4].equals("APPS")) {
				// APPS metrics are only logged at debug level, and no tags or counters change.
				Map<String,Object> metrics = payload.metrics();
				if (metrics != null && !metrics.isEmpty()) {
					Iterator<Map.Entry<String, Object>> it = metrics.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Object> entry = it.next();
						logger.debug(" APPS: {} :: {}", entry.getKey(), entry.getValue());
					}
				}
			}
		} else {
			//Device Data
			groupId = paramSplitTopic[0];
			// Any other topic is read as device data, including a five-segment topic without
			// "MQTT". Segments 0, 1 and 3 give group, node and device, and segment 2 is ignored; a
			// split of fewer than four segments throws ArrayIndexOutOfBoundsException to the
			// caller.
			edgeNodeName = paramSplitTopic[1];
			deviceName = paramSplitTopic[3];
			handleDeviceData(payload);
		}
	}
	
	/**
	 * Registers the edge node under the key "group/node" on first birth. On a later birth it
	 * reuses the stored node and repoints it at the server and client that delivered this birth,
	 * so commands go back the same way.
	 */
	private void handleBirth(KuraPayload paramPayload) {
		logger.debug("Processing BIRTH message from {}", edgeNodeName);
		
		//Check if this is edge node has registered before
		String kuraKey = StringUtils.join(new String[]{groupId, "/", edgeNodeName});
		KuraEdgeNode kuraEdgeNode = edgeNodesAccessor.getEdgeNode(kuraKey);
		if (kuraEdgeNode != null) {
			//Reborn from the ashes
			kuraEdgeNode.setMqttServerName(mqttServerName);
			kuraEdgeNode.setAssociatedHostAppMqttClientId(mqttClientId);
		} else {
			kuraEdgeNode = new KuraEdgeNode(edgeNodeName, groupId, mqttServerName, mqttClientId, this, managedTagProvider, managedTagProviderName);
			edgeNodesAccessor.addEdgeNode(kuraKey, kuraEdgeNode);
		}
		// Counts the topic's character length plus payload bytes; for example, a 20-character
		// topic with a 100-byte payload adds 120.
		kuraEdgeNode.incTotalBytesRecvd(topic.length() + rawPayloadLength);
		
		if (paramPayload != null) {
			KuraPosition position = paramPayload.getPosition();
			if (position != null) {
				// Position values go to node-level tags with Good quality. Each of these calls
				// passes false as the last argument, unlike the latency update, which passes true.
				kuraEdgeNode.updateTag("Position/Altitude", position.getAltitude(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Heading", position.getHeading(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Latitude", position.getLatitude(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Longitude", position.getLongitude(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Precision", position.getPrecision(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Satellites", position.getSatellites(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Speed", position.getSpeed(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Status", position.getStatus(), QualityCode.Good, false);
				kuraEdgeNode.updateTag("Position/Timestamp", position.getTimestamp(), QualityCode.Good, false);
			}
			if (paramPayload.metrics() != null) {
				// Passing true means each supported metric in a birth also gets a write handler
				// that sends commands back to this node.
				handleBirthMetrics(kuraEdgeNode, paramPayload, true);
			}
		}
		kuraEdgeNode.incBirthMessageCount();

		//Bring the gateway online
		kuraEdgeNode.setOnline(true);
		edgeNodesAccessor.addEdgeNode(kuraKey, kuraEdgeNode);
		
	}
	
	/**
	 * Creates one tag per birth metric under "Properties/", choosing the Ignition data type from
	 * the Java class of the value, and can register a write handler per tag. Latency is measured
	 * first, from the payload timestamp.
	 */
	private void handleBirthMetrics(KuraEdgeNode paramEdgeNode, KuraPayload paramPayload, boolean paramSetupCommandListeners) {
		performLatencyCheck(paramEdgeNode, paramPayload);
		Iterator<Map.Entry<String, Object>> it = paramPayload.metrics().entrySet().iterator();
		// Declared outside the loop, but every branch that reaches initTag assigns it first, so
		// each tag gets the type of its own value.
		DataType ignitionDataType = null;
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			
			//Add the tag value
			Object value = entry.getValue();
					
			//Add the tag
			String key = "Properties/" + entry.getKey();
			if (value instanceof Byte) {
				ignitionDataType = DataType.Int1;
			} else if (value instanceof Short) {
				ignitionDataType = DataType.Int2;
			} else if (value instanceof Integer) {
				ignitionDataType = DataType.Int4;
			} else if (value instanceof Long) {
				ignitionDataType = DataType.Int8;
			} else if (value instanceof Float) {
				ignitionDataType = DataType.Float4;
			} else if (value instanceof Double) {
				ignitionDataType = DataType.Float8;
			} else if (value instanceof Boolean) {
				ignitionDataType = DataType.Boolean;
			} else if (value instanceof String) {
				ignitionDataType = DataType.String;
			} else if (value instanceof Date) {
				// Date and Dataset metrics are skipped after the warning, so no tag or write
				// handler is created for them.
				logger.warn("Dates not supported yet");
				ignitionDataType = DataType.DateTime;
				continue;
			} else if (value instanceof Dataset) {
				logger.warn("DataSets not supported yet");
				ignitionDataType = DataType.DataSet;
				continue;
			} else if (value instanceof String) {
				ignitionDataType = DataType.Text;
			} else {
				// A null metric value is logged and skipped like an unknown type.
				logger.info("Unknown type: {}", value == null ? null : value.getClass());
				continue;
			}
			// Tag name example: metric "speed" becomes "Properties/speed", and the same key is
			// used for the handler and the outgoing command metric.
			paramEdgeNode.initTag(key, ignitionDataType, value);
					
			//Setup the command listener for this tag
			if (paramSetupCommandListeners) {
				// The anonymous handler can only use effectively final locals, hence these copies.
				final DataType finalIgnitionDataType = ignitionDataType;
				final String finalGroupId = groupId;
				final String finalEdgeNodeName = edgeNodeName;
				paramEdgeNode.registerWriteHandler(key, new WriteHandler() {
					
					@Override
					public QualityCode write(TagPath target, Object value) {
						try {
						// Unwraps a qualified value to its raw object. A null raw value makes the
						// value.getClass() call throw, and the outer catch turns that into Bad.
						QualifiedValue qv = BasicQualifiedValue.fromObject(value);
						value = qv.getValue();
						logger.debug("Handling write to tag: {}, value: {}, class: {}", target.toStringFull(), value, value.getClass());
						
						// The topic and the key are built from the group and node captured at
						// birth, so they always name the node that registered this handler.
						String cmdTopic = EnginePathGenerator.generateNodeCmdTopic("spAv1.0", finalGroupId, finalEdgeNodeName);
						// This tag path is used only to look up a FormatString when an Int8 write
						// is neither numeric nor in the default date layout.
						String finalTagPath = EnginePathGenerator.generateNodeTagPrefix(finalGroupId, finalEdgeNodeName) + key;
						
						if (finalIgnitionDataType == DataType.Int1) {
							// Integer types parse as double and then narrow. For Int4, "3.7"
							// becomes 3; for Int1, "300" becomes 44 because byteValue keeps the
							// low eight bits. A non-numeric string throws NumberFormatException,
							// and the write returns Bad.
							value = Double.valueOf(Double.parseDouble(value.toString())).byteValue();
						} else if (finalIgnitionDataType == DataType.Int2) {
							value = Double.valueOf(Double.parseDouble(value.toString())).shortValue();
						} else if (finalIgnitionDataType == DataType.Int4) {
							value = Double.valueOf(Double.parseDouble(value.toString())).intValue();
						} else if (finalIgnitionDataType == DataType.Int8) {
							try {
								// Int8 tries three readings in turn: a number, then a date in the
								// default Date.toString layout turned into epoch milliseconds,
								// then the tag's own FormatString. If all three fail, the value
								// stays as the written object and is still sent.
								value = Double.valueOf(Double.parseDouble(value.toString())).longValue();
							} catch (NumberFormatException nfe) {
								try {
									String formatString = "EEE MMM d HH:mm:ss z yyyy";
									logger.debug("DateTime FormatString: {}", formatString);
									SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);
									Date date = simpleDateFormat.parse(value.toString());
									value = date.getTime();
								} catch (ParseException pe) {
									try {
										//Figure out if this should be a time value
										logger.debug("Caught NFE - checking for DateTime format");
										TagPath tagPath = TagPathParser.parseSafe("MQTT Engine", finalTagPath);
										// Reads the tag's configured FormatString from the "MQTT
										// Engine" provider. Any exception in this lookup or parse
										// is logged, and the value is left unconverted.
										TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(EngineSettings.getInstance().getContext(), "MQTT Engine", tagPath);
										if (tagConfiguration == null) {
											logger.warn("Unable to find tag at path {}", tagPath);
										} else {
											String formatString = (String) tagConfiguration.getOrDefault(WellKnownTagProps.FormatString);
											if (formatString != null) {
												logger.debug("DateTime FormatString: {}", formatString);
												SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
												Date date = simpleDateFormat.parse(value.toString());
												value = date.getTime();
											} else {
												logger.debug("DateTime FormatString is null");
											}
										}
									} catch (Exception e) {
										logger.warn("Failed to write to long value", e);
									}
								}
							}
						} else if (finalIgnitionDataType == DataType.Float4) {
							value = Double.valueOf(Double.parseDouble(value.toString())).floatValue();
						} else if (finalIgnitionDataType == DataType.Float8) {
							value = Double.valueOf(Double.parseDouble(value.toString())).doubleValue();
						} else if (finalIgnitionDataType == DataType.Boolean) {
							// Only "1" and "0" are remapped; any other value, such as a Boolean or
							// the string "true", is sent unchanged.
							if (value.toString().equals("1")) {
								value = Boolean.valueOf(true);
							} else if (value.toString().equals("0")) {
								value = Boolean.valueOf(false);
							}
						} else if (finalIgnitionDataType == DataType.String) {
							value = value.toString();
						} else if (finalIgnitionDataType == DataType.DateTime) {
							// DateTime and DataSet values are sent as received after the warning.
							logger.warn("Not supported yet: {}", DataType.DateTime);
						} else if (finalIgnitionDataType == DataType.DataSet) {
							logger.warn("Not supported yet: {}", DataType.DataSet);
						} else if (finalIgnitionDataType == DataType.Text) {
							value = value.toString();
						}
						
						//Generate the command
						KuraPayload cmdPayload = new KuraPayload();
						cmdPayload.setTimestamp(new Date());
						// The command carries exactly one metric, named with the "Properties/" key
						// and stamped with the local time of the write.
						cmdPayload.addMetric(key, value);
						
						//Gateway
						String kuraKey = StringUtils.join(new String[]{finalGroupId, "/", finalEdgeNodeName});
						// The node is looked up at write time rather than captured, so the server
						// and client set by a later birth are used. If the key is no longer
						// registered, the null node throws and the outer catch returns Bad.
						KuraEdgeNode localKuraGateway = edgeNodesAccessor.getEdgeNode(kuraKey);
						
						//Send the command
						MqttServerName mqttServerName = localKuraGateway.getMqttServerName();
						MqttClientId clientId = localKuraGateway.getAssociatedHostAppMqttClientId();
						CloudPayloadEncoder encoder = new CloudPayloadProtoBufEncoderImpl(cmdPayload);
						try {
							// If encoding throws IOException, Bad is returned before anything is
							// counted or queued.
							MqttCmd cmd = new MqttCmd(cmdTopic, mqttServerName, clientId, encoder.getBytes());
							// The transmit counter grows by the topic length plus the encoded byte
							// count before the command is queued.
							localKuraGateway.incTotalBytesXmit(cmdTopic.length() + encoder.getBytes().length);
							logger.debug("Kura Cmd - Topic: {}, Server: {}, ClientId: {}", cmdTopic, mqttServerName, clientId);
							settingsAccessor.addMqttCmd(cmd);
						} catch (IOException e) {
							logger.warn("Failed to send the command", e);
							return QualityCode.Bad;
						}
					
						// Good is returned only after queuing; a caught failure returns Bad.
						return QualityCode.Good;
					} catch (Throwable t) {
						// Catching Throwable means parse errors, missing nodes and encoding
						// failures all end as Bad quality instead of propagating to the tag
						// system.
						logger.error("Failed to handle write to tag: " + target.toStringFull(), t);
						return QualityCode.Bad;
					}
					}
					
				}, false);
			}
		}
	}
	
	/**
	 * Marks a registered node offline and counts the death; its devices are not touched here. A
	 * death for an unknown key is only logged and changes nothing.
	 */
	private void handleDeath() {
		logger.debug("Processing DEATH message from {}", edgeNodeName);
		
		//Check if this is edge node has registered before
		String kuraKey = StringUtils.join(new String[]{groupId, "/", edgeNodeName});
		KuraEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(kuraKey);
		if (edgeNode != null) {
			edgeNode = edgeNodesAccessor.getEdgeNode(kuraKey);
			logger.debug("Processing Director DEATH message for {}", edgeNodeName);
			edgeNode.incDeathMessageCount();
			
			//Bring the gateway offline
			edgeNode.setOnline(false);
			
			edgeNodesAccessor.addEdgeNode(kuraKey, edgeNode);
		} else {
			//Major problem
			logger.warn("Received a DEATH message from {}_{} that was not registered yet", groupId, edgeNodeName);
		}
	}
	
	/**
	 * Writes device metrics into the device's tags only when the node has been born and is still
	 * online. Otherwise the message is logged and dropped without counting bytes or messages.
	 */
	private void handleDeviceData(KuraPayload paramPayload) {
		logger.debug("Handling device data for {} :: {} :: {}", edgeNodeName, deviceName, groupId);
		 
		//Check if this is edge node has registered before
		String kuraKey = StringUtils.join(new String[]{groupId, "/", edgeNodeName});
		KuraEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(kuraKey);
		if ((edgeNode != null) && edgeNode.isOnline()) {
			//Detect latency
			performLatencyCheck(edgeNode, paramPayload);
			
			SparkplugDevice device = edgeNode.getDevice(deviceName);
			
			//If the device hasn't registered yet then build out the data structure
			if (device == null) {
				logger.debug("Adding {} to data structure", deviceName);
				// A device is created on its first data message and marked online at once, since
				// no separate device birth is handled.
				device = new SparkplugDevice(settingsAccessor.getGatewayContext(), deviceName, edgeNode, this, null, this.managedTagProvider, this.managedTagProviderName, EngineSettings.getInstance().isBlockTagPropertyChanges());
				device.setOnline(true);
				
				// Add the device to the edge node
				edgeNode.addDevice(deviceName, device);
			}
			// Counters are updated only after the node check passes, so messages that are dropped
			// never reach the node's statistics.
			edgeNode.incTotalBytesRecvd(topic.length() + rawPayloadLength);
			edgeNode.incNumDataMessages();
			device.incDataMessageCount();
			device.setSizeOfLastDataMessage(rawPayloadLength);
			
			KuraPosition position = paramPayload.getPosition();
			if (position != null) {
				// One timestamp is shared by all position tags of this message.
				Date time = new Date();
				// forceUpdateTagValues takes an explicit type here: satellites and status go as
				// Int4, the timestamp as DateTime, and the rest as Float8.
				device.forceUpdateTagValues("Position/Altitude", position.getAltitude(), DataType.Float8, time);
				device.forceUpdateTagValues("Position/Heading", position.getHeading(), DataType.Float8, time);
				device.forceUpdateTagValues("Position/Latitude", position.getLatitude(), DataType.Float8, time);
				device.forceUpdateTagValues("Position/Longitude", position.getLongitude(), DataType.Float8, time);
				device.forceUpdateTagValues("Position/Precision", position.getPrecision(), DataType.Float8, time);
				device.forceUpdateTagValues("Position/Satellites", position.getSatellites(), DataType.Int4, time);
				device.forceUpdateTagValues("Position/Speed", position.getSpeed(), DataType.Float8, time);
				device.forceUpdateTagValues("Position/Status", position.getStatus(), DataType.Int4, time);
				device.forceUpdateTagValues("Position/Timestamp", position.getTimestamp(), DataType.DateTime, time);
			}
			
			Map<String,Object> metrics = paramPayload.metrics();
			// Each metric is written under its own name with no prefix, unlike birth metrics,
			// which go under "Properties/". Its type comes from the Java class of the value.
			for (String name : metrics.keySet()) {
				Object value = metrics.get(name);
				if (device instanceof SparkplugDevice) {
					// A new Date is taken for each metric, so metrics in one message can carry
					// slightly different times.
					Date time = new Date();
					//Map the Java value type to an Ignition data type
					if (value instanceof Byte) {
						device.forceUpdateTagValues(name, value, DataType.Int1, time);
					} else if (value instanceof Short) {
						device.forceUpdateTagValues(name, value, DataType.Int2, time);
					} else if (value instanceof Integer) {
						device.forceUpdateTagValues(name, value, DataType.Int4, time);
					} else if (value instanceof Long) {
						device.forceUpdateTagValues(name, value, DataType.Int8, time);
					} else if (value instanceof Float) {
						device.forceUpdateTagValues(name, value, DataType.Float4, time);
					} else if (value instanceof Double) {
						device.forceUpdateTagValues(name, value, DataType.Float8, time);
					} else if (value instanceof Boolean) {
						device.forceUpdateTagValues(name, value, DataType.Boolean, time);
					} else if (value instanceof String) {
						device.forceUpdateTagValues(name, value, DataType.String, time);
					} else if (value instanceof Date) {
						device.forceUpdateTagValues(name, value, DataType.DateTime, time);
					} else if (value instanceof Dataset) {
						device.forceUpdateTagValues(name, value, DataType.DataSet, time);
					} else if (value instanceof String) {
						device.forceUpdateTagValues(name, value, DataType.Text, time);
					} else if (value == null) {
						// A null metric value is still written, as a String tag holding null.
						device.forceUpdateTagValues(name, null, DataType.String, time);
					} else {
						// Values of any other class are logged and skipped without creating a tag.
						logger.info("Unknown metric type: {}", value.getClass());
					}
				} else {
					logger.error("Invalid device type");
					continue;
				}
			}
		} else {
			//Major problem
			logger.error("Received device data message on topic {} for an edge node that didn't send a birth", topic);
		}
	}
	
	/**
	 * Latency is the local clock minus the payload timestamp, in milliseconds: for example, 1000
	 * minus 750 gives 250. Clock skew between the hosts can make it negative, and nothing is
	 * updated when the payload or its timestamp is null.
	 */
	private void performLatencyCheck(KuraEdgeNode paramEdgeNode, KuraPayload paramPayload) {
		if ((paramPayload != null) && (paramPayload.getTimestamp() != null)) {
			long latency = System.currentTimeMillis() - paramPayload.getTimestamp().getTime();
			paramEdgeNode.updateTag(EngineTag.DATA_LATENCY, latency, QualityCode.Good, true);
		}
	}

	public String getNamespace() {
		return null;
	}

	@Override
	public WriteHandler getWriteHandler(EngineEdgeNode<?, ?> edgeNode, DataType ignitionDataType, String cmdTopic, String metricName, String stringTagPath) {
		return new WriteHandler() {
			@Override
			public QualityCode write(TagPath target, Object value) {
				try {
					QualifiedValue qv = BasicQualifiedValue.fromObject(value);
					value = qv.getValue();
					logger.debug("Handling write to tag: {}, value: {}, class: {}", target.toStringFull(), value, value.getClass());
					
					if (ignitionDataType == DataType.Int1) {
						value = Double.valueOf(Double.parseDouble(value.toString())).byteValue();
					} else if (ignitionDataType == DataType.Int2) {
						value = Double.valueOf(Double.parseDouble(value.toString())).shortValue();
					} else if (ignitionDataType == DataType.Int4) {
						value = Double.valueOf(Double.parseDouble(value.toString())).intValue();
					} else if (ignitionDataType == DataType.Int8) {
						try {
							value = Double.valueOf(Double.parseDouble(value.toString())).longValue();
						} catch (NumberFormatException nfe) {
							try {
								String formatString = "EEE MMM d HH:mm:ss z yyyy";
								logger.debug("DateTime FormatString: {}", formatString);
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);
								Date date = simpleDateFormat.parse(value.toString());
								value = date.getTime();
							} catch (ParseException pe) {
								try {
									//Figure out if this should be a time value
									logger.debug("Caught NFE - checking for DateTime format");
									// stringTagPath is used only for the FormatString lookup in
									// the last Int8 fallback.
									TagPath path = TagPathParser.parseSafe("MQTT Engine", stringTagPath);
									TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(EngineSettings.getInstance().getContext(), "MQTT Engine", path);
									if (tagConfiguration == null) {
										logger.warn("Unable to find tag at path {}", path);
									} else {
										String formatString = (String) tagConfiguration.getOrDefault(WellKnownTagProps.FormatString);
										if (formatString != null) {
											logger.debug("DateTime FormatString: {}", formatString);
											SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
											Date date = simpleDateFormat.parse(value.toString());
											value = date.getTime();
										} else {
											logger.debug("DateTime FormatString is null");
										}
									}
								} catch (Exception e) {
									logger.warn("Failed to write to long value", e);
								}
							}
						}
					} else if (ignitionDataType == DataType.Float4) {
						value = Double.valueOf(Double.parseDouble(value.toString())).floatValue();
					} else if (ignitionDataType == DataType.Float8) {
						value = Double.valueOf(Double.parseDouble(value.toString())).doubleValue();
					} else if (ignitionDataType == DataType.Boolean) {
						if (value.toString().equals("1")) {
							value = Boolean.valueOf(true);
						} else if (value.toString().equals("0")) {
							value = Boolean.valueOf(false);
						}
					} else if (ignitionDataType == DataType.String) {
						value = value.toString();
					} else if (ignitionDataType == DataType.DateTime) {
						logger.warn("Not supported yet: {}", DataType.DateTime);
					} else if (ignitionDataType == DataType.DataSet) {
						logger.warn("Not supported yet: {}", DataType.DataSet);
					} else if (ignitionDataType == DataType.Text) {
						value = value.toString();
					}
					
					//Generate the command
					KuraPayload cmdPayload = new KuraPayload();
					cmdPayload.setTimestamp(new Date());
					// The metric name is used as the caller gave it, with no "Properties/" prefix
					// added.
					cmdPayload.addMetric(metricName, value);
					
					//Gateway
					KuraEdgeNode localKuraGateway = (KuraEdgeNode) edgeNode;
					
					//Send the command
					MqttServerName mqttServerName = localKuraGateway.getMqttServerName();
					MqttClientId mqttClientId = localKuraGateway.getAssociatedHostAppMqttClientId();
					CloudPayloadEncoder encoder = new CloudPayloadProtoBufEncoderImpl(cmdPayload);
					try {
						MqttCmd cmd = new MqttCmd(cmdTopic, mqttServerName, mqttClientId, encoder.getBytes());
						localKuraGateway.incTotalBytesXmit(cmdTopic.length() + encoder.getBytes().length);
						logger.debug("Kura Cmd - Topic: {}, Server: {}", cmdTopic, mqttServerName);
						settingsAccessor.addMqttCmd(cmd);
					} catch (IOException e) {
						logger.warn("Failed to send the command", e);
						return QualityCode.Bad;
					}
				
					return QualityCode.Good;
				} catch (Throwable t) {
					// After logging, control falls through to the Bad return below.
					logger.error("Failed to handle write to tag: " + target.toStringFull(), t);
				}
				
				return QualityCode.Bad;
			}
			
		};
	}
}
