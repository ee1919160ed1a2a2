/*
 * Value subclass holding a Long; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class UnsignedInt32 extends Value<Long> {
    public UnsignedInt32(int addr, Long data) {
        super(addr, data);
    }
}
