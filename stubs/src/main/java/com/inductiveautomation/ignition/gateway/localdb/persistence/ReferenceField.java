// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;

/**
 * A field pointing at a record of another kind through key fields of this record.
 */
public class ReferenceField<R extends PersistentRecord> extends SFieldMeta {

    private final RecordMeta<R> referencedMeta;
    private final SFieldScalar[] keyFields;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> referencedMeta, String fieldName, SFieldScalar... keyFields) {
        super(meta, fieldName);
        this.referencedMeta = referencedMeta;
        this.keyFields = keyFields;
    }

    public RecordMeta<R> getReferencedMeta() {
        return referencedMeta;
    }

    public SFieldScalar[] getKeyFields() {
        return keyFields;
    }

    @Override
    public ReferenceField<R> addFlag(SFieldFlags flag) {
        super.addFlag(flag);
        return this;
    }
}
