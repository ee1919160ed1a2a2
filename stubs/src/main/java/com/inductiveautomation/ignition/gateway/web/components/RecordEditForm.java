// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.ReferenceField;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * A form editing the fields of one or more records, by category, each with its editor and
 * description. Submitting stores the records, tells their listeners and returns to the panel the
 * form was opened from.
 */
public abstract class RecordEditForm extends ConfigPanel {

    private static final long serialVersionUID = 1L;

    protected final IConfigPage configPage;
    private final ConfigPanel returnPanel;
    private final IModel<List<SRecordInstance>> records;
    private final RecordEditMode mode;

    /** The editor components the form updates by AJAX. */
    protected final List<Component> ajaxComponents = new ArrayList<>();

    protected RecordEditForm(IConfigPage configPage, ConfigPanel returnPanel, IModel<String> title, SRecordInstance... records) {
        this(configPage, returnPanel, title, new CompoundRecordModel(records));
    }

    protected RecordEditForm(IConfigPage configPage, ConfigPanel returnPanel, IModel<String> title,
                             IModel<List<SRecordInstance>> records) {
        super(title);
        this.configPage = configPage;
        this.returnPanel = returnPanel;
        this.records = records;
        this.mode = records.getObject().get(0).isNewRow() ? RecordEditMode.ADD : RecordEditMode.EDIT;
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        Form<Void> form = new Form<Void>("form") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onSubmit() {
                RecordEditForm.this.onSubmit(mode, records.getObject());
            }
        };
        RepeatingView rows = new RepeatingView("fields");
        for (SRecordInstance record : records.getObject()) {
            String category = null;
            for (SFieldMeta field : editedFields(record)) {
                FormMeta formMeta = field.getFormMeta();
                String categoryKey = formMeta.getCategory() == null ? null : formMeta.getCategory().getTitleKey();
                WebMarkupContainer row = new WebMarkupContainer(rows.newChildId());
                row.add(new Label("category", categoryKey == null ? "" : BundleUtil.i18n(categoryKey))
                        .setVisible(categoryKey != null && !categoryKey.equals(category)));
                category = categoryKey;
                row.add(new Label("name", field.getFieldName()));
                row.add(newEditorComponent("editor", formMeta, mode, record));
                row.add(new Label("description", description(formMeta)));
                rows.add(row);
            }
        }
        form.add(rows);
        add(form);
        add(createFooterComponent("footer"));
    }

    /**
     * The fields the form edits: all but the key and the key fields of references (their reference
     * field edits them), those of a category first, by category order.
     */
    private static List<SFieldMeta> editedFields(SRecordInstance record) {
        List<SFieldMeta> referenceKeys = record.getMeta().getFields().stream().filter(field -> field instanceof ReferenceField)
                .flatMap(field -> Arrays.stream(((ReferenceField<?>) field).getKeyFields())).collect(Collectors.toList());
        return record.getMeta().getFields().stream()
                .filter(field -> !(field instanceof IdentityField) && !referenceKeys.contains(field) && field.getFormMeta().isVisible())
                .sorted(Comparator.comparingInt(field -> field.getFormMeta().getCategory() == null
                        ? Integer.MAX_VALUE : field.getFormMeta().getCategory().getOrder()))
                .collect(Collectors.toList());
    }

    private String description(FormMeta formMeta) {
        String key = formMeta.getFieldDescriptionKey(mode);
        String text = key == null ? "" : BundleUtil.i18n(key);
        Object defaultValue = formMeta.getField().getDefault();
        return formMeta.isShowDefault() && defaultValue != null ? text + " (default: " + defaultValue + ")" : text;
    }

    /**
     * The editor of one field, made by the field's editor source.
     */
    protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
        return formMeta.getEditorSource().newEditorComponent(id, mode, record, formMeta);
    }

    /**
     * Stores the records, tells their listeners they were added or updated, and returns to the
     * panel the form was opened from.
     */
    protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
        PersistenceInterface persistence = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface();
        try (PersistenceSession session = persistence.getSession()) {
            onBeforeCommit(session, records);
        } catch (Exception e) {
            error(e.getMessage());
            return;
        }
        for (SRecordInstance record : records) {
            persistence.save((PersistentRecord) record);
            if (mode == RecordEditMode.ADD) {
                persistence.notifyRecordAdded((PersistentRecord) record);
            } else {
                persistence.notifyRecordUpdated((PersistentRecord) record);
            }
        }
        if (returnPanel != null) {
            configPage.setConfigPanel(returnPanel);
        }
    }

    /** Runs before the records are stored; throwing keeps them from being stored. */
    protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {
    }

    protected WebMarkupContainer createFooterComponent(String id) {
        return new WebMarkupContainer(id);
    }

    /** The menu path of the panel the form was opened from. */
    @Override
    public String[] getMenuPath() {
        return returnPanel == null ? null : returnPanel.getMenuPath();
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return returnPanel == null ? null : returnPanel.getMenuLocation();
    }
}
