package com.valsaria.common.mqtt.util;

import org.eclipse.paho.client.mqttv3.MqttTopic;

import com.valsaria.common.mqtt.topic.InvalidTopicException;
import com.valsaria.common.mqtt.topic.SubscriptionTopic;

/**
 * MQTT topic checks and matching.
 */
public class TopicUtils {

	/**
	 * Whether the topic is a valid subscription topic (wildcards allowed).
	 */
	public static boolean isSubscriptionTopicValid(String topic) {
		try {
			// Any validation failure becomes false; the reason is dropped.
			new SubscriptionTopic(topic).validate();
			return true;
		} catch (InvalidTopicException e) {
			return false;
		}
	}

	/**
	 * Whether the topic a message was published on matches the subscription topic filter.
	 */
	public static boolean matchTopic(String topic, String filter) {
		try {
			// Paho takes the filter first, the reverse of this method's parameter order. For
			// example, a/+ matches a/b but not a/b/c. An invalid filter counts as no match.
			return MqttTopic.isMatched(filter, topic);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
