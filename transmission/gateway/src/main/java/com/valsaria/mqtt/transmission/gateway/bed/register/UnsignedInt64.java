/*
 * Value subclass holding a Long; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class UnsignedInt64 extends Value<Long> {
    public UnsignedInt64(int addr, Long data) {
        super(addr, data);
    }
}
