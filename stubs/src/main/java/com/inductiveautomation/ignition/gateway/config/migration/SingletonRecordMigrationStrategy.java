// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import com.inductiveautomation.ignition.common.resourcecollection.ChangeOperation;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import simpleorm.dataset.SQuery;

/**
 * Migrates the one record of a kind to the singleton resource of a type; with several records,
 * the one with the lowest identity is taken.
 */
public class SingletonRecordMigrationStrategy implements IdbMigrationStrategy {

    private final RecordMeta<? extends PersistentRecord> meta;
    private final IdentityField identityField;
    private final ResourceType type;
    private final RecordEncodingDelegate encoder;

    public SingletonRecordMigrationStrategy(RecordMeta<? extends PersistentRecord> meta, IdentityField identityField,
            ResourceType type, RecordEncodingDelegate encoder) {
        this.meta = meta;
        this.identityField = identityField;
        this.type = type;
        this.encoder = encoder;
    }

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        List<ChangeOperation> changes = new ArrayList<>();
        PersistentRecord singleton = null;
        for (PersistentRecord record : context.getPersistenceSession().query(new SQuery<>(meta))) {
            if (singleton == null || record.getLong(identityField) < singleton.getLong(identityField)) {
                singleton = record;
            }
        }
        if (singleton != null) {
            PersistentRecord record = singleton;
            changes.add(new ChangeOperation(type, null, encoder.encodeRecord(new RecordEncodingContext() {
                @Override
                public PersistentRecord getPersistentRecord() {
                    return record;
                }

                @Override
                public MigrationContext getMigrationContext() {
                    return context;
                }
            })));
        }
        return new MigrationResult(changes, Collections.singletonList(meta.getTableName()));
    }
}
