/*
 * Checks the comma-joined MQTT subscriptions each namespace builds from topic token filters, given
 * as maps from the group and edge node filter keys to values; a null or empty filter list gives
 * the namespace's default subscriptions.
 */
package com.valsaria.mqtt.engine.gateway.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Topic token filters turn into the MQTT subscriptions of each default namespace.
 */
class NamespaceTypeTest {

	/**
	 * A null group or edge node leaves its key out, so that token is not filtered.
	 */
	private static Map<String, String> filter(String group, String edgeNode) {
		Map<String, String> map = new HashMap<>();
		if (group != null) {
			map.put("#GROUP_FILTER_TAG#", group);
		}
		if (edgeNode != null) {
			map.put("#EDGE_NODE_FILTER_TAG#", edgeNode);
		}
		return map;
	}

	@Test
	void sparkplugFiltersNarrowTheSubscriptionByGroupAndEdgeNode() {
		assertEquals("spBv1.0/#", NamespaceType.SparkplugB.getSubscriptions(null));
		assertEquals("spBv1.0/#", NamespaceType.SparkplugB.getSubscriptions(List.of()));
		// One subscription per filter, in list order: both tokens give spBv1.0/G1/+/E1/#, a group
		// alone gives spBv1.0/G2/#, and an edge node alone puts + for the group and message type
		// tokens.
		assertEquals("spBv1.0/G1/+/E1/#,spBv1.0/G2/#,spBv1.0/+/+/E3/#",
				NamespaceType.SparkplugB.getSubscriptions(
						List.of(filter("G1", "E1"), filter("G2", null), filter(null, "E3"))));
		assertEquals("spAv1.0/G/#", NamespaceType.SparkplugA.getSubscriptions(List.of(filter("G", null))));
	}

	@Test
	void elecsysFiltersKeepTheStaticTopicsAndFillTheTemplate() {
		assertEquals("tags/#,RBE/#,JPG/#,sys/#,cmd/#", NamespaceType.Elecsys.getSubscriptions(null));
		// " G " is trimmed to G; sys/# and cmd/# stay unfiltered at the front, and the remaining
		// topics fill + where no edge node is given.
		assertEquals("sys/#,cmd/#,tags/G/+/#,RBE/G/+/#,RBE/G/+/+/#,JPG/G/+/#",
				NamespaceType.Elecsys.getSubscriptions(List.of(filter(" G ", null))));
		assertEquals("sys/#,cmd/#,tags/G/E/#,RBE/G/E/#,RBE/G/+/E/#,JPG/G/E/#",
				NamespaceType.Elecsys.getSubscriptions(List.of(filter("G", "E"))));
	}

	@Test
	void namespacesWithoutAFilterTemplateIgnoreFilters() {
		// Xirgo keeps its one default topic whatever the filters say.
		assertEquals("+/LSD/#", NamespaceType.Xirgo.getSubscriptions(List.of(filter("G", "E"))));
	}
}
