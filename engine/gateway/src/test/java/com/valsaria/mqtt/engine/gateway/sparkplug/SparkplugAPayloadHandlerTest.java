package com.valsaria.mqtt.engine.gateway.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.TestGateway;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.kura.core.cloud.CloudPayloadProtoBufEncoderImpl;
import org.eclipse.kura.message.KuraPayload;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.junit.jupiter.api.Test;

/**
 * Sparkplug A births, Kura payloads on the spAv1.0 namespace, become engine tags.
 */
class SparkplugAPayloadHandlerTest {

	/** The edge nodes the engine knows, by key. */
	static class Nodes implements EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> {
		final Map<String, SparkplugEdgeNode> nodes = new ConcurrentHashMap<>();
		public String getManagedTagProviderName() { return TestGateway.PROVIDER; }
		public Map<String, SparkplugEdgeNode> getEdgeNodes() { return nodes; }
		public SparkplugEdgeNode getEdgeNode(String key) { return nodes.get(key); }
		public void addEdgeNode(String key, SparkplugEdgeNode node) { nodes.put(key, node); }
		public void removeAllEdgeNodes() { nodes.clear(); }
		public void removeEdgeNodesByGroup(String groupId) { }
		public void removeEdgeNode(String key) { nodes.remove(key); }
	}

	@Test
	void aBirthWithAnIntegerBdSeqBringsTheNodeOnline() throws Exception {
		TestGateway gateway = new TestGateway().install();
		EngineSettingsAccessor settings = TestGateway.proxy(EngineSettingsAccessor.class,
				(method, args) -> method.getName().equals("getGatewayContext") ? gateway.context : null);
		KuraPayload payload = new KuraPayload();
		payload.setTimestamp(new Date());
		payload.addMetric("seq", 0);
		payload.addMetric("bdSeq", 0);
		payload.addMetric("Temp", 21.5);

		String topic = "spAv1.0/G/NBIRTH/E";
		new SparkplugAPayloadHandler(settings, new Nodes(), true, gateway, TestGateway.PROVIDER, null, false)
				.handlePayload(topic, topic.split("/"), new MqttMessage(new CloudPayloadProtoBufEncoderImpl(payload).getBytes()),
						new MqttServerName("Server"), new MqttClientId("engine", false));
		assertEquals(21.5, gateway.values.get("Edge Nodes/G/E/Temp"));
		assertEquals(true, gateway.values.get("Edge Nodes/G/E/Node Info/Online"));
	}
}
