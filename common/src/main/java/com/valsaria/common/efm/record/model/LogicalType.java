package com.valsaria.common.efm.record.model;

/**
 * Parses the single-letter codes for meter, input and station objects.
 */
public enum LogicalType {

    Meter("M"),
    Input("I"),
    Station("S"),
    Unknown("");

    private String type;

    private LogicalType(String type) {
        this.type = type;
    }

    /**
     * The match is exact and case-sensitive. Unmatched input, including null or lowercase "m",
     * falls back to Unknown instead of null.
     */
    public static LogicalType parseType(String str) {
        for (LogicalType type : values()) {
            if (type.type.equals(str))
                return type;
        }
        return Unknown;
    }

}
