// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.secrets;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The clear bytes of a secret.
 */
public class Plaintext {

    private byte[] bytes;

    private Plaintext(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Plaintext fromString(String text, Charset charset) {
        return new Plaintext(text.getBytes(charset));
    }

    public static Plaintext fromBytes(byte[] bytes) {
        return new Plaintext(bytes.clone());
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String getAsString(Charset charset) {
        return new String(bytes, charset);
    }

    /** Overwrites the secret bytes. */
    public void clear() {
        Arrays.fill(bytes, (byte) 0);
    }
}
