/*
 * Edit form for one custom-namespace string conversion rule: a source string or regex, its
 * replacement, and an order index. Before rendering, it checks that the rule's parent namespace
 * record exists in the persistence store. On submit it validates, lets the base form save, then
 * renumbers other rules so the saved rule's order index is no longer shared. The validity flag set
 * in onAfterRender is read by handleValidation, so a submit relies on the form having rendered
 * first.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class CustomNamespaceConvertEditPage extends RecordEditForm {
    
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerFactory.getLogger(CustomNamespaceConvertEditPage.class.getName());

    /**
     * The rule being edited, kept so onAfterRender can read its namespace id.
     */
    private CustomNamespaceConvertRecord customNamespaceConvertRecord;
    /**
     * Starts true and is only ever set to false, by onAfterRender when the parent namespace is
     * missing; once false it makes every later submit from this form instance throw.
     */
    private boolean isValidRecord = true;

    public CustomNamespaceConvertEditPage(IConfigPage configPage, CustomNamespaceConvertPage returnPanel, CustomNamespaceConvertRecord customNamespaceConvertRecord) {
        // The panel title key depends on whether the record is unsaved: a new row picks the key
        // containing New, an existing one the key containing Edit. The form model wraps just this
        // one record.
        super(configPage, returnPanel, new RecordTypeNameModel(CustomNamespaceConvertRecord.META, "RecordActionTable." + (customNamespaceConvertRecord.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), new CompoundRecordModel(new CustomNamespaceConvertRecord[] {customNamespaceConvertRecord}));
        this.customNamespaceConvertRecord = customNamespaceConvertRecord;
    }

    protected WebMarkupContainer createFooterComponent(String id) {
        // The footer note text is read through a property model bound to getNoteLink on this form.
        return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
    }
    
    public String getNoteLink() {
        return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/ME%3A+Configuration\">here</a>";
    }
    
    @Override
    public void onAfterRender() {
        PersistenceInterface persistenceInterface = EngineSettings.getInstance().getContext().getPersistenceInterface();
        
        // Looks up the parent namespace using the rule's namespace id as primary key; a null
        // result marks this form invalid for submits.
        CustomNamespaceRecord customNamespaceRecord = (CustomNamespaceRecord)persistenceInterface.find(CustomNamespaceRecord.META, new Object[] {customNamespaceConvertRecord.getCustomNamespaceId()});
        
        if (customNamespaceRecord == null) {
            isValidRecord = false;
        }
        
        super.onAfterRender();
    }
    
    @Override
    protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
    	// The trace output casts every record to a conversion rule, so the list is expected to
    	// hold only that type.
    	if (logger.isTraceEnabled()) {
			logger.trace("Mode {}", mode);
			for (int i = 0; i < records.size(); i++) {
				CustomNamespaceConvertRecord record = (CustomNamespaceConvertRecord)records.get(i);
				logger.trace("Record: {} :: {} :: {} :: {}", record.getId(), record.getSource(), record.getReplacement(), record.getMeta());
			}
    	}
        try {
            // Validation runs first; if it throws, both the base submit and the order shift are
            // skipped.
            handleValidation(records);
            logger.debug("Handling submit/update");
            super.onSubmit(mode, records);
            
            // Runs only after the base submit has handled the records, so the renumbering works
            // against the stored state that follows the save.
            handleOrderShift(records);
        } catch (CirrusException e) {
            // In the missing-namespace case, handleValidation has already posted its own session
            // error before throwing, so this branch only logs.
            logger.error("Validation of the record failed", e);
        } catch (Exception e) {
            logger.error("Validation of the record failed", e);
            // Any other failure is logged and also shown to the user as a session error.
            IgnitionSession.get().error("Error setting the Custom Namespace Conversion settings for MQTT Engine", e);
        }
    }

	/**
	 * Throws on the first record if the parent namespace was missing at render time. Otherwise
	 * each record is checked by the shared field validator against the stored conversion rules. A
	 * null or empty list passes without checks.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		if (records != null) {
			for (SRecordInstance potentialNewRecord : records) {
				if (!isValidRecord) {
					CirrusException e = new CirrusException(CirrusErrorCode.FORBIDDEN, "Please save the '" + "General" 
							+ "' Custom Namespace configuration before creating String Conversion Rules");
					IgnitionSession.get().error("Unable to create a Custom Namespace Conversion Rule", e);
					throw e;
				}
				
	            // The query has no criteria, so rules from every namespace are passed to the
	            // validator, not just this rule's namespace.
	            SQuery<CustomNamespaceConvertRecord> recordQuery = new SQuery<CustomNamespaceConvertRecord>(CustomNamespaceConvertRecord.META);
	            List<CustomNamespaceConvertRecord> existingRecords = (List<CustomNamespaceConvertRecord>)EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
	            
	            //Validates that the various fields of the SRecord are filled correctly
	            PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}

    /**
     * Opens a gap in the ordering when a saved rule's order index is already held by a rule with a
     * different source. Example: stored rules A=0, B=1, C=2 and a rule D saved at 1; B collides,
     * so B becomes 2 and C becomes 3, leaving D alone at 1. Rules with the same source as the
     * submitted one are skipped in both the collision test and the shift.
     */
    private void handleOrderShift(List<SRecordInstance> records) throws Exception {
        if (records != null) {
            for (SRecordInstance potentialNewRecord : records) {
                SQuery<CustomNamespaceConvertRecord> recordQuery = new SQuery<CustomNamespaceConvertRecord>(CustomNamespaceConvertRecord.META);
                // Re-queried for each submitted record, so each pass sees the index updates
                // written by the previous one; like validation, the query spans all namespaces.
                List<CustomNamespaceConvertRecord> existingRecords = (List<CustomNamespaceConvertRecord>)EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
                
                int newOrderIndex = ((CustomNamespaceConvertRecord)potentialNewRecord).getOrderIndex();
                String newSource = ((CustomNamespaceConvertRecord)potentialNewRecord).getSource();
                boolean collision = false;
                
                for (CustomNamespaceConvertRecord customNamespaceConvertRecord : existingRecords) {
                    if (newOrderIndex == customNamespaceConvertRecord.getOrderIndex() && !newSource.equals(customNamespaceConvertRecord.getSource())) {
                        collision = true;
                        break;
                    }
                }
                
                if (collision) {
                    for (CustomNamespaceConvertRecord customNamespaceConvertRecord : existingRecords) {
                        int existingOrderIndex = customNamespaceConvertRecord.getOrderIndex();
                        // Only rules at or above the new index move, and each moves up by exactly
                        // one, so the relative order of the shifted rules is kept.
                        if (existingOrderIndex >= newOrderIndex && !newSource.equals(customNamespaceConvertRecord.getSource())) {
                            existingOrderIndex++;
                            logger.debug("Incrementing order index for '{}'->'{}' to {}", customNamespaceConvertRecord.getSource(), customNamespaceConvertRecord.getReplacement(), existingOrderIndex);
                            customNamespaceConvertRecord.setOrderIndex(existingOrderIndex);
                            // Each shifted rule is persisted on its own as an update with
                            // notification, so one change is issued per moved rule.
                            PersistenceUtils.saveAndNotify(customNamespaceConvertRecord, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
                        }
                    }
                }
            }
        }
    }
}
