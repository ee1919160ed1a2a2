// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataQuality;

import java.util.Date;

/**
 * A tag value with its quality and timestamp.
 */
public class BasicTagValue {

    private final Object value;
    private final DataQuality quality;
    private final Date timestamp;

    public BasicTagValue(Object value, DataQuality quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "BasicTagValue [value=" + value + ", quality=" + quality + ", timestamp=" + timestamp + "]";
    }
}
