package com.valsaria.common.efm.protocol.model;

/**
 * Maps the MIME type strings used for uploaded or downloaded files to constants, with a
 * case-insensitive reverse lookup from a raw header value.
 */
public enum ContentType {

    ZIP("application/zip"),
    X_ZIP_COMPRESSED("application/x-zip-compressed"),
    OCTET_STREAM("application/octet-stream"),
    CSV("text/csv"),
    VND_MS_EXCEL("application/vnd.ms-excel");

    private final String value;

    private ContentType(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose MIME string equals the
     * argument ignoring case, so "TEXT/CSV" gives CSV; an unknown or null value gives null.
     */
    public static ContentType getIntsance(String value) {
        ContentType ret = null;
        for (ContentType contentType : ContentType.values()) {
            if (contentType.value.equalsIgnoreCase(value)) {
                ret = contentType;
                break;
            }
        }
        return ret;
    }

    public String getValue() {
        return value;
    }

}
