// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;
import com.inductiveautomation.ignition.gateway.web.models.RecordListModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

import simpleorm.dataset.SFieldFlags;

/**
 * A table of the stored records of one kind, each row showing the record's descriptive fields, its
 * calculated fields and its edit and delete actions, with an action adding a new record.
 */
public abstract class RecordActionTable<R extends PersistentRecord> extends ConfigPanel {

    private static final long serialVersionUID = 1L;

    protected final IConfigPage configPage;

    /** The panel to return to, when the table is opened from another panel. */
    protected ConfigPanel returnPanel;

    private final IModel<List<R>> recordsModel;

    public RecordActionTable(IConfigPage configPage) {
        super(() -> null);
        this.configPage = configPage;
        this.recordsModel = null;
    }

    public RecordActionTable(IConfigPage configPage, String id) {
        super(id, () -> null);
        this.configPage = configPage;
        this.recordsModel = null;
    }

    /** A table of the records of the model rather than of all stored records of the kind. */
    public RecordActionTable(IConfigPage configPage, IModel<List<R>> recordsModel) {
        super(() -> null);
        this.configPage = configPage;
        this.recordsModel = recordsModel;
    }

    /** A calculated column of the table: its header key and its value for a record. */
    public interface ICalculatedField<R> extends Serializable {

        String getHeaderKey();

        Object getFieldvalue(R record);
    }

    /** The model of the records listed when none was given: all stored records of the kind. */
    protected IModel<List<R>> createRecordModel(RecordMeta<R> meta) {
        return new RecordListModel<>(meta);
    }

    /** The text a field of a record shows in the table. */
    protected String getFieldValue(R record, FormMeta formMeta) {
        return Objects.toString(record.getObject(formMeta.getField()), null);
    }

    protected List<ICalculatedField<R>> getCalculatedFields() {
        return Collections.emptyList();
    }

    /** Adds the actions of the whole table: the new record action, if any. */
    protected void addRecordActions(RepeatingView view) {
        WebMarkupContainer newAction = newRecordAction(view.newChildId());
        if (newAction != null) {
            view.add(newAction);
        }
    }

    /** Adds the actions of one record: its edit action, if any, and its delete action. */
    protected void addRecordInstanceActions(RepeatingView view, R record) {
        WebMarkupContainer edit = newEditRecordAction(view.newChildId(), record);
        if (edit != null) {
            view.add(edit);
        }
        view.add(newDeleteRecordAction(view.newChildId(), record));
    }

    /** Throws to keep the record from being deleted; every record may be deleted here. */
    protected void canDelete(R record) throws ConfirmedTaskVetoException {
    }

    /** Deletes, in the session of the delete, the records that belong to the record. */
    public void doDeleteRelatedRecords(PersistenceSession session, R record) {
    }

    /** The delete action of a record. */
    protected WebMarkupContainer newDeleteRecordAction(String id, R record) {
        return new RecordActionTableDelete(id, configPage, getActionParentPanel(), record);
    }

    /** The panel the record actions return to: the table itself. */
    protected ConfigPanel getActionParentPanel() {
        return this;
    }

    /**
     * The delete action of one record: deletes it, with the records belonging to it, unless
     * canDelete vetoes.
     */
    public class RecordActionTableDelete extends Link<Void> {
        private static final long serialVersionUID = 1L;

        private final R record;

        public RecordActionTableDelete(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
            super(id);
            this.record = record;
            setBody(Model.of("delete"));
        }

        /** Throws to keep the record from being deleted; asks the table by default. */
        public void canDelete(R record) throws ConfirmedTaskVetoException {
            RecordActionTable.this.canDelete(record);
        }

        @Override
        public void onClick() {
            try {
                canDelete(record);
            } catch (ConfirmedTaskVetoException e) {
                error(e.getMessage());
                return;
            }
            PersistenceInterface persistence = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface();
            KeyValue key = new KeyValue(record);
            try (PersistenceSession session = persistence.getSession()) {
                doDeleteRelatedRecords(session, record);
            }
            record.deleteRecord();
            persistence.save(record);
            persistence.notifyRecordDeleted(getRecordMeta(), key);
        }
    }

    protected abstract RecordMeta<R> getRecordMeta();

    /** The action adding a new record, or null when records cannot be added. */
    protected WebMarkupContainer newRecordAction(String id) {
        return null;
    }

    /** The edit action of a record, or null when the record cannot be edited. */
    protected abstract WebMarkupContainer newEditRecordAction(String id, R record);

    protected boolean isTitleVisible() {
        return true;
    }

    protected Component createFooter(String id) {
        return new WebMarkupContainer(id);
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        RecordMeta<R> meta = getRecordMeta();
        String nounKey = meta.getNounKey();
        replace(new Label("title", nounKey == null ? meta.getTableName() : BundleUtil.i18n(nounKey)).setVisible(isTitleVisible()));
        RepeatingView recordActions = new RepeatingView("recordActions");
        addRecordActions(recordActions);
        add(recordActions);
        add(new ListView<R>("records", recordsModel != null ? recordsModel : createRecordModel(meta)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void populateItem(ListItem<R> item) {
                R record = item.getModelObject();
                item.add(new Label("summary", record.getMeta().getFields().stream()
                        .filter(field -> field.hasFlag(SFieldFlags.SDESCRIPTIVE))
                        .map(field -> Objects.toString(getFieldValue(record, field.getFormMeta()), ""))
                        .collect(Collectors.joining(" | "))));
                RepeatingView calculated = new RepeatingView("calculated");
                for (ICalculatedField<R> field : getCalculatedFields()) {
                    calculated.add(new Label(calculated.newChildId(),
                            BundleUtil.i18n(field.getHeaderKey()) + ": " + field.getFieldvalue(record)));
                }
                item.add(calculated);
                RepeatingView actions = new RepeatingView("actions");
                addRecordInstanceActions(actions, record);
                item.add(actions);
            }
        });
        add(createFooter("footer"));
    }
}
