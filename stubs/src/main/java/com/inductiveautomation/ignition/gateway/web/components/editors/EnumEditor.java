// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;

import java.util.Arrays;

import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordInstance;

/**
 * Edits an enum field with a drop-down of the enum's constants.
 */
public class EnumEditor<E extends Enum<E>> extends AbstractFormComponentEditor<E> {

    private static final long serialVersionUID = 1L;

    public EnumEditor(String id, FormMeta formMeta, SRecordInstance record, EnumField<E> field) {
        super(id, formMeta, new DropDownChoice<E>("editor", enumModel(record, field),
                Arrays.asList(field.getEnumClass().getEnumConstants())));
    }

    /** The field's constant; a value stored as its name is turned back into the constant. */
    private static <E extends Enum<E>> IModel<E> enumModel(SRecordInstance record, EnumField<E> field) {
        return new IModel<E>() {
            private static final long serialVersionUID = 1L;

            @Override
            public E getObject() {
                Object value = record.getObject(field);
                return value == null || field.getEnumClass().isInstance(value) ? field.getEnumClass().cast(value)
                        : Enum.valueOf(field.getEnumClass(), value.toString());
            }

            @Override
            public void setObject(E value) {
                record.setObject(field, value);
            }
        };
    }
}
