// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

/**
 * A text field whose value is stored encoded, for passwords and key material.
 */
public class EncodedStringField extends StringField {

    public EncodedStringField(RecordMeta<?> meta, String fieldName, SFieldFlags... flags) {
        super(meta, fieldName, flags);
    }

    public EncodedStringField(RecordMeta<?> meta, String fieldName, int maxLength, SFieldFlags... flags) {
        super(meta, fieldName, maxLength, flags);
    }
}
