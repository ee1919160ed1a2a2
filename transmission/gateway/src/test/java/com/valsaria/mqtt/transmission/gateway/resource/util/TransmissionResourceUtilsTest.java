/*
 * Exercises three static helpers of TransmissionResourceUtils against real resource handlers
 * placed on the shared TransmissionSettings singleton. The helpers check that group and edge node
 * IDs are unique among Sparkplug transmitters, pick a history flush type from the store and
 * in-order fields, and shift metric conversion order indexes. Resources are built from field maps
 * through the record helper of the validator tests. Because the settings object is one instance
 * for all tests, each test that installs a handler depends on the after-each hook to take it off
 * again.
 */
package com.valsaria.mqtt.transmission.gateway.resource.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionResourceValidatorsTest;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterMetricConvertResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterResourceHandler;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TransmissionResourceUtilsTest {

    private final TransmissionSettings settings = TransmissionSettings.getInstance();

    /**
     * Removes both handlers from the singleton, so resources stored by one test are not seen by
     * lookups in the next.
     */
    @AfterEach
    void clearSettings() {
        settings.setTransmitterResourceHandler(null);
        settings.setMetricConvertResourceHandler(null);
    }

    /**
     * Builds the record from named field values, so each test sets only the fields it cares about.
     */
    private static TransmitterResource transmitter(Map<String, Object> fields) throws Exception {
        return TransmissionResourceValidatorsTest.record(TransmitterResource.class, fields);
    }

    /**
     * Shorthand for a transmitter on tag provider "default" with the given group and edge node
     * IDs.
     */
    private static TransmitterResource transmitter(String groupId, String edgeNodeId) throws Exception {
        return transmitter(Map.of("tagProvider", "default", "groupId", groupId, "edgeNodeId", edgeNodeId));
    }

    @Test
    void edgeNodeDescriptorMustBeUniqueAmongSparkplugTransmitters() throws Exception {
        // The handler is registered on the settings before validating, because the static
        // validator takes no handler and can only find T1 that way.
        TransmitterResourceHandler handler = new TransmitterResourceHandler(null, TransmitterResource.META, settings);
        settings.setTransmitterResourceHandler(handler);
        // Stored disabled, so no running Transmitter is started for it
        handler.create("T1", transmitter("G", "E1"), null, builder -> builder.putAttribute("enabled", false)).get();

        // T2 reusing G/E1, already held by T1, gives a non-empty result, which is the validation
        // error.
        assertTrue(TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor("T2", transmitter("G", "E1"), TransmitterType.SPARKPLUG_B).isPresent());
        // The stored copy of the same resource, another edge node, and a resource without IDs pass
        assertTrue(TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor("T1", transmitter("G", "E1"), TransmitterType.SPARKPLUG_B).isEmpty());
        assertTrue(TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor("T2", transmitter("G", "E2"), TransmitterType.SPARKPLUG_B).isEmpty());
        assertTrue(TransmissionResourceUtils.validateUniqueEdgeNodeDescriptor("T2", transmitter(Map.of("tagProvider", "default")), TransmitterType.SPARKPLUG_B).isEmpty());

        // The handler refuses to create the duplicate
        assertThrows(PushException.class, () -> handler.create("T2", transmitter("G", "E1"), null, builder -> builder.putAttribute("enabled", false)));
        // Only T1 is stored, so the refused push left no partial resource behind.
        assertEquals(List.of("T1"), handler.getResources().stream().map(DecodedResource::name).toList());
    }

    @Test
    void historyFlushTypeFollowsStoreAndInOrderSetting() throws Exception {
        // Without a history store the result is NONE whatever inOrderHistory says, and a blank
        // store name counts as no store.
        assertEquals(HistoryFlushType.NONE, TransmissionResourceUtils.getHistoryFlushType(transmitter(Map.of("inOrderHistory", true))));
        assertEquals(HistoryFlushType.NONE, TransmissionResourceUtils.getHistoryFlushType(transmitter(Map.of("historyStore", "", "inOrderHistory", true))));
        // Once a store is named, inOrderHistory true picks IN_ORDER and leaving it out falls back
        // to ASYNC.
        assertEquals(HistoryFlushType.IN_ORDER, TransmissionResourceUtils.getHistoryFlushType(transmitter(Map.of("historyStore", "H", "inOrderHistory", true))));
        assertEquals(HistoryFlushType.ASYNC, TransmissionResourceUtils.getHistoryFlushType(transmitter(Map.of("historyStore", "H"))));
    }

    @Test
    void metricConvertIndexShiftCascadesUntilAGap() throws Exception {
        TransmitterMetricConvertResourceHandler handler = new TransmitterMetricConvertResourceHandler(null, TransmitterMetricConvertResource.META, settings);
        settings.setMetricConvertResourceHandler(handler);
        // T1 holds indexes 1, 2, 3 and 5, with a gap at 4; T2 holds 2, which must not move because
        // shifts stay within one transmitter.
        handler.create("a", new TransmitterMetricConvertResource("T1", 1, "a", "A", false)).get();
        handler.create("b", new TransmitterMetricConvertResource("T1", 2, "b", "B", false)).get();
        handler.create("c", new TransmitterMetricConvertResource("T1", 3, "c", "C", false)).get();
        handler.create("d", new TransmitterMetricConvertResource("T1", 5, "d", "D", false)).get();
        handler.create("x", new TransmitterMetricConvertResource("T2", 2, "x", "X", false)).get();

        // "n" is stored at 2, clashing with b; the shift keeps n at 2, moves b to 3, which pushes
        // c to 4, the free slot, and stops there, so d stays at 5.
        handler.create("n", new TransmitterMetricConvertResource("T1", 2, "n", "N", false)).get();
        TransmissionResourceUtils.shiftMetricConvertIndexOrder("n", "T1", 2);

        // The four-argument toMap needs a merge function in order to accept the TreeMap supplier,
        // which sorts the names for a stable comparison.
        Map<String, Integer> indexes = handler.getResources().stream()
                .collect(Collectors.toMap(DecodedResource::name, res -> res.config().orderIndex(), (i, j) -> i, TreeMap::new));
        assertEquals(Map.of("a", 1, "b", 3, "c", 4, "d", 5, "n", 2, "x", 2), indexes);
        // The Transmitter's conversions are rebuilt with one entry per index, the new one at 2
        Map<Integer, ?> conversions = settings.getTransmitterMetricConversions("T1");
        // Comparing the keys as a list also checks that the conversions iterate in ascending index
        // order.
        assertEquals(List.of(1, 2, 3, 4, 5), List.copyOf(conversions.keySet()));
        assertEquals("n", ((TransmitterMetricConvertResource) conversions.get(2)).source());
    }
}
