// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.script.hints;

import com.inductiveautomation.ignition.common.BundleUtil;

import java.lang.reflect.Method;

/**
 * Reads script function docs from the bundle named by each function's {@link ScriptFunction}.
 */
public class PropertiesFileDocProvider {

    /**
     * The doc of a script function, or null when it has no docBundlePrefix or no entry.
     */
    public String getMethodDescription(Method method) {
        ScriptFunction function = method.getAnnotation(ScriptFunction.class);
        return function == null ? null : BundleUtil.get().getString(function.docBundlePrefix() + "." + method.getName());
    }
}
