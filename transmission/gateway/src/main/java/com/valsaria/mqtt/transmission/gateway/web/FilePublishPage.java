/*
 * Lists file-publishing records in a table and opens FilePublishEditForm for both new and existing
 * records, with its menu entry placed at MainPanel's path.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionFilesRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class FilePublishPage extends RecordActionTable<TransmissionFilesRecord> {
	
	private static final long serialVersionUID = 1L;

	protected static final String[] PATH = { "files", "Files" };
	
	public FilePublishPage(IConfigPage configPage) {
		super(configPage);
	}
	
	/**
	 * Ties the table to the file-publishing record type, so its rows are records of that type.
	 */
	protected RecordMeta<TransmissionFilesRecord> getRecordMeta() {
		return TransmissionFilesRecord.META;
	}
	
	@Override
	public String[] getMenuPath() {
		// Both the menu path and the menu location come from MainPanel.PATH.
		return MainPanel.PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		// Uses the first two entries of MainPanel.PATH, so that array needs at least two elements.
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}
	
	protected boolean isTitleVisible() {
		return false;
	}

	@Override
	protected WebMarkupContainer newRecordAction(String id) {
		// New records get the custom form, with its scan-rate and duplicate checks, in place of
		// the default editor.
		return new NewRecordAction<TransmissionFilesRecord>(id, this.configPage, this, TransmissionFilesRecord.META) {

			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(TransmissionFilesRecord record) {
				return new FilePublishEditForm(getConfigPage(), FilePublishPage.this, record);
			}
		};
	}

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, TransmissionFilesRecord record) {
		// A record with id -1 gets no edit action, because null leaves its row without one; every
		// other id opens the same custom form as new records.
		if (record.getId() == -1) {
			return null;
		} else {
			return new EditRecordAction<TransmissionFilesRecord>(id, this.configPage, this, record) {

				private static final long serialVersionUID = 1L;

				@Override
				protected ConfigPanel createPanel(TransmissionFilesRecord record) {
					return new FilePublishEditForm(getConfigPage(), FilePublishPage.this, record);
				}
			};
		}
	}
}
