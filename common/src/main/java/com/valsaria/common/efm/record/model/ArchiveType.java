package com.valsaria.common.efm.record.model;

/**
 * Lists archive kinds, each with a numeric code and a readable description, plus two lookups: one
 * by code and one by constant name.
 */
public enum ArchiveType {

    Unknown((short) -1, "Unknown"),

    Undefined((short) 0, "Undefined/None"),

    //log
    UserCData((short) 1, "User C/C++ Data"),
    UserCTime((short) 2, "User C/C++ Time"),

    //trend
    FSTTimeM((short) 64, "FST Time (MM:DD:HH:MM)"),
    FSTValue((short) 65, "FST Value or Data History"),
    FSTTimeD((short) 66, "FST Time (DD:HH:MM:SS)"),
    FSTTime((short) 67, "FST Time"),

    //history
    Average((short) 128, "Average"),
    Accumulation((short) 129, "Accumulate"),
    CurrentValue((short) 130, "Current Value"),
    Totalize((short) 134, "Totalize");

    /**
     * Codes are unique, so fromValue finds at most one match.
     */
    private short value;
    private String description;

    ArchiveType(short value, String description) {
        this.value = value;
        this.description = description;
    }

    public short getValue() {
        return value;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns Unknown for any code not listed, for example 3 or 131.
     */
    public static ArchiveType fromValue(short value) {
        for (ArchiveType type : values()) {
            if (type.getValue() == value)
                return type;
        }

        return Unknown;
    }

    /**
     * Compares against the constant name, not the description, and is case-sensitive. "FSTValue"
     * gives FSTValue, while "FST Value" or "fstvalue" give Unknown.
     */
    public static ArchiveType parseType(String str) {
        for (ArchiveType type : values()) {
            if (type.toString().equals(str))
                return type;
        }
        return Unknown;
    }

}
