/*
 * Holds the relative names of status and counter tags. These names are appended to node or server
 * tag path prefixes, so changing one moves where those tags are created, updated and browsed.
 */
package com.valsaria.mqtt.engine.gateway.model;

public class EngineTag {

	/**
	 * EngineEdgeNode uses this name both to create the Online tag and to check that it still
	 * exists with Boolean type.
	 */
	public static String ONLINE = "Online";
	public static String COUNT_BIRTH = "Birth Count";
	public static String COUNT_DEATH = "Death Count";
	public static String DATE_ONLINE = "Online DateTime";
	public static String DATE_OFFLINE = "Offline DateTime";
	/**
	 * Any write to this tag triggers resetMetrics through the handler registered in
	 * EngineEdgeNode.
	 */
	public static String RESET_INFO = "Reset Info";
	public static String DATA_LATENCY = "Data Latency";
	public static String PROCESSING_LATENCY = "Message Processing Latency";
	public static String PRIMARY_HOST_STATE = "Primary Host State";
	public static String SERVER_URL = "Target Server URL";
	public static String SERVER_LATENCY = "Server Latency";
	public static String CONNECTED_NODES = "Connected Nodes";
	public static String MESSAGES_PER_SECOND = "Messages Per Second";
	public static String CLIENT_ID = "MQTT Client ID";
	public static String ENABLE_LATENCY_CHECK = "Enable Latency Check";
	public static String LATENCY_CHECK_PERIOD = "Latency Check Period";
	public static String CURRENT_SERVER = "Current Server";
	/**
	 * EngineEdgeNode republishes this tag after every increment or reset of the received byte
	 * total.
	 */
	public static String TOTAL_BYTES_RECEIVED = "Total Bytes Recvd";
	public static String TOTAL_BYTES_TRANSMITTED = "Total Bytes Xmit";
	public static String COUNT_DATA_MESSAGE = "Data Message Count";
	public static String SIZE_LAST_DATA_MESSAGE = "Last Data Message Size";
	public static String SIZE_LAST_COMMAND = "Last Command Size";
}
