// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;

import org.apache.wicket.markup.html.form.FormComponent;

/**
 * An editor of a password field, shown when the record has no password yet.
 */
public class PasswordEditor extends AbstractFormComponentEditor {

    private static final long serialVersionUID = 1L;

    public PasswordEditor(String id, FormMeta formMeta, FormComponent<?> formComponent) {
        super(id, formMeta, formComponent);
    }
}
