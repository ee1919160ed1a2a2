/*
 * Turns each incoming MQTT message into one diagnostic string and stores it in a module tag; each
 * call writes the same tag path, "Message Diagnostics/Message".
 */
package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.util.HexUtils;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;

/**
 * Payload handler that writes the topic, hex payload and message size of an
 * incoming message to the message diagnostics tag.
 */
public class BedCmdPayloadHandler implements PayloadHandler {

    @Override
    public void handlePayload(String topic, String[] splitTopic, MqttMessage mqttMessage, MqttServerName mqttServerName, MqttClientId mqttClientId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb = sb.append(topic).append(":");
        // The full payload array is hex-encoded, so the string grows with the message size.
        String hexPayload = HexUtils.bytesToHex(mqttMessage.getPayload());
        // The size is the payload byte count plus the topic's character count, with no delimiters;
        // for example, a 10-character topic with a 4-byte payload ends the string with ":14".
        sb.append(hexPayload).append(":")
                .append(Integer.toString(mqttMessage.getPayload().length + topic.length()));
        ModuleTagUtils.updateModuleTagValue(EngineSettings.getInstance().getContext(),
                EngineSettings.getInstance().getManagedTagProvider(),
                EngineSettings.getInstance().getManagedTagProviderName(),
                "Message Diagnostics/Message",
                DataType.String, sb.toString());
    }
}
