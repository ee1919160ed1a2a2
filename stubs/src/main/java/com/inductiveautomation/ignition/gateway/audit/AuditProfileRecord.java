// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.audit;

import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

/**
 * The stored record of an audit profile, found by its id.
 */
public class AuditProfileRecord extends PersistentRecord {

    private static final long serialVersionUID = 1L;

    public static final RecordMeta<AuditProfileRecord> META = new RecordMeta<>(AuditProfileRecord.class, "AuditProfiles");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");

    @Override
    public RecordMeta<AuditProfileRecord> getMeta() {
        return META;
    }

    public String getName() {
        return getString(Name);
    }
}
