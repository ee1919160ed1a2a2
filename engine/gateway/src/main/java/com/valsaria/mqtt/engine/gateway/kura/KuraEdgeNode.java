/*
 * Gives a Kura source the Sparkplug edge node behaviour. The constructor forwards its arguments to
 * SparkplugEdgeNode with the fixed label "Kura v1.0" and a null in one slot. It also passes the
 * gateway context and the block-tag-property-changes flag, both taken from the EngineSettings
 * singleton.
 */
package com.valsaria.mqtt.engine.gateway.kura;

import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.model.EnginePayloadHandler;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;

public class KuraEdgeNode extends SparkplugEdgeNode {
    public KuraEdgeNode(String scadaHostId, String edgeNodeId, MqttServerName mqttServerName,
                        MqttClientId mqttClientId, EnginePayloadHandler payloadHandler, ManagedTagProvider managedTagProvider,
                        String tagProviderName) {
        // The context and flag are read once, here, so a later change to EngineSettings does not
        // reach a node that already exists.
        super(EngineSettings.getInstance().getContext(), scadaHostId, edgeNodeId, mqttServerName, mqttClientId, "Kura v1.0",
                payloadHandler, null, managedTagProvider, tagProviderName,
                EngineSettings.getInstance().isBlockTagPropertyChanges());
    }
}
