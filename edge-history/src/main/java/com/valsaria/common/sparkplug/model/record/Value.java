/*
 * A Value pairs a fixed BasicType with an object that setValue can replace. Nothing checks that
 * the object matches the type, so callers must keep the two consistent.
 */
package com.valsaria.common.sparkplug.model.record;

/**
 * A typed value of a record field or field property.
 */
public class Value {

    private final BasicType type;
    private Object value;

    public Value(BasicType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public BasicType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Value [type=" + type + ", value=" + value + "]";
    }
}
