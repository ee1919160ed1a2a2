/*
 * Boolean-typed Value subclass; its constructor only forwards the address and value.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class Bool extends Value<Boolean> {
    public Bool(int addr, Boolean value) {
        super(addr, value);
    }
}
