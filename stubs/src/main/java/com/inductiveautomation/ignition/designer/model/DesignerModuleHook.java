// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.designer.model;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;

/**
 * The designer hook of a module: started by the designer, then asked to add its script modules.
 */
public interface DesignerModuleHook {

    void startup(DesignerContext context, LicenseState activationState) throws Exception;

    void initializeScriptManager(ScriptManager manager);
}
