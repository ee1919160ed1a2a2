/*
 * A Sparkplug device that hangs under an EdgeNode and manages its own metrics through
 * MetricManager. Its descriptor is built from the edge node's descriptor plus the device id. Alias
 * lookups are delegated to the parent edge node, which holds the alias tables for all of its
 * devices.
 */
package com.valsaria.common.gateway;

import com.valsaria.common.sparkplug.model.MetricContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Device extends MetricManager {
    
    private static Logger logger = LoggerFactory.getLogger(Device.class.getName());

    private final EdgeNode<?> edgeNode;
    private final EdgeNodeDescriptor edgeNodeDescriptor;
    private final String deviceId;
    private final SparkplugDescriptor deviceDescriptor;
    private final boolean udtInstance;
    
    public Device(EdgeNode<?> edgeNode, EdgeNodeDescriptor edgeNodeDescriptor,
            String deviceId, List<TagPath> tagPaths, TagPath pathToDevice, boolean udtInstance) {
        super(tagPaths, pathToDevice);
        this.edgeNode = edgeNode;
        this.edgeNodeDescriptor = edgeNodeDescriptor;
        // For example, with an edge node descriptor for group G and node N and device id D, this
        // descriptor identifies device D under G/N, and it is the key the parent uses for this
        // device's aliases.
        this.deviceDescriptor = new DeviceDescriptor(edgeNodeDescriptor, deviceId);
        this.deviceId = deviceId;
        this.udtInstance = udtInstance;
    }

    @Override
    public EdgeNodeDescriptor getEdgeNodeDescriptor() {
        return edgeNodeDescriptor;
    }
    
    @Override
    public SparkplugDescriptor getSparkplugDescriptor() {
        return deviceDescriptor;
    }

    public TagPath getPathToDevice() {
        return getPathToMetricManager();
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    public boolean isUdtInstance() {
        return udtInstance;
    }

    @Override
    public Map<String, MetricContext> getMetricContextMap() {
        // Only the outer map is wrapped, so callers can read but not add or remove contexts; the
        // MetricContext values themselves are not copied.
        return Collections.unmodifiableMap(super.getMetricContextMap());
    }
    
    @Override
    public Map<String, String> getUdtInstanceMetricMap() {
        return Collections.unmodifiableMap(super.getUdtInstanceMetricMap());
    }
    
    @Override
    public String getMetricName(Long alias) {
        // Aliases are stored on the edge node per descriptor, so this returns null if no alias was
        // registered under this device's descriptor.
        return edgeNode.getMetricName(deviceDescriptor, alias);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Device [edgeNode=");
        // Only the edge node's descriptor is printed; EdgeNode.toString prints its devices map, so
        // printing the whole edge node here would recurse endlessly.
        builder.append(edgeNode.getEdgeNodeDescriptor());
        builder.append(", edgeNodeDescriptor=");
        builder.append(edgeNodeDescriptor);
        builder.append(", deviceId=");
        builder.append(deviceId);
        builder.append(", deviceDescriptor=");
        builder.append(deviceDescriptor);
        builder.append("]");
        return builder.toString();
    }
}
