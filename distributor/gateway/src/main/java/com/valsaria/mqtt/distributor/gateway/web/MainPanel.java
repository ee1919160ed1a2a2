/*
 * Tabbed settings panel for the distributor with a general tab and a users tab. Each tab builds
 * its panel on request as a new GeneralPage or UsersPage, sharing the config page passed in here.
 */
package com.valsaria.mqtt.distributor.gateway.web;

import com.inductiveautomation.ignition.gateway.web.components.AbstractNamedTab;
import com.inductiveautomation.ignition.gateway.web.components.TabbedConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class MainPanel extends TabbedConfigPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Package-visible so that UsersPage can report this same menu path.
	 */
	static final String[] PATH = new String[]{"mqttdistributor","settings"};

	public MainPanel(final IConfigPage configPage){
		super("MQTTDistributor.nav.settings.panelTitle");
		
		addTab(new AbstractNamedTab("general", "MQTTDistributor.nav.settings.general.tab.title") {

			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String id_) {
				// A new form is built each time the tab asks for its panel; the id_ argument is
				// not used.
				return new GeneralPage(configPage);
			}
		});
		addTab(new AbstractNamedTab("users", "MQTTDistributor.nav.settings.users.tab.title") {

			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String id_) {
				return new UsersPage(configPage);
			}
		});
	}

	
	@Override
	public String[] getMenuPath() {
		return PATH;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		return Pair.of(PATH[0], PATH[1]);
	}
}
