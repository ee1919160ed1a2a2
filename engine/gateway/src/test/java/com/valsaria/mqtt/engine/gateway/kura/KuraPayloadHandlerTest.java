/*
 * Three tests of the Kura handler: two run on the in-memory TestGateway, reading tag values and
 * write handlers straight from its maps, and one runs on a StandinGateway with a real
 * EdgeNodeManager, reading tags through the gateway's tag manager. Messages are KuraPayloads
 * encoded with the Kura protobuf encoder. Commands the handler queues are captured by a settings
 * proxy instead of being published, so a write's outcome is checked by decoding the captured
 * command.
 */
package com.valsaria.mqtt.engine.gateway.kura;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.EdgeNodeManager;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.valsaria.mqtt.engine.gateway.TestGateway;
import com.valsaria.mqtt.engine.gateway.bed.BedEdgeNode;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.kura.core.cloud.CloudPayloadProtoBufDecoderImpl;
import org.eclipse.kura.core.cloud.CloudPayloadProtoBufEncoderImpl;
import org.eclipse.kura.message.KuraPayload;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * Kura births and device data become engine tags, and writes to a Kura property tag go out as
 * Kura commands.
 */
class KuraPayloadHandlerTest {

	/** Engine settings on the gateway's context that keep the commands the handler queues. */
	private static EngineSettingsAccessor settings(TestGateway gateway, List<MqttCmd> commands) {
		// addMqttCmd is recorded and then falls through to answer null like every call other than
		// getGatewayContext.
		return TestGateway.proxy(EngineSettingsAccessor.class, (method, args) -> {
			if (method.getName().equals("addMqttCmd")) {
				commands.add((MqttCmd) args[0]);
			}
			return method.getName().equals("getGatewayContext") ? gateway.context : null;
		});
	}

	/**
	 * Map.of gives no iteration order, so metrics are added in an unspecified order and no test
	 * relies on it.
	 */
	private static MqttMessage message(Map<String, Object> metrics) throws Exception {
		KuraPayload payload = new KuraPayload();
		payload.setTimestamp(new Date());
		metrics.forEach(payload::addMetric);
		return new MqttMessage(new CloudPayloadProtoBufEncoderImpl(payload).getBytes());
	}

	@Test
	void birthDataAndWritesOfAKuraGateway() throws Exception {
		TestGateway gateway = new TestGateway().install();
		List<MqttCmd> commands = new ArrayList<>();
		EngineSettingsAccessor settings = settings(gateway, commands);
		TestGateway.Nodes<KuraEdgeNode> nodes = new TestGateway.Nodes<>();
		KuraPayloadHandler handler = new KuraPayloadHandler(settings, nodes, gateway, TestGateway.PROVIDER);
		MqttServerName server = new MqttServerName("Server");
		MqttClientId clientId = new MqttClientId("engine", false);

		// Tags of this birth go under Edge Nodes/acct/gw1, the account and gateway tokens of the
		// topic.
		String birth = "$EDC/acct/gw1/MQTT/BIRTH";
		handler.handlePayload(birth, birth.split("/"), message(Map.of("Interval", 10)), server, clientId);
		// A first birth sets Online true, Birth Count 1 and Message Schema "Kura v1.0".
		assertEquals(true, gateway.values.get("Edge Nodes/acct/gw1/Node Info/Online"));
		assertEquals(1L, ((Number) gateway.values.get("Edge Nodes/acct/gw1/Node Info/Birth Count")).longValue());
		assertEquals("Kura v1.0", gateway.values.get("Edge Nodes/acct/gw1/Node Info/Message Schema"));

		// The app token does not appear in the tag path: metrics land under Edge
		// Nodes/acct/gw1/dev1.
		String data = "acct/gw1/app/dev1";
		handler.handlePayload(data, data.split("/"), message(Map.of("Temp", 21.5, "Count", 3, "On", true)), server, clientId);
		assertEquals(21.5, gateway.values.get("Edge Nodes/acct/gw1/dev1/Temp"));
		// The int metric 3 is stored as an Integer, not widened to a Long or Double.
		assertEquals(3, gateway.values.get("Edge Nodes/acct/gw1/dev1/Count"));
		assertEquals(true, gateway.values.get("Edge Nodes/acct/gw1/dev1/On"));

		// A write to a property of the birth goes out as a Kura command, converted to the metric's type
		String property = "Edge Nodes/acct/gw1/Properties/Interval";
		// The birth metric Interval is an Integer, so the written string "3.9" is sent as 3.
		gateway.writeHandlers.get(property).write(TagPathParser.parseSafe(TestGateway.PROVIDER, property), "3.9");
		assertEquals(1, commands.size());
		MqttCmd cmd = commands.get(0);
		// Commands go out on the spAv1.0 namespace as NCMD for group acct and node gw1, with the
		// metric named by its tag path below the node, "Properties/Interval".
		assertEquals("spAv1.0/acct/NCMD/gw1", cmd.getTopic());
		// The command reuses the server name and client id the birth arrived with.
		assertEquals(server, cmd.getMqttServerName());
		assertEquals(clientId, cmd.getMqttClientId());
		KuraPayload sent = new CloudPayloadProtoBufDecoderImpl(cmd.getPayload()).buildFromByteArray();
		assertEquals(Map.of("Properties/Interval", 3), sent.metrics());

		// After a disconnect the node is offline and its device data is no longer taken
		String disconnect = "$EDC/acct/gw1/MQTT/DC";
		handler.handlePayload(disconnect, disconnect.split("/"), message(Map.of()), server, clientId);
		assertEquals(false, gateway.values.get("Edge Nodes/acct/gw1/Node Info/Online"));
		handler.handlePayload(data, data.split("/"), message(Map.of("Temp", 30.0)), server, clientId);
		// Temp is still 21.5, so the 30.0 sent after the disconnect was dropped.
		assertEquals(21.5, gateway.values.get("Edge Nodes/acct/gw1/dev1/Temp"));
	}

	@Test
	void aWriteThatCannotBeSentIsBad() throws Exception {
		TestGateway gateway = new TestGateway().install();
		List<MqttCmd> commands = new ArrayList<>();
		EngineSettingsAccessor settings = settings(gateway, commands);
		KuraPayloadHandler handler = new KuraPayloadHandler(settings, new TestGateway.Nodes<KuraEdgeNode>(), gateway, TestGateway.PROVIDER);
		String birth = "$EDC/acct/gw1/MQTT/BIRTH";
		handler.handlePayload(birth, birth.split("/"), message(Map.of("Interval", 10)), new MqttServerName("Server"),
				new MqttClientId("engine", false));

		String property = "Edge Nodes/acct/gw1/Properties/Interval";
		// "ten" cannot become the Integer metric type, so the write returns Bad and no command is
		// queued.
		assertEquals(QualityCode.Bad, gateway.writeHandlers.get(property).write(TagPathParser.parseSafe(TestGateway.PROVIDER, property), "ten"));
		assertEquals(0, commands.size());
	}

	@Test
	void aKuraBirthAndItsDataBecomeTagsOfTheStandinGateway(@TempDir File dataFolder) throws Exception {
		StandinGateway gateway = new StandinGateway(dataFolder);
		ManagedTagProviderConfiguration config = new ManagedTagProviderConfiguration();
		config.setName(TestGateway.PROVIDER);
		ManagedTagProvider provider = gateway.getTagManager().getOrCreateManagedProvider(config);
		EngineSettings.initContext(gateway);
		EngineSettings.initTagProvider(provider, TestGateway.PROVIDER);
		// The Sparkplug and BED accessors are handed to init, and the Kura accessor is taken from
		// the same manager below.
		EdgeNodeManager edgeNodeManager = new EdgeNodeManager(TestGateway.PROVIDER);
		edgeNodeManager.init(gateway, edgeNodeManager.getEdgeNodeAccessor(SparkplugEdgeNode.class),
				edgeNodeManager.getEdgeNodeAccessor(BedEdgeNode.class), false);
		EngineSettingsAccessor settings = TestGateway.proxy(EngineSettingsAccessor.class,
				(method, args) -> method.getName().equals("getGatewayContext") ? gateway : null);

		// A new handler handles each message, so whatever the data message needs from the birth
		// has to come through the shared edge node accessor or the provider.
		for (String topic : List.of("$EDC/acct/gw1/MQTT/BIRTH", "acct/gw1/BLE_APP_V1/dev1")) {
			new KuraPayloadHandler(settings, edgeNodeManager.getEdgeNodeAccessor(KuraEdgeNode.class), provider, TestGateway.PROVIDER)
					.handlePayload(topic, topic.split("/"), message(topic.startsWith("$") ? Map.of("Interval", 10) : Map.of("Temp", 21.5)),
							new MqttServerName("Server"), new MqttClientId("engine", false));
		}
		List<TagPath> paths = List.of(TagPathParser.parseSafe(TestGateway.PROVIDER, "Edge Nodes/acct/gw1/Properties/Interval"),
				TagPathParser.parseSafe(TestGateway.PROVIDER, "Edge Nodes/acct/gw1/dev1/Temp"),
				TagPathParser.parseSafe(TestGateway.PROVIDER, "Temp"));
		List<QualifiedValue> values = gateway.getTagManager().getTagProvider(TestGateway.PROVIDER).readAsync(paths, null).join();
		assertEquals(10, values.get(0).getValue());
		assertEquals(21.5, values.get(1).getValue());
		// Temp at the provider's root is Bad_NotFound, so the device metric exists only under its
		// node path.
		assertEquals(QualityCode.Bad_NotFound, values.get(2).getQuality(), "no device metric at the provider's root");
	}
}
