/*
 * Base state for a device under an edge node. It holds an identity built from the group, edge node
 * and device IDs, an online flag with the time of the last change in each direction, birth, death
 * and data message counters, the sizes of the last data message and command, and the payload
 * handler given at construction. Subclasses supply resetMetrics and use the protected counters and
 * setters.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.mqtt.common.model.payload.PayloadHandler;

import java.util.Date;

import org.eclipse.tahu.message.model.DeviceDescriptor;

public abstract class Device<A>
{
	private final DeviceDescriptor deviceDescriptor;
	private boolean online;
	private long numDataMessages;
	private Date onlineTimestamp;
	private Date offlineTimestamp;
	private long numBirths;
	private long numDeaths;
	private long sizeOfLastDataMessage;
	private long sizeOfLastCommand;
	private PayloadHandler payloadHandler;

	public Device(String id, String groupId, String edgeNodeId, PayloadHandler payloadHandler)
	{
		// Set stuff
		this.deviceDescriptor = new DeviceDescriptor(groupId, edgeNodeId, id);
		this.payloadHandler = payloadHandler;
		
		// Initialize other stuff
		this.online = false;
		this.numDataMessages = 0;
		this.onlineTimestamp = null;
		// A new device counts as offline from construction; onlineTimestamp stays null until the
		// device first goes online.
		this.offlineTimestamp = new Date();
		this.numBirths = 0;
		this.numDeaths = 0;
		this.sizeOfLastDataMessage = 0;
		this.sizeOfLastCommand = 0;
	}

	public String getGroupId()
	{
		return this.deviceDescriptor.getGroupId();
	}

	public String getEdgeNodeId()
	{
		return this.deviceDescriptor.getEdgeNodeId();
	}

	public String getId()
	{
		return this.deviceDescriptor.getDeviceId();
	}

	public DeviceDescriptor getDeviceDescriptor()
	{
		return this.deviceDescriptor;
	}

	public boolean isOnline()
	{
		return online;
	}

	public abstract void resetMetrics();

	/**
	 * Each call stamps the current time on the side it moves to and leaves the other stamp as it
	 * was. After going on and then off, both stamps hold the latest transitions, and calling
	 * setOnline(true) twice moves onlineTimestamp forward even though the state did not change.
	 */
	public void setOnline(boolean state)
	{
		this.online = state;
		if (state)
		{
			this.onlineTimestamp = new Date();
		}
		else
		{
			this.offlineTimestamp = new Date();
		}
	}

	protected long getNumDataMessages()
	{
		return numDataMessages;
	}

	protected void incDataMessageCount()
	{
		this.numDataMessages += 1;
	}

	protected void resetDataMessageCount()
	{
		this.numDataMessages = 0;
	}

	public Date getOnlineTimestamp()
	{
		return onlineTimestamp;
	}

	protected void setOnlineTimestamp(Date onlineTimestamp)
	{
		this.onlineTimestamp = onlineTimestamp;
	}

	public Date getOfflineTimestamp()
	{
		return offlineTimestamp;
	}

	protected void setOfflineTimestamp(Date offlineTimestamp)
	{
		this.offlineTimestamp = offlineTimestamp;
	}

	protected long getNumBirths()
	{
		return numBirths;
	}

	protected void incBirthMessageCount()
	{
		this.numBirths += 1;
	}

	protected void resetBirthMessageCount()
	{
		this.numBirths = 0;
	}

	public long getNumDeaths()
	{
		return numDeaths;
	}

	protected void incDeathMessageCount()
	{
		this.numDeaths += 1;
	}

	protected void resetDeathMessageCount()
	{
		this.numDeaths = 0;
	}

	protected long getSizeOfLastDataMessage()
	{
		return sizeOfLastDataMessage;
	}

	protected void setSizeOfLastDataMessage(long sizeOfLastDataMessage)
	{
		this.sizeOfLastDataMessage = sizeOfLastDataMessage;
	}

	protected long getSizeOfLastCommand()
	{
		return sizeOfLastCommand;
	}

	protected void setSizeOfLastCommand(long sizeOfLastCommand)
	{
		this.sizeOfLastCommand = sizeOfLastCommand;
	}

	/**
	 * Returns the handler passed to the constructor.
	 */
	public PayloadHandler getEnginePayload() {
		return payloadHandler;
	}

}
