// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.PasswordTextField;

import simpleorm.dataset.SRecordInstance;

/**
 * Edits a text field in a password box, which never shows the stored value and may be left empty
 * to keep it.
 */
public class PasswordChangeEditor extends AbstractFormComponentEditor<String> {

    private static final long serialVersionUID = 1L;

    public PasswordChangeEditor(String id, FormMeta formMeta, SRecordInstance record) {
        super(id, formMeta, newPasswordField(record, formMeta));
    }

    private static PasswordTextField newPasswordField(SRecordInstance record, FormMeta formMeta) {
        PasswordTextField password = new PasswordTextField("editor", AbstractFormComponentEditor.fieldModel(record, formMeta.getField())) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onComponentTag(ComponentTag tag) {
                tag.put("type", "password");
                super.onComponentTag(tag);
                tag.put("value", "");
            }

            @Override
            public void updateModel() {
                // Left empty, the stored password stays.
                if (getConvertedInput() != null) {
                    super.updateModel();
                }
            }
        };
        password.setRequired(false);
        // the box is emptied as it is shown, not by clearing the stored password after each request
        password.setResetPassword(false);
        return password;
    }
}
