// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.model.util.ListModel;

import simpleorm.dataset.SRecordInstance;

/**
 * Edits a field with a file upload box; the uploaded files are read from the editor's form
 * component by the form that shows it.
 */
public class FileUploadEditorSource implements EditorSource {

    private static final long serialVersionUID = 1L;

    private static final FileUploadEditorSource SHARED = new FileUploadEditorSource(false);
    private static final FileUploadEditorSource MULTI_FILE = new FileUploadEditorSource(true);

    private final boolean multiple;

    private FileUploadEditorSource(boolean multiple) {
        this.multiple = multiple;
    }

    /** Uploads one file. */
    public static FileUploadEditorSource getSharedInstance() {
        return SHARED;
    }

    /** Uploads several files at once. */
    public static FileUploadEditorSource getMultiFileInstance() {
        return MULTI_FILE;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode mode, SRecordInstance record, FormMeta formMeta) {
        FileUploadField upload = new FileUploadField("editor", new ListModel<FileUpload>(new ArrayList<>())) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onComponentTag(ComponentTag tag) {
                tag.put("type", "file");
                if (multiple) {
                    tag.put("multiple", "multiple");
                }
                super.onComponentTag(tag);
            }
        };
        return new AbstractFormComponentEditor<List<FileUpload>>(id, formMeta, upload) {
            private static final long serialVersionUID = 1L;
        };
    }
}
