// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.designer.model;

/**
 * What the designer hands to a module's designer hook.
 */
public interface DesignerContext {

    /** The designer hook of the installed module with this id, or null when none is installed. */
    DesignerModuleHook getModule(String moduleId);
}
