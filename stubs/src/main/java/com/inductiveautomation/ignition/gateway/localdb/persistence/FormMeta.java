// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.EditorSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldMeta;

/**
 * How a record's edit form shows one field: its category, description keys, editor and
 * validators.
 */
public class FormMeta {

    private final SFieldMeta field;
    private final List<IValidator<?>> validators = new ArrayList<>();
    private Category category;
    private boolean showDefault;
    private String fieldDescriptionKey;
    private String fieldDescriptionKeyAddMode;
    private String fieldDescriptionKeyEditMode;
    private EditorSource editorSource;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean escapeHTMLOnDisplay = true;

    public FormMeta(SFieldMeta field) {
        this.field = field;
    }

    public SFieldMeta getField() {
        return field;
    }

    /** The key naming the field: the record's table name and the field name. */
    public String getFieldNameKey() {
        return field.getRecordMeta().getTableName() + "." + field.getFieldName();
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public boolean isShowDefault() {
        return showDefault;
    }

    public void setShowDefault(boolean showDefault) {
        this.showDefault = showDefault;
    }

    public void setFieldDescriptionKey(String key) {
        this.fieldDescriptionKey = key;
    }

    public void setFieldDescriptionKeyAddMode(String key) {
        this.fieldDescriptionKeyAddMode = key;
    }

    public void setFieldDescriptionKeyEditMode(String key) {
        this.fieldDescriptionKeyEditMode = key;
    }

    /**
     * The description key for the mode, or the general one when the mode has none.
     */
    public String getFieldDescriptionKey(RecordEditMode mode) {
        String key = mode == RecordEditMode.ADD ? fieldDescriptionKeyAddMode : fieldDescriptionKeyEditMode;
        return key != null ? key : fieldDescriptionKey;
    }

    /**
     * The editor source set for the field, or the plain one for its type.
     */
    public EditorSource getEditorSource() {
        return editorSource != null ? editorSource : AbstractFormComponentEditor.DEFAULT_SOURCE;
    }

    public void setEditorSource(EditorSource editorSource) {
        this.editorSource = editorSource;
    }

    /** Whether the form shows the field at all. */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the field's editor takes input. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the field's value is shown with HTML characters escaped. */
    public boolean isEscapeHTMLOnDisplay() {
        return escapeHTMLOnDisplay;
    }

    public void setEscapeHTMLOnDisplay(boolean escapeHTMLOnDisplay) {
        this.escapeHTMLOnDisplay = escapeHTMLOnDisplay;
    }

    public List<IValidator<?>> getValidators() {
        return validators;
    }

    public void addValidator(IValidator<?> validator) {
        validators.add(validator);
    }
}
