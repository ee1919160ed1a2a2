// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.ReferenceField;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;
import com.inductiveautomation.ignition.gateway.web.models.RecordListModel;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SRecordInstance;

/**
 * An editor of a reference field: a drop-down of the stored records the field may point at, shown
 * by their descriptive fields. Choosing one writes its key into the field's key field; choosing
 * none writes the key field's default.
 */
public class ReferenceEditor extends AbstractFormComponentEditor<Long> {

    private static final long serialVersionUID = 1L;

    public <R extends PersistentRecord> ReferenceEditor(String id, FormMeta formMeta, SRecordInstance record, ReferenceField<R> field) {
        super(id, formMeta, newChoice(record, field));
    }

    private static <R extends PersistentRecord> DropDownChoice<Long> newChoice(SRecordInstance record, ReferenceField<R> field) {
        SFieldScalar keyField = field.getKeyFields()[0];
        IModel<List<Long>> keys = new RecordListModel<>(field.getReferencedMeta()).map(records -> records.stream()
                .map(referenced -> new KeyValue(referenced).getAsLong()).collect(Collectors.toList()));
        IModel<Long> key = new IModel<Long>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Long getObject() {
                // a key that points at no stored record (such as a 0 meaning none) shows as no choice
                Object value = record.getObject(keyField);
                return value == null || find(field, value) == null ? null : ((Number) value).longValue();
            }

            @Override
            public void setObject(Long value) {
                record.setObject(keyField, value != null ? value : keyField.getDefault());
            }
        };
        DropDownChoice<Long> choice = new DropDownChoice<>("editor", key, keys, new ChoiceRenderer<Long>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getDisplayValue(Long value) {
                R referenced = find(field, value);
                return referenced.getMeta().getFields().stream().filter(f -> f.hasFlag(SFieldFlags.SDESCRIPTIVE))
                        .map(f -> Objects.toString(referenced.getObject(f), "")).collect(Collectors.joining(" | "));
            }

            @Override
            public String getIdValue(Long value, int index) {
                return value.toString();
            }
        });
        choice.setNullValid(true);
        return choice;
    }

    private static <R extends PersistentRecord> R find(ReferenceField<R> field, Object key) {
        return ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().find(field.getReferencedMeta(), key);
    }
}
