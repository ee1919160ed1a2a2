/*
 * Lists the history store records in a gateway table and wires up its row actions. The new and
 * edit actions open a HistoryStoreEditPage with this table as its return panel. Delete goes
 * through a nested subclass that vetoes removal while any stored transmitter row still names the
 * store. Menu path and location come from MainPanel.PATH, so this table reports the same
 * navigation place as the main settings panel.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.HistoryStoreRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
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

public class HistoryStoresPage extends RecordActionTable<HistoryStoreRecord> {
    private static final long serialVersionUID = 1L;
    public static final String[] PATH = new String[] {"history_stores", "History Stores"};

    public HistoryStoresPage(IConfigPage configPage) {
        super(configPage);
    }
    
	protected RecordMeta<HistoryStoreRecord> getRecordMeta() {
		// This record meta decides which stored records the inherited table lists and which record
		// type the new action creates.
		return HistoryStoreRecord.META;
	}
    
	public String[] getMenuPath() {
		return MainPanel.PATH;
	}

	public Pair<String, String> getMenuLocation() {
		// Built from MainPanel.PATH, which gives the pair ("mqtttransmission", "settings").
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}

	@Override
	protected boolean isTitleVisible() {
		return false;
	}
	
	protected WebMarkupContainer newRecordAction(String id)
    {
        return new NewRecordAction<HistoryStoreRecord>(id, configPage, this, HistoryStoreRecord.META) {
            private static final long serialVersionUID = 1L;
                    
            protected ConfigPanel newRecordEditPanel(HistoryStoreRecord newRecord) {
                // This table is passed to the edit form as its return panel.
                return new HistoryStoreEditPage(getConfigPage(), HistoryStoresPage.this, newRecord);
            }
            
            protected void setupNewRecord(TransmissionServerRecord record) {
            	record.setString(TransmissionServerRecord.Name, "New Mqtt Server");
            }
        };
    }

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, HistoryStoreRecord record) {
		// Rows whose id is -1 get no edit action; every other row opens the same form type as the
		// new action.
		if (record.getId() == -1L) {
			return null;
		} else { 
			return new EditRecordAction<HistoryStoreRecord>(id, configPage, this, record)
			{
				private static final long serialVersionUID = 1L;
				protected ConfigPanel createPanel(HistoryStoreRecord record)
				{
					return new HistoryStoreEditPage(getConfigPage(), HistoryStoresPage.this, record);
				}
			};
		}
	}
	
	@Override
	protected WebMarkupContainer newDeleteRecordAction(String id, HistoryStoreRecord record) {
		// Deletion uses the nested subclass below, so its transmitter check runs before the
		// inherited check.
		return new MTHistoryStoreRecordActionTableDelete(id, configPage, getActionParentPanel(), record);
	}

	public class MTHistoryStoreRecordActionTableDelete extends RecordActionTableDelete {
		private static final long serialVersionUID = 1L;
		
		public MTHistoryStoreRecordActionTableDelete(String id, IConfigPage configPage, ConfigPanel configPanel,
				HistoryStoreRecord record) {
			super(id, configPage, configPanel, record);
		}
		
		// Refuses deletion while any transmitter still references this history store
		public void canDelete(HistoryStoreRecord record)
	            throws ConfirmedTaskVetoException {
			Long id = record.getId();
	        GatewayContext context = TransmissionSettings.getInstance().getContext();
        
	        // Queries stored transmitter rows whose HistoryStoreId equals this store's id. A
	        // single match is enough to throw the veto, and the inherited check runs only when
	        // nothing matches.
	        SQuery<TransmitterRecord> query1 = new SQuery<TransmitterRecord>(TransmitterRecord.META).eq(TransmitterRecord.HistoryStoreId, id);
	        if(context.getPersistenceInterface().query(query1).size()>0) {
                throw new ConfirmedTaskVetoException("Cannot delete a history store that is currently in use");
	        }	            
	        super.canDelete(record);
		}
	}
	
	@Override
	protected WebMarkupContainer createFooter(String id) {
		return new CustomNotePanel(id,
				new PropertyModel<String>(this, "getNoteLink"));
	}

	public String getNoteLink() {
		return "For additional details on configuring MQTT Transmission, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/MT%3A+Configuration\">here</a>";
	}
}
