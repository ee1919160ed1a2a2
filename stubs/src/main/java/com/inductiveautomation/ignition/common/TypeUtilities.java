// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import com.inductiveautomation.ignition.common.tags.config.TagGson;

/**
 * Conversions between value types.
 */
public class TypeUtilities {

    /** Whether the class is a fractional number type. */
    public static boolean isFractional(Class<?> clazz) {
        return clazz == Float.class || clazz == Double.class || clazz == float.class || clazz == double.class
                || clazz == BigDecimal.class;
    }

    /** Whether the class is a number type. */
    public static boolean isNumber(Class<?> clazz) {
        return Number.class.isAssignableFrom(clazz) || (clazz.isPrimitive() && clazz != boolean.class
                && clazz != char.class && clazz != void.class);
    }

    /** Numbers are true when not zero; text is true when "true" or a non-zero number. */
    public static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            return Boolean.parseBoolean(text);
        }
    }

    public static Integer toInteger(Object value) {
        return coerce(value, Integer.class);
    }

    public static Long toLong(Object value) {
        return coerce(value, Long.class);
    }

    public static Float toFloat(Object value) {
        return coerce(value, Float.class);
    }

    public static Double toDouble(Object value) {
        return coerce(value, Double.class);
    }

    public static String toString(Object value) {
        return coerce(value, String.class);
    }

    /** A dataset, or a dataset read from its JSON text. */
    public static Dataset toDataset(Object value) {
        if (value == null || value instanceof Dataset) {
            return (Dataset) value;
        }
        return TagGson.create().fromJson(value.toString(), BasicDataset.class);
    }

    /** The value converted to the class: numbers, booleans, strings, dates and arrays of them. */
    @SuppressWarnings("unchecked")
    public static <T> T coerce(Object value, Class<T> clazz) {
        if (value == null || clazz == null || clazz.isInstance(value)) {
            return (T) value;
        }
        if (clazz.isArray() && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(clazz.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, coerce(Array.get(value, i), clazz.getComponentType()));
            }
            return (T) array;
        }
        Class<?> target = wrap(clazz);
        Object result;
        if (target == String.class) {
            result = value.toString();
        } else if (target == Boolean.class) {
            result = toBool(value);
        } else if (target == Date.class) {
            result = value instanceof Number ? new Date(((Number) value).longValue()) : null;
        } else if (Number.class.isAssignableFrom(target)) {
            Number number = value instanceof Number ? (Number) value
                    : value instanceof Boolean ? (Integer) (((Boolean) value) ? 1 : 0)
                    : value instanceof Date ? (Number) ((Date) value).getTime()
                    : new BigDecimal(value.toString().trim());
            result = target == Byte.class ? number.byteValue()
                    : target == Short.class ? number.shortValue()
                    : target == Integer.class ? number.intValue()
                    : target == Long.class ? number.longValue()
                    : target == Float.class ? number.floatValue()
                    : target == Double.class ? number.doubleValue()
                    : target == BigInteger.class ? BigInteger.valueOf(number.longValue())
                    : new BigDecimal(number.toString());
        } else {
            result = null;
        }
        if (result == null) {
            throw new ClassCastException("Can not coerce " + value.getClass().getName() + " to " + clazz.getName());
        }
        return (T) result;
    }

    private static Class<?> wrap(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        return clazz == int.class ? Integer.class : clazz == long.class ? Long.class : clazz == short.class
                ? Short.class : clazz == byte.class ? Byte.class : clazz == float.class ? Float.class
                : clazz == double.class ? Double.class : clazz == boolean.class ? Boolean.class : clazz;
    }
}
