/*
 * Tests CommandWorker by running it on the calling thread against a RecordingClient that stores
 * each topic and payload instead of sending it. Payloads are encoded with the Tahu Sparkplug B
 * encoder and decoded back to metric names, showing which metrics survived filtering or renaming.
 * The run helper passes blockNode, blockDevice, blockAll and blockRebirth in that order, together
 * with optional namespace conversions. The conversion test writes into the StringConversionCache
 * singleton, so those entries stay visible to later code in the same JVM.
 */
package com.valsaria.mqtt.engine.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.common.util.StringConversionCache;
import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.junit.jupiter.api.Test;

/**
 * A queued command is published, blocked, stripped to its rebirth or renamed back to the edge
 * node's own names according to the engine's settings.
 */
class CommandWorkerTest {

	/** A client that keeps what it is asked to publish instead of sending it. */
	static class RecordingClient extends CirrusClient {
		/**
		 * Both lists grow in publish order, so index 0 holds the first published command.
		 */
		final List<String> topics = new ArrayList<>();
		final List<byte[]> payloads = new ArrayList<>();
		/**
		 * Starts connected; a test sets it false to check that nothing is sent while offline.
		 */
		boolean connected = true;

		RecordingClient() throws Exception {
			// The server name "Server" matches the record name that EngineServersSettingsTest
			// looks up by this client's server name.
			super(new MqttClientId("engine-test", false), new MqttServerName("Server"),
					new MqttServerUrl("tcp://localhost:1883"), null, null, true, 30, null, null, null, null,
					null, null, false, null);
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) {
			// Records the call instead of publishing and returns no delivery token, so these tests
			// rely on CommandWorker not using the returned token.
			topics.add(topic);
			payloads.add(payload);
			return null;
		}
	}

	/**
	 * A Boolean value yields a Boolean metric and any other value an Int32 one; a non-null
	 * propertyName adds one Boolean property set to true, used for the filePublishingAck case.
	 */
	private static Metric metric(String name, Object value, String propertyName) throws Exception {
		Metric.MetricBuilder builder = new Metric.MetricBuilder(name,
				value instanceof Boolean ? MetricDataType.Boolean : MetricDataType.Int32, value);
		if (propertyName != null) {
			builder.properties(new PropertySet.PropertySetBuilder()
					.addProperty(propertyName, new PropertyValue(PropertyDataType.Boolean, true)).createPropertySet());
		}
		return builder.createMetric();
	}

	/**
	 * Metrics are added in argument order and names decodes them in the same order, which the list
	 * equality checks depend on.
	 */
	private static byte[] payload(Metric... metrics) throws Exception {
		SparkplugBPayload.SparkplugBPayloadBuilder builder = new SparkplugBPayload.SparkplugBPayloadBuilder()
				.setTimestamp(new Date());
		for (Metric metric : metrics) {
			builder.addMetric(metric);
		}
		return new SparkplugBPayloadEncoder().getBytes(builder.createPayload(), false);
	}

	private static List<String> names(byte[] payload) throws Exception {
		return new SparkplugBPayloadDecoder().buildFromByteArray(payload, null).getMetrics().stream()
				.map(Metric::getName).collect(Collectors.toList());
	}

	/**
	 * Calls run directly rather than starting a thread, so the client holds every publish once
	 * this returns; the edge node accessor is null here.
	 */
	private static RecordingClient run(boolean blockNode, boolean blockDevice, boolean blockAll, boolean blockRebirth,
			String topic, byte[] payload, Map<Integer, NamespaceConvertRecord> conversions) throws Exception {
		RecordingClient client = new RecordingClient();
		MqttCmd cmd = new MqttCmd(topic, client.getMqttServerName(), client.getClientId(), payload);
		new CommandWorker(blockNode, blockDevice, blockAll, blockRebirth, client, cmd, null, conversions).run();
		return client;
	}

	@Test
	void unblockedCommandsArePublishedUnchangedAndBlockAllStopsEverything() throws Exception {
		byte[] payload = payload(metric("Setpoint", 5, null));
		RecordingClient client = run(false, false, false, false, "spBv1.0/G/DCMD/E/D", payload, null);
		assertEquals(List.of("spBv1.0/G/DCMD/E/D"), client.topics);
		assertArrayEquals(payload, client.payloads.get(0));

		// With blockAll set, even an unblocked device command is dropped.
		assertTrue(run(false, false, true, false, "spBv1.0/G/DCMD/E/D", payload, null).topics.isEmpty());

		RecordingClient offline = new RecordingClient();
		offline.connected = false;
		// No block flags are set, yet a disconnected client receives nothing.
		new CommandWorker(false, false, false, false, offline,
				new MqttCmd("spBv1.0/G/NCMD/E", null, null, payload), null, null).run();
		assertTrue(offline.topics.isEmpty());
	}

	@Test
	void blockedNodeCommandsPassOnlyTheRebirthOrAFilePublishingAck() throws Exception {
		// A command mixing an ordinary metric with the rebirth request; with node commands blocked
		// only the rebirth metric is republished.
		byte[] rebirth = payload(metric("Setpoint", 5, null), metric("Node Control/Rebirth", true, null));
		RecordingClient client = run(true, false, false, false, "spBv1.0/G/NCMD/E", rebirth, null);
		assertEquals(List.of("spBv1.0/G/NCMD/E"), client.topics);
		assertEquals(List.of("Node Control/Rebirth"), names(client.payloads.get(0)));

		// Setting blockRebirth as well drops the rebirth, leaving nothing to send.
		assertTrue(run(true, false, false, true, "spBv1.0/G/NCMD/E", rebirth, null).topics.isEmpty());
		assertTrue(run(true, false, false, false, "spBv1.0/G/NCMD/E", payload(metric("Setpoint", 5, null)), null)
				.topics.isEmpty());

		// The filePublishingAck property lets this one metric through a node block and a device
		// block alike.
		byte[] ack = payload(metric("File", 1, "filePublishingAck"));
		assertEquals(1, run(true, false, false, false, "spBv1.0/G/NCMD/E", ack, null).topics.size());
		assertEquals(1, run(false, true, false, false, "spBv1.0/G/DCMD/E/D", ack, null).topics.size());
		assertTrue(run(false, true, false, false, "spBv1.0/G/DCMD/E/D", payload(metric("Setpoint", 5, null)), null)
				.topics.isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void blockedNodeCommandWithAnAliasOfAnUnknownEdgeNodeStillPassesTheRebirth() throws Exception {
		// A metric carrying only alias 3 and no name.
		Metric aliased = new Metric.MetricBuilder(3L, MetricDataType.Int32, 5).createMetric();
		byte[] rebirth = payload(aliased, metric("Node Control/Rebirth", true, null));
		// The proxy answers getEdgeNodes with an empty map and every other method with null, so
		// alias 3 cannot be resolved to any edge node.
		EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> nodes = TestGateway.proxy(EdgeNodeAccessor.class,
				(method, args) -> method.getName().equals("getEdgeNodes") ? Map.of() : null);
		RecordingClient client = new RecordingClient();
		new CommandWorker(true, false, false, false, client,
				new MqttCmd("spBv1.0/G/NCMD/E", null, null, rebirth), nodes, null).run();
		assertEquals(List.of("spBv1.0/G/NCMD/E"), client.topics);
		// Only checks that the rebirth is present, leaving open what happens to the unresolved
		// aliased metric.
		assertTrue(names(client.payloads.get(0)).contains("Node Control/Rebirth"));
	}

	@Test
	void convertedNamesAreMappedBackToTheEdgeNodesOwnNames() throws Exception {
		EdgeNodeDescriptor converted = new EdgeNodeDescriptor("Cmd_Group", "Cmd_Node");
		// Maps the underscored descriptor back to "Cmd Group"/"Cmd Node" and its metric
		// Motor_Speed back to Motor Speed.
		StringConversionCache.getInstance().setEdgeNodeId(converted, new EdgeNodeDescriptor("Cmd Group", "Cmd Node"));
		StringConversionCache.getInstance().addMetric(converted, "Motor_Speed", "Motor Speed");
		// A plain, non-regex rule turning spaces into underscores, stored under key 1.
		DefaultNamespaceConvertRecord record = new DefaultNamespaceConvertRecord();
		record.setSource(" ");
		record.setReplacement("_");
		record.setRegex(false);
		Map<Integer, NamespaceConvertRecord> conversions = Map.of(1, record);

		RecordingClient client = run(false, false, false, false, "spBv1.0/Cmd_Group/NCMD/Cmd_Node",
				payload(metric("Motor_Speed", 7, null), metric("Other_Name", 1, null)), conversions);
		// Group and node go back to their original names in the topic; Motor_Speed becomes Motor
		// Speed, while Other_Name has no cache entry and is sent unchanged.
		assertEquals(List.of("spBv1.0/Cmd Group/NCMD/Cmd Node"), client.topics);
		assertEquals(List.of("Motor Speed", "Other_Name"), names(client.payloads.get(0)));

		// A device the cache does not know keeps its topic
		client = run(false, false, false, false, "spBv1.0/Cmd_Group/DCMD/Cmd_Node/Unknown_Dev",
				payload(metric("Motor_Speed", 7, null)), conversions);
		// The whole topic is kept as sent, including the group and node names that were restored
		// in the NCMD case above.
		assertEquals(List.of("spBv1.0/Cmd_Group/DCMD/Cmd_Node/Unknown_Dev"), client.topics);
	}
}
