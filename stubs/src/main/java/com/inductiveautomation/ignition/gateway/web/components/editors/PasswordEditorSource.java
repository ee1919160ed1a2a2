// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import simpleorm.dataset.SRecordInstance;

/**
 * Edits a text field in a password box, which never shows the stored value and may be left empty.
 */
public class PasswordEditorSource implements EditorSource {

    private static final long serialVersionUID = 1L;

    private static final PasswordEditorSource SHARED = new PasswordEditorSource();

    public static PasswordEditorSource getSharedInstance() {
        return SHARED;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode mode, SRecordInstance record, FormMeta formMeta) {
        return new PasswordChangeEditor(id, formMeta, record);
    }
}
