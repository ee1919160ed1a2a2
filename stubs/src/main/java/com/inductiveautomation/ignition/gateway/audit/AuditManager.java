// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.audit;

import java.util.Optional;

/**
 * The audit manager of the gateway.
 */
public interface AuditManager {

    /** The audit context of the current thread, if any. */
    Optional<AuditContext> getAuditContext();

    /** The audit profile of this name, or null when there is none. */
    AuditProfile getProfile(String name);
}
