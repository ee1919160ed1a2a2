package com.valsaria.common.sparkplug.model.record;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * The scalar types a record value can have, numbered as the Sparkplug data types are.
 */
public enum BasicType {

    /**
     * These numbers must stay equal to the MetricDataType and PropertyDataType codes. getClazz and
     * RecordUtils map between the types by number only.
     */
    Int8(1),
    Int16(2),
    Int32(3),
    Int64(4),
    UInt8(5),
    UInt16(6),
    UInt32(7),
    UInt64(8),
    Float(9),
    Double(10),
    Boolean(11),
    String(12),
    DateTime(13),
    Text(14);

    private final int intValue;

    private BasicType(int intValue) {
        this.intValue = intValue;
    }

    public int toIntValue() {
        return this.intValue;
    }

    /**
     * The Java class of the values of this type, the same as the Sparkplug data type's.
     */
    public Class<?> getClazz() {
        return MetricDataType.fromInteger(intValue).getClazz();
    }

    /**
     * Null when no basic type has the number.
     */
    public static BasicType fromInteger(int value) {
        // Codes outside 1 to 14 find no match and give null.
        for (BasicType type : values()) {
            if (type.intValue == value) {
                return type;
            }
        }
        return null;
    }
}
