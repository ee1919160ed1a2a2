// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

import com.inductiveautomation.ignition.gateway.localdb.persistence.ReferenceField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One record: the values of its fields, and whether it has been stored yet.
 */
public abstract class SRecordInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();
    private boolean newRow = true;
    private boolean deleted;

    public abstract SRecordMeta<?> getMeta();

    public Object getObject(SFieldMeta field) {
        return values.get(field.getFieldName());
    }

    public String getString(SFieldMeta field) {
        Object value = getObject(field);
        return value == null ? null : value.toString();
    }

    public void setObject(SFieldMeta field, Object value) {
        values.put(field.getFieldName(), value);
    }

    /**
     * True until the record has been stored.
     */
    public boolean isNewRow() {
        return newRow;
    }

    public void setNewRow(boolean newRow) {
        this.newRow = newRow;
    }

    /**
     * Marks the record to be removed from the store when it is next saved.
     */
    public void deleteRecord() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setString(SFieldMeta field, String value) {
        setObject(field, value);
    }

    /** Whether the field has no value; a reference field has none while its key fields have none. */
    public boolean isNull(SFieldMeta field) {
        if (field instanceof ReferenceField) {
            return Arrays.stream(((ReferenceField<?>) field).getKeyFields()).allMatch(this::isNull);
        }
        return getObject(field) == null;
    }
}
