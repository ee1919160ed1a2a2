// Stand-in for the gateway host: the store of configuration records, held in memory.
package standin;

import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

/**
 * Records by kind (their meta) and key (the value of their identity field). A new record starts
 * with the defaults of its field metas; a generated key is one more than the largest stored one.
 * Saving stores the record given (a record marked deleted is removed); listeners of a kind are told
 * only through the notify calls.
 */
public class StandinPersistence implements PersistenceInterface, SchemaUpdater {

    private final Map<RecordMeta<?>, Map<Long, PersistentRecord>> tables = new LinkedHashMap<>();
    private final Set<RecordMeta<?>> schema = new HashSet<>();

    private static SFieldMeta keyField(RecordMeta<?> meta) {
        for (SFieldMeta field : meta.getFields()) {
            if (field instanceof IdentityField) {
                return field;
            }
        }
        throw new IllegalArgumentException("No identity field in " + meta.getTableName());
    }

    private static Long key(Object key) {
        return key == null ? null : ((Number) key).longValue();
    }

    private Map<Long, PersistentRecord> table(RecordMeta<?> meta) {
        return tables.computeIfAbsent(meta, m -> new LinkedHashMap<>());
    }

    @Override
    public synchronized <R extends PersistentRecord> R find(RecordMeta<R> meta, Object key) {
        return meta.getRecordClass().cast(table(meta).get(key(key)));
    }

    @Override
    public <R extends PersistentRecord> R createNew(RecordMeta<R> meta) {
        try {
            R record = meta.getRecordClass().getDeclaredConstructor().newInstance();
            for (SFieldMeta field : meta.getFields()) {
                if (field.getDefault() != null) {
                    record.setObject(field, field.getDefault());
                }
            }
            record.setPersistenceInterface(this);
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + meta.getRecordClass().getName(), e);
        }
    }

    @Override
    public synchronized <R extends PersistentRecord> List<R> query(SQuery<R> query) {
        List<R> found = new ArrayList<>();
        for (PersistentRecord record : table((RecordMeta<?>) query.getRecordMeta()).values()) {
            if (query.matches(record)) {
                found.add(query.getRecordMeta().getRecordClass().cast(record));
            }
        }
        return found;
    }

    @Override
    public synchronized void save(PersistentRecord record) {
        SFieldMeta keyField = keyField(record.getMeta());
        Map<Long, PersistentRecord> table = table(record.getMeta());
        if (record.isDeleted()) {
            table.remove(key(record.getObject(keyField)));
            return;
        }
        if (record.getObject(keyField) == null) {
            record.setObject(keyField, nextKey(table));
        }
        record.setNewRow(false);
        record.setPersistenceInterface(this);
        table.put(key(record.getObject(keyField)), record);
    }

    private static long nextKey(Map<Long, PersistentRecord> table) {
        return table.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1;
    }

    /** A session whose records are stored as soon as they are created; a rollback removes them again, until a commit. */
    @Override
    public PersistenceSession getSession() {
        return new PersistenceSession() {
            private final List<PersistentRecord> created = new ArrayList<>();

            @Override
            public <R extends PersistentRecord> R createWithGeneratedKey(RecordMeta<R> meta) {
                R record = createNew(meta);
                save(record);
                created.add(record);
                return record;
            }

            @Override
            public void commit() {
                created.clear();
            }

            @Override
            public void rollback() {
                created.forEach(record -> {
                    record.deleteRecord();
                    save(record);
                });
                created.clear();
            }

            // An empty body in this stub, whereas closing an Ignition session releases its
            // database connection; closing without commit or rollback here leaves the created
            // records stored.
            @Override
            public void close() {
            }

            @Override
            public <R extends PersistentRecord> List<R> query(SQuery<R> query) {
                return StandinPersistence.this.query(query);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void notifyRecordAdded(PersistentRecord record) {
        for (IRecordListener<PersistentRecord> listener : ((RecordMeta<PersistentRecord>) record.getMeta()).getRecordListeners()) {
            listener.recordAdded(record);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void notifyRecordUpdated(PersistentRecord record) {
        for (IRecordListener<PersistentRecord> listener : ((RecordMeta<PersistentRecord>) record.getMeta()).getRecordListeners()) {
            listener.recordUpdated(record);
        }
    }

    @Override
    public <R extends PersistentRecord> void notifyRecordDeleted(RecordMeta<R> meta, KeyValue key) {
        for (IRecordListener<R> listener : meta.getRecordListeners()) {
            listener.recordDeleted(key);
        }
    }

    // ---- schema

    @Override
    public synchronized void updatePersistentRecords(RecordMeta<?>... metas) {
        // Only remembers the metas in this stub; unlike Ignition, whose schema updater creates or
        // alters the tables in its internal database, nothing is made here, and tableExists
        // answers from this set alone.
        for (RecordMeta<?> meta : metas) {
            schema.add(meta);
        }
    }

    @Override
    public synchronized boolean tableExists(RecordMeta<?> meta) {
        return schema.contains(meta);
    }

    @Override
    public synchronized void ensureRecordExists(PersistentRecord record) {
        if (find(record.getMeta(), record.getObject(keyField(record.getMeta()))) == null) {
            save(record);
        }
    }
}
