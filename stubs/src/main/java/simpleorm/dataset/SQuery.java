// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A query for the records of one kind.
 */
public class SQuery<R extends SRecordInstance> {

    private final SRecordMeta<R> recordMeta;
    private final Map<SFieldMeta, Object> conditions = new LinkedHashMap<>();

    public SQuery(SRecordMeta<R> recordMeta) {
        this.recordMeta = recordMeta;
    }

    public SRecordMeta<R> getRecordMeta() {
        return recordMeta;
    }

    public SQuery(SRecordMeta<R> recordMeta, SSelectMode selectMode) {
        this(recordMeta);
    }

    public SQuery(SRecordMeta<R> recordMeta, SQueryMode queryMode) {
        this(recordMeta);
    }

    /** Narrows the query to the records whose field holds the value. */
    public SQuery<R> eq(SFieldMeta field, Object value) {
        conditions.put(field, value);
        return this;
    }

    /** Whether the record meets every condition of the query. */
    public boolean matches(SRecordInstance record) {
        for (Map.Entry<SFieldMeta, Object> condition : conditions.entrySet()) {
            if (!Objects.equals(record.getObject(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
