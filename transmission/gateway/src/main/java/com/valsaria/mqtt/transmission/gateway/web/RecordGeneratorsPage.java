/*
 * Lists record generator records in a gateway table placed under the main settings menu. Both the
 * new action and the edit action open a SparkplugRecordEditForm, with this table passed as the
 * panel to return to. Delete is not overridden here, so the inherited table action handles it.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class RecordGeneratorsPage extends RecordActionTable<RecordGeneratorRecord> {
	private static final long serialVersionUID = 1L;
	protected static final String[] PATH = new String[] {"records", "Records"};

	public RecordGeneratorsPage(IConfigPage configPage) {
		super(configPage);
	}

	protected RecordMeta<RecordGeneratorRecord> getRecordMeta() {
		// This meta decides which stored rows the table shows and which record type the new action
		// creates.
		return RecordGeneratorRecord.META;
	}
	
	public String[] getMenuPath() {
		return MainPanel.PATH;
	}

	public Pair<String, String> getMenuLocation() {
		// Gives ("mqtttransmission", "settings"), the same place that MainPanel reports.
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}

	@Override
	protected boolean isTitleVisible() {
		// The table's own title is hidden.
		return false;
	}
	
	@Override
	protected WebMarkupContainer newRecordAction(String id) {
		return new NewRecordAction<RecordGeneratorRecord>(id, configPage, this, RecordGeneratorRecord.META) {
			private static final long serialVersionUID = -4374141246953544794L;
			
			@Override
			protected ConfigPanel newRecordEditPanel(RecordGeneratorRecord newRecord) {
				// New records open the same Sparkplug edit form as existing ones, with this table
				// as the return panel.
				return new SparkplugRecordEditForm(getConfigPage(), RecordGeneratorsPage.this, newRecord);
			}
		};
	}

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, RecordGeneratorRecord record) {
		// A row with id -1 gets no edit action; any other id opens the same form type as the new
		// action.
		if (record.getId() == -1L) {
			return null;
		} else {
			return new EditRecordAction<RecordGeneratorRecord>(id, configPage, this, record) {
				private static final long serialVersionUID = -814665538914162350L;

				@Override
				protected ConfigPanel createPanel(RecordGeneratorRecord record) {
					return new SparkplugRecordEditForm(getConfigPage(), RecordGeneratorsPage.this, record);
				}
			};
		}
	}
}
