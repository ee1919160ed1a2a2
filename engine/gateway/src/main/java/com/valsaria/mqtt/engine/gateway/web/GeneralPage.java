/*
 * Edits the single Engine general settings record with id 0, loaded through the gateway
 * persistence interface. As the base form builds each field editor, newEditorComponent keeps
 * references to chosen checkboxes and editors, sets their enabled state from the stored record,
 * and attaches Ajax change handlers. Those handlers toggle dependent fields and re-render the
 * whole form. On submit, the records are validated against the stored rows and the security
 * context password rule is checked before the base class saves. Handlers and validation use fields
 * that are assigned only while editors are built, so they depend on those editors existing first.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.EnumEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordChangeEditor;
import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

/**
 * The Configuration page for general module settings
 */
@SuppressWarnings("serial")
public class GeneralPage extends RecordEditForm {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static logger, used mainly to trace editor creation and enabled-state changes at debug
	 * level.
	 */
	private static Logger logger = LoggerFactory.getLogger(GeneralPage.class.getName());
	
	/**
	 * Menu path; getMenuLocation pairs its first two entries.
	 */
	public static final String[] PATH = new String[] {"general", "General"};
	
	/**
	 * Editor references captured in newEditorComponent; each stays null until the base form has
	 * built that field's editor, and the Ajax handlers read and toggle them later.
	 */
	private CheckBox primaryHostEnabled;
	private TextField<?> primaryHostId;
	private CheckBox blockNodeCommands;
	private CheckBox blockDeviceCommands;
	private CheckBox includeSecurityContext;
	private EnumEditor securityContextHashingAlgorithm;
	private PasswordChangeEditor securityContextHashingPassword;
	private CheckBox enableLatching;
	private TextField<?> latchTimeout;
	private TextField<?> latchTagList;
	
	/*
	 * Edits the single Engine general settings record (id 0)
	 */
	public GeneralPage(IConfigPage configPage) {
		// The record passed to the base form is whatever find returns for EngineGeneralRecord id
		// 0; the second constructor argument is passed as null.
		super(configPage,
				null,
				new LenientResourceModel("MQTTEngine.nav.settings.general.panelTitle"),
				((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().find(EngineGeneralRecord.META, 0L));
		
		// Needed because every Ajax handler calls target.add on this form, which requires a markup
		// id to re-render it.
		setOutputMarkupId(true);
	}

	@Override
	public String[] getMenuPath() {
		return PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {		
		return Pair.of(PATH[0], PATH[1]);
	}
	
	@Override
	protected WebMarkupContainer createFooterComponent(String id) {
		// The footer is a note panel whose text comes from a property model bound to this form.
		return new CustomNotePanel(id, new PropertyModel<String>(this, "getNoteLink"));
	}
	
	public String getNoteLink() {
		return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/ME%3A+Configuration\">here</a>";
	}
	
	/*
	 * Called to give page controls the opportunity to process custom configuration options as the record is displayed. 
	 * All customizations for the display of the page are done here. 
	 */
	@Override
    protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {

		// Called once per field editor as the base form builds; the branches below match on the
		// record field constant.
		logger.debug("New Editor Component: {} :: {}", id, formMeta.toString());
		 // Save a reference to ourself so we can access from inner classes
        final GeneralPage parent = this;
        
        //  Let the base class create the component with the default processing first. The component will then be processed for additional settings.
        Component comp = super.newEditorComponent(id, formMeta, mode, record);
 
        // Each branch casts comp to a specific editor type, so changing a field's editor type in
        // the record metadata would make these casts fail.
        if (formMeta.getField().equals(EngineGeneralRecord.PrimaryHostEnabled)){    		          
        	// The wrapper editor holds the actual checkbox; the handler needs that inner component
        	// to read its model value.
        	primaryHostEnabled = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
    		primaryHostEnabled.setOutputMarkupId(true);
    		// Add the Ajax handler for when the Primary Host Enabled box is changed - need to also update the Primary Host ID field
    		primaryHostEnabled.add(new AjaxFormComponentUpdatingBehavior("change")
    		{

    			private static final long serialVersionUID = 1L;

    			@Override
    			protected void onUpdate(AjaxRequestTarget target)
    			{
    				// Reads the value already updated by the Ajax behavior; for example,
    				// unchecking disables Primary Host ID, then the whole form is re-rendered to
    				// show it.
    				Boolean value = primaryHostEnabled.getModel().getObject();
    				primaryHostId.setEnabled(value);
    				target.add(parent);
    			}
    		});
    		
    	}else if (formMeta.getField().equals(EngineGeneralRecord.BlockNodeCommands)){
    		blockNodeCommands = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
    		blockNodeCommands.setOutputMarkupId(true);
    		blockNodeCommands.add(new AjaxFormComponentUpdatingBehavior("change")
    		{
    			private static final long serialVersionUID = 1L;
    			@Override
    			protected void onUpdate(AjaxRequestTarget target)
    			{
    				// The block-node, block-device and include-security-context checkboxes all
    				// share handleCommandFields, so the three stay consistent whichever one
    				// changes.
    				handleCommandFields(target, parent);
    			}
    		});
    		
    	} else if (formMeta.getField().equals(EngineGeneralRecord.BlockCommands)) {
    		blockDeviceCommands = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
    		blockDeviceCommands.setOutputMarkupId(true);
    		blockDeviceCommands.add(new AjaxFormComponentUpdatingBehavior("change")
    		{
    			private static final long serialVersionUID = 1L;
    			@Override
    			protected void onUpdate(AjaxRequestTarget target)
    			{
    				handleCommandFields(target, parent);
    			}
    		});
    		
    	} else if (formMeta.getField().equals(EngineGeneralRecord.IncludeSecurityContext)) {
    		includeSecurityContext = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
    		includeSecurityContext.setOutputMarkupId(true);
    		includeSecurityContext.add(new AjaxFormComponentUpdatingBehavior("change")
    		{
    			private static final long serialVersionUID = 1L;
    			@Override
    			protected void onUpdate(AjaxRequestTarget target)
    			{
    				handleCommandFields(target, parent);
    			}
    		});
    		
    		// Initial state from the stored record: disabled only when both kinds of commands are
    		// blocked, e.g. node true and device true disables, node true and device false
    		// enables.
    		boolean blockNodeCommands = ((EngineGeneralRecord)record).getBlockNodeCommands();
    		boolean blockDeviceCommands = ((EngineGeneralRecord)record).getBlockCommands();
    		if (blockNodeCommands && blockDeviceCommands) {
    			logger.debug("Setting includeSecurityContext to disabled");
    			includeSecurityContext.setEnabled(false);
    		} else {
    			logger.debug("Setting includeSecurityContext to enabled");
    			includeSecurityContext.setEnabled(true);
    		}		    		
    		
    	} else if (formMeta.getField().equals(EngineGeneralRecord.SecurityContextHashingAlgorithm)) {
    		securityContextHashingAlgorithm = (EnumEditor<?>)comp;
    		securityContextHashingAlgorithm.setOutputMarkupId(true);
    		boolean blockNodeCommands = ((EngineGeneralRecord)record).getBlockNodeCommands();
    		boolean blockDeviceCommands = ((EngineGeneralRecord)record).getBlockCommands();
    		boolean includeSecurityContext = ((EngineGeneralRecord)record).getIncludeSecurityContext();
    		// Enabled only when commands are not fully blocked and security context is included;
    		// e.g. node true, device false, include true enables, while include false disables.
    		if ((blockNodeCommands && blockDeviceCommands) || !includeSecurityContext) {
    			securityContextHashingAlgorithm.setEnabled(false);
    		} else {
    			securityContextHashingAlgorithm.setEnabled(true);
    		}
    	} else if (formMeta.getField().equals(EngineGeneralRecord.SecurityContextHashingPassword)) {
    		// The whole password editor is kept, not its inner component, so enabling or disabling
    		// applies to the entire editor.
    		securityContextHashingPassword = (PasswordChangeEditor)comp;
    		securityContextHashingPassword.setOutputMarkupId(true);
    		boolean blockNodeCommands = ((EngineGeneralRecord)record).getBlockNodeCommands();
    		boolean blockDeviceCommands = ((EngineGeneralRecord)record).getBlockCommands();
    		boolean includeSecurityContext = ((EngineGeneralRecord)record).getIncludeSecurityContext();
    		if ((blockNodeCommands && blockDeviceCommands) || !includeSecurityContext) {
    			securityContextHashingPassword.setEnabled(false);
    		} else {
    			securityContextHashingPassword.setEnabled(true);
    		}
    	} else if (formMeta.getField().equals(EngineGeneralRecord.EnableLatching)) {    		          
        	// Same wrapper-to-checkbox step as for Primary Host Enabled.
        	enableLatching = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
        	enableLatching.setOutputMarkupId(true);
    		// Add the Ajax handler for when the Enable Latching box is changed - need to also update the Latch Timeout
        	// and Latch Tag List fields
    		enableLatching.add(new AjaxFormComponentUpdatingBehavior("change")
    		{

    			private static final long serialVersionUID = 1L;

    			@Override
    			protected void onUpdate(AjaxRequestTarget target)
    			{
    				// One checkbox governs both the latch tag list and the latch timeout; both
    				// follow the new value before the form is re-rendered.
    				Boolean value = enableLatching.getModel().getObject();
    				latchTagList.setEnabled(value);
    				latchTimeout.setEnabled(value);
    				target.add(parent);
    			}
    		});
    		
    	} else {
    		// Only the fields that no branch above matched get the default WicketUtils processing;
    		// the primary host ID and latch fields first take their enabled state from the stored
    		// record.
    		if (formMeta.getField().equals(EngineGeneralRecord.PrimaryHostId)){
    			primaryHostId = (TextField<?>)((AbstractFormComponentEditor<?>) comp).getFormComponent();
    			primaryHostId.setEnabled(((EngineGeneralRecord)record).isPrimaryHostEnabled());
    		} else if (formMeta.getField().equals(EngineGeneralRecord.LatchTagList)) {
    			latchTagList = (TextField<?>)((AbstractFormComponentEditor<?>) comp).getFormComponent();
    			latchTagList.setEnabled(((EngineGeneralRecord)record).getEnableLatching());
    		} else if (formMeta.getField().equals(EngineGeneralRecord.LatchTimeout)) {
    			latchTimeout = (TextField<?>)((AbstractFormComponentEditor<?>) comp).getFormComponent();
    			latchTimeout.setEnabled(((EngineGeneralRecord)record).getEnableLatching());
    		}
    		// Default processing for all remaining fields
    		WicketUtils.processEditorComponent(parent, comp);
    	}
        
        // The base form places the returned component, so each branch must return comp itself, not
        // the inner form component.
        return comp;
    }
	
	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		
		// Validation runs before the base save; an exception from either step is caught below, and
		// a validation failure stops the save.
		try{
			//First hit validation
			handleValidation(records);
			logger.debug("Handling submit/update");
			//Upon success for that validation, do the actual submit of the record.
			super.onSubmit(recordEditMode, records);
		}catch (Exception e){
			logger.error("Validation of the record failed", e);
			// On any failure, the include-security-context value is cleared, both hashing editors
			// are disabled, and the error is shown on the session.
			includeSecurityContext.getModel().setObject(false);
			securityContextHashingAlgorithm.setEnabled(false);
			securityContextHashingPassword.setEnabled(false);
			IgnitionSession.get().error("Error updating General Settings for MQTT Engine",e);
		}
	}
	
	/*
	 * Validates the submitted records before they are saved
	 */
	private void handleValidation(List<SRecordInstance> records) throws Exception{
		// Validate each record's fields against the existing records
		if (records != null) {
			// For each submitted record, every EngineGeneralRecord row is queried again and the
			// record's fields are checked against those rows.
			for (SRecordInstance potentialNewRecord : records) {
				SQuery<EngineGeneralRecord> recordQuery = new SQuery<>(EngineGeneralRecord.META);
				List<EngineGeneralRecord> existingRecords = EngineSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}	
		// Only the first record is checked against the command and security context rule.
		EngineGeneralRecord record = (EngineGeneralRecord) records.get(0);
		validateCommandConfig(record);
	}
	
	private void validateCommandConfig(EngineGeneralRecord record) throws Exception {
		// Uses the checkbox model, so the rule applies to the value currently in the form, not the
		// stored one.
		boolean incSecCont = includeSecurityContext.getModel().getObject(); 
		// A null, empty or whitespace-only password is rejected when security context is on; e.g.
		// "  " trims to "" and throws, which onSubmit turns into a session error.
		if (incSecCont && (record.getSecurityContextHashingPassword() == null || 
				record.getSecurityContextHashingPassword().trim().isEmpty())) {
			throw new Exception("The Security Context Hashing Password can not be blank if Include Security Context is enabled");
		}
		
	}
	
	private void handleCommandFields(AjaxRequestTarget target, Component parent) {
		// Both values come from checkbox models and are unboxed in the condition below.
		Boolean isBlockNodeCommands = blockNodeCommands.getModel().getObject();
		Boolean isBlockDeviceCommands = blockDeviceCommands.getModel().getObject();
		
		// Both blocked forces include-security-context to false and disables all three fields;
		// otherwise the include box is enabled and the hashing editors follow its value, e.g. node
		// true, device false, include true enables both.
		if (isBlockNodeCommands && isBlockDeviceCommands) {
			logger.debug("Disabling secure write fields");
			includeSecurityContext.getModel().setObject(false);
			includeSecurityContext.setEnabled(false);
			securityContextHashingAlgorithm.setEnabled(false);
			securityContextHashingPassword.setEnabled(false);
		} else {
			Boolean isIncludeSecurityContext = includeSecurityContext.getModel().getObject();
			includeSecurityContext.setEnabled(true);
			if (isIncludeSecurityContext) {
				logger.debug("Enabling secure write fields");
				securityContextHashingAlgorithm.setEnabled(true);
				securityContextHashingPassword.setEnabled(true);
			} else {
				logger.debug("Disabling security write fields");
				includeSecurityContext.getModel().setObject(false);
				securityContextHashingAlgorithm.setEnabled(false);
				securityContextHashingPassword.setEnabled(false);
			}
		}		
		// Re-renders the whole form so all enabled-state and value changes reach the browser in
		// one Ajax response.
		target.add(parent);
	}
	
}
