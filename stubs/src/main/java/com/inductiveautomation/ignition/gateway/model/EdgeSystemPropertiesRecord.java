// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

/**
 * The stored system properties of an Edge gateway, among them the name of its tag provider.
 */
public class EdgeSystemPropertiesRecord extends PersistentRecord {

    private static final long serialVersionUID = 1L;

    public static final RecordMeta<EdgeSystemPropertiesRecord> META = new RecordMeta<>(EdgeSystemPropertiesRecord.class, "EdgeSystemProperties");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField EdgeTagProviderName = new StringField(META, "EdgeTagProviderName");

    @Override
    public RecordMeta<EdgeSystemPropertiesRecord> getMeta() {
        return META;
    }

    public String getEdgeTagProviderName() {
        return getString(EdgeTagProviderName);
    }
}
