// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The description of a kind of record: its class, table name and fields in declaration order.
 */
public class SRecordMeta<R extends SRecordInstance> {

    private final Class<R> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new ArrayList<>();

    public SRecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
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
}
