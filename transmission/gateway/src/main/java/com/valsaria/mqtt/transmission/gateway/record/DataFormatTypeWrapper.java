/*
 * Mirrors the two Sparkplug B data formats of the common DataFormatType enum and maps each one to
 * its counterpart.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.mqtt.common.gateway.record.DataFormatType;

public enum DataFormatTypeWrapper {
    Sparkplug_B_v1_0_Protobuf,
    Sparkplug_B_v1_0_JSON;

    public static DataFormatType toDataFormatType(final DataFormatTypeWrapper dataFormatTypeWrapper) {
        // Null falls back to the Protobuf format, so this method never returns null.
        if (null == dataFormatTypeWrapper) {
            return DataFormatType.Sparkplug_B_v1_0_Protobuf;
        } else if (dataFormatTypeWrapper == Sparkplug_B_v1_0_JSON) {
            return DataFormatType.Sparkplug_B_v1_0_JSON;
        } else if (dataFormatTypeWrapper == Sparkplug_B_v1_0_Protobuf) {
            return DataFormatType.Sparkplug_B_v1_0_Protobuf;
        }
        // Reached only if a constant is added without a branch above.
        return DataFormatType.Sparkplug_B_v1_0_Protobuf;
    }
}
