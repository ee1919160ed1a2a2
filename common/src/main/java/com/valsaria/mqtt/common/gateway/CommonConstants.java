/*
 * Names for the two collision policies that the script module's updateConfig documentation lists.
 */
package com.valsaria.mqtt.common.gateway;

/**
 * Common constants class
 */
public class CommonConstants {

    public static final String COLLISION_POLICY_OVERWRITE = "Overwrite";
    public static final String COLLISION_POLICY_MERGE_OVERWRITE = "MergeOverwrite";
}
