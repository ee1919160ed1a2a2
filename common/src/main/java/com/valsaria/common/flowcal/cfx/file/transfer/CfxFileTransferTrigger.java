/*
 * Wraps a Quartz trigger with two pieces of mutable state, a cutoff time and a veto flag, which
 * the listener sets when a trigger fires and reads before its job runs.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import java.util.Date;

import org.quartz.Trigger;

/**
 * Class used by the Quartz scheduler for the history
 */
public class CfxFileTransferTrigger {
	private final Trigger trigger;
	private Date cutoffTime;
	private boolean veto;

	public CfxFileTransferTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	public boolean isVeto() {
		return veto;
	}

	public void setVeto(boolean veto) {
		this.veto = veto;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public Date getCutoffTime() {
		return cutoffTime;
	}

	public void setCutoffTime(Date cutoffTime) {
		this.cutoffTime = cutoffTime;
	}

}
