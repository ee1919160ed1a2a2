// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config.properties;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * The typed value of a UDT parameter.
 */
public class ParameterValue {

    private final DataTypeClass datatype;
    private final Object value;

    public ParameterValue(DataTypeClass datatype, Object value) {
        this.datatype = datatype;
        this.value = value;
    }

    public DataTypeClass getDatatype() {
        return datatype;
    }

    /** The value, or a BoundValue when the parameter is bound. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
