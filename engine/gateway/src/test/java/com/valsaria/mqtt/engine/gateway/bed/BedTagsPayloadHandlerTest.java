/*
 * Builds a BED tags message by hand and handles it against a StandinGateway whose "MQTT Engine"
 * managed provider is registered as the engine's. The body is one packed register word and a
 * NUL-ended name, gzipped behind a 4-byte header; the test then reads the register tag through the
 * gateway's tag manager and expects Bad_Stale quality.
 */
package com.valsaria.mqtt.engine.gateway.bed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.TestGateway;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * A BED tags message names the registers of a field unit device, which become its register tags.
 */
class BedTagsPayloadHandlerTest {

	@Test
	@SuppressWarnings("unchecked")
	void aCompressedTagsMessageNamesTheRegisters(@TempDir File dataFolder) throws Exception {
		// The gateway keeps its data under the temporary folder, and the finally block shuts it
		// down even when an assertion fails.
		StandinGateway gateway = new StandinGateway(dataFolder);
		try {
			ManagedTagProviderConfiguration config = new ManagedTagProviderConfiguration();
			config.setName(TestGateway.PROVIDER);
			ManagedTagProvider provider = gateway.getTagManager().getOrCreateManagedProvider(config);
			EngineSettings.initContext(gateway);
			EngineSettings.initTagProvider(provider, TestGateway.PROVIDER);
			String level = "Edge Nodes/G/E/FU_1/Level";
			// The tag is given a good value first, so the stale quality read at the end comes from
			// handling the tags message.
			provider.updateValue(level, 5, QualityCode.Good);

			// one UINT32 register at address 40001 named "Level", gzipped after the size header
			byte[] body = ByteBuffer.allocate(10).putInt(1 | 8 << 7 | 40001 << 12).put("Level\0".getBytes()).array();
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			// The header is the uncompressed body length, 10, with the sign bit set, written
			// before the gzip stream starts.
			payload.write(ByteBuffer.allocate(4).putInt(Integer.MIN_VALUE | body.length).array());
			// Closing the GZIPOutputStream writes the gzip trailer; the bytes must not be read
			// before this block ends.
			try (GZIPOutputStream gzip = new GZIPOutputStream(payload)) {
				gzip.write(body);
			}
			EngineSettingsAccessor accessor = TestGateway.proxy(EngineSettingsAccessor.class,
					(method, args) -> method.getName().equals("getGatewayContext") ? gateway : null);
			// Every call on this accessor answers null, so the handler finds no known edge node.
			EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> nodes = TestGateway.proxy(EdgeNodeAccessor.class,
					(method, args) -> null);
			// The topic splits into BED, G, E, FU and 1, and the asserted path puts the device in
			// folder FU_1.
			String topic = "BED/G/E/FU/1";
			new BedTagsPayloadHandler(accessor, nodes, false).handlePayload(topic, topic.split("/"),
					new MqttMessage(payload.toByteArray()), new MqttServerName("Server"), new MqttClientId("engine", false));

			// the named register is set up, stale until its data arrives
			assertEquals(QualityCode.Bad_Stale, gateway.getTagManager().getTagProvider(TestGateway.PROVIDER)
					.readAsync(List.of(TagPathParser.parseSafe(TestGateway.PROVIDER, level)), null).join().get(0).getQuality());
		} finally {
			gateway.shutdown();
		}
	}
}
