/*
 * Settings form for the distributor's general record, loaded from the persistence layer by key 0L,
 * that enables or disables port inputs as their matching listener checkboxes change. The base form
 * calls newEditorComponent once per record field. Checkbox editors get an Ajax change handler,
 * while text editors are stored in fields and start enabled according to the record. Handlers read
 * editors stored by other calls, so they assume those editors exist by the time a change arrives,
 * and each handler re-renders the whole form. On submit, each record is validated against all
 * stored records before the base form saves it.
 */
package com.valsaria.mqtt.distributor.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.distributor.gateway.DistributorSettings;
import com.valsaria.mqtt.distributor.gateway.record.DistributorGeneralRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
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

public class GeneralPage extends RecordEditForm{

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(GeneralPage.class.getName());
	
	/**
	 * Editors captured during newEditorComponent, so that the change handler of one checkbox can
	 * toggle the enabled state of other inputs.
	 */
	private CheckBox enableTLS;
	private CheckBox enableTCP;
	private CheckBox enableWebsocket;
	private TextField<?> portField;
	private TextField<?> websocketField;
	private TextField<?> secureMqttField;
	private CheckBox enableSecureWebsocket;
	private TextField<?> secureWebsocketField;
	
	protected static final String[] PATH = new String[]{"general","General"};
	
	public GeneralPage(IConfigPage configPage) {
		// Passes null as the return panel and edits the stored general record with primary key 0L,
		// so this form works on that single row.
		super(configPage, null, new LenientResourceModel("MQTTDistributor.nav.settings.general.panelTitle"), 
			((IgnitionWebApp)Application.get()).getContext().getPersistenceInterface().find(DistributorGeneralRecord.META, 0L));
	
		// Needed because every change handler re-renders this form through target.add(parent),
		// which requires the form to have a markup id on the client.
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
	protected Component newEditorComponent(final String id, FormMeta formMeta, RecordEditMode mode, final SRecordInstance record){
		logger.debug("New Editor Component: {} :: {}", id, formMeta);
		
		// Captured so the anonymous handlers can add this form, rather than the single checkbox,
		// to the Ajax target.
		final Component parent = this;
		Component comp = super.newEditorComponent(id,formMeta, mode, record);

		// The four checkbox branches do not call WicketUtils.processEditorComponent; only the
		// editors in the final else branch go through it.
		if(formMeta.getField().equals(DistributorGeneralRecord.EnableTLS)) {
			
			enableTLS = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
			enableTLS.setOutputMarkupId(true);
			enableTLS.add(new AjaxFormComponentUpdatingBehavior("change") {
				
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// With TLS on, the secure port and the secure-websocket checkbox become
					// editable, and the secure-websocket port is enabled only if the record's
					// secure-websocket flag is also true. For example, TLS on with that flag false
					// leaves the port disabled. With TLS off, all three are disabled.
					Boolean value = enableTLS.getModel().getObject();
					secureMqttField.setEnabled(value);
					enableSecureWebsocket.setEnabled(value);
					boolean enableSecureWebsocketField = value && ((DistributorGeneralRecord)record).getEnableSecureWebsocket();
					secureWebsocketField.setEnabled(enableSecureWebsocketField);
					target.add(parent);
				}
			});
			
		} else if (formMeta.getField().equals(DistributorGeneralRecord.EnableTCP)) {
			
			enableTCP = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
			enableTCP.setOutputMarkupId(true);
			enableTCP.add(new AjaxFormComponentUpdatingBehavior("change") {
				
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// Unboxing the model value throws if the checkbox
					// model holds null.
					portField.setEnabled(enableTCP.getModel().getObject());
					target.add(parent);	
				}
			});
			
		} else if (formMeta.getField().equals(DistributorGeneralRecord.EnableWebsocket)) {
			
			enableWebsocket = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
			enableWebsocket.setOutputMarkupId(true);
			enableWebsocket.add(new AjaxFormComponentUpdatingBehavior("change") {
				
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					websocketField.setEnabled(enableWebsocket.getModel().getObject());
					target.add(parent);	
				}
			});
			
		} else if (formMeta.getField().equals(DistributorGeneralRecord.EnableSecureWebsocket)) {
			
			enableSecureWebsocket = (CheckBox)((AbstractFormComponentEditor)comp).getFormComponent();
			enableSecureWebsocket.setOutputMarkupId(true);
			// The checkbox starts editable only when the loaded record has TLS enabled, matching
			// what the TLS handler sets later.
			enableSecureWebsocket.setEnabled(((DistributorGeneralRecord)record).getEnableTLS());
			enableSecureWebsocket.add(new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;
				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// TLS state is read from the record object rather than from the TLS checkbox.
					// It is combined with this checkbox's new value to decide whether the
					// secure-websocket port is editable.
					boolean enableSecureWebsocketField = ((DistributorGeneralRecord)record).getEnableTLS() && enableSecureWebsocket.getModel().getObject();
					secureWebsocketField.setEnabled(enableSecureWebsocketField);
					target.add(parent);	
				}
			});
			
		} else {
			// Each text editor is kept in its field and starts enabled according to the record's
			// matching enable flag, so the form opens consistent with the stored settings.
			if(formMeta.getField().equals(DistributorGeneralRecord.SecurePort)) {
				
				secureMqttField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
				secureMqttField.setEnabled(((DistributorGeneralRecord)record).getEnableTLS());
				
			} else if(formMeta.getField().equals(DistributorGeneralRecord.SecureWebsocketPort)) {
				
				secureWebsocketField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
				// The initial state depends only on the secure-websocket flag, not on TLS.
				secureWebsocketField.setEnabled(((DistributorGeneralRecord)record).getEnableSecureWebsocket());
				
			} else if(formMeta.getField().equals(DistributorGeneralRecord.Port)) {
				
				portField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
				portField.setEnabled(((DistributorGeneralRecord)record).getEnableTCP());
				
			} else if(formMeta.getField().equals(DistributorGeneralRecord.WebsocketPort)) {
				
				websocketField = (TextField<?>)((AbstractFormComponentEditor)comp).getFormComponent();
				websocketField.setEnabled(((DistributorGeneralRecord)record).getEnableWebsocket());
				
			}
			// Applied to every non-checkbox editor, including editors that match none of the
			// branches above.
			WicketUtils.processEditorComponent(parent,comp);
		}
		return comp;
	}

	@Override
	protected void onSubmit(RecordEditMode recordEditMode, List<SRecordInstance> records) {
		// Any exception from validation or saving is caught, logged and shown as a session error.
		// When validation throws, super.onSubmit is skipped, so nothing is saved.
		try {

			handleValidation(records);
			logger.debug("Handling submit/update");
			super.onSubmit(recordEditMode,records);
		} catch (Exception e) {
			logger.error("Validation of the record failed",e);
			IgnitionSession.get().error("Error setting the General settings for MQTT Distributor", e);	
		}
	}
	
	/**
	 * Throws so that validateFields can reject a record and abort onSubmit. A null list passes
	 * without checks. Otherwise the stored records are queried again for each submitted record and
	 * passed as the set to compare against.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		
		if(records!=null) {
			for(SRecordInstance potentialNewRecord:records) {
				SQuery<DistributorGeneralRecord> recordQuery = new SQuery<DistributorGeneralRecord>(DistributorGeneralRecord.META);
				List<DistributorGeneralRecord> existingRecords = DistributorSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
		
	}
	
    @Override
    protected WebMarkupContainer createFooterComponent(String id_) {
        // The note text is read through a PropertyModel bound to getNoteLink on this form.
        return new CustomNotePanel(id_, new PropertyModel(this, "getNoteLink"));
    }

    /**
     * Returns an HTML fragment containing an anchor element, not plain text.
     */
    public String getNoteLink() {
        return "For additional details on configuring MQTT Distributor, see the documentation " +
                "<a href=\"https://docs.product.example/display/CLD80/MD%3A+Configuration\">here</a>";

    }
}
