/*
 * Builds the top-level settings panel with General, Servers and Namespaces tabs. The General tab
 * returns one GeneralPage built up front, which is also the starting panel. The Servers and
 * Namespaces tabs build a new nested tabbed panel each time they are selected. The nested panels
 * (server Settings and Certificates, Default and Custom namespaces) report MainPanel's menu path
 * and hide their own titles. The two named-tab classes pair a tab name with a title model that
 * holds the given string as is.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.inductiveautomation.ignition.gateway.web.components.AbstractNamedTab;
import com.inductiveautomation.ignition.gateway.web.components.TabbedConfigPanel;
import com.inductiveautomation.ignition.gateway.web.models.INamedTab;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * The main TabbedWebPanel where the Servers are configured. The top level role for the
 * module.
 */
@SuppressWarnings("serial")
public class MainPanel extends TabbedConfigPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Menu path shared with both nested panels, so the menu location stays on this top-level entry
	 * whichever tab is open.
	 */
	static final String[] PATH = new String[] {"mqttengine", "settings"};

	public MainPanel(IConfigPage configPage) {
		super("MQTTEngine.nav.settings.panelTitle");
		final TabbedConfigPanel page = this;
		// GeneralPage gets this panel as its config page, and the same instance is returned by the
		// General tab every time.
		final GeneralPage general = new GeneralPage(page);

		// General tab.
		addTab(new AbstractNamedTab("general", "MQTTEngine.nav.settings.general.tab.title") {
			private static final long serialVersionUID = 1L;
			@Override
			public Panel getPanel(String panelId) {
				return general;
			}			
		});

		// Server tab.
		addTab(new AbstractNamedTab("servers", "MQTTEngine.nav.settings.servers.tab.title") {
			private static final long serialVersionUID = 1L;
			
			public Panel getPanel(String panelId) {
				// A new nested panel on each selection, so its sub-tabs are rebuilt from scratch.
				return new ServersTabbedConfigPanel();
			}			
		});

		// Namespaces tab.
		addTab(new AbstractNamedTab("Namespaces", "MQTTEngine.nav.settings.namespaces.tab.title") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public Panel getPanel(String panelId) {
				return new NamespacesTabbedConfigPanel();
			}			
		});

		// The starting panel
		page.setPanel(general);
	}

	@Override
	public String[] getMenuPath() {
		return PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		return Pair.of(PATH[0], PATH[1]);
	}

	/**
	 * The tabs that appear for Servers.
	 */
	class  ServersTabbedConfigPanel extends TabbedConfigPanel {
		private static final long serialVersionUID = 1L;
		
		public ServersTabbedConfigPanel() {
			// The nested panel passes itself as the config page to the server pages it creates.
			final IConfigPage thisPage = this;
			// Server Settings tab.
			addTab(new ServerNamedTab("Settings", "Settings") {
				private static final long serialVersionUID = 1L;
				@Override
				public Panel getPanel(String panelId) {
					return new ServerSettingsPage(thisPage);
				}			
			});
			// Server Certificates tab.
			addTab(new ServerNamedTab("Certificates", "Certificates") {
				private static final long serialVersionUID = 1L;
				@Override
				public Panel getPanel(String panelId) {
					return new ServerCertificatesPage(thisPage);
				}			
			});
		}
		

		@Override
		public String[] getMenuPath() {
			// Reports the top-level path, not a path of its own, so the menu selection stays on
			// MainPanel.
			return MainPanel.PATH;
		}

		@Override
		public Pair<String, String> getMenuLocation() {
			return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
		}

		/**
		 * Whether to display the panel title. 
		 */
		@Override
		public boolean isTitleVisible() {
			// Hidden because the enclosing MainPanel already shows a title.
			return false;
		}
	}

	/**
	 * A tab with a name and a title. 
	 */
	public abstract class ServerNamedTab extends AbstractTab implements INamedTab {
		private static final long serialVersionUID = 1L;
		protected String name;
		/**
		 * Model holds titleKey literally with no resource lookup, so "Settings" is the title as
		 * written; name is what getTabName reports.
		 */
		public ServerNamedTab(String name, String titleKey) {
			super(new Model<String>(titleKey));
			this.name = name;
		}
		@Override
		public String getTabName() {
			return name;
		}
	}

	/**
	 * The tabs that appear for Namespaces.
	 */
	class  NamespacesTabbedConfigPanel extends TabbedConfigPanel {
		private static final long serialVersionUID = 1L;
		public NamespacesTabbedConfigPanel() {
			// The nested panel passes itself as the config page to both namespace list pages.
			final IConfigPage thisPage = this;
			// Default Namespaces tab.
			addTab(new NamespaceNamedTab("Default Namespaces", "Default") {
				private static final long serialVersionUID = 1L;
				@Override
				public Panel getPanel(String panelId) {
					return new DefaultNamespacesPage(thisPage);
				}			
			});
			// Custom Namespaces tab.
			addTab(new NamespaceNamedTab("Custom Namespaces", "Custom") {
				private static final long serialVersionUID = 1L;
				@Override
				public Panel getPanel(String panelId) {
					return new CustomNamespacesPage(thisPage);
				}			
			});

		}

		@Override
		public String[] getMenuPath() {
			return MainPanel.PATH;
		}

		@Override
		public Pair<String, String> getMenuLocation() {
			return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
		}

		/**
		 * Whether to display the panel title. 
		 */
		@Override
		public boolean isTitleVisible() {
			return false;
		}
	}

	/**
	 * A tab that shows the appropriate title. 
	 */
	public abstract class NamespaceNamedTab extends AbstractTab implements INamedTab {
		private static final long serialVersionUID = 1L;
		protected String name;
		/**
		 * Same pattern as ServerNamedTab: the title model holds titleKey as given, and the name is
		 * only returned by getTabName.
		 */
		public NamespaceNamedTab(String name, String titleKey) {
			super(new Model<String>(titleKey));
			this.name = name;
		}
		@Override
		public String getTabName() {
			return name;
		}
	}
}
