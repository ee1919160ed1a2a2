/*
 * Table of the conversion rules that belong to one custom namespace, with actions to add and edit
 * rules that both open CustomNamespaceConvertEditPage with this table as its return panel. The
 * namespace record held by the table drives both the row filter and the defaults for new rules. A
 * new rule's order index comes from the engine settings' current conversion map for that
 * namespace, not from the rows shown in the table.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.models.RecordListModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomNamespaceConvertPage extends RecordActionTable<CustomNamespaceConvertRecord>{
    
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerFactory.getLogger(CustomNamespaceConvertPage.class.getName());
    
    /**
     * The owning namespace, compared by id in the row filter and copied into each new rule;
     * setupNewRecord dereferences it without a null check.
     */
    private CustomNamespaceRecord customNamespaceRecord;

    public CustomNamespaceConvertPage(IConfigPage configPage, CustomNamespaceRecord customNamespaceRecord) {
        // This constructor sets no return panel; the tabbed namespace editor builds the table
        // through it.
        super(configPage);
        this.customNamespaceRecord = customNamespaceRecord;
    }

    public CustomNamespaceConvertPage(IConfigPage configPage, String id, CustomNamespaceEditPage returnPanel, CustomNamespaceRecord customNamespaceRecord) {
        super(configPage, id);
        this.returnPanel = returnPanel;
        this.customNamespaceRecord = customNamespaceRecord;
    }

    public CustomNamespaceConvertPage(IConfigPage configPage, IModel<? extends List<? extends PersistentRecord>> model, CustomNamespaceEditPage returnPanel, CustomNamespaceRecord customNamespaceRecord) {
        // The raw cast lets a list model of any persistent record type reach the base table's
        // model constructor.
        super(configPage, (IModel) model);
        this.returnPanel = returnPanel;
        this.customNamespaceRecord = customNamespaceRecord;
    }

    protected IModel<List<CustomNamespaceConvertRecord>> createRecordModel(RecordMeta<CustomNamespaceConvertRecord> meta) {
        RecordListModel<CustomNamespaceConvertRecord> recordListModel = new RecordListModel<CustomNamespaceConvertRecord>(getRecordMeta()) {
            private static final long serialVersionUID = 1L;

            // Returns true for a rule whose namespace id differs from the owning namespace's id.
            // It returns false otherwise, including when either the namespace or the rule is null,
            // so a table with no namespace marks nothing.
            protected boolean filter(CustomNamespaceConvertRecord record) {
                if (customNamespaceRecord != null && record != null) {
                	if (!customNamespaceRecord.getId().equals(record.getCustomNamespaceId())) {
                		logger.debug("Filtering record {}/{} because it is not for the namespace {}", record.getSource(), record.getReplacement(), customNamespaceRecord.getName());
                		return true;
                	}
                }
                return false;
            }
        };
        return recordListModel;
    }

    protected RecordMeta<CustomNamespaceConvertRecord> getRecordMeta() {
        return CustomNamespaceConvertRecord.META;
    }

    //Hides the table title
    protected boolean isTitleVisible() {
        return false;
    }

    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<CustomNamespaceConvertRecord>(id, configPage, this, CustomNamespaceConvertRecord.META) {
            
            private static final long serialVersionUID = 1L;

            protected ConfigPanel newRecordEditPanel(final CustomNamespaceConvertRecord newRecord) {
                return new CustomNamespaceConvertEditPage(getConfigPage(), CustomNamespaceConvertPage.this, newRecord);
            }

            //Sets up the default values in a new record
            protected void setupNewRecord(CustomNamespaceConvertRecord customNamespaceConvertRecord) {
                // Zero is the index a rule gets when the namespace has no conversions yet.
                int lastOrderIndex = 0;

                //Get the current map of settings
                Map<Integer, NamespaceConvertRecord> customNamespaceConversions = EngineSettings.getInstance().getEngineServersSettings().getCustomNamespaceConversions(customNamespaceRecord.getId());
                
                // A null or empty map leaves the index at 0.
                if (customNamespaceConversions != null && !customNamespaceConversions.isEmpty()) {
                    Integer[] indexArray = customNamespaceConversions.keySet().toArray(new Integer[customNamespaceConversions.size()]);
                    //This is to get the last ordered index
                    lastOrderIndex = indexArray[customNamespaceConversions.size() - 1];
                    lastOrderIndex++;
                    logger.debug("Setting last order index to {} from {}", lastOrderIndex, indexArray);
                }
                
                // The namespace id ties the rule to its owner; both the row filter above and the
                // parent lookup in the edit form depend on it.
                customNamespaceConvertRecord.setCustomNamespaceId(customNamespaceRecord.getId());
                customNamespaceConvertRecord.setInt(CustomNamespaceConvertRecord.OrderIndex, lastOrderIndex);
                // The source and replacement are prefilled with hint text the user is expected to
                // overwrite.
                customNamespaceConvertRecord.setString(CustomNamespaceConvertRecord.Source, "String to Replace or Regex");
            	customNamespaceConvertRecord.setString(CustomNamespaceConvertRecord.Replacement, "Replacement String");
            }

        };
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, final CustomNamespaceConvertRecord customNamespaceConvertRecord) {
        // A rule whose id is -1 gets no edit action.
        if (customNamespaceConvertRecord.getId() == -1l) {
            return null;
        }
        return new EditRecordAction<CustomNamespaceConvertRecord>(id, configPage, this, customNamespaceConvertRecord) {
            private static final long serialVersionUID = 1L;

            //This is what is called when the Edit button is pressed
            protected ConfigPanel createPanel(CustomNamespaceConvertRecord customNamespaceConvertRecord) {
                // Each press builds a fresh edit form for the clicked rule, with this table as its
                // return panel.
                return new CustomNamespaceConvertEditPage(getConfigPage(), CustomNamespaceConvertPage.this, customNamespaceConvertRecord);
            }
        };
    }
    
    protected Component createFooter(String id) {
        // The footer note text is read through a property model bound to getNoteLink on this
        // table.
        return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
    }
    
    public String getNoteLink() {
        return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/ME%3A+Configuration\">here</a>";
    }
}
