/*
 * Holds one process-wide map from Quartz trigger key name to its CfxFileTransferTrigger wrapper,
 * which the listener's firing and veto callbacks share.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used by the Quartz scheduler for the history
 */
public class CfxFileTransferTriggerMap {
	private static CfxFileTransferTriggerMap instance;
	private Map<String, CfxFileTransferTrigger> triggerMap;

	private CfxFileTransferTriggerMap() {
		triggerMap = new HashMap<>();
	}

	public static CfxFileTransferTriggerMap getInstance() {
		if (instance == null) {
			// Created lazily on the first call.
			instance = new CfxFileTransferTriggerMap();
		}
		return instance;
	}

	public boolean hasEntry(String triggerName) {
		return triggerMap.containsKey(triggerName);
	}

	public CfxFileTransferTrigger getEntry(String triggerName) {
		return triggerMap.get(triggerName);
	}

	public void addEntry(CfxFileTransferTrigger trigger) {
		// Keyed by the wrapped trigger's key name, so adding another wrapper with the same name
		// replaces the earlier one.
		triggerMap.put(trigger.getTrigger().getKey().getName(), trigger);
	}

}
