/*
 * Lists the namespace records with an edit action on each row and no create or delete actions. The
 * list model filters nothing, and the page places itself in the menu at MainPanel.PATH. The edit
 * action picks its panel by namespace type. SparkplugA, SparkplugB and Elecsys open a
 * FilteredNamespaceEditPage, each with its own title key, and every other type opens
 * DefaultNamespaceEditPage.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceType;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.models.RecordListModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;

public class DefaultNamespacesPage extends RecordActionTable<NamespaceRecord> {

	private static final long serialVersionUID = 1L;

	public DefaultNamespacesPage(IConfigPage configPage, String id) {
		super(configPage, id);
	}
	
	public DefaultNamespacesPage(IConfigPage configPage) {
		// The filter always returns false, so every NamespaceRecord is listed.
		super(configPage, new RecordListModel<NamespaceRecord>(NamespaceRecord.META) {
			
			private static final long serialVersionUID = 1L;
			
			public boolean filter(NamespaceRecord namespaceRecord) {
				return false;
			}
		});
	}
	
	@Override
	protected RecordMeta<NamespaceRecord> getRecordMeta() {
		return NamespaceRecord.META;
	}

	@Override
	public String[] getMenuPath() {
		return MainPanel.PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		// The menu location is the pair made of the first two entries of MainPanel.PATH.
		return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
	}

	@Override
	protected boolean isTitleVisible() { 
  		return false; 
  	}
	
	@Override
	protected void addRecordActions(RepeatingView view) {
	    // No create button; the set of default namespaces is fixed
	}
	
	/**
	 * Each row gets only the edit action. A null action, which comes back for records with id -1,
	 * is not added to the view.
	 */
	@Override
	protected void addRecordInstanceActions(RepeatingView view, NamespaceRecord model) {
		 // The edit button
		 WebMarkupContainer edit = newEditRecordAction(view.newChildId(), model);
	     if (edit != null) {
	    	 view.add(edit);
	     }
	     // No delete button is added
	 }
	
	@Override
	protected WebMarkupContainer newEditRecordAction(String id, NamespaceRecord namespaceRecord) {
		// Records with id -1 get no edit action. That null is why addRecordInstanceActions checks
		// the result.
		if (namespaceRecord.getId() == -1) {
			return null;
		}
		return new EditRecordAction<NamespaceRecord>(id, configPage, this, namespaceRecord) {
			private static final long serialVersionUID = 1L;
			
			protected ConfigPanel createPanel(NamespaceRecord namespaceRecord) {
				// For specific Namespaces, provide a customized page
				if (NamespaceType.SparkplugA == namespaceRecord.getNamespaceType()) {
					return new FilteredNamespaceEditPage(this.getConfigPage(), 
							DefaultNamespacesPage.this, namespaceRecord, "MQTTEngine.nav.settings.namespace.spa.tab.panelTitle");
				} else if (NamespaceType.SparkplugB == namespaceRecord.getNamespaceType()) {
					return new FilteredNamespaceEditPage(this.getConfigPage(), 
							DefaultNamespacesPage.this, namespaceRecord, "MQTTEngine.nav.settings.namespace.spb.tab.panelTitle");
				} else if (NamespaceType.Elecsys == namespaceRecord.getNamespaceType()) {
					return new FilteredNamespaceEditPage(this.getConfigPage(), 
							DefaultNamespacesPage.this, namespaceRecord, "MQTTEngine.nav.settings.namespace.elecsys.tab.panelTitle");
				}
				// Every other namespace type, including a null type, falls through to the plain
				// DefaultNamespaceEditPage.
				return new DefaultNamespaceEditPage(this.getConfigPage(), 
						DefaultNamespacesPage.this, namespaceRecord);
			};
		};
	}
}
