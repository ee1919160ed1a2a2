package com.valsaria.common.mqtt.topic;

/**
 * Thrown when a string is not a valid MQTT topic.
 */
public class InvalidTopicException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch an invalid topic or declare it.
	 */
	public InvalidTopicException(String message, Throwable cause) {
		super(message, cause);
	}
}
