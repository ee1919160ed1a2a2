/*
 * Encodes a Sparkplug A node birth as a KuraPayload whose seq and bdSeq are int metrics, handles
 * it on the in-memory TestGateway, and checks the data metric and the Online flag in the gateway's
 * value map.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.TestGateway;

import java.util.Date;
import java.util.Map;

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

	@Test
	void aBirthWithAnIntegerBdSeqBringsTheNodeOnline() throws Exception {
		TestGateway gateway = new TestGateway().install();
		EngineSettingsAccessor settings = TestGateway.proxy(EngineSettingsAccessor.class,
				(method, args) -> method.getName().equals("getGatewayContext") ? gateway.context : null);
		KuraPayload payload = new KuraPayload();
		payload.setTimestamp(new Date());
		payload.addMetric("seq", 0);
		// bdSeq is added as an Integer rather than a Long, the case the test name refers to.
		payload.addMetric("bdSeq", 0);
		payload.addMetric("Temp", 21.5);

		String topic = "spAv1.0/G/NBIRTH/E";
		new SparkplugAPayloadHandler(settings, new TestGateway.Nodes<SparkplugEdgeNode>(), true, gateway, TestGateway.PROVIDER, null, false)
				.handlePayload(topic, topic.split("/"), new MqttMessage(new CloudPayloadProtoBufEncoderImpl(payload).getBytes()),
						new MqttServerName("Server"), new MqttClientId("engine", false));
		// A node birth's metrics go straight under Edge Nodes/G/E, with no device folder.
		assertEquals(21.5, gateway.values.get("Edge Nodes/G/E/Temp"));
		assertEquals(true, gateway.values.get("Edge Nodes/G/E/Node Info/Online"));
	}
}
