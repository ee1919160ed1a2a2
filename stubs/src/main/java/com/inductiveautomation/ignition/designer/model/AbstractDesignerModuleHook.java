// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.designer.model;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;

/**
 * Base designer hook that does nothing; modules override what they need.
 */
public abstract class AbstractDesignerModuleHook implements DesignerModuleHook {

    @Override
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }
}
