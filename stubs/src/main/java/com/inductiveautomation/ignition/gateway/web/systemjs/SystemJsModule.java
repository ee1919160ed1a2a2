// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.systemjs;

/**
 * A module's JavaScript bundle that backs its web pages, served from the given path.
 */
public class SystemJsModule {

    private final String moduleId;
    private final String jsPath;

    public SystemJsModule(String moduleId, String jsPath) {
        this.moduleId = moduleId;
        this.jsPath = jsPath;
    }
}
