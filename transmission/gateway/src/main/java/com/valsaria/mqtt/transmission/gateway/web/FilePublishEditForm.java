/*
 * Builds the add and edit form for a single file-publishing record and checks it before saving.
 * newEditorComponent runs once per field as the form is built. It keeps the auto-publishing
 * checkbox and the two scan-rate editors, sets the editors' starting enabled state from the
 * record, and adds an AJAX change handler to the checkbox that turns them on or off. On submit,
 * handleValidation checks each record against all stored records before the superclass submit
 * runs. onBeforeCommit rejects a scan rate that is zero or less, a millisecond rate below the
 * minimum, and a second record for the same tag provider and folder path.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.files.FilesRecord;
import com.valsaria.mqtt.transmission.gateway.files.FilesRecordsMonitor;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionFilesRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.EnumEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class FilePublishEditForm extends RecordEditForm {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(FilePublishEditForm.class.getName());

	private static final String NEW_EDITOR_MSG = "New Editor Component";
	/**
	 * Prefix for both rejection messages thrown from onBeforeCommit.
	 */
	private static final String NOT_ACCEPTING_MSG = "Can't accept this TransmissionFilesRecord record - ";

	/**
	 * Editor components captured in newEditorComponent. Apart from the checkbox and the two
	 * scan-rate editors, these are assigned only inside the debug-logging branch and are used
	 * there only for log output.
	 */
	private TextField<?> tagProviderField;
	private TextField<?> tagFolderPathField;
	private CheckBox enableAutoPublishingField;
	private TextField<?> fileScanRateField;
	private EnumEditor fileScanRateTimeUnitField;
	private TextField<?> groupIdField;
	private TextField<?> edgeNodeIdField;
	private TextField<?> deviceIdField;
	private TextField<?> messageSizeField;
	private TextField<?> messagePacingPeriodField;
	private TextField<?> messageAckTimeoutField;

	/**
	 * Wraps the one record in a compound model. The title key switches on whether the record is
	 * still a new row: a new row gives RecordActionTable.NewRecordAction.PanelTitle, an existing
	 * one the Edit variant.
	 */
	public FilePublishEditForm(IConfigPage configPage, RecordActionTable<?> panel, TransmissionFilesRecord record) {
		super(configPage, panel,
				new RecordTypeNameModel(record.getMeta(), "RecordActionTable."
						+ (record.isNewRow() ? "New" : "Edit")
								+ "RecordAction.PanelTitle"),
				new CompoundRecordModel(new TransmissionFilesRecord[] { record }));
		// A markup id lets an AJAX response re-render this form as a whole, which the checkbox
		// handler does.
		this.setOutputMarkupId(true);
	}

	@Override
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		// Captured so the anonymous behavior and the WicketUtils calls can all refer to this form.
		FilePublishEditForm parent = this;
		// The superclass builds the default editor, and the code below works out which record
		// field it belongs to; the casts assume every record passed in is a
		// TransmissionFilesRecord.
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		// These captures happen only with debug logging on; otherwise the matching fields stay
		// null.
		if (logger.isDebugEnabled()) {
			if (((TransmissionFilesRecord) record).isTagProviderField(formMeta.getField())) {
				tagProviderField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - TagProvider, id={}", NEW_EDITOR_MSG, tagProviderField.getId());
			} else if (((TransmissionFilesRecord) record).isTagFolderPathField(formMeta.getField())) {
				tagFolderPathField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - TagFolderPath, id={}", NEW_EDITOR_MSG, tagFolderPathField.getId());
			} else if (((TransmissionFilesRecord) record).isGroupIdField(formMeta.getField())) {
				groupIdField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - GroupID, id={}", NEW_EDITOR_MSG, groupIdField.getId());
			} else if (((TransmissionFilesRecord) record).isEdgeNodeIdField(formMeta.getField())) {
				edgeNodeIdField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - EdgeNodeID, id={}", NEW_EDITOR_MSG, edgeNodeIdField.getId());
			} else if (((TransmissionFilesRecord) record).isDeviceIdField(formMeta.getField())) {
				deviceIdField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - DeviceID, id={}", NEW_EDITOR_MSG, deviceIdField.getId());
			} else if (((TransmissionFilesRecord) record).isMessageSizeField(formMeta.getField())) {
				messageSizeField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - MessageSize, id={}", NEW_EDITOR_MSG, messageSizeField.getId());
			} else if (((TransmissionFilesRecord) record).isMessagePacingPeriodField(formMeta.getField())) {
				messagePacingPeriodField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - MessagePacingPeriod, id={}", NEW_EDITOR_MSG, messagePacingPeriodField.getId());
			} else if (((TransmissionFilesRecord) record).isMessageAckTimeoutField(formMeta.getField())) {
				messageAckTimeoutField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
				logger.debug("{} - MessageAckTimeout, id={}", NEW_EDITOR_MSG, messageAckTimeoutField.getId());
			}
		}

		// Exactly one branch runs per field. The two scan-rate editors get extra setup before
		// WicketUtils.processEditorComponent, the checkbox branch never calls
		// processEditorComponent, and every other editor goes straight to it.
		if (((TransmissionFilesRecord) record).isEnableAutoPublishingField(formMeta.getField())) {
			this.enableAutoPublishingField = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
			this.enableAutoPublishingField.setOutputMarkupId(true);
			// Toggling auto publishing enables or disables the file scan rate editors
			this.enableAutoPublishingField.add(new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// Reads the checkbox value after the change. Both scan-rate editors must
					// already have been built, because both fields are dereferenced here.
					Boolean autoPublishingEnabled = FilePublishEditForm.this.enableAutoPublishingField.getModel().getObject();
					FilePublishEditForm.this.fileScanRateField.setEnabled(autoPublishingEnabled);
					FilePublishEditForm.this.fileScanRateTimeUnitField.setEnabled(autoPublishingEnabled);
					// Re-renders the whole form so the new enabled state of both scan-rate editors
					// reaches the browser.
					target.add(parent);
				}
			});
			logger.debug("{} - EnableAutoPublishing, id={}", NEW_EDITOR_MSG, this.enableAutoPublishingField.getId());

		} else if (((TransmissionFilesRecord) record).isFileScanRateField(formMeta.getField())) {
			// The editor is a wrapper, so the TextField is taken out of it; the time-unit branch
			// instead keeps the EnumEditor itself.
			this.fileScanRateField = (TextField)((AbstractFormComponentEditor)comp).getFormComponent();
			this.fileScanRateField.setOutputMarkupId(true);
			// The field starts disabled unless the record has auto publishing turned on.
			this.setFileScanRateField((TransmissionFilesRecord)record);
			logger.debug("{} - FileScanRate, id={}", NEW_EDITOR_MSG, this.fileScanRateField.getId());
			WicketUtils.processEditorComponent(parent, comp);

		} else if (((TransmissionFilesRecord) record).isFileScanRateTimeUnitField(formMeta.getField())) {
			this.fileScanRateTimeUnitField = (EnumEditor) comp;
			this.fileScanRateTimeUnitField.setOutputMarkupId(true);
			this.setFileScanRateTimeUnitField((TransmissionFilesRecord)record);
			logger.debug("{} - FileScanRateTimeUnit, id={}", NEW_EDITOR_MSG, this.fileScanRateTimeUnitField.getId());
			WicketUtils.processEditorComponent(parent, comp);

		} else {
			WicketUtils.processEditorComponent(parent, comp);
		}

		return comp;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {
		// With no monitor instance, the save goes ahead without either check below.
		FilesRecordsMonitor filesRecordsMonitor = FilesRecordsMonitor.getInstance();
		if (filesRecordsMonitor == null) {
			return;
		}

		// Only the first record is checked, matching the single-record model built in the
		// constructor.
		TransmissionFilesRecord transmissionFilesRecord = (TransmissionFilesRecord)records.get(0);
		// Rejects a rate of zero or less in any unit, and a millisecond rate below
		// getMinFileScanRate(). For example, 1 in SECONDS passes, while 0 in SECONDS is refused;
		// the minimum is applied only to millisecond rates.
		if ((transmissionFilesRecord.getFileScanRate() <= 0)
				|| ((TimeUnitWrapper.MILLISECONDS == transmissionFilesRecord.getFileScanRateTimeUnit())
				&& (transmissionFilesRecord.getFileScanRate() < TransmissionFilesRecord.getMinFileScanRate()))){
			throw new Exception(StringUtils.join(
					NOT_ACCEPTING_MSG,
					"the 'File Scan Rate' should not be less than ",
					TransmissionFilesRecord.getMinFileScanRate() + " milliseconds"));
		}

		FilesRecord matchingFilesRecord = null;
		Iterator<FilesRecord> iterator = filesRecordsMonitor.getFilesRecords().values().iterator();
		while(iterator.hasNext()) {
			FilesRecord filesRecord = iterator.next();
			// A clash needs the same provider name and folder path but a different persistent id,
			// so re-saving a record matches only itself and is allowed. equals is called on the
			// new record's values, so those must not be null. The first clash found stops the
			// search.
			if (transmissionFilesRecord.getTagProvider().equals(filesRecord.getTagProviderName())
					&& transmissionFilesRecord.getTagFolderPath().equals(filesRecord.getTagFolderPath())
					&& (transmissionFilesRecord.getId().longValue() != filesRecord.getPersistentRecordId())) {
				matchingFilesRecord = filesRecord;
				break;
			}
		}
		if (matchingFilesRecord != null) {
			// The clashing record goes into the message through its string form.
			throw new Exception(StringUtils.join(
					NOT_ACCEPTING_MSG,
					"matching entry already exists: ",
					matchingFilesRecord));
		}
	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {

		try {
			// If validation throws, the superclass submit is skipped, and the error is logged and
			// shown as a session error; no exception leaves this method.
			this.handleValidation(records);
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode, records);

		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get().error("Error setting the Transmitter settings for MQTT Transmission", e);
		}
	}

	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		if (records != null) {
			for (SRecordInstance potentialNewRecord : records) {
				// All stored records are queried again for each record in the list.
				SQuery<TransmissionFilesRecord> recordQuery = new SQuery(TransmissionFilesRecord.META);
				@SuppressWarnings("unchecked")
				List<TransmissionFilesRecord> existingRecords =
						TransmissionSettings.getInstance()
								.getContext().getPersistenceInterface()
								.query(recordQuery);
				// The stored list may include the saved copy of the record being edited, since the
				// query has no filter.
				PersistentRecordUtils.validateFields(
						potentialNewRecord,
						existingRecords);
			}
		}
	}

	/**
	 * Does nothing until fileScanRateField has been assigned, and a null record disables the
	 * field. Any exception is logged, so it cannot abort building the form.
	 */
	private void setFileScanRateField(TransmissionFilesRecord record) {
		try {
			if (this.fileScanRateField == null) {
				return;
			}

			boolean enableFileScanRateField = (record != null) && record.getEnableAutoPublishing();
			this.fileScanRateField.setEnabled(enableFileScanRateField);

		} catch (Exception e) {
			logger.error("Failed to set up the 'FileScanRateField'", e);
		}
	}

	/**
	 * Same rule as setFileScanRateField, applied to the time-unit editor.
	 */
	private void setFileScanRateTimeUnitField(TransmissionFilesRecord record) {
		try {
			if (this.fileScanRateTimeUnitField == null) {
				return;
			}

			boolean enableFileScanRateField = (record != null) && record.getEnableAutoPublishing();
			this.fileScanRateTimeUnitField.setEnabled(enableFileScanRateField);

		} catch (Exception e) {
			logger.error("Failed to set up the 'FileScanRateTimeUnitField'", e);
		}
	}
}
