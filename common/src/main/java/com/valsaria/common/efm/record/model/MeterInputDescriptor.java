package com.valsaria.common.efm.record.model;

/**
 * Identifies one meter input by id, point type and logical number.
 */
public class MeterInputDescriptor {

    private String inputId;
    private Integer pointType;
    private Integer logicalNumber;

    public MeterInputDescriptor(String inputId, Integer pointType, Integer logicalNumber) {
        this.inputId = inputId;
        this.pointType = pointType;
        this.logicalNumber = logicalNumber;
    }

    public String getInputId() {
        return inputId;
    }

    public Integer getPointType() {
        return pointType;
    }

    public Integer getLogicalNumber() {
        return logicalNumber;
    }

    /**
     * Builds a fixed debug form. For inputId "DP", point type 103 and logical number 2, it gives
     * "MeterInputDescriptor [inputId=DP, pointType=103, logicalNumber=2]"; null parts print as
     * "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MeterInputDescriptor [inputId=");
        builder.append(inputId);
        builder.append(", pointType=");
        builder.append(pointType);
        builder.append(", logicalNumber=");
        builder.append(logicalNumber);
        builder.append("]");
        return builder.toString();
    }



}
