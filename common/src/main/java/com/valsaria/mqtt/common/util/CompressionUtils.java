package com.valsaria.mqtt.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import com.valsaria.mqtt.common.gateway.record.CompressionType;

/**
 * Compresses payload bytes with the configured compression type.
 */
public class CompressionUtils {

    /**
     * The bytes compressed with DEFLATE or GZIP; with NONE or no type they are returned as given.
     */
    public static byte[] compressBytes(byte[] bytes, CompressionType compressionType) throws IOException {
        if (compressionType == null || compressionType == CompressionType.NONE) {
            // Returns the same array, not a copy.
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any other type is written as zlib-wrapped DEFLATE data.
        try (DeflaterOutputStream compressor = compressionType == CompressionType.GZIP
                ? new GZIPOutputStream(out) : new DeflaterOutputStream(out)) {
            compressor.write(bytes);
        }
        // Read only after the try block closes the stream, which writes the final block and
        // trailer; reading earlier would give truncated output.
        return out.toByteArray();
    }
}
