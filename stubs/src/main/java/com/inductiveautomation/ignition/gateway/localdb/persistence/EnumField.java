// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

/**
 * A field holding one constant of an enum.
 */
public class EnumField<E extends Enum<E>> extends SFieldScalar {

    private final Class<E> enumClass;

    public EnumField(RecordMeta<?> meta, String fieldName, Class<E> enumClass, SFieldFlags... flags) {
        super(meta, fieldName, flags);
        this.enumClass = enumClass;
    }

    public Class<E> getEnumClass() {
        return enumClass;
    }

    @Override
    public EnumField<E> setDefault(Object defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
