/*
 * Edit form for one server-settings record. While the editors are built in add mode,
 * newEditorComponent preselects the first stored server set and the Sparkplug B protobuf data
 * format, so a new server starts with both filled in. On submit, the record is validated against
 * every stored server record, its non-null passwords are passed back through their setters, and
 * the base form saves it. Any failure is logged and shown as a session error.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.ReferenceEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class ServerSettingEditPage extends RecordEditForm {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(ServerSettingEditPage.class.getName());

	/**
	 * Assigned only when the ServerSet editor is built in add mode, and null in edit mode.
	 */
	private ReferenceEditor set;

	public ServerSettingEditPage(IConfigPage configPage, ServerSettingsPage returnPanel,
			TransmissionServerRecord record) {
		super(configPage, returnPanel,
				new RecordTypeNameModel(TransmissionServerRecord.META,
						"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
				new CompoundRecordModel(
						new TransmissionServerRecord[] { record }));
		// Lists the base form's ajaxComponents at trace level once the super constructor has run.
		List<Component> components = ajaxComponents;
		for (Component component : components) {
			logger.trace("Component: {}", component);
		}
	}

	@Override
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		try {
			// Defaults are applied only in ADD mode, so editing an existing server never changes
			// its stored set or data format.
			if (formMeta.getField().equals(TransmissionServerRecord.ServerSet) && RecordEditMode.ADD.equals(mode)) {
				this.set = (ReferenceEditor) comp;
				// Wicket needs an output markup id on a component before Ajax can re-render it.
				this.set.setOutputMarkupId(true);
				SQuery<TransmissionServerSetRecord> setQuery = new SQuery(
						TransmissionServerSetRecord.META);
				List<TransmissionServerSetRecord> setRecords = TransmissionSettings
						.getInstance().getContext().getPersistenceInterface().query(setQuery);
				// Uses the first row of the unfiltered query. With no stored sets, the record's
				// set id is left untouched.
				if (setRecords != null && !setRecords.isEmpty() && setRecords.get(0) != null) {
					logger.debug("Setting Set ID to {}", setRecords.get(0).getId());
					((TransmissionServerRecord) record).setServerSetId(setRecords.get(0).getId());
				}
			} else if (formMeta.getField().equals(TransmissionServerRecord.DataFormatTypeWrapper) && RecordEditMode.ADD.equals(mode)) {
				// The data-format editor also gets a markup id, and the record defaults to the
				// Sparkplug B v1.0 protobuf format.
				comp.setOutputMarkupId(true);
				((TransmissionServerRecord) record).setDataFormatTypeWrapper(DataFormatTypeWrapper.Sparkplug_B_v1_0_Protobuf);
			}
			return comp;
		} catch (Exception e) {
			// A failed cast or query is only logged. The editor is still returned, so the form
			// renders without that default.
			logger.error("Failed to create new editor component", e);
			return comp;
		}
	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		try {
			// Validation runs first, so a failing check leaves the record unsaved.
			handleValidation(records);
			TransmissionServerRecord record = (TransmissionServerRecord) records.get(0);
			// Null passwords are skipped. Each non-null password is read and handed straight back
			// to its setter before the save.
			if (record.getPassword() != null) {
				record.setPassword(record.getPassword());
			}
			if (record.getClientKeyPassword() != null) {
				record.setClientKeyPassword(record.getClientKeyPassword());
			}
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode, records);
		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get()
					.error("Error setting the Server Settings for MQTT Transmission", e);
		}
	}

	/**
	 * Queries the whole server table once per submitted record and passes it with the candidate to
	 * PersistentRecordUtils.validateFields. A null list does nothing.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		if (records != null) {
			for (SRecordInstance potentialNewRecord : records) {
				SQuery<TransmissionServerRecord> recordQuery = new SQuery(
						TransmissionServerRecord.META);
				List<TransmissionServerRecord> existingRecords = TransmissionSettings
						.getInstance().getContext().getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}

	/**
	 * Builds the footer note from getNoteLink through a PropertyModel bound to this form.
	 */
	protected WebMarkupContainer createFooterComponent(String id) {
		return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
	}

	public String getNoteLink() {
		return "For additional details on configuring MQTT Transmission, see the documentation "
				+ "<a href=\"https://docs.vendor.example/display/CLD80/MT%3A+Configuration\">here</a>";
	}
}
