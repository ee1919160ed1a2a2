// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.pages;

import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;

/**
 * The gateway's config page, which shows one config panel at a time.
 */
public interface IConfigPage {

    void setConfigPanel(ConfigPanel panel);
}
