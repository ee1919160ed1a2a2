/*
 * Provides the edit form for one topic token filter record, used for both creating and editing. On
 * submit, each submitted record is first checked against every stored filter record, and only then
 * passed to the base form, which does the save. If any step throws, the error is logged and shown
 * in the session, and the base submit is skipped.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.TopicTokenFilterRecord;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.model.IModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class TopicTokenFilterEditPage extends RecordEditForm
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TopicTokenFilterEditPage.class.getName());
	
	public TopicTokenFilterEditPage(IConfigPage configPage, TopicTokenFiltersPage returnPanel, TopicTokenFilterRecord record) {
		// The title key depends on isNewRow(): a new record gives
		// "RecordActionTable.NewRecordAction.PanelTitle", otherwise the key with "Edit". The
		// single record is wrapped in a one-element array for the compound model.
		super(
			configPage, 
			returnPanel, 
			(IModel) new RecordTypeNameModel(
				TopicTokenFilterRecord.META,
				"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"
			), 
			(IModel) new CompoundRecordModel(new TopicTokenFilterRecord[] {record})
		);
		
		setOutputMarkupId(true);
	}
	
	@Override
    protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
    	
    	// Validation runs before super.onSubmit, so a throwing check stops the save. Catching the
    	// exception keeps the user on the form with an error message.
    	try {
    		handleValidation(records);
    	
	    	logger.debug("Handling submit/update");
	    	
	    	super.onSubmit(recordEditMode, records);
    	} catch(Exception e) {
    		logger.error("Validation of the record failed", e);
    		IgnitionSession.get().error("Error setting the Topic Token Filter settings for MQTT Engine", e);
    	}
    }
	
	
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		// Validate each submitted record against all stored records
		if(records != null) {
			for(SRecordInstance potentialNewRecord: records) {
				
				// The query is rebuilt and rerun for each submitted record. Each record is
				// therefore checked against the stored list as it is at that moment, not against
				// its sibling submissions.
				SQuery<TopicTokenFilterRecord> recordQuery = new SQuery<TopicTokenFilterRecord>(TopicTokenFilterRecord.META);
				
				List<TopicTokenFilterRecord> existingRecords = EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
				
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}
}
