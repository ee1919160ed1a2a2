// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.modules;

import com.inductiveautomation.ignition.common.model.Version;

/**
 * What a module says of itself: its name and version.
 */
public interface ModuleInfo {

    String getName();

    Version getVersion();
}
