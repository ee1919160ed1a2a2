/*
 * Carries the Sparkplug identity of one tag (group, edge node, optional device and metric name)
 * together with its Ignition tag path, object type, type id, data type, tracer flag and
 * configuration. The two descriptors have no setters: updateDescriptors derives them from the
 * three ids. Every id change, in the two id-taking constructors or the three id setters, reruns it
 * so the descriptors stay in step. The other fields are plain getters and setters with no
 * cross-checks.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

public class SparkplugTagInfo {
	
	private String groupId;
	private String nodeId;
	private String deviceId;
	private EdgeNodeDescriptor edgeNodeDescriptor;
	private SparkplugDescriptor sparkplugDescriptor;
	private String metricName;
	
	private TagPath tagPath;
	private TagObjectType tagObjectType;
	private String typeId;
	private DataType dataType;
	private boolean tagEventTracer;
	private TagConfiguration tagConfiguration;
	
	/**
	 * Builds from explicit ids; descriptors are derived as soon as the ids are stored, and
	 * deviceTagName becomes the metric name. A null tracer flag is stored as false.
	 */
	public SparkplugTagInfo(String groupId, String nodeId, String deviceId, String deviceTagName, 
							TagPath tagPath, TagObjectType tagObjectType, String typeId, DataType dataType, Boolean tagEventTracer, 
							TagConfiguration tagConfiguration) {
		this.groupId = groupId;
		this.nodeId = nodeId;
		this.deviceId = deviceId;
		updateDescriptors();
		this.metricName = deviceTagName;
		this.tagPath = tagPath;
		this.tagObjectType = tagObjectType;
		this.typeId = typeId;
		this.dataType = dataType;
		this.tagEventTracer = tagEventTracer == null ? false : tagEventTracer;
		this.tagConfiguration = tagConfiguration;
	}
	
	/**
	 * Takes group and node ids from an existing edge node descriptor. A null descriptor leaves
	 * both ids null, so updateDescriptors sets both descriptors to null whatever deviceId is.
	 */
	public SparkplugTagInfo(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, String deviceTagName, 
						TagPath tagPath, TagObjectType tagObjectType, String typeId, DataType dataType, Boolean tagEventTracer, 
						TagConfiguration tagConfiguration) {
		this.groupId = edgeNodeDescriptor != null ? edgeNodeDescriptor.getGroupId() : null;
		this.nodeId = edgeNodeDescriptor != null ? edgeNodeDescriptor.getEdgeNodeId() : null;
		this.deviceId = deviceId;
		updateDescriptors();
		this.metricName = deviceTagName;
		this.tagPath = tagPath;
		this.tagObjectType = tagObjectType;
		this.typeId = typeId;
		this.dataType = dataType;
		this.tagEventTracer = tagEventTracer == null ? false : tagEventTracer;
		this.tagConfiguration = tagConfiguration;
	}
		
	/**
	 * Leaves every reference field null and the tracer flag false; descriptors stay null until
	 * both group and node ids are set through the setters.
	 */
	public SparkplugTagInfo() {}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
		updateDescriptors();
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
		updateDescriptors();
	}
	
	/**
	 * True only when a device id is set; with group and node ids also present, the Sparkplug
	 * descriptor is then a DeviceDescriptor.
	 */
	public boolean hasDeviceId() {
		return this.deviceId != null;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		updateDescriptors();
	}

	public EdgeNodeDescriptor getEdgeNodeDescriptor() {
		return edgeNodeDescriptor;
	}

	public SparkplugDescriptor getSparkplugDescriptor() {
		return sparkplugDescriptor;
	}

	public String getMetricName() {
		return metricName;
	}
	
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public TagPath getTagPath() {
		return tagPath;
	}

	public void setTagPath(TagPath tagPath) {
		this.tagPath = tagPath;
	}

	public TagObjectType getTagObjectType() {
		return tagObjectType;
	}

	public void setTagObjectType(TagObjectType tagObjectType) {
		this.tagObjectType = tagObjectType;
	}
	
	public String getTypeId() {
		return typeId;
	}
	
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public boolean isTagEventTracer() {
		return tagEventTracer;
	}
	
	/**
	 * Null is stored as false so isTagEventTracer can return a primitive.
	 */
	public void setTagEventTracer(Boolean tagEventTracer) {
		this.tagEventTracer = tagEventTracer == null ? false : tagEventTracer;
	}

	public TagConfiguration getTagConfiguration() {
		return tagConfiguration;
	}

	public void setTagConfiguration(TagConfiguration tagConfiguration) {
		this.tagConfiguration = tagConfiguration;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists the ids and the Sparkplug descriptor but not the separate edge node descriptor.
		StringBuilder builder = new StringBuilder();
		builder.append("SparkplugTagInfo [groupId=");
		builder.append(groupId);
		builder.append(", nodeId=");
		builder.append(nodeId);
		builder.append(", deviceId=");
		builder.append(deviceId);
		builder.append(", sparkplugDescriptor=");
		builder.append(sparkplugDescriptor);
		builder.append(", metricName=");
		builder.append(metricName);
		builder.append(", tagPath=");
		builder.append(tagPath);
		builder.append(", tagObjectType=");
		builder.append(tagObjectType);
		builder.append(", typeId=");
		builder.append(typeId);
		builder.append(", dataType=");
		builder.append(dataType);
		builder.append(", tagEventTracer=");
		builder.append(tagEventTracer);
		builder.append(", tagConfiguration=");
		builder.append(tagConfiguration);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Chooses the descriptor level from which ids are present. With group "G1", node "N1" and
	 * device "D1", the Sparkplug descriptor is a DeviceDescriptor for G1/N1/D1. With device null
	 * it is a second EdgeNodeDescriptor for G1/N1. If group or node is null, both descriptors
	 * become null even when a device id is set.
	 */
	private void updateDescriptors() {
		if (groupId != null && nodeId != null && deviceId != null) {
			this.edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, nodeId);
			this.sparkplugDescriptor = new DeviceDescriptor(groupId, nodeId, deviceId);
		} else if (groupId != null && nodeId != null) {
			this.edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, nodeId);
			this.sparkplugDescriptor = new EdgeNodeDescriptor(groupId, nodeId);
		} else {
			this.edgeNodeDescriptor = null;
			this.sparkplugDescriptor = null;
		}
	}
}
