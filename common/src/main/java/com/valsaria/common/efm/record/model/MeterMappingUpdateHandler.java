package com.valsaria.common.efm.record.model;

/**
 *  Interface for methods required to update meter mappings
 */
public interface MeterMappingUpdateHandler {

    /**
     * Identifies the handler whose meter mappings are being updated.
     */
    String getId();

    String getDeviceDescriptor();

    /**
     * Receives the whole replacement mapping as one string.
     */
    void updateMeterConfigurationMap(String updatedMap);

    void updateMeterPeriodicMap(String updatedMap);
}
