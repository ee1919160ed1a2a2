/*
 * Value subclass holding an Integer; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class UnsignedInt16 extends Value<Integer> {
    public UnsignedInt16(int addr, Integer data) {
        super(addr, data);
    }
}
