/*
 * Builds the gateway form that creates or edits one history store record, and it guards how that
 * record is saved. As the superclass builds one editor per field, newEditorComponent keeps the
 * rolling-history checkbox and its three dependent text fields, so an Ajax change on the checkbox
 * can enable or disable all three together and re-render the form. On submit, each record is
 * checked against every stored history store before the superclass submit runs. onBeforeCommit
 * refuses to disable a store that a monitored transmitter still points at.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.MTTransmitterRecordMonitor;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.HistoryStoreRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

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

public class HistoryStoreEditPage extends RecordEditForm {
	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(HistoryStoreEditPage.class.getName());
	
	/**
	 * Prefix of the veto message raised in onBeforeCommit; the offending transmitter record is
	 * appended after it.
	 */
	private static final String ERROR_MSG = "Can't disable this History Store because it is being used by ";
	
	private CheckBox rollingHistoryEnableField;
	private TextField<?> rollingHistoryPruneIntervalField;
	private TextField<?> rollingHistoryMaxAgeField;
	private TextField<?> rollingHistoryPruneQuantityField;

	public HistoryStoreEditPage(IConfigPage configPage, HistoryStoresPage returnPanel, HistoryStoreRecord record) {
		// The title key depends on the row state: a new record resolves
		// RecordActionTable.NewRecordAction.PanelTitle, and an existing one resolves
		// RecordActionTable.EditRecordAction.PanelTitle.
		super(configPage, returnPanel, new RecordTypeNameModel(HistoryStoreRecord.META, 
				"RecordActionTable."+ (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"), new CompoundRecordModel(record));
		// An output markup id lets the Ajax handler below add this whole form to its target for
		// re-rendering.
		setOutputMarkupId(true);
	}
	
	@Override
	protected WebMarkupContainer createFooterComponent(String id) {
		// The footer text is read from getNoteLink on this form through a property model.
		return new CustomNotePanel(id,
				new PropertyModel<String>(this, "getNoteLink"));
	}

	public String getNoteLink() {
		return "For additional details on configuring MQTT Transmission, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/MT%3A+Configuration\">here</a>";
	}
	
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance rec)
    {
		logger.debug("New Editor Component: {} :: {}", id, formMeta);
    	// Captured in a local so the anonymous Ajax handler re-renders the whole form, not only
    	// the checkbox.
    	Component parent = this;
        Component comp = super.newEditorComponent(id, formMeta, mode, rec);
        // Editors are matched by their record field. The four rolling-history editors are kept in
        // fields, and every other editor goes through the shared processing in the final else
        // branch.
        if (formMeta.getField().equals(HistoryStoreRecord.RollingHistoryBufferEnabled)) {
        	this.rollingHistoryEnableField = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
        	this.rollingHistoryEnableField.setOutputMarkupId(true);
        	// Enable or disable the rolling history fields when the checkbox changes
        	this.rollingHistoryEnableField.add(new AjaxFormComponentUpdatingBehavior("change")
    		{
    			private static final long serialVersionUID = 1L;
    			@Override
    			protected void onUpdate(AjaxRequestTarget target)
    			{
    				// The handler reads the checkbox's current model value. It depends on all
    				// three text fields having been captured by this method before the first
    				// change event arrives.
    				Boolean value = rollingHistoryEnableField.getModel().getObject();
    				rollingHistoryPruneIntervalField.setEnabled(value);
    				rollingHistoryMaxAgeField.setEnabled(value);
    				rollingHistoryPruneQuantityField.setEnabled(value);
    				// Adding the form, rather than each field, sends the new enabled state of all
    				// three fields back in one response.
    				target.add(parent);
    			}
    		});
        } else if (formMeta.getField().equals(HistoryStoreRecord.RollingHistoryPruneInterval)) {
        	rollingHistoryPruneIntervalField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
        	// The initial enabled state mirrors the stored checkbox value, so a store with the
        	// rolling buffer off opens with these fields disabled; after that, the Ajax handler
        	// keeps them in step with the checkbox.
        	rollingHistoryPruneIntervalField.setEnabled(((HistoryStoreRecord) rec).getRollingHistoryBufferEnabled());
        	rollingHistoryPruneIntervalField.setOutputMarkupId(true);
        } else if (formMeta.getField().equals(HistoryStoreRecord.RollingHistoryMaxAge)) {
        	rollingHistoryMaxAgeField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
        	rollingHistoryMaxAgeField.setEnabled(((HistoryStoreRecord) rec).getRollingHistoryBufferEnabled());
        	rollingHistoryMaxAgeField.setOutputMarkupId(true);
        } else if (formMeta.getField().equals(HistoryStoreRecord.RollingHistoryPruneQuantity)) {
        	rollingHistoryPruneQuantityField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
        	rollingHistoryPruneQuantityField.setEnabled(((HistoryStoreRecord) rec).getRollingHistoryBufferEnabled());
        	rollingHistoryPruneQuantityField.setOutputMarkupId(true);
        } else {
        	// Only fields outside the rolling-history group get this shared processing; the four
        	// captured editors skip it.
        	WicketUtils.processEditorComponent(parent, comp);
        }
        return comp;
    }
	
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records)
    {
    	try
        {
    		//It's either new or edit of existing record
        	handleValidation(records);
        	logger.debug("Handling submit/update");
            super.onSubmit(recordEditMode, records);
        }
        catch(Exception e)
        {
        	logger.error("Validation of the record failed", e);
            IgnitionSession.get().error(
                    "Error setting the History Store settings for MQTT Transmission", e);
        }
    }

	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		// A null list does nothing. For each candidate record, the full set of stored history
		// stores is queried again and passed to validateFields together with the candidate.
		if(records != null) {
			for(SRecordInstance potentialNewRecord : records) {
				SQuery<HistoryStoreRecord> recordQuery = new SQuery<HistoryStoreRecord>(HistoryStoreRecord.META);
		    	List<HistoryStoreRecord> existingRecords = TransmissionSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
		    	PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
	}
	
	@Override
	protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {
		// Only the first record in the list is examined, which matches a form built around a
		// single record model.
		HistoryStoreRecord historyStoreRecord = (HistoryStoreRecord) records.get(0);
		
		// A disabled history store must not be referenced by any transmitter
		if (!historyStoreRecord.getEnabled()) {
			MTTransmitterRecordMonitor transmitterRecordMonitor = MTTransmitterRecordMonitor.getInstance();
			// The monitor returns a map whose values are maps; flattening the inner values gives
			// every monitored transmission record in one list. This check uses that in-memory
			// view, while HistoryStoresPage checks stored transmitter rows on delete.
			for (MTTransmitterRecordMonitor.MqttTransmissionRecord mqttTransmissionRecord : transmitterRecordMonitor.getRecords().values().stream().flatMap(monitored -> monitored.values().stream()).toList()) {
				// A history store id of 0 never matches, so transmitters holding 0 never block the
				// change. For example, disabling store 7 while a monitored transmitter holds id 7
				// throws an exception whose message combines ERROR_MSG with that transmitter
				// record.
				if (!mqttTransmissionRecord.getHistoryStoreId().equals(0L) && 
						mqttTransmissionRecord.getHistoryStoreId().equals(historyStoreRecord.getId())) {
					throw new Exception(StringUtils.join(ERROR_MSG,
							"this Transmitter: ", mqttTransmissionRecord));
				}
			}
		}
	}
}
