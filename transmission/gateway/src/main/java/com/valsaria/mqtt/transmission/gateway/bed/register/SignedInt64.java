/*
 * Long-typed Value subclass; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class SignedInt64 extends Value<Long> {
    public SignedInt64(int addr, Long data) {
        super(addr, data);
    }
}
