/*
 * Double-typed Value subclass; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class Real64 extends Value<Double> {
    public Real64(int addr, Double data) {
        super(addr, data);
    }
}
