package com.valsaria.mqtt.transmission.gateway.bed.register;

/**
 * A BED register value: the register address and the value held there.
 */
public class Value<T> {
    private final int addr;
    private final T value;

    public Value(int addr, T value) {
        this.addr = addr;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        // addr is exposed only here. For example, address 5 holding 42 prints "5=42".
        return addr + "=" + value;
    }
}
