// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQueryMode;
import simpleorm.dataset.SRecordInstance;

/**
 * A stored configuration record, with typed access to its field values.
 */
public abstract class PersistentRecord extends SRecordInstance {

    private static final long serialVersionUID = 1L;

    private transient PersistenceInterface persistence;

    @Override
    public abstract RecordMeta<?> getMeta();

    public Long getLong(SFieldMeta field) {
        Object value = getObject(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public void setLong(SFieldMeta field, Long value) {
        setObject(field, value);
    }

    public Integer getInt(SFieldMeta field) {
        Object value = getObject(field);
        return value == null ? null : ((Number) value).intValue();
    }

    public void setInt(SFieldMeta field, Integer value) {
        setObject(field, value);
    }

    public Boolean getBoolean(SFieldMeta field) {
        return (Boolean) getObject(field);
    }

    public void setBoolean(SFieldMeta field, Boolean value) {
        setObject(field, value);
    }

    public String getString(SFieldMeta field) {
        Object value = getObject(field);
        return value == null ? null : value.toString();
    }

    public void setString(SFieldMeta field, String value) {
        setObject(field, value);
    }

    /** The constant held by the field; a value stored as its name is turned back into the constant. */
    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        Object value = getObject(field);
        return value == null || field.getEnumClass().isInstance(value) ? field.getEnumClass().cast(value)
                : Enum.valueOf(field.getEnumClass(), value.toString());
    }

    public <E extends Enum<E>> void setEnum(EnumField<E> field, Enum<E> value) {
        setObject(field, value);
    }

    /** Set by the store the record was read from or saved to, so references can be followed. */
    public void setPersistenceInterface(PersistenceInterface persistence) {
        this.persistence = persistence;
    }

    /**
     * The record the reference field points at, found by the value of its key field in the store
     * this record came from; null when the key is not set or the record is not stored.
     */
    public <R extends PersistentRecord> R findReference(ReferenceField<R> field, SQueryMode mode) {
        Object key = getObject(field.getKeyFields()[0]);
        return key == null || persistence == null ? null : persistence.find(field.getReferencedMeta(), key);
    }
}
