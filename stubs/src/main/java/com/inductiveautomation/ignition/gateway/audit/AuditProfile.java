// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.audit;

import com.inductiveautomation.ignition.common.audit.AuditRecord;

/**
 * An audit log that records actions.
 */
public interface AuditProfile {

    void audit(AuditRecord record);
}
