/*
 * Checks the MQTT topic helpers against the wildcard rules: which subscription filters are
 * accepted, and how a concrete topic is matched against a filter one level at a time.
 */
package com.valsaria.common.mqtt.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TopicUtilsTest {

	@Test
	void subscriptionTopicsFollowTheWildcardRules() {
		assertTrue(TopicUtils.isSubscriptionTopicValid("spBv1.0/G/NBIRTH/E"));
		assertTrue(TopicUtils.isSubscriptionTopicValid("spBv1.0/+/DDATA/#"));
		assertTrue(TopicUtils.isSubscriptionTopicValid("#"));
		// The plus and hash wildcards are accepted only when each fills a whole level, and the
		// hash only as the last level.
		assertFalse(TopicUtils.isSubscriptionTopicValid("a/#/b"), "# must be the last level");
		assertFalse(TopicUtils.isSubscriptionTopicValid("a/b#"), "# must fill a whole level");
		assertFalse(TopicUtils.isSubscriptionTopicValid("a/b+/c"), "+ must fill a whole level");
		assertFalse(TopicUtils.isSubscriptionTopicValid(""));
	}

	@Test
	void topicsMatchFiltersLevelByLevel() {
		assertTrue(TopicUtils.matchTopic("spBv1.0/G/DDATA/E/D", "spBv1.0/+/DDATA/#"));
		assertTrue(TopicUtils.matchTopic("a/b", "a/b"));
		assertFalse(TopicUtils.matchTopic("spBv1.0/G/NDATA/E", "spBv1.0/+/DDATA/#"));
		assertFalse(TopicUtils.matchTopic("a/b/c", "a/+"), "+ matches exactly one level");
		// A filter that fails validation is expected to match nothing, even though a/b would
		// otherwise fit its outer levels.
		assertFalse(TopicUtils.matchTopic("a/b", "a/#/b"), "an invalid filter matches nothing");
	}
}
