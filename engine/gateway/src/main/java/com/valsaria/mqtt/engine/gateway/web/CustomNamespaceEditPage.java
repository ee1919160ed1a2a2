/*
 * Tabbed editor for one custom namespace, with a General tab and a Convert tab. The General form
 * is built once in the constructor and returned by its tab on every call, so its state survives
 * tab switches. The Convert tab builds a new rule table each time its panel is requested. The
 * General form is the panel shown first.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.inductiveautomation.ignition.gateway.web.components.AbstractNamedTab;
import com.inductiveautomation.ignition.gateway.web.components.TabbedConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.panel.Panel;

public class CustomNamespaceEditPage extends TabbedConfigPanel {
    
    private static final long serialVersionUID = 1L;

    public CustomNamespaceEditPage(IConfigPage configPage, CustomNamespacesPage returnPanel, CustomNamespaceRecord customNamespaceRecord, final String panelTitleKey) {
        super(panelTitleKey);
        final TabbedConfigPanel page = this;

        // Built once up front so the same instance serves both the tab and the default panel
        // below.
        final CustomNamespaceGeneralEditPage customNamespaceGeneralEditPage = new CustomNamespaceGeneralEditPage(configPage, this, customNamespaceRecord);
        addTab(new AbstractNamedTab("Custom Namepsace General", "MQTTEngine.nav.settings.namespace.custom.general.tab.title") {
            private static final long serialVersionUID = 1L;

            public Panel getPanel(String panelId) {
                return customNamespaceGeneralEditPage;
            }
        });
        addTab(new AbstractNamedTab("Custom Namespace Convert", "MQTTEngine.nav.settings.namespace.custom.convert.tab.title") {
            private static final long serialVersionUID = 1L;

            public Panel getPanel(String panelId) {
                // Uses the table constructor that sets no return panel, passing the same namespace
                // record the General form edits.
                return new CustomNamespaceConvertPage(configPage, customNamespaceRecord);
            }
        });
        //Default to General Page
        page.setPanel(customNamespaceGeneralEditPage);
    }
    
    //We want the Title to be visible
    protected boolean isTitleVisible() {
        return true;
    }
}
