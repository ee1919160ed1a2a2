/*
 * Mirrors the common HashingAlgorithm values in a local enum that a record field can store, and
 * maps each constant back to its matching HashingAlgorithm through one static converter.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.crypto.HashingAlgorithm;

/**
 *	Provides the ability to wrap the common HashingAlgorithm for use with having a persistence record field to store the value.
 */
public enum HashingAlgorithmRecordEnumWrapper {

    SHA_1, SHA_224, SHA_256, SHA_384, SHA_512;

    /**
     * Compares by identity against each constant in turn; for example SHA_384 fails the first
     * three checks and returns HashingAlgorithm.SHA_384.
     */
    public static HashingAlgorithm toHashingAlgorithm(HashingAlgorithmRecordEnumWrapper hashingAlgorithmRecordEnumWrapper) {
        if (HashingAlgorithmRecordEnumWrapper.SHA_1 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_1;
        }
        if (HashingAlgorithmRecordEnumWrapper.SHA_224 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_224;
        }
        if (HashingAlgorithmRecordEnumWrapper.SHA_256 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_256;
        }
        if (HashingAlgorithmRecordEnumWrapper.SHA_384 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_384;
        }
        if (HashingAlgorithmRecordEnumWrapper.SHA_512 == hashingAlgorithmRecordEnumWrapper) {
            return HashingAlgorithm.SHA_512;
        }

        // Reached only for a null argument, since every constant has a branch above.
        return null;
    }

}
