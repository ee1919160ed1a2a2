// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

/**
 * How a tag value is held to its engineering range.
 */
public enum ClampMode {
    No_Clamp;
}
