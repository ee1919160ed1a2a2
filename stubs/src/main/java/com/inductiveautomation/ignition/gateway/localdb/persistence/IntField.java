// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

/**
 * A whole-number field.
 */
public class IntField extends SFieldScalar {

    private boolean indexed;

    public IntField(RecordMeta<?> meta, String fieldName, SFieldFlags... flags) {
        super(meta, fieldName, flags);
    }

    @Override
    public IntField setDefault(Object defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }

    public IntField addValidator(IValidator<?> validator) {
        getFormMeta().addValidator(validator);
        return this;
    }

    /** Whether the store keeps an index on the field. */
    public boolean isIndexed() {
        return indexed;
    }

    public IntField setIndexed(boolean indexed) {
        this.indexed = indexed;
        return this;
    }
}
