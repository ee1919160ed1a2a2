// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.vision.api.client;

import com.inductiveautomation.ignition.common.script.ScriptManager;

/**
 * Base of a module's client hook.
 */
public abstract class AbstractClientModuleHook {

    /** Lets the module register its client-scope script modules; the base registers none. */
    public void initializeScriptManager(ScriptManager manager) {
    }
}
