// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway;

import java.io.File;

/**
 * The gateway's install folders.
 */
public interface SystemManager {

    File getUserLibDir();

    File getDataDir();
}
