/*
 * Keeps the live state of one edge node in a group: an online flag, message and byte counters,
 * rebirth details, online and offline timestamps, the MQTT server and host client it is tied to,
 * and its devices keyed by name. Subclasses choose the device type D. The device map is a
 * ConcurrentHashMap, while the scalar fields are plain and unsynchronized. checkOnline ties the
 * node to the current set of MQTT clients, and resetMetrics clears the node's counters and then
 * asks each device to clear its own.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.common.mqtt.client.CirrusClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEdgeNodeContainer<D extends Device<A>, A> {

	private static Logger logger = LoggerFactory.getLogger(AbstractEdgeNodeContainer.class.getName());

	/**
	 * The constructor and clearAllCause set NONE; setCause stores whatever value a caller passes.
	 */
	public enum Cause {
		LWT, ECHO, SEQ_NUM, NONE;
	}

	private final String groupId;
	private final String id;
	/**
	 * Stored and returned unchanged; this class never joins keys with it.
	 */
	private final String edgeNodeKeyDelimiter;
	private boolean online;
	private long numDataMessages;
	private long numBirths;
	private long numDeaths;
	private long numRebirths;
	private long totalBytesRecvd;
	private long totalBytesXmit;
	private MqttServerName mqttServerName;
	private MqttClientId associatedHostAppMqttClientId;
	/**
	 * Stored exactly as given by setMessageSequenceNumber; this class does no wrap-around or
	 * ordering checks.
	 */
	private long messageSequenceNumber;
	private String rebirthCause;
	private long rebirthTimestamp;
	private long onlineTimestamp;
	private long offlineTimestamp;
	private Cause cause;
	private Map<String, D> devices;

	public AbstractEdgeNodeContainer(String groupId, String id, String edgeNodeKeyDelimiter,
			MqttServerName mqttServerName, MqttClientId associatedHostAppMqttClientId) {
		this.cause = Cause.NONE;
		this.devices = new ConcurrentHashMap<>();

		this.groupId = groupId;
		this.id = id;
		this.edgeNodeKeyDelimiter = edgeNodeKeyDelimiter;
		this.mqttServerName = mqttServerName;
		this.associatedHostAppMqttClientId = associatedHostAppMqttClientId;
		this.online = false;
		this.numDataMessages = 0;
		this.numBirths = 0;
		this.numDeaths = 0;
		this.numRebirths = 0;
		this.totalBytesRecvd = 0;
		this.totalBytesXmit = 0;
		this.messageSequenceNumber = 0;
		this.rebirthCause = null;
		this.rebirthTimestamp = 0;
		this.onlineTimestamp = 0;
		// Offline time starts at construction, so a node that has never been online still shows
		// when it was created; online time stays 0 until a subclass sets it.
		this.offlineTimestamp = System.currentTimeMillis();
	}

	public String getGroupId() {
		return this.groupId;
	}

	public String getId() {
		return this.id;
	}

	public String getedgeNodeKeyDelimiter() {
		return this.edgeNodeKeyDelimiter;
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * Unlike Device.setOnline, this changes no timestamp; the timestamp setters are protected, so
	 * a subclass must update them itself.
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * Same body as setOnline; checkOnline calls setOnline, so an override of setOnline runs there
	 * but not here.
	 */
	public void directSetOnline(boolean online) {
		this.online = online;
	}

	public long getNumDataMessages() {
		return numDataMessages;
	}

	public void resetDataMessageCount() {
		this.numDataMessages = 0;
	}

	public void incNumDataMessages() {
		this.numDataMessages += 1;
	}

	public long getNumBirths() {
		return numBirths;
	}

	public void incBirthMessageCount() {
		this.numBirths += 1;
	}

	public void resetBirthMessageCount() {
		this.numBirths = 0;
	}

	public long getNumDeaths() {
		return numDeaths;
	}

	public void incDeathMessageCount() {
		this.numDeaths += 1;
	}

	public void resetDeathMessageCount() {
		this.numDeaths = 0;
	}

	public long getNumRebirths() {
		return numRebirths;
	}

	public void incRebirthMessageCount() {
		this.numRebirths += 1;
	}

	public void resetRebirthMessageCount() {
		this.numRebirths = 0;
	}

	public long getTotalBytesRecvd() {
		return totalBytesRecvd;
	}

	/**
	 * The int count is widened and added to a long, so the total can grow past Integer.MAX_VALUE.
	 */
	public void incTotalBytesRecvd(int numBytes) {
		this.totalBytesRecvd += numBytes;
	}

	public void resetTotalBytesRecvd() {
		this.totalBytesRecvd = 0;
	}

	public long getTotalBytesXmit() {
		return totalBytesXmit;
	}

	/**
	 * Overwrites the transmit total, while incTotalBytesXmit adds to it.
	 */
	public void setTotalBytesXmit(long totalBytesXmit) {
		this.totalBytesXmit = totalBytesXmit;
	}

	public void incTotalBytesXmit(int numBytes) {
		this.totalBytesXmit += numBytes;
	}

	public void resetTotalBytesXmit() {
		this.totalBytesXmit = 0;
	}

	public MqttServerName getMqttServerName() {
		return mqttServerName;
	}

	public void setMqttServerName(MqttServerName mqttServerName) {
		this.mqttServerName = mqttServerName;
	}

	public MqttClientId getAssociatedHostAppMqttClientId() {
		return associatedHostAppMqttClientId;
	}

	public void setAssociatedHostAppMqttClientId(MqttClientId associatedHostAppMqttClientId) {
		this.associatedHostAppMqttClientId = associatedHostAppMqttClientId;
	}

	public long getMessageSequenceNumber() {
		return messageSequenceNumber;
	}

	public void setMessageSequenceNumber(long messageSequenceNumber) {
		this.messageSequenceNumber = messageSequenceNumber;
	}

	public String getRebirthCause() {
		return rebirthCause;
	}

	public void setRebirthCause(String rebirthCause) {
		this.rebirthCause = rebirthCause;
	}

	public void resetRebirthCause() {
		this.rebirthCause = null;
	}

	public long getRebirthTimestamp() {
		return rebirthTimestamp;
	}

	public void setRebirthTimestamp(long rebirthTimestamp) {
		this.rebirthTimestamp = rebirthTimestamp;
	}

	public void resetRebirthTimestamp() {
		this.rebirthTimestamp = 0;
	}

	public long getOnlineTimestamp() {
		return onlineTimestamp;
	}

	protected void setOnlineTimestamp(long onlineTimestamp) {
		this.onlineTimestamp = onlineTimestamp;
	}

	public long getOfflineTimestamp() {
		return offlineTimestamp;
	}

	protected void setOfflineTimestamp(long offlineTimestamp) {
		this.offlineTimestamp = offlineTimestamp;
	}

	/**
	 * put replaces any device already stored under the same name; ConcurrentHashMap throws
	 * NullPointerException for a null name or device.
	 */
	public void addDevice(String name, D device) {
		this.devices.put(name, device);
	}

	public void removeDevice(String name) {
		this.devices.remove(name);
	}

	public D getDevice(String name) {
		return devices.get(name);
	}

	public Map<String, D> getAllDevices() {
		// Returns the live concurrent map, not a copy, so puts and removes by callers change this
		// node's devices.
		return this.devices == null ? new HashMap<>() : this.devices;
	}

	public int getNumberDevices() {
		return this.devices.size();
	}

	/**
	 * Counts over a weakly consistent view of the map. If devices are added or removed meanwhile,
	 * the online and offline counts may not sum to getNumberDevices; with three devices, two of
	 * them online, the result is 2.
	 */
	public int getNumberDevicesOnline() {
		int numOnline = 0;
		for (Map.Entry<String, D> entry : this.devices.entrySet()) {
			D device = this.devices.get(entry.getKey());
			if (device.isOnline()) {
				numOnline += 1;
			}
		}
		return numOnline;
	}

	public int getNumberDevicesOffline() {
		int numOffline = 0;
		for (Map.Entry<String, D> entry : this.devices.entrySet()) {
			D device = this.devices.get(entry.getKey());
			if (!device.isOnline()) {
				numOffline += 1;
			}
		}
		return numOffline;
	}

	public void setCause(Cause cause) {
		this.cause = cause;
	}

	public void clearAllCause() {
		this.cause = Cause.NONE;
	}

	public Cause getCause() {
		return this.cause;
	}

	/**
	 * Only an online node is checked. If the map holds a client under this node's server name,
	 * that client's connection count goes up and the node stays online. If not, each known server
	 * name is logged, the node goes offline and its cause resets to NONE. An offline node returns
	 * false and touches no client. Example: a node on server A with clients only for B logs B and
	 * returns false.
	 */
	public boolean checkOnline(Map<MqttServerName, CirrusClient> mqttClients) {
		if (isOnline()) {
			// Verify that we have the MQTT Client in the mqttClients Map of Servers
			CirrusClient mqttClient = mqttClients.get(getMqttServerName());
			if (mqttClient != null) {
				mqttClient.incrementConnectionCount();
			} else {
				logger.error("MQTT Client {} not found. Maybe due to updated MQTT Servers. Setting Offline", getId());
				for (Map.Entry<MqttServerName, CirrusClient> entry : mqttClients.entrySet()) {
					logger.error("Failed to find MQTT client but found {}", entry.getKey());
				}

				setOnline(false);
				clearAllCause();
			}
		}

		return isOnline();
	}

	/**
	 * Clears the counters, rebirth cause and rebirth timestamp, but leaves the online flag, cause,
	 * sequence number, server, host client and online/offline timestamps as they are.
	 */
	public void resetMetrics() {
		this.resetBirthMessageCount();
		this.resetDeathMessageCount();
		this.resetRebirthMessageCount();
		this.resetRebirthCause();
		this.resetRebirthTimestamp();
		this.resetTotalBytesRecvd();
		this.resetTotalBytesXmit();
		this.resetDataMessageCount();

		for (Map.Entry<String, D> entry : this.devices.entrySet()) {
			D device = this.devices.get(entry.getKey());
			// Each device clears its own counters through its subclass's resetMetrics.
			device.resetMetrics();
			this.devices.put(entry.getKey(), device);
		}
	}
}
