// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;

/**
 * An entry of the gateway's config menu: the panel it opens, under a category.
 */
public interface IConfigTab {

    ConfigCategory getCategory();

    String getName();

    String getTitleKey();

    Class<? extends ConfigPanel> getPanelClass();
}
