/*
 * Integration checks of the whole example over live localhost sockets. A single Example is started
 * on a class-wide temporary folder before all tests and stopped after them. The tests run in
 * @Order sequence because later ones rely on what earlier ones leave behind, such as the cached
 * engine tag path and the broker restarts caused by the user and port changes. Checks either go
 * through Example.run exactly as typed at the console or call script functions on the gateway's
 * script managers. MQTT traffic is observed through Paho clients logged in as admin and decoded
 * with the Sparkplug decoder, and because modules reconnect asynchronously, results are polled
 * with awaitTrue or retry loops rather than asserted once.
 */
package com.valsaria.mqtt.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinScriptManager;

/**
 * Starts the three gateway hooks in the stand-in gateway once, as the example does, and checks the
 * program's jobs through it, each added job in its own method. Adding a user restarts the broker, so
 * the checks after the broker's wait for the clients to connect again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExampleTest {

    /**
     * Static, so one folder lives for the whole class, as the shared Example needs.
     */
    @TempDir
    static File dataFolder;

    static Example example;

    /** The engine's full path of the transmitted Example Tag, once found. */
    static String engineExampleTag;

    /**
     * Runs once; every test shares the modules started here.
     */
    @BeforeAll
    static void start() throws Exception {
        example = new Example(dataFolder);
        example.start();
    }

    @AfterAll
    static void stop() {
        // example is null only when its construction threw.
        if (example != null) {
            example.stop();
        }
    }

    @Test
    @Order(1)
    void transmittedQuickstartTagAppearsUnderEngineEdgeNodes() throws Exception {
        // engineExampleTag waits for the path to appear; the tag's first value must be the integer
        // 1.
        assertEquals(1, engine().readAsync(List.of(TagPathParser.parse(engineExampleTag())), SecurityContext.systemContext())
                .get().get(0).getValue());
    }

    @Test
    @Order(2)
    void engineTagWriteGoesBackAsCommandOnceAllowed() throws Exception {
        String engineTag = engineExampleTag();
        // run parses 0 to a Long and the JSON object to a map before calling updateConfig; its
        // null result prints "done".
        assertEquals("done", example.run("call system.valsaria.engine.updateConfig General 0 MergeOverwrite {\"BlockDeviceCommands\": false}"));
        // The flag is read back to confirm it was saved.
        List<Map<String, Object>> general = call(example.gateway.getScriptManager(), "system.valsaria.engine.readConfig", "General");
        assertEquals(false, general.get(0).get("BlockDeviceCommands"));
        // The settings change reconnects the engine's MQTT client, and a command written meanwhile is
        // not sent: the write is repeated until the source tag has the value.
        awaitTrue(() -> "Good".equals(example.run("write " + engineTag + " 42"))
                && example.run("read [default]MQTT Tags/PLC 1/Example Tag").startsWith("42 "), "the source tag in [default] written");
        // The engine tag changes only after the source's new value has been published and
        // received.
        awaitTrue(() -> example.run("read " + engineTag).startsWith("42 "), "the engine tag updated from the published value");
    }

    @Test
    @Order(3)
    void scriptFunctionsOfBothScopes() throws Exception {
        StandinScriptManager gatewayScripts = example.gateway.getScriptManager();
        StandinScriptManager clientScripts = example.gateway.getClientScriptManager();

        // Rows come back as one map per record.
        List<Map<String, Object>> servers = call(gatewayScripts, "system.valsaria.engine.readConfig", "Servers");
        assertEquals(1, servers.size());
        assertEquals("tcp://localhost:1883", servers.get(0).get("Url"));
        assertEquals("******", servers.get(0).get("Password"));
        // The client-scope function must return the same rows as the gateway scope.
        assertEquals(servers, call(clientScripts, "system.valsaria.engine.readConfig", "Servers"));

        List<Map<String, Object>> users = call(gatewayScripts, "system.valsaria.distributor.readConfig", "Users");
        // Id comes back as a Long and ACLs as one string.
        assertEquals(List.of(Map.of("Id", 1L, "Username", "admin", "Password", "******", "ACLs", "RW #")), users);
        assertEquals(users, call(clientScripts, "system.valsaria.distributor.readConfig", "Users"));

        List<String> transmitters = call(gatewayScripts, "system.valsaria.transmission.getConfigNames", "transmitter");
        assertEquals(List.of("Example Transmitter"), transmitters);
        assertEquals(transmitters, call(clientScripts, "system.valsaria.transmission.getConfigNames", "transmitter"));
        Map<String, Object> transmitter = call(gatewayScripts, "system.valsaria.transmission.readConfig", "transmitter", "Example Transmitter");
        assertEquals("My MQTT Group", transmitter.get("groupId"));
        assertEquals("MQTT Tags", transmitter.get("tagPath"));
        // The engine's path includes the edge node id configured on the transmitter.
        assertTrue(engineExampleTag().contains("/" + transmitter.get("edgeNodeId") + "/"), "the edge node the engine shows");
    }

    @Test
    @Order(4)
    void brokerChecksPasswordsAndAcceptsCreatedUsers() throws Exception {
        // The broker sends the refusal and closes at once, so the client reports either.
        Set<Integer> refused = Set.of((int) MqttException.REASON_CODE_FAILED_AUTHENTICATION, (int) MqttException.REASON_CODE_CONNECTION_LOST);
        // connect returns the refusal's reason code instead of throwing.
        assertTrue(refused.contains(connect("admin", "wrong")), "a wrong password refused");
        assertTrue(refused.contains(connect("tester", "secret")), "an unknown user refused");
        // 0 means the connection was accepted.
        assertEquals(0, connect("admin", "changeme"));

        // connect retries while the broker restarts after this call, then logs in as the new user.
        example.run("call system.valsaria.distributor.createConfig Users {\"Username\": \"tester\", \"Password\": \"secret\", \"ACLs\": \"RW #\"}");
        assertEquals(0, connect("tester", "secret"));
    }

    @Test
    @Order(5)
    void configNamesIncludeDisabledOnesOnlyWhenAsked() throws Exception {
        StandinScriptManager scripts = example.gateway.getScriptManager();
        // A second server is created and disabled, listed with and without disabled names, then
        // deleted so the server list is as it was.
        call(scripts, "system.valsaria.transmission.createConfig", "server", "S2", Map.of("url", "tcp://localhost:1885", "serverSet", "Default"));
        call(scripts, "system.valsaria.transmission.setConfigEnabled", "server", "S2", false);
        // The boolean argument says whether disabled names are included.
        assertEquals(List.of("Chariot SCADA", "S2"), call(scripts, "system.valsaria.transmission.getConfigNames", "server", true));
        assertEquals(List.of("Chariot SCADA"), call(scripts, "system.valsaria.transmission.getConfigNames", "server", false));
        call(scripts, "system.valsaria.transmission.deleteConfig", "server", "S2");
    }

    @Test
    @Order(6)
    void eventStreamHandlersPublishEventsHandedToThem() throws Exception {
        String edgeNode = edgeNodeId();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Waits out any broker restart first, since adminClient tries only once.
        assertEquals(0, connect("admin", "changeme"));
        MqttClient client = adminClient();
        try {
            // Plain MQTT events arrive as the topic plus the raw payload text.
            client.subscribe("events/test", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));
            // Sparkplug events arrive as the device's DDATA; only metrics named EventPayload are
            // kept.
            client.subscribe("spBv1.0/My MQTT Group/DDATA/" + edgeNode + "/PLC 1", (topic, message) -> {
                for (Metric metric : new SparkplugBPayloadDecoder().buildFromByteArray(message.getPayload(), null).getMetrics()) {
                    if ("EventPayload".equals(metric.getName())) {
                        received.add(topic + " " + metric.getValue());
                    }
                }
            });
            // The JSON string one is published as its bare text and the object in compact form,
            // matching how run builds each event.
            assertPublished(received, "event MQTT {\"serverName\": \"Chariot SCADA\", \"topic\": \"events/test\"} [\"one\", {\"n\": 2}]",
                    "events/test one", "events/test {\"n\":2}");
            assertPublished(received, "event Sparkplug {\"groupId\": \"My MQTT Group\", \"edgeNodeId\": \"" + edgeNode
                    + "\", \"deviceId\": \"PLC 1\"} [\"three\"]", "spBv1.0/My MQTT Group/DDATA/" + edgeNode + "/PLC 1 three");
            // run lets the handler's exception through, and its message names the server that was
            // not found.
            assertTrue(assertThrows(Exception.class, () -> example.run("event MQTT {\"serverName\": \"Nowhere\", \"topic\": \"events/test\"} [\"four\"]"))
                    .getMessage().contains("Server Set not found for the 'Nowhere' server"), "a server in no server set refused");
        } finally {
            client.disconnect();
            client.close();
        }
    }

    @Test
    @Order(7)
    void transmissionDataRouteAnswersOverHttp() throws Exception {
        // The transmission module's data route, served by the web server that Example.start brings
        // up.
        URI uri = URI.create("http://localhost:" + example.gateway.getWebServer().getPort() + "/data/mqtt-transmission/serverconnections/status");
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("application/json;charset=UTF-8", response.headers().firstValue("Content-Type").orElse(null));
        // The body is one JSON object with a single server name key and an "N of M" count text.
        assertTrue(response.body().matches("\\{\"Chariot SCADA\":\"\\d+ of \\d+\"}"), response.body());
    }

    @Test
    @Order(8)
    void engineCustomNamespaceConvertWithOrderIndexRenamesJsonTags() throws Exception {
        StandinScriptManager scripts = example.gateway.getScriptManager();
        // A namespace with JSON payloads subscribed to plant/#, with its tags under the Custom
        // root folder. The quoted section name passes as one argument.
        example.run("call system.valsaria.engine.createConfig \"Cust Namespace\" {\"Name\": \"Plant\", \"Subscription\": \"plant/#\", \"RootFolder\": \"Custom\", \"JsonPayload\": true}");
        List<Map<String, Object>> namespaces = call(scripts, "system.valsaria.engine.readConfig", "Cust Namespace");
        // The convert record is tied to the namespace by the id just read back, with order index
        // 0, turning "-" into "_".
        example.run("call system.valsaria.engine.createConfig \"Cust Namespace Convert\" {\"CustomNamespaceId\": " + namespaces.get(0).get("Id")
                + ", \"OrderIndex\": 0, \"Source\": \"-\", \"Replacement\": \"_\"}");
        // The new namespace restarts the engine's client: the message is published again until it is taken in.
        TagPath renamed = TagPathParser.parse("[MQTT Engine]Custom/plant/line_1/temp_c");
        MqttClient client = adminClient();
        try {
            awaitTrue(() -> {
                // Published at QoS 0 and not retained; publishing inside the poll resends until
                // the engine has taken the value in.
                client.publish("plant/line-1", "{\"temp-c\": 21}".getBytes(), 0, false);
                // String.valueOf also copes with a null value before the tag exists.
                return "21".equals(String.valueOf(engine().readAsync(List.of(renamed), SecurityContext.systemContext()).get().get(0).getValue()));
            }, "the JSON value under its converted path");
        } finally {
            client.disconnect();
            client.close();
        }
    }

    @Test
    @Order(9)
    void engineServerDisabledAndEnabledByScript() throws Exception {
        String online = "read [MQTT Engine]Engine Info/MQTT Clients/Chariot SCADA/Online";
        String engineTag = engineExampleTag();
        // Disabling the engine's server must take its client offline and make the edge node's tag
        // stale.
        assertEquals("done", example.run("call system.valsaria.engine.updateConfig Servers 1 MergeOverwrite {\"Enabled\": false}"));
        awaitTrue(() -> example.run(online).startsWith("false ") && example.run("read " + engineTag).contains("Bad_Stale"), "the client stopped, the edge node stale");
        assertEquals("done", example.run("call system.valsaria.engine.updateConfig Servers 1 MergeOverwrite {\"Enabled\": true}"));
        awaitTrue(() -> example.run(online).startsWith("true "), "the client back");
        // Data from the edge node the engine holds offline makes it ask for a new birth.
        example.run("write [default]MQTT Tags/PLC 1/Example Tag 7");
        // Expects 7 with Good quality, the prefix that describe writes.
        awaitTrue(() -> example.run("read " + engineTag).startsWith("7  [Good"), "the edge node back");
    }

    @Test
    @Order(10)
    void unsTransmitterCreatedWithDataQosPublishesUnsTopics() throws Exception {
        // A uns-transmitter named U1 over the same tag folder, with data QoS 1.
        example.run("call system.valsaria.transmission.createConfig uns-transmitter U1 {\"tagProvider\": \"default\", \"tagPath\": \"MQTT Tags\", \"serverSet\": \"Default\", \"dataQos\": 1}");
        MqttClient client = adminClient();
        BlockingQueue<Integer> qos = new LinkedBlockingQueue<>();
        // A subscription at QoS 1 lets messages arrive at QoS 1; one published at QoS 0 would
        // arrive as 0.
        client.subscribe("unsAv1.0/PLC 1/Example Tag", 1, (topic, message) -> qos.add(message.getQos()));
        try {
            // poll returns null after 30 s, which fails the equality.
            assertEquals(1, qos.poll(30, TimeUnit.SECONDS));
        } finally {
            client.disconnect();
            client.close();
        }
    }

    @Test
    @Order(11)
    void distributorPortSetByScriptMovesTheBroker() throws Exception {
        // Moves the broker to port 1884; the test ends by moving it back.
        example.run("call system.valsaria.distributor.updateConfig General 0 MergeOverwrite {\"Port\": 1884}");
        List<Map<String, Object>> general = call(example.gateway.getScriptManager(), "system.valsaria.distributor.readConfig", "General");
        // The saved port reads back as an Integer even though run passed a Long.
        assertEquals(1884, general.get(0).get("Port"));
        assertEquals(0, connect(1884, "admin", "changeme"));
        // a value of the wrong type saves nothing, and the script caller is told
        assertThrows(ClassCastException.class, () -> example.run("call system.valsaria.distributor.updateConfig General 0 MergeOverwrite {\"Port\": \"1883\"}"));
        // Back to 1883, where adminClient and the default connect expect the broker for later
        // tests.
        example.run("call system.valsaria.distributor.updateConfig General 0 MergeOverwrite {\"Port\": 1883}");
        assertEquals(0, connect("admin", "changeme"));
        awaitTrue(() -> example.run("read [MQTT Engine]Engine Info/MQTT Clients/Chariot SCADA/Online").startsWith("true "), "the engine back on 1883");
    }

    /** A Paho client logged in to the distributor's broker on 1883 as admin. */
    private static MqttClient adminClient() throws MqttException {
        // A random client id per client stops two clients from taking over each other's session.
        // It connects once, without retrying.
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("admin");
        options.setPassword("changeme".toCharArray());
        MqttClient client = new MqttClient("tcp://localhost:1883", "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect(options);
        return client;
    }

    @Test
    @Order(12)
    void enableTagTrackingIsBooleanAndMakesTagsPerSecondCount() throws Exception {
        // Status tags of this edge node under the example transmitter.
        String info = "[MQTT Transmission]Transmission Info/Transmitters/Example Transmitter/Edge Nodes/My MQTT Group/" + edgeNodeId() + "/";
        assertTrue(example.run("read " + info + "Enable Tag Tracking").startsWith("false "), "Enable Tag Tracking reads false");
        // run parses the text true into a boolean.
        assertEquals("Good", example.run("write " + info + "Enable Tag Tracking true"));
        // A one-element array lets the lambda raise the value, so each try writes a new value and
        // publishes a change.
        int[] value = {100};
        // The transmitter may still be reconnecting after the broker's restart.
        awaitTrue(() -> "Good".equals(example.run("write [default]MQTT Tags/PLC 1/Example Tag " + value[0]++))
                && !example.run("read " + info + "Tags Per Second").startsWith("0 "), "Tags Per Second counting the published changes", 120);
    }

    @Test
    @Order(13)
    void updatedRecordGeneratorPublishesOneRecordPerTrigger() throws Exception {
        String edgeNode = edgeNodeId();
        List<String> topics = new CopyOnWriteArrayList<>();
        // Covers every message type of this edge node and its devices.
        MqttClient client = subscribe("spBv1.0/My MQTT Group/+/" + edgeNode + "/#", (topic, payload) -> topics.add(topic));
        try {
            // Records are sent only while the transmitter is connected, which may still be reconnecting after the broker's restart.
            int[] value = {200};
            awaitTrue(() -> "Good".equals(example.run("write [default]MQTT Tags/PLC 1/Example Tag " + value[0]++))
                    && topics.stream().anyMatch(topic -> topic.contains("/DDATA/")), "the transmitter publishing", 120);
            // A record generator over the PLC 1 folder with type Batch; its record type is then
            // changed through updateConfig.
            example.run("call system.valsaria.transmission.createConfig record R1 {\"tagProvider\": \"default\", \"tagFolderPath\": \"MQTT Tags/PLC 1\", "
                    + "\"recordType\": \"Batch\", \"groupId\": \"My MQTT Group\", \"edgeNodeId\": \"" + edgeNode + "\"}");
            example.run("call system.valsaria.transmission.updateConfig record R1 MergeOverwrite {\"recordType\": \"Batch 2\"}");
            // The write to the Publish tag is the trigger.
            assertEquals("Good", example.run("write [default]MQTT Tags/PLC 1/Publish true"));
            awaitTrue(() -> topics.stream().anyMatch(topic -> topic.contains("/NRECORD/")), "an NRECORD");
            // Waits so that any extra record has time to arrive; exactly one NRECORD must have
            // been seen.
            Thread.sleep(3000);
            assertEquals(1, topics.stream().filter(topic -> topic.contains("/NRECORD/")).count(), "NRECORDs published");
        } finally {
            client.disconnect();
            client.close();
        }
    }

    @Test
    @Order(14)
    void alarmEventsArePublishedAndCurrentAlarmsReconciledOnRebirth() throws Exception {
        String tag = "[default]MQTT Tags/PLC 1/Example Tag";
        String edgeNode = edgeNodeId();
        List<Metric> metrics = new CopyOnWriteArrayList<>();
        // Collects every metric of every message on the edge node's topics.
        MqttClient client = subscribe("spBv1.0/My MQTT Group/+/" + edgeNode + "/#", (topic, payload) -> metrics.addAll(payload.getMetrics()));
        try {
            // The quoted name keeps "Example Transmitter" as a single argument.
            example.run("call system.valsaria.transmission.updateConfig transmitter \"Example Transmitter\" MergeOverwrite {\"alarmEventEnable\": true}");
            // The transmitter restarts with alarm events on and reconciles the (no) current alarms after its births.
            awaitTrue(() -> metrics.stream().anyMatch(m -> "AlarmReconciliation".equals(m.getName())), "the restarted transmitter's births", 120);

            // With no name given, run uses the alarm "Alarm" and returns its new state.
            assertEquals("ActiveUnacked", example.run("alarm raise " + tag));
            // The active event is neither acked nor cleared.
            awaitTrue(() -> alarmEvents(metrics).anyMatch(e -> !e.getBoolean("acked") && !e.getBoolean("cleared")), "the alarm's active event");
            // This id links the later events and the reconciliation row to the same alarm.
            String id = alarmEvents(metrics).findFirst().get().getString("id");
            assertEquals("ActiveAcked", example.run("alarm ack " + tag));
            awaitTrue(() -> alarmEvents(metrics).anyMatch(e -> id.equals(e.getString("id")) && e.getBoolean("acked")), "the alarm's acknowledge event");

            // A rebirth asked for within a few seconds of the last one is ignored: asked again while waiting.
            metrics.clear();
            // An NCMD payload with the metric Node Control/Rebirth set to true.
            byte[] rebirth = new SparkplugBPayloadEncoder().getBytes(new SparkplugBPayload.SparkplugBPayloadBuilder()
                    .addMetric(new Metric.MetricBuilder("Node Control/Rebirth", MetricDataType.Boolean, true).createMetric()).createPayload(), false);
            awaitTrue(() -> {
                // Column 1 of each AlarmReconciliation data set row is compared with the alarm's
                // id.
                if (metrics.stream().filter(m -> "AlarmReconciliation".equals(m.getName()))
                        .flatMap(m -> ((DataSet) m.getValue()).getRows().stream()).anyMatch(row -> id.equals(row.getValues().get(1).getValue()))) {
                    return true;
                }
                // Sent again each poll second until the row is seen.
                client.publish("spBv1.0/My MQTT Group/NCMD/" + edgeNode, rebirth, 0, false);
                return false;
            }, "the current alarm in the reconciliation after a rebirth");

            // Clearing after the acknowledge gives ClearAcked.
            assertEquals("ClearAcked", example.run("alarm clear " + tag));
            awaitTrue(() -> alarmEvents(metrics).anyMatch(e -> id.equals(e.getString("id")) && e.getBoolean("cleared")), "the alarm's clear event");
        } finally {
            client.disconnect();
            client.close();
        }
    }

    /** The Example Transmitter's edge node id (with the suffix of this start). */
    private static String edgeNodeId() throws Exception {
        // Read again on each use rather than hard-coded, since the id carries a suffix.
        Map<String, Object> transmitter = call(example.gateway.getScriptManager(), "system.valsaria.transmission.readConfig", "transmitter", "Example Transmitter");
        return (String) transmitter.get("edgeNodeId");
    }

    /** The events of the alarm event metrics among the metrics (content type "Alarm", the event as JSON). */
    private static Stream<JSONObject> alarmEvents(List<Metric> metrics) {
        // Metrics without metadata are skipped; the value of an Alarm metric is taken as a JSON
        // string.
        return metrics.stream().filter(m -> m.getMetaData() != null && "Alarm".equals(m.getMetaData().getContentType()))
                .map(m -> new JSONObject((String) m.getValue()));
    }

    /** Subscribes a Paho client to the broker and hands it each message, decoded as a Sparkplug payload. */
    private static MqttClient subscribe(String topicFilter, BiConsumer<String, SparkplugBPayload> consumer) throws Exception {
        MqttClient client = adminClient();
        // Every message on the filter is decoded as a Sparkplug payload before it is handed on.
        client.subscribe(topicFilter, (topic, message) -> consumer.accept(topic, new SparkplugBPayloadDecoder().buildFromByteArray(message.getPayload(), null)));
        return client;
    }

    private static TagProvider engine() {
        return example.gateway.getTagManager().getTagProvider("MQTT Engine");
    }

    /** Waits, at most two minutes, for the transmitted Example Tag under [MQTT Engine]Edge Nodes. */
    private static String engineExampleTag() throws Exception {
        TagPath edgeNodes = TagPathParser.parse("[MQTT Engine]Edge Nodes");
        // Skips the wait once an earlier test has found the tag; otherwise browses recursively
        // once a second.
        for (long end = System.currentTimeMillis() + 120_000; engineExampleTag == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(1000);
            List<TagPath> found = engine().browseAsync(edgeNodes, new BrowseFilter().setRecursive(true), SecurityContext.systemContext())
                    .get().getResults().stream().map(node -> node.getFullPath())
                    .filter(path -> path.toStringPartial().matches("Edge Nodes/My MQTT Group/[^/]+/PLC 1/Example Tag"))
                    .toList();
            // More than one match fails at once, so no test picks one of several edge nodes.
            assertTrue(found.size() <= 1, "one transmitted Example Tag under [MQTT Engine]Edge Nodes");
            // Stays null, and the loop continues, until the tag appears.
            engineExampleTag = found.isEmpty() ? null : found.get(0).toStringFull();
        }
        assertTrue(engineExampleTag != null, "the transmitted Example Tag under [MQTT Engine]Edge Nodes");
        return engineExampleTag;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(StandinScriptManager scripts, String function, Object... args) throws Exception {
        // Cast without a check to the caller's target type; a mismatch throws at the caller's
        // assignment.
        return (T) scripts.call(function, List.of(args));
    }

    /**
     * Runs the event command until the first expected message arrives (the clients may still be
     * reconnecting after the broker restart), at most 90 s, then takes the others in order.
     */
    private static void assertPublished(BlockingQueue<String> received, String command, String... expected) throws Exception {
        String first = null;
        // Reruns the command each round until a message arrives. A failed run adds a 1 s sleep
        // before the 2 s poll, and after 90 s first stays null and the assertion fails.
        for (long end = System.currentTimeMillis() + 90_000; first == null && System.currentTimeMillis() < end; ) {
            try {
                example.run(command);
            } catch (Exception e) {
                Thread.sleep(1000);
            }
            first = received.poll(2, TimeUnit.SECONDS);
        }
        assertEquals(expected[0], first);
        // The remaining messages must follow in order, within 10 s each.
        for (int i = 1; i < expected.length; i++) {
            assertEquals(expected[i], received.poll(10, TimeUnit.SECONDS));
        }
    }

    /**
     * A boolean check that may throw, so conditions can call run.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Checks the condition once a second, at most 30 s, until it holds. */
    private static void awaitTrue(Condition condition, String what) throws Exception {
        awaitTrue(condition, what, 30);
    }

    /** Checks the condition once a second, at most the given seconds, until it holds. */
    private static void awaitTrue(Condition condition, String what, int seconds) throws Exception {
        // The condition is checked before the deadline test, so one that holds on the final check
        // still passes; 30 seconds gives about 30 checks.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.holds(); Thread.sleep(1000)) {
            assertTrue(System.currentTimeMillis() < end, what);
        }
    }

    /**
     * Connects a Paho client to the distributor's broker and disconnects it: 0 when accepted, else
     * the reason code of the refusal. Retries for a while when the broker is not listening, as
     * while it restarts after a user change.
     */
    private static int connect(String username, String password) throws Exception {
        // The broker's default port, 1883.
        return connect(1883, username, password);
    }

    private static int connect(int port, String username, String password) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        // A 5 s connection timeout on each try.
        options.setConnectionTimeout(5);
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(500)) {
            MqttClient client = new MqttClient("tcp://localhost:" + port, "test-" + UUID.randomUUID(), new MemoryPersistence());
            try {
                client.connect(options);
                client.disconnect();
                return 0;
            } catch (MqttException e) {
                // Only the two codes of a connection that could not be made are retried, every 500
                // ms for up to 20 s. Any other code, or the same codes after the deadline, is
                // returned.
                if (e.getReasonCode() != MqttException.REASON_CODE_SERVER_CONNECT_ERROR
                        && e.getReasonCode() != MqttException.REASON_CODE_CLIENT_EXCEPTION || System.currentTimeMillis() > end) {
                    return e.getReasonCode();
                }
            } finally {
                // Closed on every path, whether accepted, refused or retried.
                client.close();
            }
        }
    }
}
