/*
 * Top-level tabbed panel for the MQTT Transmission settings, with six tabs: general, servers,
 * server sets, transmitters, record generators and files. The general page is built once in the
 * constructor, reused by its tab and set as the panel shown first. Every other tab builds a fresh
 * panel each time it is asked. The servers tab nests a second tabbed panel with server settings
 * and certificates tabs, and that nested panel reports MainPanel.PATH as its menu place.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.inductiveautomation.ignition.gateway.web.components.AbstractNamedTab;
import com.inductiveautomation.ignition.gateway.web.components.TabbedConfigPanel;
import com.inductiveautomation.ignition.gateway.web.models.INamedTab;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainPanel extends TabbedConfigPanel {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(MainPanel.class.getName());
	
	public MainPanel(IConfigPage configPage) {
		
		super("MQTTTransmission.nav.settings.panelTitle");
		final MainPanel page = this;
		// Built once so that the same instance serves both the general tab and the initial
		// selection at the end of the constructor.
		final GeneralPage general = new GeneralPage(page);
		addTab(new AbstractNamedTab("general", "MQTTTransmission.nav.settings.general.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting general page - {} :: {}", panelId, page.toString());
				return general;
			}
		});
		addTab(new AbstractNamedTab("servers", "MQTTTransmission.nav.settings.servers.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting servers page - {} :: {}", panelId, page.toString());
				return new ServersTabbedConfigPanel();
			}
		});
		addTab(new AbstractNamedTab("sets", "MQTTTransmission.nav.settings.sets.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting sets page - {} :: {}", panelId, page.toString());
				return new ServerSetsPage(page);
			}
		});
		addTab(new AbstractNamedTab("Transmitters", "MQTTTransmission.nav.settings.transmitters.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting transmitters page - {} :: {}", panelId, page.toString());
				return new TransmittersPage(page);
			}
		});
		addTab(new AbstractNamedTab("Records", "MQTTTransmission.nav.settings.records.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting records page - {} :: {}", panelId, page.toString());
				return new RecordGeneratorsPage(page);
			}
		});
		addTab(new AbstractNamedTab("Files", "MQTTTransmission.nav.settings.files.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting files page - {} :: {}", panelId, page.toString());
				return new FilePublishPage(page);
			}
		});
		// Makes general the panel shown before any tab is chosen; it is the same object that the
		// general tab returns.
		page.setPanel(general);
	};
	/**
	 * Menu place ("mqtttransmission", "settings"), also reported by the nested server panel,
	 * HistoryStoresPage and RecordGeneratorsPage.
	 */
	static final String[] PATH = new String[] {"mqtttransmission", "settings"};
	
	public String[] getMenuPath() {
		return PATH;
	}
	
	/**
	 * This method uses a convention of using the page path for the title and
	 * navigation resource keys.
	 */
	public Pair<String, String> getMenuLocation() {
		return Pair.of(PATH[0], PATH[1]);
	}
	
	class ServersTabbedConfigPanel extends TabbedConfigPanel {
		private static final long serialVersionUID = 1L;
		
		public ServersTabbedConfigPanel() {
			// The nested panel is itself the config page for both server tabs, so their pages are
			// built against it rather than against MainPanel.
			final IConfigPage thisPage = this;
			
			// Name and title are the same literal string. ServerNamedTab puts the title into a
			// plain model, so this class does no resource lookup for it.
			addTab(new ServerNamedTab("Settings", "Settings") {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Panel getPanel(String panelId) {
					return new ServerSettingsPage(thisPage);
				}
			});
			
			addTab(new ServerNamedTab("Certificates", "Certificates") {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Panel getPanel(String panelId) {
					return new ServerCertificatesPage(thisPage);
				}
			});
		}
		
		public String[] getMenuPath() {
			return MainPanel.PATH;
		}
		
		public Pair<String, String> getMenuLocation() {
			return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
		}
		
		@Override
		public boolean isTitleVisible() {
			// The nested panel hides its own title.
			return false;
		}
	}
	
	/**
	 * Tab type for the nested server panel. Unlike the constructor's tabs, it wraps its title
	 * string in a plain Model and keeps a separate name, which getTabName returns.
	 */
	public abstract class ServerNamedTab extends AbstractTab implements INamedTab {
		private static final long serialVersionUID = 1L;
		protected String name;
		
		public ServerNamedTab(String name, String titleKey) {
			super(new Model(titleKey));
			this.name = name;
		}
		
		public String getTabName() {
			return name;
		}
	}
}
