// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldString;

/**
 * A text field, which may be required to hold a value no other record of its kind holds.
 */
public class StringField extends SFieldString {

    private boolean unique;
    private int maxLength;
    private boolean multiLine;
    private boolean wide;
    private boolean quoted;

    public StringField(RecordMeta<?> meta, String fieldName, SFieldFlags... flags) {
        super(meta, fieldName, flags);
    }

    public StringField(RecordMeta<?> meta, String fieldName, int maxLength, SFieldFlags... flags) {
        super(meta, fieldName, flags);
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isUnique() {
        return unique;
    }

    public StringField setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    @Override
    public StringField setDefault(Object defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }

    public StringField addValidator(IValidator<?> validator) {
        getFormMeta().addValidator(validator);
        return this;
    }

    /** Whether forms edit the field in a text area. */
    public boolean isMultiLine() {
        return multiLine;
    }

    public StringField setMultiLine() {
        this.multiLine = true;
        return this;
    }

    /** Whether forms give the field's editor the full width. */
    public boolean isWide() {
        return wide;
    }

    public StringField setWide() {
        this.wide = true;
        return this;
    }

    /** Whether the value is quoted where it is shown in a list. */
    public boolean isQuoted() {
        return quoted;
    }

    public StringField setQuoted(boolean quoted) {
        this.quoted = quoted;
        return this;
    }
}
