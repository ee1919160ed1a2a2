/*
 * Edit form for a single certificate-file record. As the form builds its editors,
 * newEditorComponent keeps the upload widget for the FileUpload field. On submit, the record is
 * checked against the stored certificate records, any uploaded file's name and contents are copied
 * onto it, and the base form saves it. Submission depends on that widget having been captured
 * while the form was built.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionCertFileRecord;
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
	 * Set only by newEditorComponent for the FileUpload field and null until then. onSubmit uses
	 * it without a null check, so a missing editor lands in the catch block and is reported as an
	 * error.
	 */
	FileUploadField fileUploadField;

	public ServerCertificateEditPage(IConfigPage configPage, ServerCertificatesPage returnPanel,
			TransmissionCertFileRecord record) {
		// The title key follows the row state: an unsaved record gives
		// RecordActionTable.NewRecordAction.PanelTitle, and a stored one gives
		// RecordActionTable.EditRecordAction.PanelTitle.
		super(configPage, returnPanel,
				new RecordTypeNameModel(TransmissionCertFileRecord.META,
						"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
				new CompoundRecordModel(
						new TransmissionCertFileRecord[] { record }));
	}

	@Override
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		try {
			if (formMeta.getField().equals(TransmissionCertFileRecord.FileUpload)) {
				// Assumes this editor is an AbstractFormComponentEditor wrapping a
				// FileUploadField. If either cast fails, the catch logs it, the base component is
				// still returned, and the field stays unset.
				fileUploadField = (FileUploadField) ((AbstractFormComponentEditor) comp).getFormComponent();
			} else {
				logger.trace("Other Value: {} :: {}", formMeta.getField(), formMeta.getFieldNameKey());
			}
			return comp;
		} catch (Exception e) {
			logger.error("Failed to create new editor component", e);
			return comp;
		}
	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		try {
			// Validation runs before the upload is copied, so a thrown exception skips both the
			// copy and the save.
			handleValidation(records);
			TransmissionCertFileRecord record = (TransmissionCertFileRecord) records.get(0);
			Collection<FileUpload> uploads = fileUploadField.getModelObject();
			if (uploads != null && !uploads.isEmpty()) {
				// Each upload overwrites the name and the contents, so with two files selected
				// only the second is kept. With none selected, the record's file fields are left
				// as they were. The bytes are decoded with the platform default charset.
				for (FileUpload upload : uploads) {
					logger.debug("Uploaded new cert file: {}", upload.getClientFileName());
					record.setFileName(upload.getClientFileName());
					record.setFileContents(new String(upload.getBytes()));
				}
			}
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode, records);
		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get()
					.error("Error setting the Server Certificate settings for MQTT Transmission", e);
		}
	}

	/**
	 * The whole certificate table is queried again for each submitted record and passed with the
	 * candidate to PersistentRecordUtils.validateFields. A null list does nothing, and an
	 * exception propagates to onSubmit.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		if (records != null) {
			for (SRecordInstance potentialNewRecord : records) {
				SQuery<TransmissionCertFileRecord> recordQuery = new SQuery(
						TransmissionCertFileRecord.META);
				List<TransmissionCertFileRecord> existingRecords = TransmissionSettings.getInstance().getContext()
						.getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}
}
