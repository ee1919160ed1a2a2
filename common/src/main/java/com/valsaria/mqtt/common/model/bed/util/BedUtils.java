/*
 * Converts values and type codes between an integer-coded "director" typing and Ignition values
 * and DataTypes. directorToIgnitionValue parses a string according to the code, and
 * directorToIgnitionDataType maps the same codes to the DataType that matches that parsed Java
 * type. ignitionToDirectorValue goes the other way and renders a boxed Ignition value as a string.
 * The methods share no state and can be called in any order.
 */
package com.valsaria.mqtt.common.model.bed.util;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

/**
 * This only supports the common Bed types.
 */
public class BedUtils {

    /**
     * Parses the string according to the code. Any code not listed falls to default and returns
     * null. The numeric cases throw NumberFormatException on text that does not parse, and a null
     * value throws NullPointerException.
     */
    public static Object directorToIgnitionValue(String value, int directorDataType) {
        Object valueObj = null;
        switch (directorDataType) {
            case (1): //DIR_BOOLEAN
                //TODO: document director boolean values or limit possible types
                if (value.contains("0")) {
                    valueObj = false;
                } else {
                    valueObj = true;
                }
                break;
            case (11): //DIR_CHAR
            case (12): //DIR_STRING
                // Makes a new String copy of the input, and DIR_CHAR is treated exactly like
                // DIR_STRING.
                valueObj = new String(value);
                break;
            case (15): //DIR_DOUBLE
                valueObj = Double.valueOf(value);
                break;
            case (10): //DIR_FLOAT
                valueObj = Float.valueOf(value);
                break;
            case (16): //DIR_TIMESTAMP_32
            case (17): //DIR_TIMESTAMP_64
                valueObj = Long.valueOf(value);
                break;
            // Short.valueOf accepts only -32768..32767, so an unsigned value such as "40000"
            // throws NumberFormatException here.
            case (4): //DIR_UINT16
                valueObj = Short.valueOf(value);
                break;
            case (8): //DIR_UINT32
                valueObj = Integer.valueOf(value);
                break;
            case (9): //DIR_UINT64
                valueObj = Long.valueOf(value);
                break;
            case (3): //DIR_INT16
                valueObj = Short.valueOf(value);
                break;
            case (5): //DIR_INT32
                valueObj = Integer.valueOf(value);
                break;
            default:
                break;
        }
        return valueObj;
    }

    /**
     * Mirrors the cases of directorToIgnitionValue. An unknown code gives Text rather than null.
     */
    public static DataType directorToIgnitionDataType(int directorDataType) {
        DataType dataType = null;
        switch (directorDataType) {
            case (1): //DIR_BOOLEAN
                dataType = DataType.Boolean;
                break;
            case (11): //DIR_CHAR
            case (12): //DIR_STRING
                dataType = DataType.String;
                break;
            case (15): //DIR_DOUBLE
                dataType = DataType.Float8;
                break;
            case (10): //DIR_FLOAT
                dataType = DataType.Float4;
                break;
            case (16): //DIR_TIMESTAMP_32
            case (17): //DIR_TIMESTAMP_64
                //TODO: Long for now, see how time's translated later
                dataType = DataType.Int8;
                break;
            case (4): //DIR_UINT16
                dataType = DataType.Int2;
                break;
            case (8): //DIR_UINT32
                dataType = DataType.Int4;
                break;
            case (9): //DIR_UINT64
                dataType = DataType.Int8;
                break;
            case (3): //DIR_INT16
                dataType = DataType.Int2;
                break;
            case (5): //DIR_INT32
                dataType = DataType.Int4;
                break;
            default:
                dataType = DataType.Text;
                break;
        }
        return dataType;
    }

    //TODO: write all the types
    public static String ignitionToDirectorValue(Object value) {
        // Compares exact classes, so only these eight boxed types produce a string and any other
        // class returns null. A null value throws NullPointerException.
        if (value.getClass() == Boolean.class) {
            if ((Boolean) value) {
                // A true value is written as "1" and a false value as "0". Parsed back through
                // code 1, "0" gives false and "1" gives true.
                return "1";
            } else {
                return "0";
            }
        } else if (value.getClass() == Byte.class) {
            // The Byte is widened to int, so (byte) -5 becomes "-5".
            return Integer.toString((Byte) value);
        } else if (value.getClass() == Short.class) {
            return Integer.toString((Short) value);
        } else if (value.getClass() == Integer.class) {
            return Integer.toString((Integer) value);
        } else if (value.getClass() == Long.class) {
            return Long.toString((Long) value);
        } else if (value.getClass() == Float.class) {
            return Float.toString((Float) value);
        } else if (value.getClass() == String.class) {
            return value.toString();
        } else if (value.getClass() == Double.class) {
            return Double.toString((Double) value);
        }
        return null;
    }
}
