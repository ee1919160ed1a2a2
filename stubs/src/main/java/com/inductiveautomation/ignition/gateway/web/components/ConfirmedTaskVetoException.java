// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

/**
 * Thrown to keep a task, such as deleting a record, from going ahead, with the reason.
 */
public class ConfirmedTaskVetoException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfirmedTaskVetoException(String message) {
        super(message);
    }
}
