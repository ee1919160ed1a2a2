/*
 * Defines the checked exception used across the modules. Each of the three constructors hands its
 * message and/or cause to Exception and stores the error code it is given, which getErrorCode
 * returns unchanged.
 */
package com.valsaria.common.util.exception;

/**
 * Checked exception of the modules, carrying an error code beside the message and cause.
 */
public class CirrusException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in every constructor and never changed. Nothing here rejects null, so a null code
     * passed in comes back as null.
     */
    private final CirrusErrorCode errorCode;

    public CirrusException(CirrusErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CirrusException(CirrusErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public CirrusException(CirrusErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CirrusErrorCode getErrorCode() {
        return errorCode;
    }
}
