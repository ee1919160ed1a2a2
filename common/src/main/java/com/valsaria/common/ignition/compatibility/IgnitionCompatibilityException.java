/*
 * Checked exception carrying only a message; getQuality throws it for unmapped legacy quality
 * codes.
 */
package com.valsaria.common.ignition.compatibility;

public class IgnitionCompatibilityException extends Exception{

    private static final long serialVersionUID = 1L;

    public IgnitionCompatibilityException (String message) {
        super(message);
    }
}
