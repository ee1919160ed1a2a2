// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.history;

/**
 * How stored history values are interpolated.
 */
public enum InterpolationMode {
    Analog_Compressed, Discrete;
}
