package com.valsaria.mqtt.common.gateway.record;

/**
 * Units of time in which an age is expressed
 */
public enum AgeUnits {
    /**
     * Order matches ordinal values, so reordering changes any stored ordinal.
     */
    Milliseconds,
    Seconds,
    Minutes,
    Hours,
    Days,
    Weeks,
    Months,
    Years
}
