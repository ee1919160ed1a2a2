// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.resourcecollection;

/**
 * Raised when a change to configuration resources is refused.
 */
public class PushException extends Exception {

    public PushException(String message) {
        super(message);
    }
}
