// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.TextField;

import simpleorm.dataset.SRecordInstance;

/**
 * Edits a text field in a plain text box.
 */
public class ProviderTextFieldEditorSource implements EditorSource {

    private static final long serialVersionUID = 1L;

    private static final ProviderTextFieldEditorSource SHARED = new ProviderTextFieldEditorSource();

    public static ProviderTextFieldEditorSource getSharedInstance() {
        return SHARED;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode mode, SRecordInstance record, FormMeta formMeta) {
        return new AbstractFormComponentEditor<String>(id, formMeta,
                new TextField<String>("editor", AbstractFormComponentEditor.<String>fieldModel(record, formMeta.getField()))) {
            private static final long serialVersionUID = 1L;
        };
    }
}
