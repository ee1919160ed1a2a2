// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.common.modules.ModuleInfo;

/**
 * An installed gateway module as the host holds it.
 */
public interface GatewayModule {

    GatewayModuleHook getHook();

    ModuleInfo getInfo();
}
