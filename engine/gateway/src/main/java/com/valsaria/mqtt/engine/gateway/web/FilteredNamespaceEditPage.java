/*
 * Builds a tabbed editor for one namespace record. The general tab returns a single
 * DefaultNamespaceEditPage built up front, and that page is also the one shown first. The filters
 * tab builds a new panel each time it is asked for one. For Sparkplug B namespaces, Files and
 * Convert tabs are added only when the shared namespace files record is found in persistence. The
 * menu path and the menu location both come from PATH.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.EngineGwHook;
import com.valsaria.mqtt.engine.gateway.record.NamespaceFilesRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceType;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.AbstractNamedTab;
import com.inductiveautomation.ignition.gateway.web.components.TabbedConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * The main TabbedWebPanel for creating/editing specific namespace types.
 */
public class FilteredNamespaceEditPage extends TabbedConfigPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Menu path for this panel; getMenuLocation pairs its first two entries, so the array must
	 * keep at least two elements.
	 */
	static final String[] PATH = new String[] {"filterednamespace", "settings"};

	/*
	 * Builds the tabs for editing the given namespace record
	 */
	public FilteredNamespaceEditPage(IConfigPage configPage, DefaultNamespacesPage returnPanel, NamespaceRecord namespaceRecord, String panelTitleKey) {
		// The caller's panelTitleKey becomes this panel's title key, so the same class can be
		// titled differently per namespace type.
		super(panelTitleKey);
		
		// Captured so the anonymous filters tab can pass this panel, not the tab object, as the
		// owning page of TopicTokenFiltersPage.
		final TabbedConfigPanel page = this;
		// Built once so the general tab and the starting panel set at the end are the same
		// instance; returnPanel is only handed on to it.
		final DefaultNamespaceEditPage defaultNamespaceEditPage = new DefaultNamespaceEditPage(configPage, returnPanel, namespaceRecord);

		// General tab.
		addTab(new AbstractNamedTab("Namespaces", "MQTTEngine.nav.settings.namespace.general.tab.title") {
			private static final long serialVersionUID = 1L;
			@Override
			public Panel getPanel(String panelId) {
				return defaultNamespaceEditPage;
			}			
		});
		
		// Filters tab.
		addTab(new AbstractNamedTab("Filters", "MQTTEngine.nav.settings.namespace.filters.tab.title") {
			private static final long serialVersionUID = 1L;
			@Override
			public Panel getPanel(String panelId) {
				// A fresh filters panel is created on every getPanel call, so it always starts
				// from the namespaceRecord captured in the constructor.
				return new TopicTokenFiltersPage(page, namespaceRecord);
			}			
		});
		
		// Files and Convert tabs only if Sparkplug B type
		if(NamespaceType.SparkplugB == namespaceRecord.getNamespaceType()){
		    // Get the namespace files record
		    final NamespaceFilesRecord namespaceFilesRecord = 
		            (NamespaceFilesRecord)((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().
		            find(NamespaceFilesRecord.META, EngineGwHook.NAMESPACE_FILES_RECORD_ID);
		    
		    // Files tab and Convert tab only if not null
		    if(namespaceFilesRecord != null) {
		    	
		    	// Files tab.
		    	addTab(new AbstractNamedTab("Files", "MQTTEngine.nav.settings.namespace.spb.files.tab.title") {
		    		private static final long serialVersionUID = 1L;
		    		@Override
		    		public Panel getPanel(String panelId) {
		    			// FilteredNamespaceEditPage.this is the enclosing panel; the files record
		    			// found once in the constructor is shared by every Files panel this tab
		    			// creates.
		    			return new NamespacesFilesPage(configPage, FilteredNamespaceEditPage.this, namespaceFilesRecord);
		    		}			
		    	});
		    		    	

			    // Convert Tab
			    addTab(new AbstractNamedTab("Default Namespace Convert", "MQTTEngine.nav.settings.namespace.spb.convert.tab.title") {
					private static final long serialVersionUID = 1L;
					@Override
					public Panel getPanel(String panelId) {
						// Convert works on the same namespaceRecord as the other tabs and gets the
						// outer configPage, not this panel.
						return new DefaultNamespaceConvertPage(configPage, namespaceRecord);
					}    	
		    	});			    
		    }
		}
		
		// The starting panel
		page.setPanel(defaultNamespaceEditPage);
	}

	@Override
	public String[] getMenuPath() {
		// Returns the shared static array itself, so a caller that writes into it changes the path
		// for every instance.
		return PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		return Pair.of(PATH[0], PATH[1]);
	}

	/**
	 * Whether to display the panel title. 
	 */
	@Override
	protected boolean isTitleVisible() {
		// Unlike the nested panels in MainPanel, this panel shows its title.
		return true;
	}

}
