/*
 * String-typed Value subclass; its constructor only forwards the address and data.
 */
package com.valsaria.mqtt.transmission.gateway.bed.register;

public class String32 extends Value<String> {
    public String32(int addr, String data) {
        super(addr, data);
    }
}
