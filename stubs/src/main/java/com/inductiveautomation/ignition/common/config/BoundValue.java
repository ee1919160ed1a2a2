// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * A property value that is bound to something else, e.g. a UDT parameter.
 */
public class BoundValue {

    private final String bindType;
    private final String binding;

    public BoundValue(String bindType, String binding) {
        this.bindType = bindType;
        this.binding = binding;
    }

    /** The kind of binding, e.g. "parameter". */
    public String getBindType() {
        return bindType;
    }

    /** What the value is bound to, e.g. a parameter name. */
    public String getBinding() {
        return binding;
    }

    @Override
    public String toString() {
        return bindType + ":" + binding;
    }
}
