/*
 * Mirrors the five SHA variants of the common HashingAlgorithm enum under the same constant names.
 * It converts both ways: instanceOf parses a string, and toHashingAlgorithm maps a constant to its
 * counterpart.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.crypto.HashingAlgorithm;

public enum HashingAlgorithmRecordEnumWrapper {
    SHA_1,
    SHA_224,
    SHA_256,
    SHA_384,
    SHA_512;

    /**
     * Accepts the algorithm's display name (e.g. "SHA-256") or constant name (e.g. "SHA_256");
     * any other string, including null, yields null.
     */
    public static HashingAlgorithmRecordEnumWrapper instanceOf(String hashingAlgorithm) {
        HashingAlgorithm algorithm = HashingAlgorithm.fromName(hashingAlgorithm);
        // valueOf(algorithm.name()) depends on both enums sharing constant names. A
        // HashingAlgorithm constant that is not listed here would throw IllegalArgumentException.
        return algorithm == null ? null : valueOf(algorithm.name());
    }

    public static HashingAlgorithm toHashingAlgorithm(final HashingAlgorithmRecordEnumWrapper hashingAlgorithmRecordEnumWrapper) {
        if (SHA_1 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_1;
        } else if (SHA_224 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_224;
        } else if (SHA_256 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_256;
        } else if (SHA_384 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_384;
        } else if (SHA_512 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_512;
        }
        // Null input ends here and returns null.
        return null;
    }
}
