/*
 * Tests how UnsTransmissionClient turns a Sparkplug payload into JSON publications, one topic per
 * metric. The byte-level performPublish is overridden to record "topic qos retained" and parse
 * each payload, so the overload that takes a Topic and a payload can be called directly and its
 * output checked. A birth yields a properties message and a value message for each metric, while
 * data yields value messages only. Topics are the metric name, with or without the unsAv1.0
 * prefix.
 */
package com.valsaria.mqtt.transmission.gateway.uns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TestAgents;
import com.valsaria.mqtt.transmission.gateway.uns.model.UnsPublishContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UnsTransmissionClientTest {

    private static final EdgeNodeDescriptor EDGE_NODE = new EdgeNodeDescriptor("G", "E");

    /** Each publication as "topic qos retained", with the JSON payloads kept by topic. */
    private final List<String> published = new ArrayList<>();
    /**
     * A later publish to the same topic replaces the earlier payload; each test publishes each
     * topic once.
     */
    private final Map<String, JsonNode> payloads = new HashMap<>();

    @BeforeEach
    void installAgents() {
        TestAgents.install();
    }

    @AfterEach
    void uninstallAgents() {
        TestAgents.uninstall();
    }

    /** A client with props published at QoS 1 retained and data at QoS 0 not retained. */
    private UnsTransmissionClient client(boolean useTopicPrefixToken) {
        // An anonymous subclass overrides the byte-level publish, so nothing reaches a broker; the
        // accessor gets a fresh queue that no test reads, with bdSeq 0.
        return new UnsTransmissionClient("T", "Set", EDGE_NODE, false, false, null, null, true, HistoryFlushType.NONE, 5000L, true, false,
                TestAgents.accessor(new LinkedBlockingQueue<>(), 0L), -1, ActionTrigger.RECORD_CREATED,
                new UnsPublishContext(1, true, 0, false), useTopicPrefixToken) {
            @Override
            public void performPublish(String topic, byte[] payload, int qos, boolean retained) throws Exception {
                published.add(topic + " " + qos + " " + retained);
                // Parsing here makes the test fail on any payload that is not valid JSON.
                payloads.put(topic, new ObjectMapper().readTree(payload));
            }
        };
    }

    private static Metric metric(String name, MetricDataType type, Object value, PropertySet properties) throws Exception {
        // The fixed 1000 ms timestamp lets a test check that the metric's own time, not the
        // payload's, goes into the JSON.
        return new Metric.MetricBuilder(name, type, value).timestamp(new Date(1000L)).properties(properties).createMetric();
    }

    @Test
    void birthPublishesPropertiesThenValueOnTopicsNamedAfterTheMetrics() throws Exception {
        PropertySet properties = new PropertySet();
        // 500 is the value expected to move from the properties onto qualityCode.
        properties.put("Quality", new PropertyValue(PropertyDataType.Int32, 500));
        properties.put("engUnit", new PropertyValue(PropertyDataType.String, "C"));
        SparkplugBPayload birth = new SparkplugBPayload(new Date(), List.of(metric("bdSeq", MetricDataType.Int64, 0L, null),
                metric("Line1/Temp", MetricDataType.Float, 21.5f, properties), metric("Line1/Run", MetricDataType.Boolean, true, new PropertySet())));

        // The QoS 0 and retained false given here are not used for the output; the expected list
        // shows the publish context's levels instead.
        client(true).performPublish(new Topic("spBv1.0", EDGE_NODE, MessageType.NBIRTH), birth, 0, false);

        // bdSeq belongs to the Sparkplug session and is not published
        assertEquals(List.of("unsAv1.0/Line1/Temp.props 1 true", "unsAv1.0/Line1/Temp 0 false",
                "unsAv1.0/Line1/Run.props 1 true", "unsAv1.0/Line1/Run 0 false"), published);
        // The Quality property becomes the value's quality code and leaves the properties; without one the quality is Good (192)
        assertEquals("C", payloads.get("unsAv1.0/Line1/Temp.props").findValue("engUnit").findValue("value").asText());
        assertNull(payloads.get("unsAv1.0/Line1/Temp.props").findValue("Quality"));
        // 21.5 is exact as a float, so the comparison as a double is exact.
        assertEquals(21.5, payloads.get("unsAv1.0/Line1/Temp").get("value").asDouble());
        assertEquals(500, payloads.get("unsAv1.0/Line1/Temp").get("qualityCode").asInt());
        // Run has an empty property set, so its quality falls back to 192.
        assertEquals(192, payloads.get("unsAv1.0/Line1/Run").get("qualityCode").asInt());
    }

    @Test
    void dataPublishesValuesOnlyAndWithoutPrefixTheTopicIsTheMetricName() throws Exception {
        SparkplugBPayload data = new SparkplugBPayload(new Date(), List.of(metric("Line1/Temp", MetricDataType.Float, 22f, null)));
        client(false).performPublish(new Topic("spBv1.0", EDGE_NODE, MessageType.NDATA), data, 0, false);

        // NDATA gives no .props message, and with the prefix off the topic is the bare metric
        // name.
        assertEquals(List.of("Line1/Temp 0 false"), published);
        assertEquals(22.0, payloads.get("Line1/Temp").get("value").asDouble());
        // 1000 is the metric's timestamp from the helper, in milliseconds.
        assertEquals(1000L, payloads.get("Line1/Temp").get("timestamp").asLong());
    }
}
