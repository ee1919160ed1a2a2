// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.script;

import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;

/**
 * The host's registry of script modules, reached by scripts under a dotted path.
 */
public interface ScriptManager {

    /** Registers the functions of the module under the path, with their docs from the provider. */
    void addScriptModule(String path, Object module, PropertiesFileDocProvider docProvider);
}
