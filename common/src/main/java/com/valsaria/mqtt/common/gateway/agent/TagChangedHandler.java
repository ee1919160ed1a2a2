/*
 * Routes one tag-change event, described by an AgentTagContext and a SparkplugTagInfo, to the
 * matching edge node or device of the Agent so the new value is pushed as node or device data.
 * run() resolves the group and then the edge node from the agent's group map. It then picks one of
 * three paths by device ID: a null ID means an edge-node metric, a device the node knows goes to
 * onDeviceTagChange, and any other ID is tried as a node-level UDT metric. Every step is recorded
 * as an event under this handler's tracker context in the shared AgentEventTrackerManager. Those
 * events are logged and cleared at the end of run, once the group and node lookups have succeeded.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Map;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagChangedHandler extends TagEventHandler {

	private static Logger logger = LoggerFactory.getLogger(TagChangedHandler.class.getName());

	/**
	 * Prefix for the debug line written when a "Device Info" metric is skipped in
	 * onDeviceTagChange.
	 */
	private static final String IGNORING_CHANGE_MSG = "Ignoring change on";

	private final Agent agent;
	private final String tagProviderName;
	private final AgentTagContext agentTagContext;
	private final SparkplugTagInfo sparkplugTagInfo;
	/**
	 * Shared singleton; events from this handler are kept apart from others by
	 * agentEventTrackerContext.
	 */
	private final AgentEventTrackerManager agentEventTrackerManager = AgentEventTrackerManager.getInstance();
	private final AgentEventTrackerContext agentEventTrackerContext;
	/**
	 * Used only in onDeviceTagChange, and only together with deviceLevelUdtsAsDevices and
	 * device.isUdtInstance(), to drop Bad_NotFound changes on members of UDT instances that are
	 * mapped to devices.
	 */
	private final boolean convertUdts;
    private final boolean deviceLevelUdtsAsDevices;
	
	public TagChangedHandler(GatewayContext gatewayContext, Agent agent, String tagProviderName, AgentTagContext agentTagContext, SparkplugTagInfo sparkplugTagInfo, AgentEventTrackerContext agentEventTrackerContext, boolean convertUdts, boolean deviceLevelUdtsAsDevices) {
		super(gatewayContext);
		this.agent = agent;
		this.tagProviderName = tagProviderName;
		this.agentTagContext = agentTagContext;
		this.sparkplugTagInfo = sparkplugTagInfo;
		this.agentEventTrackerContext = agentEventTrackerContext;
		this.convertUdts = convertUdts;
		this.deviceLevelUdtsAsDevices = deviceLevelUdtsAsDevices;
		// The tracker's first event is recorded at construction, so the time spent queued before
		// run is part of the logged trace.
		this.agentEventTrackerManager.addEvent(agentEventTrackerContext, "Instantiating TagChangedHandler");
	}

	/**
	 * Does the whole dispatch on the calling thread; exceptions from the push calls are caught and
	 * logged here rather than thrown, so the final tracker flush still runs.
	 */
	public void run() {
		SparkplugDescriptor sparkplugDescriptor = sparkplugTagInfo.getSparkplugDescriptor();
		this.agentEventTrackerManager.addEvent(agentEventTrackerContext, "Starting TagChangedHandler processing");
		// Get the Group to handle the event - if it exists
		AgentGroup group = getGroupMap().get(sparkplugTagInfo.getGroupId());
		// Unknown group: warn and return early, before the tracked events are logged and cleared
		// at the end of this method.
		if (group == null) {
			logger.warn("Received a tag change event from an UNKNOWN Group: {}", sparkplugTagInfo.getGroupId());
			return;
		}

		// Get the Edge Node to handle the event - if it exists
		AgentEdgeNode edgeNode = group.getNode(sparkplugTagInfo.getNodeId());
		if (edgeNode == null) {
			logger.warn("Received a tag change event from an UNKNOWN Edge Node: {}", sparkplugTagInfo.getNodeId());
			return;
		}

		// Declared outside the try so the type-error catch below can name the metric in its log
		// line.
		String metricName = null;

		try {
			metricName = agentTagContext.getMetricName();
			logger.trace("For tag: {} :: path={} :: deviceId={}", metricName, agentTagContext.getTagPath(),
					sparkplugTagInfo.getDeviceId());

			// Check for Edge Node Tag
			if (sparkplugTagInfo.getDeviceId() == null) {
				if (metricName != null) {
					// Not a direct node metric, so it is looked up as a UDT member. udtTagPath is
					// only built for the debug log.
					if (!edgeNode.hasMetric(metricName)) {
						String udtName = edgeNode.getUdtMetricName(metricName);
						if (udtName != null) {
							logger.debug("onTagChange - context.getTagPath(): {}", agentTagContext.getTagPath());
							String udtTagPath = StringUtils.join(new String[] { agentTagContext.getPathPrefix(), udtName });
							logger.debug("onTagChange - udtTagPath: {}", udtTagPath);
							// Tags whose object type is Unknown are skipped, in this branch and in
							// each branch below.
							if(agentTagContext.getTagObjectType() != TagObjectType.Unknown) {
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Edge Node UDT Tag");
								edgeNode.pushNodeDataTag(metricName, agentTagContext, edgeNode, agentEventTrackerContext);
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Edge Node UDT Tag");
							}
						} 
						else {
							logger.debug("Ignoring UNKNOWN Edge Node Tag: {}", metricName);
						}
					} 
					else {
						// Known metric that is a UDT instance: only an enable-state change is
						// pushed, and value changes on the instance itself are ignored.
						if (agentTagContext.getTagObjectType() ==  TagObjectType.UdtInstance) {
							if (agentTagContext.isTagEnableChangeEvent()) {
								logger.debug("Pushing Node level UDT instance enable change on {} to {}", metricName, edgeNode.getSparkplugDescriptor());
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Node Tag");
								edgeNode.pushEnableChangedNodeUdtTag(metricName, metricName, agentTagContext);
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Node Tag");
							} else {
								logger.debug("Ignoring change on UDT instance tag: {}", agentTagContext);
							}
						} else {
							if(agentTagContext.getTagObjectType() == TagObjectType.Unknown) {
								logger.debug("Ignoring unknown Edge Node Tag {} of type {}. MQTT client likely not fully connected yet", metricName, agentTagContext.getTagObjectType());
							} else {
								logger.trace("Getting tag configuration to push as a node tag for {}", agentTagContext.getTagPath());
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Edge Node Tag");
								edgeNode.pushNodeDataTag(metricName, agentTagContext, edgeNode, agentEventTrackerContext);
								agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Edge Node Tag");
							}
						}
					}
				}
			} // Check for Device Tag
			else if (edgeNode.hasDevice(sparkplugTagInfo.getDeviceId())) {
				logger.trace("Handling device tag change for device: {}.  The edge node has devices: {}", sparkplugTagInfo.getDeviceId(), edgeNode.getDevices());
				agentEventTrackerManager.addEvent(agentEventTrackerContext, "About to call onDeviceTagChange");
				onDeviceTagChange(edgeNode, sparkplugTagInfo.getDeviceId(), agentTagContext, sparkplugDescriptor);
			} 
			else {
				// Check whether it is a UDT metric on the Edge Node
				String tmpTagName = StringUtils.join(new String[] { sparkplugTagInfo.getDeviceId(), "/", metricName });
				String udtName = edgeNode.getUdtMetricName(tmpTagName);
				if (udtName != null) {
					logger.debug("Pushing new Edge Node UDT metric {}", tmpTagName);
					logger.trace("Getting tag configuration to push as a node UDT tag for {}", agentTagContext.getTagPath());
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Getting TagConfiguration for Edge Node UDT Tag");
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Got TagConfiguration for Edge Node UDT Tag");
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Edge Node UDT Tag");
					// Pushed under the combined name, not under metricName.
					edgeNode.pushNodeDataTag(tmpTagName, agentTagContext, edgeNode, agentEventTrackerContext);
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Edge Node UDT Tag");
				} 
				else {
					logger.debug("Ignoring UNKNOWN UDT Edge Node Tag: {}", tmpTagName);
				}
			}
		}
		catch(SparkplugInvalidTypeException | ClassCastException ex) {
			logger.error("The datatype for {} has likely changed - ignoring event", metricName, ex);
		}
		catch (Exception e) {
			logger.error("Failed to push change event: ", e);
		}
		
		this.agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Processing");
		this.agentEventTrackerManager.logAndClearEvents(agentEventTrackerContext);
	}

	/**
	 * Gives the base class the agent's group map, which run uses to resolve the group.
	 */
	@Override
	protected Map<String, AgentGroup> getGroupMap() {
		return this.agent.getGroupMap();
	}
	
	// Private methods
	
	private void onDeviceTagChange(AgentEdgeNode edgeNode, String deviceId, AgentTagContext agentTagContext, SparkplugDescriptor sparkplugDeviceId) throws Exception {
		agentEventTrackerManager.addEvent(agentEventTrackerContext, "Getting the metric name in the AgentTagContext");
		String metricName = agentTagContext.getMetricName();
		
		// Metrics under "Device Info" are never pushed as device data.
		if (metricName.startsWith("Device Info") || metricName.startsWith("Device Info (Remote)")) {
			logger.debug("{}  {}", IGNORING_CHANGE_MSG, metricName);
			return;
		}
		logger.trace("Getting device by ID: {} and looking for metric: {}", deviceId, metricName);
		logger.trace("Group and Edge are {} with devices: {}", edgeNode.getEdgeNodeDescriptor(), edgeNode.getDevices());
		agentEventTrackerManager.addEvent(agentEventTrackerContext, "Looking up AgentDevice in the Edge Node");
		// Looked up by the same ID that run checked with hasDevice.
		AgentDevice device = edgeNode.getDevices().get(deviceId);
		agentEventTrackerManager.addEvent(agentEventTrackerContext, "Got the AgentDevice in the Edge Node");
		logger.trace("onDeviceTagChange() - Device is: {}", device);
		// Check for Device UDT Tag
		if (!device.hasMetric(metricName)) {
			agentEventTrackerManager.addEvent(agentEventTrackerContext, StringUtils.join(new String[] { "Looking up the UDT metric name '", metricName, "' in the Device" }));
			String udtName = device.getUdtMetricName(metricName);
			if (udtName != null) {
				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Found the UDT metric name in the Device");
				logger.debug("onDeviceTagChange - context.getTagPath(): {}", agentTagContext.getTagPath());
				String udtTagPath = StringUtils.join(new String[] { agentTagContext.getPathPrefix(), udtName });
				logger.debug("onDeviceTagChange - udtTagPath: {}", udtTagPath);
				// The tag path for the configuration read is the metric name, with the context's
				// path prefix in front when that prefix is non-null and non-empty.
				String newTagPath = metricName;
				if (agentTagContext.getPathPrefix() != null && !agentTagContext.getPathPrefix().isEmpty()) {
					String tmpTagPath = newTagPath;
					newTagPath = StringUtils.join(new String[] { agentTagContext.getPathPrefix(), newTagPath });
					logger.trace("Rewriting tagPath: {} to {} ", tmpTagPath, newTagPath);
				}
				// If a folder type is found, skip sending DDATA for it
				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Getting new TagConfiguration for Device UDT Tag");
				// The configuration is read only so that its type can be checked; a folder inside
				// a UDT produces no DDATA.
				TagConfiguration newTagConfig = TagUtils.getTagConfiguration(getGatewayContext(), tagProviderName, TagUtils.getTagPath(tagProviderName, newTagPath));
				agentEventTrackerManager.addEvent(agentEventTrackerContext, "Got new TagConfiguration for Device UDT Tag");
				if (!TagObjectType.Folder.equals(newTagConfig.getType()) && agentTagContext.getTagObjectType() != TagObjectType.Unknown) {
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Device UDT Tag");
					edgeNode.pushDeviceDataTag(deviceId, metricName, agentTagContext, device, agentEventTrackerContext);
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Device Tag");
				}
			} 
			else {
				logger.debug("Ignoring UNKNOWN Device Tag: {}", metricName);
			}
		} 
		else {
			// Device-level UDT instance: only an enable-state change is pushed, as at node level.
			if (agentTagContext.getTagObjectType() ==  TagObjectType.UdtInstance) {
				if (agentTagContext.isTagEnableChangeEvent()) {
					logger.debug("Pushing Device level UDT instance enable change on {} to {}", metricName, device.getSparkplugDescriptor());
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Device Tag");
					edgeNode.pushEnableChangedDeviceUdtTag(deviceId, metricName, metricName, agentTagContext);
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Device Tag");
				} 
				else {
					logger.debug("Ignoring change on UDT instance tag: {}", agentTagContext);
				}
			} 
			else {
				if(agentTagContext.getTagObjectType() == TagObjectType.Unknown) {
					logger.debug("Ignoring unknown Device Tag {} of type {}. MQTT client likely not fully connected yet", metricName, agentTagContext.getTagObjectType());
				} else {
					// True only when the device is itself a UDT instance and both flags are set,
					// meaning the UDT is published as its own Sparkplug device.
					boolean convertedDeviceUdtCheck = device.isUdtInstance() && convertUdts && deviceLevelUdtsAsDevices;
					// For such a device, a Bad_NotFound quality means the member tag was removed
					// along with the UDT, so no DDATA is sent. run still flushes the tracker after
					// this return.
					if (convertedDeviceUdtCheck && QualityCode.Bad_NotFound.getCode() == agentTagContext.getQualifiedValue().getQuality().getCode()) {
						logger.info("The {} is a UDT instance treated as Sparkplug Device, and it has been removed. No DDATA is needed for its member tag: {}", deviceId, metricName);
						return;
					}
					logger.debug("Found non-UDT instance and pushing the device tag {} to {}", metricName, device.getSparkplugDescriptor());
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Pushing Device Tag");
					edgeNode.pushDeviceDataTag(deviceId, metricName, agentTagContext, device, agentEventTrackerContext);
					agentEventTrackerManager.addEvent(agentEventTrackerContext, "Done Pushing Device Tag");
				}
			}
		}
	}
}
