/*
 * Holds two public static string constants: a schema metric name and "::".
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

public class SparkplugTag {

    public static String METRIC_NAME_SCHEMA = "Message Schema";
    public static String SLASH_TOKEN = "::";
}
