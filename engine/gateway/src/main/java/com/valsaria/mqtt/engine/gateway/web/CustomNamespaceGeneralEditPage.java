/*
 * Edit form for a custom namespace record in which the charset editor is enabled only while the
 * JSON payload checkbox is unchecked. Editor components are intercepted as the base form builds
 * them: the checkbox gets an AJAX change handler that toggles the charset editor and re-renders
 * the whole form. Each build of either editor calls setCharsetField, so the initial state is set
 * whichever of the two is built second. Submit validates each record against all stored namespace
 * records before the base form saves.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.EnumEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.model.IModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class CustomNamespaceGeneralEditPage extends RecordEditForm {
    
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerFactory.getLogger(CustomNamespaceGeneralEditPage.class.getName());
    
    /**
     * Captured when the JsonPayload editor is built; its own change handler reads it.
     */
    private CheckBox jsonPayload;
    /**
     * Captured when the Charset editor is built; it stays null until then, which setCharsetField
     * tolerates.
     */
    private EnumEditor charset;

	public CustomNamespaceGeneralEditPage(IConfigPage configPage, CustomNamespaceEditPage returnPanel, CustomNamespaceRecord record) {
        super(configPage, returnPanel, new RecordTypeNameModel(CustomNamespaceRecord.META, "RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), new CompoundRecordModel(new CustomNamespaceRecord[] {record}));
        // The markup id is needed because the AJAX handler re-renders this whole form.
        setOutputMarkupId(true);
    }

	@Override
    protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
    	final Component parent = this;
    	// The base editor is built first, then adjusted depending on which field it edits.
    	Component comp = super.newEditorComponent(id, formMeta, mode, record);
    	if (formMeta.getField().equals(CustomNamespaceRecord.JsonPayload)) {
    		logger.trace("Setting jsonPayload");
    		// The checkbox is taken out of its editor wrapper so the change behaviour attaches to
    		// the input itself.
    		jsonPayload = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
    		jsonPayload.setOutputMarkupId(true);
    		jsonPayload.add(new Behavior[] {new AjaxFormComponentUpdatingBehavior("change") {
					private static final long serialVersionUID = 1L;

					protected void onUpdate(AjaxRequestTarget target) {
						// Reads the posted checkbox value: checked disables charset, unchecked
						// enables it.
						Boolean jsonEnabled = jsonPayload.getModel().getObject();
		    			charset.setEnabled(!jsonEnabled);
		    			// Adding the parent form to the target re-renders the charset editor along
		    			// with the rest of the form.
		    			target.add(new Component[] {parent});
					}
                }
    		});
    		// If the charset editor already exists, this sets its initial state from the record;
    		// otherwise it returns early and the Charset branch applies the state later.
    		setCharsetField((CustomNamespaceRecord)record);
    	} else {
    		if (formMeta.getField().equals(CustomNamespaceRecord.Charset)) {
    			logger.trace("Setting charset");
    			charset = (EnumEditor)comp;
    			charset.setOutputMarkupId(true);
    			setCharsetField((CustomNamespaceRecord)record);
    		}
    		// Every editor except the JsonPayload one goes through the shared editor
    		// post-processing.
    		WicketUtils.processEditorComponent(parent, comp);
    	}
        return comp;
    }
    
    @Override
    protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
        try {
            // A validation failure skips the base save and is surfaced as a session error.
            handleValidation(records);
            logger.debug("Handling submit/update");
            super.onSubmit(recordEditMode, records);
        } catch (Exception e) {
            logger.error("Validation of the record failed", e);
            IgnitionSession.get().error("Error setting the Custom Namespace settings for MQTT Engine", e);
        }
    }

    protected void handleValidation(List<SRecordInstance> records) throws Exception {
        if (records != null) {
            for (SRecordInstance potentialNewRecord : records) {
                // Queries all namespace records with no criteria and hands them to the shared
                // validator together with each submitted record.
                SQuery<CustomNamespaceRecord> recordQuery = new SQuery<CustomNamespaceRecord>(CustomNamespaceRecord.META);
                List<CustomNamespaceRecord> existingRecords = (List<CustomNamespaceRecord>)EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
                
                //Validates that the various fields of the SRecord are filled correctly
                PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
                
            }
        }
    }
    
    //Enables the charset field only when jsonPayload is explicitly false
    private void setCharsetField(CustomNamespaceRecord record) {
    	try {
    		//If the charset field wasn't found, just let it be
        	if (charset == null) {
        		return;
        	}
        	// A payload value of false enables charset; true or null disables it, and so does a
        	// null record.
        	boolean enableCharsetField = record != null && record.getJsonPayload() != null && !record.getJsonPayload();
        	logger.trace("Setting charset enabled to {}", enableCharsetField);
        	charset.setEnabled(enableCharsetField);
    	} catch (Exception e) {
    		// Any exception is only logged, leaving the charset editor in whatever enabled state
    		// it had.
    		logger.error("Failed to set up the Charset Field", e);
    	}
    }

}
