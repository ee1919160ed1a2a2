// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model.event;

/**
 * Thrown by a tag change listener that can no longer take events.
 */
public class InvalidListenerException extends Exception {
    private static final long serialVersionUID = 1L;
}
