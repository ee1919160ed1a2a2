/*
 * Edit form for a single namespace record. The panel title key depends on whether the record is
 * new. On submit it first checks the submitted records against every stored NamespaceRecord using
 * PersistentRecordUtils.validateFields, and only then lets the base form save them. Any exception
 * skips the save, gets logged, and is reported as an error on the session.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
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

public class DefaultNamespaceEditPage extends RecordEditForm {
	
	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(DefaultNamespaceEditPage.class.getName());
	
	public DefaultNamespaceEditPage(IConfigPage configPage, DefaultNamespacesPage returnPanel, NamespaceRecord record) {
		// The title key becomes RecordActionTable.NewRecordAction.PanelTitle for a new row and
		// RecordActionTable.EditRecordAction.PanelTitle otherwise.
		super(configPage, returnPanel, new RecordTypeNameModel(NamespaceRecord.META,
				"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), 
				new CompoundRecordModel(record));
		// Tells Wicket to write this component's markup id, which Ajax updates need in order to
		// find it.
		this.setOutputMarkupId(true);
	}
	
	@Override
	protected boolean isTitleVisible() { 
  		return false; 
  	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		// Validation must run before super.onSubmit. If it throws, the base save is never reached,
		// so nothing invalid is stored.
		try {
			// try to validate the record settings
			handleValidation(records);
			// update the database with this record
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode, records);
		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get().error("Error setting the Default Namespace settings for MQTT Engine", e);
		}
	}
	
	 protected void handleValidation(List<SRecordInstance> records) throws Exception {
		 if (records != null) {
			 // Should just be the one record, but there might be a list
			 for(SRecordInstance potentialNewRecord : records) {
				 // All stored namespace records are queried again for each submitted record, so
				 // each one is checked against the current database contents.
				 SQuery<NamespaceRecord> recordQuery = new SQuery<NamespaceRecord>(NamespaceRecord.META);
			     List<NamespaceRecord> existingRecords = EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
			     // Validate the record's fields against the existing records
			     PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			 }
		 }
	 }
}
