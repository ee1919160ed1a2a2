package com.valsaria.common.efm.record.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the configuration values of a meter in insertion order.
 */
public class MeterConfigEntryMap {

    private List<MeterConfigValue> configValuesList = new ArrayList<MeterConfigValue>();

    /**
     * Returns the backing list itself, so changes made by a caller are seen by this map.
     */
    public List<MeterConfigValue> getMeterConfigValues() {
        return configValuesList;
    }

    /**
     * Duplicates are not filtered; each call appends another entry.
     */
    public void addConfigValue(MeterConfigValue configValue) {
        configValuesList.add(configValue);
    }

    public boolean isEmpty() {
        return configValuesList.isEmpty();
    }

}
