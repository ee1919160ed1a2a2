/*
 * Drives a Sparkplug B edge node through two births and a death on a StandinGateway whose "MQTT
 * Engine" provider is registered as the engine's, then reads the Node Info tags through the
 * gateway's tag manager. Each message is encoded with the Tahu encoder and handled by a new
 * handler, so births and deaths are counted only through the shared EdgeNodeManager and the
 * provider, not through any handler's fields.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.EdgeNodeManager;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.TestGateway;
import com.valsaria.mqtt.engine.gateway.bed.BedEdgeNode;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * An edge node's births and death, handled as the engine's callback hands them on, show in its
 * Node Info tags of the stand-in gateway's "MQTT Engine" provider.
 */
class SparkplugBPayloadHandlerTest {

	/**
	 * Folder of the Node Info tags of edge node E in group G.
	 */
	private static final String INFO = "Edge Nodes/G/E/Node Info/";

	@TempDir
	File dataFolder;

	private StandinGateway gateway;
	private ManagedTagProvider provider;
	/**
	 * One manager for the whole test, so each new handler sees the edge nodes earlier messages
	 * registered.
	 */
	private final EdgeNodeManager edgeNodeManager = new EdgeNodeManager(TestGateway.PROVIDER);

	/** Handles the message with a new handler, as the engine's callback does for each message. */
	private void handle(String type, Long seq, Metric... metrics) throws Exception {
		// A death passes a null seq, which leaves the seq out of the payload.
		SparkplugBPayload payload = new SparkplugBPayload(new Date(), List.of(metrics), seq, null, null);
		EngineSettingsAccessor settings = TestGateway.proxy(EngineSettingsAccessor.class, (method, args) ->
				method.getName().equals("getGatewayContext") ? gateway : method.getReturnType() == boolean.class ? false : null);
		// Only node messages are built: group G, edge node E, and no device token.
		String topic = "spBv1.0/G/" + type + "/E";
		new SparkplugBPayloadHandler(provider, TestGateway.PROVIDER, settings,
				edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class), true, false, false, 0, null)
				.handlePayload(topic, topic.split("/"), new MqttMessage(new SparkplugBPayloadEncoder().getBytes(payload, false)),
						new MqttServerName("Server"), new MqttClientId("engine", false));
	}

	private Object read(String path) {
		// Reads one tag and returns only its value; a tag that is not there reads as whatever
		// value the provider returns with its not-found quality.
		return gateway.getTagManager().getTagProvider(TestGateway.PROVIDER)
				.readAsync(List.of(TagPathParser.parseSafe(TestGateway.PROVIDER, path)), null).join().get(0).getValue();
	}

	@Test
	void aRebirthAndADeathOfAKnownEdgeNodeShowInItsNodeInfo() throws Exception {
		gateway = new StandinGateway(dataFolder);
		ManagedTagProviderConfiguration config = new ManagedTagProviderConfiguration();
		config.setName(TestGateway.PROVIDER);
		provider = gateway.getTagManager().getOrCreateManagedProvider(config);
		EngineSettings.initContext(gateway);
		EngineSettings.initTagProvider(provider, TestGateway.PROVIDER);
		edgeNodeManager.init(gateway, edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
				edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class), false);
		// The same bdSeq 0 is carried by both births and the death, so the death matches the
		// current session.
		Metric bdSeq = new Metric.MetricBuilder("bdSeq", MetricDataType.Int64, 0L).createMetric();

		handle("NBIRTH", 0L, bdSeq, new Metric.MetricBuilder("Temp", MetricDataType.Double, 20.5).createMetric());
		handle("NBIRTH", 0L, bdSeq, new Metric.MetricBuilder("Temp", MetricDataType.Double, 20.5).createMetric());
		assertEquals(true, read(INFO + "Online"));
		// The second birth with the same bdSeq counts as a rebirth: 2 births and the node stays
		// online.
		assertEquals(2L, ((Number) read(INFO + "Birth Count")).longValue());

		handle("NDEATH", null, bdSeq);
		assertEquals(false, read(INFO + "Online"));
		// One death sets Online false and Death Count to 1.
		assertEquals(1L, ((Number) read(INFO + "Death Count")).longValue());
	}
}
