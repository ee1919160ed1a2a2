package com.valsaria.common.util.exception;

import com.license4j.License;

/**
 * Thrown when a license fails validation; keeps the license that was checked.
 */
public class InvalidLicenseCirrusException extends CirrusException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the license is not serialized and reads back as null.
     */
    private final transient License license;

    public InvalidLicenseCirrusException(License license, String message) {
        super(CirrusErrorCode.NOT_AUTHORIZED, message);
        this.license = license;
    }

    public License getLicense() {
        return license;
    }
}
