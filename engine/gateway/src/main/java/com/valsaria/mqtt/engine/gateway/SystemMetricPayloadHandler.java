/*
 * Measures latency to an MQTT server from UTCms messages. It reads the payload's first eight bytes
 * as a millisecond timestamp and subtracts that from the gateway's current time. The difference is
 * written to the server-latency tag in that server's client folder. Messages with any other topic
 * shape are ignored.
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

import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMetricPayloadHandler implements PayloadHandler {

    private static Logger logger = LoggerFactory.getLogger(SystemMetricPayloadHandler.class.getName());
    
    private final EngineSettingsAccessor accessor;
    
    public SystemMetricPayloadHandler(EngineSettingsAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public void handlePayload(String topic, String[] splitTopic, MqttMessage message,
            MqttServerName mqttServerName, MqttClientId clientId) throws Exception {
    	
        // Only topics of exactly three segments whose last segment is UTCms qualify; a null split
        // topic is skipped rather than failing.
        if (splitTopic != null && splitTopic.length == 3 && "UTCms".equals(splitTopic[2])) {
            logger.trace("Handling UTDms message");

            ByteBuffer bb = ByteBuffer.wrap(message.getPayload());
            // The receiving server must be one of the accessor's clients, otherwise nothing is
            // recorded.
            for (Map.Entry<MqttServerName, CirrusClient> entry : accessor.getMqttClients().entrySet()) {
                MqttServerName name = entry.getKey();
                if (!mqttServerName.equals(name)) {
                	continue;
                }
                
                bb = ByteBuffer.wrap(message.getPayload());
                long now = System.currentTimeMillis();
                // ByteBuffer reads big-endian by default, and a payload shorter than eight bytes
                // throws BufferUnderflowException; e.g. a stamp of 1000 received at 1250 gives a
                // delta of 250 ms.
                long msDelta = now - bb.getLong();
                logger.trace("Latency = {}", msDelta);

                // Update the tag value in the server
            	GatewayContext gatewayContext = EngineSettings.getInstance().getContext();        		
        		ManagedTagProvider mqttTagProvider = EngineSettings.getInstance().getManagedTagProvider();
        		String mqttTagProviderName = EngineSettings.getInstance().getManagedTagProviderName();
        		// The path is Engine Info/MQTT Clients/<server>/<latency tag>, with no host
        		// segment, unlike the STATE tags.
        		String path = StringUtils.join(new Object[] {"Engine Info/MQTT Clients/", 
        				mqttServerName, "/", EngineTag.SERVER_LATENCY});
               	ModuleTagUtils.updateModuleTagValue(gatewayContext, mqttTagProvider, mqttTagProviderName, 
               			path, DataType.Int8, msDelta);         
                             	
            	// Only the first matching server entry is updated.
            	break;            	
            }
        }
    }
}
