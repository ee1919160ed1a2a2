package com.valsaria.mqtt.common.util;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

/**
 * Converts tag and metric values between Java types: numbers, booleans and their string forms.
 */
public class TypeUtils {

    /**
     * The tag data type with the given name, case ignored (e.g. "Int4", "float8"), or null if there is none.
     */
    public static DataType getDataTypeFromString(String name) {
        // A null name throws NullPointerException here, before any type is compared; spaces around
        // the name are ignored, so " Int4 " finds Int4.
        for (DataType dataType : DataType.values()) {
            if (dataType.name().equalsIgnoreCase(name.trim())) {
                return dataType;
            }
        }
        // No type matched, so callers must check for null.
        return null;
    }

    /**
     * Numbers are non-zero for true; strings are "true" (case ignored) or a non-zero number.
     */
    public static Boolean toBoolean(Object value) {
        // Null stays null and a Boolean comes back unchanged.
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // NaN is not equal to 0, so a NaN value counts as true.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        try {
            // Numeric text is tried first, so "1" and "2.5" are true and "0" and "0.0" are false.
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            // Any other text is true only for "true", case ignored, so "yes" and "on" are false.
            return Boolean.parseBoolean(text);
        }
    }

    public static Byte toByte(Object value) {
        Number number = toNumber(value);
        // Narrowing keeps only the low byte, so 300 becomes 44, and a fraction is cut off.
        return number != null ? number.byteValue() : null;
    }

    public static Short toShort(Object value) {
        Number number = toNumber(value);
        return number != null ? number.shortValue() : null;
    }

    public static Integer toInteger(Object value) {
        Number number = toNumber(value);
        // A double is truncated toward zero (2.9 becomes 2), and a long outside the int range
        // wraps.
        return number != null ? number.intValue() : null;
    }

    public static Long toLong(Object value) {
        Number number = toNumber(value);
        return number != null ? number.longValue() : null;
    }

    public static Float toFloat(Object value) {
        Number number = toNumber(value);
        return number != null ? number.floatValue() : null;
    }

    public static Double toDouble(Object value) {
        Number number = toNumber(value);
        return number != null ? number.doubleValue() : null;
    }

    /**
     * Booleans count as 1 or 0; strings are parsed, whole numbers exactly.
     */
    private static Number toNumber(Object value) {
        if (value == null || value instanceof Number) {
            // A Number is returned as its own type, not widened to Long or Double.
            return (Number) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        String text = value.toString().trim();
        try {
            // Whole numbers are parsed as long first, so 9007199254740993 keeps its last digit,
            // which a double would round to ...992.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Text that is not a number throws NumberFormatException out of every toX method
            // except toBoolean.
            return Double.parseDouble(text);
        }
    }
}
