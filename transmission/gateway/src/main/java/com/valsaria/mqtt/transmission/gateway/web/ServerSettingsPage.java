/*
 * Lists the MQTT server records in a gateway configuration table and files the table under the
 * same menu entry as MainPanel. The new and edit actions both open ServerSettingEditPage and pass
 * this table as its parent. Each cell's text goes through getFieldValue, which blanks the three
 * certificate and key file columns when their stored id is 0. An extra status column looks up the
 * live connection state through the TransmissionSettings singleton, matching on the record's name.
 * The footer note text is read from getNoteLink through a property model.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.google.common.collect.Lists;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

public class ServerSettingsPage extends RecordActionTable<TransmissionServerRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Used only for trace output while the table renders cell values.
     */
    private static Logger logger = LoggerFactory.getLogger(ServerSettingsPage.class.getName());
    
    public static final String[] PATH = { "servers", "Servers" };

    public ServerSettingsPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta<TransmissionServerRecord> getRecordMeta() {
        return TransmissionServerRecord.META;
    }

    @Override
    public String[] getMenuPath() {
        // Returns MainPanel's path rather than a path of its own, so this table appears under the
        // same menu entry as MainPanel.
        return MainPanel.PATH;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Builds the pair from the first two entries of MainPanel.PATH, so that array must hold at
        // least two elements or this throws.
        return Pair.of(
                MainPanel.PATH[0],
                MainPanel.PATH[1]);
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        // The action creates a record from META, prefills it in setupNewRecord, then opens it in
        // ServerSettingEditPage; passing this table lets the edit panel return to it.
        return new NewRecordAction<TransmissionServerRecord>(id, configPage, this, TransmissionServerRecord.META) {
            private static final long serialVersionUID = 1L;

            @Override
            protected ConfigPanel newRecordEditPanel(TransmissionServerRecord newRecord) {
                return new ServerSettingEditPage(getConfigPage(), ServerSettingsPage.this, newRecord);
            }

            @Override
            protected void setupNewRecord(TransmissionServerRecord record) {
                // Default display name; StatusField looks up the server resource by this name, so
                // an unsaved or renamed record may show no status.
                record.setString(TransmissionServerRecord.Name, "New Mqtt Server");
            }
        };
    }

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, TransmissionServerRecord record) {
		// A record whose id is -1 gets no edit action, and the null return leaves that row without
		// an edit link.
		if (record.getId().longValue() == -1L) {
			return null;
		} else {
			return new EditRecordAction<TransmissionServerRecord>(id, configPage, this, record) {
				private static final long serialVersionUID = 1L;
				
				@Override
				protected ConfigPanel createPanel(TransmissionServerRecord record) {
				    return new ServerSettingEditPage(getConfigPage(), ServerSettingsPage.this, record);
				}
			};
		}
	}
	
	// This method overrides the parent class method called getFieldValue, which is used to display the record field values in the record table.
    @Override
    protected String getFieldValue(TransmissionServerRecord record, FormMeta formMeta) {
        // Field metas are compared with equals against the static field constants declared on
        // TransmissionServerRecord.
        SFieldMeta field = formMeta.getField();
        logger.trace("Getting field value for formMeta: {}", formMeta.getFieldNameKey());
        
        // A file id of 0 means no file is set, so return null for these fields
        if (field.equals(TransmissionServerRecord.CaCertFile) && record.getCaCertFileId().equals(0L)
        	|| field.equals(TransmissionServerRecord.ClientCertFile) && record.getClientCertFileId().equals(0L)
        	|| field.equals(TransmissionServerRecord.ClientPrivateKeyFile) && record.getClientPrivateKeyFileId().equals(0L)) {
        	// Because && binds tighter than ||, each field check pairs only with its own id; for
        	// example, CaCertFile with id 0 gives null, while CaCertFile with id 5 falls through
        	// to super.
        	logger.trace("Returning null for CaCertFile, ClientCertFile, or ClientPrivateKeyFile");
        	return null;
        } else {
        // Just return the super (without any path overrides) for all other cases
        	return super.getFieldValue(record, formMeta);
        }
    }
	
    @Override
    protected List<ICalculatedField<TransmissionServerRecord>> getCalculatedFields() {
        // The list holds exactly one calculated column, the status column.
        List<ICalculatedField<TransmissionServerRecord>> fields = Lists.newArrayList();
        fields.add(new StatusField());
        return fields;
    }

    /**
     * Static nested class, so it holds no reference to the page, and it is serialized with the
     * page state.
     */
    private static class StatusField implements ICalculatedField<TransmissionServerRecord> {
        private static final long serialVersionUID = 1L;

        @Override
        public String getHeaderKey() {
            // This is a localization bundle key, not the header text itself.
            return "MQTTTransmission.records.RecordsStatusField.Header";
        }

        @Override
        public Object getFieldvalue(TransmissionServerRecord record) {
			// findResource yields an Optional; when no resource matches the record name, the cell
			// is null, otherwise the resource's config is passed to the clients manager to read
			// its connection status.
			return TransmissionSettings.getInstance().getServerResourceHandler().findResource(record.getName()).map(resource -> TransmissionSettings.getInstance().getClientsManager().getConnectionStatus(resource.config())).orElse(null);
        }
    }

    @Override
    protected WebMarkupContainer createFooter(String id) {
        // The model evaluates the expression "getNoteLink" against this page whenever it renders,
        // so renaming that method must be matched in this string.
        return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
    }
    
    public String getNoteLink() {
    	// The returned text contains an HTML anchor, so it is markup rather than plain text.
    	return "For additional details on configuring MQTT Transmission, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/MT%3A+Configuration\">here</a>";
    }
}
