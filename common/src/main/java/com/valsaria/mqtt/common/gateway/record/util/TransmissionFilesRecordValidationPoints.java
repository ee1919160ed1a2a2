/*
 * Enum of validation points with a single constant, AUTO.
 */
package com.valsaria.mqtt.common.gateway.record.util;

public enum TransmissionFilesRecordValidationPoints {
    AUTO
}
