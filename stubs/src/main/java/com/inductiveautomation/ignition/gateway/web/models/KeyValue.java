// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * The key of a stored record.
 */
public class KeyValue {

    private final Object value;

    /** The key of the record: the value of its identity field. */
    public KeyValue(SRecordInstance record) {
        Object key = null;
        for (SFieldMeta field : record.getMeta().getFields()) {
            if (field instanceof IdentityField) {
                key = record.getObject(field);
                break;
            }
        }
        this.value = key;
    }

    public Object getValue() {
        return value;
    }

    public long getAsLong() {
        return ((Number) value).longValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
