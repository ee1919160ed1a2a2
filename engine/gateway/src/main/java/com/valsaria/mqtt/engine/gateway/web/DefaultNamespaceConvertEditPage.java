package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

/**
 * Edit form for a single string conversion rule of a default namespace; it refuses to save until
 * the parent namespace exists and reorders rules whose order index collides.
 */
public class DefaultNamespaceConvertEditPage extends RecordEditForm {

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(DefaultNamespaceConvertEditPage.class.getName());
	
	private DefaultNamespaceConvertRecord defaultNamespaceConvertRecord; 
	
	/**
	 * Used to determine if the current record is valid for saving String Conversion settings.
	 */
	private boolean isValidRecord = true;
	
	public DefaultNamespaceConvertEditPage(IConfigPage configPage, DefaultNamespaceConvertPage returnPanel, 
			DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
		super(configPage, returnPanel, 
				new RecordTypeNameModel(DefaultNamespaceConvertRecord.META,
				"RecordActionTable." + (defaultNamespaceConvertRecord.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), 
				new CompoundRecordModel(defaultNamespaceConvertRecord));
		
		this.defaultNamespaceConvertRecord = defaultNamespaceConvertRecord; 
	}

	@Override
	protected WebMarkupContainer createFooterComponent(String id) {
		return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
	}
	
	public String getNoteLink() {
		return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.mqtt-vendor.example/display/CLD80/ME%3A+Configuration\">here</a>";
	}

	/**
	 * Runs after each render, so the flag reflects the database at the last render, not at submit;
	 * once false it is never set back to true for this form instance.
	 */
	@Override
	public void onAfterRender() {
		// String Conversions can only be added once the General configuration has been saved
		PersistenceInterface persistenceInterface = EngineSettings.getInstance().getContext().getPersistenceInterface();
		NamespaceRecord defaultNamespaceRecord = persistenceInterface.find(NamespaceRecord.META, defaultNamespaceConvertRecord.getDefaultNamespaceId());
		if (defaultNamespaceRecord == null) {
			// Leaving the flag true would let a rule be saved against a namespace id with no
			// stored namespace record.
			isValidRecord = false;
		}
		super.onAfterRender();
	}
	
	@Override
	protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
		if (logger.isTraceEnabled()) {
			logger.trace("Mode {}", mode);
			for (int i=0; i<records.size(); i++) {
				DefaultNamespaceConvertRecord record = (DefaultNamespaceConvertRecord)records.get(i);
				logger.trace("Record: {} :: {} :: {} :: {}", 
						record.getId(), record.getSource(), record.getReplacement(), record.getMeta());
			}
		}
		// Validation must come before super.onSubmit so an invalid rule is never written, and the
		// order shift must come after it so the saved rule is among the queried records.
		try {
			 // try to validate the record settings
			handleValidation(records);
			// update the database with this record
			logger.debug("Handling submit/update");
			super.onSubmit(mode, records);
			// Handle updating records that might have the same/colliding order indexes
			handleOrderShift(records);
		} catch (CirrusException e) {
			// The CirrusException branch only logs, because handleValidation has already put its
			// error message on the session.
			logger.error("Validation of the record failed", e);
		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get().error("Error setting the Default Namespace Conversion settings for MQTT Engine", e);
		}
	}
	
	 /**
	  * For each submitted record, rejects it if the parent namespace is missing, otherwise checks
	  * its fields against every stored conversion record; a null list is a no-op.
	  */
	 protected void handleValidation(List<SRecordInstance> records) throws Exception {
		 if (records != null) {
			 // Should just be the one record, but there might be a list
			 for(SRecordInstance potentialNewRecord : records) {
				 if (!this.isValidRecord) {
		    		 CirrusException e = new CirrusException(CirrusErrorCode.FORBIDDEN, 
		    				 "Please save the 'General' Default Namespace configuration before creating String Conversion Rules");
		    			IgnitionSession.get().error("Unable to create a Default Namespace Conversion Rule", e);
		    			throw e;
		    	 }
		    	 
				 // Queries all conversion records, not just this namespace's, so the field check
				 // compares against rules of every default namespace.
				 SQuery<DefaultNamespaceConvertRecord> recordQuery = new SQuery<DefaultNamespaceConvertRecord>(DefaultNamespaceConvertRecord.META);
			     List<DefaultNamespaceConvertRecord> existingRecords = EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
			     
			     PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			 }
		 }
	 }
	 
	/**
	 * Handle shifting the orderIndex of records that collide with the newly added one.
	 * 
	 * @param records List of SRecordInstances that were created/updated
	 * @throws Exception if we run into issues
	 */
	private void handleOrderShift(List<SRecordInstance> records) throws Exception {
		// A null list is a no-op; the check compares records by source string, so another rule
		// with the same source is treated as the new one and never shifted.
		if (records != null) {
			 // Should just be the one record, but there might be a list
			 for(SRecordInstance potentialNewRecord : records) {
				 SQuery<DefaultNamespaceConvertRecord> recordQuery = new SQuery<DefaultNamespaceConvertRecord>(DefaultNamespaceConvertRecord.META);
			     List<DefaultNamespaceConvertRecord> existingRecords = EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
			     // Check to see if this record 'collides' with another
			     int newOrderIndex = ((DefaultNamespaceConvertRecord)potentialNewRecord).getOrderIndex();
			     String newSource = ((DefaultNamespaceConvertRecord)potentialNewRecord).getSource();
	    		 boolean collision = false;
	    		 // Check to see if we have any collisions
	    		 for (DefaultNamespaceConvertRecord defaultNamespaceConvertRecord : existingRecords) {
	    			 // A collision means another rule, with a different source, already holds the
	    			 // new rule's order index.
	    			 if ((newOrderIndex == defaultNamespaceConvertRecord.getOrderIndex()) &&
	    					 (!newSource.equals(defaultNamespaceConvertRecord.getSource()))) {
	    				 collision = true;
	    				 break;
	    			 }
	    		 }
	    		 // If we collide, iterate
	    		 if (collision) {
	    			 // Shift every other record at or above the new order index up by one
	    			 for (DefaultNamespaceConvertRecord defaultNamespaceConvertRecord : existingRecords) {
	    				 // Example: new rule at index 2 with existing indexes 1, 2, 3; the rules
	    				 // at 2 and 3 become 3 and 4 and the rule at 1 stays. Each shifted rule is
	    				 // saved and change listeners are notified one by one.
	    				 int existingOrderIndex = defaultNamespaceConvertRecord.getOrderIndex();
	    				 // Don't increment the record that just added
	    				 if ((existingOrderIndex >= newOrderIndex) &&
	    						 (!newSource.equals(defaultNamespaceConvertRecord.getSource()))) {
	    					 existingOrderIndex += 1;
	    					 logger.debug("Incrementing order index for '{}'->'{}' to {}", defaultNamespaceConvertRecord.getSource(), defaultNamespaceConvertRecord.getReplacement(), existingOrderIndex);
	    					 defaultNamespaceConvertRecord.setOrderIndex(existingOrderIndex);
	    					 PersistenceUtils.saveAndNotify(defaultNamespaceConvertRecord, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
	    				 }
	    			 }
	    		 }
			 }
		}
	}
}
