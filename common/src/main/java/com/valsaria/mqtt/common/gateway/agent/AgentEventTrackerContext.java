/*
 * Carries one tracked event's identity for AgentEventTrackerManager: the SparkplugDescriptor,
 * metric name and event UUID, which together locate the event entry in the manager's nested maps.
 * These three fields are final. The path, value and timestamp strings are mutable and only feed
 * the log line written when the events are flushed.
 */
package com.valsaria.mqtt.common.gateway.agent;

import java.util.UUID;

import org.eclipse.tahu.message.model.SparkplugDescriptor;

public class AgentEventTrackerContext {
	private final SparkplugDescriptor sparkplugDescriptor;
	private final String metricName;
	private final UUID eventId;
	private String metricPath;
	private String metricValue;
	private String metricTimestamp;
	
	public AgentEventTrackerContext(SparkplugDescriptor sparkplugDescriptor, String metricName, String metricPath, String metricValue, String metricTimestamp, UUID eventId) {
		this.sparkplugDescriptor = sparkplugDescriptor;
		this.metricName = metricName;
		this.metricPath = metricPath;
		this.metricValue = metricValue;
		this.metricTimestamp = metricTimestamp;
		this.eventId = eventId;
	}

	/**
	 * This constructor fills the descriptive fields with placeholder text; a caller can replace it
	 * later through the setters.
	 */
	public AgentEventTrackerContext(SparkplugDescriptor sparkplugDescriptor, String metricName, UUID eventId) {
		this.sparkplugDescriptor = sparkplugDescriptor;
		this.metricName = metricName;
		// The trailing slash matters because logAndClearEvents prints the path directly before the
		// metric name, so a metric named Temp appears as "{metric path unknown}/Temp".
		this.metricPath = "{metric path unknown}/";
		this.metricValue = "{metric value unknown}";
		this.metricTimestamp = "{metric timestamp unknown}"; 
		this.eventId = eventId;
	}

	/**
	 * The returned descriptor is the first-level key the manager uses to find this event.
	 */
	public SparkplugDescriptor getSparkplugId() {
		return sparkplugDescriptor;
	}

	public String getMetricName() {
		return metricName;
	}

	public String getMetricPath() {
		return metricPath;
	}

	public void setMetricPath(String metricPath) {
		this.metricPath = metricPath;
	}

	public String getMetricValue() {
		return metricValue;
	}

	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}

	public String getMetricTimestamp() {
		return metricTimestamp;
	}

	public void setMetricTimestamp(String metricTimestamp) {
		this.metricTimestamp = metricTimestamp;
	}

	public UUID getEventId() {
		return eventId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AgentEventTrackerContext [sparkplugDescriptor=");
		builder.append(sparkplugDescriptor);
		builder.append(", metricName=");
		builder.append(metricName);
		builder.append(", metricPath=");
		builder.append(metricPath);
		builder.append(", metricValue=");
		builder.append(metricValue);
		builder.append(", eventId=");
		builder.append(eventId);
		builder.append("]");
		return builder
				.toString();
	}
	
	
}
