/*
 * Mirrors the NONE, DEFLATE and GZIP constants of the common CompressionType enum and maps each
 * one to its counterpart of the same name.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.mqtt.common.gateway.record.CompressionType;

public enum CompressionTypeWrapper {
    NONE,
    DEFLATE,
    GZIP;

    public static CompressionType toCompressionType(final CompressionTypeWrapper compressionTypeWrapper) {
        // A null wrapper maps to null rather than to NONE.
        if (null == compressionTypeWrapper) {
            return null;
        }
        if (compressionTypeWrapper == NONE) {
            return CompressionType.NONE;
        } else if (compressionTypeWrapper == DEFLATE) {
            return CompressionType.DEFLATE;
        } else if (compressionTypeWrapper == GZIP) {
            return CompressionType.GZIP;
        }
        // Reached only if a constant is added to this enum without a matching branch above.
        return null;
    }
}
