// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldBoolean;
import simpleorm.dataset.SFieldFlags;

/**
 * A true/false field.
 */
public class BooleanField extends SFieldBoolean {

    public BooleanField(RecordMeta<?> meta, String fieldName, SFieldFlags... flags) {
        super(meta, fieldName, flags);
    }

    @Override
    public BooleanField setDefault(Object defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
