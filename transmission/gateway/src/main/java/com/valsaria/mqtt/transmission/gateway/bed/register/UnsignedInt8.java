/*
 * Value subclass holding a Short; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class UnsignedInt8 extends Value<Short> {
    public UnsignedInt8(int addr, Short data) {
        super(addr, data);
    }
}
