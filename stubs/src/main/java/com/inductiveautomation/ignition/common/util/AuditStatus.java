// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.util;

/**
 * The outcome of an audited action.
 */
public enum AuditStatus {
    GOOD,
    BAD;

    /** The status code written to audit records. */
    public int getRawValue() {
        return ordinal();
    }
}
