/*
 * Builds the MQTT and Sparkplug handler editors headless and drives their Swing components
 * directly by index. The MQTT editor gets its server list from an anonymous ClientScriptModule
 * whose getConfigNamesImpl returns the shared servers list, so changing that list changes what the
 * next lookup sees. The tests compare getConfig with the toJson of an expected config object and
 * reach the topic field's non-public validate method by reflection.
 */
package com.valsaria.mqtt.transmission.eventstream.handler.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamMqttHandlerConfig;
import com.valsaria.mqtt.common.gateway.eventstream.handler.EventStreamSparkplugHandlerConfig;
import com.valsaria.mqtt.transmission.client.ClientScriptModule;
import com.inductiveautomation.ignition.client.util.gui.ValidatedTextField;
import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/**
 * The handler editors, built headless without a window: the config they are initialized with comes
 * back from getConfig, edits show in it, and the publish topic is validated.
 */
class EventStreamHandlerEditorTest {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Server entries as the gateway lists them: "server (server set)", the active one marked "*". */
    private final List<String> servers = new ArrayList<>(List.of("Main Broker (Default) *", "Backup (Default)"));

    /**
     * Returns the same list object for the server/server-set type and null for any other type.
     */
    private final ClientScriptModule scriptModule = new ClientScriptModule() {
        @Override
        protected List<String> getConfigNamesImpl(String type, boolean includeFailed) {
            return "server/server-set".equals(type) ? servers : null;
        }
    };

    @Test
    void mqttEditorReturnsInitialConfigAndEdits() {
        EventStreamMqttHandlerEditor editor = new EventStreamMqttHandlerEditor(scriptModule);
        JsonObject initial = new EventStreamMqttHandlerConfig("Main Broker", "plant/events", 2, true).toJson();
        editor.initialize(null, initial);
        // List entries carry a server set suffix, and the active one also carries a star, yet the
        // saved name Main Broker must come back without them.
        assertEquals(initial, editor.getConfig());

        // Components 1, 3, 5 and 7 are the server, topic, QoS and retained inputs, and the casts
        // depend on the editor adding its components in that order.
        JComboBox<?> serverField = (JComboBox<?>) editor.getComponent(1);
        serverField.setSelectedIndex(1);
        ((ValidatedTextField) editor.getComponent(3)).getField().setText("plant/other");
        ((JComboBox<?>) editor.getComponent(5)).setSelectedIndex(1);
        ((JCheckBox) editor.getComponent(7)).setSelected(false);
        // Index 1 is "Backup (Default)", which comes back as Backup; QoS index 1 gives 1, and the
        // cleared check box gives retained false.
        assertEquals(new EventStreamMqttHandlerConfig("Backup", "plant/other", 1, false).toJson(), editor.getConfig());

        // gaining focus reloads the server list once the gateway lists other servers
        servers.set(0, "Spare (Default)");
        // The focus listeners are called directly because a headless run gets no real focus
        // events.
        for (FocusListener listener : serverField.getFocusListeners()) {
            listener.focusGained(new FocusEvent(serverField, FocusEvent.FOCUS_GAINED));
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < serverField.getItemCount(); i++) {
            items.add(serverField.getItemAt(i));
        }
        // Two items, both from the updated list: Main Broker is gone and Spare is now listed.
        assertEquals(2, items.size());
        assertTrue(items.containsAll(servers), items.toString());
    }

    @Test
    void mqttEditorSelectsTheSavedServerThatIsNotListedFirst() {
        // Backup is second in the list, so the editor must select the matching entry rather than
        // leave the first one selected.
        EventStreamMqttHandlerEditor editor = new EventStreamMqttHandlerEditor(scriptModule);
        JsonObject initial = new EventStreamMqttHandlerConfig("Backup", "plant/events", 0, false).toJson();
        editor.initialize(null, initial);
        assertEquals(initial, editor.getConfig());
    }

    @Test
    void publishTopicMustNotBeBlank() throws Exception {
        ValidatedTextField topic = (ValidatedTextField) new EventStreamMqttHandlerEditor(scriptModule).getComponent(3);
        // validate is not public; a null result means the text is accepted, and anything else is
        // the error.
        Method validate = ValidatedTextField.class.getDeclaredMethod("validate", String.class);
        validate.setAccessible(true);
        assertNull(validate.invoke(topic, "plant/events"));
        // Surrounding spaces are allowed as long as at least one non-blank character remains.
        assertNull(validate.invoke(topic, " a "));
        assertNotNull(validate.invoke(topic, ""));
        assertNotNull(validate.invoke(topic, "  \t"));
        // Cast to Object so null is passed as the single argument and not as a null argument
        // array.
        assertNotNull(validate.invoke(topic, (Object) null));
    }

    @Test
    void sparkplugEditorReturnsInitialConfig() {
        EventStreamSparkplugHandlerEditor editor = new EventStreamSparkplugHandlerEditor();
        // The spaces around Edge must be kept, not trimmed, for the config to match.
        JsonObject initial = new EventStreamSparkplugHandlerConfig("Group", " Edge ", "Device").toJson();
        editor.initialize(null, initial);
        assertEquals(initial, editor.getConfig());

        // An empty JSON object must give the defaults of EventStreamSparkplugHandlerConfig.
        editor.initialize(null, new JsonObject());
        assertEquals(EventStreamSparkplugHandlerConfig.defaultConfig().toJson(), editor.getConfig());
    }
}
