// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

/**
 * An alarm property bound to something else, e.g. a tag.
 */
public class BoundAlarmProperty {

    /** What an alarm property is bound to. */
    public enum BindType {
        Tag
    }

    private final BindType bindType;
    private final String stringRepresentation;

    public BoundAlarmProperty(BindType bindType, String stringRepresentation) {
        this.bindType = bindType;
        this.stringRepresentation = stringRepresentation;
    }

    public BindType getBindType() {
        return bindType;
    }

    /** The binding as text, e.g. a tag path. */
    public String getStringRepresentation() {
        return stringRepresentation;
    }

    @Override
    public String toString() {
        return bindType + ":" + stringRepresentation;
    }
}
