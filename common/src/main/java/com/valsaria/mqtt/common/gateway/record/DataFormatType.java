/*
 * Sparkplug B v1.0 encodings to choose from: Protobuf or JSON.
 */
package com.valsaria.mqtt.common.gateway.record;

public enum DataFormatType {
    Sparkplug_B_v1_0_Protobuf,
    Sparkplug_B_v1_0_JSON
}
