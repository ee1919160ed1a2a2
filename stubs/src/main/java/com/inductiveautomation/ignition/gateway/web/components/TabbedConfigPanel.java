// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.extensions.markup.html.tabs.TabbedPanel;
import org.apache.wicket.model.IModel;

/**
 * A config panel showing its tabs' panels one at a time. As the config page of the panels inside
 * it, it shows a panel they open in place of the selected tab's panel.
 */
public abstract class TabbedConfigPanel extends ConfigPanel implements IConfigPage {

    private static final long serialVersionUID = 1L;

    private final List<ITab> tabs = new ArrayList<>();
    private final TabbedPanel<ITab> tabbedPanel = new TabbedPanel<>("tabs", tabs);

    /** A tabbed panel without a title. */
    public TabbedConfigPanel() {
        this((IModel<String>) () -> null);
    }

    public TabbedConfigPanel(String titleKey) {
        super(titleKey);
        add(tabbedPanel);
    }

    private TabbedConfigPanel(IModel<String> title) {
        super(title);
        add(tabbedPanel);
    }

    public void addTab(ITab tab) {
        tabs.add(tab);
    }

    /** Shows the panel in place of the selected tab's panel, until another tab is chosen. */
    public void setPanel(ConfigPanel panel) {
        tabbedPanel.addOrReplace(panel);
    }

    @Override
    public void setConfigPanel(ConfigPanel panel) {
        setPanel(panel);
    }
}
