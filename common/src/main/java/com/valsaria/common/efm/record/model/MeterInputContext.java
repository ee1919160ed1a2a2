package com.valsaria.common.efm.record.model;

/**
 * Bundles a meter name, an input descriptor and an optional alarm code for processing one meter
 * input.
 */
public class MeterInputContext {

    private String meterName;
    private MeterInputDescriptor inputDescriptor;
    private Integer alarmCode;

    public MeterInputContext(String meterName, MeterInputDescriptor inputDescriptor, Integer alarmCode) {
        this.meterName = meterName;
        this.inputDescriptor = inputDescriptor;
        this.alarmCode = alarmCode;
    }

    public String getMeterName() {
        return this.meterName;
    }

    /**
     * Reads through to the descriptor, so the descriptor must be non-null when this is called.
     */
    public String getInputId() {
        return inputDescriptor.getInputId();
    }

    public MeterInputDescriptor getInputDescriptor() {
        return this.inputDescriptor;
    }

    public Integer getAlarmCode() {
        return this.alarmCode;
    }

}
