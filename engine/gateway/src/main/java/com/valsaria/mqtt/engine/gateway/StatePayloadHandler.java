/*
 * Handles STATE messages for one MQTT server. It copies the message's payload and retain flag into
 * module tags under that server's client folder. When the topic names the configured primary host
 * and the payload is OFFLINE, it hands a retained ONLINE reply for the same topic to the shared
 * settings accessor. The tag context and provider come from the EngineSettings singleton.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.model.EngineTag;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatePayloadHandler implements PayloadHandler {

	private static Logger logger = LoggerFactory.getLogger(StatePayloadHandler.class.getName());
        
	private EngineSettingsAccessor accessor;

	public StatePayloadHandler(EngineSettingsAccessor accessor) {
		this.accessor = accessor;
	}

	@Override
	public void handlePayload(String topic, String[] splitTopic, MqttMessage mqttMessage,
            MqttServerName mqttServerName, MqttClientId mqttClientId) throws Exception {

		GatewayContext gatewayContext = EngineSettings.getInstance().getContext();
		ManagedTagProvider mqttTagProvider = EngineSettings.getInstance().getManagedTagProvider();
		String mqttTagProviderName = EngineSettings.getInstance().getManagedTagProviderName();
		
		// Only the entry whose key equals the receiving server is used. If none matches, no tags
		// are written, but the primary host check below still runs.
		for (Map.Entry<MqttServerName, CirrusClient> entry : accessor.getMqttClients().entrySet()) {
			MqttServerName name = entry.getKey();
			if (!mqttServerName.equals(name)) {
				continue;
			}
			
			CirrusClient mqttClient = entry.getValue();
			// splitTopic[1] is the host segment, so splitTopic must hold at least two elements;
			// e.g. server S1 and host H give Engine Info/MQTT Clients/S1/<primary host state
			// tag>/H/.
			String clientTagPath = StringUtils.join(new Object[] {
					"Engine Info/MQTT Clients/", 
					mqttClient.getMqttServerName(), 
					"/", EngineTag.PRIMARY_HOST_STATE, 
					"/", splitTopic[1], "/" });
			// This stays "unknown" only if UTF-8 decoding throws, so the Payload tag is still
			// written.
			String payload = "unknown";
			boolean retain = mqttMessage.isRetained();
			try {
				payload = new String(mqttMessage.getPayload(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Error in Primary Host State monitor payload", e);
			}
			
			String payloadPath = StringUtils.join(new String[]{clientTagPath, "Payload"});
			String retainPath = StringUtils.join(new String[]{clientTagPath, "Retain"});
			ModuleTagUtils.updateModuleTagValue(gatewayContext, mqttTagProvider, mqttTagProviderName,
					payloadPath, DataType.String, payload);
			ModuleTagUtils.updateModuleTagValue(gatewayContext, mqttTagProvider, mqttTagProviderName,
					retainPath, DataType.Boolean, retain);
			
			// Server names are map keys, so at most one entry matches.
			break;
		}
		
		String primaryHostID = EngineSettings.getInstance().getPrimaryHostId();
		if (splitTopic[1].equals(primaryHostID)) {
			logger.debug("Received STATE Message on MQTT Server: {}, Client ID: {}, with value: {}, and isRetained={}",
					mqttServerName, mqttClientId, new String(mqttMessage.getPayload()), mqttMessage.isRetained());
			// Only an exact OFFLINE payload triggers a reply; any other text, including ONLINE, is
			// ignored.
			if ("OFFLINE".equals(new String(mqttMessage.getPayload()))) {
				logger.info("Publishing STATE Message on MQTT Server: {}, Client ID: {}", 
						mqttServerName, mqttClientId);
				try {
					byte[] encodedPayload = "ONLINE".getBytes();
					// The reply reuses the incoming topic and is sent with QoS 1 and retained, so
					// the broker keeps ONLINE for later subscribers.
					MqttCmd cmd = new MqttCmd(topic, mqttServerName, mqttClientId, encodedPayload);
					cmd.setQos(1);
					cmd.setRetained(true);
					logger.debug("Sparkplug STATE Topic: {}", topic);
					// The command is handed to the accessor rather than published here; any
					// exception is logged and not rethrown.
					accessor.addMqttCmd(cmd);
				} catch (Exception e) {
					logger.error(StringUtils.join(new String[]{
							"Failed to send the command: ", e.getMessage()}), e);
				}
			}
		}
	}
}
