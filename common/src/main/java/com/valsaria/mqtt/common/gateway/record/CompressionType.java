/*
 * Compression choices: none, deflate or gzip.
 */
package com.valsaria.mqtt.common.gateway.record;

public enum CompressionType {
    NONE,
    DEFLATE,
    GZIP
}
