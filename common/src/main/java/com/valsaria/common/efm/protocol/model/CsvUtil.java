package com.valsaria.common.efm.protocol.model;

/**
 * Parsing/serialization for CSV data.
 */
public class CsvUtil {

    // A comma used as a variable separator can be escaped with these chars
    //  EFM files can contain commas as part of a value, which can break parsers unless escaped
    private static final String VAR_SEPARATOR = ",";
    /**
     * Replaces each comma with the six literal characters backslash, u, 0, 0, 2, c, and not with a
     * real Unicode escape.
     */
    private static final String VAR_SEPARATOR_UNICODE = "\\u002c";

    /**
     * Escape instances of  the variable separator by using its UTF-8 code.
     */
    public static String escapeVarSeparator(String s) {
        return s.replace(VAR_SEPARATOR, VAR_SEPARATOR_UNICODE);
    }

    /**
     * Unescape instances of the variable separator by using its original ASCII code (',').
     */
    public static String unescapeVarSeparator(String s) {
        return s.replace(VAR_SEPARATOR_UNICODE, VAR_SEPARATOR);
    }

}
