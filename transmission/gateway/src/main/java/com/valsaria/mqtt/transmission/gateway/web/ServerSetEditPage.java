/*
 * Edit form for one server-set record. The constructor wraps the record in a one-element model,
 * with a New or Edit title chosen by whether the row is stored. onSubmit checks the record against
 * every stored set before letting the base form save it. Any exception from validation or saving
 * is logged and shown as a session error rather than propagating.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class ServerSetEditPage extends RecordEditForm {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(ServerSetEditPage.class.getName());

	public ServerSetEditPage(IConfigPage configPage, ServerSetsPage returnPanel,
			TransmissionServerSetRecord record) {
		super(configPage, returnPanel,
				new RecordTypeNameModel(TransmissionServerSetRecord.META,
						"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
				new CompoundRecordModel(
						new TransmissionServerSetRecord[] { record }));
	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		try {
			// Validation comes first, so a failing check stops super.onSubmit from saving the
			// record.
			handleValidation(records);
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode, records);
		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get()
					.error("Error setting the Server Set settings for MQTT Transmission", e);
		}
	}

	/**
	 * For each submitted record, the whole set table is queried and passed with the candidate to
	 * PersistentRecordUtils.validateFields. A null list does nothing, and an exception ends the
	 * loop and reaches onSubmit.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		if (records != null) {
			for (SRecordInstance potentialNewRecord : records) {
				SQuery<TransmissionServerSetRecord> recordQuery = new SQuery(
						TransmissionServerSetRecord.META);
				List<TransmissionServerSetRecord> existingRecords =
						TransmissionSettings.getInstance().getContext()
						.getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}
}
