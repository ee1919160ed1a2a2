package com.valsaria.common.efm.record.model;

/**
 * Callback a device side implements to reload meter configuration on request.
 */
public interface MeterConfigRefreshHandler {

    public void refreshMeterConfiguration() throws Exception;
    public String getDeviceDescriptor();

}
