// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web;

import com.inductiveautomation.ignition.gateway.web.nav.NavigationModel;

/**
 * The host's manager of the gateway web interface.
 */
public interface WebResourceManager {

    /** The navigation of the gateway web interface, where modules add their pages. */
    NavigationModel getNavigationModel();
}
