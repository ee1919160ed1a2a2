/*
 * Lists engine certificate file records in the gateway config menu, with a documentation note in
 * the footer and actions to create or edit them. New and edit actions both open a
 * ServerCertificateEditPage that returns to this table, while the record with id -1 gets no edit
 * action.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;

/** Class that extends the {@link RecordActionTable} base class so users can manage Engine Server Cert Files */
public class ServerCertificatesPage extends RecordActionTable<EngineCertFileRecord> {
	private static final long serialVersionUID = 1L;

	public ServerCertificatesPage(IConfigPage configPage, String id) {
		super(configPage, id);
	}
	
	public ServerCertificatesPage(IConfigPage configPage) {
		super(configPage);
	}

	@Override
	protected RecordMeta<EngineCertFileRecord> getRecordMeta() {
		return EngineCertFileRecord.META;
	}


	/**
	 * Both menu methods place the page under MainPanel.PATH; the location pairs its first two
	 * entries.
	 */
	@Override
	public String[] getMenuPath() {
		return MainPanel.PATH;
	}
	
    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
    }
    
    @Override
    protected boolean isTitleVisible() {
    	return false;
    }
    
    @Override
	protected WebMarkupContainer createFooter(String id) {
		// The footer text is read through a property model bound to this table's getNoteLink.
		return new CustomNotePanel(id, new PropertyModel<String>(this, "getNoteLink"));
	}
    
    /** The link used in Footer panel */
    public String getNoteLink() {
    	return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.vendor.example/mqtt-engine/configuration\">here</a>";
    }
	
    @Override
    protected WebMarkupContainer newRecordAction(String id) {
    	return new NewRecordAction<EngineCertFileRecord>(id, this.configPage, this, EngineCertFileRecord.META) {
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(EngineCertFileRecord newRecord) {
				return new ServerCertificateEditPage(getConfigPage(), ServerCertificatesPage.this, newRecord);
			}
		
			@Override
			protected void setupNewRecord(EngineCertFileRecord record) {
				// A new record starts with its FileUpload column set to an empty string rather
				// than left unset.
				record.setString(EngineCertFileRecord.FileUpload, "");
			}
    	};
    }
    
	@Override
	protected WebMarkupContainer newEditRecordAction(String id, EngineCertFileRecord record) {
		// We do not want this option available for the default record 
		
		if(record.getId().longValue() == -1L) return null;
		return new EditRecordAction<EngineCertFileRecord>(id, configPage, this, record) {
			private static final long serialVersionUID = 1L;
			@Override
			protected ConfigPanel createPanel( EngineCertFileRecord record) {
				return new ServerCertificateEditPage(getConfigPage(), ServerCertificatesPage.this, record);
			}
			
		};
	}
}
