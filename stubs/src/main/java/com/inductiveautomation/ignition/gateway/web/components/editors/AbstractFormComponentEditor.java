// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.ReferenceField;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldBoolean;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * An editor of one record field: a panel around the form component bound to the field's value,
 * carrying the field's validators. T is the type of the value edited.
 */
public abstract class AbstractFormComponentEditor<T> extends Panel {

    private static final long serialVersionUID = 1L;

    /**
     * A drop-down for enum fields, a drop-down of the referenced records for reference fields, a
     * check box for true/false fields, a number box for whole-number fields, a text box for the
     * others.
     */
    public static final EditorSource DEFAULT_SOURCE = (id, mode, record, formMeta) -> {
        IModel<?> model = fieldModel(record, formMeta.getField());
        if (formMeta.getField() instanceof EnumField) {
            return new EnumEditor<>(id, formMeta, record, (EnumField<?>) formMeta.getField());
        }
        if (formMeta.getField() instanceof ReferenceField) {
            return new ReferenceEditor(id, formMeta, record, (ReferenceField<?>) formMeta.getField());
        }
        if (formMeta.getField() instanceof SFieldBoolean) {
            return new AbstractFormComponentEditor<Boolean>(id, formMeta, new CheckBox("editor", (IModel<Boolean>) model) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void onComponentTag(ComponentTag tag) {
                    tag.put("type", "checkbox");
                    super.onComponentTag(tag);
                }
            }) {
                private static final long serialVersionUID = 1L;
            };
        }
        Class<?> type = formMeta.getField() instanceof IntField ? Integer.class
                : formMeta.getField() instanceof LongField ? Long.class : String.class;
        return new AbstractFormComponentEditor<Object>(id, formMeta, new TextField<>("editor", (IModel<Object>) model, (Class<Object>) type)) {
            private static final long serialVersionUID = 1L;
        };
    };

    private final FormComponent<?> formComponent;

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected AbstractFormComponentEditor(String id, FormMeta formMeta, FormComponent<?> formComponent) {
        super(id);
        this.formComponent = formComponent;
        formComponent.setEnabled(formMeta.isEnabled());
        for (IValidator<?> validator : formMeta.getValidators()) {
            formComponent.add((IValidator) validator);
        }
        add(formComponent);
    }

    public FormComponent<?> getFormComponent() {
        return formComponent;
    }

    /**
     * A model reading and writing the field's value in the record.
     */
    @SuppressWarnings("unchecked")
    public static <T> IModel<T> fieldModel(SRecordInstance record, SFieldMeta field) {
        String fieldName = field.getFieldName();
        return new IModel<T>() {
            private static final long serialVersionUID = 1L;

            @Override
            public T getObject() {
                return (T) record.getObject(field(record, fieldName));
            }

            @Override
            public void setObject(T value) {
                record.setObject(field(record, fieldName), value);
            }
        };
    }

    private static SFieldMeta field(SRecordInstance record, String fieldName) {
        return record.getMeta().getFields().stream().filter(f -> f.getFieldName().equals(fieldName)).findFirst().get();
    }
}
