// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.model;

import java.util.List;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;

/**
 * The host's registry of installed modules.
 */
public interface ModuleManager {

    /** The installed module with this id, or null when none is installed. */
    GatewayModule getModule(String moduleId);

    /** Every installed module. */
    List<GatewayModule> getGatewayModules();

    /** The modules that are running. */
    List<ModuleInfo> getActiveModules();
}
