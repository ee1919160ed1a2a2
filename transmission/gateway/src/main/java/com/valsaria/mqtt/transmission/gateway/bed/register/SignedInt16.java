/*
 * Short-typed Value subclass; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class SignedInt16 extends Value<Short> {
    public SignedInt16(int addr, Short data) {
        super(addr, data);
    }
}
