// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.editors;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;

import java.io.Serializable;

import org.apache.wicket.Component;

import simpleorm.dataset.SRecordInstance;

/**
 * Makes the form component that edits one field of a record.
 */
public interface EditorSource extends Serializable {

    Component newEditorComponent(String id, RecordEditMode mode, SRecordInstance record, FormMeta formMeta);
}
