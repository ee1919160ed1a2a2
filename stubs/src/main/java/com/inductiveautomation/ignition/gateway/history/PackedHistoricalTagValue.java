// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.history;

import com.inductiveautomation.ignition.common.sqltags.BasicTagValue;
import com.inductiveautomation.ignition.common.sqltags.history.InterpolationMode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataTypeClass;
import com.inductiveautomation.ignition.common.sqltags.model.types.TimestampSource;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * One tag value to be stored in history, with how it is stored.
 */
public class PackedHistoricalTagValue {

    private final TagPath path;
    private final DataTypeClass typeClass;
    private final InterpolationMode interpolationMode;
    private final TimestampSource timestampSource;
    private final BasicTagValue value;

    public PackedHistoricalTagValue(TagPath path, DataTypeClass typeClass, InterpolationMode interpolationMode,
            TimestampSource timestampSource, BasicTagValue value) {
        this.path = path;
        this.typeClass = typeClass;
        this.interpolationMode = interpolationMode;
        this.timestampSource = timestampSource;
        this.value = value;
    }

    @Override
    public String toString() {
        return "PackedHistoricalTagValue [path=" + path + ", typeClass=" + typeClass + ", interpolationMode="
                + interpolationMode + ", timestampSource=" + timestampSource + ", value=" + value + "]";
    }
}
