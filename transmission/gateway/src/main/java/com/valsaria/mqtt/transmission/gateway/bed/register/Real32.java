/*
 * Float-typed Value subclass; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class Real32 extends Value<Float> {
    public Real32(int addr, Float data) {
        super(addr, data);
    }
}
