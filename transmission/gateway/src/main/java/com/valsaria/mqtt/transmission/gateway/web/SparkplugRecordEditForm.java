/*
 * Edit form for record generator records that extends the stock record form in two ways. As the
 * superclass builds each field editor, the form keeps a reference to the text field behind six tag
 * and Sparkplug id fields. On submit, each submitted record is checked against every stored
 * RecordGeneratorRecord with PersistentRecordUtils before the superclass saves. Any exception from
 * the check or the save is logged and shown to the user as a session error instead of being
 * thrown.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class SparkplugRecordEditForm extends RecordEditForm {
	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(SparkplugRecordEditForm.class.getName());

	private static final String NEW_EDITOR_COMPONENT_MSG = "New Editor Component";
	/**
	 * These stay null until newEditorComponent has built the matching editor, and they remain null
	 * for any of these fields that is absent from the form.
	 */
	private TextField<?> tagProviderField, tagFolderPathField, recordTypeField, groupIdField, edgeNodeIdField, deviceIdField;
	
	/**
	 * The title key becomes either "RecordActionTable.NewRecordAction.PanelTitle" or
	 * "RecordActionTable.EditRecordAction.PanelTitle", depending on isNewRow. The panel is cast to
	 * ConfigPanel, so passing any other table type throws ClassCastException.
	 */
	public SparkplugRecordEditForm(IConfigPage configPage, RecordActionTable<?> panel, RecordGeneratorRecord record) {
		super(configPage, (ConfigPanel) panel,
				new RecordTypeNameModel(record.getMeta(), "RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
				new CompoundRecordModel(record));

		// Makes Wicket render the form's markup id so that Ajax responses can target and repaint
		// it.
		setOutputMarkupId(true);
	}

	// Here we override the superclass method used to create the editor component for each form / record field
	@Override
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		// Let the superclass create the editor component
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		// Then keep a reference to the form component of the matching Sparkplug field
		if (((RecordGeneratorRecord)record).isTagProviderField(formMeta.getField())) {
			// Both casts assume the editor for this field is an AbstractFormComponentEditor
			// wrapping a TextField, and that the form only edits RecordGeneratorRecord; otherwise
			// a ClassCastException is thrown. Because this is an else-if chain, a field matching
			// several predicates is captured only by the first.
			tagProviderField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
			logger.debug("{} - TagProvider, id={}", NEW_EDITOR_COMPONENT_MSG, tagProviderField.getId());
		} else if (((RecordGeneratorRecord)record).isTagFolderPathField(formMeta.getField())) {
			tagFolderPathField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
			logger.debug("{} - TagFolderPath, id={}", NEW_EDITOR_COMPONENT_MSG, tagFolderPathField.getId());
		} else if (((RecordGeneratorRecord)record).isRecordTypeField(formMeta.getField())) {
			recordTypeField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
			logger.debug("{} - RecordType, id={}", NEW_EDITOR_COMPONENT_MSG, recordTypeField.getId());
		} else if (((RecordGeneratorRecord)record).isGroupIdField(formMeta.getField())) {
			groupIdField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
			logger.debug("{} - GroupID, id={}", NEW_EDITOR_COMPONENT_MSG, groupIdField.getId());
		} else if (((RecordGeneratorRecord)record).isEdgeNodeIdField(formMeta.getField())) {
			edgeNodeIdField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
			logger.debug("{} - EdgeNodeID, id={}", NEW_EDITOR_COMPONENT_MSG, edgeNodeIdField.getId());
		} else if (((RecordGeneratorRecord)record).isDeviceIdField(formMeta.getField())) {
			deviceIdField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
			logger.debug("{} - DeviceID, id={}", NEW_EDITOR_COMPONENT_MSG, deviceIdField.getId());
		}

		// Every component is returned unchanged, whether or not it was captured above.
		return comp;
	}

	// Here we override the on submit action of the form such that we can handle the validation of the data
	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {		
		// Validation runs first, so a thrown exception skips super.onSubmit and nothing is saved;
		// a failure inside super.onSubmit is caught by the same handler.
		try {
			// Handle the custom validation on the data
			this.handleValidation(records);
			logger.debug("Handling submit/update");
			// Let the un-ammended super method run
			super.onSubmit(recordEditMode, records);
		} catch(Exception e) {
			logger.error("Validation of the record failed", e);
			// The message goes to the session's feedback, so the user sees it on the page rather
			// than as an error page.
			IgnitionSession.get().error("Error setting the Sparkplug Record settings for MQTT Transmission", e);
		}
	}

	// Here we validate the submitted records against the records that already exist
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		// A null list skips validation and returns normally, so the save goes ahead.
		if (records != null) {
			for (SRecordInstance potentialNewRecord : records) {
				// Query all the records that exist on each iteration
				SQuery<RecordGeneratorRecord> recordQuery = new SQuery<RecordGeneratorRecord>(RecordGeneratorRecord.META);
				// The query has no filter and returns every stored RecordGeneratorRecord from the
				// gateway's persistence interface.
				List<RecordGeneratorRecord> existingRecords = TransmissionSettings.getInstance().getContext()
						.getPersistenceInterface().query(recordQuery);

				// Any return value is ignored, so a record can only be rejected by validateFields
				// throwing.
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}

}
