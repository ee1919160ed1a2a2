/*
 * Holds one string constant used as a UNS topic prefix.
 */
package com.valsaria.mqtt.common.model;

public class UnsMeta {
    public static final String UNS_A_TOPIC_PREFIX = "unsAv1.0";
}
