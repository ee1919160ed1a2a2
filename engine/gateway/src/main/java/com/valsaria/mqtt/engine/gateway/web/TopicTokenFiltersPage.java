/*
 * Lists topic token filter records in a table limited to one namespace. The list model hides every
 * record whose namespace id differs from the held namespace record. The new and edit actions stamp
 * that namespace id onto the record, then open TopicTokenFilterEditPage with this table as the
 * return panel. The namespace record is the one piece of state shared by the filter and both
 * actions.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.TopicTokenFilterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.models.RecordListModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicTokenFiltersPage extends RecordActionTable<TopicTokenFilterRecord>
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TopicTokenFiltersPage.class.getName());
	/**
	 * When this is null, the filter keeps every record. The new and edit actions call getId() on
	 * it, so those actions need it set.
	 */
	private NamespaceRecord namespaceRecord;

    public TopicTokenFiltersPage(IConfigPage configPage, NamespaceRecord namespaceRecord) {
    	super(configPage);
    	this.namespaceRecord = namespaceRecord;
    }
    
    public TopicTokenFiltersPage(IConfigPage configPage, String id, NamespaceRecord namespaceRecord) {
    	super(configPage, id);
    	this.namespaceRecord = namespaceRecord;
    }

    public TopicTokenFiltersPage(IConfigPage configPage, IModel<? extends List<? extends PersistentRecord>> model, NamespaceRecord namespaceRecord) {
    	super(configPage, (IModel) model);
    	this.namespaceRecord = namespaceRecord;
    }
    
	/**
	 * The list is built from getRecordMeta(); the meta argument is not read.
	 */
	protected IModel<List<TopicTokenFilterRecord>> createRecordModel(RecordMeta<TopicTokenFilterRecord> meta) {
    	RecordListModel<TopicTokenFilterRecord> recordListModel =  new RecordListModel<TopicTokenFilterRecord>(this.getRecordMeta()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean filter(TopicTokenFilterRecord record) {
				// Returning true hides the record. For example, if the namespace id is 5 and the
				// record's namespace id is 7, the ids differ, so the method returns true and the
				// row is not shown. A null namespace or a null record returns false, so the row is
				// kept.
				if(TopicTokenFiltersPage.this.namespaceRecord != null && record != null) {
					if(!TopicTokenFiltersPage.this.namespaceRecord.getId().equals(record.getNamespaceId())) {
						logger.debug("Filtering record {}/{} because it is not for the namespace {}",
								record.getGroupId(),
								record.getEdgeNodeId(),
								TopicTokenFiltersPage.this.namespaceRecord.getName());
						return true;
					}
				}
				return false;
			}
    	};
    	
    	return recordListModel;
	}
	
	protected RecordMeta<TopicTokenFilterRecord> getRecordMeta() {
		return TopicTokenFilterRecord.META;
	}

	@Override
    public String[] getMenuPath() {
		return MainPanel.PATH;
    }
	
	/**
	 * Both parts come from the first two entries of MainPanel.PATH, the same array getMenuPath
	 * returns.
	 */
	public Pair<String, String> getMenuLocation() {
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}
	
    protected boolean isTitleVisible() {
        return false;
    }
	
    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<TopicTokenFilterRecord>(id, this.configPage, this, TopicTokenFilterRecord.META) {
        	
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(TopicTokenFilterRecord topicTokenFilterRecord) {
				// The namespace id is stamped before the form opens, so the saved record belongs
				// to this namespace and passes this table's filter.
				topicTokenFilterRecord.setNamespaceId(TopicTokenFiltersPage.this.namespaceRecord.getId());
				return new TopicTokenFilterEditPage(this.getConfigPage(), TopicTokenFiltersPage.this, topicTokenFilterRecord);
			}
        	
        };
    }
	
	@Override
    protected WebMarkupContainer newEditRecordAction(String id, TopicTokenFilterRecord topicTokenFilterRecord) {
        return new EditRecordAction<TopicTokenFilterRecord>(id, this.configPage, this, topicTokenFilterRecord) {
        	
			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel createPanel(TopicTokenFilterRecord topicTokenFilterRecord) {
				// Editing also re-stamps the namespace id, overwriting whatever value the record
				// held with this table's namespace.
				topicTokenFilterRecord.setNamespaceId(TopicTokenFiltersPage.this.namespaceRecord.getId());
	    		return new TopicTokenFilterEditPage(this.getConfigPage(), TopicTokenFiltersPage.this, topicTokenFilterRecord);
	    	}
		};
    }
}
