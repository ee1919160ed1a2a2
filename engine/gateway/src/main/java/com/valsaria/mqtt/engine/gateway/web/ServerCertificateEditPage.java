/*
 * Form for adding or editing a server certificate file record. While the base form builds its
 * editors, newEditorComponent keeps the upload field's component. On submit every record is first
 * validated against all stored certificate records, then the uploaded file's name and contents are
 * copied into the record before the base class saves it. Any failure is logged and reported in the
 * session rather than thrown.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.Collection;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class ServerCertificateEditPage extends RecordEditForm {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(ServerCertificateEditPage.class.getName());
	
	/**
	 * Set only when the FileUpload field's editor is built; onSubmit reads the chosen files from
	 * it.
	 */
	FileUploadField fileUploadField;
	
	public ServerCertificateEditPage(IConfigPage configPage, ServerCertificatesPage returnPanel, EngineCertFileRecord record) {
		super(configPage, returnPanel, 
				new RecordTypeNameModel(EngineCertFileRecord.META, 
						"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), 
				new CompoundRecordModel(record));
	}

	@Override
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		
		// Errors while casting or inspecting the editor are logged so the component is still
		// returned to the form.
		try {
			if(formMeta.getField().equals(EngineCertFileRecord.FileUpload)) {
				fileUploadField = (FileUploadField) ((AbstractFormComponentEditor)comp).getFormComponent();
			} else {
				logger.trace("Other Value: {} :: {}", formMeta.getField(), formMeta.getFieldNameKey());
			}
		} catch(Exception ex) {
			logger.error("Failed to create new editor component", ex);
		}
		return comp;
	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		try {
			handleValidation(records);
			
			EngineCertFileRecord record = (EngineCertFileRecord)records.get(0);
			
			// A null or empty selection leaves the record's stored file name and contents
			// unchanged.
			Collection<FileUpload> uploads = (Collection<FileUpload>) fileUploadField.getModelObject();
			if(uploads != null && !uploads.isEmpty()) {
				// Each upload overwrites the same two fields, so with several files the last one
				// is kept; the bytes are decoded with the platform default charset.
				for(FileUpload upload : uploads) {
					logger.debug("Uploaded new cert file: {}", upload.getClientFileName());
					record.setFileName(upload.getClientFileName());
					record.setFileContents(new String(upload.getBytes()));
				}
			}
			
			logger.debug("Handling submit/update");
			// Reached only when validation and copying succeed; any exception before it skips the
			// save.
			super.onSubmit(recordEditMode, records);
			
		} catch(Exception ex) {
			logger.error("Validation of the record failed", ex);
			IgnitionSession.get().error("Error setting the Server Certificate settings for MQTT Engine", ex);
		}
	}
	
	/**
	 * Runs one persistence query per record, each fetching every stored certificate record, and
	 * relies on PersistentRecordUtils.validateFields throwing to reject a record; a null list
	 * passes with no checks.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		if(records != null) {
			for(SRecordInstance potentialNewRecord : records) {
				SQuery<EngineCertFileRecord> recordQuery = new SQuery<EngineCertFileRecord>(EngineCertFileRecord.META);
				List<EngineCertFileRecord> existingRecords = (List<EngineCertFileRecord>) EngineSettings.getInstance().getContext().getPersistenceInterface()
						.query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}
}
