// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * A field of a kind of record, with its default value and how forms show it. Serialized, it
 * stands for the field of that name of its record meta.
 */
public class SFieldMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SRecordMeta<?> recordMeta;
    private final String fieldName;
    private final Set<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);
    private final FormMeta formMeta = new FormMeta(this);
    private Object defaultValue;

    public SFieldMeta(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        this.recordMeta = recordMeta;
        this.fieldName = fieldName;
        this.flags.addAll(Arrays.asList(flags));
        recordMeta.addField(this);
    }

    public SRecordMeta<?> getRecordMeta() {
        return recordMeta;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean hasFlag(SFieldFlags flag) {
        return flags.contains(flag);
    }

    public SFieldMeta addFlag(SFieldFlags flag) {
        flags.add(flag);
        return this;
    }

    public Object getDefault() {
        return defaultValue;
    }

    public SFieldMeta setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FormMeta getFormMeta() {
        return formMeta;
    }

    /** Serialized as its record meta and name only. */
    protected Object writeReplace() throws ObjectStreamException {
        return new Ref(recordMeta, fieldName);
    }

    /** A serialized field: read back as the field of that name of its record meta. */
    private record Ref(SRecordMeta<?> recordMeta, String fieldName) implements Serializable {

        private Object readResolve() throws ObjectStreamException {
            return recordMeta.getFields().stream().filter(field -> field.getFieldName().equals(fieldName)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No field " + fieldName + " in " + recordMeta.getTableName()));
        }
    }

    @Override
    public String toString() {
        return recordMeta.getTableName() + "." + fieldName;
    }
}
