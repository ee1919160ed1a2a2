// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.audit;

import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.audit.AuditRecord;

/**
 * Where an audited action comes from.
 */
public class AuditContext {

    private static final AuditContext UNKNOWN = new AuditContext(QualifiedPath.parse(""));

    private final QualifiedPath path;

    public AuditContext(QualifiedPath path) {
        this.path = path;
    }

    /** The context of an action whose origin is not known. */
    public static AuditContext unknown() {
        return UNKNOWN;
    }

    /** Where the audited action comes from. */
    public QualifiedPath getPath() {
        return path;
    }

    /** A builder for a record of an action in this context. */
    public AuditRecord.Builder toRecordBuilder() {
        return new AuditRecord.Builder().setOriginatingSystem(path.toString());
    }
}
