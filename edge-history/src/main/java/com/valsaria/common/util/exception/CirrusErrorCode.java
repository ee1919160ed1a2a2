package com.valsaria.common.util.exception;

/**
 * The kind of failure a {@link CirrusException} reports.
 */
public enum CirrusErrorCode {
    /**
     * Adding a constant between others shifts the ordinal of every constant after it.
     */
    ALREADY_EXISTS,
    FORBIDDEN,
    INITIALIZATION_ERROR,
    INTERNAL_ERROR,
    INVALID_ARGUMENT,
    NOT_AUTHORIZED,
    NOT_FOUND,
    NULL_FIELD
}
