/*
 * Takes raw JPEG image messages from MQTT and queues each one for background processing against a
 * field unit device. The topic's second and third segments name the edge node and its fourth and
 * fifth name the device. Messages for unknown or offline edge nodes are dropped without logging. A
 * device seen for the first time is created, added to its edge node and seeded with register
 * values before its first image is queued.
 */
package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.mqtt.common.model.JpegImageTag;
import com.valsaria.mqtt.common.model.bed.RegisterDataType;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.engine.gateway.EdgeNodeAccessor;
import com.valsaria.mqtt.engine.gateway.EngineSettingsAccessor;
import com.valsaria.mqtt.engine.gateway.JpgWorker;
import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JpegPayloadHandler implements PayloadHandler
{
    private static Logger logger = LoggerFactory.getLogger(JpegPayloadHandler.class.getName());
    /**
     * Three fixed threads shared by every image this handler queues, so at most three workers run
     * at once and later images wait in the pool's queue.
     */
    private final ExecutorService executor;
    private final EngineSettingsAccessor accessor;
    private final boolean isBlockAutoRebirth;

    private final EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> edgeNodesAccessor;
    
  public JpegPayloadHandler(EngineSettingsAccessor accessor, EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> edgeNodesAccessor, boolean isBlockAutoRebirth) 
    {
        this.accessor = accessor;
        this.edgeNodesAccessor = edgeNodesAccessor;
        this.isBlockAutoRebirth = isBlockAutoRebirth;

        executor = Executors.newFixedThreadPool(3);
    }
    

    @Override
    public void handlePayload(String topic, String[] splitTopic, MqttMessage message, MqttServerName mqttServerName,
            MqttClientId mqttClientId) throws Exception 
    {
        // Needs at least five topic segments; fewer raise an ArrayIndexOutOfBoundsException out of
        // this method.
        String groupId = splitTopic[1];
        String gatewayDeviceId = splitTopic[2];
        // Edge nodes are keyed by group and device joined with an underscore, e.g. "plantA" and
        // "gw1" give "plantA_gw1".
        String name = groupId+"_"+gatewayDeviceId;

        BedEdgeNode edgeNode = edgeNodesAccessor.getEdgeNode(name);
        if (edgeNode != null && edgeNode.isOnline()) 
        {
            
            edgeNode.setAssociatedHostAppMqttClientId(mqttClientId);
            String thisFieldUnitName= splitTopic[3]+"/"+splitTopic[4];
            FieldUnitDevice fieldUnit = edgeNode.getDevice(thisFieldUnitName);
            if(fieldUnit == null)
            {
                logger.info("Adding {} to data structure", thisFieldUnitName);
                // The new device gets its own BedPayloadHandler built from the same settings, not
                // this JPEG handler.
                PayloadHandler handler = new BedPayloadHandler(accessor, edgeNodesAccessor, isBlockAutoRebirth);
                fieldUnit = new FieldUnitDevice(thisFieldUnitName, edgeNode, handler, accessor);
                edgeNode.addDevice(thisFieldUnitName, fieldUnit);
                // Two registers are seeded with zero and an empty string, marked Good, only when
                // the device first appears.
                fieldUnit.updateRegisterValues(40101, "0", RegisterDataType.UINT32, QualityCode.Good, new Date());
                fieldUnit.updateRegisterValues(49001, "", RegisterDataType.STRING256, QualityCode.Good, new Date());
            } 
            
            logger.info("Picture Name = {} Picture size = {}", gatewayDeviceId + thisFieldUnitName, message.getPayload().length);
            JpegImageTag imageTag = new JpegImageTag(gatewayDeviceId, thisFieldUnitName, System.currentTimeMillis(), message.getPayload());
            JpgWorker worker = new JpgWorker(fieldUnit, imageTag);
            // Returns before the worker runs; the payload bytes and capture time travel inside the
            // tag object.
            executor.execute(worker);
        }
    }
}
