/*
 * Builds slash-separated tag paths rooted at the "Edge Nodes" folder, builds Sparkplug command
 * topics, and classifies metric names by their info prefixes. Every method is a static string
 * concatenation with no shared state. Null arguments are not rejected: StringBuffer appends them
 * as the text "null".
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.util.StringUtils;

public class EnginePathGenerator {

	public static final String EDGE_NODES = "Edge Nodes";
	public static final String NODE_INFO = "Node Info/";
	public static final String NODE_CONTROL = "Node Control/";
	public static final String DEVICE_INFO = "Device Info/";

	public static final String SPARKPLUG_NODE_CMD = "NCMD";
	public static final String SPARKPLUG_NODE_DATA = "NDATA";
	public static final String SPARKPLUG_NODE_BIRTH = "NBIRTH";
	public static final String SPARKPLUG_NODE_DEATH = "NDEATH";

	public static final String SPARKPLUG_DEVICE_CMD = "DCMD";
	public static final String SPARKPLUG_DEVICE_DATA = "DDATA";
	public static final String SPARKPLUG_DEVICE_BIRTH = "DBIRTH";
	public static final String SPARKPLUG_DEVICE_DEATH = "DDEATH";

	public static String generateNodeControlTagName(String name) {
		return new StringBuffer().append(NODE_CONTROL).append(name).toString();
	}

	/**
	 * Example: groupId "G1" and edgeNodeName "N1" give "Edge Nodes/G1/N1/". The trailing slash
	 * lets a caller append a tag name directly.
	 */
	public static String generateNodeTagPrefix(String groupId, String edgeNodeName) {
		return new StringBuffer()
				.append(EDGE_NODES).append("/")
				.append(groupId).append("/")
				.append(edgeNodeName).append("/")
				.toString();
	}

	public static String generateDeviceTagPrefix(String groupId, String edgeNodeName, String deviceName) {
		return new StringBuffer()
				.append(EDGE_NODES).append("/")
				.append(groupId).append("/")
				.append(edgeNodeName).append("/")
				.append(deviceName).append("/")
				.toString();
	}
	
	/**
	 * This is the node prefix followed by NODE_INFO. For example, "G1" and "N1" give "Edge
	 * Nodes/G1/N1/Node Info/".
	 */
	public static String generateNodeInfoTagPrefix(String groupId, String edgeNodeName) {
		return new StringBuffer()
				.append(EDGE_NODES).append("/")
				.append(groupId).append("/")
				.append(edgeNodeName).append("/")
				.append(NODE_INFO)
				.toString();
	}

	public static String generateDeviceInfoTagPrefix(String groupId, String edgeNodeName, String deviceName) {
		return new StringBuffer()
				.append(EDGE_NODES).append("/")
				.append(groupId).append("/")
				.append(edgeNodeName).append("/")
				.append(deviceName).append("/")
				.append(DEVICE_INFO)
				.toString();
	}

	/**
	 * The topic order is namespace, group, verb, then node. For example, "ns", "G1" and "N1" give
	 * "ns/G1/NCMD/N1". Unlike the tag paths above, the verb comes before the node id.
	 */
	public static String generateNodeCmdTopic(String namespace, String groupId, String edgeNodeName) {
		return new StringBuffer().append(namespace).append("/").append(groupId).append("/")
				.append(SPARKPLUG_NODE_CMD).append("/").append(edgeNodeName).toString();
	}

	/**
	 * This uses the same layout as the node topic with the device appended, for example
	 * "ns/G1/DCMD/N1/D1".
	 */
	public static String generateDeviceCmdTopic(String namespace, String groupId, String edgeNodeId, String deviceId) {
		return new StringBuffer().append(namespace).append("/").append(groupId).append("/")
				.append(SPARKPLUG_DEVICE_CMD).append("/").append(edgeNodeId).append("/").append(deviceId).toString();
	}

	/**
	 * This is a prefix test only. "Device Info/Serial" is true, but a full path such as "Edge
	 * Nodes/G1/N1/Node Info/X" is false. A null name yields false.
	 */
	public static boolean isInfoMetric(String name) {
		return name != null
				&& (name.startsWith(DEVICE_INFO) || name.startsWith(NODE_INFO));
	}

	/**
	 * Unlike isInfoMetric, this method calls equals on name directly, so the caller must pass a
	 * non-null name. It returns true only for the one name joined from NODE_INFO and "Transmission
	 * Version".
	 */
	public static boolean isCustomInfoMetric(String name) {
		if (name.equals(StringUtils.join(new String[]{NODE_INFO, "Transmission Version"}))) {
			return true;
		}
		return false;
	}
}
