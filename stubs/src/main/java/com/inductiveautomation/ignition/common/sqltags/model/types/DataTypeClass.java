// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

/**
 * The broad class of a tag data type.
 */
public enum DataTypeClass {
    Integer, Float, String, DateTime;

    /** The data type this class stands for. */
    public DataType getDataType() {
        switch (this) {
            case Integer:
                return DataType.Int4;
            case Float:
                return DataType.Float8;
            case DateTime:
                return DataType.DateTime;
            default:
                return DataType.String;
        }
    }

    public int getIntValue() {
        return ordinal();
    }
}
