package com.valsaria.common.mqtt.topic;

import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * An MQTT subscription topic (topic filter), where the wildcards + and # are allowed.
 */
public class SubscriptionTopic {

	private final String topic;

	public SubscriptionTopic(String topic) {
		// Nothing is checked here; validate() must be called separately.
		this.topic = topic;
	}

	/**
	 * Checks the topic against the MQTT rules for topic filters.
	 */
	public void validate() throws InvalidTopicException {
		try {
			// True allows the + and # wildcards. A filter like a/#/b is still rejected because #
			// must come last.
			MqttTopic.validate(topic, true);
		} catch (IllegalArgumentException e) {
			throw new InvalidTopicException("Invalid subscription topic: " + topic, e);
		}
	}

	@Override
	public String toString() {
		return topic;
	}
}
