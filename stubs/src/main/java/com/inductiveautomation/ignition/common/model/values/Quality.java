// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.model.values;

/**
 * The quality of a value in the legacy tag system.
 */
public interface Quality {
}
