/*
 * Table page listing certificate-file records. Its new and edit actions both open
 * ServerCertificateEditPage, with this page as the panel to return to. The page sits under
 * MainPanel's menu path and shows a documentation note in its footer.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionCertFileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;

public class ServerCertificatesPage extends RecordActionTable<TransmissionCertFileRecord> {
	private static final long serialVersionUID = 1L;

	public ServerCertificatesPage(IConfigPage configPage, String id) {
		super(configPage, id);
	}

	public ServerCertificatesPage(IConfigPage configPage) {
		super(configPage);
	}

	protected RecordMeta<TransmissionCertFileRecord> getRecordMeta() {
		return TransmissionCertFileRecord.META;
	}

	public String[] getMenuPath() {
		return MainPanel.PATH;
	}

	/**
	 * Takes the first two entries of MainPanel.PATH as the menu parent and child, so that array
	 * must hold at least two elements.
	 */
	public Pair<String, String> getMenuLocation() {
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}

	protected boolean isTitleVisible() {
		return false;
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

	protected WebMarkupContainer newRecordAction(String id) {
		return new NewRecordAction<TransmissionCertFileRecord>(id, this.configPage, this,
				TransmissionCertFileRecord.META) {
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(TransmissionCertFileRecord newRecord) {
				// Passes the anonymous action's config page, and ServerCertificatesPage.this as
				// the panel the form returns to.
				return new ServerCertificateEditPage(this.getConfigPage(), ServerCertificatesPage.this, newRecord);
			}

			@Override
			protected void setupNewRecord(TransmissionCertFileRecord record) {
				// Gives the FileUpload column a value before the new record's edit panel is built.
				record.setString(TransmissionCertFileRecord.FileUpload, "");
			}
		};
	}

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, TransmissionCertFileRecord record) {
		// A row whose id is -1 gets null instead of an edit action. Every other row opens the same
		// form used for new records.
		if (record.getId() == -1L) {
			return null;
		}
		return new EditRecordAction<TransmissionCertFileRecord>(id, this.configPage, this, record) {
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel createPanel(TransmissionCertFileRecord record) {
				return new ServerCertificateEditPage(this.getConfigPage(), ServerCertificatesPage.this, record);
			}
		};
	}
}
