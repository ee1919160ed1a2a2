package com.valsaria.common.util.exception;

/**
 * A {@link CirrusException} with the code INTERNAL_ERROR.
 */
public class InternalErrorCirrusException extends CirrusException {

    private static final long serialVersionUID = 1L;

    public InternalErrorCirrusException(String message) {
        // The code is fixed; callers choose only the message.
        super(CirrusErrorCode.INTERNAL_ERROR, message);
    }
}
