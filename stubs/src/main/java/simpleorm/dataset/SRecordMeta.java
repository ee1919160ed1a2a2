// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The description of a kind of record: its class, table name and fields in declaration order.
 * There is one for each record class; serialized, it stands for that one.
 */
public class SRecordMeta<R extends SRecordInstance> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<Class<?>, SRecordMeta<?>> METAS = new ConcurrentHashMap<>();

    private final Class<R> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new ArrayList<>();

    public SRecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
        METAS.put(recordClass, this);
    }

    public Class<R> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<SFieldMeta> getFields() {
        return Collections.unmodifiableList(fields);
    }

    void addField(SFieldMeta field) {
        fields.add(field);
    }

    /** Serialized as its record class only. */
    protected Object writeReplace() throws ObjectStreamException {
        return new Ref(recordClass);
    }

    /** A serialized meta: read back as the meta of its record class. */
    private record Ref(Class<?> recordClass) implements Serializable {

        private Object readResolve() throws ObjectStreamException {
            try {
                Class.forName(recordClass.getName(), true, recordClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return METAS.get(recordClass);
        }
    }
}
