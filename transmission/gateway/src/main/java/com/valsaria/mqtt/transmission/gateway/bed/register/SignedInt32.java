/*
 * Integer-typed Value subclass; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class SignedInt32 extends Value<Integer> {
    public SignedInt32(int addr, Integer data) {
        super(addr, data);
    }
}
