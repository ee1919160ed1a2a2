// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.JsonElement;
import com.inductiveautomation.ignition.common.resourcecollection.ChangeOperation;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import simpleorm.dataset.SFieldBoolean;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SQuery;

/**
 * Migrates the records of one kind, each to a resource named as the record.
 */
public class NamedRecordMigrationStrategy implements IdbMigrationStrategy {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final RecordMeta<? extends PersistentRecord> meta;
    private final SFieldString nameField;
    private final ResourceType type;
    private final RecordEncodingDelegate encoder;

    public NamedRecordMigrationStrategy(RecordMeta<? extends PersistentRecord> meta, SFieldString nameField,
            SFieldString descriptionField, SFieldBoolean enabledField, ResourceType type,
            RecordEncodingDelegate encoder) {
        this.meta = meta;
        this.nameField = nameField;
        this.type = type;
        this.encoder = encoder;
    }

    /** Records named by their "Name" field. */
    public NamedRecordMigrationStrategy(RecordMeta<? extends PersistentRecord> meta, ResourceType type,
            RecordEncodingDelegate encoder) {
        this(meta, null, null, null, type, encoder);
    }

    /** Every record of the kind becomes a resource named as the record. */
    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        List<ChangeOperation> changes = new ArrayList<>();
        for (PersistentRecord record : context.getPersistenceSession().query(new SQuery<>(meta))) {
            migrateRecord(context, getName(record), record).ifPresent(changes::add);
        }
        return new MigrationResult(changes, getTableNames());
    }

    /** The record's name, or null. */
    protected String getName(PersistentRecord record) {
        return nameField != null ? record.getString(nameField) : null;
    }

    /** The resource creation for the record, its configuration encoded by the delegate. */
    protected Optional<ChangeOperation> migrateRecord(MigrationContext context, String name, PersistentRecord record) {
        JsonElement config = encoder.encodeRecord(new RecordEncodingContext() {
            @Override
            public PersistentRecord getPersistentRecord() {
                return record;
            }

            @Override
            public MigrationContext getMigrationContext() {
                return context;
            }
        });
        return Optional.of(new ChangeOperation(type, name, config));
    }

    /** The tables this strategy reads. */
    protected List<String> getTableNames() {
        return Collections.singletonList(meta.getTableName());
    }
}
