/*
 * Holds the module's shared string identifiers: the module id, event stream handler ids built from
 * it, resource type ids, and OpenAPI tag names formed by prefixing each resource id. Because the
 * derived values are concatenated from the base constants, changing MODULE_ID or a resource id
 * also changes every handler id, tag name or combined path built from it.
 */
package com.valsaria.mqtt.transmission.common;

public class TransmissionConstants {
    public static final String MODULE_ID = "com.valsaria.mqtt.transmission.gateway";
    public static final String OPENAPI_TAG_PREFIX = "mqtt-transmission-";
    /**
     * Appending to MODULE_ID gives "com.valsaria.mqtt.transmission.gateway.mqtt.handler", and the
     * Sparkplug id below follows the same pattern.
     */
    public static final String EVENT_STREAM_MQTT_HANDLER_ID = MODULE_ID+".mqtt.handler";
    public static final String EVENT_STREAM_SPARKPLUG_HANDLER_ID = MODULE_ID+".sparkplug.handler";

    public static final String OPENAPI_GROUP_NAME = "MQTT Transmission";

    //Resource Types
    public static final String RESOURCE_ID_GENERAL = "general";
    public static final String RESOURCE_ID_FILE = "file";
    public static final String RESOURCE_ID_HISTORY_STORE = "history-store";
    public static final String RESOURCE_ID_RECORD_GENERATOR = "record";
    public static final String RESOURCE_ID_CERT_FILE = "cert-file";
    public static final String RESOURCE_ID_SERVER = "server";
    public static final String RESOURCE_ID_SERVER_SET = "server-set";
    public static final String RESOURCE_ID_TRANSMITTER = "transmitter";
    public static final String RESOURCE_ID_UNS_TRANSMITTER = "uns-transmitter";
    public static final String RESOURCE_ID_METRIC_CONVERT = "metric-convert";

    /**
     * Joins two resource ids with a slash, giving "server/server-set".
     */
    public static final String SERVER_WITH_SET = RESOURCE_ID_SERVER+"/"+RESOURCE_ID_SERVER_SET;

    //metric string conversion
    public static final String CATEGORY_METRIC_STRING_CONVERSION = "Metric String Conversion";

    //OpenAPI tag names
    public static final String OPENAPI_TAG_NAME_GENERAL = OPENAPI_TAG_PREFIX+RESOURCE_ID_GENERAL;
    /**
     * Each tag name is OPENAPI_TAG_PREFIX plus one resource id, e.g. "mqtt-transmission-file".
     */
    public static final String OPENAPI_TAG_NAME_FILE = OPENAPI_TAG_PREFIX+RESOURCE_ID_FILE;
    public static final String OPENAPI_TAG_NAME_HISTORY_STORE = OPENAPI_TAG_PREFIX+RESOURCE_ID_HISTORY_STORE;
    public static final String OPENAPI_TAG_NAME_RECORD_GENERATOR = OPENAPI_TAG_PREFIX+RESOURCE_ID_RECORD_GENERATOR;
    public static final String OPENAPI_TAG_NAME_CERT_FILE = OPENAPI_TAG_PREFIX+RESOURCE_ID_CERT_FILE;
    public static final String OPENAPI_TAG_NAME_SERVER = OPENAPI_TAG_PREFIX+RESOURCE_ID_SERVER;
    public static final String OPENAPI_TAG_NAME_SERVER_SET = OPENAPI_TAG_PREFIX+RESOURCE_ID_SERVER_SET;
    public static final String OPENAPI_TAG_NAME_TRANSMITTER = OPENAPI_TAG_PREFIX+ RESOURCE_ID_TRANSMITTER;
    public static final String OPENAPI_TAG_NAME_UNS_TRANSMITTER = OPENAPI_TAG_PREFIX+ RESOURCE_ID_UNS_TRANSMITTER;
    /**
     * Built from RESOURCE_ID_METRIC_CONVERT rather than the category text, so its value is
     * "mqtt-transmission-metric-convert".
     */
    public static final String OPENAPI_TAG_NAME_METRIC_STRING_CONVERSION = OPENAPI_TAG_PREFIX+RESOURCE_ID_METRIC_CONVERT;

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * fields.
     */
    private TransmissionConstants() {

    }
}
