/*
 * A Device subclass that, when trace logging is on, logs each configured path to the device at
 * construction. It also exposes the device's metric names.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.gateway.Device;
import com.valsaria.common.gateway.EdgeNode;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.List;
import java.util.Set;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDevice extends Device {
    private static Logger logger = LoggerFactory.getLogger(AgentDevice.class.getName());

	public AgentDevice(final EdgeNode<?> edgeNode, final EdgeNodeDescriptor edgeNodeDescriptor, final String deviceId, final List<TagPath> configuredDevicePaths, TagPath pathToDevice, boolean isUdtDevice) {
		super(edgeNode, edgeNodeDescriptor, deviceId, configuredDevicePaths, pathToDevice, isUdtDevice);

		// The check keeps the loop and the toStringFull calls from running at all unless trace
		// logging is enabled.
		if (logger.isTraceEnabled()) {
			// A null list and an empty list both lead to the single "No configuredPathsToDevice"
			// trace line.
			if (configuredDevicePaths != null && !configuredDevicePaths.isEmpty()) {
				for (TagPath configuredPathsToDevice : configuredDevicePaths) {
					logger.trace("For Device: {}/{}: configuredPathsToDevice: {}", edgeNodeDescriptor, deviceId, configuredPathsToDevice.toStringFull());
				}
			} else {
				logger.trace("For Device: {}/{}: No configuredPathsToDevice", edgeNodeDescriptor, deviceId);
			}
		}
	}
	
	public Set<String> getMetricNames() {
		// The names are the keys of the metric context map inherited from Device.
		return getMetricContextMap().keySet();
	}
}
