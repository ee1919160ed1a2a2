// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import org.apache.wicket.extensions.markup.html.tabs.ITab;

/**
 * A tab with a name of its own beside its title.
 */
public interface INamedTab extends ITab {

    String getTabName();
}
