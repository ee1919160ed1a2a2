/*
 * Edits a Sparkplug handler's group, edge node and device identifiers as plain text fields.
 * initialize copies the values of a config parsed from JSON into the fields, and getConfig builds
 * a new config from the current field text and serializes it back. The two form a round trip with
 * no validation in between.
 */
package com.valsaria.mqtt.transmission.eventstream.handler.designer;

import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamSparkplugHandlerConfig;
import com.inductiveautomation.eventstream.designer.api.EventStreamContext;
import com.inductiveautomation.eventstream.designer.api.handler.HandlerEditor;
import com.inductiveautomation.ignition.common.gson.JsonObject;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 *
 * EventStreamHandlerEditor for Sparkplug.
 *
 */
public class EventStreamSparkplugHandlerEditor extends HandlerEditor {
	private static final long serialVersionUID = 1L;
	private final JTextField groupIdField;
	private final JTextField edgeNodeIdField;
	private final JTextField deviceIdField;

	public EventStreamSparkplugHandlerEditor() {
		// Create UI elements
		groupIdField = new JTextField();
		final JLabel groupIdLabel = new JLabel("Group Id");
		groupIdLabel.setLabelFor(groupIdField);

		edgeNodeIdField = new JTextField();
		final JLabel edgeNodeIdLabel = new JLabel("Edge Node Id");
		edgeNodeIdLabel.setLabelFor(edgeNodeIdField);

		deviceIdField = new JTextField();
		final JLabel deviceIdLabel = new JLabel("Device Id");
		deviceIdLabel.setLabelFor(deviceIdField);

		// One-column layout: each label sits above its field, fields range from 20 to 300 px wide,
		// and every field row ends with a 16 px gap before the next label.
		setLayout(new MigLayout("ins 0, fillx, gapy 4, wrap 1", "[fill, grow]", ""));
		add(groupIdLabel);
		add(groupIdField, "width 20:300:300, wrap 16");
		add(edgeNodeIdLabel);
		add(edgeNodeIdField, "width 20:300:300, wrap 16");
		add(deviceIdLabel);
		add(deviceIdField, "width 20:300:300, wrap 16");
	}

	@Override
	public void initialize(EventStreamContext ctx, JsonObject initialConfig) {
		// Initialize the fields from the initial config.
		EventStreamSparkplugHandlerConfig eventStreamSparkplugHandlerConfig = EventStreamSparkplugHandlerConfig.fromJson(initialConfig);
		groupIdField.setText(eventStreamSparkplugHandlerConfig.groupId());
		edgeNodeIdField.setText(eventStreamSparkplugHandlerConfig.edgeNodeId());
		deviceIdField.setText(eventStreamSparkplugHandlerConfig.deviceId());
	}

	@Override
	public JsonObject getConfig() {
		// Text is taken exactly as typed, so empty fields pass through unchanged into the saved
		// config.
		return new EventStreamSparkplugHandlerConfig(groupIdField.getText(), edgeNodeIdField.getText(),
				deviceIdField.getText()).toJson();
	}
}
