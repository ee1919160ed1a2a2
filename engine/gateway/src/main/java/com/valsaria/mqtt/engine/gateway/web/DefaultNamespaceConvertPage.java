/*
 * Lists the default namespace conversion records that belong to one namespace record and lets the
 * user add or edit them. The record list is filtered by that namespace's id. New records are tied
 * to the namespace and get the next order index and placeholder source and replacement text before
 * DefaultNamespaceConvertEditPage opens. Editing opens the same page. The footer shows a
 * documentation note whose text comes from getNoteLink through a property model.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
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

public class DefaultNamespaceConvertPage extends RecordActionTable<DefaultNamespaceConvertRecord> {

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(DefaultNamespaceConvertPage.class.getName());
	
	/**
	 * The namespace whose conversions this table shows. If it is null, the filter keeps every
	 * record, but setupNewRecord reads its id.
	 */
	private NamespaceRecord defaultNamespaceRecord;
	
    public DefaultNamespaceConvertPage(IConfigPage configPage, NamespaceRecord defaultNamespaceRecord) {
        super(configPage);
        this.defaultNamespaceRecord = defaultNamespaceRecord;
    }
    
    @Override
    protected IModel<List<DefaultNamespaceConvertRecord>> createRecordModel(RecordMeta<DefaultNamespaceConvertRecord> meta) {
    	RecordListModel<DefaultNamespaceConvertRecord> recordListModel = new RecordListModel<DefaultNamespaceConvertRecord>(this.getRecordMeta()) {
			
			private static final long serialVersionUID = 1L;
			
			protected boolean filter(DefaultNamespaceConvertRecord record) 	{
				// A true result marks a record as filtered out. A record is dropped only when both
				// it and the namespace are non-null and its default namespace id differs. In every
				// other case the record is kept.
				if ((defaultNamespaceRecord != null) && (record != null)) {
					// The ids are compared with equals, so boxed values match by value rather than
					// by identity.
					if (!defaultNamespaceRecord.getId().equals(record.getDefaultNamespaceId())) {
						logger.debug("Filtering record {}/{} because it is not for the namespace {}", 
								record.getSource(), record.getReplacement(), defaultNamespaceRecord.getName());
						return true;
					}
				}
				return false;
			}
		};
		return recordListModel;
    }
    
    @Override
	protected RecordMeta<DefaultNamespaceConvertRecord> getRecordMeta() {
		return DefaultNamespaceConvertRecord.META;
	}

	@Override
	protected boolean isTitleVisible() { 
  		return false; 
  	}
	
	@Override
	protected WebMarkupContainer newRecordAction(String id) {
		return new NewRecordAction<DefaultNamespaceConvertRecord>(id, this.configPage, this, DefaultNamespaceConvertRecord.META) {

			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(DefaultNamespaceConvertRecord newRecord) {
				return new DefaultNamespaceConvertEditPage(getConfigPage(), DefaultNamespaceConvertPage.this, newRecord);
			}
			
			@Override
			protected void setupNewRecord(DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
				// Figure out what the last order is so we can add to the end
				Map<Integer, NamespaceConvertRecord> defaultNamespaceConversions = EngineSettings.getInstance()
						.getEngineServersSettings().getDefaultNamespaceConversions(defaultNamespaceRecord.getId());
				// Zero is the order index used when the namespace has no conversions yet, or when
				// the map is null.
				int lastOrderIndex = 0;
				if ((defaultNamespaceConversions != null) && (!defaultNamespaceConversions.isEmpty())) {
					Integer[] indexArray = defaultNamespaceConversions.keySet().toArray(new Integer[defaultNamespaceConversions.size()]);
					// Takes the last key in the map's iteration order and adds one. For example,
					// keys iterated as 0, 1, 2 give a last index of 2, so the new record gets 3.
					lastOrderIndex = indexArray[defaultNamespaceConversions.size()-1];
					lastOrderIndex++;
					logger.debug("Setting last order index to {} from {}", lastOrderIndex, indexArray);
				}
				// Linking the record to the namespace's id is what keeps it inside this table's
				// filter once it is saved.
				defaultNamespaceConvertRecord.setDefaultNamespaceId(defaultNamespaceRecord.getId());
				defaultNamespaceConvertRecord.setInt(DefaultNamespaceConvertRecord.OrderIndex, lastOrderIndex);
				// Placeholder source and replacement text, which the user replaces in the edit
				// form.
				defaultNamespaceConvertRecord.setString(DefaultNamespaceConvertRecord.Source, "String to Replace or Regex");
				defaultNamespaceConvertRecord.setString(DefaultNamespaceConvertRecord.Replacement, "Replacement String");
			}
		};
	}
	
	@Override
	protected WebMarkupContainer newEditRecordAction(String id, DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
		// Rows with id -1 get no edit action.
		if (defaultNamespaceConvertRecord.getId() == -1) {
			return null;
		}
		return new EditRecordAction<DefaultNamespaceConvertRecord>(id, configPage, this, defaultNamespaceConvertRecord) {
			private static final long serialVersionUID = 1L;
			
			
			protected ConfigPanel createPanel(DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
				return new DefaultNamespaceConvertEditPage(this.getConfigPage(), DefaultNamespaceConvertPage.this, 
						defaultNamespaceConvertRecord);
			};
		};
	}

	@Override
	protected Component createFooter(String id) {
		// The footer note text is read from getNoteLink through a PropertyModel on this page.
		return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
	}
	
	/**
	 * Returns HTML markup that contains an anchor, not plain text.
	 */
	public String getNoteLink() {
		return "For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.mqtt-vendor.example/display/CLD80/ME%3A+Configuration\">here</a>";
	}
	
}
