/*
 * Listens to Quartz trigger events and skips a regular trigger's job when it fires shortly after
 * its companion trigger whose key name ends in "_cutoff". triggerFired either records the cutoff
 * time on the shared map entry or turns that time into a veto flag. vetoJobExecution then reads
 * and clears the flag. Both callbacks look up entries in the singleton CfxFileTransferTriggerMap
 * and ignore triggers that have no entry.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used by the Quartz scheduler for the history
 */
public class CfxFileTransferTriggerListener implements TriggerListener {
	private static Logger logger = LoggerFactory
			.getLogger(CfxFileTransferTriggerListener.class.getName());
	private final static String LISTENER_NAME = "CfxFileTransferTriggerListener";
	@Override
	public String getName() {
		return LISTENER_NAME;
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
		String triggerKeyName = trigger.getKey().getName();
		logger.info("The '{}' fired (priority={})", triggerKeyName, trigger.getPriority());
		
		// Strips the suffix so a cutoff trigger updates its regular trigger's entry; for example
		// "daily_cutoff" becomes "daily", while "daily" stays as it is.
		String triggerName = triggerKeyName.endsWith("_cutoff")
				? triggerKeyName.substring(0, triggerKeyName.indexOf("_cutoff"))
				: triggerKeyName;
		CfxFileTransferTriggerMap cfxFileTransferTriggerMap = CfxFileTransferTriggerMap.getInstance();

		if (!cfxFileTransferTriggerMap.hasEntry(triggerName)) {
			return;
		}

		Date now = new Date();
		CfxFileTransferTrigger cfxPublishTrigger = cfxFileTransferTriggerMap.getEntry(triggerName);

		if (triggerKeyName.endsWith("_cutoff")) {
			cfxPublishTrigger.setCutoffTime(now);
		} else {
			if (cfxPublishTrigger.getCutoffTime() != null) {
				// Example: a cutoff recorded at 10:00:00 and a regular firing at 10:01:30 give
				// 90000 ms, which is under 120000, so the veto is set; a negative difference never
				// vetoes.
				long timeDiff = now.getTime() - cfxPublishTrigger.getCutoffTime().getTime();
				// Veto the regular trigger if it fires within two minutes after the cutoff trigger
				if (timeDiff >= 0 && timeDiff < 120000L) {
					logger.info("Setting a 'veto' flag in the '{}'", triggerName);
					cfxPublishTrigger.setVeto(true);
				}

				// Cleared whether or not a veto was set, so one cutoff affects only the next
				// regular firing.
				cfxPublishTrigger.setCutoffTime(null);
			}
		}
	}

	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		boolean ret = false;
		String triggerKeyName = trigger.getKey().getName();
		CfxFileTransferTriggerMap cfxFileTransferTriggerMap = CfxFileTransferTriggerMap.getInstance();
		if (cfxFileTransferTriggerMap.hasEntry(triggerKeyName)) {
			CfxFileTransferTrigger cfxFileTransferTrigger = cfxFileTransferTriggerMap.getEntry(triggerKeyName);
			if (cfxFileTransferTrigger.isVeto()) {
				logger.info("Setting a veto on job execution for the '{}'. The next fire time is: {}..", triggerKeyName, trigger.getNextFireTime());
				ret = true;
				// Reset once consumed, so only this one execution is skipped.
				cfxFileTransferTrigger.setVeto(false);
			}
		}
		return ret;
	}

	@Override
	public void triggerMisfired(Trigger trigger) {
		logger.info("The '{}' misfired", trigger.getKey().getName());
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			Trigger.CompletedExecutionInstruction triggerInstructionCode) {
		logger.info("The '{}' complete", trigger.getKey().getName());
	}
}
