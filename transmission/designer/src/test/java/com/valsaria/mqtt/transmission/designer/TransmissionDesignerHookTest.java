/*
 * Starts TransmissionDesignerHook on a StandinGateway backed by a temporary data folder, with an
 * EventStreamDesignerHook installed first. It then checks that startup registered the MQTT and
 * Sparkplug handler editors in the Event Stream handler registry under the ids from
 * TransmissionConstants.
 */
package com.valsaria.mqtt.transmission.designer;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valsaria.mqtt.transmission.common.TransmissionConstants;
import com.valsaria.mqtt.transmission.eventstream.handler.designer.EventStreamMqttHandlerEditor;
import com.valsaria.mqtt.transmission.eventstream.handler.designer.EventStreamSparkplugHandlerEditor;
import com.inductiveautomation.eventstream.designer.EventStreamDesignerHook;
import com.inductiveautomation.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;
import standin.StandinScriptManager;

/**
 * Starts the designer hook as the example does, with the Event Stream module present in the
 * designer, and looks for its handler editor in the Event Stream registry.
 */
class TransmissionDesignerHookTest {

    static {
        // Set in a static block so it is in force before the Swing classes used by the editors are
        // initialized, since the test run has no display.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void startupRegistersMqttHandlerEditorUnderGatewayHandlerType(@TempDir File dataFolder) throws Exception {
        StandinGateway gateway = new StandinGateway(dataFolder);
        try {
            EventStreamDesignerHook eventStream = new EventStreamDesignerHook();
            // Installed before the Transmission hook starts, so the Event Stream module is present
            // during that hook's startup.
            gateway.installDesignerModule("com.inductiveautomation.eventstream", eventStream);
            TransmissionDesignerHook hook = new TransmissionDesignerHook();
            gateway.installDesignerModule(TransmissionConstants.MODULE_ID, hook);
            hook.startup(gateway.getDesignerContext(), gateway.getLicenseState(TransmissionConstants.MODULE_ID));
            hook.initializeScriptManager(new StandinScriptManager());

            EventStreamHandlerDesignDelegate delegate = eventStream.getEventStreamManager().getHandlerRegistry()
                    .get(TransmissionConstants.EVENT_STREAM_MQTT_HANDLER_ID);
            assertNotNull(delegate, "MQTT handler delegate registered under the gateway's handler id");
            // getEditor is called with null, and the editor must still be created and be of the
            // expected type.
            assertInstanceOf(EventStreamMqttHandlerEditor.class, delegate.getEditor(null));
            assertInstanceOf(EventStreamSparkplugHandlerEditor.class, eventStream.getEventStreamManager().getHandlerRegistry()
                    .get(TransmissionConstants.EVENT_STREAM_SPARKPLUG_HANDLER_ID).getEditor(null));
        } finally {
            // In a finally block so the gateway is shut down even when an assertion fails.
            gateway.shutdown();
        }
    }
}
