package com.valsaria.common.efm.record.model;

/**
 * Lists meter types, each with a numeric code, a one-letter field code and a description, with
 * lookups by number and by letter. Both the numbers 0 to 7 and the letters are unique, so each
 * lookup matches at most one constant.
 */
public enum MeterType {

    Orifice(0, "O", "orifice"),
    Turbine(1, "T", "turbine"),
    Liquid(2, "L", "liquid"),
    Ultrasonic(3 , "U", "ultrasonic"),
    Coriolis(4 , "C", "coriolis"),
    Positive(5 , "P", "positive"),
    Cone(6 , "V", "cone"),
    LinePack(7, "I", "line pack");

    private int value;
    private String fieldValue;
    private String description;

    private MeterType(int value, String fieldValue, String description) {
        this.value = value;
        this.fieldValue = fieldValue;
        this.description = description;
    }

    public int toIntValue() {
        return this.value;
    }

    public String getDescription() {
        return description;
    }

    public String getFieldValue() {
        return fieldValue;
    }



    /**
     * Returns null, not a default, when no constant has the code, for example 8 or -1.
     */
    public static MeterType fromInt(int value) {
        MeterType ret = null;
        for (MeterType meterType : MeterType.values()) {
            if (meterType.toIntValue() == value) {
                ret = meterType;
                break;
            }
        }
        return ret;
    }



    /**
     * The match is exact and case-sensitive, so "T" gives Turbine while "t" or null give null.
     */
    public static MeterType fromFieldValue(String fieldValue) {
        MeterType ret = null;

        for (MeterType meterType : MeterType.values()) {
            if (meterType.getFieldValue().equals(fieldValue)) {
                ret = meterType;
                break;
            }
        }

        return ret;
    }

}
