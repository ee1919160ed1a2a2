// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.expressions;

/**
 * The expression functions a module may add to.
 */
public interface ExpressionFunctionManager {
}
