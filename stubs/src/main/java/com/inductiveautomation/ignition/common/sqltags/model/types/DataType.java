// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

import java.util.Date;
import com.inductiveautomation.ignition.common.Dataset;

/**
 * The data type of a tag.
 */
public enum DataType {
    Int1(Byte.class, DataTypeClass.Integer),
    Int2(Short.class, DataTypeClass.Integer),
    Int4(Integer.class, DataTypeClass.Integer),
    Int8(Long.class, DataTypeClass.Integer),
    Float4(Float.class, DataTypeClass.Float),
    Float8(Double.class, DataTypeClass.Float),
    Boolean(java.lang.Boolean.class, DataTypeClass.Integer),
    String(java.lang.String.class, DataTypeClass.String),
    DateTime(Date.class, DataTypeClass.DateTime),
    Text(java.lang.String.class, DataTypeClass.String),
    DataSet(Dataset.class, null),
    Document(com.inductiveautomation.ignition.common.document.Document.class, null),
    Int1Array(Byte[].class, null),
    Int2Array(Short[].class, null),
    Int4Array(Integer[].class, null),
    Int8Array(Long[].class, null),
    Float4Array(Float[].class, null),
    Float8Array(Double[].class, null),
    BooleanArray(java.lang.Boolean[].class, null),
    StringArray(java.lang.String[].class, null),
    DateTimeArray(Date[].class, null),
    ByteArray(byte[].class, null);

    private final Class<?> javaType;
    private final DataTypeClass typeClass;

    private DataType(Class<?> javaType, DataTypeClass typeClass) {
        this.javaType = javaType;
        this.typeClass = typeClass;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    public int getIntValue() {
        return ordinal();
    }

    /** The type with this code, or null. */
    public static DataType fromIntValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }

    /** The first type whose Java type is the given class (or a supertype of it), or null. */
    public static DataType getTypeForClass(Class<?> clazz) {
        for (DataType type : values()) {
            if (type.javaType.equals(clazz)) {
                return type;
            }
        }
        for (DataType type : values()) {
            if (type.javaType.isAssignableFrom(clazz)) {
                return type;
            }
        }
        return null;
    }

    public boolean isArray() {
        return javaType.isArray();
    }
}
