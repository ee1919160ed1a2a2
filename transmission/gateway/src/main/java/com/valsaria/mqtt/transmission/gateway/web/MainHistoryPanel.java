/*
 * Top-level gateway panel for history settings, with one tab that shows the history store table.
 * Each time the tab is asked for its panel, it builds a new HistoryStoresPage with this panel as
 * the config page. PATH gives the menu place ("mqtttransmission", "history_settings").
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.inductiveautomation.ignition.gateway.web.components.AbstractNamedTab;
import com.inductiveautomation.ignition.gateway.web.components.TabbedConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainHistoryPanel extends TabbedConfigPanel{
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(MainHistoryPanel.class.getName());
	public MainHistoryPanel(IConfigPage configPage) {		
		super("MQTTTransmission.nav.history_settings.panelTitle");
		// Kept in a final local so the anonymous tab can pass this panel to the table it builds.
		final MainHistoryPanel page = this;
		addTab(new AbstractNamedTab("general", "MQTTTransmission.nav.history_settings.history_stores.tab.title") {
			private static final long serialVersionUID = 1L;

			@Override
			public Panel getPanel(String panelId) {
	       		logger.debug("Getting history_settings page - {} :: {}", panelId, page.toString());
				return new HistoryStoresPage(page);
			}
		});
	};
	/**
	 * Also used by getMenuLocation, whose pair is simply the two entries of this array.
	 */
	static final String[] PATH = new String[] {"mqtttransmission", "history_settings"};
	
	public String[] getMenuPath() {
		return PATH;
	}
	
	/**
	 * This method uses a convention of using the page path for the title and navigation resource keys.
	 */
	public Pair<String, String> getMenuLocation() {
		return Pair.of(PATH[0], PATH[1]);
	}
}
