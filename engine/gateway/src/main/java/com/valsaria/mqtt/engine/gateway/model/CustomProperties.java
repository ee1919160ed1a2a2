/*
 * Bean of three boolean switches and a long reordering timeout that Jackson reads and writes
 * through the @JsonProperty names, which match the field names exactly. Jackson builds it with the
 * no-argument constructor and then sets only the keys present, so any key absent from the JSON
 * keeps the all-off, zero default.
 */
package com.valsaria.mqtt.engine.gateway.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CustomProperties {

	@JsonProperty("allowCustomNamespacesQos1")
	private boolean allowCustomNamespacesQos1;

	@JsonProperty("blockAllCmds")
	private boolean blockAllCmds;

	@JsonProperty("blockAutoRebirth")
	private boolean blockAutoRebirth;

	/**
	 * Stored as given with no range check; zero is the default and negative values pass through
	 * unchanged.
	 */
	@JsonProperty("reorderingTimeout")
	private long reorderingTimeout;

	public CustomProperties() {
		allowCustomNamespacesQos1 = false;
		blockAllCmds = false;
		blockAutoRebirth = false;
		reorderingTimeout = 0;
	}

	/**
	 * Assigns in parameter order; the three booleans come first and have the same type, so
	 * swapping two at a call site still compiles and silently sets the wrong switch.
	 */
	public CustomProperties(boolean _allowCustomNamespacesQos1,
							boolean _blockAllCmds, boolean _blockAutoRebirth, long _reorderingTimeout) {
		allowCustomNamespacesQos1 = _allowCustomNamespacesQos1;
		blockAllCmds = _blockAllCmds;
		blockAutoRebirth = _blockAutoRebirth;
		reorderingTimeout = _reorderingTimeout;

	}

	public boolean isAllowCustomNamespacesQos1() {
		return allowCustomNamespacesQos1;
	}

	public void setAllowCustomNamespacesQos1(boolean allowCustomNamespacesQos1) {
		this.allowCustomNamespacesQos1 = allowCustomNamespacesQos1;
	}

	public boolean isBlockAllCmds() {
		return blockAllCmds;
	}

	public void setBlockAllCmds(boolean blockAllCmds) {
		this.blockAllCmds = blockAllCmds;
	}

	public boolean isBlockAutoRebirth() {
		return blockAutoRebirth;
	}

	public void setBlockAutoRebirth(boolean blockAutoRebirth) {
		this.blockAutoRebirth = blockAutoRebirth;
	}

	public long getReorderingTimeout() {
		return reorderingTimeout;
	}

	public void setReorderingTimeout(long reorderingTimeout) {
		this.reorderingTimeout = reorderingTimeout;
	}

	/**
	 * Writes all four fields in declaration order as name=value pairs, comma separated, inside
	 * CustomProperties [ ].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CustomProperties [allowCustomNamespacesQos1=");
		builder.append(allowCustomNamespacesQos1);
		builder.append(", blockAllCmds=");
		builder.append(blockAllCmds);
		builder.append(", blockAutoRebirth=");
		builder.append(blockAutoRebirth);
		builder.append(", reorderingTimeout=");
		builder.append(reorderingTimeout);
		builder.append("]");
		return builder.toString();
	}
}
