/*
 * Table of user records whose actions open UserEditPage to add or edit a user, with this table as
 * the return panel. New records get a fixed placeholder username before editing, and a record with
 * id -1 gets no edit action. The menu path comes from MainPanel, while the menu location uses this
 * class's own pair.
 */
package com.valsaria.mqtt.distributor.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.distributor.gateway.record.UserRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;

public class UsersPage extends RecordActionTable<UserRecord> { 
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used only by getMenuLocation; getMenuPath returns MainPanel.PATH instead.
	 */
	public static final  String[] PATH = {"users","Users"};

	public UsersPage(IConfigPage configPage) {
		super(configPage);
	}

	@Override
	protected RecordMeta<UserRecord> getRecordMeta() {
		return UserRecord.META;
	}
	
	
	@Override
	public String[] getMenuPath() {
		return MainPanel.PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		return Pair.of(PATH[0], PATH[1]);
	}
	
	@Override
	protected boolean isTitleVisible() {
		return false;
	}
	
	@Override
	protected WebMarkupContainer newRecordAction(final String id_) {
		return new NewRecordAction<UserRecord>(id_,configPage,this,UserRecord.META){

			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(UserRecord newRecord) {
				// UsersPage.this is passed as the return panel for the editor.
				return new UserEditPage(getConfigPage(),UsersPage.this,(UserRecord)newRecord);
			}

			@Override
			protected void setupNewRecord(UserRecord _newRecord) {
				// Every new user starts with this fixed username, which can then be changed in
				// UserEditPage.
				_newRecord.setString(UserRecord.Username, "New Mqtt User");
			}
			
		};
	}
	
	@Override
	protected WebMarkupContainer newEditRecordAction(final String id_, UserRecord _record) {
		
		// Returning null means a row whose id is -1 gets no edit action.
		if(_record.getId()==-1l) return null;
		
		return new EditRecordAction<UserRecord>(id_, configPage, this, _record) {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel createPanel(UserRecord selected) {
				return new UserEditPage(getConfigPage(),UsersPage.this,(UserRecord)selected);
			}

		};
	}

	/**
	 * Builds the footer note from getNoteLink through a PropertyModel bound to this table.
	 */
	protected Component createFooter(String id) {
        return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
	}
	
    public String getNoteLink() {
        return "For additional details on configuring MQTT Distributor, see the documentation " +
                "<a href=\"https://docs.product.example/display/CLD80/MD%3A+Configuration\">here</a>";

    }
	
}
