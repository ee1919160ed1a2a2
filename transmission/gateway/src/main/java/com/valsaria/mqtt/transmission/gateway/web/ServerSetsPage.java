/*
 * Table page for server-set records, opening ServerSetEditPage for both new and existing rows. It
 * replaces the stock delete action with one that refuses to remove a set still referenced by a
 * server or transmitter record. New sets start with the name New Set, and rows with id -1 get no
 * edit action. The page sits under MainPanel's menu path with a documentation note in its footer.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;

import simpleorm.dataset.SQuery;

public class ServerSetsPage extends RecordActionTable<TransmissionServerSetRecord> {

	private static final long serialVersionUID = 1L;
	public static final String[] PATH = new String[] { "sets", "Sets" };

	public ServerSetsPage(IConfigPage configPage) {
		super(configPage);
	}

	protected RecordMeta<TransmissionServerSetRecord> getRecordMeta() {
		return  TransmissionServerSetRecord.META;
	}

	public String[] getMenuPath() {
		return MainPanel.PATH;
	}

	public Pair<String, String> getMenuLocation() {
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}

	protected boolean isTitleVisible() {
		return false;
	}

	protected WebMarkupContainer newRecordAction(String id) {
		return new NewRecordAction<TransmissionServerSetRecord>(id, this.configPage, this, TransmissionServerSetRecord.META) {
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(TransmissionServerSetRecord newRecord) {
				return new ServerSetEditPage(this.getConfigPage(), ServerSetsPage.this, newRecord);
			}

			@Override
			protected void setupNewRecord(TransmissionServerSetRecord record) {
				// Default name shown in the form for a set that has not been saved yet.
				record.setString(TransmissionServerSetRecord.Name, "New Set");
			}
		};
	}

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, TransmissionServerSetRecord record) {
		// A row with id -1 gets null instead of an edit action, so only other rows can be edited.
		if (record.getId() == -1L) {
			return null;
		}
		return new EditRecordAction<TransmissionServerSetRecord>(id, this.configPage, this, record) {
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel createPanel(TransmissionServerSetRecord record) {
				return new ServerSetEditPage(this.getConfigPage(), ServerSetsPage.this, record);
			}
		};
	}

	@Override
	protected WebMarkupContainer newDeleteRecordAction(String id, TransmissionServerSetRecord record) {
		// Deletion goes through the nested class below, so its reference checks run before
		// super.canDelete.
		return new MTServerSetRecordActionTableDelete(id, configPage, this.getActionParentPanel(), record);
	}

	/**
	 * Delete action for one set. It adds reference checks in canDelete before deferring to the
	 * base action's own check.
	 */
	public class MTServerSetRecordActionTableDelete extends RecordActionTable<TransmissionServerSetRecord>.RecordActionTableDelete {

		private static final long serialVersionUID = 1L;

		public MTServerSetRecordActionTableDelete(String id, IConfigPage configPage, ConfigPanel configPanel,
				TransmissionServerSetRecord record) {
			super(id, configPage, configPanel, record);
		}

		@Override
		public void canDelete(TransmissionServerSetRecord record) throws ConfirmedTaskVetoException {
			Long id = record.getId();
			GatewayContext context = TransmissionSettings.getInstance().getContext();
			// Make sure that the server set is not in use, if it is, do not allow it to be deleted
			SQuery<TransmissionServerRecord> query = new SQuery<TransmissionServerRecord>(
					TransmissionServerRecord.META).eq(TransmissionServerRecord.ServerSetId, id);
			// Both queries filter on the set's id. For a set with id 3, a single server record
			// with ServerSetId 3 is enough to throw the veto, and the transmitter query is then
			// never run.
			if (context.getPersistenceInterface().query(query).size() > 0) {
				throw new ConfirmedTaskVetoException("Cannot delete a set that is currently in use");
			}
			// Transmitter records that point at the set block deletion the same way, with the same
			// message.
			SQuery<TransmitterRecord> query2 = new SQuery<TransmitterRecord>(TransmitterRecord.META).eq(TransmitterRecord.ServerSetId, id);
			if (context.getPersistenceInterface().query(query2).size() > 0) {
				throw new ConfirmedTaskVetoException("Cannot delete a set that is currently in use");
			}
			// Reached only when neither table references the set.
			super.canDelete(record);
		}
	}

	@Override
	protected WebMarkupContainer createFooter(String id) {
		// The footer text comes from getNoteLink through a PropertyModel bound to this page.
		return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
	}

	public String getNoteLink() {
		return "For additional details on configuring MQTT Transmission, see the documentation "
				+ "<a href=\"https://docs.vendor.example/display/CLD80/MT%3A+Configuration\">here</a>";
	}

}
