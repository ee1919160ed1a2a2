/*
 * Holds the record field names shared by record producers; interface fields are implicitly public,
 * static and final.
 */
package com.valsaria.common.efm.protocol.model;

public interface Recordizable {
    static String RECORD_FIELD_READ_TIME = "read_time";
    static String RECORD_FIELD_SIGNATURE = "signature";
    static String RECORD_FIELD_DEVICE_TYPE = "device_type";
    static String RECORD_FIELD_DEVICE_DESC = "device_desc";
}
