/*
 * Edits one server record through the framework's record edit form, with a model holding that
 * single record and a title that switches between New and Edit. While editors are built, it keeps
 * the client id field and the clean session checkbox, and enables the checkbox only when a client
 * id is present. An Ajax change on the client id updates this and redraws the form. On submit,
 * each record is checked against all stored server records, the password setters are applied
 * again, and the base class then saves; any exception is logged and shown as a session error. The
 * footer shows a fixed HTML note.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class ServerSettingEditPage extends RecordEditForm {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(ServerSettingEditPage.class.getName());

    /**
     * Set while newEditorComponent builds the matching editor; null until then.
     */
    private TextField<?> clientId;
    private CheckBox cleanSession;

    public ServerSettingEditPage(IConfigPage configPage, ServerSettingsPage returnPanel, EngineServerRecord record) {
        // For a new record the title key becomes "RecordActionTable.NewRecordAction.PanelTitle",
        // otherwise the "Edit" form.
        super(configPage, returnPanel,
            (IModel) new RecordTypeNameModel(EngineServerRecord.META, "RecordActionTable." +
                (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
            (IModel) new CompoundRecordModel(new EngineServerRecord[]{record}));
        // Gives the form a markup id so the client id Ajax handler can redraw the whole form.
        setOutputMarkupId(true);
    }


    protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
        final Component parent = this;
        Component comp = super.newEditorComponent(id, formMeta, mode, record);
        if (formMeta.getField().equals(EngineServerRecord.ClientId)) {
            // Keep the client id field so the clean session field can follow its value
            logger.trace("Setting overridePublishTagField");
            clientId = (TextField<?>) ((AbstractFormComponentEditor) comp).getFormComponent();
            clientId.setOutputMarkupId(true);

            clientId.add(new Behavior[]{new AjaxFormComponentUpdatingBehavior("change") {
                private static final long serialVersionUID = 1L;
                protected void onUpdate(AjaxRequestTarget target) {
                    // Passing null makes setCleanSessionField read the field's current input
                    // instead of the stored record value.
                    ServerSettingEditPage.this.setCleanSessionField(null);
                    target.add(new Component[]{parent});
                }
            }});
            // Sets the initial state from the stored record; does nothing if the checkbox editor
            // has not been built yet, a case handled when that editor is built later.
            setCleanSessionField((EngineServerRecord) record);
        } else {
            if (formMeta.getField().equals(EngineServerRecord.CleanSession)) {
                cleanSession = (CheckBox) ((AbstractFormComponentEditor) comp).getFormComponent();
                setCleanSessionField((EngineServerRecord) record);
            }
            // Every editor except the client id one is passed to processEditorComponent.
            WicketUtils.processEditorComponent(parent, comp);
        }
        return comp;
    }


    protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
        try {
            // Runs first, so a validation exception skips the password setters and the save.
            handleValidation(records);
            // The model was built from one record, so only the first entry is used.
            EngineServerRecord record = (EngineServerRecord) records.get(0);

            // Set the passwords on the record again
            if (record.getPassword() != null) {
                record.setPassword(record.getPassword());
            }
            if (record.getClientKeyPassword() != null) {
                record.setClientKeyPassword(record.getClientKeyPassword());
            }

            logger.debug("Handling submit/update");
            super.onSubmit(mode, records);
        } catch (Exception e) {
            logger.error("Validation of the record failed", e);
            IgnitionSession.get().error("Error setting the Server Settings for MQTT Engine", e);
        }
    }


    protected void handleValidation(List<SRecordInstance> records)
        throws Exception
    {
        if (records != null) {
            for (SRecordInstance potentialNewRecord : records) {

                // All stored server records are queried again for each submitted record and passed
                // to the field validation.
                SQuery<EngineServerRecord> recordQuery = new SQuery<>(EngineServerRecord.META);
                List<EngineServerRecord> existingRecords = EngineSettings.getInstance().getContext()
                    .getPersistenceInterface().query(recordQuery);

                PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
            }
        }
    }

    private void setCleanSessionField(EngineServerRecord record) {
        try {
            if (cleanSession == null) {
                return;
            }

            // With a record, its stored client id is checked; without one, the text field's
            // current input is checked. A value such as "  " trims to empty and disables the
            // checkbox.
            boolean enableCleanSessionField = (record != null
                ? (record.getClientId() != null && !record.getClientId().trim().isEmpty())
                : (clientId != null && clientId.getValue() != null && !clientId.getValue().trim().isEmpty()));

            if (enableCleanSessionField) {
                cleanSession.setEnabled(true);
            } else {
                cleanSession.setEnabled(false);
            }
        } catch (Exception e) {
            logger.error("Failed to set up the CleanSession Field", e);
        }
    }

    protected WebMarkupContainer createFooterComponent(String id) {
        return new CustomNotePanel(id, (IModel) new PropertyModel(this, "getNoteLink"));
    }

    /**
     * The returned text contains HTML markup for the footer panel.
     */
    public String getNoteLink() {
        return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/ME%3A+Configuration\">here</a>";
    }

}
