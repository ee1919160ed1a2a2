/*
 * Defines the fixed names shown for the status, metric and control tags of an MQTT client agent.
 * Most names come with a description string, and the two byte-count metrics also come with a unit
 * string. The class holds only public static final String constants and has no behaviour, so
 * changing a value changes the tag name or text that every user of that constant sees.
 */
package com.valsaria.mqtt.common.gateway.agent;

/**
 * Names follow a pattern: X is the tag name, X_DOCUMENTATION its description and X_ENGUNIT its
 * unit. DEVICES, COUNT_DATA_MESSAGE, SIZE_LAST_DATA_MESSAGE and SIZE_LAST_COMMAND have no
 * description constant, and REFRESH_ALARMS pairs with
 * REFRESH_ALARMS_TRANSMISSION_CONTROL_DOCUMENTATION instead.
 */
public class AgentTag {

	public static final String ONLINE = "Online";
	public static final String ONLINE_DOCUMENTATION = "A read-only tag showing the online status of the MQTT Client";

	public static final String CONNECTION_STATUS = "Connection Status";
	public static final String CONNECTION_STATUS_DOCUMENTATION = "A read-only tag showing the connection status of the MQTT Client";

	public static final String DATE_ONLINE = "Online DateTime";
	public static final String DATE_ONLINE_DOCUMENTATION = "The last time at which the MQTT Client successfully connected";

	public static final String DATE_OFFLINE = "Offline DateTime";
	public static final String DATE_OFFLINE_DOCUMENTATION = "The last time at which the MQTT Client successfully disconnected";

	public static final String DEVICES = "Devices";

	/**
	 * The descriptions of the four metric tags that follow all refer back to this tag by its text,
	 * so renaming RESET_METRICS leaves those descriptions naming the old text.
	 */
	public static final String RESET_METRICS = "Reset Metrics";
	public static final String RESET_METRICS_DOCUMENTATION = "A writable tag to reset the metrics for this Edge Node";

	public static final String LARGEST_MESSAGE = "Largest Mesg Xmit";
	public static final String LARGEST_MESSAGE_DOCUMENTATION = "The largest message size in bytes sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag";
	/**
	 * Unit text for LARGEST_MESSAGE; TOTAL_BYTES_TRANSMITTED_ENGUNIT carries the same value for
	 * the byte total.
	 */
	public static final String LARGEST_MESSAGE_ENGUNIT = "bytes";

	public static final String LARGEST_MESSAGE_TIMESTAMP = "Largest Mesg Xmit Timestamp";
	public static final String LARGEST_MESSAGE_TIMESTAMP_DOCUMENTATION = "The time at which the largest message was sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag";

	public static final String TOTAL_MESSAGES_TRANSMITTED = "Total Mesg Xmit";
	public static final String TOTAL_MESSAGES_TRANSMITTED_DOCUMENTATION = "The number of messages sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag";

	public static final String TOTAL_BYTES_TRANSMITTED = "Total Bytes Xmit";
	public static final String TOTAL_BYTES_TRANSMITTED_DOCUMENTATION = "The number of bytes sent by the Edge Node since the last time the metrics were reset via the Edge Node Reset Metrics tag";
	public static final String TOTAL_BYTES_TRANSMITTED_ENGUNIT = "bytes";

	/**
	 * This has the same text as REFRESH_EDGE_NODE_REQUIRED below, and the two description strings
	 * are identical too, so both constants name one tag.
	 */
	public static final String REFRESH_REQUIRED = "Refresh Required";
	public static final String REFRESH_REQUIRED_DOCUMENTATION = "A tag indicating the new tags have been identified by the module for this Edge Node and a refresh is required.";

	/**
	 * DISCOVER_EDGE_NODES is the writable request and DISCOVER_EDGE_NODES_REQUIRED the matching
	 * indicator that such a request is needed; the REFRESH_EDGE_NODE group below follows the same
	 * request, completion time and indicator pattern.
	 */
	public static final String DISCOVER_EDGE_NODES = "Discover Edge Nodes";
	public static final String DISCOVER_EDGE_NODES_DOCUMENTATION = "A writeable tag to request the BIRTH sequence for any new Edge Nodes to be published and the info tags created in the Module Info folder.";

	public static final String DISCOVER_EDGE_NODES_REQUIRED = "Discover Edge Nodes Required";
	public static final String DISCOVER_EDGE_NODES_REQUIRED_DOCUMENTATION = "A tag indicating there are new Edge Nodes present on the gateway that have not birthed yet and a Discover Edge Nodes request is required";

	public static final String REFRESH_EDGE_NODE = "Refresh Edge Node";
	public static final String REFRESH_EDGE_NODE_DOCUMENTATION = "A writeable tag to request a refresh of the Edge Node. This will force the Edge Node to disconnect and reconnect resulting in the sending of NDEATH, NBIRTH and DBIRTH messages";

	public static final String REFRESH_EDGE_NODE_LAST_REFRESH = "Last Refresh";
	public static final String REFRESH_EDGE_NODE_LAST_REFRESH_DOCUMENTATION = "The time at which the last Edge Node refresh request was completed";

	public static final String REFRESH_EDGE_NODE_REQUIRED = "Refresh Required";
	public static final String REFRESH_EDGE_NODE_REQUIRED_DOCUMENTATION = "A tag indicating the new tags have been identified by the module for this Edge Node and a refresh is required.";

	public static final String REFRESH_ALARMS = "Refresh Alarms";
	public static final String REFRESH_ALARMS_TRANSMISSION_CONTROL_DOCUMENTATION = "A writeable tag to request a full alarm refresh. This will force all Edge Nodes to publish all current alarms";

	/**
	 * Writable switch whose description ties it to TAGS_PER_SECOND further down.
	 */
	public static final String ENABLE_TAG_TRACKING = "Enable Tag Tracking";
	public static final String ENABLE_TAG_TRACKING_DOCUMENTATION = "Writable tag to control whether or not to update Tags Per Second";

	public static final String TAG_COUNT = "Tag Count";
	public static final String TAG_COUNT_DOCUMENTATION = "The number of tags identified for this Edge Node";

	public static final String TAGS_PER_SECOND = "Tags Per Second";
	public static final String TAGS_PER_SECOND_DOCUMENTATION = "The number of tags changes published per second with the value updated every two seconds";

	/**
	 * REDUNDANCY_ROLE and REDUNDANCY_STATE report the platform's redundancy setup; their allowed
	 * values are spelled out only in the description text.
	 */
	public static final String REDUNDANCY_ROLE = "Redundancy Role";
	public static final String REDUNDANCY_ROLE_DOCUMENTATION = "The redundancy configuration of the Ignition system that the module is installed on. Options are Independent, Master and Backup";

	public static final String REDUNDANCY_STATE = "Redundancy State";
	public static final String REDUNDANCY_STATE_DOCUMENTATION = "The redundancy status of the Ignition system that the module is installed on. Options are Active or Cold";
	
	public static final String COUNT_DATA_MESSAGE = "Data Message Count";
	
	public static final String SIZE_LAST_DATA_MESSAGE = "Last Data Message Size";
	
	public static final String SIZE_LAST_COMMAND = "Last Command Size";
	
	/**
	 * Its description limits the count to QoS 1 and QoS 2 sends, the MQTT levels that wait for
	 * acknowledgement and so hold an in-flight slot until acknowledged.
	 */
	public static final String IN_FLIGHT_PERMITS_FREE = "In-flight Permits Free";
	public static final String IN_FLIGHT_PERMITS_FREE_DOCUMENTATION = "The number of available slots for sending additional QoS1 and QoS2 messages";
}
