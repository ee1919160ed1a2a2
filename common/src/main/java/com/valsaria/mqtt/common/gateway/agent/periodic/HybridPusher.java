/*
 * Runnable that publishes one edge node's and its devices' pending tag snapshots as Sparkplug B
 * data messages. For each descriptor it calls HybridPushMap.getAndResetPendingHybridPushContext,
 * which returns the snapshot taken on the previous call and stores a fresh one. Each non-empty
 * snapshot is turned into a payload by pushPayload. The payload goes to the AgentEventHandler,
 * first with the push policy and set name and then through onData.
 */
package com.valsaria.mqtt.common.gateway.agent.periodic;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.AgentDevice;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.gateway.agent.AgentEventHandler;
import com.valsaria.mqtt.common.model.PushPolicy;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridPusher implements Runnable {
	
	private static Logger logger = LoggerFactory.getLogger(HybridPusher.class.getName());
	
	private final GatewayContext gatewayContext;
	private final AgentEventHandler agentEventHandler;
	private final AgentEdgeNode agentEdgeNode;
	private final PushPolicy pushPolicy;
	private final String setName;
	/**
	 * With optimizeUdts, selects how UDT metrics are built; only when both flags are false are UDT
	 * instances sent as UDT metrics.
	 */
	private final boolean convertUdts;
	private final boolean optimizeUdts;
	
	public HybridPusher(GatewayContext gatewayContext, AgentEventHandler agentEventHandler, AgentEdgeNode agentEdgeNode, PushPolicy pushPolicy, String setName, boolean convertUdts, boolean optimizeUdts) {
		this.gatewayContext = gatewayContext;
		this.agentEventHandler = agentEventHandler;
		this.agentEdgeNode = agentEdgeNode;
		this.pushPolicy = pushPolicy;
		this.setName = setName;
		this.convertUdts = convertUdts;
		this.optimizeUdts = optimizeUdts;
	}

	@Override
	public void run() {
		logger.trace("Hybrid Push Executing");
		
		HybridPushMap hybridPushMap = HybridPushMap.getInstance(gatewayContext);
		
		try {
			logger.trace("Adding Edge Node: {}", agentEdgeNode.getEdgeNodeDescriptor());
			// This returns the snapshot stored by the previous call, not the values just read,
			// which are kept for the next run.
			PendingHybridPushContext hybridPushContext = hybridPushMap.getAndResetPendingHybridPushContext(agentEdgeNode.getAgent().getName(), agentEdgeNode.getEdgeNodeDescriptor());
			// An empty snapshot, as stored for an edge node without tags, produces no message.
			if(hybridPushContext.getTagPathList() == null || hybridPushContext.getTagPathList().isEmpty()) {
				// Not publishing Edge Node with no tags
				logger.trace("Not pushing empty payload for {}", agentEdgeNode.getEdgeNodeDescriptor());
			} else {
				// Edge node metrics go out as NDATA in the spBv1.0 namespace, addressed by group
				// id and edge node id.
				Topic topic = new Topic("spBv1.0", agentEdgeNode.getEdgeNodeDescriptor().getGroupId(), agentEdgeNode.getEdgeNodeDescriptor().getEdgeNodeId(), MessageType.NDATA);
				pushPayload(agentEdgeNode, topic, hybridPushContext, agentEdgeNode);
			}
		} catch(CirrusException e) {
			logger.error("Failed to handle the push for {} -> {}", new Object[] {agentEdgeNode.getAgent().getName(), agentEdgeNode.getEdgeNodeDescriptor(), e});
		}
		
		// Gather the Devices
		Map<String, AgentDevice> deviceMap = agentEdgeNode.getDevices();
		
		// Devices are read from the same edge node object, and each device's failure is caught
		// separately.
		for(AgentDevice agentDevice : deviceMap.values()) {
			try {
				logger.trace("Adding Device: {}", agentDevice.getSparkplugDescriptor());
				PendingHybridPushContext hybridPushContext = hybridPushMap.getAndResetPendingHybridPushContext(agentEdgeNode.getAgent().getName(), agentDevice.getSparkplugDescriptor());
				if(hybridPushContext.getTagPathList() == null || hybridPushContext.getTagPathList().isEmpty()) {
					// Not publishing Devices with no tags
					logger.trace("Not pushing empty payload for {}", agentDevice.getSparkplugDescriptor());
				} else {
					// Device topics add the device id and use DDATA.
					Topic topic = new Topic("spBv1.0", agentEdgeNode.getEdgeNodeDescriptor().getGroupId(), 
							agentEdgeNode.getEdgeNodeDescriptor().getEdgeNodeId(), agentDevice.getDeviceId(), MessageType.DDATA);
					pushPayload(agentEdgeNode, topic, hybridPushContext, agentDevice);
				}
			} catch(CirrusException e) {
				logger.error("Failed to handle the push for {} -> {}", new Object[] {agentEdgeNode.getAgent().getName(), agentDevice.getSparkplugDescriptor(), e});
			}
		}
	}
	
	/**
	 * Builds one metric per snapshot entry using metricManager, which is the edge node or device
	 * being published. It sends the payload even if some metrics failed and were skipped.
	 */
	private void pushPayload(AgentEdgeNode agentEdgeNode, Topic topic, PendingHybridPushContext pendingHybridPushContext, MetricManager metricManager) {
		List<TagPath> tagPathList = pendingHybridPushContext.getTagPathList();
		List<MetricContext> metricContextList = pendingHybridPushContext.getMetricContextList(); 
		List<QualifiedValue> qualifiedValues = pendingHybridPushContext.getQualifiedValues();
		
		Date now = new Date();
		// Create the payload
		SparkplugBPayload.SparkplugBPayloadBuilder payloadBuilder = new SparkplugBPayload.SparkplugBPayloadBuilder();
		
		// Add the metrics
		for(int i = 0; i < tagPathList.size(); i++) {
			try {
				TagPath tagPath = tagPathList.get(i);
				MetricContext metricContext = metricContextList.get(i);
				QualifiedValue qv = qualifiedValues.get(i);
				
				// Recreate the QualifiedValue and set the timestamp to be "now"
				qv = new BasicQualifiedValue(qv.getValue(), qv.getQuality(), now);
				
				// When neither flag is set, a UDT instance becomes one UDT metric, and its members
				// are skipped as separate metrics.
				if (!convertUdts && !optimizeUdts) {
					if(metricManager.isUdtInstance(metricContext.getMetricName())) {	
						logger.trace("Adding UDT instance to payload: {}", metricContext.getMetricName());																				
						payloadBuilder.addMetric(agentEdgeNode.
								getUdtMetric(metricManager, metricManager.getUdtInstanceRef(metricContext.getMetricName()), tagPathList.get(i), metricContext.getMetricName(), null, true));
					} else if(metricManager.isUdtInstanceMember(metricContext.getMetricName())) {
						logger.trace("Found UDT instance member - ignoring: {}", metricContext.getMetricName());
					} else {
						logger.trace("Adding Tag to Payload: {}->{}", tagPath, qv);
						payloadBuilder.addMetric(agentEdgeNode.getMetric(metricContext.getMetricName(), SparkplugUtils.toIgnitionDataType(metricContext.getMetricDataType(), null), qv, metricManager));
					}
				} else {			
					// When either flag is set, every path, including UDT ones, is added as a plain
					// metric.
					logger.trace("Adding Tag to Payload: {}->{}", tagPath, qv);
					payloadBuilder.addMetric(agentEdgeNode.getMetric(metricContext.getMetricName(), SparkplugUtils.toIgnitionDataType(metricContext.getMetricDataType(), null), qv, metricManager));
				} 
			} catch(Exception e) {
				logger.error("Failed to add metric for path {}", tagPathList.get(i), e);
			}
		}
		
		// Create the SparkplugB Payload
		SparkplugBPayload payload = payloadBuilder.setTimestamp(now).createPayload();

		try {
			if(logger.isTraceEnabled()) {
				logger.trace("Pushing Message on topic '{}' with: {}", topic, payload);
			} else {
				logger.debug("Pushing Message on topic '{}'", topic);
			}

			// Overwrites the timestamp set when the payload was built, so it can be slightly later
			// than the metric timestamps.
			payload.setTimestamp(new Date());
			
			// handleEvent applies the push policy and set name; onData then receives the same
			// topic and payload.
			agentEventHandler.handleEvent(agentEdgeNode.getAgent().getName(), topic, payload, pushPolicy, setName);
			agentEventHandler.onData(topic, payload);
			
		} catch(Exception e) {
			logger.error("Failed to push message", e);
			if(payload == null) {
				logger.error("Payload is null");
			}
		} finally {
			logger.trace("Completed push on topic {}", topic);
		}
	}
}
