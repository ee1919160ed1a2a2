/*
 * Defines four enum constants that carry no fields or behaviour of their own.
 */
package com.valsaria.mqtt.engine.gateway.record;

public enum BasicFileAttributesPolicyEnum {
    IGNORE,
    APPEND_TO_FILENAME,
    UPDATE_FILE_ATTRIBUTES,
    APPEND_AND_UPDATE
}
