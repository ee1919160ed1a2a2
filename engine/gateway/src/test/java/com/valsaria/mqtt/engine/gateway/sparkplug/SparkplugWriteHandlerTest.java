/*
 * Sends writes through SparkplugWriteHandler for an edge node E in group G on the in-memory
 * TestGateway and decodes the Sparkplug B command each write produces. The settings proxy records
 * queued commands instead of publishing them, and write() checks that exactly one command was
 * queued on the expected topic and server before returning its first metric. The tests cover a
 * write by name, by alias, a value that cannot be converted, and a member nested inside two
 * templates.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsaria.mqtt.engine.gateway.EngineServersSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.MqttCmd;
import com.valsaria.mqtt.engine.gateway.TestGateway;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A write to an engine tag is sent to the edge node as a Sparkplug B command carrying the metric
 * with the written value in the metric's type.
 */
class SparkplugWriteHandlerTest {

	private final List<MqttCmd> commands = new ArrayList<>();
	private SparkplugBPayloadHandler handler;
	private SparkplugEdgeNode edgeNode;

	@BeforeEach
	void setUp() throws Exception {
		// The engine's server settings, with a general record whose security context is off, go on
		// the EngineSettings singleton before the handler and edge node are built.
		TestGateway gateway = new TestGateway().install();
		EngineServersSettings serversSettings = new EngineServersSettings(null, null, null, null);
		EngineGeneralRecord general = new EngineGeneralRecord();
		general.setIncludeSecurityContext(false);
		serversSettings.initializeEngineGeneralRecord(general);
		EngineSettings.getInstance().setEngineServersSettings(serversSettings);
		EngineSettingsAccessor settings = TestGateway.proxy(EngineSettingsAccessor.class, (method, args) -> {
			if (method.getName().equals("addMqttCmd")) {
				commands.add((MqttCmd) args[0]);
			}
			return method.getName().equals("getGatewayContext") ? gateway.context : null;
		});
		// The edge node accessor is null; the edge node is built directly below instead of being
		// looked up.
		handler = new SparkplugBPayloadHandler(gateway, TestGateway.PROVIDER, settings, null, false, false, false, 0, null);
		// The command's server name is checked against this node's, "Server".
		edgeNode = new SparkplugEdgeNode(gateway.context, "E", "G", new MqttServerName("Server"),
				new MqttClientId("engine", false), "", handler, null, gateway, TestGateway.PROVIDER, false);
	}

	/** Writes the value and returns the one metric of the command sent on the topic. */
	private Metric write(SparkplugWriteHandler writeHandler, String tagPath, Object value, String topic) throws Exception {
		// The write's returned quality is not checked here; the Bad case has its own test.
		writeHandler.write(TagPathParser.parseSafe(TestGateway.PROVIDER, tagPath), value);
		assertEquals(1, commands.size());
		// Removing the command empties the list, so the next write in the same test again expects
		// exactly one.
		MqttCmd cmd = commands.remove(0);
		assertEquals(topic, cmd.getTopic());
		assertEquals(edgeNode.getMqttServerName(), cmd.getMqttServerName());
		// The payload is decoded and only its first metric returned.
		return new SparkplugBPayloadDecoder().buildFromByteArray(cmd.getPayload(), null).getMetrics().get(0);
	}

	@Test
	void aWriteIsSentAsACommandByNameOrByAlias() throws Exception {
		// An Int4 tag is sent as an Int32 metric, and the written string "42" arrives as 42.
		SparkplugWriteHandler byName = new SparkplugWriteHandler(edgeNode, DataType.Int4, "spBv1.0/G/DCMD/E/D",
				"Setpoint", null, "Edge Nodes/G/E/D/Setpoint", handler);
		Metric metric = write(byName, "Edge Nodes/G/E/D/Setpoint", "42", "spBv1.0/G/DCMD/E/D");
		assertEquals("Setpoint", metric.getName());
		assertEquals(MetricDataType.Int32, metric.getDataType());
		assertEquals(42, metric.getValue());

		// With alias 7 the metric is sent by alias with no name, and the written 1 becomes the
		// Boolean true.
		SparkplugWriteHandler byAlias = new SparkplugWriteHandler(edgeNode, DataType.Boolean, "spBv1.0/G/NCMD/E",
				"Pump/Run", 7L, "Edge Nodes/G/E/Pump/Run", handler);
		metric = write(byAlias, "Edge Nodes/G/E/Pump/Run", 1, "spBv1.0/G/NCMD/E");
		assertNull(metric.getName());
		assertEquals(7L, metric.getAlias());
		assertEquals(true, metric.getValue());
	}

	@Test
	void aWriteThatCannotBecomeTheMetricValueIsBad() {
		SparkplugWriteHandler writeHandler = new SparkplugWriteHandler(edgeNode, DataType.Int4, "spBv1.0/G/DCMD/E/D",
				"Setpoint", null, "Edge Nodes/G/E/D/Setpoint", handler);
		// "forty-two" cannot become an Int32, so the write returns Bad and queues nothing.
		assertEquals(QualityCode.Bad, writeHandler.write(TagPathParser.parseSafe(TestGateway.PROVIDER, "Edge Nodes/G/E/D/Setpoint"), "forty-two"));
		assertEquals(0, commands.size());
	}

	@Test
	void aTemplateMemberIsSentInsideItsTemplates() throws Exception {
		SparkplugWriteHandler member = new SparkplugWriteHandler(edgeNode, DataType.Float8, "spBv1.0/G/NCMD/E",
				"Motor/Drive/Speed", null, "Edge Nodes/G/E/Motor/Drive/Speed", handler);
		member.setTemplate(true);
		// Each pair is a template's path below the node and its template ref, outermost first.
		member.setTemplateList(List.of(Pair.of("Motor", "MotorType"), Pair.of("Motor/Drive", "DriveType")));

		// The command nests the value in both templates: Motor of type MotorType holds Drive of
		// type DriveType, which holds Speed with 12.5; each level is named by its last path
		// segment.
		Metric metric = write(member, "Edge Nodes/G/E/Motor/Drive/Speed", 12.5, "spBv1.0/G/NCMD/E");
		assertEquals("Motor", metric.getName());
		Template motor = (Template) metric.getValue();
		assertEquals("MotorType", motor.getTemplateRef());
		Metric drive = motor.getMetrics().get(0);
		assertEquals("Drive", drive.getName());
		assertEquals("DriveType", ((Template) drive.getValue()).getTemplateRef());
		Metric speed = ((Template) drive.getValue()).getMetrics().get(0);
		assertEquals("Speed", speed.getName());
		assertEquals(12.5, speed.getValue());
	}
}
