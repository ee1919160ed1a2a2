package com.valsaria.common.efm.record.model;

/**
 * Classifies the column type strings of meter configuration.
 */
public enum ColumnType {
    VARCHAR(12),
    NUMBER(2);

    private Integer typeCode;

    private ColumnType(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * VARCHAR is matched by prefix, so "VARCHAR(32)" counts. NUMBER must match exactly. Any other
     * string gives null.
     */
    public static ColumnType parseType(String type) {
        if (type.startsWith("VARCHAR"))
            return VARCHAR;
        else if (type.equals("NUMBER"))
            return NUMBER;
        else
            return null;
    }

    public Integer getTypeCode() {
        return typeCode;
    }

}
