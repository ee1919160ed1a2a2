/*
 * Lets a designer edit an MQTT Event Stream handler: the MQTT server to publish to, the topic, the
 * QoS level and the retained flag. The constructor fills the server list from the client script
 * module and refreshes it whenever the list gains focus. initialize copies a parsed config into
 * the widgets, matching the saved server name against list entries with their parenthesised suffix
 * removed. getConfig strips that same suffix before building and serializing a new config, so
 * names are stored bare while the list shows them with their set.
 */
package com.valsaria.mqtt.transmission.eventstream.handler.designer;

import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamMqttHandlerConfig;
import com.valsaria.mqtt.transmission.client.ClientScriptModule;
import com.inductiveautomation.eventstream.designer.api.EventStreamContext;
import com.inductiveautomation.eventstream.designer.api.handler.HandlerEditor;
import com.inductiveautomation.ignition.client.util.gui.ValidatedTextField;
import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * EventStreamHandlerEditor for MQTT.
 *
 */
public class EventStreamMqttHandlerEditor extends HandlerEditor {
	private static final long serialVersionUID = 1L;

	private final Logger logger = LoggerFactory.getLogger(EventStreamMqttHandlerEditor.class.getName());

	private static final String SERVER_NAME_FIELD_NAME = "MQTT Server";
	private static final String PUBLISH_TOPIC_FIELD_NAME = "Publish Topic";
	private static final String PUBLISH_TOPIC_FIELD_DESCRIPTION = "The channel or identifier where a publisher sends messages. Default value: " + EventStreamMqttHandlerConfig.DEFAULT_PUBLISH_TOPIC;
	private static final String QOS_FIELD_NAME = "Quality of Service (QoS)";
	private static final String RETAINED_FIELD_NAME = "Retained";
	
	/**
	 * Config type passed to the script module whenever the server list is fetched, both at
	 * construction and on every focus refresh.
	 */
	private static final String MQTT_SERVERS_CONFIG_TYPE = "server/server-set";
	
	private JComboBox<String> mqttServerField;
	private final ValidatedTextField publishTopicValidatedField;
	private final JComboBox<Integer> qosField;
	private final JCheckBox retainedField;

	public EventStreamMqttHandlerEditor(ClientScriptModule clientScriptModule) {
		// Create UI elements
		final JLabel serverNameLabel = new JLabel("<html><h3>" + SERVER_NAME_FIELD_NAME + "</h3></html>");
		List<String> mqttServerNames = null;
		try {
			// If the lookup throws, the error is logged and the list starts empty rather than the
			// editor failing to open.
			mqttServerNames = clientScriptModule.getConfigNames(MQTT_SERVERS_CONFIG_TYPE, false);
		} catch (Exception e) {
    		logger.error("Failed to obtain a list of active MQTT servers", e);
    	};
		String[] serverNameFieldValues = (mqttServerNames != null) ? mqttServerNames.toArray(new String[0])
				: new String[] {};
		mqttServerField = new JComboBox<String>(serverNameFieldValues);
		serverNameLabel.setLabelFor(mqttServerField);
		mqttServerField.setToolTipText("<html>Select MQTT Server to connect to (i.e. <strong>MQTT Server (Server Set)</strong>).<br>"
				+ "If there is an active Transmission Client on a Server Set, select any server on the set.<br>"
				+ "MQTT Server beeing used by the Transmission Client is marked with '*'.</html>");
		// Refresh the server list when the field gains focus, if it has changed
		mqttServerField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent focuseEvent) {
				// Compared as sets, so a change in order alone does not rebuild the list while any
				// added or removed name does; a rebuild adds items in hash-set order and does not
				// restore the earlier selection.
				try {
					Set<String> mqttServerNames = new HashSet<>(clientScriptModule.getConfigNames(MQTT_SERVERS_CONFIG_TYPE, false));
					Set<String> serverNameFieldItems = new HashSet<>();
					for (int i=0; i < mqttServerField.getItemCount(); i++) {
				        serverNameFieldItems.add(mqttServerField.getItemAt(i));
			        }
					if (!serverNameFieldItems.equals(mqttServerNames)) {
						mqttServerField.removeAllItems();
						for (String mqttServerName : mqttServerNames) {
							mqttServerField.addItem(mqttServerName);
				        }
					}
				} catch (Exception e) {
		    		logger.error("Failed to obtain a list of active MQTT servers", e);
		    	};
			}
		});

		final JLabel publishTopicLabel = new JLabel("<html><h3>" + PUBLISH_TOPIC_FIELD_NAME + "</h3></html>");
		publishTopicValidatedField = new ValidatedTextField(new JTextField()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String validate(String publishTopic) {
				// Null or whitespace-only text yields an error message; returning null marks the
				// topic as valid.
				return publishTopic == null || publishTopic.isBlank()
						? BundleUtil.i18n("The 'Publish Topic' field can't be blank")
						: null;
			}
		};
		publishTopicValidatedField.setToolTipText("<html>" + PUBLISH_TOPIC_FIELD_DESCRIPTION + "</html>");
		publishTopicLabel.setLabelFor(publishTopicValidatedField);

		final JLabel qosLabel = new JLabel("<html><h3>" + QOS_FIELD_NAME + "</h3></html>");
		// Index and value are equal, so setSelectedIndex and getSelectedIndex below read and write
		// the QoS level directly: QoS 2 is index 2.
		Integer[] qosVaues = new Integer[] {0, 1, 2};
		qosField = new JComboBox<Integer>(qosVaues);
		qosLabel.setLabelFor(qosField);
		qosField.setToolTipText("<html>Select Quality of Service level for PUBLISH."
				+ "<ul><li>QoS 0 - At most once</li>"
				+ "<li>QoS 1 - At least once</li>"
				+ "<li>QoS 2 - Exactly once</li></ul><html>");

		// Empty label acts as a spacer so the checkbox, whose own text serves as its heading,
		// keeps the label-above-field rhythm of the other rows.
		final JLabel retainedLabel = new JLabel("<html><br></html>");
		retainedField = new JCheckBox("<html><h3>" + RETAINED_FIELD_NAME + "</h3></html>");
		retainedLabel.setLabelFor(retainedField);
		retainedField.setToolTipText("<html>The <strong>Retained</strong> flag on a PUBLISH message.</html>");

		// Single grow-to-fill column with every component on its own row; fields are 20 px minimum
		// and 300 px preferred and maximum width, and the topic row is followed by a 16 px gap.
		setLayout(new MigLayout("ins 0, fillx, gapy 4, wrap 1", "[fill, grow]", ""));
		add(serverNameLabel);
		add(mqttServerField, "width 20:300:300");
		add(publishTopicLabel);
		add(publishTopicValidatedField, "width 20:300:300, wrap 16");
		add(qosLabel);
		add(qosField, "width 20:300:300");
		add(retainedLabel);
		add(retainedField);
	}

	@Override
	public void initialize(EventStreamContext ctx, JsonObject initialConfig) {
		// Initialize the fields from the initial config.
		EventStreamMqttHandlerConfig eventStreamMqttHandlerConfig = EventStreamMqttHandlerConfig.fromJson(initialConfig);
		String savedServerName = eventStreamMqttHandlerConfig.serverName();
		for (int i = 0; i < mqttServerField.getItemCount(); i++) {
			String item = mqttServerField.getItemAt(i);
			int suffixIndex = item.indexOf('(');
			// Entry text up to its first '(' is trimmed before comparing, so the entry 'Broker1
			// (Set A)' matches the saved name 'Broker1'; with no match the combo keeps whatever it
			// already had selected.
			if ((suffixIndex >= 0 ? item.substring(0, suffixIndex).trim() : item).equals(savedServerName)) {
				mqttServerField.setSelectedIndex(i);
				break;
			}
		}
		publishTopicValidatedField.getField().setText(eventStreamMqttHandlerConfig.topic());
		qosField.setSelectedIndex(eventStreamMqttHandlerConfig.qos());
		retainedField.setSelected(eventStreamMqttHandlerConfig.retained());
	}

	@Override
	public JsonObject getConfig() {
		String serverName = (String) mqttServerField.getSelectedItem();
		// Strip the " (Server Set)" suffix from the selected entry
		serverName = serverName != null ? serverName.substring(0, serverName.indexOf('(')).trim() : "";
		return new EventStreamMqttHandlerConfig(serverName,
				publishTopicValidatedField.getField().getText(), qosField.getSelectedIndex(), retainedField.isSelected())
						.toJson();
	}
}
