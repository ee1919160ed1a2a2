// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

import java.util.LinkedHashMap;
import java.util.Map;
import com.inductiveautomation.ignition.common.config.BasicPropertySet;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertySet;

/**
 * The values recorded when an alarm event changed state.
 */
public class EventData extends BasicPropertySet {

    private final long timestamp;

    public EventData(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Event data at the time with the values of the property set. */
    public EventData(long timestamp, PropertySet values) {
        this.timestamp = timestamp;
        values.getValues().forEach(this::set);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The values by property. */
    public Map<Property<?>, Object> getRawValueMap() {
        Map<Property<?>, Object> map = new LinkedHashMap<>();
        getValues().forEach(pv -> map.put(pv.getProperty(), pv.getValue()));
        return map;
    }

    private PropertySet extension;

    /** Extra properties of the event data, or null. */
    public PropertySet getExtension() {
        return extension;
    }

    public void setExtension(PropertySet extension) {
        this.extension = extension;
    }
}
