// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

/**
 * A long whole-number field.
 */
public class LongField extends SFieldScalar {

    public LongField(RecordMeta<?> meta, String fieldName, SFieldFlags... flags) {
        super(meta, fieldName, flags);
    }

    @Override
    public LongField setDefault(Object defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
