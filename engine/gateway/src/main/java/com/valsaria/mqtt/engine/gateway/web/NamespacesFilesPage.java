/*
 * Edits the file-publishing settings of a namespace record in a gateway form, and enables or
 * disables four file options according to the ignore-files checkbox. As the base form builds each
 * field editor, newEditorComponent keeps references to the five editors of interest and sets each
 * option's starting enabled state from the record. An Ajax change on the checkbox then flips the
 * four options and repaints the whole form. On submit the record is checked, and its base
 * directory is created on disk, before the base class saves it.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.engine.gateway.record.NamespaceFilesRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.EnumEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SRecordInstance;

public class NamespacesFilesPage extends RecordEditForm {	
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(NamespacesFilesPage.class.getName());
	private static final String NEW_EDITOR_COMPONENT_MSG = "New Editor Component";
	
	/**
	 * Editors captured while the form builds; each stays null until newEditorComponent reaches its
	 * field.
	 */
	private CheckBox ignoreFilesField;
	private EnumEditor fileHostTypeField;
	private TextField<?> baseFileDirectoryField;
	private CheckBox addTopicTokensField;
	private EnumEditor fileStoringPolicyField;
	
	public NamespacesFilesPage(IConfigPage configPage, FilteredNamespaceEditPage returnPanel, NamespaceFilesRecord record) {
		// The title comes from a resource key chosen by row state, looked up against
		// NamespaceRecord.META; a new row yields RecordActionTable.NewRecordAction.PanelTitle, an
		// existing one RecordActionTable.EditRecordAction.PanelTitle.
		super(configPage, returnPanel, 
				new RecordTypeNameModel(NamespaceRecord.META, 
						"RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), 
				new CompoundRecordModel(record));
		
		// The checkbox's Ajax handler adds this form to the request target, and Wicket can only
		// repaint a component that renders a markup id.
		setOutputMarkupId(true);
	}
	
	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		try {
			// Only the first record is validated; if validation throws, super.onSubmit is skipped
			// so nothing is saved, and the error is logged and shown in the session instead of
			// propagating.
			validateRecord((NamespaceFilesRecord)records.get(0));
			
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode, records);
			
		} catch(Exception ex) {
			logger.error("Validation of the NamespaceFilesRecord failed", ex);
			IgnitionSession.get().error("Error configuring File Publishing on MQTT Engine:", ex);
		}
	}
	
	@Override
	protected boolean isTitleVisible() {
		return false;
	}
	
	@Override
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode,
			SRecordInstance record) {
			
		// Held in a local so the anonymous Ajax behavior below can repaint this whole form.
		Component parent = this;
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		// Runs once per form field; the record's is...Field predicates decide which captured
		// editor, if any, this component becomes.
		if(((NamespaceFilesRecord)record).isIgnoreFilesField(formMeta.getField())) {
			ignoreFilesField = (CheckBox) ((AbstractFormComponentEditor) comp).getFormComponent();
			ignoreFilesField.setOutputMarkupId(true);
			// On each client change the checkbox value reaches its model first, then the four file
			// options are enabled only when files are not ignored, so ticking the box disables all
			// four.
			ignoreFilesField.add(new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					Boolean ignoreFiles = ignoreFilesField.getModel().getObject();
					fileHostTypeField.setEnabled(!ignoreFiles);
					baseFileDirectoryField.setEnabled(!ignoreFiles);
					addTopicTokensField.setEnabled(!ignoreFiles);
					fileStoringPolicyField.setEnabled(!ignoreFiles);
		        	target.add(parent);
				}
				
			});
			logger.debug("{} - FilePolicy, id={}", NEW_EDITOR_COMPONENT_MSG, ignoreFilesField.getId());
			
		} else {
			if(((NamespaceFilesRecord)record).isFileHostTypeField(formMeta.getField())) {
				fileHostTypeField = (EnumEditor) comp;
				// Each option's starting state comes from the stored record, so a record already
				// set to ignore files opens with these editors disabled.
				setFileHostTypeField((NamespaceFilesRecord) record);
				logger.debug("{} - FileHostType, id={}", NEW_EDITOR_COMPONENT_MSG, fileHostTypeField.getId());
				
			} else if(((NamespaceFilesRecord)record).isBaseFileDirectoryField(formMeta.getField())) {
				baseFileDirectoryField = (TextField<?>) ((AbstractFormComponentEditor) comp).getFormComponent();
				setBaseFileDirectoryField((NamespaceFilesRecord) record);
				logger.debug("{} - BaseFileDirectory, id={}", NEW_EDITOR_COMPONENT_MSG, baseFileDirectoryField.getId());
				
			} else if(((NamespaceFilesRecord)record).isAddTopicTokensField(formMeta.getField())) {
				addTopicTokensField = (CheckBox) ((AbstractFormComponentEditor) comp).getFormComponent();
				setAddTopicTokensField((NamespaceFilesRecord) record);
				logger.debug("{} - AddTopicTokens, id={}", NEW_EDITOR_COMPONENT_MSG, addTopicTokensField.getId());
				
			} else if(((NamespaceFilesRecord)record).isFileStoringPolicyField(formMeta.getField())) {
				fileStoringPolicyField = (EnumEditor) comp;
				setFileStoringPolicyField((NamespaceFilesRecord) record);
				logger.debug("{} - FileStoringPolicy, id={}", NEW_EDITOR_COMPONENT_MSG, fileStoringPolicyField.getId());
				
			}
			// Only editors other than the ignore-files checkbox go through
			// WicketUtils.processEditorComponent.
			WicketUtils.processEditorComponent(parent, comp);
		}
		return comp;
	}
	
	/**
	 * Throws with a user-facing message that onSubmit shows in the session; nothing is checked
	 * when files are ignored.
	 */
	private void validateRecord(NamespaceFilesRecord record) throws Exception {
		// The base directory is only required when files are not ignored
		if(!record.getIgnoreFiles()) {
			String baseDirectory = record.getBaseFileDirectory();
			// Null, empty and whitespace-only paths all fail here; for example "   " counts as
			// blank.
			if(baseDirectory == null || baseDirectory.isBlank()) 
				throw new Exception("The 'Base File Directory' must not be blank.");
			
			try {
				// Creates any missing parent directories as well, and succeeds without change when
				// the directory already exists; because this runs during validation, the directory
				// can exist even if the later save fails.
				Files.createDirectories(Paths.get(baseDirectory));
			} catch(Exception ex) {
				// Only the class name of the underlying exception reaches the message; its text
				// and cause are not carried over.
				throw new Exception("Failed to create the 'Base File Directory' specified - " + ex.getClass().getCanonicalName());
			}
		}
	}
	
	/**
	 * The four setters share one rule: enable the editor only when the record is non-null and not
	 * ignoring files; an editor not yet built is skipped, and any exception is logged rather than
	 * thrown.
	 */
	private void setFileHostTypeField(NamespaceFilesRecord record) {
		try {
			if(fileHostTypeField == null)
				return;
			
			boolean enableField = record != null && !record.getIgnoreFiles();
			fileHostTypeField.setEnabled(enableField);
		} catch(Exception ex) {
			logger.error("Failed to set up the 'FileHostType' Field", ex);
		}
	}
	
	private void setBaseFileDirectoryField(NamespaceFilesRecord record) {
		try {
			if(baseFileDirectoryField == null)
				return;
			
			boolean enableField = record != null && !record.getIgnoreFiles();
			baseFileDirectoryField.setEnabled(enableField);
		} catch(Exception ex) {
			logger.error("Failed to set up the 'BaseFileDirectory' Field", ex);
		}
	}
	
	private void setAddTopicTokensField(NamespaceFilesRecord record) {
		try {
			if(addTopicTokensField == null)
				return;
			
			boolean enableField = record != null && !record.getIgnoreFiles();
			addTopicTokensField.setEnabled(enableField);
		} catch(Exception ex) {
			logger.error("Failed to set up the 'AddTopicTokens' Field", ex);
		}
	}
	
	private void setFileStoringPolicyField(NamespaceFilesRecord record) {
		try {
			if(fileStoringPolicyField == null)
				return;
			
			boolean enableField = record != null && !record.getIgnoreFiles();
			fileStoringPolicyField.setEnabled(enableField);
		} catch(Exception ex) {
			logger.error("Failed to set up the 'FileStoringPolicy' Field", ex);
		}
	}
}
