/*
 * Lists the transmitter records in a gateway configuration table filed under MainPanel's menu
 * entry, with new and edit actions that open TransmitterPage. Most cells show the stored value.
 * Two columns are adjusted in getFieldValue. The history store column is blank when its id is 0.
 * The Sparkplug id column is built from the group, edge node and device ids when the stored value
 * is null or empty.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

public class TransmittersPage extends RecordActionTable<TransmitterRecord> {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(TransmittersPage.class.getName());

    /**
     * This overload takes an explicit Wicket component id; the other leaves the id choice to the
     * superclass.
     */
    public TransmittersPage(IConfigPage configPage, String id) {
        super(configPage, id);
    }

    public TransmittersPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta<TransmitterRecord> getRecordMeta() {
        return TransmitterRecord.META;
    }

    @Override
    public String[] getMenuPath() {
        return MainPanel.PATH;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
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
        // New records are prefilled with a default name before TransmitterPage opens them for
        // editing.
        return new NewRecordAction<TransmitterRecord>(id, configPage, this, TransmitterRecord.META) {
            private static final long serialVersionUID = 1L;

            @Override
            protected ConfigPanel newRecordEditPanel(TransmitterRecord newRecord) {
                return new TransmitterPage(getConfigPage(), TransmittersPage.this, newRecord);
            }

            @Override
            protected void setupNewRecord(TransmitterRecord record) {
                record.setString(TransmitterRecord.Name, "New Transmitter");
            }
        };
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, TransmitterRecord record) {
        // A record whose id is -1 gets no edit action, so its row shows no edit link.
        if (record.getId().longValue() == -1L) {
            return null;
        } else {
            // The anonymous action opens the same TransmitterPage used for new records, with this
            // table as its parent.
            return new EditRecordAction<TransmitterRecord>(id, configPage, this, record) {
                @Override
				protected ConfigPanel createPanel(final TransmitterRecord record) {
					return new TransmitterPage(getConfigPage(), TransmittersPage.this, record);
				}
            };
        }
    }
    
	// This method overrides the parent class method called getFieldValue, which is used to display the record field values in the record table.
    @Override
    protected String getFieldValue(TransmitterRecord record, FormMeta formMeta) {
        SFieldMeta field = formMeta.getField();
        logger.trace("Getting field value for formMeta: {}", formMeta.getFieldNameKey());
        
        // A history store id of 0 means no store is set, so return null for this field
        if (field.equals(TransmitterRecord.HistoryStore) && record.getHistoryStoreId().equals(0L)) {
        	logger.trace("Returning null");
        	return null;
        // When the calculatedSparkplugIds are not set, build them from the Sparkplug id fields
        } else if (field.equals(TransmitterRecord.CalculatedSparkplugIds) && (record.getCalculatedSparkplugIds() == null || record.getCalculatedSparkplugIds().isEmpty())) {
        	logger.trace("CalculatedSparkplugIds is null or empty... constructing it manually");
        	// The ids are taken in order from the group id, and a later id counts only if all
        	// earlier ones are set. For example, group "G1", edge node "E1" and device null give
        	// "G1/E1". A device id without an edge node id is dropped, and a missing group id
        	// gives "".
        	String sparkplugIds = "";
        	// Only join the ids that are set, starting from the group id; otherwise keep it blank
            if (record.getGroupId() != null && record.getEdgeNodeId() != null && record.getDeviceId() != null) {
            	// The array interleaves the three ids with "/" elements.
            	sparkplugIds = StringUtils.join(new String[] { record.getGroupId(), "/", record.getEdgeNodeId(), "/", record.getDeviceId() });
            } else if (record.getGroupId() != null && record.getEdgeNodeId() != null) {
            	sparkplugIds = StringUtils.join(new String[] { record.getGroupId(), "/", record.getEdgeNodeId() });
            } else if (record.getGroupId() != null) {
            	sparkplugIds = record.getGroupId();
            }
        	// The result is "" rather than null when no group id is set, unlike the history store
        	// branch.
        	return sparkplugIds;
        } else {
        // Just return the super (without any path overrides) for all other cases
        	return super.getFieldValue(record, formMeta);
        }
    }

}
